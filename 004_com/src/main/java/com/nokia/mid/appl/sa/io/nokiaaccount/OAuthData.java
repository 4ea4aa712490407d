package com.nokia.mid.appl.sa.io.nokiaaccount;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

/**
 * Class for OAuth request data.<br>
 * @see NokiaAccountConnection
 */
public class OAuthData {

  /**
   * Allowed values for setFormat. They are matched ignoring case and stored with the caller's
   * casing.
   */
  public static final String HEADER = "Header";
  public static final String BODY = "Body";
  public static final String URL = "URL";
  
  /**
   * Allowed values for setMethod, checked the same way.
   */
  public static final String GET = "GET";
  public static final String POST = "POST";
  public static final String PUT = "PUT";
  
  private String format;
  private String method;
  private String url;
  private String requestBody = null;

  /**
   * Gets output format using option.
   * @return output format of signature, or <code>null</code> if not set.
   */
  public String getFormat() {
    return format;
  }

  /**
   * Specifies how to compute the signature.
   * @param format - the output format of signature.
   *    must be one of {@link #HEADER}, {@link #BODY} or {@link #URL}.
   * @throws NokiaAccountException if unknown option value has been given.
   */
  public void setFormat(String format) throws NokiaAccountException {
    // equalsIgnoreCase returns false for null, so a null format also throws.
    if(HEADER.equalsIgnoreCase(format) ||
       BODY.equalsIgnoreCase(format) ||
       URL.equalsIgnoreCase(format)) {
      this.format = format;
    }
    else {
      throw new NokiaAccountException("Invalid data");
    }
  }

  /**
   * Gets HTTP method.
   * @return HTTP method for signature, or <code>null</code> if not set.
   */
  public String getMethod() {
    return method;
  }

  /**
   * Specifies HTTP method for OAuth request.
   * @param method - the request HTTP method.
   *    must be one of {@link #GET}, {@link #POST} or {@link #PUT}.
   * @throws NokiaAccountException if unknown method option value has been given.
   */
  public void setMethod(String method) throws NokiaAccountException {
    // A null method is rejected the same way.
    if(GET.equalsIgnoreCase(method) ||
        PUT.equalsIgnoreCase(method) ||
        POST.equalsIgnoreCase(method)) {
      this.method = method;
    }
    else {
      throw new NokiaAccountException("Invalid data");
    }
  }

  /**
   * @return BaseURL of OAuth request.
   */
  public String getUrl() {
    return url;
  }

  /**
   * OAuth base URL.
   * @param url - the Base URL.
   */
  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * @return HTTP request body.
   */
  public String getRequestBody() {
    return requestBody;
  }

  /**
   * HTTP request body.
   * @param requestBody - the request body, maybe <code>null</code>.
   */
  public void setRequestBody(String requestBody) {
    this.requestBody = requestBody;
  }

  public void read(DataDecoder response) throws IOException {
  }

  /**
   * All four fields are always sent, in this order. Unset fields go out as empty strings and are
   * stored back into this object, so after a write the getters return empty strings instead of
   * null.
   */
  public void write(DataEncoder request) throws IOException {
    if(format == null) {
        format = new String();
    }
    // oauth_format
    request.put(10, "oauth_format", format);
    if(method == null) {
        method = new String();
    }
    // http_req_method
    request.put(10, "http_req_method", method);
    if(url == null) {
        url = new String();
    }
    // http_req_url
    request.put(10, "http_req_url", url);
    if(requestBody == null) {
        requestBody = new String();
    }
    // http_req_body
    request.put(10, "http_req_body", requestBody);
  }
}
