/*
 * Runs the screens for editing two short text lists and a contact's nickname, and sends SMS
 * messages through the Wireless Messaging API. The constructor builds the edit form, add form,
 * main list and text box once, while the info form and entry list are rebuilt on each show call.
 * Every screen sends its commands to the single commandAction, which tells them apart by command
 * identity and, for list selection, by the source screen. Both list editors share selectedIndex:
 * the entry list is saved as page 7 and the main list, minus its fixed first row, as page 6. Each
 * SMS request runs on its own thread, which sets the shared number and text fields under the
 * object lock before sendSms reads them.
 */
package com.nokia.mid.appl.messenger.ui.im;

import com.nokia.mid.appl.kqq4.StringTable;
import com.nokia.mid.appl.messenger.qq.im.AppCore;
import com.nokia.mid.appl.messenger.qq.im.ChatThread;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Implements Runnable so the object itself can be given to a Thread, in which case run sends with
 * whatever smsNumber and smsText hold at that moment.
 */
public final class ImContactsScreen implements CommandListener, Runnable {

    /**
     * Owner whose canvas handles showing screens and going back, and whose settingsPanel and
     * messageMenu receive the results of the info form and the entry list.
     */
    private ChatScreen midlet;

    /**
     * Titles and labels are looked up in StringTable by index once, when the instance is created.
     */
    private final String listTitle
            = StringTable.get(107);
    private final String submitLabel
            = StringTable.get(68);
    private final String addTitle
            = StringTable.get(102);

    private final String selectListTitle
            = StringTable.get(112);
    private final String addFormTitle
            = StringTable.get(103);
    private final String editFormTitle
            = StringTable.get(108);

    private final String emptyItemLabel
            = StringTable.get(202);
    private final String cannotEditText
            = StringTable.get(288);
    private final String cannotDeleteText
            = StringTable.get(287);

    private Form infoForm;
    private TextField nameField;
    private List entryList;
    private Form editForm;
    private TextField editField;
    private Form addForm;
    private TextField addField;
    private List mainList;
    private TextBox entryBox;

    private Command backCommand
            = new Command(StringTable.get(292), Command.BACK, 1);
    /**
     * Same label and type as backCommand but a separate object, so commandAction can tell them
     * apart: on the entry list this one saves the rows before going back.
     */
    private Command confirmCommand
            = new Command(StringTable.get(292), Command.BACK, 1);
    private Command confirmNameCommand
            = new Command(StringTable.get(70), Command.OK, 1);
    private Command addEntryCommand
            = new Command(StringTable.get(59), Command.SCREEN, 2);
    private Command editEntryCommand
            = new Command(StringTable.get(63), Command.SCREEN, 1);
    private Command deleteEntryCommand
            = new Command(StringTable.get(62), Command.SCREEN, 3);
    private Command saveEditCommand
            = new Command(StringTable.get(64), Command.OK, 1);
    /**
     * A separate object from saveEditCommand, though it has the same label, so a save from the add
     * form appends a row instead of replacing the selected one.
     */
    private Command saveAddCommand
            = new Command(StringTable.get(64), Command.OK, 1);
    private Command cancelCommand
            = new Command(StringTable.get(292), Command.BACK, 1);
    /**
     * Sits on the main list and saves its rows as page 6 before going back.
     */
    private Command saveListCommand
            = new Command(StringTable.get(292), Command.BACK, 1);
    private Command submitCommand
            = new Command(submitLabel, Command.SCREEN, 1);
    private Command editCommand
            = new Command(StringTable.get(63), Command.SCREEN, 1);
    private Command addCommand
            = new Command(StringTable.get(59), Command.SCREEN, 1);
    private Command deleteCommand
            = new Command(StringTable.get(62), Command.SCREEN, 1);
    private Command saveBoxCommand
            = new Command(StringTable.get(64), Command.OK, 1);

