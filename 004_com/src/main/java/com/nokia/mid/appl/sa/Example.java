/*
 * Runs one demonstration pass on a background thread. run opens the in-process servers, then
 * drives each client in a fixed order, and every result becomes a line through show. show appends
 * to the form and wakes any thread blocked in waitFor, so listener callbacks turn into lines that
 * the driving step can wait on before it goes on. Both methods synchronize on the MIDlet, which
 * guards the form they share. Each step catches its own exception and reports it as a line, so one
 * failing service does not stop the later steps; a failure while opening the servers ends the run.
 */
package com.nokia.mid.appl.sa;

import calrimex.nokia.mid.s40.io.servers.ActiveStandby2Data;
import calrimex.nokia.mid.s40.io.servers.ActiveStandby2Server;
import calrimex.nokia.mid.s40.io.servers.ActiveStandbyData;
import calrimex.nokia.mid.s40.io.servers.ActiveStandbyServer;
import calrimex.nokia.mid.s40.io.servers.ImageProcessingServer;
import calrimex.nokia.mid.s40.io.servers.PhonebookServer;
import calrimex.nokia.mid.s40.io.servers.ProfileServer;
import calrimex.nokia.mid.s40.io.servers.TestServer;
import calrimex.nokia.mid.s40.io.servers.serviceregistry2.ServiceRegistry2Server;
import com.nokia.mid.appl.sa.io.activestandby.ActiveStandbyConnection;
import com.nokia.mid.appl.sa.io.activestandby.ActiveStandbyListener;
import com.nokia.mid.appl.sa.io.activestandby2.ActiveStandby2Connection;
import com.nokia.mid.appl.sa.io.activestandby2.BasicSettings;
import com.nokia.mid.appl.sa.io.activestandby2.DisplayInfo;
import com.nokia.mid.appl.sa.io.common.ClientId;
import com.nokia.mid.appl.sa.io.common.CommonMessages;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.image.ImageProcessingConnection;
import com.nokia.mid.appl.sa.io.phonebook.ContactData;
import com.nokia.mid.appl.sa.io.phonebook.PhonebookConnection;
import com.nokia.mid.appl.sa.io.phonebook.PhonebookListener;
import com.nokia.mid.appl.sa.io.profile.MeanProfileConnection;
import com.nokia.mid.appl.sa.io.profile.ProfileConnection;
import com.nokia.mid.appl.sa.io.profile.PropertyListener;
import com.nokia.mid.appl.sa.io.serviceregistry.ServiceData;
import com.nokia.mid.appl.sa.io.serviceregistry.ServiceRegistryConnection;
import com.nokia.mid.appl.sa.io.serviceregistry2.ServiceData2;
import com.nokia.mid.appl.sa.io.serviceregistry2.ServiceDiscoveryListener;
import com.nokia.mid.appl.sa.io.serviceregistry2.ServiceRegistryConnection2;
import com.nokia.mid.appl.sa.io.serviceregistrys40codec.ServiceRegistryConnectionS40Codec;
import com.nokia.mid.appl.sa.io.serviceregistrys40codec.UpdateData;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The library's example start: opens the part's own servers (service registry 1.0 and 2.0 under
 * one name, phonebook, UI status, active standby, image processing, test server) and calls each
 * client against them, showing what comes back, one line each.
 */
