package com.nokia.mid.appl.sa.io.email.data;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.tool.General;

import java.io.IOException;

/**
 *	Request contains the information of an email protocol request. The class and
 *	its interfaces are specific to the protocol of the fluent default plugin and
 *	other protocol plugins processing messages in the ConvBEB format. There are
 *	different constructors used to create the request from the client side by the
 *	SM application execution environment or to parse the request on the server
 *	side by the fluent server plugin.
 */
public class Request {
	
	/**
	 *	Type value of a message of no specific method that hasn't been parsed yet.
	 */
	public static final int NO_REQUEST = -1;
	
	/** 
	 *	Type id for the CreateAccount message. 
	 */
	public static final int CREATE_ACCOUNT = 0;
	
	/** 
	 *	Type id for the ChangeAccount message. 
	 */
	public static final int CHANGE_ACCOUNT = 1;
	
	/** 
	 *	Type id for the GetAccountInfo message.  
	 */
	public static final int GET_ACCOUNT_INFO = 2;
	
	/** 
	 *	Type id for the RemoveAccount message.  
	 */
	public static final int REMOVE_ACCOUNT = 3;
	
	/** 
	 *	Type id for the ClearPassword message.  
	 */
	public static final int CLEAR_PASSWORD = 4;
	
	/** 
	 *	Type id for the EditSettings message.  
	 */
	public static final int EDIT_SETTINGS = 5;
	
	/** 
	 *	Type id for the Login message.   
	 */
	public static final int LOGIN = 6;
	
	/** 
	 *	Type id for the Logout message.  
	 */
	public static final int LOGOUT = 7;
	
	/** 
	 *	Type id for the GetCapabilities message.  
	 */
	public static final int GET_CAPABILITIES = 8;
	
	/**
	 *	Type id for the GetMailboxStatus message.  
	 */
	public static final int GET_MAILBOX_STATUS = 9;
	
	/** 
	 *	Type id for the GetMessageList message. 
	 */
	public static final int GET_MESSAGE_LIST = 10;
	
	/** 
	 *	Type id for the SyncStatusNotify message.  
	 */
	public static final int SYNC_STATUS_NOTIFY = 11;
	
	/** 
	 *	Type id for the FetchMessage message. 
	 */
	public static final int FETCH_MESSAGE = 12;
	
	/** 
	 *	Type id for the SendMessage message. 
	 */
	public static final int SEND_MESSAGE = 13;
	
	/** 
	 *	Type id for the SendNotify message. 
	 */
	public static final int SEND_NOTIFY = 14;
	
	/** 
	 *	Type id for the UpdateMessage message. 
	 */
	public static final int UPDATE_MESSAGE = 15;
	
	/** 
	 *	Array of all the methods the fluent server understands. Array elements
	 *	fulfil the following convention: If this array contains an element "X" at   
	 *	the position x, the method indicated by type id x is called "X". 
	 */
	public static final String[] METHODS = new String[] {
		"CreateAccount", "ChangeAccount", "GetAccountInfo", "RemoveAccount", 
		"ClearPassword", "EditSettings", "Login", "Logout", 
		"GetCapabilities", "GetMailboxStatus", "GetMessageList", 
		"SyncStatusNotify", "FetchMessage", "SendMessage", "SendNotify", 
		"UpdateMessage" };
	
	/** 
	 *	Type contains the type id of the message, that is one of the type id 
	 *	values defined in the class. 
	 */
	private int type; 
	
	/**
	 *	Username contained in the message and the username of the account affected by the
 	 *	action. 
	 */
	private String username = null; 
	
	/**
	 *	Password contained in the message. 
	 */
	private String password = null; 
	
	/** 
	 *	Email address contained in the message and the email address of the 
	 *	account affected by the action. 
	 */
	private String emailAddress = null;
	
	/** 
	 *	Folder contained in the message and the folder affected by the action. 
	 */
	private String folder = null;
	
	/** 
	 *	Message range indicated by the message. 
	 */
	private String messageRange = null;
	
	/** 
	 *	Status contained in the message. 
	 */
	private String status = null; 
	
	/** 
	 *	Fetch request if it was included in the message. 
	 */
	private FetchRequest fetchRequest = null;
	
	/** 
	 *	Update request if it was included in the message. 
	 */
	private UpdateRequest updateRequest = null;
	
	/**
	 *	Constructs a new Request associated to given type and user name values.	Used
	 *	when a new Request is created on the client side with defined ConvBEB tag
	 *	elements.
	 *	@param aType Type of the request.
	 *	@param anUserName User name of the user the request is associated to.
	 */
	public Request(int aType, String anUserName) {
		// All other fields stay null. aType should lie in 0..15, because createConvBEBMessage uses
		// it directly as an index into METHODS.
		this.type = aType;
		this.username = anUserName;
	}
	
