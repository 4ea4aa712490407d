/*
 * Implements the account connection without contacting any service. Calls return fixed results,
 * and several of them only block for about three seconds through delay. getAccount builds the same
 * sample Account each time, and downloadAccount returns that account after the wait.
 */
package com.nokia.mid.appl.sa.io.nokiaaccount;

import com.nokia.mid.appl.sa.tool.Log;

import java.io.IOException;

public class FakeNokiaAccountConnection extends NokiaAccountConnection {

    /**
     * The listener is neither stored nor used, and the new instance is returned without any open
     * call.
     */
    public static NokiaAccountConnection openConnection(NokiaAccountListener listener) throws IOException {
        return new FakeNokiaAccountConnection();
    }

    protected FakeNokiaAccountConnection() {
        super();
    }

    public void close() {
        super.close();
    }

    public synchronized void initializeInterface(Setting setting) throws IOException, NokiaAccountException {
        Log.note("[FakeNokiaAccountConnection.initializeInterface] <----- initialize interface ok ");
    }

    public synchronized void signIn(ConsumerTokens tokens) throws IOException, NokiaAccountException {
        delay(3);
    }

    public synchronized void signOut(boolean local) throws IOException, NokiaAccountException {
        delay(3);
    }

    public synchronized String createSignature(OAuthData oauthData) throws IOException, NokiaAccountException {
        delay(3);
        return "OAuth data";
    }

    /**
     * Every value passes the setters' checks (two-letter country, allowed gender, short names and
     * phone number), so no NokiaAccountException is raised here.
     */
    public synchronized Account getAccount() throws IOException, NokiaAccountException {
        Account account = new Account();
        account.setCountry("FI");
        account.setDateOfBirth("1.1.2009");
        account.setEmail("name@company.example");
        account.setFirstname("Firstname");
        account.setGender(Account.MALE);
        account.setId("ID12345");
        account.setLanguage("English");
        account.setLastname("Lastname");
        account.setPhoneNumber("+123456789");
        account.setUsername("Test User");
        return account;
    }

    public synchronized int editAccount() throws IOException {
        return 0;
    }

    public synchronized int removeAccount() throws IOException {
        return 0;
    }

    public synchronized void uploadAccount(Account account) throws IOException, NokiaAccountException {
        delay(3);
    }

    public synchronized Account downloadAccount() throws IOException, NokiaAccountException {
        delay(3);
        return getAccount();
    }

    public synchronized int cancel() throws IOException {
        return 0;
    }

    /**
     * wait releases this object's monitor, so other synchronized calls can run during the delay,
     * and an interrupt is only logged before the method returns early. A negative argument becomes
     * three seconds, while zero would mean waiting until notified.
     */
    private void delay(int seconds) throws IOException {
        if(seconds <0)
            seconds = 3;
        synchronized (this) {
            try {
                wait(seconds * 1000);
            } catch (Exception e) {
                Log.note("[FakeNokiaAccountConnection.delay] interrupted ");
            }
        }
    }
}
