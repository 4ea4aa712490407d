/*
 * A MIDlet that measures the normal and full-screen canvas size at its first start and then sends
 * a start message to the server named by its Mupe-Server property. Each reply is parsed, and its
 * template section picks a UI class by its type attribute (canvas by default). The new screen is
 * initialised, and the template's children run as a script in doGlobalScript, which stores hooks,
 * sends messages, adds commands and decodes image resources, handing other tags to the screen.
 * Only then is the screen shown and the previous one deinitialised. Attribute values pass through
 * evaluate, which fills in $(section.id) references; errors show an alert, with an Exit command
 * when there is no screen yet.
 */
package com.nokia.mid.appl.mupe;

import com.nokia.mid.appl.mupe.net.NetworkClient;
import com.nokia.mid.appl.mupe.net.NetworkListener;
import com.nokia.mid.appl.mupe.ui.MediaLoader;
import com.nokia.mid.appl.mupe.ui.Resource;
import com.nokia.mid.appl.mupe.ui.UICommand;
import com.nokia.mid.appl.mupe.ui.UIInterface;
import com.nokia.mid.appl.mupe.ui.UIItemInterface;
import com.nokia.mid.appl.mupe.ui.canvas.CanvasItem;
import com.nokia.mid.appl.mupe.xml.Base64Codec;
import com.nokia.mid.appl.mupe.xml.Bool;
import com.nokia.mid.appl.mupe.xml.Int;
import com.nokia.mid.appl.mupe.xml.MupeISO88591Decoder;
import com.nokia.mid.appl.mupe.xml.XmlDocument;
import com.nokia.mid.appl.mupe.xml.XmlParam;
import com.nokia.mid.appl.mupe.xml.XmlParser;
import com.nokia.mid.appl.mupe.xml.XmlSection;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The thin client: asks its server (JAD property Mupe-Server, host:port) for a screen, builds
 * the canvas or form the reply describes (UI + its type), runs the screen's scripts and hooks and
 * sends what the user chose or entered back with the send command; the reply is the next screen.
 */
public class ClientMain extends MIDlet implements ClientUIApi, NetworkListener {
    /** True on an emulator (the phone's platform names no device). */
    public static boolean isEmulated;

    /**
     * Null until the first startApp, which is how a later startApp knows the client is already
     * running.
     */
    private XmlParser parser;
    private NetworkClient net;
    private String server;
    private UIInterface screen;
    private MediaLoader mediaLoader = new MediaLoader();
    private Hashtable resources = new Hashtable();
    private Command exit = new Command("Exit", Command.EXIT, 1);
    private int uniqueId;
    private int screenWidth, screenHeight, fullWidth, fullHeight;

    protected void startApp() {
        // startApp runs again after a pause; the client is set up only once.
        if (parser != null) {
            return;
        }
        String platform = System.getProperty("microedition.platform");
        // Emulated when the platform property is missing or does not contain "Nokia".
        isEmulated = platform == null || platform.indexOf("Nokia") < 0;
        // A canvas that is never shown, measured before and after full-screen mode to learn both
        // sizes.
        Canvas probe = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        screenWidth = probe.getWidth();
        screenHeight = probe.getHeight();
        probe.setFullScreenMode(true);
        fullWidth = probe.getWidth();
        fullHeight = probe.getHeight();
        parser = new XmlParser(new MupeISO88591Decoder());
        server = getAppProperty("Mupe-Server");
        net = new NetworkClient(this);
        // The first request; its reply becomes the first screen.
        send("<mupe><start/></mupe>");
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (net != null) {
            net.deinit();
        }
    }

    private void send(String msg) {
        if (screen != null) {
            // The current screen is told of each outgoing message before it is sent.
            screen.notifyNetworkState(null, msg);
        }
        // Each request carries a new id: id1, id2 and so on.
        net.sendRequest(this, getUniqueId(), msg, server, NetworkClient.HTTP);
    }

    // Network

