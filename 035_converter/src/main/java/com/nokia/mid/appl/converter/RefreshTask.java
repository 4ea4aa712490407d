package com.nokia.mid.appl.converter;

import java.util.TimerTask;

/**
 * The task that saves the entry list for the editor's entry
 */
public class RefreshTask extends TimerTask {

    private final EntryEditor owner;

    /**
     * Create a new RefreshTask
     *
     * @param editor  the entry editor that created the task
     */
    public RefreshTask(final EntryEditor editor) {
        super();
        this.owner = editor;
    }

    /**
     * Run the task
     */
    public void run() {
        // Runs on the timer thread and saves the shared entry list under the owning editor's entry
        // id.
        RecordStorage.getInstance().saveCategory(EntryEditor.getEntryId(owner), EntryList.entries);
    }

}
