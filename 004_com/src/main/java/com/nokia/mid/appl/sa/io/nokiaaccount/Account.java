package com.nokia.mid.appl.sa.io.nokiaaccount;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

/**
 * Every field may be null until it is set or read. A setter that rejects its input throws
 * NokiaAccountException and keeps the previous value.
 */
public class Account {
    public static final String MALE="male";
    public static final String FEMALE="female";
    private String id;
    private String username;
    private String phoneNumber;
    private String email;
    private String language;
    private String country;
    private String dateOfBirth;
    private String firstname;
    private String lastname;
    private String gender;

    /** @return the id */
    public String getId() {
        return id;
    }

    /** @param id the id to set */
    public void setId(String id) {
        this.id = id;
    }

    /** @return the username */
    public String getUsername() {
        return username;
    }

    /** @param username the username to set */
    public void setUsername(String username) {
        this.username = username;
    }

    /** @return the phoneNumber */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** @param phoneNumber the phoneNumber to set */
    public void setPhoneNumber(String phoneNumber) throws NokiaAccountException {
        // Null clears the number. Anything over 18 characters is rejected, so "+123456789" (10
        // characters) passes.
        if (phoneNumber != null && phoneNumber.length() > 18) {
            throw new NokiaAccountException("Invalid data");
        }
        this.phoneNumber = phoneNumber;
    }

    /*
     * @returns the email
     */
    public String getEmail() {
        return email;
    }

    /*
     * sets the email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /** @return the language */
    public String getLanguage() {
        return language;
    }

    /** @param language the language to set */
    public void setLanguage(String language) {
        this.language = language;
    }

    /** @return the country */
    public String getCountry() {
        return country;
    }

    /**
     * @param country the country to set
     * Note: "country" string has maximum length of two characters.
     */
    public void setCountry(String country) throws NokiaAccountException {
        // Unlike the phone number, null is rejected here, so the country cannot be cleared through
        // this setter. "FI" passes, "FIN" fails, and an empty string passes.
        if (country != null && country.length() <= 2) {
            this.country = country;
        } else {
            throw new NokiaAccountException("Invalid data");
        }
    }

    /** @return the dateOfBirth */
    public String getDateOfBirth() {
        return dateOfBirth;
    }

    /*
     * @param dateOfBirth the dateOfBirth to set
     */
    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    /** @return the firstname */
    public String getFirstname() {
        return firstname;
    }

    /**
     * @param firstname the firstname to set
     * Note: "firstname" string has maximum length of 50 characters.
     */
    public void setFirstname(String firstname) throws NokiaAccountException {
        // Null is rejected. The limit is inclusive: 50 characters pass and 51 fail.
        if (firstname != null && firstname.length() <= 50) {
            this.firstname = firstname;
        } else {
            throw new NokiaAccountException("Invalid data");
        }
    }

    /** @return the lastname */
    public String getLastname() {
        return lastname;
    }

    /**
     * @param lastname the lastname to set
     * Note: "lastname" string has maximum length of 50 characters.
     */
    public void setLastname(String lastname) throws NokiaAccountException {
        // Null is rejected here too, so a last name cannot be cleared once it is set.
        if (lastname != null && lastname.length() <= 50) {
            this.lastname = lastname;
        } else {
            throw new NokiaAccountException("Invalid data");
        }
    }

    /** @return the gender */
    public String getGender() {
        return gender;
    }

    /**
     * @param gender the gender to set
     * Possible values: MALE or FEMALE.
     */
    public void setGender(String gender) throws NokiaAccountException {
        // Case is ignored when matching, but the value is stored as given, so "Male" stays "Male"
        // rather than becoming MALE.
        if (gender != null && (MALE.equalsIgnoreCase(gender) || FEMALE.equalsIgnoreCase(gender))) {
            this.gender = gender;
        } else {
            throw new NokiaAccountException("Invalid data");
        }
    }

    /**
     * The id and username are read unconditionally. The other fields are read only when isExisted
     * finds them by name. Values read here bypass the setter limits, so lengths and gender are not
     * checked.
     */
    public void read(DataDecoder decoder) throws IOException {
        id = decoder.getString(10);
        username = decoder.getString(10);
        if (NokiaAccountConnection.isExisted(10, "phone_number", decoder)) {
            phoneNumber = decoder.getString(10);
        }
        if (NokiaAccountConnection.isExisted(10, "email_address", decoder)) {
            email = decoder.getString(10);
        }
        if (NokiaAccountConnection.isExisted(10, "language", decoder)) {
            language = decoder.getString(10);
        }
        if (NokiaAccountConnection.isExisted(10, "country", decoder)) {
            country = decoder.getString(10);
        }
        if (NokiaAccountConnection.isExisted(10, "date_of_birth", decoder)) {
            dateOfBirth = decoder.getString(10);
        }
        // The name fields use type 11 while all other fields use 10. The read and write methods
        // must agree on each code.
        if (NokiaAccountConnection.isExisted(11, "first_name", decoder)) {
            firstname = decoder.getString(11);
        }
        if (NokiaAccountConnection.isExisted(11, "last_name", decoder)) {
            lastname = decoder.getString(11);
        }
        if (NokiaAccountConnection.isExisted(10, "gender", decoder)) {
            gender = decoder.getString(10);
        }
    }

    /**
     * Id and username are always put, even when null. Optional fields are written only when
     * non-null, which matches read skipping absent ones.
     */
    public void write(DataEncoder encoder) throws IOException {
      encoder.put(10, "account_id", id);
      encoder.put(10, "username", username);
      if (phoneNumber != null){
        encoder.put(10, "phone_number", phoneNumber);
      }
      if (email != null){
        encoder.put(10, "email_address", email);
      }
      if (language != null){
        encoder.put(10, "language", language);
      }
      if (country != null){
        encoder.put(10, "country", country);
      }
      if (dateOfBirth != null){
        encoder.put(10, "date_of_birth", dateOfBirth);
      }
      if (firstname != null){
        encoder.put(11, "first_name", firstname);
      }
      if (lastname != null){
        encoder.put(11, "last_name", lastname);
      }
      if (gender != null){
        encoder.put(10, "gender", gender);
      }
    }

}
