/*
 * Builds and runs the main list of search providers, with one SearchProviderItem row per loaded
 * MSPlugin. The vectors loadedPlugins and providerItems stay parallel, so an item's position in
 * providerItems is also the position of its plugin. The constructor registers the commands and may
 * block until a country is chosen. It then loads providers through PluginManager and may start a
 * plugin update. Item commands are passed to the MIDlet, which starts a search or a default-plugin
 * selection. Update results come back through updatePlugin and updatePlugins, while ready and
 * pluginManager tell the update flow whether to continue. The focused plugin's id can be saved to
 * an RMS store and restored from it.
 */
package com.nokia.mid.appl.search.ui.views;

import com.nokia.mid.appl.search.CustomItemListener;
import com.nokia.mid.appl.search.PluginUiService;
import com.nokia.mid.appl.search.SearchMIDlet;
import com.nokia.mid.appl.search.cm.Log;
import com.nokia.mid.appl.search.cm.Phone;
import com.nokia.mid.appl.search.cm.PluginManager;
import com.nokia.mid.appl.search.cm.PluginStore;
import com.nokia.mid.appl.search.cm.Settings;
import com.nokia.mid.appl.search.cm.UpdateClient;
import com.nokia.mid.appl.search.cm.UpdateController;
import com.nokia.mid.appl.search.plugins.MSPlugin;
import com.nokia.mid.appl.search.ui.Note;
import com.nokia.mid.appl.search.ui.SearchProviderItem;
import com.nokia.mid.appl.search.ui.list.CustomList;
import com.nokia.mid.appl.search.util.RmsHandler;
import com.nokia.mid.appl.search.util.StreamReader;
import com.nokia.mid.appl.search.util.StreamWriter;
import com.nokia.mid.appl.search.util.UiTexts;
import com.nokia.mid.appl.search.xmlparser.MSPluginXMLParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * This view shows the main menu
 * of the midlet.
 */
