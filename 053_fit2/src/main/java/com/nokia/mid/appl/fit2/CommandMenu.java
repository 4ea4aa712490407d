/*
 * Binds one LCDUI screen to the EventQueue. Each Command added is mapped to an int event id, and
 * each option appended to a List or to a form's single ChoiceGroup is mapped by its index to a
 * value. commandAction picks a handler by screen kind; the text box, form and list handlers post
 * the id together with the entered text, collected form values or selected option. Anything not
 * consumed is posted as the bare id. An OK command given to a List is kept off the screen and
 * pairs list selection with an id.
 */
package com.nokia.mid.appl.fit2;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

class CommandMenu implements CommandListener, ItemStateListener {
    private EventQueue controller;
    private Displayable displayable;
    /**
     * True when built from an Item; the form then holds one item whose value alone is posted and
     * whose ChoiceGroup receives appended options.
     */
    private boolean itemForm = false;
    /**
     * Maps a List or ChoiceGroup index to the value given when the option was appended; created on
     * first use.
     */
    private Hashtable optionValues;
    /**
     * Maps each Command object this menu created to its event id.
     */
    private Hashtable commandIds;
    /**
     * Items added through appendItem, in form order; handleFormCommand reads their values from
     * here.
     */
    private Vector formItems;
    /**
     * The last OK command added; list selection and item changes are reported through its id.
     */
    private Command selectCommand;

    public CommandMenu(EventQueue controller, Displayable displayable) {
        this.controller = controller;
        this.displayable = displayable;
        this.commandIds = new Hashtable();
        this.selectCommand = null;
        // Every command on the screen reaches commandAction, and those without an entry in
        // commandIds are ignored there.
        this.displayable.setCommandListener(this);
    }

    public CommandMenu(EventQueue controller, Displayable displayable, int centerCmd) {
        this(controller, displayable);
        this.addCommand(Command.OK, centerCmd);
    }

    public CommandMenu(EventQueue controller, Displayable displayable, int centerCmd, int backCmd) {
        this(controller, displayable, centerCmd);
        this.addCommand(Command.BACK, backCmd);
    }

    public CommandMenu(EventQueue controller, Item item, int titleCmd, int centerCmd) {
        // The OK command is added before the item, and the Form title comes from Strings.
        this(controller, new Form(Strings.get(titleCmd)), centerCmd);
        this.itemForm = true;
        this.appendItem(item);
    }

    public CommandMenu(EventQueue controller, Item item, int titleCmd, int centerCmd, int backCmd) {
        this(controller, item, titleCmd, centerCmd);
        this.addCommand(Command.BACK, backCmd);
    }

    public synchronized int appendItem(Item item) {
        // Returns the form index, or -1 without storing the item when the screen is not a Form.
        if (this.displayable instanceof Form) {
            if (this.formItems == null) {
                this.formItems = new Vector();
            }

            this.formItems.addElement(item);
            return ((Form)this.displayable).append(item);
        } else {
            return -1;
        }
    }

    public synchronized int appendResourceText(int resourceKey) {
        return this.appendText(Strings.get(resourceKey));
    }

    public synchronized int appendText(String staticText) {
        return this.displayable instanceof Form ? ((Form)this.displayable).append(staticText) : -1;
    }

    public synchronized int appendOption(int titleCmd, int optionName) {
        return this.appendIntOption(titleCmd, optionName, -1);
    }

    public synchronized int appendIntOption(int cmd, int value, int imageId) {
        // The int is boxed so handleListCommand can post it straight as an event id when no OK
        // command exists.
        return this.appendIndexedOption(cmd, new Integer(value), imageId);
    }

    public synchronized int appendSelectableOption(int titleCmd, Object object, boolean selected) {
        return this.appendSelectedOption(titleCmd, object, -1, selected);
    }

