package com.nokia.mid.appl.search.cm;

import com.nokia.mid.appl.search.ActionRequest;
import com.nokia.mid.appl.search.NoteListener;
import com.nokia.mid.appl.search.PluginUiService;
import com.nokia.mid.appl.search.SearchMIDlet;
import com.nokia.mid.appl.search.plugins.MSPlugin;
import com.nokia.mid.appl.search.ui.Note;
import com.nokia.mid.appl.search.util.TextWrapUtil;
import com.nokia.mid.appl.search.util.UiTexts;
import com.nokia.mid.appl.search.xmlparser.MSPluginXMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Loads bundled plugins, orders them for display and drives the update flow. UpdateClient passes
 * action requests back through doActionRequest, and confirmation notes answer through
 * setConfirmation.
 */
public class PluginManager implements ActionListener, NoteListener
{
    SearchMIDlet activeMidlet;
    /**
     * Maps each removed target to "removed". It is created lazily, so getRemovedPluginData returns
     * null until the first removal.
     */
    Hashtable removedPlugins;
    /** Variable needed for alert friendly synchronization. */
    private boolean readyToContinue;

    /** Set when an info alert about a finished update has been shown. */
    private boolean infoAlertShown;

    SearchMIDlet searchMidlet;

    UpdateClient updateClient;
    /** Parser used to read plugin files. */
    private MSPluginXMLParser xmlParser;
    
    public PluginManager( SearchMIDlet aMain, PluginUiService pluginUiService )
    {
        searchMidlet = aMain;
        // Both midlet references start as aMain. activeMidlet is replaced by each updatePlugins
        // call, while searchMidlet is kept for update requests.
        activeMidlet = aMain;

        updateClient = new UpdateClient();
        updateClient.setActionListener( this );

        xmlParser = new MSPluginXMLParser();
    }
    /**
     * Read all plugins listed in /plugins.txt and save them to plugin store.
     */
    public void loadHardCodedPlugins()
    {
        String[] pluginList = getPluginList();

        String[] pluginInfo = new String[2]; // pluginName, pluginVersion
        String currPugin = "";
        String pluginName;
        String pluginVersion;
        boolean sameVersionPluginExists = false;

        byte[] pluginData;

        // Get the current number of installed client plugins
        PluginStore pluginStore = PluginStore.getInstance();
        // Read once before the loop, so plugins inserted here don't change the choice. With zero
        // or one installed plugin every listed plugin is inserted, even a duplicate.
        // sameVersionPluginExists is refreshed only when the count is above one.
        int clientPluginCount = pluginStore.getPluginCount( null );

        //load all the plugins
        //When more than one plugin is installed, a plugin is not added if
        //there is same name and version of plugin already installed.
        for ( int i = pluginList.length - 1; i >= 0; i-- )
        {
            // The list is processed from last to first. A missing resource gives an empty string
            // rather than null, and its bytes are still passed to the parser.
            currPugin = getResource( pluginList[i] );
            pluginData = currPugin.getBytes();

            //Get the plugin version
            pluginInfo = xmlParser.parserBasicPluginInfo( pluginData );
            //Separate the info
            pluginName = pluginInfo[0];
            pluginVersion = pluginInfo[1];
            // check whether the plugin category & plugin version already exists
            if( clientPluginCount > 1 )
            {
                sameVersionPluginExists = pluginStore.pluginExist( pluginName,
                        pluginVersion );
            }

            if( clientPluginCount <= 1 || sameVersionPluginExists == false )
            {
                // Add the plugin to store
                pluginStore.insertPlugin( pluginName, pluginData );
            }

        }   
    }

