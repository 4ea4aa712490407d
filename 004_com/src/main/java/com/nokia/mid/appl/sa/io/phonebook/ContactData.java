package com.nokia.mid.appl.sa.io.phonebook;

import com.nokia.mid.appl.sa.data.DataObject;
import com.nokia.mid.appl.sa.tool.General;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.appl.sa.tool.ReferenceCounter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Consists of all the fields defined by the Integrated Contacts Database API. The validity of
 * the fields can be checked before access to the database has been made.
 */
 
public class ContactData extends DefaultHandler implements DataObject {
	
	/* Constants defining the maximum lengths for the different fields */
    public static final int MAX_HOME_NO_LEN = 50;
    public static final int MAX_OFFICE_NO_LEN = 50;
    public static final int MAX_MOBILE_NO_LEN = 50;
    public static final int MAX_REALNAME_LEN = 50;
    public static final int MAX_PRESENCE_TEXT_LEN = 50;
    public static final int MAX_NICKNAME_LEN = 50;
    public static final int MAX_USERNAME_LEN = 126;
    public static final int MAX_WEB_ADDR_LEN = 126;
    public static final int MAX_EMAIL_LEN = 126;
    
    public static final String VISIBILITY_SHOW = "show";
    public static final String VISIBILITY_HIDE = "hide";
    
    private static final String ACCESS_PROTECTED = "Protected";
    private static final String ACCESS_EDITABLE = "Editable";
    
    /**
     * 4294967295 is 2^32 - 1, so uid and presence must fit an unsigned 32-bit range. Both
     * setLongValue and setDetailValue check against it.
     */
    public static final long MAX_ULONG = 4294967295L;
    public static final long MIN_ULONG = 0;
    
    /**
     * UNDEFINED has two uses: as a maxValueLen it means "no length limit", and the getters return
     * it for an unset uid or presence. As -1 it lies outside 0..MAX_ULONG, so it never clashes
     * with a stored value.
     */
    public static final int UNDEFINED = -1;
    
    public static final String TYPE_USER = "User";
    public static final String TYPE_BUDDY = "Buddy";

    /*
     * A buddy can have only one access property set: "protected" or "editable".
     * Similarly, a user can only have one access property set.
     */
    
    /** ReferenceCounter to keep track of the references originating each object */
    public ReferenceCounter references = new ReferenceCounter();

	/**
	 * These values fill ContactDetail.optional. They only decide whether setDetailValue accepts
	 * null; isValid checks the required fields on its own.
	 */
	private static final boolean OPTIONAL = true;
	private static final boolean MANDATORY = false;

	private static final String NUMBER_NAME = "number";

    /**
     * Describes how one field maps to XML: the element name, an optional value for the "type"
     * attribute, the attribute holding the value, and the length limit.
     */
    private static class ContactDetail {
    	
		ContactDetail(String name, boolean optional, 
						   int maxValueLen) {
			this.name = name;
			this.typeValue = null;
			this.valueName = "value";
			this.maxValueLen = maxValueLen;
			this.optional = optional;
		}

		ContactDetail(String name, String typeValue, boolean optional, 
				int maxValueLen) {
			this.name = name;
			this.typeValue = typeValue;
			this.valueName = "value";
			this.maxValueLen = maxValueLen;
			this.optional = optional;
		}
		
		/**
		 * Used for the contact-property entries. The value is held in the named attribute and has
		 * no length limit, and null is never accepted.
		 */
		ContactDetail(String name, String typeValue, String valueName) {
			this.name = name;
			this.typeValue = typeValue;
			this.valueName = valueName;
			this.maxValueLen = UNDEFINED;
			this.optional = MANDATORY;
		}
		
    	final String name;
    	final String typeValue;
    	final String valueName;
    	final int maxValueLen;
    	final boolean optional;
    }
    
