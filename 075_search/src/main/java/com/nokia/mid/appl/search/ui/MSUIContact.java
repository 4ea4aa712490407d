/*
 * Holds the data for one contact result in the search UI: sixteen string fields for name, phone,
 * mail, web and address parts, plus an MSPIMContact object, reachable both as public fields and
 * through getter and setter pairs. When doAction receives action 3, followLink passes the held
 * MSPIMContact to Controller.addToContacts, but only while the component has a nonzero focused
 * layout. copyFrom copies another instance's state, running the MSUILink copy before the contact
 * fields.
 */
package com.nokia.mid.appl.search.ui;

import com.nokia.mid.appl.search.Controller;
import com.nokia.mid.appl.search.util.MSPIMContact;

/*
* User Interface component that holds a contact which can be added to the
* phone's contacts.
*/
public class MSUIContact extends MSUILink {

	/**
	 * The fields are public and also wrapped by getters and setters, so writes through either path
	 * change the same state that copyFrom later reads.
	 */
	public String firstNameRef;
	public String lastNameRef;
	public String prefixRef;
	public String titleRef;
	public String companyNameRef;
	public String mobilePhoneRef;
	public String emailRef;
	public String telRef;
	public String faxRef;
	public String homepageRef;
	public String addressCountryRef;
	public String addressLocalityRef;
	public String addressPOBOXRef;
	public String addressPostalCodeRef;
	public String addressStreetRef;
	public String addressRegionRef;
	/**
	 * Each instance starts with its own empty MSPIMContact, so the null check in followLink can
	 * only fail after setPimContact(null) or after copying from a source whose contact is null.
	 */
	private MSPIMContact pimContact = new MSPIMContact();

	public MSUIContact() {
		super(111);
	}

	/**
	 * @return firstNameRef
	 */
	public String getFirstNameRef() {
		return firstNameRef;
	}

	public void setFirstNameRef(final String firstNameRef) {
		this.firstNameRef = firstNameRef;
	}

	/**
	 * @return lastNameRef
	 */
	public String getLastNameRef() {
		return lastNameRef;
	}

	public void setLastNameRef(final String lastNameRef) {
		this.lastNameRef = lastNameRef;
	}

	/**
	 * @return prefixRef
	 */
	public String getPrefixRef() {
		return prefixRef;
	}

	public void setPrefixRef(final String prefixRef) {
		this.prefixRef = prefixRef;
	}

	/**
	 * @return titleRef
	 */
	public String getTitleRef() {
		return titleRef;
	}

	public void setTitleRef(final String titleRef) {
		this.titleRef = titleRef;
	}
	/**
	 * @return companyNameRef
	 */
	public String getCompanyNameRef() {
		return companyNameRef;
	}

	public void setCompanyNameRef(final String companyNameRef) {
		this.companyNameRef = companyNameRef;
	}

	/**
	 * @return mobilePhoneRef
	 */
	public String getMobilePhoneRef() {
		return mobilePhoneRef;
	}

	public void setMobilePhoneRef(final String mobilePhoneRef) {
		this.mobilePhoneRef = mobilePhoneRef;
	}

	/**
	 * @return emailRef
	 */
	public String getEmailRef() {
		return emailRef;
	}

	public void setEmailRef(final String emailRef) {
		this.emailRef = emailRef;
	}

	/**
	 * @return telRef
	 */
	public String getTelRef() {
		return telRef;
	}

	public void setTelRef(final String telRef) {
		this.telRef = telRef;
	}

	/**
	 * @return faxRef
	 */
	public String getFaxRef() {
		return faxRef;
	}

	public void setFaxRef(final String faxRef) {
		this.faxRef = faxRef;
	}

	/**
	 * @return homepageRef
	 */
	public String getHomepageRef() {
		return homepageRef;
	}

	public void setHomepageRef(final String homepageRef) {
		this.homepageRef = homepageRef;
	}

	/**
	 * @return addressCountryRef
	 */
	public String getAddressCountryRef() {
		return addressCountryRef;
	}

