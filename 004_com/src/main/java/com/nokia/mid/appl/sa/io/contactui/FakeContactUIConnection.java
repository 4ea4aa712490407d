/*
 * Simulates a contact UI connection that needs no device link and answers requests with fixed
 * results. Each request method checks its arguments and refuses to run while another operation is
 * pending. Open, new, select and edit requests store their id in operationId and start a worker
 * thread running run. The worker waits three seconds and, if it is still the current operation,
 * calls every registered listener with a canned answer. The fields thread, operationPending and
 * operationId are shared between callers and the worker, and every access to them is synchronized
 * on this object.
 */
package com.nokia.mid.appl.sa.io.contactui;

import com.nokia.mid.appl.sa.tool.Log;

import java.io.IOException;
import java.util.Vector;

/*
 * Fake connection to contact UI.
 */
public class FakeContactUIConnection extends ContactUIConnection implements Runnable {
	
	/**
	 * Worker of the most recently started operation; run compares itself with this field so that
	 * only the current worker notifies and clears the state.
	 */
	private Thread thread;
	
	/**
	 * True from the moment a request starts a worker until that worker finishes or close runs;
	 * while it is true, every request method throws ContactUIException.
	 */
	boolean operationPending;
	
	/**
	 * One of the CHOICE_ constants; the worker reads it under the lock and uses it to pick which
	 * listener callback to make.
	 */
	int operationId;

	/**
	 * Operation ids stored in operationId and matched by the switch in run.
	 */
	public static final int CHOICE_OPEN_ALL_CONTACTS = 0;
	public static final int CHOICE_OPEN_A_CONTACT = 1;
	public static final int CHOICE_NEW_CONTACT = 2;
	public static final int CHOICE_ADD_TO_CONTACT = 3;
	public static final int CHOICE_SELECT_CONTACT = 4;
	public static final int CHOICE_EDIT_CONTACT = 5;

	protected FakeContactUIConnection() throws IOException {
		// The listeners vector comes from the superclass and starts empty, so notifications reach
		// nobody until listeners are added.
		listeners = new Vector<>();
	}

	public static ContactUIConnection openConnection() throws IOException {
		return new FakeContactUIConnection();
	}
	
	/**
	 * Interrupting the worker makes its three-second sleep throw, so it returns without notifying;
	 * clearing the flag lets a new request start at once.
	 */
	public synchronized void close() {
		if (thread != null && operationPending) {
			thread.interrupt();
			operationPending = false;
		}
	}

	public boolean isConnected() {
		return true;
	}

	public synchronized void openAllContacts() throws IOException, ContactUIException {
		Log.note("[FakeContactUIConnection.openAllContacts]-->");
	    if (operationPending) {
	    	throw new ContactUIException("Failed to open all contacts.");
	    }
		// Only records the id; no worker is started and operationPending stays false, so no
		// listener is called for this request.
		operationId = CHOICE_OPEN_ALL_CONTACTS;
	}

	public synchronized void openContact(String firstName, String lastName, String nickName)
									throws ContactUIException, IOException {
		Log.note("[FakeContactUIConnection.openContact]-->");
	    // A call is rejected only if all three names are null; one non-null name is enough to
	    // pass.
	    if (firstName == null && lastName == null && nickName == null) {
	    	throw new IllegalArgumentException("All arguments are null");
	    }
	    if (operationPending) {
			Log.note("[FakeContactUIConnection.openContact] operation pending, fail!");
	    	throw new ContactUIException("Failed to open a contact.");
	    }
	    operationId = CHOICE_OPEN_A_CONTACT;
	    // The flag is set before the worker starts, so a second request made from another thread
	    // fails rather than replacing the running worker.
	    operationPending = true;
		Log.note("[FakeContactUIConnection.openContact] starting thread");
	    thread = new Thread(this);
	    thread.start();
	}

	public synchronized void newContact(Contact contact, boolean editable)
								throws IOException, ContactUIException {
		Log.note("[FakeContactUIConnection.newContact]-->");
	    if (contact == null) {
	    	throw new IllegalArgumentException("Contact cannot be null.");
	    }
	    if (operationPending) {
	    	throw new ContactUIException("Failed to add new contact.");
	    }
	    operationId = CHOICE_NEW_CONTACT;
	    operationPending = true;
	    thread = new Thread(this);
	    thread.start();
	}

