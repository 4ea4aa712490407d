package com.nokia.mid.appl.emcl4.gui;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

import com.nokia.mid.appl.emcl4.AlertController;

/**
 * Keeps each BaseItem's index equal to its position and pushes the form's mode to every BaseItem
 * added.
 */
public final class ItemInfo extends Form {
	private AlertController screenManager;
    public int mode;
    public int focusIndex = -1;
	
    public ItemInfo(String title, AlertController display, int mode) {
        super(title);
        setMode(mode);
        screenManager = display;
    }

    /**
     * Removes item if already present, then appends it when index is past the end or replaces the
     * item at index. Errors from Form are printed, not thrown.
     */
    public final void set(int index, Item item)
    {
    	int oldIndex, count;
        if((item instanceof BaseItem))
        {
            ((BaseItem)item).setDisplayMode(mode);
        }
        oldIndex = indexOf(item);
        if(oldIndex > -1 && oldIndex <= size() - 1)
        {
            delete(oldIndex);
            for(int i = oldIndex; i < size(); i++)
            {
                if((get(i) instanceof BaseItem))
                {
                    ((BaseItem)get(i)).index = i;
                }
            }
        }
        count = size();
        try
        {
        	int i = -1;
            if(index > count - 1)
            {
                i = super.append(item);
                if((item instanceof BaseItem))
                {
                    ((BaseItem)item).index = i;
                }
                
            }
            else
            {
            	super.set(index, item);
                if((item instanceof BaseItem))
                {
                    ((BaseItem)item).index = index;
                }
            }
        }
        catch(Error error)
        {
            error.printStackTrace();
        }
    }

    private int indexOf(Item item)
    {
        int result = -1;
        int count = size();
        for(int i = 0; i < count && result == -1; i++)
        {
            if(get(i) == item)
            {
                result = i;
            }
        }

        return result;
    }

    public final int append(Item item)
    {
        if((item instanceof BaseItem))
        {
            ((BaseItem)item).setDisplayMode(mode);
        }
        int result = super.append(item);
        if((item instanceof BaseItem))
        {
            ((BaseItem)item).index = result;
        }

        return result;
    }

    /**
     * Items from index onwards shift by one, so their stored index is rewritten.
     */
    public final void insert(int index, Item item)
    {
        if((item instanceof BaseItem))
        {
            ((BaseItem)item).setDisplayMode(mode);
        }
        super.insert(index, item);
        for(int i = index; i < size(); i++)
        {
            Item component = get(i);
            if((component instanceof BaseItem))
            {
                ((BaseItem)component).index = i;
            }
        }

    }

    /**
     * Acts only on a change. A RecordItem drops its commands before the mode switch and re-adds
     * them after.
     */
    public final void setMode(int mode)
    {
        if(this.mode != mode)
        {
            this.mode = mode;
            int count = size();
            for(int i = 0; i < count; i++)
            {
                if((get(i) instanceof BaseItem))
                {
                    if((get(i) instanceof RecordItem))
                    {
                        ((RecordItem)get(i)).removeCommands();
                    }
                    ((BaseItem)get(i)).setDisplayMode(mode);
                    if((get(i) instanceof RecordItem))
                    {
                        ((RecordItem)get(i)).addCommands();
                    }
                }

            }

        }
    }
    
    /**
     * Gives every BaseItem its position again after rows were moved, and each folder row the
     * reorder commands of its new place.
     */
    public final void refresh()
    {
        for(int i = 0; i < size(); i++)
        {
            if((get(i) instanceof BaseItem))
            {
                ((BaseItem)get(i)).index = i;
            }
            if((get(i) instanceof ReorderItem))
            {
                ((ReorderItem)get(i)).removeCommands();
                ((ReorderItem)get(i)).updateCommands();
            }
        }
    }

    /** Puts the focus on the row at index. */
    public final void refresh(int index)
    {
        selectItem(get(index));
    }

    /** Switches the rows to mode (2 marking, 3 normal); force applies it again when unchanged. */
    public final void setChecked(int mode, boolean force)
    {
        if (force)
        {
            this.mode = ~mode;
        }
        setMode(mode);
    }

    protected final void selectItem(Item item)
    {
        // A null item is ignored.
        if (item != null) {
            screenManager.showItem(item);
        }
    }
}