    public synchronized int appendSelectedOption(int titleCmd, Object object, int imageId, boolean selected) {
        int index = this.appendIndexedOption(titleCmd, object, imageId);
        // Marks the new option on a List, or on the form's ChoiceGroup when that is the only item
        // of an item form.
        if (index >= 0) {
            if (this.displayable instanceof List) {
                ((List)this.displayable).setSelectedIndex(index, selected);
            }

            if (this.displayable instanceof Form && this.itemForm && this.formItems != null && this.formItems.size() == 1 && this.formItems.elementAt(0) instanceof ChoiceGroup) {
                ((ChoiceGroup)this.formItems.elementAt(0)).setSelectedIndex(index, selected);
            }
        }

        return index;
    }

    public synchronized int appendObjectOption(int titleCmd, Object item) {
        return this.appendIndexedOption(titleCmd, item, -1);
    }

    public synchronized int appendIndexedOption(int title, Object item, int imageId) {
        int index = -1;
        // Appends the localized title and cached image to the form's first item if it is a
        // ChoiceGroup, or to a List. The returned index becomes item's key in optionValues, and
        // other screens get -1 with nothing stored.
        if (this.displayable instanceof Form && this.itemForm) {
            Item some_item = (Item)this.formItems.firstElement();
            if (some_item != null && some_item instanceof ChoiceGroup) {
                index = ((ChoiceGroup)some_item).append(Strings.get(title), ResourceStore.getInstance().getCachedImage(imageId));
            }
        }

        if (this.displayable instanceof List) {
            index = ((List)this.displayable).append(Strings.get(title), ResourceStore.getInstance().getCachedImage(imageId));
        }

        if (index > -1) {
            if (this.optionValues == null) {
                this.optionValues = new Hashtable();
            }

            this.optionValues.put(new Integer(index), item);
        }

        return index;
    }

    public synchronized void addCommand(int type, int cmdId) {
        this.addNamedCommand("", type, cmdId);
    }

    public synchronized void addNamedCommand(String title, int type, int cmdId) {
        // Alerts get CANCEL in place of BACK.
        if (this.displayable instanceof Alert && type == Command.BACK) {
            type = Command.CANCEL;
        }

        Command cmd = new Command(title, type, 0);
        this.commandIds.put(cmd, new Integer(cmdId));
        // An OK command on a List is only recorded, not shown, because list selection arrives as
        // List.SELECT_COMMAND. A later OK replaces selectCommand, but the earlier one keeps its id
        // entry.
        if (!(this.displayable instanceof List) || type != Command.OK) {
            this.displayable.addCommand(cmd);
        }

        if (type == Command.OK) {
            this.selectCommand = cmd;
        }

    }

    public synchronized void addCommandResource(int title, int type, int cmdId) {
        // -1 means no title and gives an empty label.
        if (title == -1) {
            this.addCommand(type, cmdId);
        } else {
            this.addNamedCommand(Strings.get(title), type, cmdId);
        }

    }

    public synchronized void commandAction(Command c, Displayable nextDisplayable) {
        boolean handled = false;
        // Back and cancel skip the screen handlers and go straight to the id lookup. A handler
        // returning true has already posted its own event; otherwise the command's id, if any, is
        // posted with no data.
        if (!this.isBackCommand(c) && !this.isCancelCommand(c)) {
            if (nextDisplayable instanceof Alert) {
                handled = this.handleAlertCommand(c, (Alert)nextDisplayable);
            } else if (nextDisplayable instanceof List) {
                handled = this.handleListCommand(c, (List)nextDisplayable);
            } else if (nextDisplayable instanceof Form) {
                handled = this.handleFormCommand(c, (Form)nextDisplayable);
            } else if (nextDisplayable instanceof TextBox) {
                handled = this.handleTextBoxCommand(c, (TextBox)nextDisplayable);
            } else if (nextDisplayable instanceof Canvas) {
                handled = this.handleCanvasCommand(c, (Canvas)nextDisplayable);
            }
        }

        if (!handled) {
            Integer cmdId = (Integer)this.commandIds.get(c);
            if (cmdId != null) {
                this.controller.enqueue(cmdId);
            }
        }

    }

    public void itemStateChanged(Item item) {
        // Any item change is reported as if OK were pressed on this menu's screen, so forms post
        // their values on each edit.
        this.commandAction(this.selectCommand, this.displayable);
    }