	/** 
	 *	Constructs a new Request containing the contents of a parsed ConvBEB 
	 *	stream. Used by the server side to create a Request from the received 
	 *	ConvBEB format message.
	 *	@param reader ConvBEBReader in the position right after the "launch_mode" 
	 *         element of the message.
	 *	@param methodValue The value of the "launch_mode" element.
	 */
	public Request(ConvBEBReader reader, String methodValue) 
		throws IOException, ConvBEBException {
			
		// get the integer method from the array
		type = General.findStringIgnoreCase(methodValue, Request.METHODS);
		// type is the position of methodValue in METHODS, so the type id constants and the METHODS
		// order must stay aligned. For example, "getcapabilities" in any letter case maps to index
		// 8, GET_CAPABILITIES. The NO_REQUEST case covers the -1 value.
		switch (type) {
			case NO_REQUEST: 
				// An unknown method stops parsing before any further element is read, so the event
				// close is never consumed.
				throw (new ConvBEBException("unknown method '" + methodValue +
											"' in the request"));
											
			// The following methods do not have additional parameters
			case Request.GET_CAPABILITIES:
				// GetCapabilities reads no parameter, so the reader goes straight on to the event
				// close.
				break;
				
			// The following methods contain an email_addr parameter
			case Request.CREATE_ACCOUNT:
			// These two methods read email_addr instead of user_name, so username stays null for
			// them.
			case Request.SEND_MESSAGE:
				emailAddress = 
					reader.readElement("email_addr").getStringValue();
				break;
				
			// The following method contains a folder parameter
			case Request.GET_MESSAGE_LIST:
			case Request.GET_MAILBOX_STATUS:
				// folder is read with getWStringValue, unlike the other string parameters.
				folder = reader.readElement(
					"folder").getWStringValue();
				break;
				
			// The following methods contain a send_status parameter
			case Request.SYNC_STATUS_NOTIFY:
				status = reader.readElement("send_status").getStringValue();
				break;
				
			// The following method contains a fetch request parameter
			case Request.FETCH_MESSAGE:
				// FetchRequest consumes mode, the mail_uid list and body_id from this same reader.
				// username stays null.
				fetchRequest = new FetchRequest(reader);
				break;
				
			// The following method contains an update request parameter
			case Request.UPDATE_MESSAGE:
				// UpdateRequest consumes operation and the whole mail_uids list. username stays
				// null.
				updateRequest = new UpdateRequest(reader);
				break;
			
			// The rest of the methods have only a user_name parameter
			default:
				// Read username element from stream
				username = reader.readElement("user_name").getStringValue();
				// This branch covers CHANGE_ACCOUNT, GET_ACCOUNT_INFO, REMOVE_ACCOUNT,
				// CLEAR_PASSWORD, EDIT_SETTINGS, LOGIN and LOGOUT. LOGIN then reads one more
				// element below, and GET_MESSAGE_LIST, handled above, also reads range there.
				break;
		}
		
		// Additional parameters of specific methods
		if (type == Request.LOGIN) {
			
			// Login contains both user name and password elements
			password = reader.readElement("password").getStringValue();
		} else if (type == Request.GET_MESSAGE_LIST) {
			
			// Get message list contains a range parameter
			messageRange = reader.readElement("range").getStringValue();
		}
		
		// Close the event structure (list close -2)
		reader.readElement("event", -2);
	}	
	
	/**
	 *	Gets type of the message. Returns one of the type id values defined in 
	 *	this class.
	 *	@return Type id of the message, one of the values defined in this class.
	 */
	public final int getType() {
		
		return type;
	}
	
	/**
	 *	Gets user name of the account that this request concerns.
	 *	@return User name of the account that this request concerns.
	 */
	public String getUsername() {
		
		return username;
	}
	

	/**
	 *	Creates ConvBEB data that presents the method of this request, written
	 *	as the "launch_mode" element followed by the end of the structure.
	 *	@param launchMode Not used.
	 *	@return A formatted byte array.
	 */
	byte[] createConvBEBMessage(String launchMode) throws IOException {
		
		ConvBEBWriter writer = new ConvBEBWriter();
		// NO_REQUEST or any type outside 0..15 throws ArrayIndexOutOfBoundsException here. No
		// startStruct is written, so the bytes hold only launch_mode and a struct end.
		writer.writeString("launch_mode", METHODS[type]);
		writer.endStruct();
		
		return writer.getData();
	}
	
	/**
	 *	Compares this Request object to another object. Any other Request is
	 *	considered equal; no data fields are compared.
	 *	@param o Other object that this Request is matched to.
	 *	@return true when the other object is a Request.
	 */
	public boolean equals(Object o) {
		
		if (o == this) {
			return(true);
		}
		if ((o == null) || !(o instanceof Request)) {
			return(false);
		}
		// Any two Request objects compare equal, whatever their type or fields.
		return(true);
	}
	
	/** 
	 *	Gets the password distributed by this request. 
	 *	@return Password defined in the request, null if not available.
	 */
	public String getPassword() {
		
		return password;
	}
	
	/** 
	 *	Gets email address of an account affected by this request. 
	 *	@return Email address defined in the request, null if not available.
	 */
	public String getEmailAddress() {
		
		return emailAddress;
	}
	
	/** 
	 *	Gets a parameterized folder of a message that is used to define the folder 
     *	where the operation takes place.
	 *	@return Folder reference defined in the request, null if not available.
	 */
	public String getFolder() {
		
		return folder;
	}
	
	/** 
	 *	Gets message range of the request.  
	 *	@return Message range defined in the request, null if no defined.
	 */
	public String getMessageRange() {
		
		return messageRange;
	}
	
	/** 
	 *	Gets the status set in this message.
	 *	@return Status defined in the request, null if not available.
	 */
	public String getStatus() {
		
		return status;
	}
	
	/** 
	 *	Gets the fetch request defined in the message.  
	 *	@return FetchRequest if a fetch request definition was included in the 
     *          message, null if not available.
	 */
	public FetchRequest getFetchRequest() {
		
		return fetchRequest;
	}
	
	/** 
	 *	Gets the update request defined in the message.  
	 *	@return UpdateRequest if an update request definition was included 
     *          in the message, null if not available.
	 */
	public UpdateRequest getUpdateRequest() {
		
		return updateRequest;
	}
}