public class Example extends MIDlet implements Runnable, ServiceDiscoveryListener, PhonebookListener,
        ActiveStandbyListener, PropertyListener {

    /**
     * The form is the only record that waitFor searches. Lines are only appended, never removed,
     * so a later waitFor can also match a line left by an earlier step.
     */
    private final Form form = new Form("Services");

    /**
     * Prevents a second run thread when startApp is called again after a pause, since the servers
     * would already be open.
     */
    private boolean started;

    /**
     * Kept in a field, unlike the other servers, because activeStandby2 has to close it before it
     * opens its own server.
     */
    private final ActiveStandbyServer standby = new ActiveStandbyServer();

    protected void startApp() {
        Display.getDisplay(this).setCurrent(form);
        if (!started) {
            started = true;
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Shows and prints one result line. */
    synchronized void show(String line) {
        System.out.println(line);
        form.append(line + "\n");
        // Wakes a waitFor sleeping in wait(500), so it rescans at once instead of after the
        // timeout.
        notifyAll();
    }

    /** Waits (up to 10 s) for an event line containing text. */
    synchronized void waitFor(String text) throws InterruptedException {
        // On timeout the method just returns without an error, so the step goes on and its later
        // lines show what happened. A null text skips the loop and returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (text != null && System.currentTimeMillis() < end) {
            for (int i = 0; i < form.size(); i++) {
                // The cast holds because items enter the form only through append(String) in show,
                // which adds string items.
                if (((javax.microedition.lcdui.StringItem) form.get(i)).getText().indexOf(text) >= 0) {
                    return;
                }
            }
            // wait gives up the monitor so that show can run from another thread. The 500 ms bound
            // rechecks the deadline even if no notify comes.
            wait(500);
        }
    }

    public void run() {
        try {
            // If any open throws, the servers after it are not opened and no client step runs.
            new ServiceRegistry2Server().open();
            new PhonebookServer().open();
            new ProfileServer().open();
            standby.open();
            new ImageProcessingServer().open();
            new TestServer().open();
        } catch (Exception e) {
            show("servers: " + e);
            return;
        }
        // The order matters: activeStandby must come before activeStandby2, which closes the
        // server activeStandby uses.
        registry();
        phonebook();
        profile();
        activeStandby();
        activeStandby2();
        image();
        test();
        mistakes();
        show("done");
    }

    void registry() {
        try {
            ServiceRegistryConnection2 r2 = ServiceRegistryConnection2.openConnection();
            // The listener discovery, id 1, is set up before the registration. That way,
            // registering demo.echo and the later S40 update can reach notifyUpdate.
            r2.discoverServices(1, this, "demo.*", null, null, null);
            r2.registerService(new ServiceData2("demo.echo", "localmsg://nokia.testservice", ServiceData2.ACTIVE_STATE,
                    "Nokia", null, null), "1.0");
            // A discovery with no listener returns its matches directly. If it finds none,
            // found[0] throws, and the catch reports that as the registry line.
            ServiceData2[] found = r2.discoverServices(2, null, "demo.echo", null, null, null);
            show("registry 2.0 discover: " + found.length + " " + found[0].getUri() + " " + found[0].getServiceState());
            ServiceRegistryConnectionS40Codec s40 = ServiceRegistryConnectionS40Codec.openConnection();
            show("registry S40 update: " + s40.updateService("localmsg://nokia.testservice", UpdateData.getUpdateData(
                    "1.1", "Nokia", ServiceData2.SUSPENDED_STATE, "text", new byte[] {1})));
            // Matches the line notifyUpdate builds from the service name and its state after the
            // S40 update. Without it, the discovery below could run before the change is reported.
            waitFor("demo.echo Suspended");
            // The codec's own ServiceData2 is written fully qualified because the 2.0 ServiceData2
            // of the same name is imported.
            com.nokia.mid.appl.sa.io.serviceregistrys40codec.ServiceData2[] s = s40.discoverServices(3, null,
                    "demo.echo", "*", "*", "*");
            show("registry S40 discover: " + s.length + " " + s[0].getService() + " " + s[0].getServiceState());
            s40.close();
            show("registry 2.0 deregister: " + r2.deregisterService("demo.echo", "localmsg://nokia.testservice"));
            r2.close();
            ServiceRegistryConnection r1 = ServiceRegistryConnection.openConnection();
            r1.registerService(new ServiceData("demo.one", "localmsg://nokia.testservice", null, null), "1.0");
            ServiceData[] one = r1.discoverServices("demo.one", "1.0", null, null, null, 0);
            show("registry 1.0 discover: " + one.length + " " + one[0].uri);
            show("registry 1.0 deregister: " + r1.deregisterService("demo.one", "localmsg://nokia.testservice"));
            r1.close();
        } catch (Exception e) {
            show("registry: " + e);
        }
    }

    public void notifyUpdate(int discoveryId, ServiceData2 data) {
        show("registry 2.0 notify " + discoveryId + ": " + data.getService() + " " + data.getServiceState());
    }

    /**
     * Runs add, read, modify, delete and delete-all, reading the state back after each one; the
     * subscription's notifications arrive in phonebookModified.
     */
    void phonebook() {
        try {
            PhonebookConnection pb = PhonebookConnection.openConnection("example");
            // The flags are combined with a bitwise OR. The subscription is made before any change
            // so those changes can produce notifications.
            pb.subscribe(PhonebookConnection.WRITE_NEW | PhonebookConnection.DELETE_ALL, this);
            long[] size = pb.getMemorySize();
            show("phonebook memory: " + size[0] + " " + size[1] + " " + size[2]);
            pb.addContact(new ContactData(1, "alice", 1, ContactData.VISIBILITY_SHOW, ContactData.TYPE_BUDDY, false));
            ContactData first = pb.iterator(PhonebookConnection.ALPHABETICAL, -1).next();
            show("phonebook read: " + first.getUserName() + " " + pb.readContact(first.getUid()).getUserName());
            // A ContactData built from the uid alone, with only the nickname set, so modifyContact
            // with ADD_NEW_FIELDS carries just that field.
            ContactData nick = new ContactData(first.getUid());
            nick.setNickname("Al");
            pb.modifyContact(PhonebookConnection.ADD_NEW_FIELDS, nick);
            show("phonebook modified: " + pb.readContact(first.getUid()).getNickname());
            pb.addContact(new ContactData(2, "bob", 1, ContactData.VISIBILITY_SHOW, ContactData.TYPE_BUDDY, false));
            // Read after the second contact is added, so the delete line compares the second size
            // value before and after removing the first contact.
            long before = pb.getMemorySize()[1];
            pb.deleteContact(first.getUid());
            show("phonebook delete: " + before + " to " + pb.getMemorySize()[1] + ", first now "
                    + pb.iterator(PhonebookConnection.ALPHABETICAL, -1).next().getUserName());
            pb.deleteAll();
            show("phonebook after delete all: " + pb.getMemorySize()[1]);
            // Keeps the connection, and with it the subscription, open until the notification with
            // operation 8 is shown or 10 s pass.
            waitFor("phonebook notify 8");
            pb.close();
        } catch (Exception e) {
            show("phonebook: " + e);
        }
    }

    public void phonebookModified(long operation, ContactData newData) {
        show("phonebook notify " + operation);
    }

    void profile() {
        try {
            ProfileConnection p = ProfileConnection.openConnection();
            show("profile language: " + join(p.getProperty("language")));
            show("profile power saving: " + join(p.getProperty("power_saving")));
            // The subscription comes before setProperty, so the change reaches propertyChanged,
            // and waitFor below holds the re-read until that line appears.
            p.subscribe("power_saving", this);
            show("profile set: " + p.setProperty("power_saving", "PowerSaver"));
            waitFor("profile notify");
            show("profile power saving now: " + join(p.getProperty("power_saving")));
            p.close();
            MeanProfileConnection q = MeanProfileConnection.openConnection();
            show("profile query: " + q.getPowerModeStatus() + " " + join(q.getLanguageSetting()));
            q.close();
        } catch (Exception e) {
            show("profile: " + e);
        }
    }

    public void propertyChanged(String changedProperty, String[] changedValue) {
        show("profile notify " + changedProperty + " " + join(changedValue));
    }

    /**
     * Turns null into the text "null" and joins the values with single spaces. An empty array
     * gives "", and {"a", "b"} gives "a b".
     */
    static String join(String[] values) {
        if (values == null) {
            return "null";
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            b.append(i > 0 ? " " : "").append(values[i]);
        }
        return b.toString();
    }

    void activeStandby() {
        try {
            ActiveStandbyConnection as = ActiveStandbyConnection.openConnection("example");
            // Registering with this as listener routes activation and key events to activated and
            // keySelected below.
            as.register("Example", true, this);
            // Activation is triggered from the server side through its shared data object. waitFor
            // then matches the "active standby activated" line from the callback.
            ActiveStandbyData.getInstance().triggerActivation("example");
            waitFor("activated");
            as.update("Example 2", true, null, null, "Hello");
            ActiveStandbyData.getInstance().triggerKeySelected("example", ActiveStandbyData.MSK_KEY);
            // Waits for the callback line after the middle soft key is triggered, so the
            // deregistration comes after the key event.
            waitFor("key");
            as.deregister();
            show("active standby: registered, updated, deregistered");
            as.close();
        } catch (Exception e) {
            show("active standby: " + e);
        }
    }

    /** Active standby 2 takes the name of active standby 1, whose server closes first. */
    void activeStandby2() {
        try {
            standby.close();
            new ActiveStandby2Server().open();
            // The same id string is used both to open the connection and, through getIdString, to
            // aim the server-side triggers at this client.
            ClientId id = new ClientId(ClientId.PROVIDED_WITH_JAVA, "example2", "Nokia");
            ActiveStandby2Connection as = ActiveStandby2Connection.openConnection(id);
            BasicSettings settings = new BasicSettings(true, false, false);
            // The 2.0 listener has the same simple name as the imported 1.0 interface, so it is
            // written fully qualified in its own class instead of on Example.
            as.register(settings, new ActiveStandby2Events());
            ActiveStandby2Data.getInstance().triggerActivation(id.getIdString());
            waitFor("standby 2 activated");
            as.update(settings, null, null, "Hello", "Open", "Options");
            as.setOptions(new String[] {"First", "Second"});
            // Selecting option 1 after setOptions should produce the "active standby 2 option 1"
            // line that waitFor below looks for.
            ActiveStandby2Data.getInstance().triggerOptionSelected(id.getIdString(), 1);
            waitFor("standby 2 option");
            ActiveStandby2Data.getInstance().triggerKeySelected(id.getIdString(), ActiveStandbyData.MSK_KEY);
            waitFor("standby 2 key");
            as.deregister();
            show("active standby 2: registered, updated, deregistered");
            as.close();
        } catch (Exception e) {
            show("active standby 2: " + e);
        }
    }

    /**
     * A non-static inner class, so each callback can report through the enclosing Example's show.
     */
    class ActiveStandby2Events implements com.nokia.mid.appl.sa.io.activestandby2.ActiveStandbyListener {
        public void activated(String[] supportedMimeTypes, DisplayInfo displayInfo) {
            show("active standby 2 activated");
        }

        public void deactivated() {
            show("active standby 2 deactivated");
        }

        public void keySelected(int key) {
            show("active standby 2 key " + key);
        }

        public void displayInfoChanged(DisplayInfo displayInfo) {
            show("active standby 2 display info");
        }

        public void optionSelected(int index) {
            show("active standby 2 option " + index);
        }
    }

    public void activated(String clientId, String[] mimeTypes, int rowCount, int width, int height) {
        show("active standby activated " + clientId + " " + width + "x" + height);
    }

    public void deactivated(String clientId) {
        show("active standby deactivated " + clientId);
    }

    public void keySelected(String clientId, int key) {
        show("active standby key " + key);
    }

    void image() {
        try {
            ImageProcessingConnection ip = ImageProcessingConnection.openConnection();
            show("image scaled: " + ip.scaleImage("file:///e:/photo.jpg", 64, 48, 0, 80));
            ip.close();
        } catch (Exception e) {
            show("image: " + e);
        }
    }

    /** Harmless mistakes the servers check: an unknown method, a version no server offers. */
    void mistakes() {
        try {
            LocalMessageProtocolConnection c = (LocalMessageProtocolConnection) javax.microedition.io.Connector
                    .open("localmsg://nokia.ui-status");
            // Version negotiation comes first, before the hand-built request is sent.
            CommonMessages.negotiateVersion(c, "1.0");
            // Builds an "event" struct by hand whose method name the UI status server does not
            // know.
            ConvBEBWriter w = new ConvBEBWriter();
            w.startStruct("event");
            w.writeMethod("name", "Shuffle");
            w.endStruct();
            c.send(w.getData(), 0, w.getData().length);
            LocalMessageProtocolMessage m = c.newMessage(null);
            // The reply is read only up to getLength, since the message's data array is not
            // bounded by it.
            c.receive(m);
            show("unknown method: " + join(CommonMessages.parseCommonMessage(m.getData(), 0, m.getLength())));
            c.close();
            c = (LocalMessageProtocolConnection) javax.microedition.io.Connector.open("localmsg://nokia.testservice");
            show("version 9.0: " + CommonMessages.negotiateVersion(c, "9.0"));
            c.close();
        } catch (Exception e) {
            show("mistakes: " + e);
        }
    }

    void test() {
        try {
            LocalMessageProtocolConnection c = (LocalMessageProtocolConnection) javax.microedition.io.Connector
                    .open("localmsg://nokia.testservice");
            show("test version: " + CommonMessages.negotiateVersion(c, "1.0"));
            // Raw bytes, sent after the version is negotiated. The echo line shows exactly what
            // came back, read up to the message's length.
            c.send("abc".getBytes(), 0, 3);
            LocalMessageProtocolMessage m = c.newMessage(null);
            c.receive(m);
            show("test echo: " + new String(m.getData(), 0, m.getLength()));
            c.close();
        } catch (Exception e) {
            show("test: " + e);
        }
    }
}
