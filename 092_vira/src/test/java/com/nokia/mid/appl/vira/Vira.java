package com.nokia.mid.appl.vira;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.microedition.lcdui.Image;
import javax.microedition.media.RadioTunerPlayer;
import org.microemu.MIDletBridge;
import testkit.Phone;
import testkit.Reach;

/** The radio started against its local service (name servers, control connection, content). */
class Vira {
    static final int W = 128, H = 160;
    final RadioServer server;
    final Phone phone;

    /** The phone's radio settings, the service on port (none if port is 0) and the suite's properties. */
    Vira(int port, String station, Map<String, String> jad) throws Exception {
        System.setProperty("com.nokia.mid.impl.isa.visual_radio_operator_id", "24405");
        System.setProperty("com.nokia.mid.impl.isa.visual_radio_station_id", station);
        System.setProperty("com.nokia.mid.impl.isa.visual_radio_channel_freq", "98500");
        server = port == 0 ? null : new RadioServer(port, "station1");
        Map<String, String> props = new HashMap<>(jad);
        props.put("visual_radio_global_nameserver_url", "http://127.0.0.1:" + (port == 0 ? 1 : port) + "/gns");
        phone = Phone.start("com.nokia.mid.appl.vira.VRMain", W, H, props);
    }

    Vira(int port) throws Exception {
        this(port, "station1", new HashMap<>());
    }

    /** The texts the main screen draws, without the direction marks the text layout adds. */
    List<String> drawn() {
        List<String> out = new ArrayList<>();
        if (Phone.isCanvas(phone.current())) {
            for (String s : phone.drawnTexts(W, H)) {
                out.add(s.replace("\u200e", "").replace("\u200f", ""));
            }
        }
        return out;
    }

    void waitDrawn(String text) {
        // The first page comes after the splash's song and the service's answers.
        Phone.until("the screen drawing " + text, () -> drawn().contains(text), 2 * Phone.WAIT);
    }

    /** The phone's FM tuner the radio plays. */
    RadioTunerPlayer tuner() {
        Object controller = Reach.get(MIDletBridge.getCurrentMIDlet(), "controller");
        return (RadioTunerPlayer) Reach.get(Reach.get(controller, "commandHandler"), "player");
    }

    /** The colour at (x, y) of the current screen. */
    int pixel(int x, int y) {
        return phone.render(Image.createImage(W, H))[y * W + x];
    }

    /** How many pixels of the volume bar (x 84..113, y 7) are lit. */
    int volumeBar() {
        int[] rgb = phone.render(Image.createImage(W, H));
        int lit = 0;
        for (int x = 84; x < 114; x++) {
            lit += rgb[7 * W + x] == 0xFFFFFF ? 1 : 0;
        }
        return lit;
    }

    /** Moves the page's focus (down key) to the widget with this id. */
    void focus(String widget) {
        Object menu = Reach.get(phone.current(), "itemController");
        for (int i = 0; i < 8; i++) {
            Object entries = Reach.get(menu, "visibleEntries");
            int selected = (Integer) Reach.get(menu, "selectedIndex");
            if (entries != null && selected >= 0 && widget.equals(Reach.call(((java.util.Vector) entries).elementAt(selected), "getKey"))) {
                return;
            }
            phone.press(Phone.DOWN);
        }
        throw new AssertionError("no widget " + widget);
    }

    /** From now on the phone's platform requests (browser, calls) are noted here, and none is run. */
    static List<String> platformRequests() {
        List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
        org.microemu.MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(Vira.class.getClassLoader(),
                new Class<?>[] {org.microemu.MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requests.add((String) args[0]);
                        return false;
                    }
                    return method.invoke(emulator, args);
                }));
        return requests;
    }

    void stop() {
        if (server != null) {
            server.stop();
        }
    }
}
