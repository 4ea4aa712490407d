/*
 * Keeps each BaseItem row's position field equal to its row index, and its view mode equal to the
 * form's, through append, insert, set and setMode. set can also move an item already in the form.
 * refreshItems renews the reorder commands after rows move. Selections reach the Navigator through
 * selectItem and notifyItem.
 */
package com.nokia.mid.appl.emcl4.gui;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

import com.nokia.mid.appl.emcl4.Navigator;

public final class FileListForm extends Form{
    public int viewMode;
    private Navigator navigator;
    public int lastIndex;
    
    public FileListForm(final String s, final Navigator navigator, final int viewMode) {
        super(s);
        this.lastIndex = -1;
        this.initMode(viewMode);
        this.navigator = navigator;
    }
    
    /**
     * Puts item at row index, first removing it if already present; with five rows, set(3, item)
     * for the item at row 1 deletes it, lowers the target to 2 and replaces the row that was at 3
     * before the delete.
     */
    public final void set(final int index, final Item item) {
        if (item instanceof BaseItem) {
            ((BaseItem)item).setViewMode(this.viewMode);
        }
        final int indexOf = this.indexOf(item);
        int target = index;
        if (indexOf > -1 && indexOf <= this.size() - 1) {
            this.delete(indexOf);
            if (indexOf < index) {
                --target;
            }
            // Rows after the removed one moved up, so their positions are renumbered.
            for (int i = indexOf; i < this.size(); ++i) {
                final Item item2 = this.get(i);
                if (item2 instanceof BaseItem) {
                    ((BaseItem)item2).position = i;
                }
            }
        }
        final int size = this.size();
        try {
            // A target past the last row appends instead of replacing.
            if (target > size - 1) {
                final int append = super.append(item);
                if (item instanceof BaseItem) {
                    ((BaseItem)item).position = append;
                }
                return;
            }
            super.set(target, item);
            if (!(item instanceof BaseItem)) {
                return ;
            }
            ((BaseItem)item).position = target;
        }
        catch (Error err) {
            err.printStackTrace();
        }
    }
    
    /**
     * Removing and re-adding each ReorderItem's commands lets it recheck whether it is now first
     * or last in the folder order.
     */
    public final void refreshItems() {
        for (int i = 0; i < this.size(); ++i) {
            if (this.get(i) instanceof ReorderItem) {
                ((ReorderItem)this.get(i)).removeCommands();
                ((ReorderItem)this.get(i)).addCommands();
            }
        }
    }
    
    /**
     * Compares by identity and returns the first row holding this very item, or -1.
     */
    private int indexOf(final Item item) {
        int index = -1;
        for (int size = this.size(), i = 0; i < size && index == -1; ++i) {
            if (this.get(i) == item) {
                index = i;
            }
        }
        return index;
    }
    
    public final int append(final Item item) {
        if (item instanceof BaseItem) {
            ((BaseItem)item).setViewMode(this.viewMode);
        }
        final int append = super.append(item);
        if (item instanceof BaseItem) {
            ((BaseItem)item).position = append;
        }
        return append;
    }
    
    /**
     * Rows from index onward shift down, so their positions are renumbered. The inserted item
     * gets the form's view mode, as in append and set.
     */
    public final void insert(final int index, final Item item) {
        if (item instanceof BaseItem) {
            ((BaseItem)item).setViewMode(this.viewMode);
        }
        super.insert(index, item);
        for (int i = index; i < this.size(); ++i) {
            final Item item2 = this.get(i);
            if (item2 instanceof BaseItem) {
                ((BaseItem)item2).position = i;
            }
        }
    }
    
    /**
     * viewMode starts at 0, so a non-zero mode is applied here; the form is still empty, so no
     * item is touched.
     */
    private void initMode(final int viewMode) {
        this.setMode(viewMode, false);
    }
    
    /**
     * Nothing happens unless the mode changes or force is set; MessageItem rows have their
     * commands removed before the change and added back after it.
     */
    public final void setMode(final int viewMode, final boolean force) {
        if (this.viewMode != viewMode || force) {
            this.viewMode = viewMode;
            for (int size = this.size(), i = 0; i < size; ++i) {
                if (this.get(i) instanceof BaseItem) {
                    if (this.get(i) instanceof MessageItem) {
                        ((MessageItem)this.get(i)).removeCommands();
                    }
                    ((BaseItem)this.get(i)).setViewMode(viewMode);
                    if (this.get(i) instanceof MessageItem) {
                        ((MessageItem)this.get(i)).addCommands();
                    }
                }
            }
        }
    }
    
    /**
     * Indexes at or past the end are ignored.
     */
    private void fireItemAction(final int index) {
        if (index < this.size()) {
            this.navigator.itemSelected(this.get(index));
        }
    }
    
    public final void selectItem(final int index) {
        this.fireItemAction(index);
    }
    
    protected final void notifyItem(final Item item) {
        if (item == null) {
            return;
        }
        this.navigator.itemSelected(item);
    }
}