    /* Descriptions of all the contact fields, indexed by the field constants below */
    private static final ContactDetail[] DETAILS = {
    	/* 0  */ new ContactDetail("uid", MANDATORY, UNDEFINED), 
    	/* 1  */ new ContactDetail("nickname", OPTIONAL, MAX_NICKNAME_LEN), 
    	/* 2  */ new ContactDetail("username", MANDATORY, MAX_USERNAME_LEN), 
    	/* 3  */ new ContactDetail("presence", MANDATORY, UNDEFINED), 
    	/* 4  */ new ContactDetail("visibility", MANDATORY, UNDEFINED), 
    	/* 5  */ new ContactDetail("presence-text", OPTIONAL, MAX_PRESENCE_TEXT_LEN), 
    	/* 6  */ new ContactDetail("realname", OPTIONAL, MAX_REALNAME_LEN), 
    	/* 7  */ new ContactDetail(NUMBER_NAME, "mobile", OPTIONAL, MAX_MOBILE_NO_LEN), 
    	/* 8  */ new ContactDetail(NUMBER_NAME, "home", OPTIONAL, MAX_HOME_NO_LEN), 
    	/* 9  */ new ContactDetail(NUMBER_NAME, "office", OPTIONAL, MAX_OFFICE_NO_LEN), 
    	/* 10 */ new ContactDetail("email", OPTIONAL, MAX_EMAIL_LEN), 
    	/* 11 */ new ContactDetail("url", OPTIONAL, MAX_WEB_ADDR_LEN),
    	/*12*/   new ContactDetail("contact-property", TYPE_USER, "access"),
    	/*13*/   new ContactDetail("contact-property", TYPE_BUDDY, "access")	
    };
    
    /**
     * These indices must match the positions in DETAILS. XML output, equals and the read/write
     * stream format all walk the array in this order, so reordering it changes the serialized
     * layout.
     */
    private static final int UID = 0;
    private static final int NICKNAME = 1;
    private static final int USERNAME = 2;
    private static final int PRESENCE = 3;
    private static final int VISIBILITY = 4;
    private static final int PRESENCE_TEXT = 5;
    private static final int REAL_NAME = 6;
    private static final int MOBILE_NUMBER = 7;
    private static final int HOME_NUMBER = 8;
    private static final int OFFICE_NUMBER = 9;
    private static final int EMAIL_ADDRESS = 10;
    private static final int WEB_ADDRESS = 11;
    private static final int CONTACT_USER = 12;
    private static final int CONTACT_BUDDY = 13;
    
    /**
     * One string per DETAILS entry, where null means not set. Uid and presence are stored as
     * decimal text.
     */
    private final String[] contactDetails = new String[DETAILS.length];

    /**
     * Only the range is checked: 4294967296 or -5 throws IllegalArgumentException naming the
     * field.
     */
    private void setLongValue(int indx, long value) {
    	if (!isValidUlong(value)) {
    		throw new IllegalArgumentException("Invalid " +
                    								DETAILS[indx].name +
                    								" value");
    	}
		contactDetails[indx] = Long.toString(value);
    }

    private void setDetailValue(int indx, String value) {
    	final ContactDetail det = DETAILS[indx];
    	// There are three alternatives: null on an optional field;
    	// for uid or presence, a value that Long.parseLong accepts and that is in range; or, for
    	// other fields, a non-empty string within maxValueLen. For uid and presence, non-numeric
    	// text makes parseLong throw NumberFormatException.
    	if ((det.optional && value == null) || 
                    ((indx == UID || indx == PRESENCE) ? 
                          isValidUlong(Long.parseLong(value)) :
    				       isValidString(value, det.maxValueLen))) {
    		// check for visibility
    		if(indx == VISIBILITY && !isValidVisibility(value))
    			throw new IllegalArgumentException("Invalid visibility string");
    		// Accepting null on an optional field clears it. Visibility is stored exactly as
    		// given, so "SHOW" stays upper case.
    		contactDetails[indx] = value;
    	}
    	else {
    		throw new IllegalArgumentException("Invalid string value for " +
							det.name);
    	}
    }
    
    /* These are parameters for xml schema */
    private static final String XML_DECL = 
        "<?xml version=\"1.0\" encoding=\"UTF-16\" ?>\n";
    
    /**
     * Together with TYPE_START and ELEMENT_END this builds one empty element per field, e.g.
     * <number type="mobile" value="123" /> (indented).
     */
    private static final String ELEMENT_START =
        "      <";
    
