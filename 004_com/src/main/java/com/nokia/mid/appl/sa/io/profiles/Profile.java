/*
 * Holds one profile's settings as plain fields, each with a getter and setter, and has no logic of
 * its own. ProfilesConnection creates instances and fills different subsets depending on the
 * request. getProfiles sets only index, name and active. readProfile sets whatever parameters the
 * reply carries, plus the index. getCapability sets only the index and the two capability arrays.
 * Any field a reply leaves out keeps its Java default, so null, 0 or false can mean "not reported"
 * as well as a real value.
 */
package com.nokia.mid.appl.sa.io.profiles;

import java.util.Vector;

public class Profile {

    /**
     * ProfilesConnection casts this to a byte when it writes a request, so for example 200 is sent
     * as -56.
     */
    private int index;

    private String name;

    /**
     * getActiveProfile picks the first listed profile with this flag set.
     */
    private boolean active = false;

    /**
     * Filled only from the "expiration" text of a ReadProfile reply; activateProfile takes its own
     * expiration string and neither reads nor updates this field.
     */
    private String expiration;

    /**
     * Filled from the "keypad_tones" reply parameter through getByteValue.
     */
    private int keypadTone;

    private String ringingType;

    /**
     * Set through getWStringValue when the element has type 11, or through getStringValue when it
     * has type 10; any other type leaves it null.
     */
    private String ringingTone;

    /**
     * Read from the reply as a byte value; modifyProfile sends a new volume without touching this
     * field on any Profile.
     */
    private int ringingToneVolume;

    private String messageAlertType;

    private String messageAlertTone;

    private boolean warningToneEnabled;

    private boolean vibrationEnabled;

    private String imAlertType;

    private String imAlertTone;

    private String pttVoiceStatus;

    private String pttNotificationType;

    private String pttNotificationTone;

    private String pttCallbackType;

    private String pttCallbackTone;

    private boolean lightSequenceEnabled;

    /**
     * Accepts either a boolean element or the strings "On" and "Off"; any other string gives
     * false.
     */
    private boolean incomingCallVideoEnabled;

    private String incomingCallVideo;

    private boolean applicationToneEnabled;

    private String emailAlertType;

    private String emailAlertTone;

    private boolean listEndToneEnabled;

    /**
     * parseProfile builds a new Vector for each profile from the reply's integer array, keeping
     * the array's order; it stays null if the reply has no profile_call_groups.
     */
    private Vector profileCallGroups; /* vector of Integer call group indexes */

    /**
     * String list from the "read_only" element of a GetCapability reply; it stays null on profiles
     * obtained any other way.
     */
    private String readOnlyCapability[];

