/*
 * Holds one mail account's receive and send settings, filled from the platform's e-mail system
 * properties and partly kept in an RMS record store for each account. applySystemProperties reads
 * either the send or the receive property string. parseHeaders splits that string into NAME=value
 * pairs, and applyProperty maps each pair onto fields, with parseFrom splitting the sender text.
 * Each account store is named storePrefix plus the account key; record 1 holds a saved string list
 * and record 2 holds useSsl and keepOnServer. load, save, saveList and loadList open the store and
 * close it before returning, and all of them go through the shared MailUtil buffer and streams, so
 * these calls must not run interleaved.
 */
package com.nokia.mid.appl.emcl3;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class MailSettings {

    // most of these variables are set from the e-mail settings system properties
    public boolean hasSignature;
    public String signature;
    public String replyTo;
    public boolean receiveAuthRequired;
    public boolean useSsl;
    public String receiveHost;
    public int receivePort;
    public String receiveUser;
    public String receivePassword;
    public int maxMessages;
    public boolean keepOnServer;
    public boolean retrieveAll;
    public String sendHost;
    public int sendPort;
    public boolean sendAuthRequired;
    public String sendUser;
    public String sendPassword;
    
    public boolean active;

    public String appName = "";
    /**
     * Defaults to true; only an APPLICATION/APPID value of "143" turns it off, and it decides
     * which default receive port is moved to its SSL port.
     */
    public boolean isPop3 = true;
    public String fromName = "";
    public String fromAddress = "";
    /**
     * applySystemProperties replaces this with MailUtil.accountKey(receiveHost, receiveUser), and
     * load opens the store under it. initStore instead recomputes the key from the current host
     * and user, so changing those fields after applySystemProperties makes the two differ.
     */
    public String storeKey = "null";

    /**
     * Set after the first load attempt, even a failed one, so later load calls do nothing.
     */
    private boolean loaded;
    
    /**
     * Starts at -1 and the constructor sets it to 2; the store methods here write a version int of
     * 0 and skip the stored one on read.
     */
    public byte recordVersion = -1;       
    public static final String transferEncodings[] = { "7Bit", "Quoted-Printable", "Base64", 
                                                 "8Bit", "Binary" };
    public static boolean settingsEnabled = true;
    /**
     * load masks the stored useSsl with this flag, so SSL stays off while it is false.
     */
    public static boolean sslAllowed = false;
    public static boolean verbose = false;
    public boolean useTls = false;

    private RecordStore store = null;
    /**
     * Exactly one character long; deleteOldStores strips one character with substring(1) to
     * recover account keys, so a longer prefix would need that changed too.
     */
    private static String storePrefix = "A";

    public MailSettings() {
        appName = "";
        receiveHost = "";
        sendHost = "";
        // These defaults are the plain POP3 (110) and SMTP (25) ports; applySystemProperties moves
        // only these exact values when useSsl is set.
        receivePort = 110;
        receiveUser = "";
        receivePassword = "";
        maxMessages = 30;
        sendPort = 25;
        retrieveAll = false;
        sendAuthRequired = false;
        sendUser = "";
        sendPassword = "";
        hasSignature = false;
        signature = "";
        keepOnServer = false;
        useSsl = false;
        active = true;
        recordVersion = 2;
        loaded = false;
    }
    
    /**
     * Reads the send protocol property when sinkSettings is true, otherwise the receive one,
     * applies its pairs to s and returns the same object. A missing or empty property leaves s
     * unchanged apart from the SSL port step and storeKey.
     */
    public static MailSettings applySystemProperties(MailSettings s, boolean sinkSettings) {
        String str;
        if (sinkSettings) {
            str = System.getProperty("com.nokia.mid.settings.email-send-protocol");
        }
        else {
            str = System.getProperty("com.nokia.mid.settings.email-receive-protocol");
        }
        if (str != null && str.length() > 0) {
            parseHeaders(s, str, sinkSettings);
        }
        // With SSL on, ports still at their plain defaults move to the SSL ones: receive 110 to
        // 995 for POP3 or 143 to 993 otherwise, and send 25 to 465. Any other configured port is
        // kept.
        if (s.useSsl == true) {
            if (!sinkSettings) {
                if (s.isPop3 == true && s.receivePort == 110) {
                    s.receivePort = 995;
                }
                else if (s.isPop3 == false && s.receivePort == 143) {
                    s.receivePort = 993;
                }
            }
            else if (s.sendPort == 25) {
                s.sendPort = 465;
            }
        } 
        // The key always comes from the receive host and user, even when sinkSettings is true, so
        // both property sets for one account point at the same store.
        s.storeKey = MailUtil.accountKey(s.receiveHost, s.receiveUser);
        return s;
    }

    /**
     * Reads useSsl and keepOnServer from record 2 at most once per object. Any error is swallowed
     * and leaves the constructor or property values in place, and the store is closed either way.
     */
    public void load() {
        if (!loaded) {
            try {
                openStore(storeKey); // load additional properties
                // A store with fewer than two records has no saved flags yet, so the fields keep
                // their current values.
                if (store.getNumRecords() > 1) {
                    store.getRecord(2, MailUtil.buffer, 0);
                    MailUtil.dataIn.reset();
                    // The version int is read only to step past it; its value is not checked.
                    MailUtil.dataIn.readInt(); // record version
                    useSsl = MailUtil.dataIn.readBoolean();
                    useSsl &= sslAllowed;      // only use SSL if it is allowed   
                    keepOnServer = MailUtil.dataIn.readBoolean();
                    MailUtil.dataIn.reset();
                }
            }
            catch (Exception e) {
            }
            finally {
                closeStore();
            }
            loaded = true;
        }
    }
    
    /**
     * Writes a version 0, useSsl and keepOnServer to record 2, after initStore guarantees the
     * records exist. Every failure is swallowed, so the caller cannot tell whether the save
     * happened.
     */
    public void save() {
        try {
            initStore();
            // save the additional properties
            MailUtil.bufferStream.clear();
            // record version
            MailUtil.dataOut.writeInt(0);
            MailUtil.dataOut.writeBoolean(useSsl);
            MailUtil.dataOut.writeBoolean(keepOnServer);
            // After initStore a store normally has two records, so setRecord overwrites record 2;
            // addRecord runs only when it still has fewer.
            if (store.getNumRecords() > 1) {
                store.setRecord(2, MailUtil.buffer, 0, MailUtil.bufferStream.getLength());
            }
            else {
                store.addRecord(MailUtil.buffer, 0, MailUtil.bufferStream.getLength());
            }
        }
        catch (Exception e) {
        }
        finally {
            closeStore();
        }
      
    }

    /**
     * Applies one NAME=value pair whose name parseHeaders has already uppercased. Unknown names
     * are ignored, and any exception is swallowed so one bad pair does not stop the rest.
     */
    private static void applyProperty(MailSettings s, String name,
                                     String value, boolean sinkSettings)
    {
        try {
            if (name.equals("APPLICATION/APPID")) {
                // Only "110" and "143" change the protocol; any other APPID value leaves isPop3 as
                // it was.
                if (value.equals("110")) {
                    s.isPop3 = true;
                } else if (value.equals("143")) {
                    s.isPop3 = false;
                }
            }
            else if (name.equals("APPLICATION/NAME")) {
                s.appName = value;
            }
            else if (name.equals("APPAUTH/AAUTHNAME")) {
                if (sinkSettings) {
                    s.sendUser = value;
                }
                else {
                    s.receiveUser = value;
                }
            }
            else if (name.equals("APPAUTH/AAUTHSECRET")) {
                if (sinkSettings) {
                    s.sendPassword = value;
                }
                else {
                    s.receivePassword = value;
                }
            }
            else if (name.equals("APPADDR/ADDR")) {
                if (sinkSettings) {
                    s.sendHost = value;
                }
                else {
                    s.receiveHost = value;
                }
            }
            else if (name.equals("PORT/PORTNBR")) {
                // A non-numeric port is ignored and the current port stays.
                try {
                    if (sinkSettings) {
                        s.sendPort = Integer.parseInt(value);
                    }
                    else {
                        s.receivePort = Integer.parseInt(value);
                    }
                } catch (Exception _ex) { }
            }
            else if (name.equals("APPLICATION/MAIL-TO-RETRIEVE")
                      || name.equals("APPLICATION/MTR"))
            {
                try {
                    s.maxMessages = Integer.parseInt(value);
                    // Negative counts become 1 and counts above 100 become 100, while 0 passes
                    // unchanged. For example "250" gives 100 and "-5" gives 1.
                    if (s.maxMessages < 0) 
                        s.maxMessages = 1;
                    if (s.maxMessages > 100) 
                        s.maxMessages = 100;
                } catch (Exception _ex) { }
            }
            else if (name.equals("APPLICATION/FROM")) {
                parseFrom(s, value);
            }
            else if (name.equals("APPLICATION/REPLY-TO-ADDRESS")
                      || name.equals("APPLICATION/RT-ADDR"))
            {
                s.replyTo = value;
            }
            else if (name.equals("APPLICATION/RETRIEVE-METHOD")
                      || name.equals("APPLICATION/RM"))
            {
                // Any value other than exactly "LATEST", including an empty one, turns retrieveAll
                // on.
                s.retrieveAll = !value.equals("LATEST");
            }
            else if (name.equals("APPAUTH/AAUTHTYPE")) {
                // Any non-empty auth type marks authentication as required; the type itself is not
                // stored.
                if (value.length() > 0) {
                    if (sinkSettings) {
                        s.sendAuthRequired = true;
                    }
                    else {
                        s.receiveAuthRequired = true;
                    }
                }
            }
            else if (name.equals("APPLICATION/SIGNATURE")) {
                s.signature = "";
                if (value != null && value.length() > 0) {
                    s.signature = value;
                }
                // The flag is set even for an empty value, so a present but empty SIGNATURE
                // property enables an empty signature.
                s.hasSignature = true;
            }
        } catch (Exception _ex) { }
    }

    /**
     * Splits a sender string with a small state machine: state 0 looks for a quote or '<', state 1
     * collects the quoted name, state 2 waits for '<' and state 3 waits for '>'. "Name" <addr>
     * sets fromName to Name and fromAddress to addr, while Name <addr> takes the trimmed text
     * before '<' as the name. A string with neither a quote nor '<' becomes fromAddress whole, and
     * fields that are not found keep their earlier values.
     */
    public static void parseFrom(MailSettings s, String value) {
        // parse a from string of the form: "Name" <address>
        int state = 0;
        int nameStart = -1;
        int nameEnd = -1;
        int addrStart = -1;
        for (int i = 0; i < value.length(); i++) {
            switch (state) {
                case 0: // start
                    if (value.charAt(i) == '\"') {
                        state = 1;
                        nameStart = i;
                    }
                    else if (value.charAt(i) == '<') {
                        state = 3;
                        addrStart = i;
                    }
                    break;
                case 1: // name in quotes
                    if (value.charAt(i) == '\"') {
                        state = 2;
                        nameEnd = i;
                        if (nameStart + 1 < value.length() && nameStart >= 0) 
                            s.fromName = value.substring(nameStart + 1, nameEnd);
                    }
                    break;
                case 2: // wait for next statement
                    if (value.charAt(i) == '<') {
                        state = 3;
                        addrStart = i;
                    }
                    break;
                case 3: // wait for address
                    if (value.charAt(i) == '>') {
                        // addrStart is moved past the '<'
                        if (addrStart + 1 < value.length() && addrStart >= 0) {
                            addrStart++;
                            s.fromAddress = value.substring(addrStart, i);
                        }
                        // An unquoted name needs '<' at index 2 or later: "A <x>" gives fromName
                        // "A", while "<x>" or "A<x>" give no name.
                        if (nameStart == -1 && (addrStart - 1) > 1) 
                            s.fromName = value.substring(0, addrStart - 1).trim();
                    }
                    break;
            }
        }
        if (nameStart == -1 && addrStart == -1) 
            s.fromAddress = value;
    }

    /**
     * Scans "NAME=value;NAME=value" text. State 0 skips spaces, CR, LF and ';'; state 1 reads a
     * name up to '=' and drops it at a line break; state 2 reads the value up to ';' or the last
     * character. Each name is trimmed and uppercased and each value trimmed. Values are cut to 400
     * characters for SIGNATURE and FROM, or to 80 otherwise, before applyProperty sees them.
     */
    private static void parseHeaders(MailSettings s, String value, boolean sinkSettings) {

        int valSize = 0;
        // a state machine that parses parameters in the header strings
        int state = 0;
        valSize = value.length();
        int nameStart = 0, nameEnd = 0, valEnd = 0, i = 0;
        while (i < valSize) {
            switch (state) {
                case 0: // searching for start
                    if (value.charAt(i) != ' ' && value.charAt(i) != '\n' 
                         && value.charAt(i) != '\r' && value.charAt(i) != ';')
                    {
                        state = 1;
                        nameStart = i;
                    }
                    break;
                case 1: // searching for end of name
                    if (value.charAt(i) == '=') {
                        state = 2;
                        nameEnd = i;
                    }
                    else if (value.charAt(i) == '\n' || value.charAt(i) == '\r') {
                        state = 0;
                    }
                    break;
                case 2: // searching for end of value
                     char lastChar = value.charAt(i);
                     // A value ends only at ';' or the end of the string, so line breaks inside it
                     // are kept, apart from trimming at either end.
                     if (lastChar == ';' || i == valSize - 1) {
                        valEnd = i;
                        if (nameStart <= valSize && nameEnd <= valSize) {
                            String name = value.substring(nameStart, nameEnd).trim().toUpperCase();
                            // The substring end is exclusive, so at the last character eOffset
                            // adds 1 unless that character is a terminator. In "A=1;B=22" the pair
                            // B ends at the final '2', eOffset is 1 and the value is "22"; with
                            // "B=22\n" the offset is 0 and the newline is left out.
                            int eOffset = (i == valSize - 1 && lastChar != '\n' && lastChar != '\r' && lastChar != ';' ? 1 : 0);
                            String val = value.substring(nameEnd + 1, valEnd + eOffset).trim();
                            if (name.equals("APPLICATION/SIGNATURE") || name.equals("APPLICATION/FROM")) {
                                if (val.length() > 400) {
                                    val = val.substring(0, 400);
                                }
                            }
                            else if (val.length() > 80) {
                                val = val.substring(0, 80);
                            }
                            applyProperty(s, name, val, sinkSettings);
                        }
                        state = 0;
                    }
                    break;
            }
            i++;
        }
    }

    // record store functions

    public void initStore() throws RecordStoreException {
        // Opens the store for the current host and user, creating it if needed. A fresh store gets
        // two records that each hold only an int 0, which loadList reads as an empty list. A new
        // RMS store numbers its records from 1, so these become records 1 and 2. The store is then
        // closed and reopened, leaving it open for the caller, and only errors from opening
        // propagate.
        openStore(MailUtil.accountKey(receiveHost, receiveUser));
        try {
            if (store.getNumRecords() <= 0) {
                // create the two initial records
                MailUtil.bufferStream.clear();
                MailUtil.dataOut.writeInt(0);
                int numRecords = store.getNumRecords();
                for (int i = numRecords; i < 2; i++) { 
                    store.addRecord(MailUtil.buffer, 0, MailUtil.bufferStream.getLength());
                }
                closeStore();
                openStore(MailUtil.accountKey(receiveHost, receiveUser));
            }
        }
        catch (Exception e) { }
    }
    
    public void openStore(String account) throws RecordStoreException {
        // Passing true creates the store when it does not exist, so opening a new account key
        // yields an empty store rather than an error.
        store = RecordStore.openRecordStore(storePrefix + account, true);
    }

    /**
     * Nulls the field after closing, so a repeated call does nothing; close errors are swallowed.
     */
    public void closeStore() {
        try {
            if (store != null) {
                store.closeRecordStore();
                store = null;
            }
        }
        catch (Exception e) { }
    }

    /**
     * Builds the list for record 1: old values that equal an entry of valuesToClear are kept, then
     * new values are appended from last to first, skipping any already present. For example, old
     * [a, b], valuesToClear [b] and new [c, b] give [b, c]. The list is written as a count
     * followed by UTF strings and replaces record 1 only if the store has records.
     */
    public void saveList(Vector oldValues, Vector newValues, String[] valuesToClear) 
        throws IOException, RecordStoreFullException, RecordStoreException 
    {
        Vector savedValues = new Vector();
        // A failure while filtering, such as a null valuesToClear while old values are present, is
        // swallowed and leaves only the values kept so far.
        try {
            if (oldValues != null) {
               int oldValuesCount = oldValues.size();
               for (int i = 0; i < oldValuesCount; i++) {
                   String old = (String) oldValues.elementAt(i);
                   boolean keepValue = false;
                   for (int o = valuesToClear.length - 1; o >= 0 && !keepValue; o--) {
                       if (valuesToClear[o] != null) {
                           keepValue = (valuesToClear[o].compareTo(old) == 0);
                       }
                   } 
                   if (keepValue) {
                       savedValues.addElement(old);
                   }
               } 
            }
        }
        catch (Exception e) { }
        if (newValues != null) {
            for (int i = newValues.size() - 1; i >= 0; i--) {
                // contains compares with equals, so duplicates among the new values are dropped as
                // well.
                if (!savedValues.contains(newValues.elementAt(i))) {
                    savedValues.addElement(newValues.elementAt(i));
                }
            }
        }
        // initStore writes the empty list of a new store into the shared buffer, so it runs before
        // the list is written there.
        initStore();
        try {
            MailUtil.bufferStream.clear();
            int count = savedValues.size();
            MailUtil.dataOut.writeInt(count);
            for (int i = 0; i < count; i++) {
                String folder = (String) savedValues.elementAt(i);
                MailUtil.dataOut.writeUTF(folder);
            }
            savedValues = null;
            if (store.getNumRecords() > 0) {
                store.setRecord(1, MailUtil.buffer, 0, MailUtil.bufferStream.getLength());
            }
        }
        finally {
            closeStore();
        }
    }

    /**
     * Reads record 1 as a count followed by that many UTF strings, with initStore creating an
     * empty store first if needed. If MailUtil.initialized is set, reading stops early; after the
     * store is closed, an IOException with no message is thrown instead of returning the partial
     * list.
     */
    public Vector loadList() 
        throws IOException, RecordStoreFullException, RecordStoreException 
    {
        Vector values = new Vector();
        initStore();
        try {
            if (store.getNumRecords() > 0) {
                store.getRecord(1, MailUtil.buffer, 0);
                MailUtil.dataIn.reset();
                int count = MailUtil.dataIn.readInt();
                for (int i = 0; i < count && !MailUtil.initialized; i++) {
                    String folder = MailUtil.dataIn.readUTF();
                    values.addElement(folder);
                }
            }
        }
        finally {
            closeStore();
        }
        if (MailUtil.initialized) {
            throw new IOException((String) null);
        }
        return values;
    }

    /**
     * When more than maxStores stores carry storePrefix, reads each one's last-modified time,
     * sorts the names newest first and deletes the stores from sorted index maxStores - 1 onward.
     * With 20 matching stores, indices 14 to 19 are deleted. Any error ends the cleanup silently.
     */
    public void deleteOldStores() {
        try {
            final int maxStores = 15;
            int i, j;
            Vector storeNames = new Vector();
            String[] stores = RecordStore.listRecordStores();
            // no store exists, just return
            if (stores == null) {
                return;
            }
            int storeCount = stores.length;
            for (i = 0; i < storeCount; i++) {
                if (stores[i].startsWith(storePrefix)) {
                    storeNames.addElement(stores[i].substring(1, stores[i].length()));
                }
            }
            if (storeNames.size() > maxStores) {
                storeCount = storeNames.size();
                // open each store and get time, then delete the old ones 
                long[] timeStamps = new long[storeCount];
                for (i = 0; i < storeCount; i++) {
                    openStore((String) storeNames.elementAt(i));
                    timeStamps[i] = store.getLastModified();
                    closeStore();
                }
                // sort the stores, highest timestamp first
                for (i = 0; i < storeCount; i++) {
                    for (j = storeCount - 1; j > i; j--) {
                        if (timeStamps[i] < timeStamps[j]) {
                            long temp = timeStamps[j];
                            timeStamps[j] = timeStamps[i];
                            timeStamps[i] = temp;
                            String t = (String) storeNames.elementAt(j);
                            storeNames.setElementAt(storeNames.elementAt(i), j);
                            storeNames.setElementAt(t, i);
                        }
                    }
                }
                // delete the old stores
                for (i = maxStores - 1; i < storeCount; i++) {
                    String storeName = storePrefix + (String) storeNames.elementAt(i);
                    RecordStore.deleteRecordStore(storeName); // remove the accounts store
                }
            }
        }
        catch (Exception e) { }

    }


    
}
