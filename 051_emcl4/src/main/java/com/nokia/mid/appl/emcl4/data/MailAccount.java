/*
 * Holds one mail account's settings and stores them in two record stores named from the account's
 * record id in hex. The main "EACT" record holds the account fields, and the "_idx" "EAID" record
 * holds name/value string pairs. An account is built from defaults, loaded from the main record,
 * or filled from two system properties by a key=value settings parser. The live receive fields
 * serve whichever protocol is current, while two saved sets keep one copy per protocol.
 * backupState copies live into saved, load restores live from saved, and save writes only the
 * saved sets. Hashes over chosen fields are computed only for accounts built from settings.
 */
package com.nokia.mid.appl.emcl4.data;

import com.nokia.mid.appl.emcl4.AppController;
import com.nokia.mid.appl.emcl4.AppUtils;
import com.nokia.mid.appl.emcl4.Messages;
import com.nokia.mid.appl.emcl4.storage.RecordStore;
import com.nokia.mid.appl.emcl4.storage.RecordStores;
import com.nokia.mid.appl.emcl4.storage.StorageException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Most fields are public and set directly by callers; the hashes, the saved sets and the stream
 * state are private.
 */
public final class MailAccount {

    /**
     * 0 once parseSettings has run and 1 after resetDefaults; both hash methods compute only when
     * it is 0, and load/save carry it as a plain int.
     */
    public int sourceState;
    public int recordId;
    public long uniqueId;
    public int recordVersion;
    public int protocol;
    /**
     * -1 means not computed; getIdHash fills it lazily, but only for sourceState 0.
     */
    private long idHash;
    private long contentHash;
    public String displayName;
    public String signature;
    public int maxMessages;
    public int sizeLimit;
    public String fromName;
    public String emailAddress;
    public String replyToAddress;
    public int spareInt;
    public int sendPort;
    public String sendAuthName;
    public String sendAuthSecret;
    public String sendAddress;
    public int sendAuthType;
    public boolean sendSecure;
    public int receivePort;
    public String receiveAuthName;
    public String receiveAuthSecret;
    public String receiveAddress;
    public int receiveAuthType;
    public boolean retrieveAll;
    public boolean receiveSecure;
    public boolean receiveSsl;
    public boolean keepCopies;
    public boolean syncEnabled;
    public String spareText;
    public String spareLabel;
    /**
     * Saved copy of the live receive fields for protocol 0; the savedSend* block below is the copy
     * for protocol 1, and backupState fills it from the receive fields too.
     */
    private String savedReceiveAddress;
    private int savedReceivePort;
    private String savedReceiveAuthName;
    private String savedReceiveAuthSecret;
    private int savedReceiveAuthType;
    private boolean savedReceiveSecure;
    private boolean savedReceiveSsl;
    private String savedSendAddress;
    private int savedSendPort;
    private String savedSendAuthName;
    private String savedSendAuthSecret;
    private int savedSendAuthType;
    private boolean savedRetrieveAll;
    private boolean savedSendSecure;
    private boolean savedSendSsl;
    /**
     * Set by a complete main-record load or by a recognized APPID value in parseSettings;
     * isConfigured requires it.
     */
    private boolean loaded;
    /**
     * storage and input are shared by load, closeStorage and loadProperties; closeStorage closes
     * input only while storage is still non-null.
     */
    private RecordStore storage;
    private DataInputStream input;
    /**
     * Alternating name and value strings for save mode 3 to write; save clears it afterwards and
     * loadProperties refills it.
     */
    private Vector pendingProperties;
    /**
     * Alternating name and value strings filled by load mode 3, which needs it allocated
     * beforehand, as getProperties does.
     */
    private Vector properties;
    
    public MailAccount() {
	    this.resetDefaults();
	}
	
