package com.nokia.mid.appl.search.ui.views;

import com.nokia.mid.appl.search.Controller;
import com.nokia.mid.appl.search.Local;
import com.nokia.mid.appl.search.cm.PluginStore;
import com.nokia.mid.appl.search.cm.Settings;
import com.nokia.mid.appl.search.plugins.MSPlugin;
import com.nokia.mid.appl.search.ui.MSUISettingsItem;
import com.nokia.mid.appl.search.util.CountryHandler;
import com.nokia.mid.appl.search.util.UiTexts;
import com.nokia.mid.appl.search.xmlparser.MSPluginXMLParser;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * This class is used to show and update the
 * settings offered by the Microsearch Appl
 */
public class SettingsScreen extends Form implements CommandListener {
  
  Controller controller = null;
  
  Command selectCommand = null;
  
  Command exitCommand = null;
  
  MSUISettingsItem countryItem = null;
  
  MSUISettingsItem providerItem = null;
  
  ActiveIdleSelectionView activeIdleSelectionView = null;
  
  /**
   * Constructor
   */
  public SettingsScreen(Controller controller){
    super(UiTexts.getInstance().getLocalized(152, null));
    this.controller = controller;
    initialize();
  }
  
  /**
   * Command handler 
   */
  public void commandAction(Command c, Displayable s) {
    // Exit is checked first. Select then acts on whichever of the two items has focus, and does
    // nothing if neither does.
    if(c.equals(exitCommand)){
      controller.notifyFormExits();
      
    } else 
      if(c.equals(selectCommand)){
        if(countryItem.focused){
          // Silent mode is switched on before the location selection is shown.
          controller.setSilentMode(true);
          controller.showLocationSelection(false, false,true);
        } else if (providerItem.focused){
          // add the list of providers which will be shown in the list
          activeIdleSelectionView = new ActiveIdleSelectionView(controller.getCurrentSearchProviders(), controller);
          // add the current search provider list to the active idle selection view
          activeIdleSelectionView.updateProviders(controller.getCurrentSearchProviders());
          // A new selection view is built on every select, from the provider list current at that
          // moment.
          controller.showDisplayable(activeIdleSelectionView);
        }
      }
  }
  /** 
   * Method to initialize the screen 
   *
   */
  public void initialize(){
    // check if the current position exists
    String country = controller.getCurrentCountryName();
    // otherwise fall back to the country selected by the user
    if(country == null){
      // With no current position, the name comes from the user-selected MCC. It stays null when
      // that MCC is not in the country data.
      country = resolveCountryName(Settings.getUserSelectedCountry());
    }
    countryItem = new MSUISettingsItem(UiTexts.getInstance()
                                               .getLocalized(112, null),country,this);
    
    String provider = getServiceProviderName(Settings.getDefaultSearchproviderCategory());
    
    providerItem = new MSUISettingsItem(UiTexts.getInstance().getLocalized(6, null),provider,this);
    // Country is appended before provider, which fixes their on-screen order.
    append(countryItem);
    append(providerItem);
    
		selectCommand = new Command(UiTexts.getInstance().getLocalized(151, null),Command.ITEM,1);
		addCommand(selectCommand);
    
		exitCommand = new Command(UiTexts.getInstance().getLocalized(142, null),Command.BACK,1);
		addCommand(exitCommand);
    
		setCommandListener(this);
  }
  
  /**
   * Method to update the value of the setting item representing country
   * and the search provider item
   */
  public void updateValue(MSUISettingsItem item){
    // Only the country item is refreshed here. The provider value below is refreshed on every
    // call, whatever item is passed.
    if(item.equals(countryItem)){
      // check if the current position exists
      String country = controller.getCurrentCountryName();
      
      if(country == null){
        country = resolveCountryName(Settings.getUserSelectedCountry());
      }
      
      item.setValue(country);
    }
    
    //update search provider info
    String provider = getServiceProviderName(Settings.getDefaultSearchproviderCategory());
    providerItem.setValue(provider);
  }
  
  
  /**
   * Resolves the country name for the country MCC
   */
  private static String resolveCountryName(String countryMCC){
    return CountryHandler.getInstance().getCountryName(countryMCC);
  }
  
  /**
   * This method fetches the display name of the default
   * provider of the given category
   */
  public String getServiceProviderName(String category){
    
    //dummy provider to show if valid provider is not found
    String dummyProviderName = UiTexts.getInstance().getLocalized(8, null);
    
    // A null category and a category without a default plugin both show the localized placeholder
    // text.
    if (category == null) {
      return dummyProviderName;
    } else {
      String pluginString;
      MSPlugin currentPlugin;
      String currentCategory;
      
      String pluginId = PluginStore.getInstance().getDefault(category);
      if(pluginId == null){
        return dummyProviderName;
      }
      pluginString = PluginStore.getInstance().getPluginString(pluginId);
      currentPlugin = MSPluginXMLParser.fetchPlugin(pluginString, 1005);
      currentCategory = Local.getText(PluginStore.getCategoryId(currentPlugin.category));
      // When the localized category text is "X" or "E", the plugin's own category string is shown
      // instead.
      if (currentCategory.equals("X") || currentCategory.equals("E")) {
        currentCategory = currentPlugin.category;
      }
     // The label reads "<provider name> - <category>".
     dummyProviderName = currentPlugin.serviceProvider.getText()+" - "+currentCategory; 
   }
    return dummyProviderName;
  }
}