public class MainView extends CustomList
        implements CommandListener,
        ItemCommandListener,
        CustomItemListener,
        PluginUiService,
        UpdateController {

    /**
     * saveState, restoreState and removeSavedState all use this record store name.
     */
    public static final String RMS_MAIN_VIEW_STATE_NAME = "main_view_state";
    // Commands
    public final Command startSearch;
    private final Command exitCommand;
    private final Command aboutCommand;
    private final Command settingsCommand;
    private final Command updateCommand;
    private final Command selectPluginCommand;
    private final Command instructionsCommand;
    private final SearchMIDlet midlet;
    /**
     * Element i of providerItems is the row for element i of this vector, so every set or remove
     * must touch both vectors at the same index.
     */
    private Vector loadedPlugins = new Vector();
    private Vector providerItems = new Vector();
    // Set to true if this search starts
    // from active idle.
    private boolean startedWithinActiveIdle = false;
    /**
     * isReadyToProceed returns this flag only while pluginManager is still null.
     */
    boolean ready = true; // false while a plugin update is running
    boolean countryWasSelected = false;
    /**
     * updatePlugins creates it, and once it is non-null isReadyToProceed defers to it instead of
     * to ready.
     */
    PluginManager pluginManager = null;
    /**
     * True only while updateSearchProviders is rebuilding the list.
     */
    private boolean updateInProgress;

    public MainView(SearchMIDlet midlet) {
        this(midlet, false);
    }

    public MainView(SearchMIDlet midlet, boolean startedWithinActiveIdle) {
        // The title stays empty here and is set once the country name is known.
        super("");
        this.midlet = midlet;
        this.startedWithinActiveIdle = startedWithinActiveIdle;
        // startSearch is not added to the screen; initItemCommands attaches it to each provider
        // item.
        startSearch = new Command(UiTexts.getInstance().getLocalized(
                151, null),
                Command.ITEM,
                1);
        exitCommand = new Command(UiTexts.getInstance().getLocalized(
                145, null),
                Command.EXIT,
                1);
        addCommand(exitCommand);
        // Like startSearch, this command is not added to the screen and is attached to items only
        // in addPluginItem.
        selectPluginCommand = new Command(UiTexts.getInstance().getLocalized(
                111, null),
                Command.ITEM,
                2);
        updateCommand = new Command(UiTexts.getInstance().getLocalized(
                121, null),
                Command.ITEM,
                3);
        addCommand(updateCommand);
        settingsCommand = new Command(UiTexts.getInstance().getLocalized(
                152, null),
                Command.ITEM,
                4);
        addCommand(settingsCommand);
        aboutCommand = new Command(UiTexts.getInstance().getLocalized(
                0, null),
                Command.ITEM,
                5);
        addCommand(aboutCommand);
        instructionsCommand = new Command(UiTexts.getInstance().getLocalized(
                146, null),
                Command.SCREEN,
                1);
        this.addCommand(instructionsCommand);
        // When not restoring a saved state, selectUserCountry may open a location selection screen
        // that stores "-1" as the unset marker. The loop polls every 100 ms, so the constructor
        // blocks its thread until a real country is stored.
        if (!SearchMIDlet.startToSavedState) {
            selectUserCountry();
            while (Settings.getUserSelectedCountry() == null || Settings.getUserSelectedCountry().equals("-1")) {
                // Wait for the user to select country.
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The title is the localized text followed by the current country name in parentheses, for
        // example "Search (X)".
        setTitle(UiTexts.getInstance().getLocalized(134, null) + " (" + midlet.getCurrentCountryName() + ")");
        // This must come after selectUserCountry, because loadSearchProviders reads the
        // countryWasSelected flag that it sets.
        loadSearchProviders();
        this.setCommandListener(this);
    }

    public Vector getLoadedPlugins() {
        return loadedPlugins;
    }

    public boolean isUpdateInProgress() {
        return updateInProgress;
    }

    public void setStartedWithinActiveIdle(boolean startedWithinActiveIdle) {
        this.startedWithinActiveIdle = startedWithinActiveIdle;
    }

    public boolean isStartedWithinActiveIdle() {
        return startedWithinActiveIdle;
    }

    public void commandAction(Command c, Displayable d) {

        if (c == exitCommand) {
            // Exit the Midlet.
            midlet.exitMidlet();
        } else if (c == aboutCommand) {
            // Show about.
            midlet.showAbout();
        } else if (c == updateCommand) {
            // A manual update clears silent mode and shows an info note before startUpdate(false)
            // hands the work to UpdateClient.
            midlet.setSilentMode(false);
            Note info = new Note(UiTexts.getInstance().getLocalized(
                    134, null),
                    UiTexts.getInstance().getLocalized(
                    13, null),
                    null, AlertType.INFO, midlet, true, false);
            info.show();
            startUpdate(false);
        } else if (c == instructionsCommand) {
            midlet.showInstructions(-1);
        } else if (c.equals(settingsCommand)) {
            // Any other command, such as startSearch fired from a soft key, is forwarded to the
            // focused row. The item overload throws a RuntimeException when that row is not a
            // provider item.
            midlet.showSettings();
        } else {
            // If a command is fired by pressing soft key
            // execute its action for the focused plugin
            commandAction(c, get(getFocusedIndex()));
        }
    }

    /**
     * Looks up the localized text under the key prefix+id. If the text is null, empty or a single
     * space, the result falls back to postfix+id; otherwise it is postfix+text. Example: prefix
     * "a_", postfix "- ", id "x" with no text for "a_x" gives "- x".
     */
    public String appendPluginAbout(String prefix, String postfix, String id) {
        prefix += id;
        String helpText = UiTexts.getInstance().getLocalized(prefix, null);
        if (helpText == null || helpText.equals("") || helpText.equals(" ")) {
            helpText = postfix + id;
        } else {
            helpText = postfix + helpText;
        }
        return helpText;
    }

    /**
     * Maps the item to its plugin through its index in providerItems. An item that is not in that
     * vector raises a RuntimeException.
     */
    public void commandAction(Command c, Item item) {

        // Search respective plugin.
        int index = providerItems.indexOf(item);
        MSPlugin plugin = null;
        if (index >= 0) {
            plugin = (MSPlugin) loadedPlugins.elementAt(index);
        } else {
            // Plugin search failed.
            throw new RuntimeException("Unknown search type");
        }

        if (c.equals(startSearch)) {
            if (plugin.id != null) {
                // A plugin whose id is "category" stands for a whole category, so starting it
                // opens default-plugin selection instead of a search.
                if (plugin.id.equals("category")) {
                    midlet.startDefaultPluginSelection(plugin.category, index, false);
                } else {
                    // Fetch the plugin again with all of its data.
                    MSPlugin selectedPlugin = MSPluginXMLParser.fetchPlugin(plugin.xmlData, 1001);
                    midlet.startGenericSearch(selectedPlugin, index);
                    // When the view was opened from active idle, row 0 is deleted on the first
                    // search started here. The flag is then cleared so this happens only once.
                    if (startedWithinActiveIdle) {
                        this.delete(0);
                        startedWithinActiveIdle = false;
                    }
                    logSelected(selectedPlugin);

                }
            }
        } else if (c.equals(selectPluginCommand)) {
            // An empty or null category falls back to the plugin id. For example, category "" with
            // id "news" opens the selection for "news".
            String category = plugin.category;
            if (category == null || category.equals("")) {
                category = plugin.id;
            }
            midlet.startDefaultPluginSelection(category, index, false);
        }
    }

    /**
     * Callback after a default plugin is chosen. It replaces the plugin at index, and
     * addPluginItem rebuilds and focuses that row in place. With advancedMode it also closes the
     * form and starts a search with the new plugin.
     */
    public void updatePlugin(int index, MSPlugin pluginData, boolean advancedMode) {

        loadedPlugins.setElementAt(pluginData, index);
        addPluginItem(pluginData, index);

        if (startedWithinActiveIdle) {
            startedWithinActiveIdle = false;
        }
        if (advancedMode) {
            midlet.notifyFormExits();
            midlet.startGenericSearch(pluginData, index);
        }
    }

    /**
     * Builds one usage record and hands it to Log. It holds the hashed IMEI, app version, MCC,
     * MNC, model, software version and the chosen provider name. It also holds every loaded
     * provider's name in list order, joined by commas, for example "A,B,C" for three plugins.
     */
    public void logSelected(MSPlugin plugin) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("phoneid", Phone.getHashedIMEI());
        hashtable.put("APPVERSION", SearchMIDlet.getMIDletVersion());
        StringBuffer serviceOrder = new StringBuffer();
        int pluginSize = loadedPlugins.size();
        for (int i = 0; i < pluginSize; i++) {
            if (i != 0) {
                serviceOrder.append(",");
            }
            serviceOrder.append(((MSPlugin) loadedPlugins.elementAt(i)).serviceProvider.getText());
        }
        hashtable.put("serviceorder", serviceOrder.toString());
        hashtable.put("selectedservice", plugin.serviceProvider.getText());
        hashtable.put("country", Phone.getCurrentMCC());
        hashtable.put("operator", Phone.getCurrentMNC());
        hashtable.put("phonemodel", Phone.model());
        hashtable.put("phoneswversion", Phone.getSoftwareVersion());
        Log logger = new Log();
        logger.log(hashtable);
    }

    public void refreshItems(boolean b) {
    }

    public void keyPressEvent(int index, Item item) {
    }

    /**
     * Rebuilds the whole list under the object lock. When checkUpdates is set and the stored app
     * version differs from the running MIDlet version, client data is cleared and the hard-coded
     * plugins reloaded. The new version is then saved, so this reset runs only once per version.
     */
    public synchronized void updateSearchProviders(boolean checkUpdates) {

        updateInProgress = true;
        // All rows are cleared first so the rebuilt rows and the new vectors start aligned at
        // index 0.
        this.deleteAll();
        // Load plugins.
        PluginManager pluginMan = new PluginManager(midlet, this);
        String currentAppVersion = Settings.getAppVersion();

        if (checkUpdates
                && !currentAppVersion.equals(SearchMIDlet.getMIDletVersion())) {
            // Clear client data.
            PluginStore.clearClientData();
            pluginMan.loadHardCodedPlugins();
            Settings.saveAppVersion(SearchMIDlet.getMIDletVersion());
        }
        loadedPlugins = pluginMan.loadPlugins();
        // Create plugin selection.
        providerItems = new Vector(loadedPlugins.size());

        // providerItems was just recreated empty, so index i is never below its size and each call
        // appends a new row in loadPlugins order.
        for (int i = 0; i < loadedPlugins.size(); i++) {
            addPluginItem(((MSPlugin) loadedPlugins.elementAt(i)), i);
        }
        // The first item is focused.
        this.setFocusedIndex(0, true);
        // The flag is reset only on normal completion; an exception above leaves it true.
        updateInProgress = false;
    }

    /**
     * Returns only the SearchProviderItem rows and skips any other row types.
     */
    public Vector getGenericSearchProviderItems() {

        Vector items = new Vector(2);
        for (int i = 0; i < this.size(); i++) {
            if (get(i) instanceof SearchProviderItem) {
                items.addElement(get(i));
            }
        }
        return items;
    }

    /**
     * Plugins are matched by id, not by identity; the first match wins, and -1 is returned when
     * nothing matches or the vector is null.
     */
    public int getPluginIndex(MSPlugin plugin) {
        if (loadedPlugins == null) {
            return -1;
        }
        int size = this.loadedPlugins.size();
        for (int i = 0; i < size; i++) {
            if (((MSPlugin) loadedPlugins.elementAt(i)).id.equals(plugin.id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * ready stays false until updatePlugins finishes. UpdateClient receives this view as its
     * UpdateController.
     */
    public void startUpdate(boolean alwaysExecute) {

        ready = false;
        UpdateClient.startPluginUpdate(alwaysExecute, this);
    }

    public void updatePlugins(boolean alwaysExecute) {

        // A fresh manager is created for each update, and from now on isReadyToProceed asks it
        // instead of reading ready.
        pluginManager = new PluginManager(midlet, this);

        pluginManager.updatePlugins(midlet, alwaysExecute);

        // Remove items from providers
        Hashtable removedPlugins = pluginManager.getRemovedPluginData();
        if (removedPlugins == null || removedPlugins.isEmpty()) {
            // No items to remove.
        } else {


            // Removes the first loaded plugin whose id is a key in removedPlugins from all three
            // lists at the same index, then stops. So each call removes at most one plugin.
            int loadedPlugsSize = loadedPlugins.size();
            // Go through loaded Plugins. If their Id is in
            // removed plugins, they are to be removed.
            for (int i = 0; i < loadedPlugsSize; i++) {
                String removedPlugId = (String) removedPlugins.get(((MSPlugin) loadedPlugins.elementAt(i)).id);
                if (removedPlugId != null) {
                    // Remove plugin.
                    loadedPlugins.removeElementAt(i);
                    providerItems.removeElementAt(i);
                    this.delete(i);
                    break;
                }
            }
        }
        ready = true;
    }

    /**
     * When the manager is ready and has shown its info alert, the caller is blocked for 3 seconds.
     * The alert flag is then cleared so the pause happens only once per alert.
     */
    public boolean isReadyToProceed() {
        if (pluginManager != null) {
            if (pluginManager.isReadyToContinue() && pluginManager.isInfoAlertShown()) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                pluginManager.setInfoAlertShown(false);
            }
            return pluginManager.isReadyToContinue();
        } else {
            return ready;
        }
    }

    public boolean isCountryWasSelected() {
        return countryWasSelected;
    }

    /**
     * Creates the row for a plugin. An index inside providerItems replaces that row in place, as
     * updatePlugin needs. Any other index appends at the end, whatever its value, and the new row
     * takes focus.
     */
    private void addPluginItem(MSPlugin plugin, int index) {

        SearchProviderItem item = new SearchProviderItem(plugin.mainView,
                this.getWidth(), this.getHeight(),
                plugin.id);
        if (index < providerItems.size()) {
            providerItems.setElementAt(item, index);
            this.set(index, item, true);
        } else {
            providerItems.addElement(item);
            this.append(item);
        }
        this.setFocusedIndex(index, true);

        // The selection command is attached only when the plugin's category has more than one
        // showable plugin.
        int showablePlugs = PluginManager.getShowablePluginCount(plugin.category);
        // If there is at least two showable plugins
        // add a plugin selection option.
        if (showablePlugs > 1) {
            item.setDefaultCommand(selectPluginCommand);
        }

        item.setCustomItemListener(this);
        initItemCommands(item);
        // The global updating flag is cleared after every row is added.
        SearchMIDlet.updating = false;
    }

    /**
     * Adds startSearch and sets it as the default. Item commands are sent to
     * commandAction(Command, Item).
     */
    private void initItemCommands(SearchProviderItem item) {
        item.addCommand(startSearch);
        item.setDefaultCommand(startSearch);
        item.setItemCommandListener(this);
    }

    /**
     * countryWasSelected is set only in selectUserCountry's branches where the phone MCC is
     * unavailable. In that case an update starts, unless a saved state is being restored.
     */
    private void loadSearchProviders() {

        updateSearchProviders(true);
        if (countryWasSelected && !SearchMIDlet.startToSavedState) {
            ready = false;
            this.startUpdate(false);
        }
    }

    /**
     * If the phone MCC is known and differs from a stored country that is set, the user is asked
     * to confirm (showLocationSelection(true, ...)). If the MCC is known and either matches or no
     * country is stored, it is saved directly. If the MCC is null or "-1", the stored value is
     * reset to "-1" and a country list is shown, unless the stored value already equals the MCC.
     * That makes the constructor loop wait.
     */
    private void selectUserCountry() {

        String phoneMcc = Phone.getCurrentMCC();
        String userSelectedCountry = Settings.getUserSelectedCountry();
        if (phoneMcc != null && !phoneMcc.equals("-1")) {
            if (!phoneMcc.equals(userSelectedCountry) && userSelectedCountry != null && !userSelectedCountry.equals("-1")) {
                // Ask if the user is really in this country
                midlet.showLocationSelection(true, false, false);
            } else {
                Settings.saveUserSelectedCountry(phoneMcc);
                midlet.settingsUpdated();
            }
        } else {
            if (phoneMcc != null && phoneMcc.equals(userSelectedCountry)) {
                if ("-1".equals(userSelectedCountry)) {
                    countryWasSelected = true;
                    midlet.showLocationSelection(false, true, false);
                }
                countryWasSelected = true;
            } else {
                // Ask the user to select from a list of countries
                countryWasSelected = true;
                Settings.saveUserSelectedCountry("-1");
                midlet.showLocationSelection(false, true, false);
            }
        }
    }

    public void checkUpdates(boolean allEditedAnswers) {

        // Forwards to the MIDlet with false as its second argument.
        midlet.handleCheckUpdates(allEditedAnswers, false);
    }

    // Restore state related functions.
    public void saveState() {

        // Remove old state.
        removeSavedState();
        // Open rms.
        RmsHandler rms = new RmsHandler();

        // Create stream writer.
        StreamWriter writer = new StreamWriter();
        // The old store is removed first, so at most one record holds the focused plugin's id.
        // Failures are only printed, which can leave no saved state at all.
        try {
            DataOutputStream out = writer.getWriter();
            // Write selected plugin id.
            out.writeUTF(getSelectedPlugin().id);

            // Add stream to rms store.
            rms.addRecord(RMS_MAIN_VIEW_STATE_NAME, writer.getBytes(), true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writer.close();
        }
    }

    /**
     * Reads the first record; a null result means nothing was saved. Focus moves to the plugin
     * with the saved id, or to row 0 when no row matches, and then the list scrolls to it.
     */
    public void restoreState() {

        // Open rms.
        RmsHandler rms = new RmsHandler();
        Vector result = null;

        // Fetch all records.
        result = rms.getAllRecordsOrdered(RMS_MAIN_VIEW_STATE_NAME);
        if (result == null) {
            return;
        }

        // Create reader.
        StreamReader reader = new StreamReader();

        try {
            // Read stream.
            DataInputStream in =
                    reader.getReader((byte[]) result.elementAt(0));
            // Read selected plugin id and set
            // focus to it.
            setSelectedPlugin(in.readUTF());
            scrollToFocused(false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            reader.close();
        }
    }

    /**
     * Deletes the whole record store, but only when it exists.
     */
    public static void removeSavedState() {
        if (RmsHandler.doesRecordStoreExists(RMS_MAIN_VIEW_STATE_NAME)) {
            // Open rms.
            RmsHandler rms = new RmsHandler();
            rms.deleteRecordStore(RMS_MAIN_VIEW_STATE_NAME);
        }
    }

    public void createSelectedPlugin() {
        // The search creation is logged by default.
        createSelectedPlugin(true);
    }

    /**
     * Maps the focused row to its plugin and parses its xmlData again. It logs the plugin if
     * asked, then has the MIDlet create the search. Nothing happens when the focused row is not a
     * provider item.
     */
    public void createSelectedPlugin(boolean log) {
        int index = providerItems.indexOf(get(getFocusedIndex()));
        if (index >= 0) {
            MSPlugin selectedPlug = (MSPlugin) loadedPlugins.elementAt(index);
            selectedPlug = MSPluginXMLParser.fetchPlugin(selectedPlug.xmlData, 1001);

            if (log) {
                logSelected(selectedPlug);
            }
            if (this.midlet instanceof SearchMIDlet) {
                midlet.createGenericSearch(selectedPlug, index);
            }
        }
    }

    /**
     * Returns the MIDlet's current plugin when midlet is a SearchMIDlet. Otherwise it returns the
     * plugin of the focused row, or null when that row is not a provider item.
     */
    public MSPlugin getSelectedPlugin() {
        if (midlet instanceof SearchMIDlet) {
            return midlet.getCurrentPlugin();
        } else {
            int index = providerItems.indexOf(get(getFocusedIndex()));
            if (index >= 0) {
                return (MSPlugin) loadedPlugins.elementAt(index);
            } else {
                return null;
            }
        }
    }

    /**
     * Scans the rows, skipping non-provider ones, and maps each row to its plugin through
     * providerItems. Focus goes to the first row whose id matches, or to row 0 when none does, for
     * example when a saved id is no longer loaded.
     */
    public void setSelectedPlugin(String id) {
        for (int i = 0; i < this.getItemCount(); i++) {
            if (!(this.get(i) instanceof SearchProviderItem)) {
                continue;
            }
            int index = providerItems.indexOf(get(i));
            if (index >= 0) {
                MSPlugin selectedPlug = (MSPlugin) loadedPlugins.elementAt(index);
                if (selectedPlug.id.equals(id)) {
                    this.setFocusedIndex(i, true);
                    return;
                }
            }
        }
        this.setFocusedIndex(0, true);
    }
}
