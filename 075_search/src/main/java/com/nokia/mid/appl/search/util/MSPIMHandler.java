/*
 * Copies the fields of an MSPIMContact into a new entry of the device contact list through the PIM
 * API. Each value is added only when the list supports its field or attribute and the value is
 * non-null. Structured address and name arrays are used when the list supports them; otherwise a
 * space-joined formatted string is written instead. The whole write holds a lock on the handler,
 * and the list is closed whether or not the commit succeeds.
 */
package com.nokia.mid.appl.search.util;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * 
 * Utility class for storing PIM data directly to the Contacts application in
 * the device.
 * 
 */
public class MSPIMHandler {

	/**
	 * 
	 * Creates and saves a Contact to the device PIM application.
	 */
	public boolean addContact(MSPIMContact mspimcontact) {

		// Serialises additions made through the same handler instance; separate instances do not
		// share this lock.
		synchronized (this) {
			ContactList list = null;
			try {

				PIM pim = PIM.getInstance();
				// Opened write-only, since the method only creates an entry.
				list = (ContactList) pim.openPIMList(
						PIM.CONTACT_LIST, PIM.WRITE_ONLY);

				Contact contact = list.createContact();

				if (list.isSupportedField(Contact.ADDR)) {
					// The array length comes from the list, and each ADDR_* constant is used
					// directly as an index into it; slots for unsupported elements stay null.
					String[] array = new String[list.stringArraySize(Contact.ADDR)];

					if (list.isSupportedArrayElement(Contact.ADDR,
							Contact.ADDR_COUNTRY)) {
						array[Contact.ADDR_COUNTRY] = mspimcontact.addressCountry;
					}

					if (list.isSupportedArrayElement(Contact.ADDR,
							Contact.ADDR_LOCALITY)) {
						array[Contact.ADDR_LOCALITY] = mspimcontact
								.getAddressLocality();
					}
					if (list.isSupportedArrayElement(Contact.ADDR,
							Contact.ADDR_POSTALCODE)) {
						array[Contact.ADDR_POSTALCODE] = mspimcontact
								.getAddressPostalCode();
					}
					if (list.isSupportedArrayElement(Contact.ADDR,
							Contact.ADDR_STREET)) {
						array[Contact.ADDR_STREET] = mspimcontact
								.getAddressStreet();
					}

					if (list.isSupportedArrayElement(Contact.ADDR,
							Contact.ADDR_POBOX)) {
						array[Contact.ADDR_POBOX] = mspimcontact
								.getAddressPOBOX();
					}

					if (list.isSupportedArrayElement(Contact.ADDR,
							Contact.ADDR_REGION)) {
						array[Contact.ADDR_REGION] = mspimcontact
								.getAddressRegion();
					}

					// An array that is all nulls is not added, so a contact with no address parts
					// gets no ADDR field at all.
					boolean nullObject = true;

					for (int i = 0; i < array.length; i++)
						if (array[i] != null)
							nullObject = false;

					if (!nullObject)
						contact.addStringArray(Contact.ADDR, Contact.ATTR_NONE,
								array);

				} else if (list.isSupportedField(Contact.FORMATTED_ADDR)) {

					// Region is not part of this string. Example: street Main 1, no PO box, postal
					// code 00100, locality Town and no country give Main 1 00100 Town, because
					// each later part is prefixed with a space only when something came before it.
					String formattedAddress = null;

					if (mspimcontact.getAddressStreet() != null)
						formattedAddress = mspimcontact.getAddressStreet();

					if (mspimcontact.getAddressPOBOX() != null)
						formattedAddress = (formattedAddress == null ? "" : formattedAddress + " ")
								+ mspimcontact.getAddressPOBOX();

					if (mspimcontact.getAddressPostalCode() != null)
						formattedAddress = (formattedAddress == null ? "" : formattedAddress + " ")
								+ mspimcontact.getAddressPostalCode();

					if (mspimcontact.getAddressLocality() != null)
						formattedAddress = (formattedAddress == null ? "" : formattedAddress + " ")
								+ mspimcontact.getAddressLocality();

					if (mspimcontact.getAddressCountry() != null)
						formattedAddress = (formattedAddress == null ? "" : formattedAddress + " ")
								+ mspimcontact.getAddressCountry();

					if (formattedAddress != null)
						contact.addString(Contact.FORMATTED_ADDR,
								Contact.ATTR_NONE, formattedAddress);

				}

				if (list.isSupportedField(Contact.NAME)) {
					// Only the family name, given name and prefix are filled; any other name
					// elements stay null.
					String[] array = new String[list.stringArraySize(Contact.NAME)];

					if (list.isSupportedArrayElement(Contact.NAME,
							Contact.NAME_FAMILY)) {
						array[Contact.NAME_FAMILY] = mspimcontact.getLastName();

					}
					if (list.isSupportedArrayElement(Contact.NAME,
							Contact.NAME_GIVEN)) {
						array[Contact.NAME_GIVEN] = mspimcontact.getFirstName();

					}
					if (list.isSupportedArrayElement(Contact.NAME,
							Contact.NAME_PREFIX)) {
						array[Contact.NAME_PREFIX] = mspimcontact.getPrefix();
					}

					boolean nullObject = true;

					for (int i = 0; i < array.length; i++)
						if (array[i] != null)
							nullObject = false;

					if (!nullObject)
						contact.addStringArray(Contact.NAME, Contact.ATTR_NONE,
								array);

				} else if (list.isSupportedField(Contact.FORMATTED_NAME)) {

					// Joined as first name, then last name: a given name A and a family name B
					// give A B. The prefix is left out here.
					String formattedName = null;

					if (mspimcontact.getFirstName() != null)
						formattedName = mspimcontact.getFirstName();
					if (mspimcontact.getLastName() != null)
						formattedName = (formattedName == null ? "" : formattedName + " ")
								+ mspimcontact.getLastName();

					if (formattedName != null)
						contact.addString(Contact.FORMATTED_NAME,
								Contact.ATTR_NONE, formattedName);
				}

				if (list.isSupportedField(Contact.TEL)) {

					// Used for contacts with TEL attribute set to any of the
					// attributes below.

					if (list.isSupportedAttribute(Contact.TEL,
							Contact.ATTR_MOBILE)) {

						if (mspimcontact.getMobilePhone() != null)
							contact.addString(Contact.TEL, Contact.ATTR_MOBILE,
									mspimcontact.getMobilePhone());
					}

					if (list.isSupportedAttribute(Contact.TEL,
							Contact.ATTR_HOME)) {

						// The home number comes from getTel(). Each number is stored under its own
						// attribute and is skipped when it is null or the attribute is
						// unsupported.
						if (mspimcontact.getTel() != null)
							contact.addString(Contact.TEL, Contact.ATTR_HOME,
									mspimcontact.getTel());
					}
					if (list.isSupportedAttribute(Contact.TEL,
							Contact.ATTR_FAX)) {

						if (mspimcontact.getFax() != null)
							contact.addString(Contact.TEL, Contact.ATTR_FAX,
									mspimcontact.getFax());
					}
				}

				// The remaining single-value fields each need both list support and a non-null
				// value.
				if (list.isSupportedField(Contact.ORG)
						&& (mspimcontact.getCompanyName() != null)) {

					contact.addString(Contact.ORG, Contact.ATTR_NONE,
							mspimcontact.getCompanyName());
				}

				if (list.isSupportedField(Contact.URL)
						&& (mspimcontact.getHomepage() != null)) {

					contact.addString(Contact.URL, Contact.ATTR_NONE,
							mspimcontact.getHomepage());
				}

				if (list.isSupportedField(Contact.TITLE)
						&& (mspimcontact.getTitle() != null)) {

					contact.addString(Contact.TITLE, Contact.ATTR_NONE,
							mspimcontact.getTitle());
				}

				if (list.isSupportedField(Contact.EMAIL)
						&& (mspimcontact.getEmail() != null)) {

					contact.addString(Contact.EMAIL, Contact.ATTR_NONE,
							mspimcontact.getEmail());
				}

				// Fields added above are saved only by commit(). Any exception up to this point is
				// printed and makes the method return false.
				contact.commit();
				return true;
			} catch (Exception e) {

				System.out.println("AddToContacts failed");
				e.printStackTrace();

				return false;
			} finally {
				// Closing failures are ignored so they cannot change the returned result.
				if (list != null) {
					try {
						list.close();
					} catch (Exception e) {
					}
				}
			}
		}

	}

}
