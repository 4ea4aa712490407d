package com.nokia.mid.appl.sa.io.serviceregistry2;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.Element;
import com.nokia.mid.appl.sa.tool.General;
import com.nokia.mid.appl.sa.tool.LocalProtocolURIValidator;
import com.nokia.mid.appl.sa.tool.Log;

import java.io.IOException;

/**
 * Class for service data instance in 
 *  Service Activation 2.0 API.
 */
public class ServiceData2 {

    /**
     * This constant is used to indicate service state 'Active'.
     */
    public static final String ACTIVE_STATE = "Active";

    /**
     * This constant is used to indicate service state 'Available'.
     */
    public static final String AVAILABLE_STATE = "Available";

    /**
	 * This constant is used to indicate service state 'Suspended'.
	 */
    public static final String SUSPENDED_STATE = "Suspended";

    /**
	 * This constant is used to indicate service state 'Deregistered'.
	 */
    public static final String DEREGISTERED_STATE = "Deregistered";

    /**
     * Names of up to 96 characters are accepted and 97 are rejected, because the constructor tests
     * with ">".
     */
    public static final int SERVICE_NAME_MAX_LENGTH = 96;

    /**
     * The vendor id limit works the same way: a length of 96 is accepted.
     */
    public static final int VENDOR_ID_MAX_LENGTH = 96;

    /**
     * The constructor matches against these ignoring case, so "active" is accepted and stored
     * exactly as given.
     */
    public static final String[] SERVICE_STATES = new String[] {
            ACTIVE_STATE, AVAILABLE_STATE, SUSPENDED_STATE, DEREGISTERED_STATE };

    /**
     * The values in the instance of this class.
     */
    private final String service;

    private final String uri;

    private final String metadataEncoding;

    private final byte[] metadata;

    private final String vendorId;

    private final String serviceState;

    /**
     * Constructs a new service data object with the given parameters.
     * 
     * @param service
     *            the name of the service.
     * @param uri
     *            the URI of the service.
     * @param serviceState
     *            the state of the service.
     * @param vendorId
     *            Vendor-specific unique identifier of the implementor of the
     *            service.
     * @param metadataEncoding
     *            Name of the schema (the encoding) of the metadata field.
     * @param metadata
     *            Byte array for metadata.
     * @throws NullPointerException
     *             if service is null.
     * @throws IllegalArgumentException
     *             if service is empty or its length is more than 96 characters.
     * @throws IllegalArgumentException
     *             if URI contains illegal characters.
     * @throws NullPointerException
     *             if metadata is not null but the metadata encoding is null.
     * @throws IllegalArgumentException
     *             if vendor id is longer than VENDOR_ID_MAX_LENGTH (96)
     *             characters.
     * @throws IllegalArgumentException
     *             if service state is not one of SERVICE_STATES.
     * @throws NullPointerException
     *             if serviceState is null.
     */
    public ServiceData2(String service, String uri, String serviceState,
            String vendorId, String metadataEncoding, byte[] metadata) {

        // The service name is checked first, so if several arguments are bad, its exception is the
        // one thrown. The null test must come before the length calls.
        if (service == null) {
            Log.note("[ServiceData2.ServiceData2] service name is null!");
            throw new NullPointerException("Missing service name");
        } else if (0 == service.length()) {
            Log.note("[ServiceData2.ServiceData2] service name is empty!");
            throw new IllegalArgumentException("Empty service name");
        } else if (service.length() > SERVICE_NAME_MAX_LENGTH) {
            Log.note("[ServiceData2.ServiceData2] service name is too long: '"
                    + service + "'");
            throw new IllegalArgumentException("Service name too long");
        }

        // A null URI is allowed and kept as null. Only a non-null URI goes through the local
        // protocol check.
        if (uri != null) {
            LocalProtocolURIValidator.checkLocalMessageProtocolURI(uri);
        }

        // Metadata without an encoding is rejected. An encoding without metadata is accepted.
        if (metadata != null && metadataEncoding == null) {
            Log
                    .note("[ServiceData2.ServiceData2] missing metadata encoding");
            throw new NullPointerException("Missing metadata encoding");
        }

        // A null vendor id becomes an empty string, so getVendorId never returns null.
        if (vendorId == null)
            vendorId = new String("");
        else if (vendorId.length() > VENDOR_ID_MAX_LENGTH) {
            Log
                    .note("[ServiceData2.ServiceData2] too long vendorId '"
                            + vendorId + "'");
            throw new IllegalArgumentException("vendor id too long");
        }

        if (serviceState == null) {
            Log.note("[ServiceData2.ServiceData2] service state is null!");
            throw new NullPointerException("Missing service state");
        }
        // The state is compared ignoring case but not normalised, so callers comparing it to the
        // constants should also ignore case.
        if (General.findStringIgnoreCase(serviceState, SERVICE_STATES) == -1) {
            Log.note("[ServiceData2.ServiceData2] illegal serviceState '"
                    + serviceState + "'");
            throw new IllegalArgumentException("illegal service state '"
                    + serviceState + "'");
        }

        this.service = service;
        this.uri = uri;
        this.metadataEncoding = metadataEncoding;
        // The array reference is stored as passed, so later changes by the caller show through
        // getMetadata.
        this.metadata = metadata;
        this.vendorId = vendorId;
        this.serviceState = serviceState;
    }