    private static final String TYPE_START =
        " type=\"";
    
    private static final String ELEMENT_END =
        "\" />\n";
    
    
    /**
      * Default constructor. Doesn't do anything.
      */
    public ContactData() {
    }
    
    /**
      * Constructor that takes in the unique identifier
      * @param uid unique identifier
      */
    public ContactData(long uid) {
	    setUid(uid);
    }
    
    /**
      * Constructs a contact with the necessary fields defined
      * @param uid unique identifier
      * @param userName user name of the contact
      * @param presence current presence of the user
      * @param visibility visibility of presence
      * @param contactType contact type, User or Buddy
      * @param isConProtected true if the contact represents a protected contact, false otherwise
      */
    public ContactData(long uid, String userName, long presence, 
                       String visibility, String contactType, boolean isConProtected) {

        setUid(uid);
	    setUserName(userName);
	    setPresence(presence);
	    setVisibility(visibility);
	    // setContactType defaults access to Editable when none is set. The next line then
	    // overwrites it with the requested flag.
	    setContactType(contactType);
	    setContactProtected(isConProtected);

	    Log.note("[ContactData.ContactData]  new contact uid " + uid + 
                 " username " + userName);
    }
    
    /**
      * Creates a copy of the data given as argument
      * @param data
      */
    public ContactData(ContactData data) {
	    // just assign all the fields
	    for (int i = 0; i < contactDetails.length; i++) {
		    // This copies references to the strings only. The reference counter is not copied: the
		    // copy gets its own new counter from the field initializer.
		    this.contactDetails[i] = data.contactDetails[i];
	    }
    }
    
    /* 
     * Method called from parser for each XML element in standard SAX manner:
     */
    public void startElement(String uri, String localName,
                             String qName, Attributes attribs) throws SAXException {
        
        // The first DETAILS entry whose name equals the element wins. For typed entries the "type"
        // attribute must also match, case-insensitively.
        for (int i=0; i<contactDetails.length; i++) {
            final ContactDetail detail = DETAILS[i];
            if (detail.name.equals(qName) &&
                (detail.typeValue == null ||
                 attribs.getValue("type").equalsIgnoreCase(detail.typeValue))) {
                final String value =
                    General.decodeXmlString(attribs.getValue(detail.valueName));
                // A missing value attribute leaves the field unchanged. An invalid value throws
                // IllegalArgumentException out of the parser, and the stream constructor reports
                // it as IOException.
                if(value != null)
                	setDetailValue(i, value);
                return;
            }
        }
        // A number element whose type matched no entry is rejected. Other unmatched elements, such
        // as contact-list and contact, are ignored.
        if(attribs.getValue("type") != null && 
                NUMBER_NAME.equals(qName))
            throw new SAXException("Unsupported number element");
    }
    
    /**
      * Constructs a Contact Data object from an input stream.  The format (encoding etc) has to
      * be the same as that used in the toXML method.
      * @param is input stream where the information lies
      * @exception IOException whenever something goes wrong
      */
    public ContactData(InputStream is) throws IOException {

        // Any failure becomes an IOException, whether it comes from parser setup, SAX or a setter
        // rejecting a value. The original message is kept when there is one.
        try {
            final InputSource source = new InputSource(is);
            // This must match the encoding toXML writes, and the XML declaration there says UTF-16
            // too.
            source.setEncoding("UTF-16");  // we are currently using xml with UTF-16
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            // do not resolve external entities
            try {
                // Turns off external entity resolution where the parser supports it. Parsers that
                // reject these features are used with their defaults.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception e) {
                // the parser does not support these features
            }
            final SAXParser parser = factory.newSAXParser();
            parser.parse(source, this);
        }
        catch (Exception e) {
            if (e.getMessage() == null)
                throw new IOException("Failed to parse contact_data");
            else
                throw new IOException(e.getMessage());
        }
    }
    
