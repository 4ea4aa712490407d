/*
 * Device-specific MIDlet subclass that supplies the default persistence driver and a GameSession
 * built on the shared event queue. If creating the session throws IOException, the error is
 * printed and null is returned in place of a session.
 */
package com.nokia.mid.appl.backgammon;

import java.io.IOException;

public class Nokia_isa_118_120_135_139_16c_128x128_3sk_nokiaui extends BackgammonMIDlet {
    public Nokia_isa_118_120_135_139_16c_128x128_3sk_nokiaui() throws Throwable {
    }
    
    public PersistenceDriver createStorage() throws IOException {
        return new DefaultPersistenceDriver();
    }

    public GameSession createSession() {
        try {
            return new GameSession(getEventQueue());
        } catch (IOException e) {
            System.err.println("Nokia_isa_118_120_135_139_16c_128x128_3sk_nokiaui: " + e);

            return null;
        }
    }
}
