package com.nokia.mid.appl.mupe;

import java.util.Collections;
import testkit.Phone;
import testkit.Reach;

/** The client started against its local server on a port of the test's own. */
class Mupe {
    final MupeServer server;
    final Phone phone;

    Mupe(int port) throws Exception {
        this(new MupeServer(port), port);
    }

    Mupe(MupeServer server, int port) throws Exception {
        this.server = server;
        phone = Phone.start("com.nokia.mid.appl.mupe.ClientMain", 176, 208,
                Collections.singletonMap("Mupe-Server", "127.0.0.1:" + port));
    }

    /** The current screen once it is the canvas or form with this id. */
    Object screen(String id) {
        return phone.waitFor(d -> id.equals(Reach.call(d, "getId")));
    }

    /** An attribute of the item id of the current canvas (its main group), as the item holds it. */
    String attribute(String group, String id, String name) {
        Object item = Reach.call(phone.current(), "getItem", group, id);
        Object p = item == null ? null : Reach.call(item, "getAttribute", name);
        Object v = p == null ? null : Reach.get(p, "value");
        return v == null ? null : v.toString();
    }

    String selected() {
        Object item = Reach.get(phone.current(), "selectedItem");
        return item == null ? null : (String) Reach.get(item, "id");
    }

    void stop() {
        server.stop();
    }
}
