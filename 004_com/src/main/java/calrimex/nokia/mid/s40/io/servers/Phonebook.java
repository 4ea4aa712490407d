/*
 * Keeps an in-memory store of up to 500 contacts, shared by every session through one lazily
 * created instance, and answers write, read, delete, memory-size and presence requests with status
 * strings. Every access to the contact slots locks the contacts array. Successful writes and
 * deletes then hand an event, outside that lock, to a background Notifier thread. The Notifier
 * queues the events and sends each one to the sessions registered through addSession. Writes
 * report operation 1 for a new contact and 2 for changes. Deletes report 4 for one contact and 8
 * for clearing all; the last carries no contact data.
 */
package calrimex.nokia.mid.s40.io.servers;

import com.nokia.mid.appl.sa.io.phonebook.ContactData;

import java.io.IOException;
import java.util.Vector;

class Phonebook {

    static final int DELETE_MODE_ONE = 1;

    static final int DELETE_MODE_ALL = 2;

    static final String INVALID_PARAMS = "CauseInvalidParams";

    static final String MEMORY_EMPTY = "CauseMemoryEmpty";

    static final String MEMORY_FULL = "CauseMemoryFull";

    static final String OK = "Ok";

    static final String ENTRY_NOT_FOUND = "CauseEntryNotFound";

    static final String LOCATION_FULL = "CauseLocationFull";

    static final String LOCATION_INVALID = "CauseLocationInvalid";

    static final String FIELD_LIMIT_EXCEEDED = "CauseFieldLimitExceeded";

    /**
     * Capacity of the slot array; the methods below write the literal 500 rather than reading this
     * constant, so both must change together.
     */
    static final int MAX_CONTACTS = 500;

    private static Phonebook theOne;

    private Notifier notifier;

    private Vector sessions = new Vector();

    /**
     * Fixed slots indexed by position; a deletion nulls its slot without shifting the others, so
     * stored contacts may have gaps. The array is also the lock for every contact operation.
     */
    private ContactData[] contacts = new ContactData[500];

    /**
     * Count of non-null slots, kept in step with the slots by addNewContact and delete.
     */
    private int storedContacts;

    /**
     * The first call creates the instance, and its constructor starts the notifier thread.
     */
    static Phonebook getInstance() {
        if (theOne == null) {
            theOne = new Phonebook();
        }
        return theOne;
    }

    private Phonebook() {
        notifier = new Notifier(this);
        notifier.start();
        storedContacts = 0;
    }

    /**
     * Fills memory[0] with free slots and memory[1] with used ones; with 120 stored that gives 380
     * and 120. The caller must pass an array of at least two elements.
     */
    void getMemoryStatus(int[] memory) {
        synchronized (contacts) {
            memory[0] = 500 - storedContacts;
            memory[1] = storedContacts;
        }
    }

    /**
     * Sets the same presence value on every stored contact; no notification is pushed for this
     * change.
     */
    void resetPresence(int presence) {
        if (contacts == null) {
            return;
        }
        ContactData data = null;
        synchronized (contacts) {
            for (int i = 0; i < contacts.length; i++) {
                data = contacts[i];
                if (data == null) {
                    continue;
                }
                data.setPresence(presence);
            }
        }
    }

    /**
     * writeMode 1 adds a new contact, 2 replaces the stored contact with the same uid, 3 adds
     * fields to it and 4 modifies its fields. Any other mode gives INVALID_PARAMS, unless the uid
     * is unknown, in which case ENTRY_NOT_FOUND is returned first.
     */
    String write(long writeMode, ContactData data) {
        int index = -1;
        String status;
        // Notification code for the three change modes; only an add switches it to 1.
        long notifyOp = 2;
        ContactData notifyData = null;
        synchronized (contacts) {
            index = findContact(data.getUid());
            // Modes other than add need an existing contact, so an unknown uid fails here before
            // the mode is even checked.
            if (index == -1 && writeMode != 1) {
                return ENTRY_NOT_FOUND;
            }
            if (writeMode == 1) {
                status = addNewContact(data);
                notifyOp = 1;
                notifyData = data;
            } else if (writeMode == 2) {
                status = modifyContact(data, index);
            } else if (writeMode == 3) {
                status = addNewFields(data, index);
            } else if (writeMode == 4) {
                status = modifyFields(data, index);
            } else {
                return INVALID_PARAMS;
            }
            if (!OK.equals(status)) {
                return status;
            }
            // For changes, the notification uses the contact now held in the slot, which for mode
            // 2 is the replacement object.
            if (notifyData == null) {
                notifyData = contacts[index];
            }
        }
        // Reached only on success, and the event is queued after the contacts lock has been
        // released.
        if (notifier != null) {
            notifier.push(notifyOp, notifyData);
        }
        return status;
    }

