/*
 * Builds and shows settings-related screens, with each one displayed through the Navigator and its
 * commands sent to the CommandFactory as listener. There is a main menu list, a list of bookmarks
 * or history entries, and a form for the DisplayConfig enabled flag, volume and mode. saveSettings
 * copies the form back into DisplayConfig by item position, so it relies on the form layout built
 * in showScreen(2502). The removal methods edit a DisplayConfig vector and historyList at the same
 * index, so they expect historyList to currently show that vector.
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

import com.nokia.mid.appl.emcl4.Alerts;
import com.nokia.mid.appl.emcl4.AppMidlet;
import com.nokia.mid.appl.emcl4.CommandFactory;
import com.nokia.mid.appl.emcl4.Navigator;
import com.nokia.mid.appl.emcl4.Strings;
import com.nokia.mid.appl.emcl4.data.DisplayConfig;

public final class SettingsScreen
{
	private Form settingsForm;
	/**
	 * Built once on first request and reused afterwards, unlike historyList and settingsForm,
	 * which are rebuilt on each showScreen call.
	 */
	private List mainList;
	private List historyList;
	private CommandFactory commandFactory;
    private DisplayConfig settings;

    private Navigator displayManager;

    public SettingsScreen(AppMidlet emiddlet, CommandFactory commandFactory,
        Navigator manager, DisplayConfig settings)
    {
        super();

        this.settings = settings;
        this.commandFactory = commandFactory;
        this.displayManager = manager;
    }

    /**
     * The same index is removed from the bookmarks vector and from the visible list, which only
     * match when historyList was last built by showScreen(2501).
     */
    public final void removeBookmark(int index)
    {
        settings.bookmarks.removeElementAt(index);
        historyList.delete(index);
    }

    /**
     * Assumes historyList was last built by showScreen(2503), so that list rows line up one-to-one
     * with historyEntries.
     */
    public final void removeHistoryEntry(int index)
    {
        settings.historyEntries.removeElementAt(index);
        historyList.delete(index);
    }

    /**
     * Does nothing until the form has been built; items are read by position in the order
     * showScreen(2502) appends them (checkbox, gauge, mode group).
     */
    public final void saveSettings()
    {
        if (settingsForm != null)
        {
            ChoiceGroup currentGroup = (ChoiceGroup) settingsForm.get(0);
            boolean[] selectedElements = new boolean[1];
    
            currentGroup.getSelectedFlags(selectedElements);
            settings.setEnabled(selectedElements[0]);

            Gauge actualVolume = (Gauge) settingsForm.get(1);

            settings.setVolume(actualVolume.getValue());
    
            // The mode group has two options; if the first is selected, mode becomes 0, and
            // otherwise mode becomes 1.
            selectedElements = new boolean[2];
            currentGroup = (ChoiceGroup) settingsForm.get(2);
            currentGroup.getSelectedFlags(selectedElements);
            settings.setMode((selectedElements[0]) ? 0 : 1);
        }
    }

    /**
     * Always returns false; a value not handled by the switch shows nothing.
     */
    public final boolean showScreen(int which)
    {
		final boolean runOnNewThread = false;

		switch (which)
        {
            case 2500:
				if (mainList == null)
				{
					String clav[] = {Strings.getValue(280),
									 Strings.getValue(235),
                                     Strings.getValue(282) };
					commandFactory.backCommand = CommandFactory.createCommand(commandFactory.backCommand, Strings.getValue(349), Command.BACK, 0);
					commandFactory.mainSelectCommand = CommandFactory.createCommand(commandFactory.mainSelectCommand, Strings.getValue(135), Command.SCREEN, 0);

					mainList = new List(Strings.getValue(259), Choice.IMPLICIT, clav, new Image[clav.length]);
					mainList.addCommand(commandFactory.backCommand);
					mainList.setSelectCommand(commandFactory.mainSelectCommand);
					mainList.setCommandListener(commandFactory);
				}
				displayManager.show(mainList);
		        break;
        
            case 2501:
            case 2503:
				// One list serves both cases: 2501 lists bookmarks and 2503 lists history entries,
				// each under its own title.
				historyList = new List(Strings.getValue(which == 2501 ?
				 					   244 :
					   				   261), Choice.IMPLICIT);
				commandFactory.backCommand = CommandFactory.createCommand(commandFactory.backCommand, Strings.getValue(349), Command.BACK, 0);
				commandFactory.selectCommand = CommandFactory.createCommand(commandFactory.selectCommand, Strings.getValue(133), Command.SCREEN, 0);

				int elements;
				Vector listElements;
				
				// A null vector leaves the list empty; the strings are appended in vector order,
				// so row i matches element i.
				if ((listElements = (which == 2501) ?
									  settings.bookmarks :
									  settings.historyEntries) != null)
				{
					if ((elements = listElements.size()) > 0)
				 	{
						for (int i = 0; i < elements; i++)
						{
                            historyList.append((String) listElements.elementAt(i), null);
                        }
					}
				}

				historyList.addCommand(commandFactory.backCommand);

				// The select command is attached only when there is a row to select, so an empty
				// list offers just Back.
				if (historyList.size() > 0)
				{
					historyList.setSelectCommand(commandFactory.selectCommand);
				}

				historyList.setCommandListener(commandFactory);

				displayManager.show(historyList);
				break;

			case 2502:
			    commandFactory.backCommand = CommandFactory.createCommand(commandFactory.backCommand, Strings.getValue(349), Command.BACK, 0);

                settingsForm = new Form(Strings.getValue(207));

				ChoiceGroup currentGroup = Alerts.createMultipleGroup(null, new String[]
							    													   {
							    														 Strings.getValue(129)
							    													   });

				currentGroup.setSelectedFlags(new boolean[] {settings.enabled});
				settingsForm.append(currentGroup);

                // The interactive gauge runs from 0 to 100 and starts at the stored volume.
                Gauge volume = new Gauge(Strings.getValue(225), true, 100, settings.volume);

				settingsForm.append(volume);

                currentGroup = Alerts.createExclusiveGroup(Strings.getValue(113),
                            new String[]
                               {
                                   Strings.getValue(122),
                                   Strings.getValue(110)
                               }
                    );

                // Only mode 1 changes the selection; any other mode leaves the first option as the
                // exclusive group's default.
                if (settings.mode == 1)
                {
                    currentGroup.setSelectedIndex(1, true);
                }

                settingsForm.append(currentGroup);

				settingsForm.addCommand(commandFactory.backCommand);
				settingsForm.setCommandListener(commandFactory);
				displayManager.show(settingsForm);
                break;
        }
        return runOnNewThread;
    }
}
