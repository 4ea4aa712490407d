/*
 * Builds the option screens and hands each to the navigator: a top-level menu list, a list of
 * bookmark or history entries, and a settings form, with the controller listening for commands on
 * all three. The menu list is built once, while the item list and settings form are rebuilt on
 * each request and kept in fields, so removeBookmark, removeHistory and saveSettings act on the
 * copies built most recently. saveSettings reads form items by position, so it relies on the build
 * order: checkbox group, then gauge, then exclusive choice.
 */
package com.nokia.mid.appl.emcl4.gui;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import com.nokia.mid.appl.emcl4.ChoiceFactory;
import com.nokia.mid.appl.emcl4.Controller;
import com.nokia.mid.appl.emcl4.Dispatcher;
import com.nokia.mid.appl.emcl4.Navigator;
import com.nokia.mid.appl.emcl4.Texts;
import com.nokia.mid.appl.emcl4.data.Settings;

public final class OptionsMenu
{
    private Controller controller;
    private Navigator navigator;
    private Form settingsForm;
    private List mainList;
    /**
     * Holds whichever of the bookmark or history lists was built last, and mirrors its vector
     * entry for entry.
     */
    private List itemList;
    private Settings settings;

    public OptionsMenu(final Dispatcher dispatcher, final Controller controller, final Navigator navigator, final Settings settings) {
        this.settings = settings;
        this.controller = controller;
        this.navigator = navigator;
    }

    /**
     * Deletes index n from both the stored bookmarks and the visible list so the two stay aligned;
     * n must be valid in both, and itemList must be the bookmark list built by id 2501.
     */
    public final void removeBookmark(final int n) {
        this.settings.bookmarks.removeElementAt(n);
        this.itemList.delete(n);
    }

    /**
     * Same pairing as removeBookmark, for the history list built by id 2503.
     */
    public final void removeHistory(final int n) {
        this.settings.history.removeElementAt(n);
        this.itemList.delete(n);
    }

    public final void saveSettings() {
        // Does nothing until id 2502 has built the form at least once.
        if (this.settingsForm != null) {
            final ChoiceGroup choiceGroup = (ChoiceGroup)this.settingsForm.get(0);
            final boolean[] array = new boolean[1];
            choiceGroup.getSelectedFlags(array);
            this.settings.setFirstOption(array[0]);
            this.settings.setLevel(((Gauge)this.settingsForm.get(1)).getValue());
            final ChoiceGroup choiceGroup2 = (ChoiceGroup)this.settingsForm.get(2);
            final boolean[] array2 = new boolean[2];
            choiceGroup2.getSelectedFlags(array2);
            // The first of the two mode entries maps to mode 0 and anything else to 1, the reverse
            // of the selection set up when the form is built.
            this.settings.setMode(array2[0] ? 0 : 1);
        }
    }

    // Builds and shows the screen for the given id; always returns false.
    public final boolean handleCommand(final int n) {
        Displayable displayable = null;
        switch (n) {
            case 2500: {
                // Built only once and then reused for later requests.
                if (this.mainList == null) {
                    final String[] array = { Texts.get(281), Texts.get(236), Texts.get(283) };
                    this.controller.backCommand = Controller.ensureCommand(this.controller.backCommand, Texts.get(351), 2, 0);
                    this.controller.openCommand = Controller.ensureCommand(this.controller.openCommand, Texts.get(136), 4, 0);
                    this.mainList = new List(Texts.get(260), 3, array, new Image[array.length]);
                    this.mainList.addCommand(this.controller.backCommand);
                    this.mainList.setSelectCommand(this.controller.openCommand);
                    this.mainList.setCommandListener(this.controller);
                }
                displayable = this.mainList;
                break;
            }
            case 2501:
            case 2503: {
                // A new list is made each time, so it shows the vector's current contents; 2501
                // selects the bookmarks and 2503 the history.
                this.itemList = new List(Texts.get((n == 2501) ? 245 : 262), 3);
                this.controller.backCommand = Controller.ensureCommand(this.controller.backCommand, Texts.get(351), 2, 0);
                this.controller.selectItemCommand = Controller.ensureCommand(this.controller.selectItemCommand, Texts.get(134), 4, 0);
                final Vector vector = (n == 2501) ? this.settings.bookmarks : this.settings.history;
                // A null vector yields an empty list.
                if (vector != null) {
                    for (int size = vector.size(), i = 0; i < size; ++i) {
                        this.itemList.append((String)vector.elementAt(i), null);
                    }
                }
                this.itemList.addCommand(this.controller.backCommand);
                // The select command is attached only when there are entries, so an empty list
                // offers only back.
                if (this.itemList.size() > 0) {
                    this.itemList.setSelectCommand(this.controller.selectItemCommand);
                }
                this.itemList.setCommandListener(this.controller);
                displayable = this.itemList;
                break;
            }
            case 2502: {
                this.controller.backCommand = Controller.ensureCommand(this.controller.backCommand, Texts.get(351), 2, 0);
                // Rebuilt from the stored settings each time, which discards any edits in an
                // earlier form that were not saved.
                this.settingsForm = new Form(Texts.get(208));
                final ChoiceGroup checkboxGroup;
                (checkboxGroup = ChoiceFactory.createMultipleChoice(null, new String[] { Texts.get(130) })).setSelectedFlags(new boolean[] { this.settings.optionEnabled });
                this.settingsForm.append(checkboxGroup);
                // Interactive gauge whose maximum is 100, starting at the stored level.
                this.settingsForm.append(new Gauge(Texts.get(226), true, 100, this.settings.level));
                final ChoiceGroup modeGroup = ChoiceFactory.createExclusiveChoice(Texts.get(114), new String[] { Texts.get(123), Texts.get(111) });
                // Mode 1 selects the second entry; any other mode keeps the group's initial
                // selection.
                if (this.settings.mode == 1) {
                    modeGroup.setSelectedIndex(1, true);
                }
                this.settingsForm.append(modeGroup);
                this.settingsForm.addCommand(this.controller.backCommand);
                this.settingsForm.setCommandListener(this.controller);
                displayable = this.settingsForm;
                break;
            }
            default: {
                // Unknown ids show nothing.
                return false;
            }
        }
        this.navigator.show(displayable);
        return false;
    }
}