    /**
      * This helper method appends a xml element into a string buffer
      * @param indx index of the field
      * @param sb string buffer to which the info is to be appended
      */
    private final void addXmlElement(int indx, StringBuffer sb) {
    	// Unset fields produce no element, so the XML lists only the fields that are set.
    	final String value = contactDetails[indx];

    	if (value == null) {
    		return;
    	}
    	
    	final ContactDetail det = DETAILS[indx];
    	
    	sb.append(ELEMENT_START);
    	sb.append(det.name);

    	if (det.typeValue != null) {
    		sb.append(TYPE_START);
    		sb.append(det.typeValue);
    		sb.append('\"');
    	}
    	sb.append(' ');
    	sb.append(det.valueName);
    	sb.append("=\"");
    	// encodeXmlString here must stay the counterpart of decodeXmlString in startElement, or
    	// values will not round-trip.
    	sb.append(General.encodeXmlString(value));
    	sb.append(ELEMENT_END);
    }
    
    /**
      * Returns the representation of the data UTF-16 encoded if possible
      * @return byte array, null at errors
      */
    public byte[] toXML() {
    	// Layout: XML declaration, contact-list root, one contact element. This is the form
    	// ContactData(InputStream) reads back.
    	final StringBuffer sb = new StringBuffer(XML_DECL);
    	sb.append("<contact-list>\n");
    	appendXML(sb);
    	sb.append("</contact-list>\n");
    	byte[] bi = null;

    	try {
    		// Java's "UTF-16" encoder writes big-endian output with a byte-order mark. Callers get
    		// null if the encoding is unavailable.
    		bi = sb.toString().getBytes("UTF-16");
    	}
    	catch (UnsupportedEncodingException e) {
    	}
    	return bi;
    }

    /**
      * Puts the data as an XML string into a given string buffer. Contact root tag is
      * also added.
      * @param sb string buffer
      */
    public void appendXML(final StringBuffer sb) {
    	sb.append(" <contact>\n");
    	
       for(int i = 0; i < contactDetails.length; i++) {
            addXmlElement(i, sb);
        }
    	    	
    	sb.append(" </contact>\n");
    }
    
    /**
      * Tests for equality with another contact data.
      * @param obj data to compare to
      * @return true if equal, false otherwise
      */
    public boolean equals(Object obj) {

    	// All fields take part in the comparison, including the access property. The reference
    	// counter does not.
    	if (obj == this) {
    		return true;
    	}

    	if (obj == null || !(obj instanceof ContactData)) {
    		return false;
    	}
    	
    	final ContactData object = (ContactData)obj;
    	
    	/* now check the individual fields */
    	
        for (int i = 0; i < contactDetails.length; i++) {
    	    if (!fieldEquals(contactDetails[i], object.contactDetails[i])) {
                return false;
            }
        }
	    	
    	return true;
    }

    /**
     * Two nulls are equal; null against a value is not.
     */
    private final boolean fieldEquals(final Object value, final Object other) {
    	return ((value == null && other == null) ||
    	          (value != null && value.equals(other)));
    }

    /**
    * Modifies the fields which are defined in the given contact.<br> 
    * Only fields already defined in this contact may be modified. 
    * @param   contact contact with the fields to be used for modifying
    * @throws  <code>IllegalArgumentException</code> if the given contact defines a field
    *          which is not defined in this contact
    */
    public void modifyFields(final ContactData contact) 
    	throws IllegalArgumentException {
    	
        /*
         * This checks the fields defined in the new contact are already defined
         * for the current contact. The fields in new contact which are not defined
         * won't be changed.
         */
        for (int i = 0; i < contactDetails.length; i++) {
        	// Every field is checked before anything is written, so a failure leaves this contact
        	// unchanged.
        	checkNotDefined(contact.contactDetails[i], 
			    contactDetails[i]);
        }
        
        /* and set them */
        setFields(contact);
    }