    /**
     * Gives a new account its defaults; both hashes, recordId, uniqueId and recordVersion return
     * to -1, so getIdHash will recompute for a settings-built account.
     */
    public final void resetDefaults() {
	    this.sourceState = 1;
	    this.protocol = 0;
	    this.displayName = "";
	    this.signature = "";
	    this.maxMessages = 30;
	    this.sizeLimit = 100;
	    this.keepCopies = true;
	    this.syncEnabled = true;
	    this.fromName = "";
	    this.emailAddress = "";
	    this.replyToAddress = "";
	    this.sendPort = 25;
	    this.sendAuthName = "";
	    this.sendAuthSecret = "";
	    this.sendAddress = "";
	    this.sendAuthType = 0;
	    this.sendSecure = false;
	    this.receivePort = 110;
	    this.savedReceivePort = 110;
	    // The protocol-1 saved port starts at 143 and protocol 0 at 110, the same fallbacks
	    // parseSettings uses for PORT/PORTNBR.
	    this.savedSendPort = 143;
	    this.receiveAuthName = "";
	    this.savedSendAuthName = "";
	    this.savedReceiveAuthName = "";
	    this.receiveAuthSecret = "";
	    this.savedSendAuthSecret = "";
	    this.savedReceiveAuthSecret = "";
	    this.receiveAddress = "";
	    this.savedSendAddress = "";
	    this.savedReceiveAddress = "";
	    this.receiveAuthType = 0;
	    this.savedSendAuthType = 0;
	    this.savedReceiveAuthType = 0;
	    this.retrieveAll = false;
	    this.savedRetrieveAll = false;
	    this.receiveSecure = false;
	    this.savedSendSecure = false;
	    this.savedReceiveSecure = false;
	    this.receiveSsl = false;
	    this.savedSendSsl = false;
	    this.savedReceiveSsl = false;
	    this.contentHash = -1L;
	    this.idHash = -1L;
	    this.recordId = -1;
	    this.uniqueId = -1L;
	    this.recordVersion = -1;
	    this.loaded = false;
	}
	
    /**
     * When removeFolders is set, first empties the folders found through the store entry for
     * uniqueId, then deletes the index store and then the main store. An exception while removing
     * folders stops it before either store is deleted.
     */
    public final void deleteRecords(final AppController appController, final boolean removeFolders) throws IOException,
	    StorageException {
	    if (removeFolders) {
	    	final FolderList folderList = new FolderList(
    			appController.store.getEntryIdByKey(this.uniqueId), appController.store
    		);
	    	folderList.removeAllInFolder(appController);
	    }
	    this.storage = RecordStores.open(
		    "midlet-rms://acc_" + this.getStorageKey() + "_idx");
	    this.storage.delete();
	    this.storage = RecordStores.open("midlet-rms://acc_" + this.getStorageKey());
	    this.storage.delete();
	}
	
    /**
     * Both store names, "acc_<key>" and "acc_<key>_idx", use this hex form of recordId.
     */
    public final String getStorageKey() {
	    return toHexId(this.recordId);
	}
	
    /**
     * Reads the hex text between the first '_' and the next '_' or the end. "acc_0000001A_idx"
     * gives "0000001A", which is 26. A name without '_' or with non-hex text gives -1, as does
     * FFFFFFFF, which overflows parseInt.
     */
    public static final int parseRecordId(final String s) {
	    int recordId = -1;
	    final int start;
	    if ((start = s.indexOf('_', 0)) > -1) {
	    	int end;
	    	if ((end = s.indexOf('_', start + 1)) == -1) {
	    		end = s.length();
	    	}
	    	final String hex = s.substring(start + 1, end);
	    	try {
			    recordId = Integer.parseInt(hex, 16);
			} catch (NumberFormatException ex) {
				recordId = -1;
			}
	    }
	    return recordId;
	}
	
    /**
     * The first term grows by four bytes for every three of sizeLimit KB. With sizeLimit 100:
     * 102400/3 is 34133 in integer division, plus 1 is 34134, times 4 is 136536. The second term
     * adds 10240 for each whole multiple of the maximum message size in sizeLimit.
     */
    public final long estimateStorageSize() {
	    return (this.sizeLimit * 1024 / 3 + 1) * 4 + 10240 * (this.sizeLimit / SettingsStore.getMaxMessageSizeKb());
	}
	
    /**
     * Uppercase hex, padded on the left with '0' by AppUtils.padLeft to width 8. 26 gives "1A"
     * before padding, and -1 gives "FFFFFFFF", already eight digits.
     */
    public static String toHexId(final int n) {
	    String s = null;
	    return s = AppUtils.padLeft(8, '0', Integer.toHexString(n).toUpperCase());
	}
	
    /**
     * Protocol selects which saved set receives the live receive fields; any other protocol value
     * copies nothing. Only the protocol-1 set keeps retrieveAll.
     */
    public final void backupState() {
	    if (this.protocol == 0) {
		this.savedReceiveAddress = this.receiveAddress;
		this.savedReceiveAuthName = this.receiveAuthName;
		this.savedReceiveAuthSecret = this.receiveAuthSecret;
		this.savedReceivePort = this.receivePort;
		this.savedReceiveAuthType = this.receiveAuthType;
		this.savedReceiveSecure = this.receiveSecure;
		this.savedReceiveSsl = this.receiveSsl;
	    } else if (this.protocol == 1) {
		this.savedSendAddress = this.receiveAddress;
		this.savedSendPort = this.receivePort;
		this.savedSendAuthName = this.receiveAuthName;
		this.savedSendAuthSecret = this.receiveAuthSecret;
		this.savedSendAuthType = this.receiveAuthType;
		this.savedRetrieveAll = this.retrieveAll;
		this.savedSendSecure = this.receiveSecure;
		this.savedSendSsl = this.receiveSsl;
	    }
	}
	
