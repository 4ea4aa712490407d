/*
 * Holds the search form: four popup choice groups for category, age range, type and a yes/no flag.
 * Submitting passes the chosen indices to AppCore.configureRouting and opens a ContactListScreen2
 * results screen that carries this object's popup menu. showResults later fills that screen or
 * shows a no-results hint. onCommand acts on the selected result through the host screen's status
 * and settings panels. The form is built once on the first show and reused, while busy stops show
 * from pushing it twice.
 */
package com.nokia.mid.appl.messenger.ui.im;

import com.nokia.mid.appl.kqq4.StringTable;
import com.nokia.mid.appl.messenger.qq.im.AppCore;
import com.nokia.mid.appl.messenger.qq.im.ChatThread;
import com.nokia.mid.appl.kqq4.ui.library.ActionListener;
import com.nokia.mid.appl.kqq4.ui.library.MenuItem;
import com.nokia.mid.appl.kqq4.ui.library.PopupMenu;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

/**
 * Form with search options; the matching results are listed in a separate screen.
 */

public final class ProfileSettingsForm implements CommandListener, ActionListener {
    /**
     * Host screen; its canvas shows and pops every screen used here, and its panels receive the
     * menu actions.
     */
    ChatScreen app;
    PopupMenu screenManager;
    ContactListScreen2 activeDialog;
    /**
     * Set by show and cleared on submit, close, cancel, results arrival and menu id 42; while
     * true, show returns without doing anything.
     */
    boolean busy = false;
    private static final String confirmLabel = StringTable.getString(71);
    private Form form = null;
    /**
     * Created together with the form on the first show and kept with it, so earlier selections are
     * still set when the form is shown again.
     */
    private ChoiceGroup categoryGroup = null, ageGroup = null, optionGroup = null, flagGroup = null;
    private String[] categoryLabels = {
        StringTable.getString(29),
        StringTable.getString(28),
        StringTable.getString(19),
        StringTable.getString(41),
        StringTable.getString(32),
        StringTable.getString(27),
        StringTable.getString(47),
        StringTable.getString(25),
        StringTable.getString(23),
        StringTable.getString(15),
        StringTable.getString(31),
        StringTable.getString(24),
        StringTable.getString(14),
        StringTable.getString(39),
        StringTable.getString(17),
        StringTable.getString(16),
        StringTable.getString(40),
        StringTable.getString(30),
        StringTable.getString(38),
        StringTable.getString(43),
        StringTable.getString(20),
        StringTable.getString(34),
        StringTable.getString(37),
        StringTable.getString(21),
        StringTable.getString(46),
        StringTable.getString(26),
        StringTable.getString(45),
        StringTable.getString(18),
        StringTable.getString(22),
        StringTable.getString(35),
        StringTable.getString(36),
        StringTable.getString(33),
        StringTable.getString(42),
        StringTable.getString(44)
    };
    /**
     * Only the selected index of these labels is sent on submit, so index 0 stands for the first
     * range and 4 for the last.
     */
    private String[] ageRanges = {
        "< 16",
        "16 - 22",
        "22 - 30",
        "30 - 40",
        "> 40"
    };
    private String[] typeLabels = {
        StringTable.getString(226),
        StringTable.getString(225)
    };
    private String[] flagLabels = {
        StringTable.getString(261),
        StringTable.getString(259)
    };
    /**
     * Only close and submit are added to the form; commandAction handles cancel the same way as
     * close.
     */
    Command closeCommand = new Command(StringTable.getString(292), Command.BACK, 1),
    submitCommand = new Command(ProfileSettingsForm.confirmLabel, Command.OK, 1),
    cancelCommand = new Command(StringTable.getString(293), Command.CANCEL, 1);

