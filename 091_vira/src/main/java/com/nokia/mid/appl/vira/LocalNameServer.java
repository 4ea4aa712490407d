/*
 * A configuration-backed parameter set that turns service information into a query URI carrying
 * service, network and country values.
 */
package com.nokia.mid.appl.vira;

import java.util.Hashtable;

final class LocalNameServer
		extends ParamsBase {
	LocalNameServer (Hashtable config) {
		super(config);
	}

	public final UriConfig buildQuery (ServiceInfo service) {
		UriConfig uriCfg = createUriConfig();

		// add name-value query pairs
		uriCfg.setParameter("serviceid", service.getServiceId());
		uriCfg.setParameter("networkid", getNetworkId());
		uriCfg.setParameter("country", getCountry());

		return uriCfg;
	}

	/**
	 * The country and URI are printed, but the network id is left out.
	 */
	public final String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("LocalNameServer [");
		buffer.append("country='");
		buffer.append(getCountry());
		buffer.append("', url='");
		buffer.append(getUri());
		buffer.append("']");

		return buffer.toString();
	}
}