    /**
     * Inverse of backupState. It runs after a main-record load so the live receive fields match
     * the stored protocol, because the main record holds only the saved sets.
     */
    private void restoreState() {
	    if (this.protocol == 0) {
		this.receiveAddress = this.savedReceiveAddress;
		this.receiveAuthName = this.savedReceiveAuthName;
		this.receiveAuthSecret = this.savedReceiveAuthSecret;
		this.receivePort = this.savedReceivePort;
		this.receiveAuthType = this.savedReceiveAuthType;
		this.receiveSecure = this.savedReceiveSecure;
		this.receiveSsl = this.savedReceiveSsl;
	    } else if (this.protocol == 1) {
		this.receiveAddress = this.savedSendAddress;
		this.receivePort = this.savedSendPort;
		this.receiveAuthName = this.savedSendAuthName;
		this.receiveAuthSecret = this.savedSendAuthSecret;
		this.receiveAuthType = this.savedSendAuthType;
		this.retrieveAll = this.savedRetrieveAll;
		this.receiveSecure = this.savedSendSecure;
		this.receiveSsl = this.savedSendSsl;
	    }
	}
	
    /**
     * Falls back to emailAddress only when displayName is empty and emailAddress is non-empty;
     * otherwise displayName is returned as it is.
     */
    public final String getDisplayName() {
	    final boolean nameEmpty = this.displayName != null && this.displayName.length() == 0;
	    final boolean addressEmpty = this.emailAddress != null && this.emailAddress.length() == 0;
	    String displayName = this.displayName;
	    if (nameEmpty && !addressEmpty) {
	    	displayName = this.emailAddress;
	    }
	    return displayName;
	}

    /**
     * Takes the part before '@', turns dots into spaces and uppercases the first character and
     * each one after a space. "john.smith@host" becomes "John Smith". Text without '@' gives "".
     */
    public static String nameFromAddress(String s) {
	    String result = "";
	    final int index;
	    if ((index = s.indexOf("@")) > -1) {
	    	final String localPart = s.substring(0, index);
	    	s = localPart.replace('.', ' ');
	    	final StringBuffer sb = new StringBuffer(s);
	    	int i = 0;
	    	while (i < sb.length()) {
	    		if (i == 0) {
	    			final char first = sb.charAt(i);
	    			sb.deleteCharAt(i);
	    			sb.insert(i, Character.toUpperCase(first));
	    		}
	    		char c;
	    		// After a space, the next character is uppercased and skipped over with i += 2; a
	    		// trailing space has nothing after it, so only i moves.
	    		if ((c = sb.charAt(i)) == ' '
	    			&& i + 1 < sb.length()) {
	    			final char next = sb.charAt(i + 1);
	    			sb.deleteCharAt(i + 1);
	    			sb.insert(i + 1, Character.toUpperCase(next));
	    			i += 2;
	    		}
	    		else {
	    			++i;
	    		}
	    	}
	    	result = sb.toString();
	    }
	    return result;
	}
    
    /**
     * Empty when emailAddress has no '@'.
     */
    public final String getSenderName() {
	    return nameFromAddress(this.emailAddress);
	}
	
    /**
     * Accounts that agree in display name, receive address, send address and protocol get the same
     * value. The hash is left unchanged unless sourceState is 0.
     */
    private void computeIdHash() {
	    if (this.sourceState == 0) {
		this.idHash = hashString(String.valueOf(this.displayName) + this.receiveAddress
			+ this.sendAddress + String.valueOf(this.protocol));
	    }
	}
	
    /**
     * A stored value other than -1 is returned without recomputing, so later field edits do not
     * change it.
     */
    public final long getIdHash() {
	    if (this.sourceState == 0 && this.idHash == -1L) {
	    	this.computeIdHash();
	    }
	    return this.idHash;
	}
	
    /**
     * Covers sender identity, signature, reply-to, both credential sets, ports, maxMessages and
     * retrieveAll, but not the addresses or display name that the id hash uses.
     */
    public final void computeContentHash() {
	    if (this.sourceState == 0) {
		this.contentHash = hashString(String.valueOf(this.fromName) + this.emailAddress + this.signature
			+ this.replyToAddress + String.valueOf(this.sendAuthType) + this.sendAuthName + this.sendAuthSecret
			+ String.valueOf(this.sendPort) + String.valueOf(this.maxMessages)
			+ String.valueOf(this.receiveAuthType) + this.receiveAuthName + this.receiveAuthSecret
			+ String.valueOf(this.receivePort) + String.valueOf(this.retrieveAll));
	    }
	}
	
