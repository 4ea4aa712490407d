package com.nokia.mid.appl.sa.io.serviceregistry;

import com.nokia.mid.appl.sa.tool.LocalProtocolURIValidator;

/**
 * Class to encapsulate service data.
 */
public class ServiceData {

    /** The maximum length of service name allowed. */
    public static final int SERVICE_NAME_MAX_LENGTH = 96;
    
    /** The service name. */
    public final String service;

    /** The service endpoint. */
    public final String uri;

    /** The metadata encoding. */
    public final String metadataEncoding;

    /** The metadata bytes. */
    public final byte[] metadata;

    /**
     * Constructs service data.
     * @param service The service name.
     * @param uri The service endpoint URI, possibly null.
     * @param metadataEncoding The metadata encoding, null for none.
     * @param metadata The metadata for the service endpoint.
     */
    public ServiceData(String service, String uri,
                        String metadataEncoding,
                        byte[] metadata) {
        // A null uri is allowed and skips validation. A non-null one is checked before any other
        // argument, so a bad uri is reported even when service is null.
        if (uri != null) {
            LocalProtocolURIValidator.checkLocalMessageProtocolURI(uri);
        }
        // One exception covers both a missing service name and metadata given without an encoding.
        // An encoding without metadata is accepted.
        if ((metadata != null && metadataEncoding == null)
                                 || service == null) {
            throw new NullPointerException("Missing metadata encoding");
        }

        if (service.length() == 0) {
            throw new IllegalArgumentException("Empty string parameter");
        }

        // Length counts chars: 96 is accepted, 97 throws.
        if (service.length() > SERVICE_NAME_MAX_LENGTH) {
            throw new IllegalArgumentException("Service name too long");
        }

        this.service = service;
        this.uri = uri;
        this.metadataEncoding = metadataEncoding;
        // The metadata array is stored as passed, so later changes by the caller show through.
        this.metadata = metadata;
    }
}
