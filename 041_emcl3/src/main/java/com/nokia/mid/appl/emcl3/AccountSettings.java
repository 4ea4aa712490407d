package com.nokia.mid.appl.emcl3;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

// this class manages settings for an account
public final class AccountSettings {

	public static boolean useDefaults = true;

	public static boolean verbose = false;

	// encodings supported
	public static final String[] ENCODINGS = { "7Bit", "Quoted-Printable", "Base64", "8Bit", "Binary" };

	public byte storeKind = -1;

	// record store name, derived from receive host and user name
	public String protocolName = "null";

	// application name
	public String appName = "";

	// true if pop3, false if imap
	public boolean isPop3 = true;

	public String displayName = "";

	public String address = "";

	public String replyTo = "";

	// receive host and user name
	public String receiveHost = "";

	public boolean receiveAuth;

	public String receiveUser = "";

	public String receivePassword = "";

	public int receivePort = 110;

	public boolean useSsl = false;

	public int fetchLimit = 30;

	// send host and user name
	public String sendAddress = "";

	public boolean sendAuth;

	public String sendUser = "";

	public String sendPassword = "";

	public int sendPort = 25;

	public boolean signatureSet = false;

	public String signature = "";

	public boolean retrieveAll = false;

	public boolean secure = false;

	// true: retrieval deletes the retrieved mail on the server (Options shows "Copies: Off")
	public boolean keepCopies = false;

	public boolean enabled = true;

	// connection and storage options, off unless set
	public boolean threadedRead, pipelined, keepAlive, noDelay, pushEnabled, stateSaved, separateText;

	// data is loaded only when needed
	private boolean loaded;

	// must be set for the stored ssl flag to take effect
	public static boolean writable = false;

	// record store for account
	private RecordStore store;

	// prefix on record store names
	private static String storePrefix = "a";

	// default contructor
	public AccountSettings() {
		storeKind = 2;
		loaded = false;
	}

	// loads mail account settings from the device's email settings
	public static final AccountSettings load( AccountSettings settings, boolean send ) {
		String setting = null;
		if ( send ) {
			setting = System.getProperty( "com.nokia.mid.settings.email-send-protocol" );
		} else {
			setting = System.getProperty( "com.nokia.mid.settings.email-receive-protocol" );
		}
		if ( ( setting != null ) && ( setting.length() > 0 ) ) {
			parseHeaderLine( settings, setting, send );
		}
		// Secure ports replace only the plain defaults, so an explicit port from the device
		// settings stays. POP3 110 becomes 995, IMAP 143 becomes 993 and send port 25 becomes 465.
		if ( settings.useSsl ) {
			if ( !send ) {
				if ( settings.isPop3 && ( settings.receivePort == 110 ) ) {
					settings.receivePort = 995;
				} else if ( !settings.isPop3 && ( settings.receivePort == 143 ) ) {
					settings.receivePort = 993;
				}
			} else if ( settings.sendPort == 25 ) {
				settings.sendPort = 465;
			}
		}
		// The store name comes from the receive host and user, the same key ensureStore uses, so
		// read and write reach one store.
		settings.protocolName = MailUtils.checksumOf( settings.receiveHost, settings.receiveUser );
		return settings;
	}

	// this will load account settings from record data (if there is any), only once
	public final void read() {
		// loaded is set even when reading fails, so a failed read is not retried and the defaults
		// stay.
		if ( !loaded ) {
			try {
				openStore( protocolName );
				// if there are not enough records we will just return with defaults
				if ( store.getNumRecords() > 1 ) {
					// Record 2 holds an int mail count followed by the ssl, secure and keep-copies
					// flags, in the order write produces them (a record of two flags keeps copies).
					int size = store.getRecord( 2, MailUtils.dataBuffer, 0 );
					MailUtils.dataInput.reset();
					MailUtils.dataInput.readInt(); // number of mails, not needed
					useSsl = MailUtils.dataInput.readBoolean();
					// A stored ssl flag survives only while the static writable flag is true.
					// Otherwise useSsl ends up false.
					useSsl &= writable;
					secure = MailUtils.dataInput.readBoolean();
					keepCopies = size > 6 && MailUtils.dataInput.readBoolean();
					MailUtils.dataInput.reset();
				}
			} catch ( Exception ex ) {
				// keep defaults if stored settings can't be read
			} finally {
				closeStore();
			}
			loaded = true;
		}
	}