    /**
     * A field change rejected by ContactData is reported as INVALID_PARAMS.
     */
    private String modifyFields(ContactData data, int index) {
        try {
            contacts[index].modifyFields(data);
            return OK;
        } catch (IllegalArgumentException e) {
            return INVALID_PARAMS;
        }
    }

    /**
     * Here the same exception is reported as LOCATION_FULL instead.
     */
    private String addNewFields(ContactData data, int index) {
        try {
            contacts[index].addFields(data);
            return OK;
        } catch (IllegalArgumentException e) {
            return LOCATION_FULL;
        }
    }

    /**
     * Replaces the whole stored object; the count is unchanged because the slot was already
     * occupied.
     */
    private String modifyContact(ContactData data, int index) {
        contacts[index] = data;
        return OK;
    }

    /**
     * Checks capacity first, then rejects a uid already present with LOCATION_INVALID, then places
     * the contact in the lowest empty slot.
     */
    private String addNewContact(ContactData data) {
        if (storedContacts >= 500) {
            return MEMORY_FULL;
        }
        if (findContact(data.getUid()) != -1) {
            return LOCATION_INVALID;
        }
        // Raising the count first bounds the search. The old count of non-null contacts is one
        // less than the new count, so the first new-count slots must hold at least one empty slot.
        // With 3 stored and slot 1 free, the count becomes 4 and slot 1 is taken.
        storedContacts += 1;
        for (int i = 0; i < storedContacts; i++) {
            if (contacts[i] == null) {
                contacts[i] = data;
                return OK;
            }
        }
        throw new IllegalStateException("Phonebook is corrupted! Cry me a river!");
    }

    /**
     * deleteMode 2 clears every slot and notifies operation 8 with null data, ignoring uid.
     * deleteMode 1 removes the contact with the given uid and notifies operation 4 with the
     * removed contact. Both modes return MEMORY_EMPTY when nothing is stored.
     */
    String delete(long deleteMode, long uid) {
        ContactData removed = null;
        long notifyOp;
        synchronized (contacts) {
            if (deleteMode == 2) {
                notifyOp = 8;
                if (storedContacts == 0) {
                    return MEMORY_EMPTY;
                }
                for (int i = 0; i < contacts.length; i++) {
                    contacts[i] = null;
                }
                storedContacts = 0;
            } else if (deleteMode == 1) {
                notifyOp = 4;
                if (storedContacts == 0) {
                    return MEMORY_EMPTY;
                }
                int index = findContact(uid);
                if (index == -1) {
                    return ENTRY_NOT_FOUND;
                }
                removed = contacts[index];
                contacts[index] = null;
                storedContacts -= 1;
            } else {
                return INVALID_PARAMS;
            }
        }
        if (notifier != null) notifier.push(notifyOp, removed);
        return OK;
    }

