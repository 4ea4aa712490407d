package com.nokia.mid.appl.search;

import javax.microedition.lcdui.Item;

/**
 * A listener for ResultsForm's CustomItems. This way streaming CustomItems can communicate
 * with ResultsForm and control it
 * @see CustomItem
 */
public interface CustomItemListener {

    /**
     * Notify parent that media item is ready
     * @param ready whether media is ready
     */
    public void refreshItems(boolean ready);

    /**
     * Pass a key event from sub-container (e.g. CustomItem) to parent container
     * @param keyCode a keyevent
     * @param sender a CustomItem object
     */
    public void keyPressEvent(int keyCode, Item sender);

}
