/*
 * Reads connection settings from a Hashtable under the keys COUNTRY, NETWORKID and URI, and builds
 * an HttpRequest for the URI entry. The table is kept by reference, so later changes show through,
 * and a missing key yields null.
 */
package com.nokia.mid.appl.vira;

import java.util.Hashtable;

abstract class ConnectionParams {

	protected HttpRequest createConnection() {
		return new HttpRequest( getUri() );
	}

	protected String getCountry() {
		return (String) params.get( "COUNTRY" );
	}

	protected String getNetworkId() {
		return (String) params.get( "NETWORKID" );
	}

	protected String getUri() {
		return (String) params.get( "URI" );
	}

	protected ConnectionParams( Hashtable table ) {
		params = table;
	}

	protected Hashtable params;
}