    /**
     * The multiplier is an int, so each update wraps at 32 bits, while the hash accumulates as a
     * long. The mask keeps the low 31 bits, so the result is never negative. For "A": 63689*0 + 65
     * gives 65.
     */
    private static long hashString(final String s) {
	    long hash = 0L;
	    int multiplier = 63689;
	    final int factor = 378551;
	    for (int length = s.length(), i = 0; i < length; ++i) {
	    	hash = multiplier * hash + s.charAt(i);
	    	multiplier *= factor;
	    }
	    return hash & 0x7fffffffL;
	}
	
	/**
	 * Mode 1 reads the main record, mode 3 reads the property pairs into properties, and mode 0
	 * builds the account from system properties; any other mode does nothing except clear loaded.
	 */
	public final void load(final int mode, final String storageKey) throws StorageException, IOException {  
	    this.loaded = false;
	    switch (mode) {
		case 1:
		    this.storage = RecordStores.open("midlet-rms://acc_" + storageKey);
		    final RecordStore accountStore = this.storage;
		    this.input = null;
		    try {
		    this.input = new DataInputStream(this.storage.openInputStream());
		    String tag;
		    if ((tag = this.input.readUTF()).equals("EACT")) {
		    	// Version byte written by save; read and ignored.
		    	this.input.readByte();
		    	this.recordId = this.input.readInt();
		    	this.uniqueId = this.input.readLong();
		    	this.recordVersion = this.input.readInt();
		    	this.sourceState = this.input.readInt();
		    	this.idHash = this.input.readLong();
		    	this.contentHash = this.input.readLong();
		    	this.displayName = this.input.readUTF();
		    	this.maxMessages = this.input.readInt();
	    		this.sizeLimit = this.input.readInt();
	    		this.fromName = this.input.readUTF();
			    this.emailAddress = this.input.readUTF();
			    this.replyToAddress = this.input.readUTF();
			    this.signature = this.input.readUTF();
			    this.sendAddress = this.input.readUTF();
			    this.sendAuthName = this.input.readUTF();
			    this.sendAuthSecret = this.input.readUTF();
			    this.sendPort = this.input.readInt();
			    this.sendAuthType = this.input.readInt();
			    this.sendSecure = this.input.readBoolean();
			    this.protocol = this.input.readInt();
			    this.savedReceiveAddress = this.input.readUTF();
			    this.savedReceiveAuthName = this.input.readUTF();
			    this.savedReceiveAuthSecret = this.input.readUTF();
			    this.savedReceivePort = this.input.readInt();
			    this.savedReceiveAuthType = this.input.readInt();
			    this.savedReceiveSecure = this.input.readBoolean();
			    this.savedReceiveSsl = this.input.readBoolean();
			    this.savedSendAddress = this.input.readUTF();
			    this.savedSendAuthName = this.input.readUTF();
			    this.savedSendAuthSecret = this.input.readUTF();
			    this.savedSendPort = this.input.readInt();
			    this.savedSendAuthType = this.input.readInt();
			    this.savedSendSecure = this.input.readBoolean();
			    this.savedSendSsl = this.input.readBoolean();
			    this.savedRetrieveAll = this.input.readBoolean();
			    this.keepCopies = this.input.readBoolean();
			    this.syncEnabled = this.input.readBoolean();
			    // Set only after the last field is read, so a stream that ends early leaves loaded
			    // false.
			    this.loaded = true;
			    this.input.close();
			    this.storage = null;
			    // Copies the saved set for the just-read protocol into the live receive fields.
			    this.restoreState();
			    break;
		    }
		    // A wrong tag throws instead of reading fields, leaving the defaults in place.
		    this.input.close();
		    this.storage = null;
		    throw new IOException(Messages.get(32));
		    } finally {
		    	// Runs on both the break and the throw; storage is already null on those paths, so
		    	// only the store release happens here.
		    	this.closeStorage(accountStore);
		    }
		case 3:
		    this.storage = RecordStores.open("midlet-rms://acc_" + storageKey + "_idx");
		    final RecordStore indexStore = this.storage;
		    this.input = null;
		    try {
		    this.input = new DataInputStream(this.storage.openInputStream());
		    if (this.input.readUTF().equals("EAID")) {
		    	this.input.readByte();
		    	// count is the number of strings, which save writes as the vector size, so each
		    	// pass reads one pair and adds 2.
		    	for (int count = this.input.readInt(), i = 0; i < count; i += 2) {
		    		final String name = this.input.readUTF();
		    		final String value = this.input.readUTF();
		    		this.properties.addElement(name);
		    		this.properties.addElement(value);
		    	}
		    	this.input.close();
		    	this.storage = null;
		    	break;
		    }
		    this.input.close();
		    this.storage = null;
		    throw new IOException(Messages.get(32));
		    } finally {
		    	this.closeStorage(indexStore);
		    }
		// The send settings are parsed first and the receive settings second; both write into this
		// same object.
		case 0:
		    final String sendSettings = System.getProperty("com.nokia.mid.settings.email-send-protocol");
		    final String receiveSettings = System.getProperty("com.nokia.mid.settings.email-receive-protocol");
		    if (sendSettings != null && sendSettings.length() > 0) {
		    	this.parseSettings(sendSettings, true);
		    }
		    // Keeps the name from the send settings so the receive settings cannot replace it; the
		    // receive name is used only when the send one is empty.
		    final String displayName = this.displayName;
		    if (receiveSettings != null && receiveSettings.length() > 0) {
		    	this.parseSettings(receiveSettings, false);
		    }
		    if (displayName != null && displayName.length() > 0) {
		    	this.displayName = displayName;
		    }
		    if (this.displayName == null || this.displayName != null && this.displayName.length() == 0) {
		    	this.displayName = Messages.get(295);
		    }
		    // With SSL allowed, port 465 turns on sendSecure, and 995 for protocol 0 or 993 for
		    // protocol 1 turns on receiveSsl.
		    if (SettingsStore.isSslAllowed()) {
		    	if (this.sendPort == 465) {
		    		this.sendSecure = true;
		    	}
		    	if (this.protocol == 0 && this.receivePort == 995 || this.protocol == 1
		    		&& this.receivePort == 993) {
		    		this.receiveSsl = true;
		    	}
		    }
		    if (this.protocol == 1) {
		    	this.receiveAuthType = 0;
		    }
		    // The saved set is filled before the id hash, so a later save mode 1 keeps these
		    // parsed receive values.
		    this.backupState();
		    this.idHash = this.getIdHash();
		    break;
	    }
	}
	