    /**
    * Adds the fields which are not yet defined in this contact.<br> 
    * Existing fields are not allowed to be modified. 
    * @param   contact contact with the fields to be added
    * @throws  <code>IllegalArgumentException</code> if the given contact defines a field
    *          (other than the uid) which is already defined in this contact
    */
    public void addFields(final ContactData contact) 
    	throws IllegalArgumentException {
    	
        /*
         * This checks the fields defined in the new contact are not already defined
         * for the current contact. The fields in new contact which are not defined
         * will stay as they are in this.
         */
        for (int i = 1; i < contactDetails.length; i++) {
        	// Starting at 1 exempts the uid: setFields may overwrite it even when it is already
        	// set.
        	checkAlreadyDefined(contact.contactDetails[i], 
			    contactDetails[i]);
        }
        
        checkAlreadyDefined(contact.contactDetails[CONTACT_USER], 
            contactDetails[CONTACT_BUDDY]);
        checkAlreadyDefined(contact.contactDetails[CONTACT_BUDDY], 
            contactDetails[CONTACT_USER]);
        
        /* and set them (the uid is not checked) */
        setFields(contact);
    }

    /**
     * Only non-null fields are copied, so a field can never be cleared this way.
     */
    private void setFields(ContactData contact) {

        for (int i = 0; i < contactDetails.length; i++) {
        	if (contact.contactDetails[i] != null)
        		contactDetails[i] = contact.contactDetails[i];
        }
    }
    
    /**
      * Checks that all the necessary fields are defined
      * @return true if the contact is valid, false otherwise
      */
    public final boolean isValid() {
    	// Only one contact-property slot is expected to be set, and either one satisfies the type
    	// requirement.
    	return (contactDetails[UID] != null && 
		    contactDetails[USERNAME] != null &&
		    contactDetails[PRESENCE] != null &&
		    contactDetails[VISIBILITY] != null &&
		    (contactDetails[CONTACT_BUDDY] != null ||
		     contactDetails[CONTACT_USER] != null));
    }
    
    /**
      * Checks if the contact type argument is valid
      */
    private final boolean isValidContactType(String value) {
    	
    	// This check is case-sensitive, so only exactly "User" or "Buddy" passes, even though
    	// setContactType later compares ignoring case.
    	return ( value.equals(TYPE_BUDDY) || 
    			value.equals(TYPE_USER));
    }
    
    private static final boolean isValidUlong(final long aValue) {
    	return (aValue >= MIN_ULONG && aValue <= MAX_ULONG);
    }
    
    private static final boolean isValidString(String value, 
    							      int maxLength) {
    	// Empty strings are rejected. Length is counted in chars, and UNDEFINED removes the upper
    	// limit.
    	return (value != null && value.length() > 0 &&
    		    (maxLength == UNDEFINED || value.length() <= maxLength));
    }
    
    private static final boolean isValidVisibility(String value) {
    	return (VISIBILITY_HIDE.equalsIgnoreCase(value) ||
    			VISIBILITY_SHOW.equalsIgnoreCase(value));
    }

    private static final void checkAlreadyDefined(Object value, 
    									 Object oldValue) {
    	if (value != null && oldValue != null) {
    		throw new IllegalArgumentException("Field is already defined");
    	}
    }
    
    private static final void checkNotDefined(Object value, 
                                      Object oldValue) {
    	if (value != null && oldValue == null) {
    		throw new IllegalArgumentException("Field is not defined");
    	}
    }
    
    /** 
      * Returns the contact type in format of string: Buddy, User
      * @return String for the contact type
      */
    public final String getContactType() {
       // Returns User when neither slot is set, including for a contact with no type yet.
       return (contactDetails[CONTACT_BUDDY] != null ) ? 
       	         TYPE_BUDDY : TYPE_USER;
    }
    
    /** 
      * Sets the contact type to the value specified by the string given as argument
      * @param contactType contact type, currently only User and Buddy supported
      */
    public void setContactType(String contactType) {
    	if (contactType == null || !isValidContactType(contactType)) {
    		throw new IllegalArgumentException("Invalid contact type");
    	}
    	
    	final String accessString;
    	
    	// The existing access string moves to the new type's slot and the other slot is cleared,
    	// so at most one slot stays set. A contact with neither set starts as Editable.
    	if (contactDetails[CONTACT_USER] != null) {
    		accessString = contactDetails[CONTACT_USER];
    	}
    	else if (contactDetails[CONTACT_BUDDY] != null) {
    		accessString = contactDetails[CONTACT_BUDDY];
    	}
    	else {
    		accessString = ACCESS_EDITABLE;
    	}
    	
    	if (contactType.equalsIgnoreCase(TYPE_USER)) {
    		contactDetails[CONTACT_USER] = accessString;
    		contactDetails[CONTACT_BUDDY] = null;
    	}
    	else {
    		contactDetails[CONTACT_BUDDY] = accessString;
    		contactDetails[CONTACT_USER] = null;
    	}
    }

