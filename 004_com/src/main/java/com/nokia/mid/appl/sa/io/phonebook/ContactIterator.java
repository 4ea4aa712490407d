/*
 * Steps through phonebook contacts in either direction, fetching batches of up to ten from the
 * connection and returning them one at a time; next() and previous() share one buffer, cursor and
 * lastUid, the uid of the contact last returned, which anchors each new fetch (0 is sent while
 * lastUid is -1).
 */
package com.nokia.mid.appl.sa.io.phonebook;

import java.io.IOException;

/**
 * Enables the fetching of contacts to be made by iterating over them. The actual iteration is
 * implemented by this class and this class only.
 */
 
 
public class ContactIterator {

	private static final int MAX_BUFFER_SIZE = 10;

	private PhonebookConnection conn;
	private long lastUid;
	private long sortOrder;
	private ContactData[] buffer;
	private int bufferIndx;

	ContactIterator(final PhonebookConnection conn, 
					final long startIndex, 
					final long sortOrder) {
		lastUid = startIndex;
		this.conn = conn;
		this.sortOrder = sortOrder;
	}
	
	public ContactData next() throws IOException, PhonebookException {

		// A batch is refetched only after its final contact was returned, e.g. indices 0 to 9 of
		// ten before refetching from the uid at 9.
		if (buffer == null || bufferIndx >= (buffer.length - 1)) {
			if (lastUid == -1) {
				buffer = conn.read(1,
								   sortOrder, 0, MAX_BUFFER_SIZE);
				bufferIndx = 0;
			}
			else {
				buffer = conn.read(5,
								   sortOrder, lastUid, MAX_BUFFER_SIZE);
				bufferIndx = 0;
			}
			bufferIndx = 0;
		}
		else {
			++bufferIndx;
		}

		final ContactData contact = buffer[bufferIndx];
		lastUid = contact.getUid();
		return contact;
	}

	public ContactData previous() throws IOException, PhonebookException {

		if (buffer == null || bufferIndx <= 0) {
			if (lastUid == -1) {
				buffer = conn.read(2,
								   sortOrder, 0, MAX_BUFFER_SIZE);
				bufferIndx = 0;
			}
			else {
				buffer = conn.read(4,
								   sortOrder, lastUid, MAX_BUFFER_SIZE);
				// After reversing, buffer[length-1] holds the first contact received, so
				// decrements follow the received order.
				bufferIndx = buffer.length - 1;
				reverseContacts(buffer);
			}
		}
		else {
			--bufferIndx;
		}
		
		final ContactData contact = buffer[bufferIndx];
		lastUid = contact.getUid();
		return contact;
	}

	private static final void reverseContacts(final ContactData[] contacts) {
		ContactData temp = null;
        int j = -1;
        // Swaps from both ends inward; length 5 swaps 0↔4 and 1↔3, leaving 2.
        for (int i = 0; i < (contacts.length / 2); ++i) {
            j = contacts.length - i - 1;
		    temp = contacts[i];
		    contacts[i] = contacts[j];
		    contacts[j] = temp;
	    }
	}
}