    private boolean handleCanvasCommand(Command c, Canvas canvas) {
        return false;
    }

    private boolean handleTextBoxCommand(Command c, TextBox textBox) {
        boolean processingDone = false;
        // OK posts the typed text with the command's id and counts as handled even without an id,
        // so no bare id follows.
        if (this.isOkCommand(c)) {
            processingDone = true;
            String string = textBox.getString();
            Integer mapped = (Integer)this.commandIds.get(c);
            if (mapped != null) {
                this.controller.enqueueWith(mapped.intValue(), string, true);
            }
        }

        return processingDone;
    }

    private boolean handleFormCommand(Command c, Form form) {
        boolean processingDone = false;
        // Needs OK and at least one stored item. Builds one entry per item in order: a Date, a
        // String, or for a ChoiceGroup an array of the values stored for its selected indexes.
        // Other item kinds leave null.
        if (this.isOkCommand(c) && this.formItems != null && this.formItems.size() >= 1) {
            processingDone = true;
            Object[] data = new Object[this.formItems.size()];

            for(int i = 0; i < this.formItems.size(); ++i) {
                Item item = (Item)this.formItems.elementAt(i);
                if (item instanceof DateField) {
                    data[i] = ((DateField)item).getDate();
                } else if (item instanceof TextField) {
                    data[i] = ((TextField)item).getString();
                } else if (item instanceof ChoiceGroup) {
                    ChoiceGroup choiceGroup = (ChoiceGroup)item;
                    boolean[] selection = new boolean[choiceGroup.size()];
                    choiceGroup.getSelectedFlags(selection);
                    Vector selectedOptions = new Vector();

                    // For example, flags {true, false, true} collect the values appended at
                    // indexes 0 and 2, in that order.
                    for(int b = 0; b < selection.length; ++b) {
                        if (selection[b]) {
                            selectedOptions.addElement(this.optionValues.get(new Integer(b)));
                        }
                    }

                    Object[] selectionData = new Object[selectedOptions.size()];

                    for(int j = 0; j < selectionData.length; ++j) {
                        selectionData[j] = selectedOptions.elementAt(j);
                    }

                    data[i] = selectionData;
                }
            }

            Integer integer = (Integer)this.commandIds.get(c);
            if (integer != null && data.length > 0) {
                // An item form posts its single value; other forms post the whole array.
                Object result = this.itemForm ? data[0] : data;
                this.controller.enqueueWith(integer.intValue(), result, true);
            }
        }

        return processingDone;
    }

    private boolean handleListCommand(Command c, List list) {
        boolean processingDone = false;
        int selected = list.getSelectedIndex();
        // Only the implicit select is handled here. With no OK command, the stored option value
        // itself is posted as the event id, which is how a menu of appendIntOption entries works.
        // With one, the OK id is posted and the option travels as data.
        if (c == List.SELECT_COMMAND) {
            processingDone = true;
            if (this.optionValues != null) {
                Object option = this.optionValues.get(new Integer(selected));
                if (this.selectCommand == null) {
                    this.controller.enqueue((Integer)option);
                } else {
                    Integer command = (Integer)this.commandIds.get(this.selectCommand);
                    if (command != null) {
                        this.controller.enqueueWith(command.intValue(), option, true);
                    }
                }
            }
        }

        return processingDone;
    }

    private boolean handleAlertCommand(Command c, Alert alert) {
        return false;
    }

    public synchronized void navigateBack() {
        // Shows the wrapped screen through ScreenManager.getInstance, passing an empty string.
        ScreenManager.getInstance((Display)null).show(this.displayable, "");
    }

    public Displayable getDisplayable() {
        return this.displayable;
    }

    private boolean isOkCommand(Command c) {
        return c.getCommandType() == Command.OK;
    }

    private boolean isBackCommand(Command c) {
        return c.getCommandType() == Command.BACK;
    }

    private boolean isCancelCommand(Command c) {
        return c.getCommandType() == Command.CANCEL;
    }
}
