package com.nokia.mid.appl.emcl4.gui;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import com.nokia.mid.appl.emcl4.ActionController;
import com.nokia.mid.appl.emcl4.CommandSet;
import com.nokia.mid.appl.emcl4.Navigator;
import com.nokia.mid.appl.emcl4.StringTable;
import com.nokia.mid.appl.emcl4.UiFactory;
import com.nokia.mid.appl.emcl4.data.SettingsStore;

/**
 * Menu screens.
 *
 */
public final class MenuScreens {

  /** Command set, also the command listener of the screens. */
  private CommandSet owner;

  /** Settings data. */
  private SettingsStore settings;

  /** Navigation methods. */
  private Navigator navigator;

  /** The settings form.  This is kept around, so that saveSettings can
      read the controls. */
  private Form settingsForm;
  
  /** The main list for menu screens. */
  private List mainList;
  
  /** The black/whitelist item list for menu screens. */
  private List itemList;

  /**
   * Constructor.
   *
   * @param parent parent controller, not used
   * @param ownerNavigator command set that also listens to the commands
   * @param parentNavigator navigator used to show the screens
   * @param settingData the settings data, black/whitelist etc.
   */
  public MenuScreens(final ActionController parent,
                     final CommandSet ownerNavigator,
                     final Navigator parentNavigator,
                     final SettingsStore settingData) {

    // store references
    this.settings = settingData;
    // The command set is set as listener on every screen built here.
    this.owner = ownerNavigator;
    this.navigator = parentNavigator;
  }

  /**
   * Removes the whitelist address mapped to specified index from the
   * whitelist and from the item list.
   *
   * @param index index of the address
   */
  public final void removeItem(final int index) {

    // remove the item from white list, delete the list item
    settings.whitelist.removeElementAt(index);
    // Rows were appended in vector order, so one index addresses both the whitelist and the row.
    // This holds only while itemList shows the whitelist (screen 2501).
    itemList.delete(index);
  }

  /**
   * Removes the blacklist address mapped to specified index from the
   * blacklist and from the item list.
   *
   * @param index index of the address
   */
  public final void removeOtherItem(final int index) {

    // remove the item from black list, delete the list item
    settings.blacklist.removeElementAt(index);
    // The same index matches the row only while itemList shows the blacklist (screen 2503).
    itemList.delete(index);
  }

  /**
   * Saves settings into settings store. The current control values from
   * settings form are read to memory structures.
   */
  public final void saveSettings() {

    // read new SPAM filter settings data from form 
    if (settingsForm != null) {
      
      // get spam settings screen items, read items with based on the item type
      final ChoiceGroup filter = (ChoiceGroup) settingsForm.get(0);
      // The get indices 0, 1 and 2 follow the append order in case 2502 (checkbox, gauge, action),
      // so the two must change together. The flag array must be at least as long as the group,
      // which holds one checkbox here.
      final boolean[] items = new boolean[1];
      filter.getSelectedFlags(items);
      
      // get data from checkbox item & store
      settings.setSpamFilterEnabled(items[0]);

      // get new items and store new SPAM filter level setting
      final Gauge gauge = (Gauge) settingsForm.get(1);
      // The value lies in 0..100, the maximum the gauge is created with in case 2502.
      settings.setSpamLevel(gauge.getValue());

      // get spam action items
      final ChoiceGroup action = (ChoiceGroup) settingsForm.get(2);
      // The action group has two options. The first one selected stores 0, anything else stores 1,
      // which mirrors showScreen selecting index 1 when spamAction is 1.
      final boolean[] itemsAction = new boolean[2];
      action.getSelectedFlags(itemsAction);

      // store new SPAM action setting to memory
      settings.setSpamAction(itemsAction[0] 
                             ? 0 
                             : 1);
    }
  }