    /**
     * Returns {byte[][] of contact XML, status string}. mode 1 reads forward from the first
     * contact and 2 backward from the last. mode 3 returns only the contact with uid, 5 starts
     * after uid going forward and 4 starts before uid going backward. order 1 sorts by sort field
     * and 2 keeps slot order. max must be 0 to 10 and is capped by the stored count.
     */
    Object[] read(long mode, long order, long uid, int max) throws IOException {
        String status = null;
        byte[][] xmlData = null;
        ContactData[] result = null;
        synchronized (contacts) {
            // A single-contact lookup (mode 3) may not ask for more than one result.
            if (max > 1 && mode == 3) {
                status = INVALID_PARAMS;
            } else if (storedContacts == 0) {
                status = MEMORY_EMPTY;
            } else if (max >= 0 && max <= 10) {
                ContactData[] sorted = new ContactData[storedContacts];
                // deletions leave gaps, so gather the stored contacts one by one
                int count = 0;
                for (int j = 0; j < contacts.length && count < sorted.length; j++) {
                    if (contacts[j] != null) {
                        sorted[count++] = contacts[j];
                    }
                }
                // Any order other than 1 or 2 marks the request invalid, and the steps below then
                // leave the result empty.
                if (order != 2) {
                    if (order == 1) {
                        sortContacts(sorted, 0, sorted.length - 1);
                    } else {
                        status = INVALID_PARAMS;
                    }
                }
                if (mode != 3) {
                    // the user's own contact always comes first
                    int userIndex = -1;
                    ContactData userContact = null;
                    for (int idx = 0; idx < sorted.length; idx++) {
                        if (sorted[idx] != null && sorted[idx].getContactType().equals("User")) {
                            userIndex = idx;
                            userContact = sorted[idx];
                            break;
                        }
                    }
                    if (userIndex != -1) {
                        // Shifts every entry before the user contact one place right, so [A, B, U,
                        // C] becomes [U, A, B, C] and the others keep their relative order.
                        for (int pos = userIndex; pos > 0; pos--) {
                            sorted[pos] = sorted[pos - 1];
                        }
                        sorted[0] = userContact;
                    }
                }
                if (status == null) {
                    int step = 0;
                    int cursor;
                    int found = -1;
                    if (mode == 1) {
                        cursor = 0;
                        step = 1;
                    } else if (mode == 2) {
                        // sorted.length equals storedContacts, so a backward read starts at the
                        // last entry.
                        cursor = storedContacts - 1;
                        step = -1;
                    } else {
                        // Modes 3, 4 and 5 locate uid inside the sorted list, so its neighbours
                        // follow the chosen order.
                        cursor = findContact(uid, sorted, sorted.length);
                        if (cursor == -1) {
                            status = ENTRY_NOT_FOUND;
                        } else if (mode == 3) {
                            result = new ContactData[]{sorted[cursor]};
                            status = OK;
                        } else if (mode == 5) {
                            // Starts one past the found contact and wraps to the front; with 4
                            // contacts and uid at index 3, reading begins at index 0.
                            cursor += 1;
                            if (cursor == sorted.length) {
                                cursor = 0;
                            }
                            step = 1;
                        } else if (mode == 4) {
                            // Starts one before the found contact and wraps to the end; with uid
                            // at index 0 of 4, reading begins at index 3.
                            if (--cursor == -1) {
                                cursor = sorted.length - 1;
                            }
                            step = -1;
                        } else {
                            status = INVALID_PARAMS;
                        }
                    }
                    if (status == null) {
                        if (cursor < 0 || cursor > sorted.length - 1 || sorted[cursor] == null) {
                            status = LOCATION_INVALID;
                        } else if (result != null) {
                            status = OK;
                        } else {
                            // Asking for 10 when 4 are stored returns 4, so the wrap never repeats
                            // a contact; a max of 0 yields an empty result with status OK.
                            if (max > sorted.length) {
                                max = sorted.length;
                            }
                            result = new ContactData[max];
                            // walk the list from the cursor, wrapping around at both ends
                            for (int k = 0; k < result.length; k++) {
                                result[k] = sorted[cursor];
                                // For example, 4 contacts read in mode 4 with uid at index 0 and
                                // max 3 gives indexes 3, 2, 1.
                                cursor += step;
                                if (cursor < 0) {
                                    cursor = sorted.length - 1;
                                } else if (cursor >= sorted.length) {
                                    cursor = 0;
                                }
                            }
                            status = OK;
                        }
                    }
                }
            } else {
                status = INVALID_PARAMS;
            }
        }
        // XML conversion runs after the lock is released; without a result, an empty array is
        // returned with the status.
        if (result != null) {
            xmlData = new byte[result.length][0];
            for (int i = 0; i < result.length; i++) {
                if (result[i] == null) ;
                xmlData[i] = result[i].toXML();
            }
        } else {
            xmlData = new byte[0][];
        }
        return new Object[]{xmlData, status};
    }

