/*
 * Builds an HttpRequest from the inherited connection parameters via createConnection, adding the
 * service id from the given ServiceUrl plus the network id and country kept by the base class.
 * toString shows the country and URI.
 */
package com.nokia.mid.appl.vira;

import java.util.Hashtable;

final class LocalNameServer extends ConnectionParams {
    LocalNameServer(Hashtable servers) {
        super(servers);
    }

    public HttpRequest createRequest(ServiceUrl serviceurl) {
        HttpRequest uc = createConnection();
        uc.setParameter("serviceid", serviceurl.getServiceId());
        uc.setParameter("networkid", getNetworkId());
        uc.setParameter("country", getCountry());
        return uc;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("LocalNameServer [");
        sb.append("country='");
        sb.append(getCountry());
        sb.append("', url='");
        sb.append(getUri());
        sb.append("']");
        return sb.toString();
    }
}