    /**
     * Whether closing input fails or not, storage is cleared and the store released in the finally
     * block.
     */
    private void closeStorage(final RecordStore store) throws IOException, StorageException {
	    try {
	    	if (this.storage != null && this.input != null) {
	    		this.input.close();
	    	}
	    } finally {
	    	this.storage = null;
	    	RecordStores.release(store);
	    }
	}
	
    /**
     * Modes match load: 1 writes the main record and 3 the index record; any other mode returns
     * without opening anything.
     */
    public final void save(int mode, final String storageKey) throws IOException, StorageException {
	    RecordStore store = null;
	    DataOutputStream out = null;
	    switch (mode) {
		case 1:
		    store = RecordStores.open("midlet-rms://acc_" + storageKey);
		    out = new DataOutputStream(store.openOutputStream());
		    out.writeUTF("EACT");
		    // Version byte, skipped by load. The write order below must match load's read order
		    // field for field.
		    out.writeByte(1);
		    out.writeInt(this.recordId);
		    out.writeLong(this.uniqueId);
		    out.writeInt(this.recordVersion);
		    out.writeInt(this.sourceState);
		    out.writeLong(this.idHash);
		    out.writeLong(this.contentHash);
		    out.writeUTF(this.displayName);
		    out.writeInt(this.maxMessages);
		    out.writeInt(this.sizeLimit);
		    out.writeUTF(this.fromName);
		    out.writeUTF(this.emailAddress);
		    out.writeUTF(this.replyToAddress);
		    out.writeUTF(this.signature);
		    out.writeUTF(this.sendAddress);
		    out.writeUTF(this.sendAuthName);
		    out.writeUTF(this.sendAuthSecret);
		    out.writeInt(this.sendPort);
		    out.writeInt(this.sendAuthType);
		    out.writeBoolean(this.sendSecure);
		    out.writeInt(this.protocol);
		    // Saved sets are written instead of the live receive fields, so backupState must run
		    // after receive settings are edited or the edits are lost on the next load.
		    out.writeUTF(this.savedReceiveAddress);
		    out.writeUTF(this.savedReceiveAuthName);
		    out.writeUTF(this.savedReceiveAuthSecret);
		    out.writeInt(this.savedReceivePort);
		    out.writeInt(this.savedReceiveAuthType);
		    out.writeBoolean(this.savedReceiveSecure);
		    out.writeBoolean(this.savedReceiveSsl);
		    out.writeUTF(this.savedSendAddress);
		    out.writeUTF(this.savedSendAuthName);
		    out.writeUTF(this.savedSendAuthSecret);
		    out.writeInt(this.savedSendPort);
		    out.writeInt(this.savedSendAuthType);
		    out.writeBoolean(this.savedSendSecure);
		    out.writeBoolean(this.savedSendSsl);
		    out.writeBoolean(this.savedRetrieveAll);
		    out.writeBoolean(this.keepCopies);
		    out.writeBoolean(this.syncEnabled);
		    break;
		case 3:
		    store = RecordStores.open("midlet-rms://acc_" + storageKey + "_idx");
		    out = new DataOutputStream(store.openOutputStream());
		    out.writeUTF("EAID");
		    out.writeByte(1);
		    // pendingProperties must hold alternating name/value strings, since each pass reads
		    // elements i and i + 1.
		    final int size = this.pendingProperties.size();
		    out.writeInt(size);
		    for (int i = 0; i < size; i += 2) {
		    	final String name = (String) this.pendingProperties.elementAt(i);
		    	final String value = (String) this.pendingProperties.elementAt(i + 1);
		    	out.writeUTF(name);
		    	out.writeUTF(value);
		    }
		    this.pendingProperties = null;
		    break;
		default:
		    return;
	    }
	    out.close();
	    RecordStores.release(store);
	}
	