    /**
     * Returns stored vendor id.
     * 
     * @return String Vendor id.
     */
    public String getVendorId() {
        return vendorId;
    }

    /**
     * Returns stored service state.
     * 
     * @return String Service state.
     */
    public String getServiceState() {
        return serviceState;
    }

    /**
     * Returns the name of the service.
     * 
     * @return String Service.
     */
    public String getService() {
        return service;
    }

    /**
     * Returns the URI of the service.
     * 
     * @return String URI of the service, or null if not set.
     */
    public String getUri() {
        return uri;
    }

    /**
     * Returns the name of the schema (the encoding) of the metadata field.
     * 
     * @return String Metadata encoding name, or null if not set.
     */
    public String getMetadataEncoding() {
        return metadataEncoding;
    }

    /**
     * Returns the metadata of the service.
     * 
     * @return byte[] Metadata, or null if not set.
     */
    public byte[] getMetadata() {
        return metadata;
    }

    /**
     * Parses the service data from binary Convergence-B&B message.
     * 
     * @param reader
     *            The message reader.
     * @throws IOException
     * @throws ConvBEBException
     * @return ServiceData2 Instance, or null if the next element is not
     *         service data.
     */
    public static ServiceData2 createInstance(ConvBEBReader reader)
            throws ConvBEBException, IOException {

        // If this is not service data, nothing is read here, and readServiceDatas then reads the
        // list end itself.
        Element element = reader.peekElement();
        // Either condition is enough: a matching type, or the name "service_data" in any case.
        if (element.isType(14)
                || element.getName().equalsIgnoreCase("service_data")) {
            reader.readElement(); // Skip struct start.

            // Fields are read in a fixed order, which must match the order the sender writes them.
            String service = null, uri = null, metadataEncoding = null, vendorId = null, serviceState = null;
            byte[] metadata = null;

            // Read service data.
            service = reader.readElement("service").getStringValue();
            uri = reader.readElement("provider").getURIValue();
            serviceState = reader.readElement("service_state").getStringValue();
            vendorId = reader.readElement("vendor_id").getWStringValue();
            metadataEncoding = reader.readElement("metadata_encoding")
                    .getStringValue();
            metadata = (byte[]) reader.readElement("metadata",
                    16).getArray(
                    2);

            // Skip struct end.
            reader.readElement("service_data", -2);

            // Check and ignore empty metadata if such happens to be received.
            if (metadata != null && metadata.length == 0) {
                // Empty metadata is turned back into null, and its encoding is dropped with it.
                // This undoes registerService, which writes "" and an empty array for absent
                // values.
                metadata = null;
                metadataEncoding = null;
            }

            // Constructor checks also apply to received data. An invalid name or state throws an
            // unchecked exception here rather than ConvBEBException.
            return new ServiceData2(service, uri, serviceState, vendorId,
                    metadataEncoding, metadata);
        }
        return null;
    }
}
