package com.nokia.mid.appl.sa.io.userquery;

import com.nokia.mid.appl.sa.io.ServiceConnection2;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;

import java.io.IOException;
import java.util.Vector;

/** UserQueryConnection
 * <p>
 * UserQueryConnection provides easy-to-use
 * API for using User Query Adapter.
 * <p>
 * Example:<br>
 * <pre>
 * try {
 *     UserQueryConnection userQuery = UserQueryConnection.openConnection();
 *     userQuery.showNote(UserQueryConnection.NOTE_ERROR,
 *         "Error occured !",
 *         "Modem configutation lost"
 *     );
 * } catch (IOException ex) {
 *     ...
 * }
 * </pre>
 */
public class UserQueryConnection extends ServiceConnection2 {

    /** Note type: Error */
    public static final int NOTE_ERROR = 0;

    /** Note type: Warning */
    public static final int NOTE_WARNING = 1;

    /** Note type: Information */
    public static final int NOTE_INFORMATION = 2;

    /** Note type: Confirmation */
    public static final int NOTE_CONFIRMATION = 3;

    /** Note types in string format. */
    private static final String[] NOTE_TYPE_STRINGS = {
        "UserQueryNoteError",
        "UserQueryNoteWarning",
        "UserQueryNoteInformation",
        "UserQueryNoteConfirmation" };

    /**
     * This is the largest value that fits the unsigned 16-bit trans_id written by writeHeader;
     * getTransactionId wraps past it to 0.
     */
    private static final int MAX_TRANS_ID = 0xFFFF;
    private static final long NOTE_TIMEOUT = 0;

    private static final String EVENT_RESPONSE_NOTIFY = "ResponseNotify";

    private static final String METHOD_SHOW_NOTE = "ShowNote";
    private static final String METHOD_SHOW_WAIT_NOTE = "ShowWaitNote";
    private static final String METHOD_SHOW_QUERY = "ShowQuery";
    private static final String METHOD_SHOW_TEXT_VIEWER = "ShowTextViewer";

    private static final String METHOD_REMOVE_NOTE = "RemoveNote";
    private static final String METHOD_REMOVE_WAIT_NOTE = "RemoveWaitNote";
    private static final String METHOD_REMOVE_QUERY = "RemoveQuery";
    private static final String METHOD_REMOVE_TEXT_VIEWER = "RemoveTextViewer";

    private static final String ELEMENT_NOTE_TYPE = "note_type";
    private static final String ELEMENT_TEXT_DISP1 = "text_display1";
    private static final String ELEMENT_TEXT_DISP2 = "text_display2";
    private static final String ELEMENT_HEADER_TXT = "header_text";
    private static final String ELEMENT_LAST_PAGE_SEL_KEY_TXT =
        "last_page_selection_key_text";
    private static final String ELEMENT_OPTIONS_KEY_TXT =
        "options_key_text";
    private static final String ELEMENT_SELECTION_KEY_TXT =
        "selection_key_text";
    private static final String ELEMENT_CANCEL_KEY_TXT =
        "cancel_key_text";
    private static final String ELEMENT_NOTE_OPTIONS =
        "note_options";
    private static final String ELEMENT_WAIT_NOTE_OPTIONS =
        "wait_note_options";
    private static final String ELEMENT_QUERY_OPTIONS =
        "query_options";
    private static final String ELEMENT_VIEWER_OPTIONS =
        "text_viewer_options";
    private static final String ELEMENT_STATUS = "status";
    private static final String ELEMENT_OBJECT_ID = "object_id";
    private static final String ELEMENT_EVENT = "event";
    private static final String ELEMENT_NAME = "name";

    private static final String STATUS_OK = "Ok";

    private static final String SUPPORTED_VERSIONS = "1.0";
    private static final String URI = "localmsg://nokia.user-query";
    private static final String[] EVENTS = { EVENT_RESPONSE_NOTIFY };

    private int transactionId;
    private Vector listeners;    // UserQueryListeners
    private Vector waiters;      // DialogWaiters


    /** Open and returns UserQueryConnection
     *
     * @return UserQueryConnection
     * @exception IOException
     */
    public static UserQueryConnection openConnection()
            throws IOException {
        UserQueryConnection ret = new UserQueryConnection();
        // open() runs after construction; if it throws, the caller never gets the connection
        // object.
        ret.open();
        return ret;
    }