    // Parses a "KEY=value;KEY=value" settings string; backslash escapes the following character.
    private void parseSettings(final String s, final boolean isSend) {
	    this.sourceState = 0;
	    // States: 0 skips separators before a key, 1 scans the key up to '=', and 2 scans the
	    // value up to an unescaped ';' or the last character.
	    int state = 0;
	    int keyStart = 0;
	    int separator = 0;
	    boolean escaped = false;
	    boolean hasEscapes = false;
	    for (int length = s.length(), i = 0; i < length; ++i) {
	    	switch (state) {
			    case 0:
				escaped = false;
				hasEscapes = false;
				switch (s.charAt(i)) {
				    // Semicolon, CR, LF and space between entries are skipped.
				    case 59:
				    case 13:
				    case 10:
				    case 32:
				    	continue;
				    default:
				    	keyStart = i;
				    	state = 1;
				    	continue;
				}
			    case 1:
				switch (s.charAt(i)) {
				    case 13:
				    case 10:
				    	// A line break before '=' drops the partial key and starts over.
				    	state = 0;
				    	continue;
				    case 61:
				    	separator = i;
				    	state = 2;
				    	continue;
				    default:
				    	continue;
				}
			    case 2:
		    		final char ch = s.charAt(i);
		    		// A plain ';' or the last character ends the entry. The key is trimmed and
		    		// uppercased, so keys match without regard to case.
		    		if (!escaped && ch == ';' || i == length - 1) {
		    			if (keyStart <= length && separator <= length) {
		    				final String key = s.substring(keyStart, separator).trim().toUpperCase();
		    				int valueEnd = i;
		    				// The last character stays in the value unless it is a line break or a
		    				// plain ';', and an escaped ';' at the end stays too. For "NAME=ab",
		    				// valueEnd moves past 'b' to give "ab".
		    				if (i == length - 1 && ch != '\n' && ch != '\r' && ch != ';'
		    					|| ch == ';' && escaped) {
		    					++valueEnd;
		    				}
		    				String value = s.substring(separator + 1, valueEnd).trim();
		    				if (ch == '\\' && !hasEscapes) {
		    					hasEscapes = true;
		    				}
		    				// Each backslash is dropped and the following character kept, so
		    				// "x\;y" becomes "x;y". A lone trailing backslash is simply removed.
		    				if (hasEscapes) {
		    					final StringBuffer sb = new StringBuffer();
		    					for (int j = 0; j < value.length(); ++j) {
		    						final char c;
		    						if ((c = value.charAt(j)) != '\\') {
		    							sb.append(c);
		    						}
		    						else if (value.length() > j + 1) {
		    							sb.append(value.charAt(j + 1));
		    							++j;
		    						}
		    					}
		    					value = sb.toString();
		    					System.gc();
		    				}
		    				// Limits are applied before the FROM value is split, so name and
		    				// address share its 400 characters; other values are cut at 80.
		    				if (key.equals("APPLICATION/SIGNATURE")
		    						|| key.equals("APPLICATION/FROM")) {
		    					if (value.length() > 400) {
		    						value = value.substring(0, 400);
		    					}
		    				}
		    				else if (value.length() > 80) {
		    					value = value.substring(0, 80);
		    				}
		    				// "110" selects protocol 0 and "143" protocol 1; "25" only marks the
		    				// account loaded. Any other value sets nothing.
		    				if (key.equals("APPLICATION/APPID")) {
		    					if (value.equals("110")) {
		    						this.loaded = true;
		    						this.protocol = 0;
		    					}
		    					else if (value.equals("143")) {
		    						this.loaded = true;
		    						this.protocol = 1;
		    					}
		    					else if (value.equals("25")) {
		    						this.loaded = true;
		    					}
		    				}
		    				else if (key.equals("APPLICATION/NAME")) {
		    					this.displayName = value;
		    				}
		    				else if (key.equals("APPAUTH/AAUTHNAME")) {
		    					if (isSend) {
		    						this.sendAuthName = value;
		    					}
		    					else {
		    						this.receiveAuthName = value;
		    					}
		    				}
		    				else if (key.equals("APPAUTH/AAUTHSECRET")) {
		    					if (isSend) {
		    						this.sendAuthSecret = value;
		    					}
		    					else {
		    						this.receiveAuthSecret = value;
		    					}
		    				}
		    				else if (key.equals("APPADDR/ADDR")) {
		    					if (isSend) {
		    						this.sendAddress = value;
		    					}
		    					else {
		    						this.receiveAddress = value;
		    					}
		    				}
		    				else if (key.equals("PORT/PORTNBR")) {
		    					if (isSend) {
		    						this.sendPort = AppUtils.parseIntOrDefault(value, 25);
		    					}
		    					else {
		    						// The fallback follows the protocol parsed so far, so APPID
		    						// must come earlier in the string to make a bad port default
		    						// to 143.
		    						this.receivePort = AppUtils.parseIntOrDefault(value,
		    								(this.protocol == 1) ? 143 : 110);
		    					}
		    				}
		    				else if (key.equals("APPLICATION/MAIL-TO-RETRIEVE")
		    						|| key.equals("APPLICATION/MTR")) {
		    					// Unparseable values become 30. Negative values become 1 and
		    					// values above 99 become 99, while 0 stays 0.
		    					this.maxMessages = AppUtils.parseIntOrDefault(value, 30);
		    					if (this.maxMessages < 0) {
		    						this.maxMessages = 1;
		    					}
		    					else if (this.maxMessages > 99) {
		    						this.maxMessages = 99;
		    					}
		    				}
		    				else if (key.equals("APPLICATION/FROM")) {
		    					final String[] nameAndUrl = AppUtils.parseNameAndUrl(value);
		    					this.fromName = nameAndUrl[0];
		    					this.emailAddress = nameAndUrl[1];
		    				}
		    				else if (key.equals("APPLICATION/REPLY-TO-ADDRESS")
		    						|| key.equals("APPLICATION/RT-ADDR")) {
		    					this.replyToAddress = value;
		    				}
		    				else if (key.equals("APPLICATION/RETRIEVE-METHOD")
		    						|| key.equals("APPLICATION/RM")) {
		    					// Any value except exactly "LATEST", including an empty one, turns
		    					// retrieveAll on.
		    					this.retrieveAll = !value.equals("LATEST");
		    				}
		    				else if (key.equals("APPAUTH/AAUTHTYPE")) {
		    					// An empty value keeps the current auth type instead of resetting
		    					// it.
		    					if (value.length() > 0) {
		    						final int authType = AppUtils.parseIntOrDefault(value, 0);
		    						if (isSend) {
		    							this.sendAuthType = authType;
		    						}
		    						else {
		    							this.receiveAuthType = authType;
		    						}
		    					}
		    				}
		    				else if (key.equals("APPLICATION/SIGNATURE")) {
		    					this.signature = "";
		    					if (value != null && value.length() > 0) {
		    						this.signature = value;
		    					}
		    				}
		    			}
		    			// With the entry handled, the next character begins the search for a new
		    			// key.
		    			state = 0;
		    		}
		    		// A backslash marks the next character as escaped and turns on unescaping for
		    		// the current value.
		    		if (ch == '\\') {
		    			escaped = (hasEscapes = true);
		    			continue;
		    		}
		    		escaped = false;
		    		continue;
	    	}
	    }
	}
	
