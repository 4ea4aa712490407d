package com.nokia.mid.appl.vira;

import java.util.Hashtable;

/**
 * Abstract class that contains common methods for
 * parsing connection access parameters.
 * 
 */
abstract class AccessParams {
    /**
     * Hashtable with parameter tuples in form &lt;String key,
     * String value &gt;.
     * Initialized in constructor.
     */
    protected Hashtable params;

    /**
     * Constructor.
     * @param params hashtable with parameter tuples
     */
    protected AccessParams(Hashtable params) {
        // Keeps the caller's table itself, so later changes to it are visible here.
        this.params = params;
    }
    /**
     * Creates an endpoint from the URI parameter.
     *
     * @return endpoint for the URI parameter
     */
    protected final Endpoint createInfo() {
        // Passes the URI as is, which is null when the URI key is absent.
        return new Endpoint(getUri());
    }

    /**
     * Returns country parameter.
     * @return country parameter.
     */
    protected final String getCountry() {
        // Each getter returns null when its upper-case key is missing.
        return (String) params.get("COUNTRY");
    }

    /**
     * Returns networkId parameter.
     * @return networkId parameter.
     */
    protected final String getNetworkId() {
        return (String) params.get("NETWORKID");
    }

    /**
     * Returns URI parameter.
     * @return URI parameter.
     */
    protected final String getUri() {
        return (String) params.get("URI");
    }
};
