package com.nokia.mid.appl.vira;

/**
 * Interface for HTTP client operations.
 */
public interface HttpClient2 {
    /**
     * Sends an HTTP request with custom headers and timeout.
     *
     * @param request the HTTP request
     * @param headers headers to include
     * @param timeout the timeout
     * @return the HTTP response
     */
    Headers get(Endpoint request, Headers headers, long timeout);

    /**
     * Sends an HTTP request with headers.
     *
     * @param request the HTTP request
     * @param headers headers to include
     * @return the HTTP response
     */
    Headers post(Endpoint request, Headers headers);
}