    /**
      * Returns if contact is protected or not.
      * @return true if contact is protected 
      */
    public boolean isContactProtected() {
    	// The User slot is checked first. With both slots unset the result is false.
    	final String accessString = 
    		(contactDetails[CONTACT_USER] != null) ? contactDetails[CONTACT_USER] :
    		contactDetails[CONTACT_BUDDY];
    	return ACCESS_PROTECTED.equalsIgnoreCase(accessString);
    }

    /**	
      * Sets the contact protected field.
      * @param enabled value to set to
      */
    public void setContactProtected(boolean enabled) {
    	// With no type set, the flag goes into the User slot, which makes the contact a User.
    	final int indx = (contactDetails[CONTACT_BUDDY] != null) ?
    						CONTACT_BUDDY : CONTACT_USER;

    	contactDetails[indx] = (enabled) ? ACCESS_PROTECTED : ACCESS_EDITABLE;
    }
    
    /**
      * Returns the email address, null if not set
      * @return email address
      */
    public String getEmailAddress() {
    	return contactDetails[EMAIL_ADDRESS];
    }
    
    /**
    * Sets the email address of the contact
      * @param emailAddress new email address
      */
    public void setEmailAddress(String emailAddress) {
    	setDetailValue(EMAIL_ADDRESS, emailAddress);
    }
    
    /**
      * Returns the home phone number of the contact
      * @return home number, null if no value set
      */
    public String getHomeNumber() {
    	return contactDetails[HOME_NUMBER];
    }
    
    /**
      * Sets the home number of the contact
      * @param homeNumber phone number
      */
    public void setHomeNumber(String homeNumber) {
    	setDetailValue(HOME_NUMBER, homeNumber);
    }
    
    /**
      * Returns the user name of the contact
      * @return user name, null if no value present
      */
    public String getUserName() {
    	return contactDetails[USERNAME];
    }
    
    /**
      * Sets the user name of the contact (necessary field)
      * @param userName user name
      */
    public void setUserName(String userName) {
    	setDetailValue(USERNAME, userName);
    }
    
    /**
      * Returns the mobile phone number of the contact
      * @return mobile number, null if no value set
      */
    public String getMobileNumber() {
    	return contactDetails[MOBILE_NUMBER];
    }
    
    /**
      * Sets the mobile number of the contact
      * @param mobileNumber phone number
      */
    public void setMobileNumber(String mobileNumber) {
    	setDetailValue(MOBILE_NUMBER, mobileNumber);
    }
    
    /**
      * Returns the nickname of the contact
      * @return nickname, null if no value set
      */
    public String getNickname() {
    	return contactDetails[NICKNAME];
    }
    
    /**
      * Sets nickname of the contact
      * @param nickname nickname
      */
    public void setNickname(String nickname) {
    	setDetailValue(NICKNAME, nickname);
    }
    
    /**
      * Returns the office telephone number of the contact
      * @return work phone number, null if no value set
      */
    public String getOfficeNumber() {
    	return contactDetails[OFFICE_NUMBER];
    }
    
    /**
      * Sets the office number
      * @param officeNumber office phone number
      */
    public void setOfficeNumber(String officeNumber) {
    	setDetailValue(OFFICE_NUMBER, officeNumber);
    }
    
    /**
      * Returns current presence of the contact if set
      * @return current presence, UNDEFINED if not set
      */
    public long getPresence() {
    	final String value = contactDetails[PRESENCE];

    	if (value == null) {
    		return UNDEFINED;
    	}
	
    	return Long.parseLong(value);
    }
    
    /**
      * Sets current presence of the contact in question
      * @param presence presence value
      */
    public void setPresence(long presence) {
    	setLongValue(PRESENCE, presence);
    }
    
