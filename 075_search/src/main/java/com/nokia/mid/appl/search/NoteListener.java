package com.nokia.mid.appl.search;

import com.nokia.mid.appl.search.ui.Note;

/**
 * Callback for Note so it could communicate with the caller
 */
public interface NoteListener {

    /**
     * Confirmation
     * @param object the note being confirmed
     */
    public void setConfirmation(Note object);

}
