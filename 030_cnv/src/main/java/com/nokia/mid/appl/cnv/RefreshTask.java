/*
 * Timer task that saves the shared ItemList.items into the record store of the form's category.
 */
package com.nokia.mid.appl.cnv;

import java.util.TimerTask;

public class RefreshTask extends TimerTask {
    private final EntryForm form;

    public RefreshTask(EntryForm form) {
        this.form = form;
    }

    public void run() {
        RecordStorage.getInstance().saveCategory(EntryForm.getIndex(form), ItemList.items);
    }
}