    /**
     * Synchronized on this instance, the same monitor the notifier holds while it copies the
     * session list.
     */
    synchronized void addSession(PhonebookSession session) {
        sessions.addElement(session);
    }

    synchronized void removeSession(PhonebookSession session) {
        sessions.removeElement(session);
    }

    private int findContact(long uid) {
        return findContact(uid, contacts, contacts.length);
    }

    /**
     * Scans the first count slots, skipping nulls, and returns the index of the first uid match,
     * or -1.
     */
    private static int findContact(long uid, ContactData[] datas, int count) {
        ContactData data = null;
        for (int i = 0; i < count; i++) {
            data = datas[i];
            if (data != null && data.getUid() == uid) {
                return i;
            }
        }
        return -1;
    }

    // quicksort by sort field
    private void sortContacts(ContactData[] datas, int low, int high) {
        // Partitions around the middle element's sort field using case-sensitive String order. The
        // left part is sorted by recursion, and the right part by looping again with low moved to
        // left.
        int left = low;
        int right = high;
        do {
            // left + right >>> 1 parses as (left + right) >>> 1, the midpoint index.
            String pivot = datas[left + right >>> 1].getSortField();
            do {
                while (datas[left].getSortField().compareTo(pivot) < 0) {
                    left += 1;
                }
                while (datas[right].getSortField().compareTo(pivot) > 0) {
                    right -= 1;
                }
                if (left > right) {
                    break;
                }
                ContactData swap = datas[left];
                datas[left] = datas[right];
                datas[right] = swap;
                left += 1;
                right -= 1;
            } while (left <= right);
            if (right > low) {
                sortContacts(datas, low, right);
            }
            low = left;
            right = high;
        } while (left < high);
    }

    /**
     * Delivers change events in the order they were pushed; each event is a {Long operation,
     * ContactData or null} pair.
     */
    static class Notifier extends Thread {

        private Vector events;

        private boolean stop;

        private final Phonebook phonebook;

        Notifier(final Phonebook phonebook) {
            this.phonebook = phonebook;
            stop = false;
            events = new Vector();
        }

        /**
         * Queues a new ContactData built from data instead of the object held in a slot; null
         * data, as sent by delete all, stays null.
         */
        void push(long operation, ContactData data) {
            ContactData copy = null;
            if (data != null) {
                copy = new ContactData(data);
            }
            synchronized (events) {
                events.addElement(new Object[]{new Long(operation), copy});
                events.notifyAll();
            }
        }

        /**
         * Blocks until an event arrives or end is called and returns null once stopped; an
         * interrupt is ignored and the wait resumes.
         */
        private Object[] pop() {
            synchronized (events) {
                while (!stop && events.size() == 0) {
                    try {
                        events.wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (stop) {
                    return null;
                }
                Object[] event = (Object[]) events.elementAt(0);
                events.removeElementAt(0);
                return event;
            }
        }

        /**
         * Sets the flag before taking the lock, then drops any queued events and wakes pop so that
         * run exits.
         */
        void end() {
            stop = true;
            synchronized (events) {
                events.removeAllElements();
                events.notifyAll();
            }
        }

        public void run() {
            while (!stop) {
                Object[] event = this.pop();
                if (stop) {
                    break;
                }
                long operation = (Long) event[0];
                ContactData data = (ContactData) event[1];
                PhonebookSession[] snapshot;
                // Copies the session list under the phonebook's monitor, so sessions can be added
                // or removed while notifications are being sent.
                synchronized (phonebook) {
                    snapshot = new PhonebookSession[phonebook.sessions.size()];
                    phonebook.sessions.copyInto(snapshot);
                }
                // An exception from one session is swallowed so the remaining sessions still
                // receive the event.
                for (int i = 0; i < snapshot.length; i++) {
                    try {
                        if (snapshot[i] == null) {
                            continue;
                        }
                        snapshot[i].notifyUpdate(data, operation);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