    private UserQueryConnection() {
        // ResponseNotify is the only event name passed to the base class, and it is the one
        // handleEvent acts on.
        super(URI, SUPPORTED_VERSIONS, EVENTS);
        this.listeners = new Vector();
        this.waiters = new Vector();
    }



    public void close() {
        // The base connection is closed first, then blocked callers are released. They return with
        // no close status, which showQuery and showTextViewer report as REASON_EXIT. Listeners are
        // dropped without being told.
        super.close();
        notifyAllWaiters();
        this.listeners.removeAllElements();
    }

    /* Unblocks all waiting threads.
     *
     * NOTE: listeners won't be notified of these dialog unblocked
     * (Client is closing)
     *
     */
    private void notifyAllWaiters() {
        // The size is read outside the lock and checked again inside it, because notifyWaiter can
        // remove entries from another thread in between. stop() runs outside the waiters lock, so
        // the lock order stays the same as in notifyWaiter: the waiters lock first, then the
        // waiter's own monitor. Stopped waiters are left in the vector.
        for (int i = 0; i<this.waiters.size(); i++) {
            DialogWaiter waiter;
            synchronized (waiters) {
                if (i>=waiters.size()) {
                    break;
                }
                waiter = (DialogWaiter)this.waiters.elementAt(i);
            }
            waiter.stop();
        }
    }

    /** Adds listener for listening events from closed
     * asynchronously opened dialogs.
     *
     * @param listener
     */
    public void addListener(UserQueryListener listener) {
        checkIfNull(listener);
        synchronized (listeners) {
            // Adding the same listener twice has no effect, and a null listener throws
            // NullPointerException.
            if (!listeners.contains(listener)) {
                listeners.addElement(listener);
            }
        }
    }

    /** Removes listener from the UserQueryConnection.
     *
     * @param listener
     */
    public void removeListener(UserQueryListener listener) {
        checkIfNull(listener);
        // Vector.removeElement locks the vector itself, the same lock addListener takes. An absent
        // listener is ignored.
        listeners.removeElement(listener);
    }

    /* Shows Note Asynchronously
     *
     * @param noteType Note type.
     * @param primaryText ConvBEB texts.
     * @param secondaryText Additional text to show.
     * @throws IllegalArgumentException Invalid note type.
     * @throws NullPointerException primary text is null.
     * @throws IOException During communication error.
     * @return Returs object id, through which
     * it can later be closeed with removeDialog
     */
    public long showNoteAsync(int noteType, String primaryText, String secondaryText)
            throws UserQueryException, IOException {
        // Returns at once with the dialog's object id. The close is reported to listeners, and
        // removeDialog accepts the id until then.
        return
        showDialog(METHOD_SHOW_NOTE,
                   DialogWaiter.DIALOG_NOTE,
                   noteType,
                   primaryText,
                   ELEMENT_NOTE_OPTIONS,
                   new String[]{ELEMENT_TEXT_DISP2, secondaryText},
                   true).objId;
    }

    /* Shows note and blocks until the note is closed.
     *
     * @param noteType Note type.
     * @param primaryText ConvBEB texts.
     * @param secondaryText Additional text to show.
     * @throws IllegalArgumentException Invalid note type.
     * @throws NullPointerException primary text is null.
     * @throws IOException During communication error.
     */
    public void showNote(int noteType, String primaryText, String secondaryText)
            throws UserQueryException, IOException {
        showDialog(METHOD_SHOW_NOTE,
                   DialogWaiter.DIALOG_NOTE,
                   noteType,
                   primaryText,
                   ELEMENT_NOTE_OPTIONS,
                   new String[]{ELEMENT_TEXT_DISP2, secondaryText},
                   false);
    }

    /* Shows WaitNote and blocks until it is closed.
     *
     * @param primaryText ConvBEB texts.
     * @param secondaryText Additional text shown.
     * @param waitNoteCancelText Text used in wait note's cancel button.
     * @throws NullPointerException primaryText is null.
     * @throws IOException During communication error.
     */
    public void showWaitNote(String primaryText, String secondaryText,
            String waitNoteCancelText)
            throws UserQueryException, IOException {
        showDialog(METHOD_SHOW_WAIT_NOTE,
                   DialogWaiter.DIALOG_WAIT,
                   0,
                   primaryText,
                   ELEMENT_WAIT_NOTE_OPTIONS,
                   new String[]{ELEMENT_TEXT_DISP2, secondaryText,
                                ELEMENT_CANCEL_KEY_TXT, waitNoteCancelText},
                   false);
    }



