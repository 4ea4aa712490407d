/*
 * Builds and shows the options screens: a main menu list, a list of the whitelist or blacklist
 * entries, and a spam options form. Every screen sends its commands to the shared CommandHandler.
 * Its cancel, details and select commands are stored on the handler through makeCommand, so the
 * handler can tell them apart. The removal methods and saveOptions work on the list and form that
 * showScreen built most recently. They must therefore be called after the matching showScreen code
 * has run.
 */
package com.nokia.mid.appl.emcl4.gui;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import com.nokia.mid.appl.emcl4.AlertController;
import com.nokia.mid.appl.emcl4.AppController;
import com.nokia.mid.appl.emcl4.AppUtils;
import com.nokia.mid.appl.emcl4.CommandHandler;
import com.nokia.mid.appl.emcl4.Messages;
import com.nokia.mid.appl.emcl4.data.SettingsStore;

/** Majority of options menu forms and lists are handled here */
public final class OptionsForms
{
    /** Current options form */
    private Form optionsForm;

    /** Navigator object */
    private AlertController navigator;

    /** Currently displayed list menu */
    private List menuList;

    /** user specified item list. black- or whitelist. */
    private List itemList;

    /** Command handler */
    private CommandHandler app;

    /** Backend settings storage */
    private SettingsStore settings;

    /** initialize backend data. */
    public OptionsForms(AppController controller, CommandHandler appl,
            AlertController nav, SettingsStore store)
    {
        settings = store;
        app = appl;
        navigator = nav;
    }

    /** remove from first user list (whitelist) */
    public final void removeFromFirstList(int index)
    {
        // The same index is removed from the stored vector and from the visible list so their rows
        // stay aligned. This is only correct while itemList shows the whitelist, that is, after
        // showScreen(2501). The index must be valid in both.
        settings.whitelist.removeElementAt(index);
        itemList.delete(index);
    }

    /** remove from second user list (blacklist) */
    public final void removeFromSecondList(int index)
    {
        // Same pairing as above, but itemList must be showing the blacklist, built by
        // showScreen(2503).
        settings.blacklist.removeElementAt(index);
        itemList.delete(index);
    }

    /** apply user spam options */
    public final void saveOptions()
    {
        // optionsForm stays null until showScreen(2502) has run once, so saving before then does
        // nothing.
        if (optionsForm != null)
        {
            // find from the options form
            ChoiceGroup group = (ChoiceGroup) optionsForm.get(0);
            // Indexes 0, 1 and 2 match the order in which showScreen(2502) appended the checkbox,
            // the gauge and the mode group.
            boolean[] states = new boolean[1];
            group.getSelectedFlags(states);
            settings.setSpamEnabled(states[0]);

            Gauge gauge = (Gauge) optionsForm.get(1);
            settings.setSpamThreshold(gauge.getValue());

            ChoiceGroup group2 = (ChoiceGroup) optionsForm.get(2);
            // The mode group has two entries. A selected first entry maps to mode 0, and anything
            // else maps to mode 1.
            states = new boolean[2];
            group2.getSelectedFlags(states);
            settings.setSpamMode(states[0] ? 0 : 1);
        }
    }

    /** Show options screen */
    public final boolean showScreen(int code)
    {
        boolean retval = false;
        switch (code)
        {
            // The main menu List is built only on first request. Later requests show the same
            // instance with its existing commands.
            case 2500:
                // main menu
                if (menuList == null)
                {
                    String[] menuItems = new String[]
                    {
                            Messages.getMessage(291),
                            Messages.getMessage(244),
                            Messages.getMessage(293) };

                    app.cancelCommand = CommandHandler
                            .makeCommand(
                                    app.cancelCommand,
                                    Messages
                                            .getMessage(370),
                                    Command.BACK, 0);

                    app.detailsCommand =
                            CommandHandler.makeCommand(
                                    app.detailsCommand,
                                    Messages
                                            .getMessage(140),
                                    Command.OK, 0);

                    // The image array holds only nulls, so the menu rows are text only.
                    menuList = new List(
                            Messages.getMessage(270),
                            Choice.IMPLICIT, menuItems,
                            new Image[menuItems.length]);
                    menuList.addCommand(app.cancelCommand);
                    // The select command makes choosing a row send detailsCommand to the handler.
                    menuList.setSelectCommand(app.detailsCommand);
                    menuList.setCommandListener(app);
                }
                navigator.showScreen(menuList);
                break;
            // Both lists share this branch; only the title (255 or 272) and the source vector
            // differ. The list is rebuilt on every request, so it always reflects the current
            // vector.
            case 2501:
            case 2503:
                // show whitelist or blacklist

                int title = (code == 2501) ? 
                        255 : 272;

                itemList =
                        new List(Messages.getMessage(title), Choice.IMPLICIT);

                app.cancelCommand = CommandHandler
                        .makeCommand(app.cancelCommand, Messages
                                .getMessage(370),
                                Command.BACK, 0);
                app.selectCommand =
                        CommandHandler
                                .makeCommand(
                                        app.selectCommand,
                                        Messages.getMessage(138),
                                        Command.OK, 0);

                // fill the list
                Vector source =
                        code == 2501 ? settings.whitelist
                                : settings.blacklist;

                // A null vector produces an empty list.
                if (source != null)
                {
                    for (int i = 0, size = source.size(); i < size; i++)
                    {
                        itemList.append((String) source.elementAt(i), null);
                    }
                }

                itemList.addCommand(app.cancelCommand);
                // An empty list gets no select command and offers only Back.
                if (itemList.size() > 0)
                {
                    itemList.setSelectCommand(app.selectCommand);
                }
                itemList.setCommandListener(app);
                navigator.showScreen(itemList);
                break;
            case 2502:

                // check current settings from Settings Store
                app.cancelCommand =
                        CommandHandler
                                .makeCommand(
                                        app.cancelCommand,
                                        Messages.getMessage(370),
                                        Command.BACK, 0);

                // A new form replaces the previous one each time, so saveOptions reads the widgets
                // shown last.
                optionsForm =
                        new Form(Messages
                                .getMessage(215));

                ChoiceGroup group =
                        AppUtils
                                .createMultipleChoiceGroup(
                                        null,
                                        new String[]
                                        {
                                            Messages
                                                    .getMessage(134) });
                // The checkbox and gauge start from the stored spam settings. The gauge is
                // interactive, ranges from 0 to 100 and starts at spamThreshold.
                boolean[] selected = new boolean[1];
                selected[0] = settings.spamEnabled;
                group.setSelectedFlags(selected);
                optionsForm.append(group);

                Gauge gauge =
                        new Gauge(
                                Messages.getMessage(234),
                                true,
                                100,
                                settings.spamThreshold);
                optionsForm.append(gauge);

                ChoiceGroup group2 =
                        AppUtils
                                .createExclusiveChoiceGroup(
                                        Messages.getMessage(118),
                                        new String[]
                                        {
                                                Messages
                                                        .getMessage(127),
                                                Messages
                                                        .getMessage(115), });

                // Only mode 1 changes the mode selection. Any other stored mode keeps the group's
                // initial selection.
                if (settings.spamMode == 1)
                {
                    group2.setSelectedIndex(1, true);
                }
                optionsForm.append(group2);

                // The form gets only the Back command. Applying the values is left to whoever
                // calls saveOptions.
                optionsForm.addCommand(app.cancelCommand);
                optionsForm.setCommandListener(app);
                navigator.showScreen(optionsForm);
                break;
            default:
                break;
        }
        return retval;
    }
}