    /**
     * Builds the popup menu attached to the results screen; its two items carry the ids 41 and 53
     * that onCommand switches on.
     */
    public ProfileSettingsForm(ChatScreen parent) {
        this.app = parent;

        this.screenManager = new PopupMenu(parent.canvas);

        this.screenManager.addItem(new MenuItem(StringTable.getString(139),
                41, this, 0));

        this.screenManager.addItem(new MenuItem(StringTable.getString(191),
                53, this, 0));
    }

    public final void show() {
        // A second call while the form or its results are pending is ignored.
        if(this.busy) {
            return;
        }

        this.busy = true;

        // The form and its groups are built only on the first call, so later calls reuse the same
        // choice groups.
        if(this.form == null) {
            this.categoryGroup = new ChoiceGroup(StringTable.getString(13), Choice.POPUP, this.categoryLabels, null);
            this.ageGroup = new ChoiceGroup(StringTable.getString(12), Choice.POPUP, this.ageRanges, null);
            this.optionGroup = new ChoiceGroup(StringTable.getString(224), Choice.POPUP, this.typeLabels, null);
            this.flagGroup = new ChoiceGroup(StringTable.getString(260), Choice.POPUP, this.flagLabels, null);
            Item[] items = new Item[] {this.categoryGroup, this.ageGroup, this.optionGroup, this.flagGroup};
            this.form = new Form(StringTable.getString(109), items);
            this.form.addCommand(this.submitCommand);
            this.form.addCommand(this.closeCommand);
            this.form.setCommandListener(this);
        }

        this.app.canvas.showScreen(this.form, true);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if(!command.equals(this.closeCommand)) {
            if(command.equals(this.submitCommand)) {
                // Arguments go in the order age, type, category, then flag; a flag index of 1
                // becomes true and 0 becomes false.
                AppCore.configureRouting((short) this.ageGroup.getSelectedIndex(),
                        (short) this.optionGroup.getSelectedIndex(),
                        (short) this.categoryGroup.getSelectedIndex(),
                        this.flagGroup.getSelectedIndex() == 1);

                // A new results screen is created on each submit; showResults and onCommand both
                // work on this latest one.
                this.activeDialog = new ContactListScreen2(this.app, StringTable.getString(110), this.screenManager, null);
                // The input line stays visible until showResults gets a non-empty result and hides
                // it.
                this.activeDialog.setInputVisible(true);

                this.app.canvas.resetView();
                this.app.canvas.showScreen(this.activeDialog, true);
                // Cleared here, so the form can be shown again while results are still pending.
                this.busy = false;

                return;
            }
            // Commands other than close, submit and cancel are ignored and leave busy unchanged.
            if(!command.equals(this.cancelCommand)) {
                return;
            }
        }
        
        // Close and cancel both end here: busy is cleared, then the canvas returns to the previous
        // screen.
        this.busy = false;
        this.app.canvas.goBack();
    }

    public final void showResults(Vector result) {
        // Results that arrive after the results screen is gone, or after menu id 42 cleared it,
        // are dropped.
        if(this.activeDialog == null || !this.activeDialog.isAlive()) {
            return;
        }

        this.busy = false;

        // Both null and an empty vector show the no-results hint and leave the input line visible.
        if(result == null || result.size() == 0) {
            this.activeDialog.setHintText(StringTable.getString(276));
            return;
        }

        this.activeDialog.setItems(result);
        this.activeDialog.setInputVisible(false);
    }

    public final void onCommand(int command) {
        // activeDialog must be set when this runs, because the selection is read before the
        // switch, even for id 42.
        ChatThread selected = this.activeDialog.selectedItem();

        switch(command) {
            case 41:
                // Both menu actions do nothing when no result is selected.
                if(selected != null) {
                    this.app.statusPanel.showStatusForm(selected.getTimestamp());
                }
                return;

            case 53:
                if(selected != null) {
                    this.app.settingsPanel.bindContact(selected);
                }
                return;

            // Leaves the results screen; clearing activeDialog also makes any later showResults
            // call return at once.
            case 42:
                this.app.canvas.goBack();
                this.busy = false;
                this.activeDialog = null;
                return;
        }
    }
}