    /* Shows waitnote and returns.
     * When user cancels wait note, ResponseNotify is given.
     *
     * @param primaryText ConvBEB texts.
     * @param secondaryText Additional text shown.
     * @param waitNoteCancelText Text used in wait note's cancel button.
     * @throws NullPointerException primaryText is null.
     * @throws IOException During communication error.
     * @return Returs object id, through which
     * it can later be closeed with removeDialog
     */
    public long showWaitNoteAsync(String primaryText, String secondaryText,
            String waitNoteCancelText)
            throws UserQueryException, IOException {
        checkIfNull(primaryText);
        return showDialog(METHOD_SHOW_WAIT_NOTE,
                          DialogWaiter.DIALOG_WAIT,
                          0,
                          primaryText,
                          ELEMENT_WAIT_NOTE_OPTIONS,
                          new String[]{ELEMENT_TEXT_DISP2, secondaryText,
                                       ELEMENT_CANCEL_KEY_TXT, waitNoteCancelText},
                          true).objId;
    }

    /* Shows query and blocks until dialog is
     * closed by timeout or by user.
     *
     * @param primaryText ConvBEB texts.
     * @param secondaryText Additional text shown.
     * @param optionsKeyText Text used in options key.
     * @param selectionkeyText Text used in selection key.
     * @param cancelKeyText Text used in cancel key (Queries only).
     * @throws NullPointerException primaryText is null.
     * @throws IOException During communication error.
     * @return One of the UserQueryListener.REASON_XXX codes:<br>
     * REASON_OPTION - option key selected.<br>
     * REASON_SELECT - selection key selected.<br>
     * REASON_CANCEL - cancel key selected.<br>
     * REASON_EXIT - query dialog is closed otherwise.<br>
     */
    public int showQuery(String primaryText, String secondaryText,
                          String optionsKeyText, String selectionkeyText,
                          String cancelKeyText)
            throws UserQueryException, IOException {
        checkIfNull(primaryText);
        return showDialog(METHOD_SHOW_QUERY,
                          DialogWaiter.DIALOG_QUERY,
                          0,
                          primaryText,
                          ELEMENT_QUERY_OPTIONS,
                          new String[]{ELEMENT_TEXT_DISP2, secondaryText,
                                       ELEMENT_OPTIONS_KEY_TXT, optionsKeyText,
                                       ELEMENT_SELECTION_KEY_TXT, selectionkeyText,
                                       ELEMENT_CANCEL_KEY_TXT, cancelKeyText},
                          false).getStatusAsInt();
    }

    /* Shows query and returns.
     * When query is closed, ResponseNotify is given.
     *
     * @param primaryText ConvBEB texts.
     * @param secondaryText Additional text shown.
     * @param optionsKeyText Text used in options key.
     * @param selectionkeyText Text used in selection key.
     * @param cancelKeyText Text used in cancel key (Queries only).
     * @throws NullPointerException primaryText is null.
     * @throws IOException During communication error.
     * @return Returs object id, through which
     * it can later be closeed with removeDialog
     */
    public long showQueryAsync(String primaryText, String secondaryText,
            String optionsKeyText, String selectionkeyText,
            String cancelKeyText)
            throws UserQueryException, IOException {
        checkIfNull(primaryText);
        return showDialog(METHOD_SHOW_QUERY,
                          DialogWaiter.DIALOG_QUERY,
                          0,
                          primaryText,
                          ELEMENT_QUERY_OPTIONS,
                          new String[]{ELEMENT_TEXT_DISP2, secondaryText,
                                       ELEMENT_OPTIONS_KEY_TXT, optionsKeyText,
                                       ELEMENT_SELECTION_KEY_TXT, selectionkeyText,
                                       ELEMENT_CANCEL_KEY_TXT, cancelKeyText},
                          true).objId;
    }