	public final boolean isEmailAddressEmpty() {
	    return this.emailAddress.length() <= 0;
	}
	
	public final boolean isReceiveAuthNameEmpty() {
	    return this.receiveAuthName.length() <= 0;
	}
	
	public final boolean isSendAuthNameMissing() {
	    return this.sendAuthType != 0 && this.sendAuthName.length() <= 0;
	}
	
	/**
	 * Needs an email address and a receive user name, plus a send user name whenever send
	 * authentication is not 0.
	 */
	public final boolean isReady() {
	    return !this.isEmailAddressEmpty() && !this.isReceiveAuthNameEmpty() && !this.isSendAuthNameMissing();
	}
	
	/**
	 * Depends on loaded, so an account from defaults alone is never configured even if its
	 * addresses are filled in.
	 */
	public final boolean isConfigured() {
	    return this.loaded && this.receiveAddress.length() > 0 && this.sendAddress.length() > 0
	    	&& this.displayName.length() > 0;
	}
	
	/**
	 * Linear scan of the settings store's pending keys for this account's id hash; a null or empty
	 * list gives false.
	 */
	public static boolean isInAccountList(final MailAccount mailAccount, final SettingsStore settingsStore) {
	    boolean b = false;
	    final long idHash = mailAccount.getIdHash();
	    Vector<Long> pendingKeys;
	    int n;
	    if ((pendingKeys = settingsStore.pendingKeys) != null && pendingKeys.size() > 0) {
	    	for (n = 0; n < pendingKeys.size(); ++n) {
	    		if (pendingKeys.elementAt(n).longValue() == idHash) {
	    			b = true;
	    			break;
	    		}
		    }
	    }
	    return b;
	}
	
