/*
 * Holds one contact's fields as plain strings that are set and read one at a time; no setter
 * checks, trims or combines its value, and every field stays null until it is set.
 */
package com.nokia.mid.appl.search.util;

/**
 * A contact found in a search result, kept until MSPIMHandler adds it to the phone's contacts.
 * A value left null is not added.
 */
public class MSPIMContact {

    /**
     * First and last name are stored apart; nothing here joins them into one name.
     */
    private String firstName;
    private String lastName;
    private String prefix;
    private String title;
    private String companyName;
    private String email;
    /**
     * Three separate numbers: general telephone, mobile and fax, each set on its own.
     */
    private String tel;
    private String mobilePhone;
    private String fax;
    private String homepage;
    /**
     * The postal address is split into street, region, postal code, post office box, locality and
     * country, each its own field.
     */
    private String addressStreet;
    private String addressRegion;
    private String addressPostalCode;
    private String addressPOBOX;
    private String addressLocality;
    /**
     * addressCountry alone is public, so it can be written directly as well as through
     * setAddressCountry; both read and write the same field.
     */
    public String addressCountry;

    /**
     * Each getter returns the stored reference as it is, or null if it was never set.
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Each setter takes any value, null included, and replaces the previous one.
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getHomepage() {
        return homepage;
    }

    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    public String getAddressStreet() {
        return addressStreet;
    }

    public void setAddressStreet(String addressStreet) {
        this.addressStreet = addressStreet;
    }

    public String getAddressRegion() {
        return addressRegion;
    }

    public void setAddressRegion(String addressRegion) {
        this.addressRegion = addressRegion;
    }

    public String getAddressPostalCode() {
        return addressPostalCode;
    }

    public void setAddressPostalCode(String addressPostalCode) {
        this.addressPostalCode = addressPostalCode;
    }

    public String getAddressPOBOX() {
        return addressPOBOX;
    }

    public void setAddressPOBOX(String addressPOBOX) {
        this.addressPOBOX = addressPOBOX;
    }

    public String getAddressLocality() {
        return addressLocality;
    }

    public void setAddressLocality(String addressLocality) {
        this.addressLocality = addressLocality;
    }

    public String getAddressCountry() {
        return addressCountry;
    }

    public void setAddressCountry(String addressCountry) {
        this.addressCountry = addressCountry;
    }
}
