package com.nokia.mid.appl.mupe.ui;

import javax.microedition.lcdui.Command;

/**
 * A menu command of a server-described screen; its id names the hook it runs.
 */
public class UICommand extends Command {
    private String id;

    public UICommand(String id, String label, int type, int priority) {
        super(label, type, priority);
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void deinit() {
        id = null;
    }
}
