package com.nokia.mid.appl.messenger.qq.im;

import java.util.Vector;

/** What the IM core tells the screen: login steps and end, list changes, arriving messages. */
public interface StatusView {
    void setStatusText(short status);

    void onEnter();

    void onHide();

    void onClose(StringBuffer statusMessage, boolean hasError);

    void refresh();

    void refreshAll();

    void showTabZero();

    void showTabOne();

    void showListTab();

    void showTabThree();

    void clearCache();

    void onShow();

    void notifyOk();

    void showContactInfo(ChatThread contact);

    void onItems(Vector items);

    boolean handleResult(ChatThread contact, ChatMessage message);

    boolean onKey(int type);

    void onDelay(short state, long uin);
}
