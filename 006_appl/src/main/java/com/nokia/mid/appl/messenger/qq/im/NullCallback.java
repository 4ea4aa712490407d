package com.nokia.mid.appl.messenger.qq.im;

import java.util.Vector;

// No-op fallback ChatListener, used when start() is called with a null
// callback.
final class NullCallback implements ChatListener {
    public final void onRefresh() {
    }

    public final void onListLoaded(int count, Vector items) {
    }

    /**
     * Always returns false and keeps no message.
     */
    public final boolean onItemMessage(ChatSession items, ChatMessage message) {
        return false;
    }

    public final void onItemSelected(ChatSession items) {
    }
}
