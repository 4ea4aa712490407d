/*
 * Starts the example once so its servers run. Each test then opens its own clients against those
 * servers, checks a call the example does not make, and closes the clients. The servers are
 * shared, so registrations and contacts carry over between tests unless a test removes them.
 */
package com.nokia.mid.appl.sa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.nokia.mid.appl.sa.data.base.FileDirectory;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.phonebook.ContactData;
import com.nokia.mid.appl.sa.io.phonebook.PhonebookConnection;
import com.nokia.mid.appl.sa.io.profile.MeanProfileConnection;
import com.nokia.mid.appl.sa.io.profile.ProfileConnection;
import com.nokia.mid.appl.sa.io.serviceregistry2.MeanServiceRegistry2Connection;
import com.nokia.mid.appl.sa.io.serviceregistry2.ServiceData2;
import com.nokia.mid.appl.sa.io.serviceregistry2.ServiceRegistryConnection2;
import com.nokia.mid.appl.sa.io.serviceregistry2.UpdateData;
import com.nokia.mid.appl.sa.io.serviceregistrys40codec.ServiceRegistryConnectionS40Codec;

import testkit.Phone;

/**
 * Calls the library's clients offer beyond the example's own, made against the servers the
 * example's start opens: the example runs on the system class loader here, so the test's clients
 * meet its servers in the one localmsg hub.
 */
public class LibraryCallsTest {

    /**
     * Used both as the registered service's URI and as the key for updating it.
     */
    private static final String URI = "localmsg://nokia.testservice";

    @BeforeClass
    public static void runExample() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "com.nokia.mid.appl.sa.Example"});
        Phone.until("the example's last line",
                () -> Phone.texts(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent()).contains("done"));
    }

    @Test
    public void registryDiscoversWithoutVendorOrStateAndUpdatesTheStateAlone() throws Exception {
        ServiceRegistryConnection2 r2 = ServiceRegistryConnection2.openConnection();
        // Registers with vendor Me, the last two properties null, and version string 1.0.
        r2.registerService(new ServiceData2("user.echo", URI, ServiceData2.ACTIVE_STATE, "Me", null, null), "1.0");
        ServiceRegistryConnectionS40Codec s40 = ServiceRegistryConnectionS40Codec.openConnection();
        // A different client kind, the S40 codec registry, finds a service registered through
        // registry 2 when only the service name is given.
        assertEquals("user.echo", s40.discoverServices(7, null, "user.echo", null, null, null)[0].getService());
        s40.close();

        // UpdateData with only the state set must change the state and leave the vendor as
        // registered, which the next assertion checks.
        assertTrue(r2.updateService(URI, UpdateData.getUpdateData(null, null, ServiceData2.AVAILABLE_STATE, null, null)));
        ServiceData2 now = r2.discoverServices(8, null, "user.echo", null, null, null)[0];
        assertEquals(ServiceData2.AVAILABLE_STATE + " Me", now.getServiceState() + " " + now.getVendorId());
        r2.close();
    }

    @Test
    public void powerSavingSetBackToDisabledReadsAsDisabled() throws Exception {
        ProfileConnection p = ProfileConnection.openConnection();
        // Setting another value first shows that Disabled is actually written back, not just left
        // over.
        assertTrue(p.setProperty("power_saving", "ScreenSaver"));
        assertTrue(p.setProperty("power_saving", "Disabled"));
        assertArrayEquals(new String[] {"Disabled"}, p.getProperty("power_saving"));
        p.close();
        // The mean client must agree with the property value and read it as its DISABLED constant.
        MeanProfileConnection q = MeanProfileConnection.openConnection();
        assertEquals(MeanProfileConnection.DISABLED, q.getPowerModeStatus());
        q.close();
    }

    @Test
    public void meanRegistryClientRegistersAndDeregisters() throws Exception {
        MeanServiceRegistry2Connection m = MeanServiceRegistry2Connection.openConnection();
        // Registers under its own localmsg URI, which deregister must name together with the
        // service.
        m.registerService(new ServiceData2("user.mean", "localmsg://user.mean", ServiceData2.ACTIVE_STATE, "Me", null, null), "1.0");
        assertTrue(m.deregisterService("user.mean", "localmsg://user.mean"));
        m.close();
    }

    @Test
    public void phonebookReadsTheLastContactsBackward() throws Exception {
        PhonebookConnection pb = PhonebookConnection.openConnection("test");
        String[] names = {"carol", "dave", "erin"};
        for (int i = 0; i < names.length; i++) {
            pb.addContact(new ContactData(11 + i, names[i], 1, ContactData.VISIBILITY_SHOW, ContactData.TYPE_BUDDY, false));
        }
        // Asks for two contacts from the end in saved order. With ids 11 to 13 added in order, the
        // newest come first: erin, then dave.
        ContactData[] last = pb.read(PhonebookConnection.GET_LAST, PhonebookConnection.SAVED_ORDER, 0, 2);
        assertEquals("erin dave", last[0].getUserName() + " " + last[1].getUserName());
        // Removes the contacts so later tests on the shared phonebook start without them.
        pb.deleteAll();
        pb.close();
    }

    @Test
    public void phonebookUnsubscribingDeleteAllFromAllOperationsKeepsTheOthers() throws Exception {
        final Vector notes = new Vector();
        PhonebookConnection pb = new PhonebookConnection("partial") {
            {
                // Opens from the instance initializer, because an anonymous subclass cannot
                // declare a constructor.
                open();
            }

            // Captures every raw event message instead of dispatching it, so the test can see that
            // a notification arrived.
            protected void handleEvent(byte[] message) {
                notes.addElement(message);
            }
        };
        pb.subscribe(PhonebookConnection.ALL, (operation, data) -> { });
        // Removing DELETE_ALL from an ALL subscription must keep the add notification, which the
        // wait below proves.
        pb.unsubscribe(PhonebookConnection.DELETE_ALL);
        pb.addContact(new ContactData(21, "frank", 1, ContactData.VISIBILITY_SHOW, ContactData.TYPE_BUDDY, false));
        Phone.until("the add's notification", () -> !notes.isEmpty());
        pb.deleteAll();
        pb.close();
    }

    @Test
    public void aNewFileDirectoryHoldsNoHandle() {
        assertFalse(new FileDirectory("file:///e:/none").handleExists(1));
    }

    @Test(expected = IOException.class)
    public void aFileDirectoryThatCannotBeOpenedReportsTheFailure() throws Exception {
        // A file URL with no path cannot be opened, and loadDirectory passes the failure on as an
        // IOException.
        new FileDirectory("file://none").loadDirectory();
    }

    @Test
    public void phonebookReplyNamingAVendorIsReadByAClientWithNone() throws Exception {
        final String[] status = new String[1];
        // Subclassing reaches the protected readStatus without opening any connection.
        new PhonebookConnection("vendor") {
            {
                ConvBEBWriter reply = new ConvBEBWriter();
                reply.writeString("status", "Ok");
                // An extra vendor_id element that the client does not expect; readStatus must
                // still return the status.
                reply.writeWString("vendor_id", "Me");
                status[0] = readStatus(new ConvBEBReader(reply.getData(), 0, reply.getData().length));
            }
        };
        assertEquals("Ok", status[0]);
    }
}