    public void receiveNetworkMessage(String msg) {
        // The network client is told a reply came before the reply is parsed, so parse errors
        // below do not leave it waiting.
        net.notifyReply();
        XmlDocument doc = parser.parseXml(msg, "mupe");
        // A reply without a template section at any depth under the mupe root is refused with an
        // error alert.
        XmlSection template = doc == null ? null : doc.findSection(doc.getRoot(), "template", false);
        if (template == null) {
            showError("Invalid reply from server");
            return;
        }
        String type = doc.getValue(template, null, "type", "canvas");
        try {
            // The type's first letter is upper-cased and prefixed: "canvas" becomes
            // com.nokia.mid.appl.mupe.ui.UICanvas; an unknown type fails here and lands in the
            // catch below.
            UIInterface ui = (UIInterface) Class.forName(ClassMapper.getClass(
                    "com.nokia.mid.appl.mupe.ui.UI" + type.substring(0, 1).toUpperCase()
                    + type.substring(1))).newInstance();
            ui.init(this, doc, template);
            // The template's script runs on the screen's default item before the screen is shown.
            doGlobalScript(ui, ui.getDefaultItem(), doc, template);
            ui.getDisplayable().addCommand(exit);
            ui.getDisplayable().setCommandListener(this);
            // If init or the script throws, screen still holds the old screen, which stays in use;
            // the old one is deinitialised only after the new one is shown.
            UIInterface old = screen;
            screen = ui;
            ui.notifyInitialised();
            display().setCurrent(ui.getDisplayable());
            ui.refresh();
            if (old != null) {
                old.deinit();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError("Invalid screen: " + type);
        }
    }

    private javax.microedition.lcdui.Display display() {
        return javax.microedition.lcdui.Display.getDisplay(this);
    }

    public void handleNetworkError(String errorMsg) {
        net.notifyReply();
        if (screen != null) {
            screen.notifyNetworkState(null, "Error: " + errorMsg);
        }
        showError("Network error: " + errorMsg);
    }

    private void showError(String text) {
        Alert a = new Alert("Error", text, null, AlertType.ERROR);
        a.setTimeout(Alert.FOREVER);
        // With no screen yet, Exit on the alert is the only way on; otherwise the alert returns to
        // the current screen when dismissed.
        if (screen == null) {
            a.addCommand(exit);
            a.setCommandListener(this);
            display().setCurrent(a);
        } else {
            display().setCurrent(a, screen.getDisplayable());
        }
    }

    public void receiveIrcMessage(String msg) {
    }

    public void notifyPushData() {
    }

    public void handleStartUpload(Object obj) {
    }

    public void handleFinishUpload(Object obj) {
    }

    public void handleUploading(Object obj, int percent) {
    }

    public void debug(String msg, boolean status) {
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exit) {
            destroyApp(true);
            notifyDestroyed();
        } else if (c instanceof UICommand && screen != null) {
            // A screen command runs the hook named by its id on the screen's default item.
            screen.handleEvent(screen.getDefaultItem(), ((UICommand) c).getId());
        }
    }

    // Scripts

