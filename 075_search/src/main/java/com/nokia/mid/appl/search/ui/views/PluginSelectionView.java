/*
 * Lists the plugins of one category so the user can choose that category's default search
 * provider. The constructor adds a link item as the first row, loads the category's plugin ids
 * from PluginStore and parses the ones that PluginManager allows to be shown. It orders them by
 * weight and puts the stored default first. The vectors plugins, items2 and pluginIds stay
 * parallel by index, and list rows are offset by one because of the link row. Choosing an item
 * stores it as the category default and hands it to the Controller for the main view's entry. It
 * then returns to the main view and starts a thread that shows an info alert and launches the
 * search after the alert closes.
 */
package com.nokia.mid.appl.search.ui.views;

import com.nokia.mid.appl.search.Controller;
import com.nokia.mid.appl.search.Local;
import com.nokia.mid.appl.search.cm.PluginManager;
import com.nokia.mid.appl.search.cm.PluginStore;
import com.nokia.mid.appl.search.plugins.MSPlugin;
import com.nokia.mid.appl.search.ui.MSUICustomLinkItem;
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
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public class PluginSelectionView
        extends CustomList
        implements ItemCommandListener,
        CommandListener {
    // Controller.
    private Controller controller;

    // Whether a search is started after a plugin is selected.
    private boolean continueSearch = false;
    // Index of the category in general search menu.
    private int categoryIndex;
    // Items and plugins.
    private String category;
    /**
     * Index i of items2, plugins and pluginIds describes the same plugin, which is shown in list
     * row i+1.
     */
    private Vector items2;
    private Vector plugins;
    // Plugin ids.
    private Vector pluginIds;
    // Commands
    private Command backCommand;
    private Command searchCommand;

    public PluginSelectionView(String category, Controller controller) {
        // The title joins the localized application text and the category name with " - ".
        super("" + UiTexts.getInstance().getLocalized(134, null) +
                " - " + UiTexts.getInstance().getLocalized(PluginStore.getCategoryId(category), null));

        String categoryName = UiTexts.getInstance().getLocalized(PluginStore.getCategoryId(category), null);
        String[] params = new String[1];
        params[0] = categoryName;
        // Appended before any plugin, so this link item is always row 0.
        MSUICustomLinkItem linkItem = new MSUICustomLinkItem("", UiTexts.getInstance().getLocalized(137, params), 4, null, this, 4);
        linkItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.append(linkItem);

        // Set Controller.
        this.controller = controller;

        // Set category, items and plugins.
        this.category = category;
        // With a null category, no vectors or commands are created. items2 stays null, so item
        // commands are ignored.
        if (category == null) {
            return;
        }
        items2 = new Vector();
        plugins = new Vector();
        pluginIds = new Vector();
        // Set commands.
        backCommand = new Command(UiTexts.getInstance().getLocalized(142, null),
                Command.BACK,
                1);
        // searchCommand is not added to the screen; each item gets it as its default command.
        searchCommand = new Command(UiTexts.getInstance().getLocalized(151, null),
                Command.ITEM,
                1);
        this.addCommand(backCommand);


        openCategoryPluginList(category);
        this.setCommandListener(this);

    }

    public void continueToSearch(boolean continueSearch) {
        this.continueSearch = continueSearch;
    }

    public void setCategoryIndex(int index) {
        categoryIndex = index;
    }

    /**
     * Open selected category plugin list.
     * @param category category to open
     * @return Number of elements in the opened category.
     */
    public int openCategoryPluginList(String category) {
        // Get all plugin ids.
        String[] pluginIds = PluginStore.getInstance().openPlugins(category);
        // If there were no plugins found, return.
        if (pluginIds == null) {
            return 0;
        }
        // The return value counts pluginIds rather than the store's ids, because addPlugins skips
        // hidden plugins.
        addPlugins(pluginIds);
        // The value is fetched this way, since not all plugins in the store
        // are shown.
        return this.pluginIds.size();
    }

    /**
     * Walks the ids from last to first, skips hidden plugins and parses each one. The stored
     * default is held aside and inserted at the end at vector 0 and row 1, so it always ends up
     * first.
     */
    private void addPlugins(String[] pluginIds) {
        int pluginCount = pluginIds.length;
        int width = this.getWidth();
        int height = this.getHeight();
        SearchProviderItem item;
        MSPlugin plugin;
        // Check if the category has a default plugin set.
        // Look through all the plugins, if the default is
        // found in between, create it separately.
        String defaultPluginId = PluginStore.getInstance().getDefault(category);
        MSPlugin defaultPlugin = null;

        for (int i = pluginCount - 1; i >= 0; --i) {
            if (PluginManager.showPlugin(pluginIds[i])) {
                plugin = MSPluginXMLParser.fetchPlugin(pluginIds[i], 1005);
                item = getServiceProviderItem(plugin, width, height);
                if (plugin.id.equals(defaultPluginId)) {
                    defaultPlugin = plugin;
                } else // Plugin is not the default and is shown.
                {
                    // A weight index greater than 0 and below the row count inserts at vector
                    // index-1 and row index. For example, index 2 with 3 rows goes to vector slot
                    // 1 and row 2. Any other index appends.
                    int index = PluginManager.getPluginWeigthOrderRand(plugin, plugins, 1);
                    if (index > 0 && this.size() > index) {
                        insertPlugin(index - 1, index, plugin, item);
                    } else {
                        appendPlugin(plugin, item);
                    }
                }
            }
        }

        // If default plugin was found, add it.
        if (defaultPlugin != null) {
            item = getServiceProviderItem(defaultPlugin, width, height);
            insertPlugin(0, 1, defaultPlugin, item);
        }
    }

    /**
     * The item's default command is searchCommand, with this view as its listener.
     */
    public SearchProviderItem getServiceProviderItem(MSPlugin plugin, int width, int height) {
        SearchProviderItem item = new SearchProviderItem(plugin.mainView, width, height, plugin.id);
        item.setDefaultCommand(searchCommand);
        item.setItemCommandListener(this);
        return item;
    }

    public void appendPlugin(MSPlugin plugin, SearchProviderItem item) {
        // Add values to vectors;
        plugins.addElement(plugin);
        items2.addElement(item);
        pluginIds.addElement(plugin.id);

        // Append item.
        this.append(item);
    }

    /**
     * vIndex and uiIndex differ by one because of the link row. A failure is printed and the call
     * returns normally.
     */
    public void insertPlugin(int vIndex, int uiIndex, MSPlugin plugin, SearchProviderItem item) {
        // Insert values to vectors;
        try {
            this.plugins.insertElementAt(plugin, vIndex);
            this.items2.insertElementAt(item, vIndex);
            this.pluginIds.insertElementAt(plugin.id, vIndex);
            this.insert(uiIndex, item);

        } catch (Exception e) {
            System.out.println("UNABLE TO INSERT index =" + uiIndex);
            e.printStackTrace();
        }
    }
    // Commands

    public void commandAction(Command c, Item item) {

        // The link row, or a null items2, gives -1 and the command is ignored.
        int index = items2 == null ? -1 : items2.indexOf(item);
        if (index >= 0) {
            String id = (String) pluginIds.elementAt(index);
            if (c.equals(searchCommand) && index >= 0) {
                // Update the default plugin to rms.
                PluginStore.setDefaultCategoryPlugin(category, id);

                // Show user info that he has changed his default plugin for this category
                String name = ((MSPlugin) plugins.elementAt(index)).serviceProvider.getText();
                String cat = Local.getText(PluginStore.getCategoryId(category));
                String[] params = new String[2];
                params[0] = name;
                params[1] = cat;
                // The message takes the provider name and the localized category name as its two
                // parameters.
                String text = UiTexts.getInstance().getLocalized(23, params);
                // Display alert dialog
                Alert alert =
                        new Alert(UiTexts.getInstance().getLocalized(111, null),
                        text,
                        null, AlertType.INFO);

                // The chosen plugin replaces entry categoryIndex in the main view, and
                // continueSearch is passed along before returning to that view.
                controller.updatePluginElement(categoryIndex, (MSPlugin) plugins.elementAt(index), continueSearch);
                controller.rollBackToMainView(false);

                // A separate thread polls every 100 ms until the alert has been shown and then
                // dismissed, so the command callback returns at once. It then starts the search
                // with the chosen plugin.
                Thread th = new Thread() {

                    public final void run() {

                        try {
                            controller.showAlert(alert,null,false);
                            while (!alert.isShown()) {
                                Thread.sleep(100);
                            }
                            while (alert.isShown()) {
                                Thread.sleep(100);
                            }
                            controller.startGenericSearch((MSPlugin) plugins.elementAt(index), categoryIndex);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                th.start();
            }
        }
    }

    public void commandAction(Command c, Displayable d) {

        // Back tells the controller the form is closing. Any other screen command is forwarded to
        // the focused row.
        if (c.equals(backCommand)) {
            controller.notifyFormExits();
        } else {
            // Fire command to item.
            commandAction(c, get(getFocusedIndex()));
        }
    }
}