	// writes this account's ssl, secure and keep-copies flags to data store
	public final void write() {
		try {
			ensureStore();
			// Output goes through the shared MailUtils buffer, so it is rewound before the record
			// is built. This layout must match what read expects.
			MailUtils.responseStream.reset();
			// one int dummy field that is to contain number of mails stored
			MailUtils.dataOutput.writeInt( 0 );
			MailUtils.dataOutput.writeBoolean( useSsl );
			MailUtils.dataOutput.writeBoolean( secure );
			MailUtils.dataOutput.writeBoolean( keepCopies );
			// write new data structure into store
			if ( store.getNumRecords() > 1 ) {
				store.setRecord( 2, MailUtils.dataBuffer, 0, MailUtils.responseStream.getBufferedCount() );
			} else {
				store.addRecord( MailUtils.dataBuffer, 0, MailUtils.responseStream.getBufferedCount() );
			}
		} catch ( Exception ex ) {
			return;
		} finally {
			closeStore();
		}
	}

	// sets one setting into this client to correct place
	private static void parseSetting( final AccountSettings settings, String name, String value, boolean outgoing ) {
		try {
			// react for only known settings and ignore all else
			if ( name.equals( "APPLICATION/APPID" ) ) {
				// Only 110 and 143 switch the protocol. Any other id leaves isPop3 as it was.
				if ( value.equals( "110" ) ) {
					settings.isPop3 = true;
				} else if ( value.equals( "143" ) ) {
					settings.isPop3 = false;
				}
			} else if ( name.equals( "APPLICATION/NAME" ) ) {
				settings.appName = value;
			} else if ( name.equals( "APPAUTH/AAUTHNAME" ) ) { // account name
				if ( outgoing ) {
					settings.sendUser = value;
				} else {
					settings.receiveUser = value;
				}
			} else if ( name.equals( "APPAUTH/AAUTHSECRET" ) ) { // account password
				if ( outgoing ) {
					settings.sendPassword = value;
				} else {
					settings.receivePassword = value;
				}
			} else if ( name.equals( "APPADDR/ADDR" ) ) { // host or url
				if ( outgoing ) {
					settings.sendAddress = value;
				} else {
					settings.receiveHost = value;
				}
			} else if ( name.equals( "PORT/PORTNBR" ) ) { // port number
				try {
					if ( outgoing ) {
						settings.sendPort = Integer.parseInt( value );
					} else {
						settings.receivePort = Integer.parseInt( value );
					}
				} catch ( Exception e ) {
					// keep default if value is invalid
				}
			} else if ( name.equals( "APPLICATION/MAIL-TO-RETRIEVE" ) || name.equals( "APPLICATION/MTR" ) ) {
				try {
					settings.fetchLimit = Integer.parseInt( value );
					// A negative limit becomes 1 and anything over 100 becomes 100. Zero is kept.
					if ( settings.fetchLimit < 0 ) {
						settings.fetchLimit = 1;
					}
					if ( settings.fetchLimit > 100 ) { // 100 is max fetch limit
						settings.fetchLimit = 100;
					}
				} catch ( Exception e ) {
					// keep default if value is invalid
				}
			} else if ( name.equals( "APPLICATION/FROM" ) ) { // sender name and address
				parseAddress( settings, value );
			} else if ( name.equals( "APPLICATION/REPLY-TO-ADDRESS" ) || name.equals( "APPLICATION/RT-ADDR" ) ) { // reply to address
				settings.replyTo = value;
			} else if ( name.equals( "APPLICATION/RETRIEVE-METHOD" ) || name.equals( "APPLICATION/RM" ) ) { // retrieve method
				// The comparison is case-sensitive, so only exactly "LATEST" turns retrieveAll
				// off.
				settings.retrieveAll = !value.equals( "LATEST" );
			} else if ( name.equals( "APPAUTH/AAUTHTYPE" ) ) { // authentication type
				// Any non-empty type turns authentication on. Nothing here turns it off again.
				if ( value.length() > 0 ) {
					if ( outgoing ) {
						settings.sendAuth = true;
					} else {
						settings.receiveAuth = true;
					}
				}
			} else if ( name.equals( "APPLICATION/SIGNATURE" ) ) {
				settings.signature = "";
				if ( ( value != null ) && ( value.length() > 0 ) ) {
					settings.signature = value;
				}
				settings.signatureSet = true;
			}
		} catch ( Exception e ) {
			return;
		}
	}

