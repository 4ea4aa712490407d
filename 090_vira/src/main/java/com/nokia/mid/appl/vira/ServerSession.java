/*
 * Resolves a session for the current user, preferring a SavedSettings record cached in an RMS
 * store over one built by SessionFactory. login records the credentials and searches the store for
 * a record labelled with the username. getSession returns that cached record, or on first need
 * asks the factory once and returns the first entry of the resulting list. logout removes the
 * active session, and trimCache writes the factory's session into the store, evicting the oldest
 * record once the store is full.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;

/**
 * Implements a caching central front end to SessionFactory.
 */
public class ServerSession {
    private SessionFactory sessionFactory;
    private ObserverList client;
    private SavedSettings cachedSession = null;
    private String username;
    private String password;
    /**
     * Store size at which trimCache evicts one record before adding.
     */
    private int minCacheSize = 20;
    private RmsStore cacheStore = new RmsStore("servercache");
    private boolean restored = false;
    private boolean loginAttempted = false; 

    public ServerSession(MidletHost host) {
        sessionFactory = new SessionFactory(host);
    }

    public void login(String username, String password) {
        this.username = username;
        this.password = password;
        cachedSession = null;
        this.client = null;

        // The first record whose label equals the username wins; records that fail to read are
        // skipped.
        ContentSource records[] = this.cacheStore.getRecords();
        restored = false;
        loginAttempted = false;
        for (int ref = 0; ref < records.length; ref++) {
            try {
                ContentSource record = records[ref];
                SavedSettings session = new SavedSettings();
                session.deserialize(record.size(), record.readBytes());
                if (session.getLabel().equals(username)) {
                    cachedSession = session;
                    break;
                }


            } catch (IOException e) {

            }
        }
    }

    public boolean hasClient() {
        return this.client != null;
    }

    public boolean isRestored() {
        return restored;
    }

    public SavedSettings getSession() {
        if (this.cachedSession != null) {
            return this.cachedSession;
        }

        // The factory is asked at most once per login, even when it returns null.
        if (!loginAttempted) {
            loginAttempted = true;
            this.client = this.sessionFactory.createSession(this.username, this.password);
            // True only when the factory returned a non-empty list.
            restored = this.client != null && !this.client.isEmpty();
        }
        return this.client != null ? this.client.first() : null;
    }

    public void logout() {
        if (this.client != null) {
            // A factory session takes precedence; the cached record is deleted only when no
            // factory list exists.
            this.client.removeObserver(this.client.first());
        }
        else if (this.cachedSession != null) {
            this.cacheStore.deleteRecord(cachedSession);
            this.cachedSession = null;
        }
    }

    public void trimCache() {
        if (this.client != null) {
            SavedSettings session = this.client.first();
            if (session != null) {
                // Only a session whose size() is negative is written to the store.
                if (session.size() < 0) {
                    if (this.cacheStore.size() >= this.minCacheSize) {
                        // evict the record with the smallest timestamp
                        SavedSettings tmp = null;
                        // Records that fail to deserialize are left out of the search.
                        ContentSource records[] = this.cacheStore.getRecords();
                        for (int ref = 0; ref < records.length; ref++) {
                            try {
                                ContentSource record = records[ref];
                                SavedSettings cached = new SavedSettings();
                                cached.deserialize(record.size(), record.readBytes());
                                if (tmp == null) {
                                    tmp = cached;
                                }
                                else if (cached.getTimestamp() < tmp.getTimestamp()) {
                                    tmp = cached;
                                }


                            } catch (IOException e) {

                            }
                        }
                        if (tmp != null) {
                            this.cacheStore.deleteRecord(tmp);
                        }
                    }
                    this.cacheStore.addRecord(session);
                }
            }
        }
    }

    public String getUsername() {
        return this.username;
    }

}