    /**
     * When true, selecting a main-list row opens it for editing instead of reporting it, and the
     * submit command is not offered.
     */
    private boolean singleSelect = false;
    /**
     * Shared by both list editors; for the main list a value equal to mainList.size() marks an add
     * rather than an edit of an existing row.
     */
    private int selectedIndex = 0;

    /**
     * Set by showContactInfo and read when the nickname is confirmed.
     */
    private ChatThread contact;

    /**
     * Written by queueSms sender threads and read by sendSms; smsAddress is rebuilt from smsNumber
     * on every send.
     */
    private String smsNumber = "1700";
    private String smsText = "";
    private String smsAddress = "";

    /**
     * The edit and add fields are created with a 50-character limit before initScreens appends
     * them to their forms.
     */
    public ImContactsScreen(ChatScreen midlet) {
        this.editForm  = new Form(editFormTitle);
        this.editField = new TextField("", "", 50, TextField.ANY);
        this.addForm   = new Form(addFormTitle);
        this.addField  = new TextField("", "", 50, TextField.ANY);
        this.midlet = midlet;
        this.initScreens();
    }

    /**
     * The four reusable screens all report to this object. The main list gets all five of its
     * commands here, but showMainList clears them and builds the set again from the row count.
     */
    private void initScreens() {
        this.editForm.append(this.editField);
        this.editForm.addCommand(this.saveEditCommand);
        this.editForm.addCommand(this.backCommand);
        this.editForm.setCommandListener(this);

        this.addForm.append(this.addField);
        this.addForm.addCommand(this.saveAddCommand);
        this.addForm.addCommand(this.backCommand);
        this.addForm.setCommandListener(this);

        // IMPLICIT means choosing a row fires List.SELECT_COMMAND into commandAction.
        this.mainList = new List(this.listTitle, List.IMPLICIT);

        this.mainList.addCommand(this.addCommand);
        this.mainList.addCommand(this.submitCommand);
        this.mainList.addCommand(this.editCommand);
        this.mainList.addCommand(this.deleteCommand);
        this.mainList.addCommand(this.saveListCommand);
        this.mainList.setCommandListener(this);

        this.entryBox = new TextBox("", "", 50, TextField.ANY);
        this.entryBox.addCommand(this.saveBoxCommand);
        this.entryBox.addCommand(this.cancelCommand);
        this.entryBox.setCommandListener(this);
    }

    /**
     * Builds a new form on each call, with the contact's timestamp, description and an editable
     * nickname. The contact is stored so the confirm command knows whose nickname to send.
     */
    public void showContactInfo(ChatThread contact) {
        this.infoForm = new Form(StringTable.get(105));
        this.infoForm.append(StringTable.get(116) + ": " + contact.getTimestamp() + "\n");

        this.infoForm.append(StringTable.get(198) + ": " + contact.describe() + "\n");

        // The field holds at most 8 characters. A longer nickname is cut to fit, since MIDP
        // setString throws IllegalArgumentException for it.
        this.nameField = new TextField(StringTable.get(221), "", 8, TextField.ANY);
        String nickname = contact.getNickname();
        if (nickname != null && nickname.length() > this.nameField.getMaxSize()) {
            nickname = nickname.substring(0, this.nameField.getMaxSize());
        }
        this.nameField.setString(nickname);
        this.contact = contact;
        this.infoForm.append(nameField);
        this.infoForm.addCommand(backCommand);
        this.infoForm.addCommand(confirmNameCommand);
        this.infoForm.setCommandListener(this);

        this.midlet.canvas.showScreen(infoForm, true);
    }

