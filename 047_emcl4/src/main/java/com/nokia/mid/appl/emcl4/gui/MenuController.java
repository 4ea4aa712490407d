/*
 * Builds and shows the spam-filter screens: a cached menu list, a list of whitelist or blacklist
 * entries, and a settings form. It also writes edits from those screens back into the shared
 * MailSettings. itemList is shared by showScreen and the two remove methods. settingsForm is
 * shared by showScreen and saveSettings. So screen 2501 or 2503 must be shown before an entry is
 * removed, and screen 2502 before settings are saved; otherwise the field is null or points at a
 * stale screen.
 */
package com.nokia.mid.appl.emcl4.gui;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import com.nokia.mid.appl.emcl4.Alerts;
import com.nokia.mid.appl.emcl4.CommandDispatcher;
import com.nokia.mid.appl.emcl4.CommandDispatcher2;
import com.nokia.mid.appl.emcl4.Messages;
import com.nokia.mid.appl.emcl4.Navigator;
import com.nokia.mid.appl.emcl4.data.MailSettings;

public final class MenuController {

    private CommandDispatcher2 midlet;
    private MailSettings appData;
    private Navigator navigator;
    private Form settingsForm;
    private List menuList;
    private List itemList;

    public MenuController(CommandDispatcher dispatcher,
                         CommandDispatcher2 midlet, 
                         Navigator navigator,
                         MailSettings settings) {
        this.appData = settings;
        this.midlet = midlet;
        this.navigator = navigator;
    }

    /**
     * The index means the same thing in both containers only because screen 2501 appended the
     * whitelist in vector order. An out-of-range index throws from removeElementAt before the list
     * is touched.
     */
    public final void removeItem(int index) {
        appData.whitelist.removeElementAt(index);
        itemList.delete(index);
    }

    /**
     * Same pairing as removeItem, but against the blacklist vector, so itemList must currently be
     * the list built for screen 2503.
     */
    public final void removeRecord(int index) {
        appData.blacklist.removeElementAt(index);
        itemList.delete(index);
    }

    /**
     * Reads items by position 0, 1, 2, so it relies on screen 2502 appending the checkbox, gauge
     * and choice group in exactly that order. Reordering the appends there breaks these casts.
     */
    public final void saveSettings() {
        if (settingsForm != null) {
            int itemIndex = 0;
            ChoiceGroup group = (ChoiceGroup) settingsForm
                                                .get(itemIndex++);
            boolean[] sel = new boolean[1];
            group.getSelectedFlags(sel);
            appData.setSpamFilterEnabled(sel[0]);

            // The gauge was built with maximum 100, so the stored threshold stays in 0..100.
            Gauge gauge = (Gauge)settingsForm.get(itemIndex++);
            appData.setSpamThreshold(gauge.getValue());

            // Only the first flag decides the action. For example, with the second entry chosen,
            // sel is {false, true} and the action becomes 1.
            sel = new boolean[2];
            group = (ChoiceGroup) settingsForm.get(itemIndex++);
            group.getSelectedFlags(sel);
            appData.setSpamAction(sel[0] ? 0 : 1);
        }
    }

    public final boolean showScreen(int screenID) {
        Displayable screen;
        switch(screenID) {
        case 2500:
            // The menu is created once and then reused on later visits, so its items and commands
            // are fixed after the first call.
            if (menuList == null) {
                String[] items = {
                    Messages.get(278),
                    Messages.get(234),
                    Messages.get(280)
                };

                midlet.cmdBack = CommandDispatcher2.getOrCreateCommand(
                                   midlet.cmdBack, 
                                   Messages.get(347),
                                   Command.BACK, 
                                   0);
                midlet.cmdConfirm = CommandDispatcher2.getOrCreateCommand(
                                   midlet.cmdConfirm, 
                                   Messages.get(134),
                                   Command.OK, 
                                   0);

                menuList = new List(
                           Messages.get(257),
                           List.IMPLICIT, 
                           items, 
                           new Image[items.length]);
                menuList.addCommand(midlet.cmdBack);
                menuList.setSelectCommand(midlet.cmdConfirm);
                menuList.setCommandListener(midlet);
            }
            screen = menuList;
            break;

        case 2501:
        case 2503:
            Vector listData;
            // Rebuilt on every visit, so the list always mirrors the current vector contents and
            // indices line up for removeItem and removeRecord.
            itemList = new List(
                    Messages.get(screenID == 2501 ? 243 : 259), 
                    List.IMPLICIT
            );

            midlet.cmdBack = CommandDispatcher2.getOrCreateCommand(
                               midlet.cmdBack, 
                               Messages.get(347),
                               Command.BACK, 
                               0);
            midlet.cmdDelete = CommandDispatcher2.getOrCreateCommand(
                               midlet.cmdDelete, 
                               Messages.get(132),
                               Command.OK, 
                               0);
            // A null vector leaves the list empty, which in turn skips the select command below.
            listData = screenID == 2501 ? appData.whitelist : appData.blacklist;
            if (listData != null) {
                int count = listData.size();
                for(int i = 0; i < count; i++) {
                    itemList.append(
                            (String)listData.elementAt(i), 
                            null);
                }
            }
            itemList.addCommand(midlet.cmdBack);
            // selecting an entry is only possible when the list has entries
            if (itemList.size() > 0) {
                itemList.setSelectCommand(midlet.cmdDelete);
            }
            itemList.setCommandListener(midlet);
            screen = itemList;
            break;

        case 2502:
            midlet.cmdBack = CommandDispatcher2.getOrCreateCommand(
                               midlet.cmdBack, 
                               Messages.get(347),
                               Command.BACK, 
                               0);
            // A fresh form replaces any earlier one, so saveSettings always reads the most
            // recently shown controls.
            settingsForm = new Form(Messages.get(206));
            ChoiceGroup spamCheckBox = Alerts.createCheckGroup(null, 
                new String[] {
                    Messages.get(128)
                });
            spamCheckBox.setSelectedFlags(new boolean[] {
                appData.spamFilterEnabled
            });
            settingsForm.append(spamCheckBox);

            // Interactive gauge with range 0..100, starting at the stored threshold.
            Gauge gauge = new Gauge(
                    Messages.get(224),
                    true, 
                    100, 
                    appData.spamThreshold);
            settingsForm.append(gauge);

            ChoiceGroup spamAction = Alerts.createChoiceGroup(
                                     Messages.get(112),
                                     new String[] {
                                         Messages.get(121),
                                         Messages.get(109)
                                      });
            // Only value 1 changes the selection, picking the second entry; any other value leaves
            // the group's default selection in place.
            if (appData.spamAction == 1) {
                spamAction.setSelectedIndex(1, true);
            }

            settingsForm.append(spamAction);

            // Only a back command is attached; saving is left to whoever calls saveSettings.
            settingsForm.addCommand(midlet.cmdBack);
            settingsForm.setCommandListener(midlet);

            screen = settingsForm;
            break;

        default:
            // Unknown IDs return here, before anything is passed to the navigator.
            return false;
        }
        // Reached only for the three known IDs, after screen has been assigned in the matching
        // case.
        navigator.show(screen);
        return false;
    }
}
