package com.nokia.mid.appl.search;

import com.nokia.mid.appl.search.cm.ImageChain;
import com.nokia.mid.appl.search.cm.Log;
import com.nokia.mid.appl.search.cm.Phone;
import com.nokia.mid.appl.search.cm.PluginManager;
import com.nokia.mid.appl.search.cm.PluginStore;
import com.nokia.mid.appl.search.cm.Settings;
import com.nokia.mid.appl.search.cm.UpdateClient;
import com.nokia.mid.appl.search.plugins.MSPlugin;
import com.nokia.mid.appl.search.plugins.Result;
import com.nokia.mid.appl.search.plugins.SearchManager;
import com.nokia.mid.appl.search.plugins.SearchResults;
import com.nokia.mid.appl.search.ui.Note;
import com.nokia.mid.appl.search.ui.WaitDialog;
import com.nokia.mid.appl.search.ui.views.AboutDialog;
import com.nokia.mid.appl.search.ui.views.Instructions;
import com.nokia.mid.appl.search.ui.views.LocationSelection;
import com.nokia.mid.appl.search.ui.views.MSUISearchForm;
import com.nokia.mid.appl.search.ui.views.MainView;
import com.nokia.mid.appl.search.ui.views.PluginSelectionView;
import com.nokia.mid.appl.search.ui.views.ResultView;
import com.nokia.mid.appl.search.ui.views.SettingsScreen;
import com.nokia.mid.appl.search.ui.views.SplashScreen;
import com.nokia.mid.appl.search.util.CountryHandler;
import com.nokia.mid.appl.search.util.Debug;
import com.nokia.mid.appl.search.util.MSPIMContact;
import com.nokia.mid.appl.search.util.MSPIMHandler;
import com.nokia.mid.appl.search.util.RmsHandler;
import com.nokia.mid.appl.search.util.TextWrapUtil;
import com.nokia.mid.appl.search.util.UiTexts;
import com.nokia.mid.appl.search.xmlparser.MSPluginXMLParser;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Class SearchMIDlet is the main entry point for the application. This class
 * controls the UI and handling of the application.
 */