    /**
     * Read information about which plugins there are.
     * @return    An array of filenames for plugins.
     */
    public String[] getPluginList()
    {
        final int bufSize = 512;

        java.io.InputStream is = null;
        int len = 0;

        // Starts as an empty array, so a missing /plugins.txt (a null stream, caught as an
        // exception) or a read failure returns no plugins rather than null.
        String[] plugins = new String[0];
        try
        {
            is = getClass().getResourceAsStream( "/plugins.txt" );

            byte[] pluginsBuffer = new byte[bufSize];
            StringBuffer sbPlugins = new StringBuffer();

            while ((len = is.read(pluginsBuffer)) != -1)
            {
                sbPlugins.append(new String(pluginsBuffer, 0, len));
            }

            // Only the first line holds the plugin list
            String pluginsTxt = sbPlugins.toString().trim();
            // Trimming first drops leading blank lines, so the first non-empty line is taken,
            // ended only by "\n". E.g. "a.xml,b.xml\nnotes" gives "a.xml,b.xml".
            int pluginsTxtEndIndex = pluginsTxt.indexOf("\n");
            if (pluginsTxtEndIndex != -1)
            {
                pluginsTxt = pluginsTxt.substring( 0, pluginsTxtEndIndex );
            }

            plugins = TextWrapUtil.getPieces( pluginsTxt, ',', true );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (is != null)
                {
                    is.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return plugins;
    }

    /**
     * Make the requested action.
     */
    public synchronized boolean doActionRequest(final ActionRequest request)
    {
        boolean actionNotPending = false;
        // Cleared on entry and not set again in this method; only updatePlugins or setConfirmation
        // set it back to true.
        readyToContinue = false;

        // Check if target is software
        if ( Settings.getSofwareUid().equals( request.target ) )
        {
            // Update of software is needed when version number differs.
            if ( Settings.getAppVersion().equals( request.updateId ) )
                return false;
            // A software target always returns false. An unchanged version returns early;
            // otherwise the client update is handed to the active midlet.
            if ( activeMidlet != null )
                activeMidlet.updateClient( request.updateUri );
        }
        else
        {
            // It is not software, but
            switch (request.getType())
            {
            // Type 1 updates, while types 2 and 3 remove. Any other type does nothing and returns
            // false. Forced and unforced removals take the same steps.
            case 1:
                // update
                if( request.forced() )
                {
                }

                request.update(updateClient, searchMidlet);
                actionNotPending = true;
                break;

            case 2:
            case 3:
                // remove
                if( request.forced() )
                {
                    request.remove(request);

                    if ( removedPlugins == null )
                        removedPlugins = new Hashtable();
                    removedPlugins.put( request.target, "removed" );
                }
                else
                {
                    request.remove(request);

                    if ( removedPlugins == null )
                        removedPlugins = new Hashtable();
                    removedPlugins.put( request.target, "removed" );
                }
                actionNotPending = true;
                break;

            default:
            }
        }

        return actionNotPending;
    }

    public String getResource(String resourceName)
    {
        InputStream resourceStream;
        // Returns "" rather than null when the resource is absent.
        resourceStream = getClass().getResourceAsStream( resourceName );
        if ( resourceStream == null )
            return "";
        InputStreamReader isr = null;
        StringBuffer fileString = new StringBuffer(10000);
        char[] charBuffer = new char[10000];
        try
        {
            // Without a charset argument the reader decodes with the platform default encoding.
            isr = new InputStreamReader( resourceStream );
            int size = 0;
            // read returns -1 at end of stream. A full buffer is appended whole, and a partial
            // read only up to size, so characters left from the previous read are not copied. E.g.
            // a 10004-character file takes one read of 10000 and one of 4.
            while( ( size = isr.read( charBuffer ) ) > 0 )
            {
                if( size == charBuffer.length )
                {
                    fileString.append( charBuffer );
                }
                else
                {
                    fileString.append( (new String( charBuffer ) ).substring( 0, size ) );
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if( isr != null )
                {
                    isr.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return fileString.toString();
    }

    /**
     * Load all displayable plugins and populate vector with parsed plugins.
     * Vector is sorted by category order.
     * 
     * @return   Vector of parsed plugins.
     */
    public Vector loadPlugins()
    {
        PluginStore ps = PluginStore.getInstance();
        String[] categoryList = ps.getCategories();
        if (categoryList == null)
        {
            categoryList = new String[0];
        }

        // One slot per category in store order. A slot stays null when the category has no default
        // and no showable plugin.
        String[] pluginXMLs = new String[categoryList.length];
        String def;
        for( int i = 0; i < pluginXMLs.length; i++ )
        {
            // Get a default plugin for this category
            def = ps.getDefault( categoryList[i] );
            if( def == null )
            {
                // If there is displayable plugins, display empty category.
                if ( showablePluginExists( categoryList[i] ) )
                    pluginXMLs[i] = buildCategoryXml( categoryList[i] );
            }
            else
            {
                // Get the plugin
                pluginXMLs[i] = ps.getPluginString( categoryList[i], def );
            }
        }

        // Build plugin vector
        return buildPluginVector( pluginXMLs );
    }

    /**
     * Check whether the plug-in should be shown for selected country
     * or the operator of the selected country.
     * @param pluginXML the basic plugin XML String to be checked
     */
    public static boolean showPlugin( String pluginXML )
    {
        Vector restrictionCountries =
            MSPluginXMLParser.parseRestrictionCountries( pluginXML );

        return showPlugin( restrictionCountries,
                Settings.getUserSelectedCountry(), Phone.getSIMMNC() );
    }

    /**
     * Requirement to show a category is that there contains at least
     * one displayable plugin.
     * @param category Category name.
     * @return   False, if no displayable plugins.
     */
    public boolean showablePluginExists( String category )
    {
        // Stops at the first showable plugin, unlike getShowablePluginCount, which checks them
        // all. A null list counts as none.
        PluginStore ps = PluginStore.getInstance();
        String[] renderedPlugins = ps.openPlugins( category );
        if ( renderedPlugins == null )
            return false;

        for ( int i = renderedPlugins.length - 1; i >= 0; i-- )
        {
            if ( showPlugin( renderedPlugins[i] ) )
                return true;
        }
        return false;
    }

    /**
     * Return count of displayable plugins in specific category.
     * @param category Category name.
     * @return   Count of displayable plugins.
     */
    public static int getShowablePluginCount( String category )
    {
        int count = 0;

        PluginStore ps = PluginStore.getInstance();
        String[] renderedPlugins = ps.openPlugins( category );
        if ( renderedPlugins == null )
            return 0;

        for ( int i = renderedPlugins.length - 1; i >= 0; i-- )
        {
            if ( showPlugin( renderedPlugins[i] ) )
                count++;
        }
        return count;
    }

    /**
     * <p><b>Requests update.</b></p>
     * Builds the version data table of the installed plugins and
     * tries to fetch updates. If updates need confirmation, a
     * confirmation note is shown and the actual updating happens
     * later in {@link #setConfirmation(Note)}.
     *
     * @param midlet       The midlet used for showing notes.
     * @param showAlerts   Passed to the update client.
     * @return             The version data table, or null if there is none
     *                     or the update could not be done.
     */
    public Hashtable updatePlugins( SearchMIDlet midlet, boolean showAlerts )
    {
        // Stays false while a confirmation note is open. Every other exit sets it to true before
        // returning.
        readyToContinue = false;
        activeMidlet = midlet;

        // create datatable from currently found plugin entries(categories)
        Hashtable ud = new Hashtable();
        ud = updateClient.getVersionDatatable();

        if ( ud == null )
        {
            readyToContinue = true;
            return null;
        }

        // initialize UpdateClient
        updateClient.initializeUpdate( ud, midlet );

        // perform update
        int err = updateClient.tryUpdate( showAlerts );

        // something is pending, ask what to do
        if ( err == 3 )
        {
            // When not silent, forced requests run at once and the rest wait for the user's answer
            // in setConfirmation. The table is returned in the meantime. In silent mode all
            // requests run without asking.
            if ( !midlet.silent() )
            {
                updateClient.doForcedActionRequests();

                String title = UiTexts.getInstance().getLocalized( 31, null );
                String message = UiTexts.getInstance().getLocalized( 30, null );

                Note note = new Note( title, message,
                        null, AlertType.CONFIRMATION, midlet, false, false );
                note.setNoteListener( this );
                note.setContent( "update" );
                note.show();
                return ud;
            }
            updateClient.doActionRequests();
        }
        else if ( err == 2 )
        {
            // Silent mode is switched on right after this note. Both this path and the code 3 path
            // skip their notes when midlet.silent() is true.
            if ( !midlet.silent() )
            {
                String confirmationStr = UiTexts.getInstance().getLocalized( 31, null );
                String messageStr = UiTexts.getInstance().getLocalized( 22, null );

                Note note = new Note( confirmationStr, messageStr,
                        null, AlertType.INFO, midlet, false, false );
                note.show();
                midlet.setSilentMode( true );
            }

            readyToContinue = true;
            return null;
        }
        else if ( err == 1 )
        {
            midlet.silent();
            readyToContinue = true;
            return null;
        }

        // Any code other than 1, 2 or 3 ends here with the table returned; codes 1 and 2 return
        // null.
        readyToContinue = true;
        return ud;
    }

    /**
     * <p>Called when the user has answered a confirmation note.
     * Performs the pending update or removal when confirmed, otherwise
     * saves the pending action requests.</p>
     *
     * @param nl  The note which requested confirmation.
     */
    public void setConfirmation( Note nl )
    {
        // Takes the same lock as doActionRequest, so a confirmation answer and an incoming action
        // request are handled one at a time.
        synchronized (this) {

            if ( activeMidlet != null )
                activeMidlet.notifyAlertExits();

            if ( nl.getConfirmed() )
            {
                if ( nl.getContent().equals( "update" ) )
                {
                    int updatedCategories = 0;
                    int updatedRecords = 0;
                    int updateCase = 0;
                    /* Check update case.
                     * 0 = no new categories and no new records
                     * 1 = new categories added
                     * 2 = new records added
                     * 3 = 1 + 2
                     */

                    // Count number of categories before update
                    String[] originalCat = PluginStore.getInstance().getCategories();
                    // The counts before and after doActionRequests pick the message: more
                    // categories adds 1 and more records adds 2. E.g. 4 categories with 10 records
                    // before and 5 with 12 after give case 3.
                    updatedCategories = originalCat.length;
                    // Count number of records in each category before update
                    for( int counter = originalCat.length - 1; counter >= 0; counter-- )
                    {
                        updatedRecords += PluginStore.getInstance().getNumberOfRecords( originalCat[counter] );
                    }

                    // show updating note and do the necessary operations
                    String title = UiTexts.getInstance().getLocalized( 134, null );
                    String messageStr = UiTexts.getInstance().getLocalized( 133, null );

                    Note note = new Note( title, messageStr,
                            null, AlertType.INFO, activeMidlet, true, false );
                    note.show();

                    updateClient.doActionRequests();
                    UpdateClient.clearCachedUpdates();

                    activeMidlet.settingsUpdated();

                    // determine which category and/or record updates
                    // we have received by comparing the counts before
                    // and after update
                    String[] categories = PluginStore.getInstance().getCategories();
                    if( updatedCategories < categories.length )
                    {
                        updateCase++;
                    }
                    // Count number of records in each category after update.
                    int recordsAfterUpdate = 0;
                    for( int counter = categories.length - 1; counter >= 0; counter-- )
                    {
                        recordsAfterUpdate += PluginStore.getInstance().getNumberOfRecords( categories[counter] );
                    }

                    // Only a net increase counts. A case of 0 shows no alert and leaves
                    // infoAlertShown as it was.
                    if( recordsAfterUpdate > updatedRecords )
                    {
                        updateCase += 2;
                    }

                    // show different messages depending on updated case
                    switch( updateCase )
                    {
                        // Only categories added
                        case 1:
                        {
                            String titleStr = UiTexts.getInstance().getLocalized( 134, null );
                            messageStr = UiTexts.getInstance().getLocalized( 18, null );
                            Alert alert = new Alert( titleStr, messageStr, null, AlertType.INFO );
                            activeMidlet.showAlert( alert, null, true );
                            infoAlertShown = true;
                            break;
                        }
                        // Only records added
                        case 2:
                        {
                            String titleStr = UiTexts.getInstance().getLocalized( 134, null );
                            messageStr = UiTexts.getInstance().getLocalized( 20, null );
                            Alert alert = new Alert( titleStr, messageStr, null, AlertType.INFO );
                            activeMidlet.showAlert( alert, null, true );
                            infoAlertShown = true;
                            break;
                        }
                        // Both was updated
                        case 3:
                        {
                            String titleStr = UiTexts.getInstance().getLocalized( 134, null );
                            messageStr = UiTexts.getInstance().getLocalized( 19, null );
                            Alert alert = new Alert( titleStr, messageStr, null, AlertType.INFO );
                            activeMidlet.showAlert( alert, null, true );
                            infoAlertShown = true;
                            break;
                        }
                    }
                }
                else if ( nl.getContent().equals( "remove") )
                {
                    // For a "remove" note the object content is the ActionRequest; its target is
                    // recorded in removedPlugins just as in doActionRequest.
                    ActionRequest request = (ActionRequest) nl.getObjectContent();
                    request.remove( request );

                    if ( removedPlugins == null )
                    {
                        removedPlugins = new Hashtable();
                    }

                    removedPlugins.put( request.target, "removed" );
                }
            }
            else
            {
                // not confirmed, so save the requests as pending.
                updateClient.savePendingActionRequests( (Vector) nl.getObjectContent() );
                readyToContinue = true;
            }

            // Set on every path, confirmed or not, so a caller polling isReadyToContinue resumes
            // after any answer.
            readyToContinue = true;
        }
    }

    /*** GETTERS & SETTERS ***/
    public boolean isReadyToContinue( )
    {
        return readyToContinue;
    }

    public boolean isInfoAlertShown()
    {
        return infoAlertShown;
    }
    public void setInfoAlertShown( boolean iAS )
    {
        infoAlertShown = iAS;
    }

    public Hashtable getRemovedPluginData()
    {
        return removedPlugins;
    }

    /**
     * Build plugin vector from given plugins XML String array
     * 
     * @param pluginXMLs XML String array which contains the plugin data
     * @return Vector of parsed plugins.
     */
    private static Vector buildPluginVector( String[] pluginXMLs )
    {
        // Walks the XML array from last to first. Null slots (categories with nothing to show) are
        // skipped. An order of 0 or more is an insert index, -1 means append, and -2 (invalid
        // category) falls back to the plugin's own category weight.
        Vector displayPlugins = new Vector( pluginXMLs.length );

        // insert plugins to vector
        for( int i = pluginXMLs.length - 1; i >= 0; i-- )
        {
            if ( pluginXMLs[i] == null )
                continue;
            MSPlugin p =
                    MSPluginXMLParser.fetchPlugin( pluginXMLs[i], 1005 );
            int order = getCategoryWeigthOrder( p.category, displayPlugins, 0 );

            // right place found for the category
            if( order > -1 )
            {
                displayPlugins.insertElementAt( p, order );
            }
            // category is not valid
            else if( order == -2 )
            {
                // Find plugin order in displayPlugins vector
                order = getPluginCategoryWeigthOrder( p, displayPlugins, 0 );
                // Add in right place
                if ( order >= 0 && order < displayPlugins.size() )
                    displayPlugins.insertElementAt( p, order );
                else
                    // add last
                    displayPlugins.addElement( p );
            }
            else
            {
                // add last
                displayPlugins.addElement( p );
            }
        }
        return displayPlugins;
    }

    public static int getPluginCategoryWeigthOrder( MSPlugin plugin, Vector v, int offset )
    {
        int minPos = offset - 1;
        int vsize = v.size();
        if( vsize == 0 )
        {
            minPos = offset;
        }

        int toBeAddedWeight = plugin.getCategoryWeigth();

        int weigthOrder = 0;
        for( int i = 0; i < vsize; i++ )
        {
            MSPlugin tmp = ( (MSPlugin) v.elementAt( i ) );

            // Compare the category order of the compared plugin with order
            // found in categories.txt
            weigthOrder = PluginStore.getCategoryWeigthOrder( tmp.category );
            // The plugin category is not found in categories.txt
            if ( weigthOrder == -1 )
                // So use order weigth value loaded from the plugin.
                weigthOrder = tmp.getCategoryWeigth();

            if ( toBeAddedWeight > weigthOrder )
            {
                // Returns the first position whose effective weight is lower, so weights stay
                // descending; e.g. weights 9, 5, 2 and a new category weight of 6 give offset + 1.
                return i + offset;
            }
        }
        return minPos;
    }

    public static int getPluginWeigthOrderRand( MSPlugin plugin, Vector v, int offset )
    {
        int minPos = offset - 1;
        int vsize = v.size();
        if( vsize == 0 )
        {
            minPos = offset;
        }

        int toBeAddedWeight = plugin.getWeigth();
        Random r = new Random();
        int toBeAddedPriority = r.nextInt( 100 );
        int existingPriority = r.nextInt( 100 );

        int existingWeight = 0;
        for( int i = 0; i < vsize; i++ )
        {
            MSPlugin tmp = ( (MSPlugin) v.elementAt( i ) );
            existingWeight = tmp.getWeigth();

            // Compare the weights scaled with random factors
            int p1Tmp = existingWeight * toBeAddedPriority;
            int p2Tmp = toBeAddedWeight * existingPriority;
            // Two random factors from 0 to 99 are drawn once per call, so the same plugin and
            // vector can give different positions on each call. The result follows the same
            // conventions as the other order helpers: a position from offset upward, offset - 1
            // when none fits, or offset on an empty vector.
            if( p1Tmp <= p2Tmp )
            {
                // This is the right place for the plugin
                return i + offset;
            }
        }

        return minPos;
    }

    /**
     * 
     * @param category
     * @param v
     * @param offset
     * @return Return -2 when category is not valid.
     */
    public static int getCategoryWeigthOrder( String category, Vector v, int offset )
    {
        // -2 for an invalid category takes precedence over any position, even on an empty vector.
        // If no entry is smaller, a non-empty vector yields offset - 1, which buildPluginVector
        // with offset 0 reads as "append"; an empty vector yields offset, the only valid index.
        int minPos = offset - 1;
        int vsize = v.size();
        if( vsize == 0 )
        {
            minPos = offset;
        }

        // First find category number according to sorting wanted.
        int toBeAddedCategoryNumber = PluginStore.getCategoryWeigthOrder( category );
        // category not valid
        if ( PluginStore.isCategoryValid( category ) == false )
            return -2;

        int addedCategoryNumber = 0;
        for( int i = 0; i < vsize; i++ )
        {
            MSPlugin tmp = ( (MSPlugin) v.elementAt( i ) );

            // Compare the category order of the compared plugin with order
            // found in categories.txt
            addedCategoryNumber = PluginStore.getCategoryWeigthOrder( tmp.category );
            // The plugin category is not found in categories.txt
            if ( addedCategoryNumber == -1 )
                // So use order weigth value loaded from the plugin.
                addedCategoryNumber = tmp.getCategoryWeigth();

            // Inserting before the first entry with a smaller order number keeps categories in
            // descending order; e.g. existing numbers 7 and 4 with a new 5 give offset + 1.
            if( addedCategoryNumber < toBeAddedCategoryNumber )
            {
                // This is the right place for the category
                return i + offset;
            }
        }
        return minPos;
    }

    /**
     * <p>Check from restriction countries if plug-in
     * should be shown for selected country
     * or the operator of the selected country.</p>
     */
    public static boolean showPlugin(
            Vector restrictionCountries,
            String userSelectedCountry,
            String simMnc )
    {
        // An empty restriction list shows the plugin everywhere. Otherwise only a matching entry
        // can show it, and with no match the result is false.
        int restrictions = restrictionCountries.size();
        if ( restrictions == 0 )
            return true;
        
        boolean SIMWasFound = false;
        int type = 1;
        Country maybeCountry = null;

        boolean showPlugin = false;
        String countryId;

        // Scanning runs from the end and breaks on the first hit, so the last matching entry in
        // the list decides.
        for( int i = restrictions - 1; i >= 0; i-- )
        {
            maybeCountry = (Country) restrictionCountries.elementAt( i );
            type = maybeCountry.type();

            // Operator entries are compared against the current MCC,
            // other entries against the user selected country.
            if ( type == 2 )
                countryId = Phone.getCurrentMCC();
            else
                countryId = userSelectedCountry;

            if( maybeCountry.getId().equals( countryId ) )
            {
                SIMWasFound = true;
                break;
            }
            SIMWasFound = false;
        }

        if ( SIMWasFound == true )
        {
            // The matching entry decides by the SIM MNC code.
            showPlugin = maybeCountry.show( simMnc );
        }
        return showPlugin;
    }

    /**
     * Build a placeholder plugin xml for a category without a default plugin.
     * 
     * @param category  Category name.
     * @return The category plugin xml.
     */
    private static String buildCategoryXml( String category )
    {
        // Replace the category key string with localized string
        int catId = PluginStore.getCategoryId( category );
        // Falls back to the raw category key when no localized name exists.
        String res = UiTexts.getInstance().getLocalized( catId, null );
        if( res == null )
            res = category;

        StringBuffer sb = new StringBuffer();
        sb.append( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" );
        sb.append( "<L>" );
        sb.append( "<K>category</K>" );
        sb.append( "<P>" + category + "</" + "P"
                + ">" );
        sb.append( "<categoryWeight>"
                + PluginStore.getCategoryWeigthOrder( category )
                + "</" + "categoryWeight" + ">" );
        sb.append( "<N>" );
        sb.append( "<f a7='1'>" );

        // An invalid category gets the raw key as its name and an empty description, overriding
        // any localized name.
        String res2 = "";
        {
            // add category description
            if ( PluginStore.isCategoryValid( category ) )
                res2 = UiTexts.getInstance().getLocalized( PluginStore.getCategoryDescId( category ), null );

            else
            {
                res = category;
                res2 = "";
            }

            sb.append( "<n y=\"0\" W=\"25\" V=\"100\" a4='1' a3='FFFFFF' b='2' a='0'"
                    + " B='/default_category.png' "
                    + "></n>" );
            sb.append( "<u g='000000' e='medium' d='bold' b='27' a='10' r='1' >"
                    + res + "</u>" );
            sb.append( "<t g='000000' e='small' d='bold' b='27' a='50' r='1' >"
                    + res2 + "</t>" );
        }

        sb.append( "</f>" );
        // This block carries the same image, name and description as the one above and differs
        // only in the a7 attribute.
        sb.append( "<f a7='0'>" );

        sb.append( "<n y=\"0\" W=\"25\" V=\"100\" a4='1' a3='FFFFFF' b='2' a='0'"
                + " B='/default_category.png' "
                + "></n>" );
        sb.append( "<u g='000000' e='medium' d='bold' b='27' a='10' r='1' >"
                + res + "</u>" );

        sb.append( "<t g='000000' e='small' d='bold' b='27' a='50' r='1' >"
                + res2 + "</t>" );

        sb.append( "</f>" );

        sb.append( "</N><F></F><G></G><E></E></L>" );
        return sb.toString();
    }
}