    /**
     * The command set follows the item count: add appears with fewer than 10 items, edit with at
     * least one, delete with more than one, so the last item cannot be deleted. For example, a
     * single item gets add and edit but not delete.
     */
    public void showEntryList(Vector items) {
        this.entryList = new List(selectListTitle, List.IMPLICIT);

        for(int i = 0; i < items.size(); i++) {
            this.entryList.append((String)items.elementAt(i), null);
        }

        if (this.entryList.size() < 10) {
            this.entryList.addCommand(addEntryCommand);
        }

        if (items.size() != 0) {
            this.entryList.addCommand(editEntryCommand);
        }

        if (items.size() > 1) {
            this.entryList.addCommand(deleteEntryCommand);
        }

        this.entryList.addCommand(this.confirmCommand);
        this.entryList.setCommandListener(this);
        this.midlet.canvas.showScreen(this.entryList, true);
    }

    /**
     * selectedIndex must already point at the row being edited, because saveEditCommand replaces
     * the row at that index.
     */
    private void showEditForm(String item) {
        this.editField.setString(item);
        this.midlet.canvas.showScreen(editForm, true);
    }

    private void showAddForm() {
        this.midlet.canvas.showScreen(addForm, true);
    }

    /**
     * After the alert is dismissed the display returns to the given screen, so a failed save
     * leaves the user on the form they were filling in.
     */
    public void showAlert(Displayable screen, String text) {
        Alert alert = new Alert("");
        alert.setString(text);
        this.midlet.canvas.getDisplay().setCurrent(alert, screen);
    }

    /**
     * In MIDP, removing a command a screen does not hold has no effect, so this can run whatever
     * commands are currently shown.
     */
    private void clearMainCommands() {
        this.mainList.removeCommand(addCommand);
        this.mainList.removeCommand(submitCommand);
        this.mainList.removeCommand(editCommand);
        this.mainList.removeCommand(deleteCommand);
        this.mainList.removeCommand(saveListCommand);
        this.mainList.removeCommand(this.backCommand);
    }

    /**
     * Because showMainList always adds the fixed first row, size is at least 1 and edit and delete
     * are always offered. Trying them on row 0 gives an alert. Add is offered below 5 rows: with
     * the fixed row and four items, size is 5 and add is left out.
     */
    private void updateMainCommands() {
        clearMainCommands();

        mainList.addCommand(saveListCommand);

        if (mainList.size() > 0) {
            if (this.singleSelect == false) {
                mainList.addCommand(submitCommand);
            }

            mainList.addCommand(editCommand);
            mainList.addCommand(deleteCommand);
        }

        if (mainList.size() < 5) {
            mainList.addCommand(addCommand);
        }
    }

    /**
     * Rebuilds the list from scratch; null or empty items leave only the fixed row.
     */
    public void showMainList(Vector items, boolean singleSelect) {
        this.singleSelect = singleSelect;
        this.mainList.deleteAll();
        clearMainCommands();
        // The first entry is fixed; it can be neither edited nor deleted
        this.mainList.append(this.emptyItemLabel, null);

        if (items != null) {
            if (items.size() > 0) {
                for(int i = 0; i < items.size(); i++) {
                    this.mainList.append((String)items.elementAt(i), null);
                }
            }
        }

        updateMainCommands();
        this.midlet.canvas.showScreen(this.mainList, true);
    }