  /**
   * Shows the screen with the given id.
   *
   * @param screenId id of the screen
   * @return always false
   */
  public final boolean showScreen(final int screenId) {
    
    // decide which item we are showing
    switch (screenId) {

      // show the main black/white/spam menu

      case 2500: 
        
        // create the menu item list
        if (mainList == null) {
          
          // basic menu items 
          final String[] items = {StringTable.get(288), 
                                  StringTable.get(241),
                                  StringTable.get(290)};
          
          // create back command
          owner.command = CommandSet.createCommand(owner.command,
              StringTable.get(367),
              Command.BACK, 0);
          
          // create the select command for mainlist
          owner.mainSelectCommand = CommandSet.createCommand(owner.mainSelectCommand,
              StringTable.get(137),
              Command.OK, 0);
          
          // create empty icons
          final Image[] symbols = new Image[items.length]; 
          // The icon array must be as long as the item array. Every entry is null, so no row gets
          // an image. The list is built once and then reused.
          mainList = new List(StringTable.get(267), 
                                  List.IMPLICIT,
                                  items, symbols);
          
          // add commands
          mainList.addCommand(owner.command);
          
          // add select command
          mainList.setSelectCommand(owner.mainSelectCommand);
          mainList.setCommandListener(owner);
        }

        // Later visits show the cached list, whose labels and commands were fixed when it was
        // first built.
        navigator.show(mainList);
        return false;
        
      // The item list is rebuilt on every visit, so it shows the current vector and row indices
      // line up with it again.
      case 2501: 
      case 2503: {
        
        // create the list and set labels
        itemList = new List(
            StringTable.get(screenId == 2501 
                           ? 252 
                           : 269), 
                            List.IMPLICIT);
        
        // create back command
        owner.command = CommandSet.createCommand(owner.command,
            StringTable.get(367),
            Command.BACK, 0);
        
        // create the remove command
        owner.itemSelectCommand = CommandSet.createCommand(owner.itemSelectCommand,
            StringTable.get(135),
            Command.OK, 0);

        // get correct list
        final Vector where = screenId == 2501
                             ? settings.whitelist 
                             : settings.blacklist;
        
        // add items to list
        if (where != null) {
          // A null vector leaves the list empty, which also skips the remove command below.
          final int len = where.size();
          for (int i = 0; i < len; i++) {
            itemList.append((String) where.elementAt(i), null);
          }
        }
        
        // add back command
        itemList.addCommand(owner.command);
        
        // add remove command
        if (itemList.size() > 0) {
          // The remove command is set only on a non-empty list, so a select can't reach removeItem
          // with no valid row.
          itemList.setSelectCommand(owner.itemSelectCommand);
        }
        
        // set listener
        itemList.setCommandListener(owner);
        navigator.show(itemList);

        return false;
      }
  
      // show spam filter settings form

      case 2502:

        // create back command
        owner.command = CommandSet.createCommand(owner.command,
            StringTable.get(367),
            Command.BACK, 0);
        
        // create spam filter settings form
        settingsForm = new Form(StringTable.get(212));

        // create checkbox item
        final ChoiceGroup filter = UiFactory.createCheckBoxGroup(null, 
            new String[]{StringTable.get(131)});
        
        // set state depending on current settings state
        filter.setSelectedFlags(new boolean[]{settings.spamFilterEnabled});
        
        // append checkbox item into form
        settingsForm.append(filter);

        // create spam level gauge
        final Gauge level = new Gauge(StringTable.get(231), true,
            100, settings.spamLevel);
        
        // append slider item into form
        settingsForm.append(level);
        
        // create spam action item
        final ChoiceGroup action = UiFactory.createChoiceGroup(
            StringTable.get(115), 
            new String[]{StringTable.get(124),
                         StringTable.get(112)});
        
        // set state depending on current settings state
        if (settings.spamAction == 1) {
          // Only a value of 1 selects the second option. Any other value keeps the group's initial
          // selection.
          action.setSelectedIndex(1, true);
        }

        settingsForm.append(action);

        // add back command
        settingsForm.addCommand(owner.command);
        settingsForm.setCommandListener(owner);
        
        // show settings form
        navigator.show(settingsForm);
        // Every handled screen returns false, the same as an unhandled id.
        return false;

    }

    // screen is not handled
    return false;
  }

}
