/*
 * Reads the COUNTRY, NETWORKID and URI strings from a parameter table, giving null for an absent
 * key; createUriConfig wraps the URI value.
 */
package com.nokia.mid.appl.vira;

import java.util.Hashtable;

abstract class ParamsBase {

	protected Hashtable params;

	protected ParamsBase(Hashtable params) {
		this.params = params;
	}

	protected final UriConfig createUriConfig() {
		return new UriConfig(getUri());
	}

	protected final String getCountry() {
		return (String) params.get("COUNTRY");
	}

	protected final String getNetworkId() {
		return (String) params.get("NETWORKID");
	}

	protected final String getUri() {
		return (String) params.get("URI");
	}

}