    /* Shows text viewer and blocks until dialog is closed.<br>
     * Dialog is closed by user by selecting selection-key
     * last page or simply by closing dialog.
     *
     * @param primaryText Initial text displayed.
     * @param secondaryText Additional text.
     * @param optionsKeyText Text used in options key.
     * @param selectionkeyText Text used in selection key.
     * @param cancelKeyText Text used in cancel key.
     * @param headerText Text used in header.
     * @param lastPageSelectionKeyText Text used as selection key
     *                                 when on last page.
     * @throws NullPointerException primaryText is null.
     * @throws IOException During communication error.
     * @return One of the UserQueryListener.REASON_XXX codes:<br>
     * REASON_OPTION - option key selected.<br>
     * REASON_SELECT - selection key selected.<br>
     * REASON_CANCEL - cancel key selected.<br>
     * REASON_EXIT - dialog is closed otherwise.<br>
     */
    public int showTextViewer(String primaryText, String secondaryText,
            String optionsKeyText, String selectionkeyText,
            String cancelKeyText, String headerText,
            String lastPageSelectionKeyText)
            throws UserQueryException, IOException {
        checkIfNull(primaryText);
        return showDialog(METHOD_SHOW_TEXT_VIEWER,
                          DialogWaiter.DIALOG_VIEWER,
                          0,
                          primaryText,
                          ELEMENT_VIEWER_OPTIONS,
                          new String[]{ELEMENT_HEADER_TXT, headerText,
                                       ELEMENT_TEXT_DISP2, secondaryText,
                                       ELEMENT_OPTIONS_KEY_TXT, optionsKeyText,
                                       ELEMENT_SELECTION_KEY_TXT, selectionkeyText,
                                       ELEMENT_LAST_PAGE_SEL_KEY_TXT,
                                       lastPageSelectionKeyText,
                                       ELEMENT_CANCEL_KEY_TXT, cancelKeyText},
                          false).getStatusAsInt();
    }

    /* Shows text viewer and returns.<br>
     * When dialog is closed, ResponseNotify is given.
     *
     * @param primaryText Initial text displayed.
     * @param secondaryText Additional text.
     * @param optionsKeyText Text used in options key.
     * @param selectionkeyText Text used in selection key.
     * @param cancelKeyText Text used in cancel key.
     * @param headerText Text used in header.
     * @param lastPageSelectionKeyText Text used as selection key
     *                                 when on last page.
     * @throws NullPointerException primaryText is null.
     * @throws IOException During communication error.
     * @return Returs object id, through which
     * it can later be closeed with removeDialog
     */
    public long showTextViewerAsync(String primaryText, String secondaryText,
            String optionsKeyText, String selectionkeyText,
            String cancelKeyText, String headerText,
            String lastPageSelectionKeyText)
            throws UserQueryException, IOException {
        checkIfNull(primaryText);
        return showDialog(METHOD_SHOW_TEXT_VIEWER,
                          DialogWaiter.DIALOG_VIEWER,
                          0,
                          primaryText,
                          ELEMENT_VIEWER_OPTIONS,
                          new String[]{ELEMENT_HEADER_TXT, headerText,
                                       ELEMENT_TEXT_DISP2, secondaryText,
                                       ELEMENT_OPTIONS_KEY_TXT, optionsKeyText,
                                       ELEMENT_SELECTION_KEY_TXT, selectionkeyText,
                                       ELEMENT_LAST_PAGE_SEL_KEY_TXT,
                                       lastPageSelectionKeyText,
                                       ELEMENT_CANCEL_KEY_TXT, cancelKeyText},
                          true).objId;
    }