	// this will parse display name and address
	public static final void parseAddress( AccountSettings settings, final String value ) {
		// there are two generic fields - name and name <address>
		int quoteStart = -1;
		int addressStart = -1;
		int mode = 0;
		// Modes are 0 before any token, 1 inside quotes, 2 after the closing quote and 3 inside
		// angle brackets. For "Box <x@y>" the '<' sits at index 4, giving address "x@y" and
		// display name "Box".
		for ( int i = 0; i < value.length( ); i++ ) {
			switch ( mode ) {
				case 0: {
					if ( value.charAt( i ) == '"' ) {
						mode = 1;
						quoteStart = i;
					} else if ( value.charAt( i ) == '<' ) {
						addressStart = i;
						mode = 3;
					}
					break;
				}
				case 1: {
					if ( value.charAt( i ) == '"' ) {
						mode = 2;
						if ( ( quoteStart + 1 < value.length( ) ) && ( quoteStart >= 0 ) ) {
							quoteStart++;
							settings.displayName = value.substring( quoteStart, i );
						}
					}
					break;
				}
				case 2: {
					if ( value.charAt( i ) == '<' ) {
						mode = 3;
						addressStart = i;
					}
					break;
				}
				case 3: {
					if ( value.charAt( i ) == '>' ) {
						if ( ( addressStart + 1 < value.length( ) ) && ( addressStart >= 0 ) ) {
							addressStart++;
							settings.address = value.substring( addressStart, i );
						}
						// A display name before an unquoted '<' is taken only when the '<' is at
						// index 2 or later.
						if ( ( quoteStart == -1 ) && ( addressStart - 1 > 1 ) ) {
							settings.displayName = value.substring( 0, addressStart - 1 ).trim( );
						}
					}
					break;
				}
			}
		}
		// just address name
		if ( ( quoteStart == -1 ) && ( addressStart == -1 ) ) {
			settings.address = value;
		}
	}