	public void setAddressCountryRef(final String addressCountryRef) {
		this.addressCountryRef = addressCountryRef;
	}

	/**
	 * @return addressLocalityRef
	 */
	public String getAddressLocalityRef() {
		return addressLocalityRef;
	}

	public void setAddressLocalityRef(final String addressLocalityRef) {
		this.addressLocalityRef = addressLocalityRef;
	}

	/**
	 * @return addressPOBOXRef
	 */
	public String getAddressPOBOXRef() {
		return addressPOBOXRef;
	}

	public void setAddressPOBOXRef(final String addressPOBOXRef) {
		this.addressPOBOXRef = addressPOBOXRef;
	}

	/**
	 * @return addressPostalCodeRef
	 */
	public String getAddressPostalCodeRef() {
		return addressPostalCodeRef;
	}

	public void setAddressPostalCodeRef(final String addressPostalCodeRef) {
		this.addressPostalCodeRef = addressPostalCodeRef;
	}

	/**
	 * @return addressStreetRef
	 */
	public String getAddressStreetRef() {
		return addressStreetRef;
	}

	public void setAddressStreetRef(final String addressStreetRef) {
		this.addressStreetRef = addressStreetRef;
	}

	/**
	 * @return addressRegionRef
	 */
	public String getAddressRegionRef() {
		return addressRegionRef;
	}

	public void setAddressRegionRef(final String addressRegionRef) {
		this.addressRegionRef = addressRegionRef;
	}

	/**
	 * Only action 3 is handled; any other value skips the switch and returns false, as does action
	 * 3 when followLink declines.
	 */
	public boolean doAction(final Controller controller, final int action) {
		boolean status = false;
		switch (action) {

		case 3:
			status = followLink(controller); // add contact
			break;
		}

		return status;
	}

	public MSPIMContact getPimContact() {
		return this.pimContact;
	}

	/**
	 * Stores the given reference as is, and null is accepted; followLink then does nothing until a
	 * contact is set again.
	 */
	public void setPimContact(final MSPIMContact pimContact) {
		this.pimContact = pimContact;
	}

	/**
	 * Both conditions must hold before the controller is called. With a focused layout of 0 the
	 * method returns false even when a contact is present. With a nonzero layout and a non-null
	 * contact, the contact is handed to addToContacts and true is returned.
	 */
	private boolean followLink(final Controller controller) {
		boolean status = false;
		if (this.getFocusedLayout() != 0) {
			if (this.getPimContact() != null) {
				controller.addToContacts(this.getPimContact());
				status = true;
			}
		}
		return status;
	}

	/**
	 * The superclass copy runs first so the inherited MSUILink state is in place, then every one
	 * of the sixteen string fields and the contact are taken from the source through its getters.
	 */
	public void copyFrom(final MSUIContact source) {
		super.copyFrom(source);
		this.setAddressCountryRef(source.getAddressCountryRef());
		this.setAddressLocalityRef(source.getAddressLocalityRef());
		this.setAddressPOBOXRef(source.getAddressPOBOXRef());
		this.setAddressPostalCodeRef(source.getAddressPostalCodeRef());
		this.setAddressRegionRef(source.getAddressRegionRef());
		this.setAddressStreetRef(source.getAddressStreetRef());
		this.setCompanyNameRef(source.getCompanyNameRef());
		this.setEmailRef(source.getEmailRef());
		this.setFaxRef(source.getFaxRef());
		this.setFirstNameRef(source.getFirstNameRef());
		this.setHomepageRef(source.getHomepageRef());
		this.setLastNameRef(source.getLastNameRef());
		this.setMobilePhoneRef(source.getMobilePhoneRef());
		// The reference itself is assigned, so after copying, both instances share one
		// MSPIMContact object and a change made through either is seen by the other.
		this.setPimContact(source.getPimContact());
		this.setPrefixRef(source.getPrefixRef());
		this.setTelRef(source.getTelRef());
		this.setTitleRef(source.getTitleRef());
	}
}