    /* Generic open dialog (with async support).<br>
    *
    * @param method Method name ("ShowNote",...).
    * @param dialogType One of following (DIALOG_NOTE, DIALOG_WAIT, DIALOG_QUERY, DIALOG_VIEWER).
    * @param noteType if dialogtype is DIALOG_NOTE, this must be valid note type.
    * @param primaryText Texts written (Text1)
    * @param optionsListName Name of the options list ("note_options", "query_options", ...)
    * @param keyedTexts key/value pairs, one pair per two following array items
    * @param notifyListeners If true, Listeners are notified and the call does not block.
    * @return DialogWaiter
    *
    * @throws UserQueryException
    * @throws IOException on connection failure
    */
    private DialogWaiter showDialog(String method,
            int dialogType,
            int noteType,
            String primaryText,
            String optionsListName,
            String[] keyedTexts,
            boolean notifyListeners)
            throws UserQueryException, IOException {
        DialogWaiter waiter;
        int trId;

        checkIfNull(primaryText);
        try {
            ConvBEBWriter writer = new ConvBEBWriter();
            trId = writeHeader(method, writer);

            // Only notes carry a note type; the other dialog types pass 0, and it is never read.
            // The check runs before sendAndReceive, so an invalid type throws
            // IllegalArgumentException and no request is sent.
            if (dialogType == DialogWaiter.DIALOG_NOTE) {
                validateNoteType(noteType);
                writer.writeString(ELEMENT_NOTE_TYPE, noteIntToString(noteType));
            }

            // Text1
            writer.writeWString(ELEMENT_TEXT_DISP1, primaryText);
            // List
            writer.startList(optionsListName);
            // keyedTexts holds name/value pairs, so its length must be even; an odd length throws
            // ArrayIndexOutOfBoundsException at i+1. A pair whose value is null or empty is left
            // out of the list entirely.
            for (int i = 0; i<keyedTexts.length; i+=2) {
                // ..only if valid
                if (keyedTexts[i+1] != null &&
                        keyedTexts[i+1].length()>0) {
                    writer.writeWString(keyedTexts[i], keyedTexts[i+1]);
                }
            }
            writer.endList();
            writer.endStruct();

            ConvBEBReader reader = sendAndReceive(
                                       writer.getData(), trId, NOTE_TIMEOUT);
            long objId = checkStatus(reader);
            reader.readElement(ELEMENT_EVENT, -2);

            // The waiter is listed before the caller blocks, so handleEvent can find it by object
            // id and wake it. An async dialog stays listed until its matching event arrives, and
            // only until then can removeDialog find it.
            waiter = new DialogWaiter(dialogType, objId, notifyListeners);
            this.waiters.addElement(waiter);
            if (!notifyListeners) {
                // This blocks until a matching event arrives or close() stops the waiter. After a
                // stop, closeStatus is null, which getStatusAsInt reports as REASON_EXIT.
                waiter.waitForEvent();
            }

        } catch (ConvBEBException cbe) {
            throw cbebeToIo(cbe);
        }
        return waiter;
    }

    /*
    * Removes dialog, as if it was closed
    */
    public void removeDialog(long objectId)
            throws UserQueryException, IOException {
        String method = null;
        DialogWaiter waiter = getWaiter(objectId);

        // An id with no listed waiter is rejected before anything is sent; this includes a dialog
        // whose close event has already arrived.
        if (waiter == null) {
            throw new UserQueryException(UserQueryException.ERR_WRONG_OBJECT_ID);
        } else {
            // The remove method must match the dialog type the waiter was created with.
            switch (waiter.dialogType) {
            case DialogWaiter.DIALOG_NOTE:
                method = METHOD_REMOVE_NOTE;
                break;
            case DialogWaiter.DIALOG_WAIT:
                method = METHOD_REMOVE_WAIT_NOTE;
                break;
            case DialogWaiter.DIALOG_QUERY:
                method = METHOD_REMOVE_QUERY;
                break;
            case DialogWaiter.DIALOG_VIEWER:
                method = METHOD_REMOVE_TEXT_VIEWER;
                break;
            }
        }

        // The waiter is not removed here. It leaves the list only when notifyWaiter handles a
        // matching event.
        try {
            ConvBEBWriter writer = new ConvBEBWriter();
            int trId = writeHeader(method, writer);
            writer.writeULong(ELEMENT_OBJECT_ID, objectId);
            writer.endStruct();
            // Show requests pass NOTE_TIMEOUT, but removal passes a timeout of 5000.
            ConvBEBReader reader =
                sendAndReceive(writer.getData(),
                               trId,
                               5000);
            checkStatus(reader);
            reader.readElement(ELEMENT_EVENT, -2);
        } catch (ConvBEBException cbe) {
            throw cbebeToIo(cbe);
        }
    }


