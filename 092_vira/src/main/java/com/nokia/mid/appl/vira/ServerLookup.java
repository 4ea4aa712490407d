/*
 * Finds the radio servers for a name by asking each name server that a URL resolves to, and caches
 * the result per name. Requests carry the MIDlet language as Accept-Language. Each response body
 * is read as XML, and each radioserver tag inside a radioservers element becomes a SessionRecord
 * added to the cached list for that name. A name that is already cached is answered without any
 * network call. Entries are never evicted.
 */
package com.nokia.mid.appl.vira;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

public final class ServerLookup {

    private final NameServerResolver nameServerResolver;
    private final AppHost            connector;
    /**
     * Maps the Caption text to a ListenerList of SessionRecord entries; no entry is removed.
     */
    private final Hashtable          cache;

    public ServerLookup(AppHost connector) {
        this.nameServerResolver = new NameServerResolver(connector);
        this.connector = connector;
        this.cache = new Hashtable();
    }

    public final ListenerList findServers(String name, String url) {
        return lookup(new Caption(name), url);
    }

    private ListenerList lookup(Caption name, String url) {
        ListenerList servers = null;
        if (name != null && url != null) {
            // Only a lookup that stored at least one server is cached, so other lookups are
            // retried on the next call.
            if (this.cache.containsKey(name.getText())) {
                servers = (ListenerList) this.cache.get(name.getText());
            } else {
                final LocalNameServer[] nameServers = this.nameServerResolver.lookup(url);
                if (nameServers != null) {
                    boolean success = false;
                    // Every name server is queried even after one succeeds, and all their servers
                    // go into the same list.
                    for (int i = 0; i < nameServers.length; i++) {
                        if (loadServerList(nameServers[i], name)) {
                            success = true;
                        }
                    }
                    // success means at least one response was opened as XML. If none had servers,
                    // a new empty list is returned but not cached. Null is returned when no
                    // response opened or the resolver returned null.
                    if (this.cache.containsKey(name.getText()) && success) {
                        servers = (ListenerList) this.cache.get(name.getText());
                    } else if (success) {
                        servers = new ListenerList();
                    }
                }
            }
        }
        return servers;
    }

    private boolean loadServerList(LocalNameServer server, Caption currentLocale) {
        final String lang = this.connector.getMidlet().getLanguage();
        final Headers hdrs = new Headers();
        boolean processed = false;
        if (lang != null) {
            hdrs.put("Accept-Language", lang);
        }
        final Endpoint params = server.buildParams(currentLocale);
        final Headers response = this.connector.getNavigator().get(params, hdrs, -1L);
        // A response needs a non-empty body and a status code other than -1 before it is parsed.
        if (response != null && response.body != null && response.body.length > 0 && response.statusCode != -1) {
            final XmlTokenReader reader = DocumentFactory.create();
            // processed reflects only whether the reader opened the body, so a document with no
            // servers still counts as success.
            processed = reader.open(new ByteArrayInputStream(response.body), this.connector.getMidlet().getEncoding());
            if (processed) {
                XmlTag tag = reader.nextToken();
                // Reads until the NSRESPONSE end tag or the document's end, handling each
                // radioservers start tag on the way.
                while (tag != null && (tag.getType() != XmlTag.END_TAG || !tag.getName().equals("NSRESPONSE"))) {
                    if (tag.getType() == XmlTag.START_TAG && tag.getName().equalsIgnoreCase("radioservers")) {
                        readServers(reader, currentLocale);
                    }
                    tag = reader.nextToken();
                }
            }
        }
        return processed;
    }

    private void readServers(XmlTokenReader reader, Caption currentLocale) {
        XmlTag tag = reader.nextToken();
        // Stops at the next radioservers tag of any type, normally its end tag, or at the document's end.
        while (tag != null && !tag.getName().equalsIgnoreCase("radioservers")) {
            if (tag.getType() != XmlTag.END_TAG && "radioserver".equalsIgnoreCase(tag.getName())) {
                // Each radioserver tag that is not an end tag becomes a record built from its
                // attributes and the name text.
                final SessionRecord radioServer = new SessionRecord(tag.getAttributes(), currentLocale.getText());
                addServer(currentLocale, radioServer);
            }
            tag = reader.nextToken();
        }
    }

    private void addServer(Caption language, SessionRecord rs) {
        ListenerList servers = null;
        // The list for a name is created when its first server is added.
        if (!this.cache.containsKey(language.getText())) {
            servers = new ListenerList();
            this.cache.put(language.getText(), servers);
        } else {
            servers = (ListenerList) this.cache.get(language.getText());
        }
        servers.addListener(rs);
    }
}
