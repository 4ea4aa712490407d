/*
 * Callbacks for a chat view: refresh, a loaded list, a session message answered with a boolean,
 * and selection.
 */
package com.nokia.mid.appl.messenger.qq.im;

import java.util.Vector;

public interface ChatListener
{
    public abstract void onRefresh();

    public abstract void onListLoaded(int i, Vector vector);

    public abstract boolean onItemMessage(ChatSession session, ChatMessage message);

    public abstract void onItemSelected(ChatSession session);
}
