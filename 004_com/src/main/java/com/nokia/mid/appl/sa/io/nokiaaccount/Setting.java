package com.nokia.mid.appl.sa.io.nokiaaccount;

import com.nokia.mid.appl.sa.data.Serializable;
import com.nokia.mid.appl.sa.tool.SerializableUtils;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Class for library initialization data.<br>
 * @see NokiaAccountConnection
 */
public class Setting implements Serializable {
	
	/**
	 * Null strings are left out of the service request but are still written by write(DataOutput).
	 */
	private String consumerKey;
	private String consumerSecret;
	private String serviceId;
	private String provisioningId;
	/**
	 * Both UI flags default to true and are always sent to the service, unlike the strings.
	 */
	private boolean nwConnectionUI = true;
	private boolean nokiaAccountUI = true;
	
	/**
	 * Gets Consumer Key.
	 * @return consumer key.
	 */
	public String getConsumerKey() {
		return consumerKey;
	}

	/**
	 * Specifies Consumer Key.
	 * @param consumerKey - the consumer key for the application.
	 */
	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}

	/**
	 * Gets Consumer Secret.
	 * @return consumer secret.
	 */
	public String getConsumerSecret() {
		return consumerSecret;
	}

	/**
	 * Specifies Consumer Secret.
	 * @param consumerSecret - the consumer secret for the application.
	 */
	public void setConsumerSecret(String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}
	
	/**
	 * Gets service ID.
	 * @return service id.
	 */
	public String getServiceId() {
		return serviceId;
	}

	/**
	 * Specifies service ID.
	 * @param serviceId - the service ID for the application.
	 */
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	/**
	 * Gets provisioning ID.
	 * @return provisioning id.
	 */
	public String getProvisioningId() {
		return provisioningId;
	}

	/**
	 * Specifies provisioning ID.
	 * @param provisioningId - the provisioning ID for the application.
	 */
	public void setProvisioningId(String provisioningId) {
		this.provisioningId = provisioningId;
	}
	
	/**
	 * Checks if the network connection UI is enabled.
	 * @return <code>true</code> if enabled, <code>false</code> if not.
	 */
	public boolean isNwConnectionUI() {
		return nwConnectionUI;
	}

	/**
	 * Specifies whether the network connection UI is enabled.
	 * @param visible - <code>true</code> to enable the network connection UI.
	 */
	public void setNwConnectionUI(boolean visible) {
		this.nwConnectionUI = visible;
	}

	/**
	 * Checks if the Nokia Account UI is enabled.
	 * @return <code>true</code> if enabled, <code>false</code> if not.
	 */
	public boolean isNokiaAccountUI() {
		return nokiaAccountUI;
	}

	/**
	 * Specifies whether the Nokia Account UI is enabled.
	 * @param visible - <code>true</code> to enable the Nokia Account UI.
	 */
	public void setNokiaAccountUI(boolean visible) {
		this.nokiaAccountUI = visible;
	}

	/**
	 * Writes fields only; the caller opens and closes the enclosing settings node. Null strings
	 * are omitted rather than sent empty.
	 */
	public void write(DataEncoder request) throws IOException {
		// consumer_key
		if (consumerKey != null) {
			request.put(10, "consumer_key", consumerKey);
		}
		// consumer_secret
		if (consumerSecret != null) {
			request.put(10, "consumer_secret", consumerSecret);
		}
		// service_id
		if (serviceId != null) {
			request.put(10, "service_id", serviceId);
		}
		// provisioning_id
		if (provisioningId != null) {
			request.put(10, "provisioning_id", provisioningId);
		}
		// nw_connection_ui
		request.put(0, "nw_connection_ui", nwConnectionUI);
		// nokia_account_ui
		request.put(0, "nokia_account_ui", nokiaAccountUI);
	}

	/**
	 * Field order must match write(DataOutput) exactly: four strings, then the two flags. Changing
	 * one without the other misreads stored data.
	 */
	public void read(DataInput input) throws IOException {
		consumerKey = SerializableUtils.readString(input);
		consumerSecret = SerializableUtils.readString(input);
		serviceId = SerializableUtils.readString(input);
		provisioningId = SerializableUtils.readString(input);
		nwConnectionUI = input.readBoolean();
		nokiaAccountUI = input.readBoolean();
	}

	/**
	 * The persisted form writes all six fields, whether or not they are null. How a null string is
	 * stored is up to SerializableUtils.
	 */
	public void write(DataOutput output) throws IOException {
		SerializableUtils.writeString(consumerKey, output);
		SerializableUtils.writeString(consumerSecret, output);
		SerializableUtils.writeString(serviceId, output);
		SerializableUtils.writeString(provisioningId, output);
		output.writeBoolean(nwConnectionUI);
		output.writeBoolean(nokiaAccountUI);
	}
}