    public int doGlobalScript(UIInterface ui, Object item, XmlDocument doc, XmlSection end) {
        for (Enumeration e = doc.getChildren(end); e.hasMoreElements();) {
            XmlSection c = doc.getNextSection(e);
            // Comments and text between tags are not script steps.
            if (c.isComment || c.isPCData) {
                continue;
            }
            if ("hook".equals(c.tag)) {
                Hashtable events = ui.getItemEvents((UIItemInterface) item);
                if (events != null) {
                    // Hooks are kept by name in the item's event table, so a later hook with the
                    // same name replaces the earlier one.
                    events.put(doc.getValue(c, null, "name", ""), c);
                }
            } else if ("send".equals(c.tag)) {
                StringBuffer msg = new StringBuffer("<mupe><send");
                for (Enumeration p = doc.getParameters(c); p.hasMoreElements();) {
                    String key = doc.getNextParameter(p);
                    // Every attribute of the send tag is evaluated and escaped, giving e.g.
                    // <mupe><send name='a&#39;b'/></mupe>.
                    msg.append(' ').append(key).append("='")
                            .append(escape(evaluateStringParam(ui, item, doc, c, key, ""))).append('\'');
                }
                send(msg.append("/></mupe>").toString());
            } else if ("command".equals(c.tag)) {
                ui.addCommand(new UICommand(doc.getValue(c, null, "hook", ""),
                        doc.getValue(c, null, "label", ""), Command.SCREEN, 1));
            } else if ("resource".equals(c.tag)) {
                String data = doc.getValue(c, null, "data", "");
                StringBuffer b = Base64Codec.decode(data);
                byte[] bytes = new byte[b.length()];
                // Each decoded char gives one byte, keeping its low 8 bits.
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) b.charAt(i);
                }
                Image img = null;
                try {
                    img = Image.createImage(bytes, 0, bytes.length);
                } catch (Exception ex) {
                    // A resource that is not a valid image is still stored below, with a null
                    // image and its Base64 data.
                    reportError("Bad resource", ui, ex, null, null, null);
                }
                Resource res = new Resource(img, data);
                String id = doc.getValue(c, null, "id", "");
                resources.put(id, res);
                ui.addResourceItem(id, res);
            } else if (ui.handleGlobalMessage(item, (UIItemInterface) item, doc, c) == -1) {
                String to = doc.getValue(c, null, "to", null);
                ui.handleItemMessage(to == null ? (UIItemInterface) item
                        : ui.getReferencedItem(item, to, doc, c), doc, c);
            }
        }
        // Always 0, whatever the script did.
        return 0;
    }

    private static String escape(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Only the quote and the three markup characters are escaped, as decimal character
            // references: ' becomes &#39;.
            if (ch == '\'' || ch == '<' || ch == '&' || ch == '>') {
                b.append("&#").append((int) ch).append(';');
            } else {
                b.append(ch);
            }
        }
        return b.toString();
    }

    public int runGlobalScript(UIInterface ui, Object item, XmlDocument doc, XmlSection event) {
        try {
            if ("moveselector".equals(event.tag)) {
                // A moveselector event goes to the screen unchanged instead of running a hook.
                return ui.handleGlobalMessage(item, (UIItemInterface) item, doc, event);
            }
            String hook = doc.getValue(event, null, "hook", "");
            // The item's hook, else its group's, else the screen's.
            if (ui.handleEvent((UIItemInterface) item, hook) < 0) {
                CanvasItem group = item instanceof CanvasItem ? ((CanvasItem) item).itemGroup : null;
                // The screen's default item is tried only if it was not already the item or the
                // group tried above, so no hook runs twice there.
                if ((group == null || ui.handleEvent(group, hook) < 0) && group != ui.getDefaultItem()
                        && item != ui.getDefaultItem()) {
                    ui.handleEvent(ui.getDefaultItem(), hook);
                }
            }
            return 0;
        } finally {
            // The event section is removed from the document however the handling ends.
            doc.deleteSection(doc.getRoot(), event);
        }
    }

    public int runItemScript(UIInterface ui, UIItemInterface item, XmlDocument doc, XmlSection end) {
        return doGlobalScript(ui, item, doc, end);
    }

    public XmlDocument loadWidget(String name) {
        return new XmlDocument(name);
    }

    // Attributes

    private XmlParam evaluate(UIInterface ui, Object item, XmlDocument doc, XmlSection sect, String name) {
        XmlParam p = doc.getValue(sect, null, name);
        // Only string values, type 0, are searched for references; other types come back
        // unchanged.
        if (p == null || p.value == null || p.type != 0) {
            return p;
        }
        String s = p.value.toString();
        int start = s.indexOf("$(");
        if (start < 0) {
            return p;
        }
        StringBuffer out = new StringBuffer();
        int pos = 0;
        while (start >= 0) {
            // An unclosed "$(" ends the search, and the rest of the text is copied as it stands.
            int end = s.indexOf(')', start);
            if (end < 0) {
                break;
            }
            out.append(s.substring(pos, start));
            String ref = s.substring(start + 2, end);
            int dot = ref.indexOf('.');
            // A reference without a dot finds nothing and is replaced by nothing; with section s
            // holding x = 10, "w=$(s.x)px" becomes "w=10px".
            XmlParam v = dot < 0 ? null : ui.getReferencedVariable(item, ref.substring(0, dot), ref.substring(dot + 1));
            // Values of type 10 and above are references themselves and are resolved once more by
            // the screen.
            if (v != null && v.type >= 10) {
                v = ui.evaluateDynamicReference(item, v);
            }
            if (v != null && v.value != null) {
                out.append(v.value.toString());
            }
            pos = end + 1;
            start = s.indexOf("$(", pos);
        }
        out.append(s.substring(pos));
        return new XmlParam(out.toString(), 0);
    }

    public String evaluateStringParam(UIInterface ui, Object item, XmlDocument doc, XmlSection sect,
            String name, String def) {
        XmlParam p = evaluate(ui, item, doc, sect, name);
        return p == null || p.value == null ? def : p.value.toString();
    }

    public String evaluateStringParam(String path, UIInterface ui, Object item, XmlDocument doc,
            XmlSection sect, String name, String def) {
        return evaluateStringParam(ui, item, doc, sect, name, def);
    }

    public int evaluateIntParam(UIInterface ui, Object item, XmlDocument doc, XmlSection sect,
            String name, int def, int max, boolean percent) {
        String s = evaluateStringParam(ui, item, doc, sect, name, null);
        if (s == null) {
            return def;
        }
        s = s.trim();
        try {
            if (percent && s.endsWith("%")) {
                // With percent, "50%" and max 176 give 50 * 176 / 100 = 88, rounded down by
                // integer division; text that is not a number gives the default.
                return Integer.parseInt(s.substring(0, s.length() - 1).trim()) * max / 100;
            }
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public int evaluateIntParam(String path, UIInterface ui, Object item, XmlDocument doc,
            XmlSection sect, String name, int def, int max, boolean percent) {
        return evaluateIntParam(ui, item, doc, sect, name, def, max, percent);
    }

    public boolean evaluateBoolParam(UIInterface ui, Object item, XmlDocument doc, XmlSection sect,
            String name, boolean def) {
        String s = evaluateStringParam(ui, item, doc, sect, name, null);
        // A present value is true only if it is exactly "true", "yes" or "1"; "TRUE" or "on" give
        // false, not the default.
        return s == null ? def : s.equals("true") || s.equals("yes") || s.equals("1");
    }

    public boolean evaluateBoolParam(String path, UIInterface ui, Object item, XmlDocument doc,
            XmlSection sect, String name, boolean def) {
        return evaluateBoolParam(ui, item, doc, sect, name, def);
    }

    public void setItemAttribute(XmlDocument doc, XmlSection attributes, String name, int value) {
        // Types 2, 0 and 4 go with Int, String and Bool values; evaluate treats only type 0 as
        // text.
        doc.addParameter(attributes, name, new Int(value), 2);
    }

    public void setItemAttribute(XmlDocument doc, XmlSection attributes, String name, String value) {
        doc.addParameter(attributes, name, value, 0);
    }

    public void setItemAttribute(XmlDocument doc, XmlSection attributes, String name, boolean value) {
        doc.addParameter(attributes, name, new Bool(value), 4);
    }

    /** The item's own attribute, else its read-only one, else one a script set on it. */
    public XmlParam getItemAttribute(UIInterface ui, UIItemInterface item, String name) {
        if (item == null) {
            return null;
        }
        XmlParam p = item.getAttribute(name);
        if (p == null) {
            p = ui.getReadOnlyAttribute(item, name);
        }
        if (p == null && item instanceof CanvasItem) {
            CanvasItem c = (CanvasItem) item;
            // The script-set attributes live in the item's data document, when it has one.
            p = c.dataDoc == null ? null : c.dataDoc.getValue(c.attributes, null, name);
        }
        return p;
    }

    public void reportError(String msg, UIInterface ui, Exception e, Object a, Object b, Object c) {
        System.err.println("mupe: " + msg + (e != null ? " " + e : ""));
    }

    public Resource getResourceItem(String reference) {
        return (Resource) resources.get(reference);
    }

    public MediaLoader getMediaLoader() {
        return mediaLoader;
    }

    public void showHideOptions(UIInterface ui) {
    }

    public boolean useCompatibilityMode() {
        return false;
    }

    public XmlParser getParser() {
        return parser;
    }

    public synchronized String getUniqueId() {
        // Synchronized so that callers on different threads never get the same id; counting starts
        // at id1.
        return "id" + (++uniqueId);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getFullscreenWidth() {
        return fullWidth;
    }

    public int getFullscreenHeight() {
        return fullHeight;
    }

    /**
     * The default size is the full-screen size measured at start.
     */
    public int getDefaultWidth() {
        return fullWidth;
    }

    public int getDefaultHeight() {
        return fullHeight;
    }
}