    /**
      * Returns the presence text i.e. presence note
      * @return presence text
      */
    public String getPresenceText () {
    	return contactDetails[PRESENCE_TEXT];
    }
    
    /**
      * Sets the contact presence note / text
      * @param presenceText the note
      */
    public void setPresenceText(String presenceText) {
    	setDetailValue(PRESENCE_TEXT, presenceText);
    }
    
    /**
      * Returns the name to be used for sorting of the contacts
      * @return sortfield associated with this contact (nickname if set, otherwise user name)
      */
    public String getSortField() {
    	final String nickname = contactDetails[NICKNAME];
    	
    	if (nickname != null) {
    		return nickname;
    	}
    	else {
    		return contactDetails[USERNAME];
    	}
    }
    
    /**
      * Returns the real name of the contact
      * @return real name, null if no value set
      */
    public String getRealName() {
    	return contactDetails[REAL_NAME];
    }
    
    /**
      * Sets the real name of the contact
      * @param realName real name text
      */
    public void setRealName(String realName) {
    	setDetailValue(REAL_NAME, realName);
    }
    
    /**
      * Returns the unique id of the contact if defined.
      * @return value if defined, UNDEFINED otherwise
      */
    public long getUid() {
    	final String value = contactDetails[UID];
    	
    	if (value == null) {
    		return UNDEFINED;
    	}
    
    	return Long.parseLong(value);
    }
    
    /**
      * Sets the unique id for this contact
      * @param uid uid
      */
    public void setUid(long uid) {
    	setLongValue(UID, uid);
    }
    
    /**
      * Returns the web address of the contact if set
      * @return null if not set, otherwise value
      */
    public String getWebAddress() {
    	return contactDetails[WEB_ADDRESS];
    }
    
    /**
      * Sets the web address of the contact
      * @param webAddress web address
      */
    public void setWebAddress(String webAddress) {
    	setDetailValue(WEB_ADDRESS, webAddress);
    }
    
    /**
      * Returns the visibility of the contact presence
      * @return visibility, i.e. "show" or "hide"
      */
    public String getVisibility() {
    	return contactDetails[VISIBILITY];
    }
    
    /**
      * Sets the visibility of the contact
      * @param visibility visibility, i.e. "show" or "hide"
      */
    public void setVisibility(String visibility) {
       setDetailValue(VISIBILITY, visibility);
    }

    
    public int getKeyCode() {
    	// The cast keeps the low 32 bits, so uids above Integer.MAX_VALUE turn negative. For
    	// example 4294967295 gives -1, the same as an unset uid.
    	return (int)getUid();
    }
    
    public Object getPrimaryKey() {
    	return new Long(getUid());
    }
    
    /**
      * Reserializes itself according to the data input.
      * @param di dataInput where the serialized object is located
      * @exception IOException when reading error occurs
      */
    public void read(DataInput di) throws IOException {

        // Only the two type slots are cleared, so at most one ends up set. Any other field whose
        // flag reads false keeps its current value.
        contactDetails[CONTACT_BUDDY] = null;
        contactDetails[CONTACT_USER] = null;
        for (int i = 0; i < contactDetails.length; i++) {
	        // Stream format per field, in DETAILS order: a boolean "set" flag, then writeUTF text
	        // if set. The reference counter follows, and write() must produce exactly this layout.
	        final boolean valueSet = di.readBoolean();

	        if (valueSet) {
	            contactDetails[i] = di.readUTF();
	        }
	    }
	    references.read(di);
    }
    
    /**
      * Serializes itself into DataOutput
      * @param do1 The DataOutput object
      * @exception IOException when writing error occurs
      */
    public void write(DataOutput do1) throws IOException {
    	boolean valueSet;

        for (int i = 0; i < contactDetails.length; i++) {
    	    valueSet = contactDetails[i] != null;
    	    do1.writeBoolean(valueSet);

    	    if (valueSet) {
                do1.writeUTF(contactDetails[i]);
            }
	    }
	    // The reference counter comes after all fields, matching the order read() expects.
	    references.write(do1);
    }
}