	// parses name=value pairs from email account properties
	private static void parseHeaderLine( AccountSettings settings, String parseBuffer, boolean outbound ) {
		int mode = 0;
		int nameStart = 0;
		int valueStart = 0;
		int lineLength = parseBuffer.length( );
		boolean valueIsQuoted = false;
		boolean valueHasQuotedPairs = false;
		// Input is name=value pairs split by ';' or line ends, e.g.
		// "PORT/PORTNBR=995;APPLICATION/APPID=143". A backslash escapes the next character, so
		// "\;" does not end a value.
		for ( int mIndex = 0; mIndex < lineLength; mIndex++ ) {
			switch ( mode ) {
				case 0: { // searching next name token start position
					nameStart = mIndex;
					valueHasQuotedPairs = false;
					valueIsQuoted = false;
					// seek beginning of token characters
					switch ( parseBuffer.charAt( mIndex ) ) {
						case ' ':
						case '\n':
						case '\r':
						case ';': {
							continue;
						}
					}
					mode = 1;
					break;
				}
				case 1: { // looking for end of name and taking it
					switch ( parseBuffer.charAt( mIndex ) ) {
						case '\n':
						// A line end before any '=' drops the partial name.
						case '\r': { // end of line reached, start looking for name
							mode = 0;
							break;
						}
						case '=': { // end of name reached, start looking for value
							valueStart = mIndex;
							mode = 2;
							break;
						}
					}
					break;
				}
				case 2: { // looking for end of value and taking it
					char c = parseBuffer.charAt( mIndex );
					// A value ends at an unescaped ';' or at the last character of the input.
					if ( ( ( valueIsQuoted == false ) && ( c == ';' ) ) || ( mIndex == lineLength - 1 ) ) {
						if ( ( nameStart <= lineLength ) && ( valueStart <= lineLength ) ) {
							// Names are trimmed and upper-cased, so the matching in parseSetting
							// ignores case.
							String attribute = parseBuffer.substring( nameStart, valueStart ).trim( ).toUpperCase( );
							int endIndex = mIndex;
							// At the end of input the last character belongs to the value unless
							// it is a line end or ';'. An escaped ';' at the very end is also
							// kept.
							if ( ( ( mIndex == lineLength - 1 ) && ( c != '\n' ) && ( c != '\r' ) && ( c != ';' ) )
									|| ( ( c == ';' ) && valueIsQuoted ) ) {
								endIndex += 1;
							}
							String value = parseBuffer.substring( valueStart + 1, endIndex ).trim( );
							// if this value ends with escape character we turn on escape mode
							if ( c == '\\' ) {
								if ( valueHasQuotedPairs == false ) {
									valueHasQuotedPairs = true;
								}
							}
							if ( valueHasQuotedPairs ) {
								StringBuffer cleaned = new StringBuffer( );
								for ( int vIndex = 0; vIndex < value.length( ); vIndex++ ) {
									char vChar;
									// drop escape characters, keeping the escaped character
									if ( ( vChar = value.charAt( vIndex ) ) != '\\' ) {
										cleaned.append( vChar );
									} else if ( value.length( ) > ( vIndex + 1 ) ) {
										cleaned.append( value.charAt( vIndex + 1 ) );
										vIndex += 1;
									}
								}
								value = cleaned.toString( );
								System.gc( );
							}
							// These length limits apply after escape characters have been removed.
							if ( attribute.equals( "APPLICATION/SIGNATURE" ) || attribute.equals( "APPLICATION/FROM" ) ) {
								// signature and sender are cut to 400 characters
								if ( value.length( ) > 400 ) {
									value = value.substring( 0, 400 );
								}
							} else {
								// other values are cut to 80 characters
								if ( value.length( ) > 80 ) {
									value = value.substring( 0, 80 );
								}
							}
							parseSetting( settings, attribute, value, outbound );
						}
						// go back to looking for next name
						mode = 0;
					}
					if ( c == '\\' ) { // next character is escaped
						valueHasQuotedPairs = true;
						valueIsQuoted = true;
					} else {
						valueIsQuoted = false;
					}
					break;
				}
			}
		}
	}

	// ensures store is opened and has its initial records
	public final void ensureStore() throws RecordStoreException {
		// use server and user name to find mail "root"
		openStore( MailUtils.checksumOf( receiveHost, receiveUser ) );
		try {
			int limit = store.getNumRecords( );
			// A fresh store gets two records, each holding only a zero int. This makes record 1
			// (account list) and record 2 (flags) exist before any setRecord.
			if ( limit <= 0 ) {
				// initial content with dummy mail count
				MailUtils.responseStream.reset();
				MailUtils.dataOutput.writeInt( 0 ); // dummy mail count
				limit = store.getNumRecords( );
				while ( limit < 2 ) {
					store.addRecord( MailUtils.dataBuffer, 0, MailUtils.responseStream.getBufferedCount() );
					limit++;
				}
				// The store is reopened so that the store field again refers to an open store
				// after the records are added.
				closeStore( );
				openStore( MailUtils.checksumOf( receiveHost, receiveUser ) );
			}
		} catch ( Exception ex ) {
			return;
		}
	}

	// opens the record store with given name
	public final void openStore( String name ) throws RecordStoreException {
		store = RecordStore.openRecordStore( storePrefix + name, true, RecordStore.AUTHMODE_PRIVATE, false );
	}

	// closes existing store
	public final void closeStore() {
		try {
			if ( store != null ) {
				store.closeRecordStore( );
				store = null;
			}
		} catch ( Exception ex ) {
			return;
		}
	}