public class SearchMIDlet extends MIDlet implements Controller, NoteListener,
        CommandListener {
    //Variables and constants

    /** A search manager handles the actual requests for each search plugin. */
    private SearchManager searchManager;
    /** A result view obtained after a search has been made. */
    private ResultView resultView;
    /** A reference to the main view of the application (search providers). */
    private static MainView mainView;
    /** Midlet's version */
    private static String midletVersion;
    /** Midlet's name */
    private static String midletName;
    //for expanded view:
    /** If detailedview active */
    private boolean detailedView = false;
    /** Time stamp for startup */
    public static final long startUpTimeStamp = System.currentTimeMillis();
    static boolean applicationStarted = false;
    /** Current country name presented in the settings */
    String currentCountryName = null;
    /**If the country setting can be changed.*/
    private boolean countryChangeAllowed = true;
    /** Stores the detailed result view if one is created. */
    private ResultView detailedResultView = null;
    /** Flag to indicate that the startup waits for the update prompt to be handled */
    boolean updateWaiting = false;
    /** Stored value of the current (previous) country */
    private String savedCountry;
    /** The splash screen */
    private SplashScreen splashScreen;
    /** Flag for updating status */
    private boolean updateChecked = false;   //Did we already ask for update to update?
    /** Flag for update */
    public static boolean updating = false;
    /**
     * Set when a saved main view state exists at startup, and cleared once restoreState has run.
     */
    public static boolean startToSavedState = false;
    /** Field for search_string property */
    private String searchString;
    /**
     * Holds the space-prefixed join of the form's keywords. It is used only in the wait dialog
     * text.
     */
    private String keywordText = "";
    /** Flag for search continue */
    boolean searchContinuing = false;
    /** Field for searching status */
    boolean searchStopped;
    /** Field for waiting for result */
    boolean waitingForResult;
    /** Field for the dialog which is shown when waiting */
    WaitDialog waitDialog;
    /** Stack for viewdialogs */
    private final Stack viewStack;
    /** Note shown while the country setting is checked */
    public static Note noteChecking;
    /** Contact handler for adding contacts */
    MSPIMHandler contactHandler = new MSPIMHandler();
    /** Note variable */
    public static Note note;
    /** Flag for silent mode */
    private boolean silentMode = false;
    /** Plugin object */
    private MSPlugin currentPlugin;
    /** Display */
    private static Display display;

    //Functions
    /**
     * Constructor of the application.
     */
    public SearchMIDlet() {
        // Static so that static helpers and other classes can reach the display through
        // getDisplay.
        display = Display.getDisplay(this);
        viewStack = new Stack();
        // getAppProperty returns null when the attribute is absent. The version is compared at
        // startup with the stored version.
        midletVersion =
                getAppProperty("MIDlet-Version");
        midletName =
                getAppProperty("MIDlet-Name");
    }

    /**
     * Update checked-flag setter.
     *
     * @param checked The state of update checked
     */
    public void setUpdateChecked(boolean checked) {
        updateChecked = checked;
    }

    /**
     * Destroy app.
     *
     * @param unconditional Is unconditional destroy
     * @throws MIDletStateChangeException Thrown from declaration
     */
    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        // Stops any running search. Any later access to searchManager sees null.
        if (searchManager != null) {
            searchManager.stop();
        }
        searchManager = null;
    }

    /**
     * Pause app.
     */
    protected void pauseApp() {
    }

    /**
     * Start() is called by the AMS to start the midlet.
     *
     * @throws MIDletStateChangeException Thrown from declaration
     */
    public void startApp()
            throws MIDletStateChangeException {
        splashScreen = new SplashScreen();
        showDisplayable(splashScreen);
        // The splash screen is removed after a while in its own thread
        new Thread() {

            private final SearchMIDlet midlet;

            {
                midlet = SearchMIDlet.this;
            }

            public final void run() {
                try {
                    // Polls every 100 ms until the display no longer shows the splash, or shows
                    // nothing. The splash is then dropped from the view stack and released.
                    while ((display.getCurrent() != null) &&
                            display.getCurrent().equals(midlet.splashScreen)) {
                        Thread.sleep(100);    //waits
                    }
                    // The splash was pushed by showDisplayable, so it has to be removed here.
                    // Otherwise notifyFormExits could return to it.
                    midlet.viewStack.removeElement(midlet.splashScreen);
                    midlet.splashScreen.reset();
                    midlet.splashScreen = null;
                    System.gc();
                } catch (Exception e) {
                    e.printStackTrace();    //debug tracing
                }
            }
        }.start();
        // Application is started in its own thread
        new Thread() {

            private final SearchMIDlet midlet;

            {
                midlet = SearchMIDlet.this;
            }

            public final void run() {
                midlet.runStartup();
            }
        }.start();
    }

    /**
     * This method is run in a separate thread and handles the startup logic.
     * If all successful, it sends the user to the main view - from which the
     * search providers can be selected.
     */
    private void runStartup() {
        boolean activeIdleSearchStatus = false;
        //startup debug enabling:
        if (getAppProperty("Debug") != null) {
            // Any value of the Debug property, even an empty one, enables debug output.
            Debug.enabled = true;
        }
        Settings.getInstance().saveLoggingLevel(1001);
        // If the version is changing, update available providers
        String versionNumber = Settings.getAppVersion();
        // The search_string system property carries a keyword given at launch. When it is set,
        // startup tries to open the default provider's search form directly.
        searchString = System.getProperty("search_string");

        // Continue to search_string if exists and it is not "" or null
        if (searchString != null && searchString.length() > 0) {
            // Remove saved state, we will be returning to default plugin search form
            removeSavedStates();
            // Use system specificed search_string to initiate a search
            String current = Phone.getCurrentMCC();
            String userSelected = Settings.getUserSelectedCountry();
            // The launch keyword is used straight away only when the phone is in the country the
            // user selected. Otherwise the providers for that country may not apply.
            if (current.equals(userSelected)) {
                // Search keyword not null
                if (UpdateClient.hasPendingRequests()) {
                    // Pending updates
                    checkUpdatesAsync();
                    updateWaiting = true;
                    // Polls until updateWaiting is cleared. In this class that happens only when
                    // the "update" confirmation is answered in setConfirmation, so startup stays
                    // here until the user answers.
                    while (updateWaiting) {
                        try {
                            Thread.sleep(100);    //waits
                        } catch (Exception e) {
                            e.printStackTrace();    //for debug tracing
                        }
                    }
                }
                // This first attempt runs before mainView exists, so startActiveIdleSearch opens
                // the form with index -1. It only runs when the current network MCC equals the
                // user-selected country.
                activeIdleSearchStatus = startActiveIdleSearch(searchString, this);
            }
        }

        // A stored "main_view_state" record means the previous session ended through
        // saveStateAndExit. Startup then restores that state instead of following the normal path.
        if (RmsHandler.doesRecordStoreExists("main_view_state")) {
            startToSavedState = true;
        }
        mainView = new MainView(this);
        // Wait until the main view is ready
        while (!mainView.isReadyToProceed()) {
            try {
                Thread.sleep(100);    //waits
            } catch (Exception e) {
                // Not relevant here. Should return to errors only if somehow fail...
            }
        }

        // The restore path returns early. It skips the version check, the second keyword search,
        // the country prompts and the startup log.
        if (startToSavedState) {
            // Restore from the state
            restoreState();
            startToSavedState = false;
            applicationStarted = true;
            return;
        }

        // A stored version that differs from the MIDlet-Version attribute means this is the first
        // run of a new version. Silent mode is set, and handleCheckUpdates(false, false) marks
        // updates as checked and refreshes the providers when no update actions are stored.
        if (!versionNumber.equals(getMIDletVersion())) {
            setSilentMode(true);
            // First load the providers and after that update them
            mainView.updateSearchProviders(true);
            handleCheckUpdates(false, false);
        }

        // Second attempt, used only when the first did not start a search and a default provider
        // exists. mainView now exists, so the plugin index can be resolved.
        if (activeIdleSearchStatus == false && searchString != null && searchString.length() > 0 && (PluginStore.getInstance().getDefault(
                Settings.getDefaultSearchproviderCategory()) != null)) {
            // Search keyword not null and there exists a search provider
            if (UpdateClient.hasPendingRequests() && !updateChecked) {
                // Pending updates
                checkUpdatesAsync();
                updateWaiting = true;
                // Same wait as in the first launch-keyword attempt. The update prompt has to be
                // answered before the keyword search can start.
                while (updateWaiting) {
                    try {
                        Thread.sleep(100);    //waits
                    } catch (Exception e) {
                        e.printStackTrace();    //for debug tracing
                    }
                }
            }
            activeIdleSearchStatus = startActiveIdleSearch(searchString, this);
        }
        // Inform the MainView that it was started within Search From Active Idle
        mainView.setStartedWithinActiveIdle(activeIdleSearchStatus);
        //seems that mainview is ready now
        //show the first view
        if (mainView.getGenericSearchProviderItems().size() < 1) {
            try {
                // LocationSelection.stopChecking is set when the user cancels the country check.
                // It suppresses these startup prompts and the main view so they do not cover the
                // location selection.
                if (LocationSelection.stopChecking == false) {
                    // With no providers, the first run asks whether to change country. Accepting
                    // opens location selection and declining exits, both through setConfirmation
                    // with content "changeCountry". Otherwise only an info note is shown, whose OK
                    // command is handled by commandAction as back.
                    if (!isApplicationStarted() && countryChangeAllowed) {
                        String[] params = new String[]{getCurrentCountryName()};
                        String text = UiTexts.getInstance().getLocalized(28, params);
                        Note note = new Note(UiTexts.getInstance().getLocalized(134, null),
                                text, null,
                                AlertType.CONFIRMATION, this, false,
                                true);
                        note.setContent("changeCountry");
                        note.setNoteListener(this);
                        note.show();
                    } else {
                        String[] params = new String[]{getCurrentCountryName()};
                        String text = UiTexts.getInstance().getLocalized(29, params);
                        Note note = new Note(null,
                                text, null,
                                AlertType.INFO, this, false,
                                true);
                        note.setCommand(
                                new Command(
                                UiTexts.getInstance().getLocalized(149, null),
                                Command.OK, 0));
                        note.setCommandListener(this);
                        note.setTimeout(Alert.FOREVER);
                        note.show();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            if (!mainView.isStartedWithinActiveIdle()
                    && (LocationSelection.stopChecking == false)) {
                showMainView();
                if (UpdateClient.hasPendingRequests()) {
                    // Pending updates
                    handleCheckUpdates(true, false);
                }
            }
            // Re-enables the country prompt after showLocationSelection disabled it while the
            // application was not yet started.
            countryChangeAllowed = true;
        }

        new Thread() {

            public final void run() {
                while (!mainView.isShown()) {
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                        e.printStackTrace();    //for debug tracing
                    }
                }
            }
        }.start();
        applicationStarted = true;
        logStartup();
    }

    /**
     * Getter for MainView.
     *
     * @return A boolean to find out whether the MainView is ready to proceed
     */
    public static boolean isMainViewReady() {
        if (mainView != null) {
            return mainView.isReadyToProceed();
        }
        return false;
    }

    private void checkUpdatesAsync() {
        new Thread() {

            private final SearchMIDlet midlet;

            {
                midlet = SearchMIDlet.this;
            }

            public final void run() {
                midlet.handleCheckUpdates(true, false);
            }
        }.start();
    }

    /**
     * Getter for applicationStarted
     *
     * @return A boolean to find out whether the application has already started
     */
    public static boolean isApplicationStarted() {
        return applicationStarted;
    }

    /**
     * Getter for midletVersion
     *
     * @return A midlet's version
     */
    public static String getMIDletVersion() {
        return midletVersion;
    }

    /**
     * Getter for midletName
     *
     * @return A midlet's name
     */
    public static String getMIDletName() {
        return midletName;
    }

    /**
     * Shows the search form of the given plugin. If a keyword was given from
     * Active Idle, it is used for the search directly.
     */
    public void startGenericSearch(MSPlugin mPlugin, int index) {
        this.currentPlugin = mPlugin;
        MSUISearchForm form = new MSUISearchForm(mPlugin, this, index);
        showDisplayable(form);
        String keyword = activeIdleKeyword();
        if (keyword != null && keyword.length() > 0) {
            // Active idle search has a search keyword
            final int MAX_ACTIVE_IDLE_KEYWORDS = 2;
            int count = 0;
            int keyword1 = 0;
            int keyword2 = 0;

            // Check for how many keywords has this plugin
            for (int j = 0; j < form.size(); j++) {
                // Fetch all relevant UI items (only keywords in this case)
                if (form.get(j) instanceof TextField) {
                    count++;
                    if (count == 1) {
                        keyword1 = j;
                    }
                    if (count == 2) {
                        keyword2 = j;
                    }
                }
            }
            // Zero or one text field means the launch keyword fills the whole query, so the form
            // is submitted at once.
            if (count < MAX_ACTIVE_IDLE_KEYWORDS) {
                // Only one keyword field, search directly
                form.handleAction();
            } else {
                // Two TextFields in this search form: fill the first one and focus the second
                ((TextField) form.get(keyword1)).setString(keyword);
                // With two or more fields, only the first two are used. The first gets the
                // keyword, and the form is told of the change as if the user had typed it. Focus
                // then moves to the second field for the remaining input.
                form.itemStateChanged(form.get(keyword1));
                display.setCurrentItem(form.get(keyword2));
            }
            // Clears the launch keyword so it is used only once. Later calls to this method show
            // an empty form.
            searchString = null;
        }
    }

    /**
     * A new client is requested from the given URL via a platform request.
     *
     * @param serverUrl The server's URL
     */
    public void updateClient(String serverUrl) {
        serverUrl = serverUrl.trim();
        try {
            platformRequest(serverUrl);
            confirmPlatformExit();
        } catch (Exception e) {
        }
    }

    /**
     * A new displayable element may be added along with this method
     *
     * @param d The given displayable element
     * @param exclusive A boolean to determine whether the element is shown
     * immediately
     */
    public void addDisplayable(Displayable d, boolean exclusive) {
        if (viewStack != null) {
            viewStack.addElement(d);
            // Non-exclusive calls only push the view. restoreState relies on this to build the
            // stack before showing its top.
            if (exclusive) {
                display.setCurrent(d);
            }
        }
    }

    /**
     * Instructions for using a provider. If index equals -1 that means that
     * current view will be replaced with instructions.
     *
     * @param index An int value for the index
     */
    public void showInstructions(int index) {
        Instructions instructions;
        instructions = new Instructions(this);
        // Only -1 pushes and shows the instructions. Other indexes only set the view.
        if (index == -1) { // replaces
            showDisplayable(instructions);
        }
        instructions.setView(index);
    }

    /**
     * Shows the selection view for the default plugin.
     *
     * @param countrylist Country list
     * @param mspluginId The category index for the selection
     * @param queryString Whether the search continues after the selection
     */
    public void startDefaultPluginSelection(String countrylist,
            int mspluginId, boolean queryString) {
        PluginSelectionView pluginSelection;
        pluginSelection = new PluginSelectionView(countrylist, this);
        pluginSelection.continueToSearch(queryString);
        pluginSelection.setCategoryIndex(mspluginId);
        // Show up the plugin selection screen
        showDisplayable(pluginSelection);

    }

    /**
     * It is acquired via this method
     *
     * @return A display that is to be used
     */
    public static Display getDisplay() {
        return display;
    }

    /**
     * Shows the given alert. If an alert is already shown, it is reused with
     * the values of the given alert or note.
     *
     * @param alert The given alert
     * @param note The note given
     * @param exclusive A boolean to determine whether the alert is exclusive
     */
    public void showAlert(Alert alert, Note note, boolean exclusive) {
        try {
            // Makes sure the stack has a view for the alert to return to. An empty stack gets a
            // placeholder form with a single space.
            if (viewStack == null || viewStack.size() == 0) {
                Form form = new Form(UiTexts.getInstance().getLocalized(134, null));
                form.append(" ");
                viewStack.addElement(form);
            }
            Displayable prev = display.getCurrent();
            // An alert that is already on screen is reused rather than stacked. A note copies its
            // values onto it after the yes and no commands are removed, so commands do not pile
            // up.
            if (prev instanceof Alert) {
                if (note != null) {
                    ((Alert) prev).removeCommand(Note.cmdNo);
                    ((Alert) prev).removeCommand(Note.cmdYes);
                    note.copyValues((Alert) prev);
                    if (exclusive && viewStack != null && viewStack.size() > 1) {
                        viewStack.pop();
                        display.setCurrent(((Alert) prev), (Displayable) viewStack.peek());
                    } else {
                        display.setCurrent(prev);
                    }
                } else {
                    if (((Alert) prev).getType() != alert.getType() &&
                            ((Alert) prev).getType() == AlertType.CONFIRMATION) {
                        // a confirmation is replaced -> remove its commands
                        ((Alert) prev).removeCommand(Note.cmdNo);
                        ((Alert) prev).removeCommand(Note.cmdYes);
                    }
                    ((Alert) prev).setCommandListener(null);
                    ((Alert) prev).setString(alert.getString());
                    ((Alert) prev).setType(alert.getType());
                    ((Alert) prev).setTimeout(alert.getTimeout());
                    ((Alert) prev).setIndicator(alert.getIndicator());
                    ((Alert) prev).setTitle(alert.getTitle());
                    // For an exclusive alert with more than one view, the top view is popped and
                    // the alert returns to the view beneath. That view replaces the one shown
                    // before.
                    if (exclusive && viewStack != null && viewStack.size() > 1) {
                        viewStack.pop();
                        display.setCurrent(((Alert) prev), (Displayable) viewStack.peek());
                    } else if (viewStack == null) {
                        display.setCurrent(prev);
                    } else if (viewStack.size() == 1 && exclusive) {
                        // With only one view, an exclusive alert returns to it without popping. A
                        // non-exclusive reused alert is updated in place without another
                        // setCurrent.
                        display.setCurrent(((Alert) prev), (Displayable) viewStack.peek());
                    }
                }
            } else {
                // A new alert follows the same rules. Exclusive alerts pop the top when more than
                // one view is stacked, and non-exclusive ones return to whatever the display shows
                // next.
                if (exclusive && viewStack != null && viewStack.size() > 1) {
                    viewStack.pop();
                    display.setCurrent(alert, (Displayable) viewStack.peek());
                } else if (exclusive && viewStack != null && viewStack.size() == 1) {
                    display.setCurrent(alert, (Displayable) viewStack.peek());
                } else {
                    display.setCurrent(alert);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the plugin, if one has been set as active.
     *
     * @return The current plugin
     */
    public MSPlugin getPlugin() {
        return this.currentPlugin;
    }

    /**
     * Returns the search keyword given from Active Idle.
     */
    public String activeIdleKeyword() {
        return searchString;
    }

    /**
     * This function picks up the first default search plugin and initiates the
     * search with the given keyword
     *
     * @param aKeyword A search keyword
     * @param aMidlet The midlet for which the search should be made
     * @return A status for the keyword search status
     */
    private static boolean startActiveIdleSearch(String aKeyword,
            Controller aMidlet) {
        // A null or empty keyword starts nothing and returns false.
        if (aKeyword != null && aKeyword != "") {
            // First check do we have default provider from any category
            String category =
                    Settings.getDefaultSearchproviderCategory();
            // If no category matches, then return as we do not have default provider
            if (category == null) {
                return false;
            }
            String defaultPluginId =
                    PluginStore.getInstance().getDefault(category);
            String temp =
                    PluginStore.getInstance().getPluginString(category,
                    defaultPluginId);
            // Check if we still got the search provider object (it could be removed if
            // no longer present in updated set of plugins)
            MSPlugin defaultSearchProvider =
                    MSPluginXMLParser.fetchPlugin(temp,
                    1001);
            // fetchPlugin gives null when the stored default is no longer among the updated
            // plugins, so no search starts.
            if (defaultSearchProvider != null) {
                String current = Settings.getUserSelectedCountry();
                String simMcc = Phone.getSIMMCC();
                // The default provider is used only if its countries match the user-selected
                // country or the SIM MCC.
                if (PluginManager.showPlugin(defaultSearchProvider.countries,
                        current, simMcc)) {
                    // This plugin is fine to be used
                    if (SearchMIDlet.mainView != null) {
                        aMidlet.startGenericSearch(defaultSearchProvider,
                                mainView.getPluginIndex(defaultSearchProvider));
                    } else {
                        aMidlet.startGenericSearch(
                                defaultSearchProvider, -1);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Updated plugins are set with this function
     */
    public void updatePluginElement(int index, MSPlugin element,
            boolean toTail) {
        mainView.updatePlugin(index, element, toTail);
    }

    /**
     * Log the startup
     */
    public void logStartup() {
        // Built on each call. The phone id is the hashed IMEI, and "release" is always "X".
        Log log = new Log();
        Hashtable logEntries = new Hashtable();
        logEntries.put("phoneid", Phone.getHashedIMEI());
        logEntries.put("APPVERSION", SearchMIDlet.getMIDletVersion());
        logEntries.put("country", Phone.getCurrentMCC());
        logEntries.put("operator", Phone.serviceProvider());
        logEntries.put("phonemodel", Phone.model());
        logEntries.put("release", "X");
        logEntries.put("phoneswversion", Phone.getSoftwareVersion());
        log.log(logEntries);
    }

    /**
     * Returns to the previous view in the view stack.
     */
    public void notifyFormExits() {
        // This is invoked from ResultViews or MSUISearchForms to notify that
        // the exit command has been pressed
        detailedView = false;
        // At least one view always stays on the stack. When a ResultView becomes the top, its own
        // SearchManager becomes current again, so paging continues with the search that produced
        // it.
        if (viewStack != null && viewStack.size() > 1) {
            viewStack.pop();
            if (viewStack.peek() instanceof ResultView) {
                searchManager = ((ResultView) viewStack.peek()).getSearchManager();
            }
        }

        if (viewStack != null && viewStack.size() > 0) {
            display.setCurrent((Displayable) viewStack.peek());
        }
    }

    /**
     * Shows the view at the top of the view stack after an alert.
     */
    public void notifyAlertExits() {
        // This is invoked from ResultViews or Forms to notify that
        // the exit has closed a modal dialog, such as a Alert
        if (viewStack == null) {
            Form form = new Form(UiTexts.getInstance().getLocalized(134, null));
            form.append(UiTexts.getInstance().getLocalized(133, null));
            display.setCurrent(form);
        } else if (viewStack.size() > 0) {
            display.setCurrent((Displayable) viewStack.peek());
        } else if ((viewStack.size() == 0)) {
            Form form = new Form(UiTexts.getInstance().getLocalized(134, null));
            form.append(UiTexts.getInstance().getLocalized(133, null));
            display.setCurrent(form);
        }
    }

    /**
     * Sets the keyword and starts the search.
     *
     * @param aPlugin The Plugin for which search is performed
     * @param aKeywordText The key word for the search query
     */
    public void setSearchKeywordAndContinue(MSUISearchForm aPlugin,
            String aKeywordText) {
        Vector textFields = aPlugin.getKeywordCache();
        // Joins the cached form values with a leading space each. For example, "pizza" and
        // "london" give " pizza london". This joined text is only shown in the wait dialog, while
        // the search uses aKeywordText.
        keywordText = "";    //placeholder for all search keywords
        for (int i = 0; i < textFields.size(); i++) {
            String value = (String) textFields.elementAt(i);
            keywordText += " " + value;
        }
        // An empty keyword shows an info alert and starts no search.
        if (aKeywordText.length() <= 0) {
            showInfoAlert(UiTexts.getInstance().getLocalized(132, null));
            return;
        }

        detailedView = false;
        // Each search gets a fresh SearchManager, and the keyword is stored as the last search
        // keyword before the search starts.
        searchManager = new SearchManager(this);
        searchManager.reset();
        searchManager.setKeyword(aKeywordText);
        Settings.getInstance().setLastSearchKeyword(aKeywordText);
        Settings.getInstance().saveValues();
        startSearch();
    }

    /**
     * Starts a new search by searchManager.
     */
    private void startSearch() {
        // If any search threads running, stop them before inserting new thread
        cancelPendingJobs();
        WaitDialog pleaseWaitDialog =
                new WaitDialog(this, UiTexts.getInstance().getLocalized(25,
                new String[]{keywordText}));
        display.setCurrent(pleaseWaitDialog);
        searchManager.search(true, false);
        System.gc();
        pleaseWaitDialog.enableStop();
    }

    /**
     * asks the SearcManager to continue the search.
     *
     * @param showProgressBar Show the progress bar
     */
    public void continueSearch(boolean showProgressBar) {
        System.gc();
        searchContinuing = true;
        searchStopped = false;
        // If any search threads running, stop them before inserting new thread
        cancelPendingJobs();
        // Here we can use the same dialog to carry over the Stop command needed for the cancelling purposes
        waitDialog = new WaitDialog(this, UiTexts.getInstance().getLocalized(133, null));
        // waitingForResult limits the Stop command to the time before the first result.
        // resultAvailable clears it.
        waitingForResult = true;
        // The stop command cancels the search
        waitDialog.setCommandListener(new CommandListener() {

            private final SearchMIDlet midlet;

            {
                midlet = SearchMIDlet.this;
            }

            public final void commandAction(Command c, Displayable d) {
                // Stop marks the search as stopped, so the next result callback is dropped. It
                // then cancels the manager and returns to the top view.
                if (midlet.waitingForResult && c.getCommandType() == Command.STOP) {
                    midlet.searchStopped = true;
                    midlet.waitingForResult = false;
                    midlet.cancelPendingJobs();
                    midlet.notifyAlertExits();
                }
            }
        });

        display.setCurrent(waitDialog);
        waitDialog.enableStop();
        searchManager.search(showProgressBar, false);
    }

    /**
     * Follows up on the search.
     *
     * @param id The paramater
     */
    public void followUpSearch(String id) {
        System.gc();
        if (detailedView) {
            detailedView = false;
        }

        // If any search threads running, stop them before inserting new thread
        cancelPendingJobs();
        WaitDialog pleaseWaitDialog =
                new WaitDialog(this, UiTexts.getInstance().getLocalized(25,
                new String[]{currentPlugin.resultParser.getKeyword(id)}));
        display.setCurrent(pleaseWaitDialog);
        pleaseWaitDialog.enableStop();
        SearchManager newManager = new SearchManager(this);
        newManager.reset();
        String keyword = "";
        // An address with a query part replaces the query address and format of the current plugin
        String[] subs = TextWrapUtil.getPieces(id, '?');
        int index = id.indexOf("http");
        if (subs != null && subs.length > 1 && index > -1) {
            currentPlugin.queryFormat = "?" + subs[1];
            currentPlugin.queryAddress = subs[0];
            keyword = currentPlugin.resultParser.getKeyword(id);
        } else {
            keyword = id;
        }
        newManager.setKeyword(keyword);
        newManager.search(true, true);
        // The new manager becomes current only after its search has started.
        searchManager = newManager;
    }

    /**
     * Search has failed; the error is shown in silent mode.
     */
    public void searchFailed(final String anErrorMessage) {
        detailedView = false;
        if (silent()) {
            showInfoAlert(anErrorMessage);
        }
    }

    /**
     * Invoked when a search is completed.
     *
     * @param results Search results object
     */
    public void searchReady(SearchResults results) {
        // resultView is created only by the first result. A null here means no result arrived, or
        // the results object is missing, and an error alert is shown over the top view.
        if (resultView == null || results == null) {
            //alert informing the problem
            String message =
                    UiTexts.getInstance().getLocalized(26, null);
            Alert alert = new Alert(message);
            alert.setType(AlertType.INFO);
            String errorMessage =
                    UiTexts.getInstance().getLocalized(21,
                    null);
            alert.setString(errorMessage);
            display.setCurrent(alert, (Displayable) viewStack.peek());
        } else {
            // True when results exist beyond the current page: total above the first position plus
            // the number returned. For example, total 50, first 10 and returned 10 gives 50 > 20,
            // so true. With total 20 it is false.
            boolean isPrevEnabled = (results.getTotalResultsAvailable() > results.getFirstResultPosition() +
                    results.getResultsReturned());
            // Any non-positive total or returned count, or a negative first position, forces the
            // flag off even if the comparison above came out true.
            if (results.getTotalResultsAvailable() <= 0 ||
                    results.getResultsReturned() <= 0 ||
                    results.getFirstResultPosition() < 0) {
                // Some error on the search results implementation
                isPrevEnabled = false;
            }
            resultView.done(isPrevEnabled, searchManager.isForward());
            if (detailedView) {
                resultView.changeViewToDetailed(searchManager.isForward());
                if (detailedResultView != null && detailedResultView.isShown()) {
                    detailedResultView.done(isPrevEnabled, searchManager.isForward());
                }
            }
        }
        // Cleared so the first result of the next search creates a new view.
        resultView = null;
    }

    /**
     * Callback from SearchManager for each result gotten. Creates and shows
     * the result view for the first result.
     *
     * @param result The result
     */
    public void resultAvailable(Result result) {
        // Only one callback is swallowed after Stop, because the flag is reset here. Results that
        // arrive later are processed normally.
        if (searchStopped) {
            searchStopped = false;
            return;
        }
        if (waitDialog != null) {
            // Once results arrive, the wait dialog closes after 10000 ms and can no longer be
            // stopped.
            waitDialog.setTimeout(10000);
            waitDialog.disableStop();
        }
        waitingForResult = false;
        searchStopped = false;
        // The check and creation happen under the midlet's lock. Two result callbacks entering
        // together therefore create and push a single view.
        ResultView view;
        synchronized (this) {
            view = resultView;
            if (view == null) {
                view = new ResultView(this, 2, searchManager);
                resultView = view;
                // When a continued search produces a new page, the previous ResultView is popped
                // and reset. A second ResultView directly beneath it is removed too, so the new
                // page replaces rather than stacks.
                if (searchContinuing && viewStack.peek() instanceof ResultView) {
                    searchContinuing = false;
                    ResultView removedView = (ResultView) viewStack.pop();
                    removedView.reset(true);
                    if (viewStack.peek() instanceof ResultView) {
                        removedView = (ResultView) viewStack.pop();
                        removedView.reset(true);
                    }
                }

                viewStack.addElement(view);

                // In detailed mode the list view is pushed but not shown, so the detailed view
                // stays on screen.
                if (!detailedView) {
                    display.setCurrent(view);
                }
            }
        }
        view.newResult(result);
    }

    /**
     * Shows informative alerts.
     *
     * @param aText Input/Text for the alert.
     */
    private void showInfoAlert(String aText) {
        Alert alert = new Alert(UiTexts.getInstance().getLocalized(17, null));
        alert.setString(aText);
        alert.setType(AlertType.INFO);
        display.setCurrent(alert, (Displayable) viewStack.peek());
    }

    /**
     * Method that shows results within the app.
     *
     * @param aResult The result
     * @param imageChain Image
     */
    public void showWebResultDetails(Result aResult, ImageChain imageChain) {
        System.gc();
        if (searchStopped) {
            searchStopped = false;
            return;
        }

        // A detailed view (type 1) that is already showing is not opened twice.
        if (display.getCurrent() instanceof ResultView &&
                ((ResultView) display.getCurrent()).getType() == 1) {
            return;
        }
        detailedView = true;
        detailedResultView = new ResultView(this, 1, searchManager, imageChain);
        // The view on top of the stack has to implement ResultEnumeration. The detailed view steps
        // through its results.
        detailedResultView.setResultEnumeration((ResultEnumeration) viewStack.peek());
        detailedResultView.setCurrentResult(aResult);
        detailedResultView.newResult(aResult);
        showDisplayable(detailedResultView);
    }

    /**
     * Opens the given URL using platform request.
     *
     * @param url The url to be opened in browser, phone dialer, etc.
     */
    public void openInBrowser(String url) {
        try {
            platformRequest(url);
            confirmPlatformExit();
        } catch (ConnectionNotFoundException activation) {
        }
    }

    /**
     * Handles exit after platform request.
     *
     */
    private boolean confirmPlatformExit() {
        Note conf;
        String value =
                getAppProperty("ExitOnPlatformRequest");
        // The ExitOnPlatformRequest application property enables the exit prompt. Only "yes", in
        // any case, asks. An absent or other value returns false with no prompt.
        if (value == null) {
            return false;
        } else if (value.equalsIgnoreCase("yes")) {
            conf = new Note(
                    UiTexts.getInstance().getLocalized(14, null),
                    UiTexts.getInstance().getLocalized(15, null),
                    null,
                    AlertType.CONFIRMATION,
                    this, false, false);
            conf.setNoteListener(this);
            conf.setContent("ExitOnPlatformRequest");
            conf.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles the answer given to a confirmation note.
     *
     * @param n The note that was answered
     */
    public void setConfirmation(final Note n) {
        final int maxtime = 5000;
        try {
            // The content strings dispatched here must match those set with setContent: "checkMcc"
            // in showLocationSelection, "changeCountry" in runStartup, "update" in
            // handleCheckUpdates and "ExitOnPlatformRequest" in confirmPlatformExit. Any other
            // note only returns to the top view when declined.
            if (n.getContent().equals("checkMcc")) {
                if (n.getConfirmed() == true) {

                    CountryHandler.getInstance().saveCountry(Phone.getCurrentMCC());

                    noteChecking = new Note(
                            UiTexts.getInstance().getLocalized(134, null),
                            UiTexts.getInstance().getLocalized(12,
                            null),
                            null,
                            AlertType.INFO, this, true, false);
                    noteChecking.setCommand(LocationSelection.cmdCancel);
                    noteChecking.setContent("checkConf");
                    // The checking note never times out. It goes away only through its Cancel
                    // command or when the thread below moves to the main view.
                    noteChecking.setTimeout(Alert.FOREVER);
                    noteChecking.setCommandListener(this);
                    n.hide();
                    noteChecking.show();
                    new Thread() {

                        private final SearchMIDlet midlet;

                        {
                            midlet = SearchMIDlet.this;
                        }

                        public final void run() {
                            CountryHandler.getInstance().saveCountry(Phone.getCurrentMCC());
                            midlet.settingsUpdated();

                            try {
                                long time = System.currentTimeMillis();
                                // Waits at most maxtime (5000 ms) while the checking note is
                                // shown. If Cancel has hidden it, the thread returns without
                                // showing the main view. Otherwise the main view replaces the
                                // whole stack.
                                while ((System.currentTimeMillis() - time < maxtime) &&
                                        noteChecking.isShown()) {
                                    Thread.sleep(100);    //waits
                                }
                                if (noteChecking.isShown() == false) {
                                    return;
                                }

                            } catch (InterruptedException e) {
                                e.printStackTrace();    //for debug tracing
                            }
                            if (noteChecking.isShown()) {
                                midlet.showMainView();
                            }
                        }
                    }.start();

                } else {
                    noteChecking = new Note(
                            UiTexts.getInstance().getLocalized(134, null),
                            UiTexts.getInstance().getLocalized(133,
                            null),
                            null,
                            AlertType.INFO, this, true, false);
                    noteChecking.setCommand(LocationSelection.cmdCancel);
                    noteChecking.setCommandListener(this);
                    noteChecking.setContent("checkNotConf");
                    noteChecking.setTimeout(Alert.FOREVER);
                    n.hide();
                    noteChecking.show();
                    // Saves the previously selected country
                    new Thread() {

                        private final Note checkedNote;
                        private final SearchMIDlet midlet;

                        {
                            midlet = SearchMIDlet.this;
                            checkedNote = n;
                        }

                        public final void run() {
                            // A declined check restores the country saved in the note's object
                            // content, which showLocationSelection stored before asking.
                            CountryHandler.getInstance().saveCountry((String) checkedNote.getObjectContent());
                            midlet.settingsUpdated();

                            try {
                                long time = System.currentTimeMillis();
                                while ((System.currentTimeMillis() - time < maxtime) &&
                                        noteChecking.isShown()) {
                                    Thread.sleep(100);    //waits
                                }
                                if (noteChecking.isShown() == false) {
                                    return;
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();    //for debug tracing
                            }
                            if (noteChecking.isShown()) {
                                midlet.showMainView();
                            }
                        }
                    }.start();

                }
            } else if (n.getContent().equals("changeCountry")) {
                if (n.getConfirmed() == true) {
                    showLocationSelection(false, false, true);
                } else {
                    exitMidlet();
                }
            } else if (n.getContent().equals("update")) {
                if (n.getConfirmed() == true) {
                    UpdateClient uc = new UpdateClient();
                    uc.setActionListener(new PluginManager(this, mainView));
                    // Count the categories and plugins before the update
                    int recordsBefore = 0;
                    String[] categories = PluginStore.getInstance().getCategories();
                    // Holds the number of categories, not plugins. Both counts are taken before
                    // the update so they can be compared with the same counts after it.
                    int pluginsBefore = categories.length;
                    for (int i = categories.length - 1; i >= 0; i--) {
                        recordsBefore += PluginStore.getInstance().getNumberOfRecords(categories[i]);
                    }
                    uc.doPendingRequests();
                    UpdateClient.clearCachedUpdates();
                    settingsUpdated();
                    // Count the categories and plugins after the update
                    categories = PluginStore.getInstance().getCategories();
                    int pluginsAfter = categories.length;
                    int changedCount = 0;
                    // changedCount works as two bits. 1 means the number of categories grew and 2
                    // means the total number of records grew, so the switch below sees 0 to 3. A
                    // count that shrinks adds nothing and is reported the same as no change.
                    if (pluginsAfter > pluginsBefore) {
                        changedCount++;
                    }
                    int recordsAfter = 0;
                    for (int i = categories.length - 1; i >= 0; i--) {
                        recordsAfter += PluginStore.getInstance().getNumberOfRecords(categories[i]);
                    }
                    if (recordsAfter > recordsBefore) {
                        changedCount += 2;
                    }
                    {

                        // Case 0 only returns to the top view. Cases 1 to 3 show an info alert
                        // that replaces the top of the view stack, because showAlert is called as
                        // exclusive.
                        switch (changedCount) {
                            case 0:
                                notifyAlertExits();
                                //nothing changed
                                break;
                            case 1:        //only number of categories changed
                                Alert infoAlert = new Alert(
                                        UiTexts.getInstance().getLocalized(134, null),
                                        UiTexts.getInstance().getLocalized(18,
                                        null),
                                        null,
                                        AlertType.INFO);
                                showAlert(infoAlert, null,
                                        true);
                                break;
                            case 2:        //only number of plugins changed
                                Alert infoAlert2 = new Alert(
                                        UiTexts.getInstance().getLocalized(134, null),
                                        UiTexts.getInstance().getLocalized(20,
                                        null),
                                        null,
                                        AlertType.INFO);
                                showAlert(infoAlert2, null,
                                        true);
                                break;
                            case 3:    //both changed
                                Alert infoAlert3 = new Alert(
                                        UiTexts.getInstance().getLocalized(134, null),
                                        UiTexts.getInstance().getLocalized(19,
                                        null),
                                        null,
                                        AlertType.INFO);
                                showAlert(infoAlert3, null,
                                        true);
                                break;
                        }
                    }
                    // Clearing updateWaiting releases the busy-wait loops in runStartup. Both the
                    // accept and the decline branch of the "update" note clear it.
                    updateWaiting = false;
                } else {
                    updateWaiting = false;
                    notifyAlertExits();
                }
            } else if (n.getContent().equals("ExitOnPlatformRequest")) {
                if (n.getConfirmed() == true) {
                    notifyAlertExits();
                    notifyDestroyed();
                } else { //cancel
                    notifyAlertExits();
                }
            } else {
                if (!n.getConfirmed()) {
                    notifyAlertExits();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Adds selected contact to the contacts
     *
     * @param aContact The contact to be added
     */
    public void addToContacts(MSPIMContact aContact) {
        // The handler is created again if it was cleared. The result alert returns to the top
        // view.
        if (contactHandler == null) {
            contactHandler = new MSPIMHandler();
        }
        boolean success = contactHandler.addContact(aContact);
        Alert alert = null;
        String alertTitle = UiTexts.getInstance().getLocalized(10, null);
        if (success) {
            String prompt =
                    UiTexts.getInstance().getLocalized(11,
                    new String[]{aContact.getCompanyName()});
            alert = new Alert(alertTitle, prompt, null, AlertType.INFO);
        } else {
            String prompt =
                    UiTexts.getInstance().getLocalized(9,
                    new String[]{aContact.getCompanyName()});
            alert = new Alert(alertTitle, prompt, null, AlertType.ERROR);
        }
        display.setCurrent(alert, (Displayable) viewStack.peek());
    }

    /**
     * Calls the given phone number
     *
     * @param aContact The phone number to be called
     */
    public void call(String aContact) {
        try {
            // Clean up the result phone number
            String withoutSpaces = TextWrapUtil.removeText(aContact, " ", true);
            // Spaces and hyphens are stripped before dialling. For example, "040 123-45" becomes
            // tel:04012345. Exceptions are ignored, and the caller is blocked for 2000 ms after
            // the request.
            String phoneNumber = TextWrapUtil.removeText(withoutSpaces, "-", true);

            platformRequest("tel:" + phoneNumber);
            Thread.sleep(2000);
        } catch (Exception anException) {
        }
    }

    /**
     * cancels pending search jobs
     */
    public void cancelPendingJobs() {
        // Stop any existing jobs before starting a new one...
        if (searchManager != null) {
            searchManager.stop();
        }
        resultView = null;
    }

    /**
     * Shows about-info.
     */
    public void showAbout() {
        String title =
                UiTexts.getInstance().getLocalized(1, null);
        String note =
                UiTexts.getInstance().
                getLocalized(2, null);
        Vector values = mainView.getLoadedPlugins();
        int count = values.size();
        Vector texts = new Vector(count);
        StringItem text = new StringItem("",
                note);
        text.setFont(Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        texts.addElement(text);
        for (int i = 0; i < count; i++) {
            MSPlugin plugin = (MSPlugin) values.elementAt(i);
            // Entries with id "category" are left out. Each provider adds a separator string, its
            // name in medium font and its about text in small font.
            if (plugin.id.equals("category")) {
                continue;
            }
            texts.addElement(
                    "\n\n");

            text = new StringItem("",
                    plugin.serviceProvider.getText() + "\n");

            text.setFont(Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            text.setLayout(StringItem.LAYOUT_NEWLINE_AFTER);
            texts.addElement(text);
            text = new StringItem("",
                    this.appendPluginAbout(plugin.id, "", plugin.aboutText));

            text.setFont(Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_PLAIN, Font.SIZE_SMALL));
            text.setLayout(StringItem.LAYOUT_NEWLINE_BEFORE);
            texts.addElement(text);
        }

        showAbout(title, texts, null, "-1");
    }

    /**
     * A method to append an about string - used both as a template and as an
     * example of how about-texts could be displayed through string items.
     *
     * @param section The about section
     * @param appendPrefix The prefix for the append function
     * @param key A key for about section
     * @return A final about string
     */
    public String appendPluginAbout(String section, String appendPrefix,
            String key) {
        String about = null;
        // The localized lookup key is section followed by key. For example, "p1" and "about" look
        // up "p1about". A null, empty or single-space result falls back to the raw key.
        String keyId = section + key;
        String modKey = UiTexts.getInstance().getLocalized(keyId, null);
        if (modKey == null || modKey.equals("") || modKey.equals(" ")) {
            about = appendPrefix + key;
        } else {
            about = appendPrefix + modKey;
        }
        return about;
    }

    /**
     * Global about.
     *
     * @param title The title
     * @param aboutText About text
     * @param picture Image
     * @param aboutId About id
     */
    public void showAbout(String title, String aboutText, Image picture,
            String aboutId) {
        showAbout(title, aboutText, picture, false, aboutId);

    }

    /**
     * A global about function that can show StringItems at the body.
     *
     * @param title The title
     * @param values Vector with values
     * @param picture Image
     * @param aboutId About id
     */
    public void showAbout(String title, Vector values, Image picture,
            String aboutId) {
        AboutDialog aboutDialog = new AboutDialog(this, false, aboutId);

        if (title != null) {
            aboutDialog.setTitle(title);
        }

        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                Object item = values.elementAt(i);
                // Only StringItem and String entries are appended. Other types in the vector are
                // ignored.
                if (item instanceof StringItem) {
                    aboutDialog.append((StringItem) item);
                } else if (item instanceof String) {
                    aboutDialog.append((String) item);
                }
            }
        }
        showDisplayable(aboutDialog);
    }

    /**
     * A global about function for homogenous about dialogs.
     *
     * @param title The title
     * @param aboutText About text
     * @param picture Image
     * @param exitAfterTimeout exitAfterTimeout
     * @param aboutId About id
     */
    public void showAbout(String title, String aboutText, Image picture,
            boolean exitAfterTimeout, String aboutId) {
        AboutDialog aboutDialog;
        aboutDialog = new AboutDialog(this, exitAfterTimeout, aboutId);

        if (title != null) {
            aboutDialog.setTitle(title);
        }

        if (aboutText != null) {
            StringItem text = new StringItem("",
                    aboutText);
            text.setFont(Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            aboutDialog.setText(text);
        }
        showDisplayable(aboutDialog);
    }

    /**
     * Always show exit/back - about.
     */
    public void exitMidlet() {
        // Running searches are stopped before the MIDlet reports itself destroyed.
        cancelPendingJobs();
        this.notifyDestroyed();
    }

    /**
     * This method invokes location selection.
     *
     * @param noneAllowed Ask for confirming the country of the current network
     */
    public void showLocationSelection(boolean noneAllowed, boolean displayable,
            boolean changeSettingsListener4) {
        LocationSelection l = null;
        // This branch shows a "checkMcc" confirmation from a separate thread. It then blocks the
        // caller, first until the note appears and then until it is hidden, so callers must not be
        // the thread that handles the note.
        if (noneAllowed) {
            notifyAlertExits();    //goes to previous view (main view)
            l = new LocationSelection(this, false, true);

            String country = Phone.getCurrentMCC();
            savedCountry = Settings.getUserSelectedCountry();

            String countryName = CountryHandler.getInstance().getCountryName(country);

            note = new Note(UiTexts.getInstance().getLocalized(134, null),
                    UiTexts.getInstance().getLocalized(16, new String[]{countryName}), null,
                    AlertType.CONFIRMATION, this, false, false);
            note.setContent("checkMcc");
            note.setObjectContent(savedCountry);
            note.setNoteListener(this);

            new Thread() {

                public final void run() {
                    note.show();
                }
            }.start();
            try {
                while (note.isShown() == false) {
                    Thread.sleep(100);    //waits
                }

                while (note.isShown() == true) {
                    Thread.sleep(100);    //waits
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        } else { //called from the settings screen.

            if (applicationStarted) {
                l = new LocationSelection(this, false, false);
            } else if (displayable) //meant to wait until application not started
            {
                // Before startup has finished, location selection is pushed under an info alert.
                // Clearing countryChangeAllowed makes runStartup show the info note instead of
                // asking to change country.
                l = new LocationSelection(this, true, true);
                Alert alert = new Alert(UiTexts.getInstance().getLocalized(134, null),
                        UiTexts.getInstance().getLocalized(27, null), null,
                        AlertType.INFO);
                viewStack.addElement(l);
                display.setCurrent(alert, l);
                countryChangeAllowed = false;
                return;
            } else {
                l = new LocationSelection(this, true, false);
            }
        }
        showDisplayable(l);
    }

    /**
     * Called from LocationSelection.
     */
    public void settingsUpdated() {
        if (mainView != null) {
            //Need to wait if servce provider list is shown.
            try {
                // Blocks while the main view is updating its provider list. Then it sets the title
                // to the localized name with the country in brackets and reloads the providers.
                while (mainView.isUpdateInProgress()) {
                    Thread.sleep(100);    //waits
                }
            } catch (Exception e) {
            }

            mainView.setTitle(UiTexts.getInstance().getLocalized(134, null) + " (" + getCurrentCountryName() + ")");
            mainView.updateSearchProviders(true);
        }
    }

    /**
     * Getter for Log.
     *
     * @return A log
     */
    public Log getLog() {
        // A Log sends once (it is a Thread), so each caller gets a new one.
        return new Log();
    }

    /**
     * Shows the settings screen.
     */
    public void showSettings() {
        for (int i = viewStack.size() - 1; i >= 0; i--)
        {
            if (viewStack.elementAt(i) instanceof SettingsScreen) {
                // An existing settings screen is reused by popping every view above it, so only
                // one exists on the stack.
                while ((viewStack.peek() instanceof SettingsScreen) == false) {
                    viewStack.pop();
                }
                SearchMIDlet.display.setCurrent((Displayable) (SettingsScreen) viewStack.peek());
                return;
            }
        }

        SettingsScreen settings = new SettingsScreen(this);
        showDisplayable(settings);
    }

    /**
     * Setter for current country name.
     *
     * @param name The current name
     * @param countryList The country list
     */
    public void setCurrentCountry(String name, String countryList) {
        this.currentCountryName = name;
    }

    /**
     * Getter for current country name.
     *
     * @return The current country name
     */
    public String getCurrentCountryName() {
        //Get the country name from the handler
        currentCountryName = CountryHandler.getInstance().getCountryName(Settings.getUserSelectedCountry());
        // The name is looked up again on every call, so a value set through setCurrentCountry is
        // overwritten by the next call here.
        return currentCountryName;
    }

    /**
     * Getter for Vector for search providers
     *
     * @return A vector for search providers
     */
    public Vector getCurrentSearchProviders() {
        if (mainView != null) {
            return mainView.getGenericSearchProviderItems();
        }
        return null;
    }

    /**
     * This function is used to control the state/logic of checking phone for
     * pending updates.
     *
     * @param prompt Is in prompt mode
     * @param sync Is in sync mode
     */
    public void handleCheckUpdates(boolean prompt, boolean sync) {
        updating = true;
        // When not prompting, when syncing, or when already checked, no question is asked. The
        // first such call refreshes providers when no actions are stored, and only a call with
        // neither prompt nor sync marks updates as checked.
        if (!prompt || updateChecked || sync) {
            if (!updateChecked) {
                if (!prompt && !sync) {
                    updateChecked = true;    //did not ask but.. drop through
                }
                updateProvidersIfNeeded(sync);
                return;
            }
            updating = false;
            return;
        }
        // The prompt is offered at most once per run. For example, handleCheckUpdates(true, false)
        // asks the first time and returns at once on every later call.
        updateChecked = true;    //asking now
        if (UpdateClient.hasPendingRequests() == false) {
            updating = false;
            return;
        }
        // The answer arrives in setConfirmation under content "update".
        Note conf = new Note(
                UiTexts.getInstance().getLocalized(31, null),
                UiTexts.getInstance().getLocalized(30, null),
                null,
                AlertType.CONFIRMATION, this, false, false);
        conf.setNoteListener(this);
        conf.setContent("update");
        conf.show();
        updating = false;
    }

    /**
     * Forces an update of the plugins when no update requests are stored.
     *
     * @param showIntro Show intro
     */
    public void doForceUpdate(boolean showIntro) {
        updating = true;
        updateChecked = true;
        RmsHandler hand = new RmsHandler();
        Vector updateRequests = hand.getAllRecords("actions");
        // A forced update runs only when no update actions are stored, and only after mainView
        // exists. updateChecked is set either way.
        if (updateRequests == null || updateRequests.size() <= 0) {
            if (mainView != null) {
                updatePlugins(showIntro);
                mainView.updateSearchProviders(false);
            }
        }
    }

    /**
     * Method that provides silencemode information
     *
     * @return Status of silent mode
     */
    public boolean silent() {
        return this.silentMode;
    }

    /**
     * Method that sets silencemode
     *
     * @param value Status of silent mode
     */
    public void setSilentMode(boolean value) {
        this.silentMode = value;
    }

    /**
     * Starts the update in the main view when no update requests are stored
     * and waits until the main view is ready.
     */
    private static void updateProvidersIfNeeded(boolean showIntro) {
        RmsHandler hand = new RmsHandler();
        Vector updateRequests = hand.getAllRecords("actions");
        // Only runs when the "actions" record store is missing or empty, meaning no update
        // requests are stored. It blocks the caller until the main view is ready again.
        if (updateRequests == null || updateRequests.size() <= 0) {
            if (mainView != null) {
                mainView.startUpdate(showIntro);
                while (mainView.isReadyToProceed() == false) {
                    try {
                        Thread.sleep(100);    //waits
                    } catch (Exception e) {
                        // Not relevant here. Should return to errors only if somehow fail...
                    }
                }
                mainView.updateSearchProviders(false);
            }
        }
    }

    /**
     * Updates plugins from the servers they define.
     *
     * @param showIntro Show intro
     */
    public void updatePlugins(boolean showIntro) {
        // Clears updating when done, ending the state that doForceUpdate set.
        PluginManager plugMan = new PluginManager(this, null);
        plugMan.updatePlugins(this, showIntro);
        updating = false;
    }

    /**
     * Shows up the given displayable item on top of the stack
     *
     * @param aDisplayable The displayable element
     */
    public void showDisplayable(Displayable aDisplayable) {
        // Every shown view is pushed, and back navigation in notifyFormExits pops this stack.
        viewStack.addElement(aDisplayable);
        display.setCurrent(aDisplayable);
    }

    /**
     * Sets the main view as the first displayable to be shown later on
     */
    public void showMainView() {
        if (mainView != null) {
            mainView.setStartedWithinActiveIdle(false);
            //reset stack=pop the viewStack until empty and add mainView.
            viewStack.setSize(0);
            // The stack has just been emptied. The main view, once ready, becomes its only entry.
            // This blocks the calling thread.
            while (mainView.isReadyToProceed() == false) {
                try {
                    Thread.sleep(100);    //waits
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            showDisplayable(mainView);
            applicationStarted = true;
        }
    }

    /**
     * Can be called to roll back all the views up to the main view
     *
     * @param showMainView Whether the main view is removed from the stack too
     */
    public void rollBackToMainView(boolean showMainView) {
        // Does nothing if the main view is not stacked. Otherwise views above it are popped, and
        // with true the main view itself is removed as well.
        if (viewStack.contains(mainView)) {
            while ((viewStack.peek().equals(mainView) == false)) {
                viewStack.pop();
            }
            if (showMainView) {
                viewStack.pop();
            }
        }
    }

    /**
     * Command action
     *
     * @param com The command
     * @param d The display
     */
    public void commandAction(Command com, Displayable d) {
        if (com.equals(LocationSelection.cmdCancel)) {
            // Cancelling stops the startup country prompts, hides the checking note so its waiting
            // thread returns, and restores the previous country. Location selection reopens in a
            // new thread because that call blocks until its note is answered. Any other command
            // whose label equals localized text 149 acts as back.
            LocationSelection.stopChecking = true;
            noteChecking.hide();
            Settings.saveUserSelectedCountry(savedCountry);
            new Thread() {

                private final SearchMIDlet midlet;

                {
                    midlet = SearchMIDlet.this;
                }

                public final void run() {
                    midlet.showLocationSelection(true, false, false);
                }
            }.start();
        } else if (com.getLabel().equals(
                UiTexts.getInstance().getLocalized(149, null))) {
            //back command...
            notifyFormExits();
        }
    }

    /**
     * Can be called from the midlet to save the state and exit
     */
    public void saveStateAndExit() {
        // Old records are removed first so that no state from an earlier session mixes with this
        // one. The stack must not be empty, and a detailed view on top needs at least one view
        // beneath it.
        removeSavedStates();
        mainView.saveState();

        //Make sure that curently selected plugin is saved
        for (int i = 0; i < viewStack.size(); i++) {
            if (viewStack.elementAt(i) instanceof MSUISearchForm) {
                ((MSUISearchForm) viewStack.elementAt(i)).saveState();
                break;
            }
        }

        //We need to save as much as possible of the states of view stack to enable to continue where the application
        //was left
        if (viewStack.lastElement() instanceof ResultView) {
            // Search manager has the state of the search
            if (searchManager != null) { // Might be null, since search never initiated
                // Only the first search form from the bottom of the stack is saved. Result state
                // is saved only when a ResultView is the top.
                searchManager.saveState();
            }
            // There is a search result view at top of the stack -> saved it
            ((ResultView) viewStack.lastElement()).saveState();
            // A detailed view on top may have the normal result view below it -> save that too
            if (((ResultView) viewStack.lastElement()).getType() == 1) {
                // When a detailed view (type 1) is on top, the list view (type 2) directly beneath
                // it is saved too. restoreState rebuilds both.
                Object elem = viewStack.elementAt(viewStack.size() - 2);
                if (elem instanceof ResultView &&
                        ((ResultView) elem).getType() == 2) {
                    ((ResultView) viewStack.elementAt(viewStack.size() - 2)).saveState();
                }
            }
        }
        notifyDestroyed();
    }

    /**
     * Method used to restore the state of the application
     */
    public void restoreState() {
        try {
            // Views are pushed bottom-up in their saved order: main view, search form, result
            // view, then detailed view. Each later record is read only if the one before it
            // exists.
            mainView.restoreState(); // restore the main view since it will always exist
            addDisplayable(mainView, false);
            // Check is it a search form in the saved state -> plugin must be created
            if (RmsHandler.doesRecordStoreExists(
                    "search_form_state")) {
                mainView.createSelectedPlugin(false);
                // Search was completed and results shown at the time of saving -> show results
                if (RmsHandler.doesRecordStoreExists(
                        "resultview_state")) {
                    if (RmsHandler.doesRecordStoreExists(
                            "searchmanager_state")) {
                        // The search manager exists (should always exist, if result saved)
                        searchManager = new SearchManager(this);
                        searchManager.restoreState();
                    }
                    // Create new result view with the saved search manager
                    resultView = new ResultView(this, 2,
                            searchManager);
                    resultView.restoreState();
                    addDisplayable(resultView, false);

                    if (RmsHandler.doesRecordStoreExists(
                            "detailed_resultview_state")) {
                        detailedView = true;
                        detailedResultView = new ResultView(this,
                                1, searchManager, resultView.
                                getChain());
                        // The result view pushed just above is on top at this point, and the
                        // detailed view steps through it.
                        detailedResultView.setResultEnumeration(
                                (ResultEnumeration) viewStack.peek());
                        detailedResultView.setCurrentResult(resultView.
                                getCurrentResult());
                        detailedResultView.newResult(resultView.
                                getCurrentResult());
                        detailedResultView.restoreState();
                        addDisplayable(detailedResultView, false);
                    }
                }
                // Else leave in the MSUISearchForm search plugin -> the user may initiate the search manually
            }
        // Else main view is in the state before searches made or after new updates to the service providers done
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Display the view at the top of the stack and remove saved states
        display.setCurrent((Displayable) viewStack.peek());
        // If an exception stops the rebuild, whatever was pushed is still shown. Saved records are
        // then removed, so the next start follows the normal path.
        removeSavedStates();
    }

    /**
     * Should be called to remove all the saved states -> for instance before
     * saving the state (values from previous sessions should be removed)
     *
     */
    public void removeSavedStates() {
        // Removes all four kinds of saved state together, so a restore never sees a partial set
        // from an older session.
        MainView.removeSavedState(); // Always saved in one place
        MSUISearchForm.removeSavedState(); // Saved according to the last used search plugin
        SearchManager.removeSavedState(); // Saved according to the last used search plugin
        ResultView.removeSavedState(); // Other removals of saved states done here too
    }

    /**
     * Method used for creating SearchForms when restoring the state or second
     * call to search
     *
     * @param plugin The plugin
     * @param index The index
     */
    public void createGenericSearch(MSPlugin plugin, int index) {
        this.currentPlugin = plugin;
        MSUISearchForm form = new MSUISearchForm(plugin, this, index);
        form.restoreState();
        addDisplayable(form, false);
    }

    /**
     * Finds current (last selected) search plugin
     *
     * @return A plugin
     */
    public MSPlugin getCurrentPlugin() {
        // Searches from the bottom of the stack, so the first search form pushed wins. Returns
        // null when no form is stacked.
        for (int i = 0; i < viewStack.size(); i++) {
            if (viewStack.elementAt(i) instanceof MSUISearchForm) {
                return ((MSUISearchForm) viewStack.elementAt(i)).getPlugin();
            }
        }
        return null;
    }
}
