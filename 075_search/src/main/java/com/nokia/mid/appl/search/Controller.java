package com.nokia.mid.appl.search;

import com.nokia.mid.appl.search.cm.ImageChain;
import com.nokia.mid.appl.search.cm.Log;
import com.nokia.mid.appl.search.plugins.MSPlugin;
import com.nokia.mid.appl.search.plugins.Result;
import com.nokia.mid.appl.search.plugins.SearchResults;
import com.nokia.mid.appl.search.ui.Note;
import com.nokia.mid.appl.search.ui.views.MSUISearchForm;
import com.nokia.mid.appl.search.util.MSPIMContact;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * This interface defines UI -> controller methods for event propagation
 */
public interface Controller {


    /**
     * Called by Displayable to report that it has been shown
     * @param displayable Returns the actual element being currently shown
     */
    public void showDisplayable(Displayable displayable);

    /**
     * Unlike showDisplayable, this takes a flag saying whether the added displayable is also
     * shown.
     */
    public void addDisplayable(Displayable displayable, boolean show);
    
    /**
     * Called by SearchMidlet to report that it requires proper Displayable being set
     */
    public void showMainView();

    /**
     * Returns to the main view
     */
    public void rollBackToMainView(boolean cancelPendingRequests);

    /**
     * Called by SearchForm to set new keyword and continue current request
     * @param keyword Keyword to be set without interrupting the current search request
     */
    public void setSearchKeywordAndContinue(MSUISearchForm sender, String keyword);

    /**
     * Show new search form (my contacts, bar code, images)
     * @param plugin MSPlugin
     */
    public void startGenericSearch(MSPlugin plugin, int type);

    /**
     * Starts selection of the default plugin
     * @param providerName provider name
     * @param providerID provider identifier
     * @param forced whether the selection is forced
     */
    public void startDefaultPluginSelection(String providerName, int providerID, boolean forced);


    /**
     * Returns the plugin that search callbacks such as searchReady and resultAvailable relate to.
     */
    public MSPlugin getPlugin();

    /**
     * searchFailed, searchReady and resultAvailable are the callbacks a running search reports
     * through.
     */
    public void searchFailed(String reason);

    public void searchReady(SearchResults results);

    public void resultAvailable(Result result);

    /**
     * @param alert
     * @param next
     */
    public void showAlert(Alert alert, Note next, boolean cancelPendingRequests);

    public void notifyAlertExits();

    public void notifyFormExits();

    public void updatePluginElement(int idx, MSPlugin plg, boolean show);

    public void exitMidlet();

    /**
     * @param page
     */
    public void showInstructions(int page);

    public void showWebResultDetails(Result res, ImageChain ic);

    public void showAbout();
    /**
     * The overloads differ only in the form of the description: a single String here, a Vector in
     * the next one.
     */
    public void showAbout(String name, String description, Image img, String url);
    public void showAbout(String name, Vector description, Image img, String url);

    public void showLocationSelection(boolean showLocation, boolean showCity, boolean showCountry);

    /**
     * The final modifier on an interface parameter binds no implementation, so implementors may
     * reassign url.
     */
    public void openInBrowser(final String url);

    public void showSettings();

    public void settingsUpdated();

    public void cancelPendingJobs();

    public Log getLog();

    /**
     * Return a keyword for active idle
     */
    public String activeIdleKeyword();

    /**
     * @param active
     */
    public void followUpSearch(String active);

    /**
     * @param item contact to add
     */
    public void addToContacts(MSPIMContact item);

    /**
     * @param phone
     */
    public void call(String phone);

    /**
     * @param update
     */
    public void setUpdateChecked(boolean update);

    /**
     * @param silentMode
     */
    public void setSilentMode(boolean silentMode);

    /**
     * Reports the mode last set through setSilentMode.
     */
    public boolean silent();

    public void saveStateAndExit();

    public void restoreState();

    public void handleCheckUpdates(boolean forced, boolean interactive);

    public Vector getCurrentSearchProviders();

    /**
     * Updates the client from the given address
     * @param url update address
     */
    public void updateClient(String url);

    /**
     * Continue search with next or previous provider inside the
     * same category
     * @param forward direction of search. Set true for forward.
     */
    public void continueSearch(boolean forward);

    /**
     * Get current country name
     * @return Country name
     */
    public String getCurrentCountryName();

    /**
     * Sets current country
     * @param countryCode Country code
     * @param countryName Country name
     */
    public void setCurrentCountry(String countryCode, String countryName);

    /**
     * Forces Update check.
     * @param forced forced force
     */
    public void doForceUpdate(boolean forced);

}