	public synchronized void addToContact(String number) throws IOException, ContactUIException {
		Log.note("[FakeContactUIConnection.addToContact]-->");
	    // An empty string is rejected the same way as null, because its length is 0.
	    if (number == null || number.length() <= 0) {
	    	throw new IllegalArgumentException("Number not defined.");
	    }
	    if (operationPending) {
	        throw new ContactUIException("Failed to add number to contact.");
	    }
	    // As in openAllContacts, only the id is recorded and no listener is called.
	    operationId = CHOICE_ADD_TO_CONTACT;
	}

	public synchronized void selectContact(FieldsArray fields, boolean multi, String nsource)
		throws IOException, ContactUIException {
		Log.note("[FakeContactUIConnection.selectContact]-->");
		if (operationPending) {
			throw new ContactUIException("Failed to select contact.");
		}
		operationId = CHOICE_SELECT_CONTACT;
		operationPending = true;
		thread = new Thread(this);
		thread.start();
	}

	public synchronized void editContact(String guid, boolean viewOnly, boolean autoExit)
								  throws IOException, ContactUIException {
		Log.note("[FakeContactUIConnection.editContact]-->");
		if (operationPending) {
			throw new ContactUIException("Failed to select contact.");
		}
		operationId = CHOICE_EDIT_CONTACT;
		// Same sequence as the other worker-starting requests: mark pending, then replace thread
		// with a new worker.
		operationPending = true;
		thread = new Thread(this);
		thread.start();
	}

	private void notifyNewContact() {
		Log.note("[FakeContactUIConnection.notifyNewContact]-->");
		// Every listener receives status 0 and this fixed string.
		String nsource = "039208";
		byte status = 0;
		for (int i = 0; i < listeners.size(); i++) {
			ContactUIEventListener temp = (ContactUIEventListener) listeners.elementAt(i);
			temp.handleNewContactNotify(status, nsource);
		}
	}

	private void notifySelectContact() {
		Log.note("[FakeContactUIConnection.notifyNewContact]-->");
		byte status = 0;
		// The array is built once per call and the same instance goes to every listener, so a
		// change made by one listener is seen by the next.
		Contact[] contacts = new Contact[2];
		Contact contact1 = new Contact();
		contact1.setFirstName("John");
		contact1.setLastName("Smith");
		Contact contact2 = new Contact();
		contact2.setFirstName("Mary");
		contact2.setLastName("Johnson");
		contacts[0] = contact1;
		contacts[1] = contact2;
		for (int i = 0; i < listeners.size(); i++) {
			ContactUIEventListener temp = (ContactUIEventListener) listeners.elementAt(i);
			temp.handleSelectContactNotify(status, contacts);
		}
	}

	private void notifyEditContact() {
		Log.note("[FakeContactUIConnection.notifyEditContact]-->");
		String guid = "039208";
		byte status = 0;
		for (int i = 0; i < listeners.size(); i++) {
			ContactUIEventListener temp = (ContactUIEventListener) listeners.elementAt(i);
			temp.handleEditContactNotify(status, guid);
		}
	}

	private void notifyOpenContact() {
		Log.note("[FakeContactUIConnection.notifyOpenContact]-->");
		byte status = 0;
		// Listeners are called in vector order with status 0 and no other data.
		for (int i = 0; i < listeners.size(); i++) {
			ContactUIEventListener temp = (ContactUIEventListener) listeners.elementAt(i);
			temp.handleOpenContactNotify(status);
		}
	}

	public void run() {
		Log.note("[FakeContactUIConnection.run]-->");
		try {
			// Delay before any answer, in milliseconds.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Returns without touching the shared fields; close has already cleared
			// operationPending.
			return;
		}
		int id;
		synchronized (this) {
			// A worker that is no longer the stored thread, or whose operation was closed after it
			// woke, exits without notifying.
			if (thread != Thread.currentThread() || !operationPending) {
				return;
			}
			id = operationId;
		}
		// The callbacks run without holding the lock, so other threads can call close or a request
		// meanwhile; a request made from inside a callback still sees operationPending as true and
		// throws.
		switch (id) {
			case CHOICE_OPEN_ALL_CONTACTS:
				break;
			case CHOICE_OPEN_A_CONTACT:
				notifyOpenContact();
				break;
			case CHOICE_NEW_CONTACT:
				notifyNewContact();
				break;
			case CHOICE_ADD_TO_CONTACT:
				break;
			case CHOICE_SELECT_CONTACT:
				notifySelectContact();
				break;
			case CHOICE_EDIT_CONTACT:
				notifyEditContact();
				break;
			default:
				break;
		}
		synchronized (this) {
			// Only the current worker resets the state, so a finishing older worker cannot clear
			// the flag of a newer operation.
			if (thread == Thread.currentThread()) {
				thread = null;
				operationPending = false;
			}
		}
	}
}
