package com.nokia.mid.appl.converter;

import java.util.TimerTask;

public class SaveTask
        extends TimerTask {

    /** Reference to the instance scheduling this TimerTask.*/
    private final EntryForm editor;


    public SaveTask(EntryForm editor) {
        this.editor = editor;
    }

    /**
     * Saves the edited category to its RecordStore.
     */
    public void run() {
        // Runs on the timer thread and saves the category of the form that scheduled it, even if
        // another form has since become current.
        EntryStore.getInstance().saveCategory(EntryForm.getCategoryId(editor));
    }
}