    /**
     * Branches are tried in order. The List.SELECT_COMMAND branches also compare the screen,
     * because the entry list and the main list both send that same command.
     */
    public void commandAction(Command command, Displayable screen) {
        if (command == this.backCommand) {
            this.midlet.canvas.goBack();
            this.midlet.canvas.repaint();
        } else if (command == this.confirmNameCommand) {
            String name = nameField.getString();
            AppCore.sendFrame(contact, name);
            this.midlet.canvas.goBack();
            this.midlet.settingsPanel.updateRemark(contact, name);
        } else if (command == List.SELECT_COMMAND && screen.equals(entryList)) {
            this.selectedIndex = this.entryList.getSelectedIndex();
            this.showEditForm(this.entryList.getString(this.selectedIndex));
        } else if (command == this.editEntryCommand) {
            this.selectedIndex = this.entryList.getSelectedIndex();
            this.showEditForm(this.entryList.getString(this.selectedIndex));
        } else if (command == this.saveEditCommand) {
            String text = this.editField.getString();

            // Blank or whitespace-only text is refused with an alert. Otherwise the row is deleted
            // and the new text inserted at the same index, so it keeps its position and stays
            // selected.
            if (text.trim().length() != 0) {
                this.entryList.delete(this.selectedIndex);
                this.entryList.insert(this.selectedIndex, text, null);
                this.entryList.setSelectedIndex(this.selectedIndex, true);
                this.editField.setString("");
                this.midlet.canvas.goBack();
            } else {
                this.showAlert(screen, StringTable.get(280));
            }
        } else if (command == this.deleteEntryCommand) {
            this.selectedIndex = this.entryList.getSelectedIndex();
            this.entryList.delete(this.selectedIndex);

            if (this.entryList.size() == 1) {
                this.entryList.removeCommand(this.deleteEntryCommand);
            }

            if (this.entryList.size() < 10) {
                this.entryList.removeCommand(this.addEntryCommand);
                this.entryList.addCommand(this.addEntryCommand);
            }
        } else if (command == this.addEntryCommand) {
            this.showAddForm();
        } else if (command == this.saveAddCommand) {
            String text = this.addField.getString();

            if (text.trim().length() != 0) {
                this.entryList.append(text, null);
                this.addField.setString("");
                
                // Reaching 10 items hides add. For example, appending a tenth row removes it.
                if (this.entryList.size() == 10) {
                    this.entryList.removeCommand(this.addEntryCommand);
                }
                
                // Edit and delete are removed and added back so each is present once; going from
                // one item to two brings delete back.
                if (this.entryList.size() > 1) {
                    this.entryList.removeCommand(this.editEntryCommand);
                    this.entryList.removeCommand(this.deleteEntryCommand);
                    this.entryList.addCommand(this.editEntryCommand);
                    this.entryList.addCommand(this.deleteEntryCommand);
                }
                
                this.midlet.canvas.goBack();
            } else {
                this.showAlert(screen, StringTable.get(280));
            }
        } else if (command == this.confirmCommand) {
            Vector items = new Vector();

            for(int i = 0; i < this.entryList.size(); i++) {
                items.addElement(this.entryList.getString(i));
            }

            AppCore.setPageItems(7, items);
            this.midlet.messageMenu.addMessages(AppCore.getPageItems(7));
            this.midlet.canvas.goBack();
        } else if (command == this.cancelCommand) {
            this.midlet.canvas.goBack();
        } else if (command == addCommand) {
            this.selectedIndex = mainList.size();
            this.entryBox.setTitle(this.addTitle);
            this.entryBox.setString("");
            this.midlet.canvas.showScreen(entryBox, true);
        } else if (command == editCommand) {
            this.selectedIndex = mainList.getSelectedIndex();
            String item = this.mainList.getString(this.selectedIndex);

            if (this.selectedIndex == 0) {
                this.showAlert(mainList, cannotEditText);
            } else {
                this.entryBox.setTitle(this.listTitle);
                this.entryBox.setString(item);
                this.midlet.canvas.showScreen(entryBox, true);
            }
        } else if (command == List.SELECT_COMMAND && screen.equals(mainList)) {
            this.selectedIndex = mainList.getSelectedIndex();
            String item = this.mainList.getString(this.selectedIndex);

            if (this.singleSelect == false) {
                this.reportSelection(selectedIndex == 0 ? "" : item);

                Vector items = new Vector();

                for(int i = 1; i < this.mainList.size(); i++) {
                    items.addElement(this.mainList.getString(i));
                }

                AppCore.setPageItems(6, items);
                this.midlet.canvas.goBack();
            } else {
                if (this.selectedIndex == 0) {
                    this.showAlert(mainList, cannotEditText);
                } else {
                    this.entryBox.setTitle(this.listTitle);
                    this.entryBox.setString(item);
                    this.midlet.canvas.showScreen(entryBox, true);
                }
            }
        } else if (command == deleteCommand) {
            this.selectedIndex = mainList.getSelectedIndex();

            if (this.selectedIndex == 0) {
                this.showAlert(mainList, cannotDeleteText);
            } else {
                mainList.delete(this.selectedIndex);
                this.updateMainCommands();
            }

            updateMainCommands();
        } else if (command == saveListCommand) {
            Vector items = new Vector();

            for(int i = 1; i < this.mainList.size(); i++) {
                items.addElement(this.mainList.getString(i));
            }

            AppCore.setPageItems(6, items);
            this.midlet.canvas.goBack();
        } else if (command == submitCommand) {
            this.selectedIndex = mainList.getSelectedIndex();
            String item = this.mainList.getString(this.selectedIndex);

            this.reportSelection(selectedIndex == 0 ? "" : item);

            Vector items = new Vector();

            for(int i = 1; i < this.mainList.size(); i++) {
                items.addElement(this.mainList.getString(i));
            }

            AppCore.setPageItems(6, items);
            this.midlet.canvas.goBack();
        } else if (command == saveBoxCommand) {
            String text = this.entryBox.getString();

            // Only empty text is refused here; whitespace-only text is accepted, unlike the two
            // forms, which trim before checking.
            if (text.length() > 0) {
                if (this.selectedIndex == this.mainList.size()) {
                    this.mainList.append(text, null);
                } else {
                    this.mainList.delete(this.selectedIndex);
                    this.mainList.insert(this.selectedIndex, text, null);
                    this.mainList.setSelectedIndex(this.selectedIndex, true);
                }

                updateMainCommands();
                this.midlet.canvas.goBack();
            } else {
                this.showAlert(screen, StringTable.get(280));
            }
        }
    }