	// saves the list of account names: stored names that appear in the
	// keep list, followed by received names not yet in the list, last first
	public final void saveList( Vector oldList, Vector received, String[] keepList ) throws IOException, RecordStoreFullException, RecordStoreException {
		// For example, old [a, b] with keep list [b] and received [c, b] gives [b, c].
		Vector adjusted = new Vector();
		try {
			// keep only old names that are found in the keep list
			if ( oldList != null ) {
				int count = oldList.size( );
				for ( int oI = 0; oI < count; oI++ ) {
					String oName = ( String )oldList.elementAt( oI );
					boolean found = false;
					// This is a linear search from the end of keepList. Null entries never match.
					int bI = keepList.length - 1;
					while ( ( bI >= 0 ) && !found ) {
						found = ( keepList[bI] != null ) ? ( ( keepList[bI].compareTo( oName ) == 0 ) ? true : false ) : false;
						bI--;
					}
					if ( found ) {
						adjusted.addElement( oName );
					}
				}
			}
		} catch ( Exception e ) {
			// keep whatever was collected so far
		}
		// add any new names into listing
		if ( received != null ) {
			// starting from the last one received
			for ( int rI = received.size( ) - 1; rI >= 0; rI-- ) {
				// Received names are taken from the last one backwards and skipped if already
				// present.
				if ( !adjusted.contains( received.elementAt( rI ) ) ) {
					adjusted.addElement( received.elementAt( rI ) );
				}
			}
		}
		// write account names into the first store record
		ensureStore();
		try {
			MailUtils.responseStream.reset();
			int adjustedCount = adjusted.size( );
			// Record 1 layout is an int count followed by one UTF string per name, which loadList
			// reads back in the same order.
			MailUtils.dataOutput.writeInt( adjustedCount );
			for ( int i = 0; i < adjustedCount; i++ ) {
				MailUtils.dataOutput.writeUTF( ( String )adjusted.elementAt( i ) );
			}
			if ( store.getNumRecords( ) > 0 ) {
				store.setRecord( 1, MailUtils.dataBuffer, 0, MailUtils.responseStream.getBufferedCount() );
			}
		} finally {
			closeStore();
		}
	}

	// reads the list of account names from the first store record
	public final Vector loadList() throws IOException, RecordStoreFullException, RecordStoreException {
		Vector list = new Vector();
		ensureStore( );
		try {
			if ( store.getNumRecords( ) > 0 ) {
				store.getRecord( 1, MailUtils.dataBuffer, 0 );
				MailUtils.dataInput.reset( );
				int count = MailUtils.dataInput.readInt( );
				// Reading stops once MailUtils.cancelled is set. The store is closed before the
				// IOException is thrown.
				for ( int i = 0; ( i < count ) && !MailUtils.cancelled; i++ ) {
					list.addElement( MailUtils.dataInput.readUTF( ) );
				}
			}
		} finally {
			closeStore();
		}
		if ( MailUtils.cancelled ) {
			throw new IOException( ( String )null );
		}
		return list;
	}

	// removes the oldest account stores when there are more than 15
	public final void trimStores() {
		try {
			Vector existing = new Vector();
			String[] names = RecordStore.listRecordStores( );
			if ( names == null ) {
				return;
			}
			int count = names.length;
			for ( int i = 0; i < count; i++ ) {
				if ( names[i].startsWith( storePrefix ) ) {
					// This drops one leading character, which relies on storePrefix being one
					// character long.
					existing.addElement( names[i].substring( 1, names[i].length( ) ) );
				}
			}
			if ( existing.size( ) > 15 ) {
				// Trimming runs only above 15 stores and then cuts down to the 14 most recently
				// modified.
				long[] modifies = new long[count = existing.size( )];
				for ( int i = 0; i < count; i++ ) {
					// open in order to find modified date
					openStore( ( String )existing.elementAt( i ) );
					modifies[i] = store.getLastModified( );
					closeStore( );
				}
				// sort them by modified date, newest first
				for ( int i = 0; i < count; i++ ) {
					// This swap sort orders by last modified time, descending, and moves each name
					// along with its time.
					for ( int j = count - 1; j > i; j-- ) {
						if ( modifies[i] < modifies[j] ) {
							long tmp = modifies[j];
							modifies[j] = modifies[i];
							modifies[i] = tmp;
							String name = ( String )existing.elementAt( j );
							existing.setElementAt( existing.elementAt( i ), j );
							existing.setElementAt( name, i );
						}
					}
				}
				// keep the 14 newest stores and delete the rest
				for ( int i = 14; i < count; i++ ) {
					// Stores from index 14 on are the oldest after sorting.
					RecordStore.deleteRecordStore( storePrefix + ( String )existing.elementAt( i ) );
				}
			}
		} catch ( Exception e ) {
			return;
		}
	}
}
