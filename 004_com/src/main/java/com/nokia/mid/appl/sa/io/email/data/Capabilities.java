package com.nokia.mid.appl.sa.io.email.data;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;

import java.io.IOException;

/**
 *	Capabilities contains the fluent protocol capabilities information, and methods
 *	that are used to create notification messages that present the 
 *	protocol capabilities information.
 */
public class Capabilities {
		
	/**
	 *	Status value.
	 */
	private String status;
	
	/**
	 *	Value for the LIST_TYPE_IN_SYNC element's value.
	 */
	public static final String LIST_TYPE_RANGE = "Ranged";
	
	/**
	 *	Value for the LIST_TYPE_IN_SYNC element's value.
	 */
	public static final String LIST_TYPE_DELTA = "Delta";
	
	/**
	 *	Value for the UID_TYPE element that indicates that mail UIDs are numeric.
	 */
	public static final String UID_TYPE_NUM = "Numeric";
	
	/**
	 *	Value for the UID_TYPE element that indicates that mail UIDs are strings.
	 */
	public static final String UID_TYPE_STRING = "String";
		
	/** 
	 *	Support to folders. 
	 */	
	private static boolean folderSupport = true;
	
	/** 
	 *	Support to fetch body. 
	 */
	private static boolean fetchBody = true;
	
	/** 
	 *	Support to fetch whole message. 
	 */
	private static boolean fetchWholeMessage = true;
	
	/** 
	 *	Type of list in sync. 
	 */
	private static String listType = LIST_TYPE_RANGE;
	
	/** 
	 *	Support to header in list. 
	 */
	private static boolean headerInList = true;
	
	/** 
	 *	Type of mail IDs. 
	 */
	private static String mailIDType = UID_TYPE_STRING;
	
	/**
	 *	Empty constructor.
	 */
	public Capabilities() {}
	
	/** 
	 *	Sets new value for the folder support capability. 
	 *	@param aFolderSupport New value for the capability.
	 */
	public void setFolderSupport(boolean aFolderSupport) {
		
		// The capability fields are static, so calling this setter on any instance changes what
		// every Capabilities object reports and writes. Only status is kept per instance.
		folderSupport = aFolderSupport;
	}
	
	/** 
	 *	Returns current value of the folder support capability. 
	 *	@return Current value of the capability.
	 */
	public boolean getFolderSupport() {
		
		return folderSupport;
	}
	
	/** 
	 *	Sets new value for the fetch body support capability. 
	 *	@param aFetchBody New value for the capability.
	 */
	public void setFetchBody(boolean aFetchBody) {
		
		fetchBody = aFetchBody;
	}
	
	/** 
	 *	Returns current value of the fetch body support capability. 
	 *	@return Current value of the capability.
	 */
	public boolean getFetchBody() {
		
		return fetchBody;
	}
	
	/** 
	 *	Sets new value for the fetch whole message support capability. 
	 *	@param aFetchWholeMessage New value for the capability.
	 */
	public void setFetchWholeMessage(boolean aFetchWholeMessage) {
		
		fetchWholeMessage = aFetchWholeMessage;
	}
	
	/** 
	 *	Returns current value of the fetch whole message support capability. 
	 *	@return Current value of the capability.
	 */
	public boolean getFetchWholeMessage() {
		
		return fetchWholeMessage;
	}
	
	/** 
	 *	Sets the type of the list in sync capability. 
	 *	@param aListType New value for the capability.
	 */
	public void setListType(String aListType) {
		
		// Any string is accepted here, including null or something other than LIST_TYPE_RANGE or
		// LIST_TYPE_DELTA, and createMessage writes it as is.
		listType = aListType;
	}
	
	/** 
	 *	Returns the type of the list in sync capability. 
	 *	@return Current value of the capability.
	 */
	public String getListType() {
		
		return listType;
	}
	
	/** 
	 *	Sets new value for the headers in list support capability. 
	 *	@param aHeaderInList New value for the capability.
	 */
	public void setHeaderInList(boolean aHeaderInList) {
		
		headerInList = aHeaderInList;
	}
	/**
	 *	Returns current value of the headers in list support capability.
	 *	@return Current value of the capability.
	 */
	public boolean getHeaderInList() {
		
		return headerInList;
	}
	/**
	 *	Sets new value for the mail ID type capability.
	 *	@param aMailIDType New value for the capability.
	 */
	public void setMailIDType(String aMailIDType) {
		
		mailIDType = aMailIDType;
	}
	
	/**
	 *	Returns current value of the mail ID type capability.
	 *	@return Current value of the capability.
	 */
	public String getMailIDType() {
		
		return mailIDType;
	}
	
	/**
	 *	Creates a GetCapabilities message according to transaction ID value.
	 *	@param aTransId Transaction ID value.
	 *	@return A formatted byte array.
	 */
	public byte[] createMessage(int aTransId) {
		
		// The elements are written in a fixed order: event struct, method name, trans_id, status,
		// then the six capability values in the order below.
		ConvBEBWriter writer = new ConvBEBWriter();
		try {
			writer.startStruct("event");
			writer.writeMethod("name", "GetCapabilities");
			writer.writeUShort("trans_id", aTransId);
			
			// status stays null until setStatus is called, and it is passed to writeString
			// unchanged.
			writer.writeString("status", status);
			
			// Append capability data
			writer.writeBoolean("folders_support", folderSupport);
			writer.writeBoolean("fetch_body", fetchBody);
			writer.writeBoolean("fetch_whole_msg", fetchWholeMessage);
			writer.writeString("list_type_in_sync", listType);
			writer.writeBoolean("headers_in_list", headerInList);
			writer.writeString("mail_id_type", mailIDType);
			
			writer.endStruct();
		} catch (IOException e) {}
		
		// getData is still reached after an IOException in the block above, because that exception
		// is caught and ignored.
		return writer.getData();
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