    /**
     * Sets online status 30 and passes the chosen text to AppCore as the session key.
     */
    private void reportSelection(String item) {
        AppCore.setOnlineStatus((short) 30);
        AppCore.setSessionKey(item);
    }

    public void run() {
        this.sendSms();
    }

    /**
     * Accepts numbers of at most 20 characters that are all digits. For example, "12345" passes
     * and "+123" fails on '+'. An empty number passes, because its length is 0 and isDigits
     * returns true. A true result only means a sender thread was started, not that the message was
     * delivered.
     */
    public boolean queueSms(String smsNumber, String smsText) {
        if (smsNumber.length() <= 20 && this.isDigits(smsNumber)) {
            // Each sender thread keeps its own copy of the values and sets the fields under a lock
            // only while it sends.
            final String number = smsNumber;
            final String text = smsText;
            Thread sender = new Thread(new Runnable() {
                public void run() {
                    // Holding the object lock from setting the fields to the end of the send stops
                    // two senders from mixing one request's number with another's text.
                    synchronized (ImContactsScreen.this) {
                        ImContactsScreen.this.smsNumber = number;
                        ImContactsScreen.this.smsText = text;
                        ImContactsScreen.this.sendSms();
                    }
                }
            });
            sender.start();
            return true;
        } else {
            return false;
        }
    }

    private void sendSms(){
        MessageConnection conn = null;

        try {
            this.smsAddress = "sms://" + this.smsNumber;
            conn = (MessageConnection)Connector.open(this.smsAddress);
            TextMessage msg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(this.smsText);

            if (this.smsAddress != null) {
                msg.setAddress(this.smsAddress);
            }

            conn.send(msg);
        } catch (Exception e) {
        } finally {
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception e) {
                }
            }
        }
    }

    /**
     * Checks each character with Character.isDigit and returns true when none fail, including for
     * an empty string.
     */
    private static boolean isDigits(String s) {
        char[] ch = s.toCharArray();

        for(int i = 0; i < ch.length; i++) {
            if (!Character.isDigit(ch[i]))
                return false;
        }

        return true;
    }
}
