/*
 * Lists search providers so the user can pick a default one, with a fixed None entry above them.
 * updateProviders rebuilds the list from a vector of SearchProviderItem, and Select acts on
 * whichever item has focus. Choosing None clears both default settings. Choosing a provider shows
 * an info alert naming the provider and its category, then stores the plugin ID and category as
 * defaults. getServiceProviderName parses the plugin's stored description and remembers its
 * category as a side effect.
 */
package com.nokia.mid.appl.search.ui.views;

import com.nokia.mid.appl.search.Controller;
import com.nokia.mid.appl.search.Local;
import com.nokia.mid.appl.search.cm.PluginStore;
import com.nokia.mid.appl.search.cm.Settings;
import com.nokia.mid.appl.search.plugins.MSPlugin;
import com.nokia.mid.appl.search.ui.MSUIComponent;
import com.nokia.mid.appl.search.ui.MSUICustomLinkItem;
import com.nokia.mid.appl.search.ui.MSUIImage;
import com.nokia.mid.appl.search.ui.MSUITextBox;
import com.nokia.mid.appl.search.ui.SearchProviderItem;
import com.nokia.mid.appl.search.ui.list.CustomList;
import com.nokia.mid.appl.search.util.UiTexts;
import com.nokia.mid.appl.search.xmlparser.MSPluginXMLParser;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public class ActiveIdleSelectionView extends CustomList implements  CommandListener{
	
	Vector providers=null;
	Command selectCommand=null;
	Command backCommand=null;	
	Controller controller = null;
	MSUICustomLinkItem noneLinkItem=null;
	private String category=null;
	private SearchProviderItem noneItem;
	
	
	public ActiveIdleSelectionView(Vector providers,Controller controller){
		super(UiTexts.getInstance().getLocalized(4, null));
		this.providers = providers;
		this.controller= controller;		
		
		noneLinkItem= new MSUICustomLinkItem(null, UiTexts.getInstance().getLocalized( 5, null ), 0, null, this, 4);
		noneLinkItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		createNoneItem();
		selectCommand = new Command(UiTexts.getInstance().getLocalized(151, null), Command.ITEM, 1);
		addCommand (selectCommand);
		backCommand = new Command(UiTexts.getInstance().getLocalized(142, null), Command.BACK, 1);
		addCommand (backCommand);
		setCommandListener(this);
		
	}
	public void commandAction(Command c, Displayable d) {
		
			if (c.equals(backCommand)){
				controller.notifyFormExits();
			}else if (c.equals(selectCommand)){
				
				// Scans every item and acts on each focused one; each SearchProviderItem tracks
				// its own focus in traverse and traverseOut.
				for (int i=0;i<this.size();i++){
						
					if (this.get(i).equals(noneItem) && noneItem.isFocused()){						
						Settings.setDefaultSearchprovider(null);
						Settings.setDefaultSearchproviderCategory(null);
						controller.showAlert(new Alert("",UiTexts.getInstance().getLocalized(8,null) , null,
								AlertType.INFO), null, true);
						
					}else{					
						if (this.get(i) instanceof SearchProviderItem && ((SearchProviderItem)this.get(i)).isFocused()){
		
							String id= ((SearchProviderItem)this.get(i)).getPluginID();
							// This call must come before the params are built, because it sets
							// this.category from the parsed plugin, and both the message and the
							// stored category setting read that field.
							String serviceProvider = getServiceProviderName(id);
							String[] params = new String[]{serviceProvider,Local.getText(PluginStore.getCategoryId(this.category))};
							String msg= UiTexts.getInstance().getLocalized(3,params);							
							controller.showAlert(new Alert("",msg, null, AlertType.INFO), null, true);
							Settings.setDefaultSearchprovider(id);
							Settings.setDefaultSearchproviderCategory(this.category);	
							
						}					
									
					}
		
				}
		
			}
	}
	/**
	 * A null vector only replaces the field and leaves the current items on screen. Otherwise the
	 * list is cleared and rebuilt with the None link and the None item first. After them comes a
	 * new item for each provider, built from that provider's component, screen size and plugin ID.
	 * Entries whose plugin ID is the literal category are skipped.
	 */
	public void updateProviders(Vector aProviders){
		this.providers=aProviders;
		if (providers==null){
			return;
		}
		if (this.size()>0){
			deleteAll();
		}
		append(noneLinkItem);	
		append(noneItem);
		SearchProviderItem item =null;		
			for (int i=0; i<providers.size();i++){
				item = (SearchProviderItem)providers.elementAt(i);
				if (!item.getPluginID().equals("category")  ){
					append(new SearchProviderItem(item.getMSUIComponent(),item.getScreenWidth(), item.getScreenHeight(),item.getPluginID()));
				}
			}

	}
	/**
	 * A null ID yields localized text 8 and leaves the category unchanged; otherwise the plugin
	 * string from PluginStore is parsed with fetchPlugin and 1005.
	 */
	public String getServiceProviderName(String pluginID){
		if (pluginID==null){
			return UiTexts.getInstance().getLocalized(8, null);
		}
		String normal = PluginStore.getInstance().getPluginString(pluginID);
		MSPlugin plugin = MSPluginXMLParser.fetchPlugin(normal,1005);
		this.category = plugin.category;
		return plugin.serviceProvider.getText();
	}
	/**
	 * Builds the None entry: a bold single-line text box at x 27 is placed inside two components,
	 * sized to the list's full width and half its height, with an empty plugin ID.
	 */
	public void createNoneItem(){
		MSUIImage parent = new MSUIImage();
		MSUITextBox sp = new MSUITextBox();
		MSUIComponent prov = new MSUIComponent(109);
		MSUIComponent logo = new MSUIComponent(109);
		
		sp.setFont( Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
		sp.setText(UiTexts.getInstance().getLocalized(7, null));
		sp.setMaxRows(1);
		sp.setColor(0);
		sp.setPosition(27,0);
		prov.addChild(sp);
		logo.addChild(sp);
		parent.addChild(prov);
		parent.addChild(logo);
		parent.setFocusedLayout(0);
		
		noneItem = new SearchProviderItem(parent,this.getWidth(),this.getHeight()/2,"");
	
	}
	
}