	/**
	 * Reads the main record named from n in hex; a missing or wrongly tagged record propagates as
	 * an exception.
	 */
	public static MailAccount loadAccount(final int n) throws IOException, StorageException {
	    final MailAccount mailAccount = new MailAccount();
	    mailAccount.load(1, toHexId(n));
	    return mailAccount;
    }
	
	/**
	 * Maps the position n to a record id through the settings store before loading.
	 */
	public static MailAccount loadAccountAt(final int n, final SettingsStore settingsStore) throws IOException, StorageException {
	    return loadAccount(settingsStore.getFolderId(n));
	}
	
    public final String getDomain() {
	    String domain = "";
	    final int index;
	    if ((index = this.emailAddress.indexOf("@")) > -1) {
	    	domain = "." + this.emailAddress.substring(index + 1, this.emailAddress.length());
	    }
	    return domain;
	}
	
    public final String getLocalPart() {
	    String localPart = "";
	    final int index;
	    if ((index = this.emailAddress.indexOf("@")) > -1) {
	    	localPart = this.emailAddress.substring(0, index);
	    }
	    return localPart;
	}
	
    /**
     * The vector must alternate names and values; save mode 3 writes it to the index store and
     * then clears the field.
     */
    public final void setPendingProperties(final Vector vector) throws IOException, StorageException {
	    this.pendingProperties = vector;
	    this.save(3, this.getStorageKey());
	    System.gc();
	}
	
    /**
     * Any exception is swallowed, so the caller gets whatever pairs were read before the failure,
     * possibly none.
     */
    public final Vector getProperties() {
	    this.properties = new Vector< String>();
	    try {
		    this.load(3, this.getStorageKey());
		    return this.properties;
		} catch (Exception ex) {
		    return this.properties;
		} finally {
		    this.input = null;
		    this.storage = null;
		}
	}
	
    public final void loadProperties(final String s) {
	    final Vector<String> pendingProperties = new Vector<String>();
	    try {
		    this.storage = RecordStores.open("midlet-rms://acc_" + s + "_idx");
		    // Save mode 3 writes a header of 6 bytes for the writeUTF of a four-letter tag, 1
		    // version byte and 4 count bytes, 11 in total, which the read below passes over.
		    this.input = new DataInputStream(this.storage.openInputStream());
		    // Skips a fixed 11-byte prefix before reading pairs.
		    this.input.read(new byte[11]);
		    // The end-of-stream exception from readUTF is the normal way out of the loop; it is
		    // swallowed below like any other failure, keeping the pairs read so far.
		    try
		    {
				try
				{
					// Reads name/value pairs until the end of the stream
					while (true)
					{
						final String name = this.input.readUTF();
						final String value = this.input.readUTF();
						pendingProperties.addElement(name);
						pendingProperties.addElement(value);
					}
				}
				finally
				{
					try
					{
						this.input.close();
					}
					catch (Exception ignored)
					{
						// ignored
					}
					finally
					{
						this.input = null;
					}
					// Store release runs in this finally block even when closing input fails.
					RecordStores.release(this.storage);
					this.storage = null;
				}
		    }
		    catch (Exception ignored) {// ignored
		    }
	    }
	    catch (Exception ignored)
	    {
	    	// ignored
	    }
	    // Assigned even when the store could not be opened, in which case the vector is empty.
	    this.pendingProperties = pendingProperties;
	}
}