    /* Handles ResponseNotify events, and notifies listeners.<br>
     * <br>
     */
    protected void handleEvent(byte[] data)
            throws IOException, ConvBEBException {

        ConvBEBReader reader = new ConvBEBReader(data, 0, data.length);
        reader.readElement(ELEMENT_EVENT, 14);
        // The event name is compared ignoring case, and any other event is read no further.
        if (EVENT_RESPONSE_NOTIFY.equalsIgnoreCase(reader.readElement(ELEMENT_NAME).getMethodValue())) {
            long objectId = reader.readElement(ELEMENT_OBJECT_ID).getULongValue();
            String status = reader.readElement(ELEMENT_STATUS).getStringValue();
            DialogWaiter waiter = notifyWaiter(objectId, status);

            if (waiter != null) {
                // Only async dialogs reach listeners; a blocking call is woken inside notifyWaiter
                // and returns the status itself. An id with no listed waiter, such as one already
                // handled, is ignored.
                if (waiter.notifyListeners) {
                    notifyListeners(waiter);
                }
            }
        }
    }



    private void notifyListeners(DialogWaiter waiter) {

        // A waiter with no close status gets no callback.
        if (waiter.closeStatus == null) {
            return;
        }

        for (int i = 0; i<this.listeners.size(); i++) {
            UserQueryListener listener;

            // Each listener is fetched under the lock, with the size checked again because close()
            // can empty the vector meanwhile. The callback runs outside the lock, on the thread
            // that called handleEvent.
            synchronized (this.listeners) {
                if (i>=this.listeners.size()) {
                    // client has been closed..
                    break;
                }
                listener = (UserQueryListener)this.listeners.elementAt(i);
            }

            // Notes and wait notes report no reason code, while queries and text viewers pass the
            // close status as a REASON_ code.
            switch (waiter.dialogType) {
            case DialogWaiter.DIALOG_QUERY:
                listener.queryClosed(waiter.objId, waiter.getStatusAsInt());
                break;
            case DialogWaiter.DIALOG_NOTE:
                listener.noteClosed(waiter.objId);
                break;
            case DialogWaiter.DIALOG_VIEWER:
                listener.textViewerClosed(waiter.objId, waiter.getStatusAsInt());
                break;
            case DialogWaiter.DIALOG_WAIT:
                listener.waitNoteClosed(waiter.objId);
                break;
            }
        }
    }

    /* Notify object-id waiting (return from call blocking call)
    * @return the notified waiter, or null if objid was not found from waiters
    */
    private DialogWaiter notifyWaiter(long objId, String status) {
        // This holds the waiters lock while eventReceived takes the waiter's monitor. Only the
        // first waiter with a matching id is woken and removed, so a later event for the same id
        // finds nothing and gives null.
        synchronized (this.waiters) {
            for (int i = 0; i<this.waiters.size(); i++) {
                DialogWaiter waiter = (DialogWaiter)this.waiters.elementAt(i);
                if (waiter.eventReceived(objId, status)) {
                    this.waiters.removeElementAt(i);
                    return waiter;
                }
            }
        }
        return null;
    }

    /* Finds waiter with object-id objId */
    private DialogWaiter getWaiter(long objId) {
        synchronized (this.waiters) {
            for (int i = 0; i<this.waiters.size(); i++) {
                DialogWaiter waiter = (DialogWaiter)this.waiters.elementAt(i);
                if (waiter.objId == objId) {
                    return waiter;
                }
            }
        }
        return null;
    }

    /* Keep reference of used transaction ids ring counter
    * return current value incremented by one.
    */
    private synchronized int getTransactionId() {
        // This is a ring counter: the first id is 1, and after 65535 the next is 0. It is
        // synchronized so concurrent callers never read the same increment.
        transactionId++;
        if (transactionId>MAX_TRANS_ID)
            transactionId = 0;
        return transactionId;
    }

    /* Writes header.
     * Start struct, write method name and transaction id.
     */
    private int writeHeader(String methodName, ConvBEBWriter writer)
            throws IOException {
        int trId = getTransactionId();
        // Every request starts this way: the struct, then the method name, then trans_id. Callers
        // write their body after this and close the struct with endStruct.
        writer.startStruct(ELEMENT_EVENT);
        writer.writeMethod(ELEMENT_NAME, methodName);
        writer.writeUShort("trans_id", trId);
        return trId;
    }

    /**
     * Checks if the given object is a null pointer, and
     * throws a NullPointerException if it is
     */
    private static final void checkIfNull(Object o) {
        if (o == null) {
            throw new NullPointerException();
        }
    }

