package com.nokia.mid.appl.vira;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Resolves nameservers by negotiating with a global nameserver service.
 * Results are cached by network ID.
 */
final class NameServerResolver {
    /** Reusable empty array for no nameservers */
    private static final LocalNameServer[] EMPTY_SERVERS = new LocalNameServer[0];

    /** Host environment for HTTP and preferences */
    private final MidletHost host;

    /** Cache mapping network IDs to vectors of nameservers */
    private final Hashtable serverCache;

    /**
     * Creates a new resolver with the given host.
     *
     * @param host the host environment
     */
    NameServerResolver(MidletHost host) {
        this.host = host;
        this.serverCache = new Hashtable();
    }

    /**
     * Resolves nameservers for the given network ID.
     * Returns cached results if available, otherwise queries the global nameservice.
     *
     * @param networkId the network identifier
     * @return an array of nameservers, or null if resolution failed, or empty array if none found
     */
    public LocalNameServer[] lookup(String networkId) {
        LocalNameServer[] result = null;

        // A hit hands back a new array built from the cached Vector, so callers cannot add to or
        // remove from the cache. A cached empty list yields an empty array, and cached entries are
        // never queried again.
        if (serverCache.containsKey(networkId)) {
            Vector cached = (Vector) serverCache.get(networkId);
            result = new LocalNameServer[cached.size()];
            cached.copyInto(result);
        } else {
            // The cache is checked again after the fetch because a failed fetch can still have
            // created an entry. Null is returned only when the fetch failed before any nameservers
            // element was reached. An empty array means the query succeeded but listed no servers.
            boolean success = fetchNameservers(networkId);

            if (serverCache.containsKey(networkId)) {
                Vector fetched = (Vector) serverCache.get(networkId);
                result = new LocalNameServer[fetched.size()];
                fetched.copyInto(result);
            } else {
                if (success) {
                    result = EMPTY_SERVERS;
                }
            }
        }
        return result;
    }

    /**
     * Fetches nameservers from the global nameservice for the given network ID.
     *
     * @param networkId the network identifier
     * @return true if the query succeeded, false otherwise
     */
    private boolean fetchNameservers(String networkId) {
        boolean success = false;

        PreferenceStore environment = host.getAppEnvironment();
        String language = environment.getTitle();

        HttpMessage headers = new HttpMessage();
        if (language != null) {
            headers.setHeader("Accept-Language", language);
        }

        HttpClient2 client = host.getHttpClient();

        // A null ID, or one shorter than three characters, sends no request and counts as failure,
        // so lookup returns null. The first three characters go out as the country parameter.
        if (networkId != null && (networkId.length() >= 3)) {
            String nameserverUrl = environment.getString("visual_radio_global_nameserver_url");
            // A missing URL throws instead of returning false, and the exception passes out of
            // lookup.
            if (nameserverUrl == null) {
                throw new IllegalStateException("The GNS address must not be null !");
            }

            HttpRequest request = new HttpRequest(nameserverUrl);
            request.setParam("networkid", networkId);
            request.setParam("country", networkId.substring(0, 3));

            HttpMessage response = client.send(request, headers, -1);

            // A null response, a status of -1, or a missing or empty body all count as failure.
            if ((response != null) && (response.getStatusCode() != -1) && (response.body != null) && (response.body.length > 0)) {
                ResponseParser parser = ParserFactory.createParser();
                // The store's path value is handed to the parser as its encoding argument.
                success = parser.parse(new ByteArrayInputStream(response.body), environment.getPath());

                if (success) {
                	Element2 token = parser.nextToken();
                    // Read until the closing NSRESPONSE tag
                    while (success && (token != null && (token.getType() != 3 || "NSRESPONSE".equals(token.getName()) == false))) {
                        if (token.getType() == 1 && token.getName().equalsIgnoreCase("nameservers")) {
                            // Each nameservers section appends to the same cached Vector for this
                            // ID.
                            success = parseNameservers(parser, networkId);
                        }

                        token = parser.nextToken();

                        if (token == null) {
                            success = false;
                        }
                    }
                }
            } else {
                success = false;
            }
        }
        return success;
    }

    /**
     * Parses the XML response containing nameservers.
     *
     * @param parser the XML parser
     * @param networkId the network ID for caching
     * @return true if parsing succeeded, false otherwise
     */
    private boolean parseNameservers(ResponseParser parser, String networkId) {
        boolean success;

        // The Vector goes into the cache before parsing starts. A parse that fails part way
        // therefore leaves its partial list cached, and later lookups return it.
        Vector nameservers = getOrCreateList(networkId, serverCache);

        Element2 token = parser.nextToken();
        success = token != null;

        // Parsing stops at any token named nameservers, in any letter case and of any type.
        while (token != null && !"nameservers".equalsIgnoreCase(token.getName())) {
            if (token == null) {
                success = false;
                break;
            }

            if (token.getType() != 3) {
                if ("nameserver".equalsIgnoreCase(token.getName())) {
                    nameservers.addElement(new LocalNameServer(token.getText()));
                }
            }

            token = parser.nextToken();
            // Servers already added stay cached even though this returns false.
            if (token == null) {
                success = false;
                break;
            }
        }
        return success;
    }

    /**
     * Gets or creates a vector for the given key in the specified hashtable.
     *
     * @param key the key
     * @param table the hashtable
     * @return the vector associated with the key
     */
    private Vector getOrCreateList(String key, Hashtable table) {
        Vector result;

        // The stored Vector itself is returned, so callers append straight into the table.
        if (table.containsKey(key)) {
            result = (Vector) table.get(key);
        } else {
            result = new Vector();
            table.put(key, result);
        }
        return result;
    }
}
