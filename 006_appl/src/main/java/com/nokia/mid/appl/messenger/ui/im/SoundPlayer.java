package com.nokia.mid.appl.messenger.ui.im;

/** Answers the notice the chat screen shows (its OK and Cancel commands): both close it. */
final class SoundPlayer {
    private final ChatScreen owner;

    SoundPlayer(ChatScreen owner) {
        this.owner = owner;
    }

    void accept() {
        owner.canvas.back();
    }

    void decline() {
        owner.canvas.back();
    }
}