    /**
     * String list from the "read_write" element of a GetCapability reply; it stays null on
     * profiles obtained any other way.
     */
    private String readWriteCapability[];


    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getExpiration() {
        return expiration;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public int getKeypadTone() {
        return keypadTone;
    }

    public void setKeypadTone(int keypadTone) {
        this.keypadTone = keypadTone;
    }

    public String getRingingType() {
        return ringingType;
    }

    public void setRingingType(String ringingType) {
        this.ringingType = ringingType;
    }

    public String getRingingTone() {
        return ringingTone;
    }

    public void setRingingTone(String ringingTone) {
        this.ringingTone = ringingTone;
    }

    public int getRingingToneVolume() {
        return ringingToneVolume;
    }

    public void setRingingToneVolume(int ringingToneVolume) {
        this.ringingToneVolume = ringingToneVolume;
    }

    public String getMessageAlertType() {
        return messageAlertType;
    }

    public void setMessageAlertType(String messageAlertType) {
        this.messageAlertType = messageAlertType;
    }

    public String getMessageAlertTone() {
        return messageAlertTone;
    }

    public void setMessageAlertTone(String messageAlertTone) {
        this.messageAlertTone = messageAlertTone;
    }

    public boolean isWarningToneEnabled() {
        return warningToneEnabled;
    }

    public void setWarningToneEnabled(boolean warningToneEnabled) {
        this.warningToneEnabled = warningToneEnabled;
    }

    public boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public void setVibrationEnabled(boolean vibrationEnabled) {
        this.vibrationEnabled = vibrationEnabled;
    }

    public String getImAlertType() {
        return imAlertType;
    }

    public void setImAlertType(String imAlertType) {
        this.imAlertType = imAlertType;
    }

    public String getImAlertTone() {
        return imAlertTone;
    }

    public void setImAlertTone(String imAlertTone) {
        this.imAlertTone = imAlertTone;
    }

    public String getPttVoiceStatus() {
        return pttVoiceStatus;
    }

    public void setPttVoiceStatus(String pttVoiceStatus) {
        this.pttVoiceStatus = pttVoiceStatus;
    }

    public String getPttNotificationType() {
        return pttNotificationType;
    }

    public void setPttNotificationType(String pttNotificationType) {
        this.pttNotificationType = pttNotificationType;
    }

    public String getPttNotificationTone() {
        return pttNotificationTone;
    }

    public void setPttNotificationTone(String pttNotificationTone) {
        this.pttNotificationTone = pttNotificationTone;
    }

    public String getPttCallbackType() {
        return pttCallbackType;
    }

    public void setPttCallbackType(String pttCallbackType) {
        this.pttCallbackType = pttCallbackType;
    }

    public String getPttCallbackTone() {
        return pttCallbackTone;
    }

    public void setPttCallbackTone(String pttCallbackTone) {
        this.pttCallbackTone = pttCallbackTone;
    }

    public boolean isLightSequenceEnabled() {
        return lightSequenceEnabled;
    }

    public void setLightSequenceEnabled(boolean lightSequenceEnabled) {
        this.lightSequenceEnabled = lightSequenceEnabled;
    }

    public boolean isIncomingCallVideoEnabled() {
        return incomingCallVideoEnabled;
    }

    public void setIncomingCallVideoEnabled(boolean incomingCallVideoEnabled) {
        this.incomingCallVideoEnabled = incomingCallVideoEnabled;
    }

    public String getIncomingCallVideo() {
        return incomingCallVideo;
    }

    public void setIncomingCallVideo(String incomingCallVideo) {
        this.incomingCallVideo = incomingCallVideo;
    }

    public boolean isApplicationToneEnabled() {
        return applicationToneEnabled;
    }

    public void setApplicationToneEnabled(boolean applicationToneEnabled) {
        this.applicationToneEnabled = applicationToneEnabled;
    }

    public String getEmailAlertType() {
        return emailAlertType;
    }

    public void setEmailAlertType(String emailAlertType) {
        this.emailAlertType = emailAlertType;
    }

    public String getEmailAlertTone() {
        return emailAlertTone;
    }

    public void setEmailAlertTone(String emailAlertTone) {
        this.emailAlertTone = emailAlertTone;
    }

    public boolean isListEndToneEnabled() {
        return listEndToneEnabled;
    }

    public void setListEndToneEnabled(boolean listEndToneEnabled) {
        this.listEndToneEnabled = listEndToneEnabled;
    }

    /**
     * Returns the stored Vector itself, so any change the caller makes also shows in this profile.
     */
    public Vector getProfileCallGroups() {
        return profileCallGroups;
    }

    /**
     * Stores the reference without copying it.
     */
    public void setProfileCallGroups(Vector profileCallGroups) {
        this.profileCallGroups = profileCallGroups;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public String[] getReadOnlyCapability() {
        return readOnlyCapability;
    }

    public void setReadOnlyCapability(String[] readOnlyCapability) {
        this.readOnlyCapability = readOnlyCapability;
    }

    public String[] getReadWriteCapability() {
        return readWriteCapability;
    }

    public void setReadWriteCapability(String[] readWriteCapability) {
        this.readWriteCapability = readWriteCapability;
    }

}