    private static final void validateNoteType(int noteType) {
        switch (noteType) {
        case NOTE_ERROR:
        case NOTE_WARNING:
        case NOTE_INFORMATION:
        case NOTE_CONFIRMATION:
            return;
        }
        throw new IllegalArgumentException("Invalid note type");
    }

    private static final long checkStatus(ConvBEBReader reader)
            throws UserQueryException, ConvBEBException, IOException {
        String status;
        long objectId;

        // status
        status = reader.readElement(ELEMENT_STATUS).getStringValue();
        // objectid
        objectId = reader.readElement(ELEMENT_OBJECT_ID).getULongValue();
        // The object id is read even when the request failed. Any status other than "Ok" (case
        // ignored) becomes a UserQueryException whose code is taken from the status text.
        if (!STATUS_OK.equalsIgnoreCase(status)) {
            throw new UserQueryException(status);
        }
        return objectId;
    }

    private static final IOException cbebeToIo(ConvBEBException cbe) {
        // Only the text of the ConvBEBException is kept; it is not attached as a cause.
        return new IOException("Message error: " + cbe);
    }

    /**
     * Tracks one open dialog by object id. A blocking caller waits on it, handleEvent fills
     * closeStatus and wakes it, and close() stops it.
     */
    private static class DialogWaiter {
        public static final int DIALOG_NOTE = 0;
        public static final int DIALOG_WAIT = 1;
        public static final int DIALOG_QUERY = 2;
        public static final int DIALOG_VIEWER = 3;

        public final long objId;
        public final int dialogType;
        public final boolean notifyListeners;

        public String closeStatus = null;
        private boolean closed;

        /** Creates DialogWaiter which waits for its' notify.
        */
        public DialogWaiter(int dialogType, long objId, boolean notifyListeners) {
            this.dialogType = dialogType;
            this.notifyListeners = notifyListeners;
            this.objId = objId;
        }

        public String waitForEvent() {
            synchronized (this) {
                // The loop keeps a spurious wakeup from ending the wait. Interrupts are swallowed,
                // so only eventReceived or stop can release the caller.
                while (!closed && closeStatus == null) {
                    try {
                        wait();
                    } catch (InterruptedException ie) {}
                }
            }
            return closeStatus;
        }

        public void stop() {
            synchronized (this) {
                closed = true;
                // Clearing the status makes a stopped waiter read as REASON_EXIT and makes
                // notifyListeners skip it.
                closeStatus = null;
                notifyAll();
            }
        }

        /**
         * Maps the close reason to the matching key text; REASON_EXIT or any other code gives
         * null.
         */
        public String getSelectedKey(String optionsKeyText,
                                     String selectionKeyText, String cancelKeyText) {
            switch (getStatusAsInt()) {
            case UserQueryListener.REASON_OPTION:
                return optionsKeyText;
            case UserQueryListener.REASON_SELECT:
                return selectionKeyText;
            case UserQueryListener.REASON_CANCEL:
                return cancelKeyText;
            case UserQueryListener.REASON_EXIT:
                return null;
            }
            return null;
        }

        public int getStatusAsInt() {
            return UserQueryConnection.getStatusAsInt(closeStatus);
        }

        public boolean eventReceived(long objId, String closeStatus) {
            // objId is final, so it is compared without the lock; only the status write and the
            // wakeup need the monitor.
            if (objId == this.objId) {
                synchronized (this) {
                    this.closeStatus = closeStatus;
                    notifyAll();
                }
                return true;
            }
            return false;
        }
    }

    /* Note type (int) -> string. */
    private static final String noteIntToString(int noteType) {
        // There is no range check here; callers run validateNoteType first. NOTE_INFORMATION (2)
        // gives "UserQueryNoteInformation".
        return NOTE_TYPE_STRINGS[noteType];
    }

    /**
     * The index into REASON_STRINGS is the REASON_ code, so that array must stay in the same order
     * as the constants. For example, "select" in any case gives 3, REASON_SELECT. A null or
     * unknown string gives REASON_EXIT.
     */
    private static int getStatusAsInt(String s) {
        for (int i = 0; i<UserQueryListener.REASON_STRINGS.length; i++) {
            if (UserQueryListener.REASON_STRINGS[i].equalsIgnoreCase(s)) {
                return i;
            }
        }
        return UserQueryListener.REASON_EXIT;
    }

}
