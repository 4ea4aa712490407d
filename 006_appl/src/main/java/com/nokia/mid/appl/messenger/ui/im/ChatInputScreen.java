/*
 * Runs a small text-entry dialog on top of a chat screen. An image callback opens the main form,
 * with a picture scaled down if it is wide. The user types up to 16 characters, and sending passes
 * the text to AppCore and moves on to follow-up forms. The sub-form is rebuilt on each showForm
 * call, and the int state records which one is up so commandAction can interpret the shared
 * confirm command. While the dialog is open, a login still in progress is paused; leaving resumes
 * it and, unless the session is kept, aborts it.
 */
package com.nokia.mid.appl.messenger.ui.im;

import com.nokia.mid.appl.kqq4.StringTable;
import com.nokia.mid.appl.messenger.qq.im.AppCore;
import com.nokia.mid.appl.kqq4.ui.library.GraphicsUtil;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class ChatInputScreen implements CommandListener {

    // ---- commands ----
    private Command sendCommand    = new Command(StringTable.get(72), Command.OK, 1);
    private Command confirmCommand = new Command(StringTable.get(295), Command.OK, 1);
    /**
     * Help, back and reselect share one label but are separate objects, so commandAction can still
     * tell them apart by identity.
     */
    private Command helpCommand    = new Command(StringTable.get(292), Command.BACK, 1);
    private Command backCommand    = new Command(StringTable.get(292), Command.BACK, 1);
    private Command retryCommand   = new Command(StringTable.get(293), Command.SCREEN, 1);
    private Command reselectCommand = new Command(StringTable.get(292), Command.BACK, 1);

    // ---- state flags ----
    private boolean active = false;

    // ---- forms ----
    private Form mainForm;
    private Form subForm;

    // ---- fields ----
    private TextField inputField;
    private Image image;

    // ---- references ----
    private ChatScreen owner;

    // ---- constants / state ----
    private static final String title = StringTable.get(119);
    private static final String helpText = StringTable.get(289);
    private static final String promptText = StringTable.get(275);
    private static final String errorText = StringTable.get(223);
    private static final String tipText = StringTable.get(290);
    private static final String emptyInputMessage = StringTable.get(283);

    /**
     * Holds the number last passed to showForm: 0 main, 1 help prompt, 2 error with retry, 3
     * prompt with reselect, 4 tip.
     */
    private int state = 0;

    /**
     * Builds the main form with help text, an image slot and a 16-character field; the image slot
     * holds no picture until setAvatar runs. The sub-form built here is replaced inside showForm
     * before it is ever displayed.
     */
    public ChatInputScreen(ChatScreen chatScreen) {
        this.inputField = new TextField(title, "", 16, TextField.ANY);
        this.owner = chatScreen;
        this.mainForm = new Form(title);
        this.mainForm.append(helpText);
        ImageItem imgItem = new ImageItem("", this.image, 1, "");
        this.mainForm.append(imgItem);
        this.mainForm.append(this.inputField);
        this.mainForm.addCommand(this.sendCommand);
        this.mainForm.addCommand(this.helpCommand);
        this.mainForm.setCommandListener(this);
        this.subForm = new Form("");
        this.subForm.addCommand(this.confirmCommand);
        this.subForm.addCommand(this.backCommand);
        this.subForm.setCommandListener(this);
    }

    /**
     * Clears any earlier text before showing the main form, then calls syncSession so a login
     * still in progress is paused while the dialog is up.
     */
    private void openInput() {
        active = true;
        inputField.setString("");
        owner.canvas.show(mainForm, false);
        syncSession();
    }

    private void closeInput() {
        active = false;
        owner.canvas.goBack();
    }

    /**
     * Does nothing when already logged in; otherwise it pauses the login only if one is running,
     * so exitChat can later check isLoginPaused to decide whether to resume it.
     */
    private void syncSession() {
        if (AppCore.isLoggedIn()) {
            return;
        }
        if (AppCore.isLoginInProgress()) {
            AppCore.pauseLogin();
        }
    }

    /**
     * Reverses syncSession: a paused login is resumed first; then, if keepSession is false and the
     * user is still not logged in, the loader flag is cleared and the login aborted. The dialog
     * closes in every case.
     */
    private void exitChat(boolean keepSession) {
        if (AppCore.isLoginPaused()) {
            AppCore.resumeLogin();
        }
        if (!keepSession && !AppCore.isLoggedIn()) {
            owner.contactLoader.loggingIn = false;
            AppCore.abortLogin();
        }
        closeInput();
    }

    /**
     * Each branch except 0 builds a fresh sub-form whose text and commands match that step; the
     * number is stored in state even if no branch matches it.
     */
    private void showForm(int form) {
        if (form == 0) {
            owner.canvas.show(mainForm, false);
        } else if (form == 1) {
            subForm = new Form("");
            subForm.append(promptText);
            subForm.addCommand(confirmCommand);
            subForm.addCommand(backCommand);
            subForm.setCommandListener(this);
            owner.canvas.show(subForm, false);
        } else if (form == 4) {
            subForm = new Form("");
            subForm.append(tipText);
            subForm.addCommand(confirmCommand);
            subForm.setCommandListener(this);
            owner.canvas.show(subForm, false);
        } else if (form == 3) {
            subForm = new Form("");
            subForm.append(promptText);
            subForm.addCommand(confirmCommand);
            subForm.addCommand(reselectCommand);
            subForm.setCommandListener(this);
            owner.canvas.show(subForm, false);
        } else if (form == 2) {
            subForm = new Form("");
            subForm.append(errorText);
            subForm.addCommand(retryCommand);
            subForm.setCommandListener(this);
            owner.canvas.show(subForm, false);
        }
        state = form;
    }

    /**
     * A null image is ignored; otherwise the first ImageItem in the main form, the slot the
     * constructor added, is given the picture.
     */
    private void setAvatar(Image img) {
        if (img == null) {
            return;
        }
        image = img;
        for (int i = 0; i < mainForm.size(); i++) {
            Item item = mainForm.get(i);
            if (item instanceof ImageItem) {
                ((ImageItem) item).setImage(image);
                break;
            }
        }
    }

    // ---- callbacks ----

    public final void onImageData(int event, int data, byte[] imageBytes) {
        // A non-empty payload is decoded and shown before the event is handled; if decoding
        // throws, the trace is printed and the event is still processed.
        if (imageBytes != null && imageBytes.length > 0) {
            try {
                Image loadedImage = Image.createImage(imageBytes, 0, imageBytes.length);
                int originalWidth = loadedImage.getWidth();
                // Images wider than 128 keep their aspect ratio in the height. For example,
                // 256x192 gives 192*120/256 = 90, and the image is then scaled to 120x90.
                if (originalWidth > 128) {
                    int scaledHeight = loadedImage.getHeight() * 120 / originalWidth;
                    loadedImage = GraphicsUtil.scaleImage(loadedImage, 120, scaledHeight);
                }
                setAvatar(loadedImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Event 1 opens the dialog if needed and shows the main form; event 2 with data 0 closes
        // an open dialog but keeps the session, and with other data shows the tip. Other events
        // only update the image.
        switch (event) {
            case 1:
                if (!active) {
                    openInput();
                }
                showForm(0);
                break;
            case 2:
                if (data == 0) {
                    if (active) {
                        exitChat(true);
                    }
                } else {
                    showForm(4);
                }
                break;
        }
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd == sendCommand) {
            String text = inputField.getString();
            // Null or empty text raises an alert over the main form instead of sending.
            if (text != null && text.length() > 0) {
                // The text goes to AppCore with type 2, the field is cleared, and form 2 with its
                // retry command follows.
                AppCore.setItemNameByType((byte) 2, text);
                inputField.setString("");
                showForm(2);
            } else {
                owner.forwardPanel.showAlert(mainForm, emptyInputMessage);
            }
        } else if (cmd == backCommand) {
            showForm(0);
        } else if (cmd == helpCommand) {
            showForm(1);
        } else if (cmd == confirmCommand) {
            // Confirm leaves with the login aborted from the help prompt (1) or the reselect
            // prompt (3); from the tip (4) it returns to the main form; in other states it does
            // nothing.
            if (state == 1) {
                exitChat(false);
            } else if (state == 3) {
                exitChat(false);
            } else if (state == 4) {
                owner.showScreen(mainForm, false);
            }
        } else if (cmd == retryCommand) {
            // Retry and reselect switch between forms 2 and 3, so the user can cycle until
            // confirming from form 3.
            showForm(3);
        } else if (cmd == reselectCommand) {
            showForm(2);
        }
    }
}
