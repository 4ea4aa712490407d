package com.nokia.mid.appl.sa.io.messaging;

/**
 * A mailbox of the messaging service: its user name and account name.
 */
public class Mailbox {

    private String username;
    private String accountName;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String toString() {
        return accountName + " (" + username + ")";
    }
}
