/*
 * Builds a MIDP search form from a plugin's search view, turns the user's input into a search, and
 * saves and restores what was typed or selected. The constructor sets the title and commands and
 * calls initialize, which appends one screen item per child component of the search view and keeps
 * the text fields, choice groups and search provider items in vectors. The search command or a go
 * button runs handleAction, which uses readSearchTerms to copy each text field back into its input
 * box component, then hands the keyword to the controller or opens a built URL in the browser.
 * saveState and restoreState write and read field values in form item order through one record
 * store.
 */
package com.nokia.mid.appl.search.ui.views;

import com.nokia.mid.appl.search.Controller;
import com.nokia.mid.appl.search.CustomItemListener;
import com.nokia.mid.appl.search.c2a.C2AParser;
import com.nokia.mid.appl.search.cm.PluginManager;
import com.nokia.mid.appl.search.cm.PluginStore;
import com.nokia.mid.appl.search.plugins.MSPlugin;
import com.nokia.mid.appl.search.plugins.Search;
import com.nokia.mid.appl.search.ui.MSUIButton;
import com.nokia.mid.appl.search.ui.MSUIComponent;
import com.nokia.mid.appl.search.ui.MSUICustomLinkItem;
import com.nokia.mid.appl.search.ui.MSUIImage;
import com.nokia.mid.appl.search.ui.MSUIInputBox;
import com.nokia.mid.appl.search.ui.MSUILayoutHandler;
import com.nokia.mid.appl.search.ui.MSUILink;
import com.nokia.mid.appl.search.ui.MSUISelectionItem;
import com.nokia.mid.appl.search.ui.MSUISelectionList;
import com.nokia.mid.appl.search.ui.SearchProviderItem;
import com.nokia.mid.appl.search.util.FocusHandler;
import com.nokia.mid.appl.search.util.RmsHandler;
import com.nokia.mid.appl.search.util.StreamReader;
import com.nokia.mid.appl.search.util.StreamWriter;
import com.nokia.mid.appl.search.util.UiTexts;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

    /**
     * Form that is its own command, item command, item state and custom item listener, so every
     * command and item event from its items comes back to the methods below.
     */
    public class MSUISearchForm extends Form implements CommandListener,
            ItemCommandListener, ItemStateListener, CustomItemListener {

        /**
         * Text fields for the input box components, in the same order as those components appear
         * among the search view's children; readSearchTerms depends on this order.
         */
        private Vector textFields;
        /**
         * Focusable search provider items, rebuilt on each initialize call and refreshed by
         * refreshItems.
         */
        private Vector searchItems;
        /**
         * Choice groups for the selection list components, kept parallel to selectionLists (same
         * index, same component).
         */
        private Vector choiceGroups;
        private Command homeCommand;
        private Command searchCommand;
        /**
         * Go and update both use localized text 151 but are told apart by identity in
         * commandAction(Command, Item): go starts a search, update checks for updates.
         */
        private Command goCommand;
        private Command aboutCommand;
        private Command helpCommand;
        private Command updateCommand;
        /**
         * Added only when the plugin's category has more than one showable plugin.
         */
        private Command changePluginCommand;
        private Controller controller;
        private MSPlugin plugin;
        private Vector selectionLists;
        /**
         * One text per input box, in component order, filled by readSearchTerms; null until the
         * first read that finds an input box.
         */
        private Vector keywordCache;
        /**
         * Position of this plugin, handed back to the controller when the user asks to change
         * plugin.
         */
        private int pluginIndex = -1;

        /**
         * Item commands for links, chosen by the action id parsed from the link's click URL in
         * initialize.
         */
        private Command openLinkCommand =
                new Command(UiTexts.getInstance().getLocalized(115, null),
                Command.ITEM, 0);
        private Command secondaryLinkCommand =
                new Command(UiTexts.getInstance().getLocalized(110, null),
                Command.ITEM, 0);
        private Command thirdLinkCommand =
                new Command(UiTexts.getInstance().getLocalized(108, null),
                Command.ITEM, 0);

        /**
         * Keyword that marks the free-text input box; only that box feeds the returned search
         * keyword and triggers a search in handleAction.
         */
        public static final String SEARCH_TERMS = "searchTerms";

        /**
         * Record store name shared by saveState, restoreState and removeSavedState.
         */
        public static final String RMS_SEARCH_FORM_STATE_NAME =
                "search_form_state";

        /**
         * Stays false in this class, so the version suffix is never added to the title here.
         */
        private boolean showVersion = false;

        /** Creates a new instance of MSUISearchForm */
        public MSUISearchForm(MSPlugin plugin, Controller controller,
                int pluginIndex) {
            // The title starts as localized text 26 and becomes "<text 26> - <category name>" only
            // when the category has an id and a localized name.
            super(UiTexts.getInstance().getLocalized(26, null));
            int categoryId = PluginStore.getCategoryId(plugin.category);
            float version = plugin.version;
            String catName;
            if (categoryId != -1
                    && (catName = UiTexts.getInstance().getLocalized(
                    categoryId, null)) != null) {
                if (showVersion) {
                    catName = catName + " (v" + version + ")";
                }
                setTitle(UiTexts.getInstance().getLocalized(26, null) + " - " + catName);
            }
            this.pluginIndex = pluginIndex;

            this.plugin = plugin;

            // These two vectors must exist before initialize runs, because its selection list case
            // adds to them; searchItems is created inside initialize instead.
            selectionLists = new Vector();
            choiceGroups = new Vector();
            setCommandListener(this);
            setItemStateListener(this);

            homeCommand = new Command(
                    UiTexts.getInstance().getLocalized(142,
                    null), Command.BACK, 1);

            searchCommand = new Command(
                    UiTexts.getInstance().getLocalized(120, null),
                    Command.OK, 1);

            goCommand = new Command(
                    UiTexts.getInstance().getLocalized(
                    151, null), Command.OK, 1);

            updateCommand = new Command(
                    UiTexts.getInstance().getLocalized(151,
                    null), Command.OK, 1);

            // In MIDP a larger priority value ranks lower, so about and help come after the other
            // back commands in the menu.
            aboutCommand = new Command(
                    UiTexts.getInstance().getLocalized(0, null),
                    Command.BACK, Integer.MAX_VALUE - 1);

            helpCommand = new Command(
                    UiTexts.getInstance().getLocalized(
                    146, null), Command.BACK, Integer.MAX_VALUE);

            changePluginCommand = new Command(
                    UiTexts.getInstance().getLocalized(
                    111, null), Command.BACK, 2);

            // Runs before controller is assigned, so nothing that initialize reaches may use the
            // controller.
            initialize();

            this.addCommand(homeCommand);
            this.addCommand(aboutCommand);
            this.addCommand(helpCommand);

            if (PluginManager.getShowablePluginCount(plugin.category) > 1) {
                // only offered when more than one plugin is showable
                this.addCommand(changePluginCommand);
            }

            this.addCommand(searchCommand);

            this.controller = controller;
            // Starts a new result parsing session each time a form is built for the plugin.
            this.plugin.resultParser.newSession();

        }

        /**
         * Calls refresh on each focusable search provider item collected by the last initialize
         * call.
         */
        public void refreshItems(boolean resetCachedImages) {
            for (int i = 0, len = searchItems.size(); i < len; i++) {
                SearchProviderItem item =
                        (SearchProviderItem) searchItems.elementAt(i);
                item.refresh();
            }
        }

        /**
         * Walks the search view's children in order and appends matching items, so form order
         * follows component order; component types this switch does not name are laid out by
         * MSUILayoutHandler.
         */
        public void initialize() {

            // Replaced on every call, so provider items from an earlier build are dropped from
            // refreshItems.
            searchItems = new Vector();

            for (int i = 0; i < plugin.searchView.getChildrenCount(); i++) {

                MSUIComponent abstractComponent = plugin.searchView.
                        getChildrenAt(i);

                switch (abstractComponent.getType()) {
                    case 102: { // input box
                        MSUIInputBox inputBox = (MSUIInputBox) abstractComponent;
                        // Created lazily, so it stays null when the view has no input boxes;
                        // readSearchTerms reads it only when an input box exists, so the two stay
                        // consistent.
                        if (textFields == null) {
                            textFields = new Vector();
                        }
                        TextField textField = new TextField(inputBox.getLabel(),
                                "",
                                1024,
                                TextField.ANY);
                        textField.setLayout(Item.LAYOUT_LEFT);
                        textFields.addElement(textField);
                        this.append(textField);

                        // Prefills the field with the keyword stored for this plugin and the input
                        // box's keyword name.
                        String keyword =
                                PluginStore.getInstance().getKeyword(
                                plugin.
                                id,
                                inputBox.
                                getKeyword());

                        // A non-null value is inserted at the caret of the still-empty field;
                        // otherwise the field is set from the value directly.
                        if (keyword != null && keyword != "") {
                            textField.insert(keyword, textField.getCaretPosition());
                        } else {
                            textField.setString(keyword);
                        }

                        // Passes the field to the item state handler, which has an empty body in
                        // this class.
                        itemStateChanged(textField);

                        break;
                    }
                    case 104: { // link
                        MSUICustomLinkItem stringItem =
                                new MSUICustomLinkItem(null,
                                ((MSUILink) abstractComponent).
                                getText(),
                                StringItem.HYPERLINK,
                                abstractComponent, this);

                        // The click URL comes from getClickUrl, then from getClickUrlRef when the
                        // first is null, and is an empty string when both are null, so getActionId
                        // never receives null.
                        String clickUrl =
                                ((MSUILink) abstractComponent).getClickUrl();
                        // in case clickUrl is empty,
                        // try if clickUrlRef would contain it
                        if (clickUrl == null
                                && ((MSUILink) abstractComponent).
                                getClickUrlRef() != null) {
                            clickUrl =
                                    ((MSUILink) abstractComponent).
                                    getClickUrlRef();
                        }

                        if (clickUrl == null) {
                            clickUrl = "";
                        }

                        String actionId = C2AParser.getActionId(clickUrl);

                        // Action id 513 gets the secondary command, 257 and 3000 the open command,
                        // 769 the third command; any other id or null leaves the link with no item
                        // command.
                        if (actionId != null) {
                            if (actionId.equals("513")) {
                                stringItem.addCommand(secondaryLinkCommand);
                            } else if (actionId.equals("257")) {
                                stringItem.addCommand(openLinkCommand);
                            } else if (actionId.equals("769")) {
                                stringItem.addCommand(thirdLinkCommand);
                            } else if (actionId.equals("3000")) {
                                stringItem.addCommand(openLinkCommand);
                            }
                        }

                        stringItem.setItemCommandListener(this);
                        append(stringItem);
                        break;
                    }
                    case 108: { // search provider
                        // Focusable providers become interactive items; others are drawn once as a
                        // fixed image sized from the form.
                        boolean isFocusable =
                                abstractComponent.isFocusable();
                        if (isFocusable) {
                            SearchProviderItem sproviderImage = new SearchProviderItem(
                                    abstractComponent,
                                    this.getWidth(),
                                    this.getHeight(),
                                    plugin.id);
                            sproviderImage.setLayout(Item.LAYOUT_LEFT);
                            sproviderImage.setSizeInPercents(
                                    abstractComponent.getWidth(),
                                    abstractComponent.getHeight());

                            sproviderImage.setItemCommandListener(this);
                            sproviderImage.setCustomItemListener(this);
                            searchItems.addElement(sproviderImage);
                            this.append(sproviderImage);
                        } else {
                            // non-focusable providers are shown as a static image
                            double compHeightPercentage =
                                    (double) abstractComponent.getHeight()
                                    / (double) 100;
                            double compWidthPercentage =
                                    (double) abstractComponent.getWidth()
                                    / (double) 100;

                            // Width and height are percentages of the form size; for example, a
                            // height of 25 on a 200 pixel form gives 0.25 * 200 = 50 pixels.
                            double height = compHeightPercentage
                                    * (double) this.getHeight();
                            double width = compWidthPercentage
                                    * (double) this.getWidth();

                            abstractComponent.setParentSize((int) width,
                                    (int) height);
                            abstractComponent.updatePos();
                            int preferredHeight =
                                    abstractComponent.countPrefHeight();
                            // The image is never taller than its share of the form; with the
                            // example above, a preferred height of 80 is cut to 50.
                            if (preferredHeight > (int) height) {
                                preferredHeight = (int) height;
                            }

                            append(MSUIImage.createImage(abstractComponent,
                                    (int) width,
                                    preferredHeight));
                        }

                        break;
                    }
                    case 106: { // selection list
                        int index = 0;
                        MSUISelectionList selectionList =
                                (MSUISelectionList) abstractComponent;
                        MSUISelectionItem item;
                        ChoiceGroup choiceGroup = null;

                        int selectionCount = abstractComponent.getChildrenCount();

                        // Selection type 2 gives a popup, 1 an exclusive list and 3 a multiple
                        // choice list; choiceGroup stays null for any other type.
                        if (selectionList.getSelectionType() == 2) {
                            choiceGroup = new ChoiceGroup(selectionList.getLabel(),
                                    Choice.POPUP);

                        } else if (selectionList.getSelectionType() == 1) {

                            choiceGroup = new ChoiceGroup(selectionList.getLabel(),
                                    Choice.EXCLUSIVE);
                        } else if (selectionList.getSelectionType() == 3) {

                            choiceGroup = new ChoiceGroup(selectionList.getLabel(),
                                    Choice.MULTIPLE);

                        }

                        // The list component gets its choice group so both sides refer to the same
                        // selection state.
                        selectionLists.addElement(selectionList);
                        choiceGroups.addElement(choiceGroup);
                        selectionList.setList(choiceGroup);

                        while (index < selectionCount) {
                            item = (MSUISelectionItem) abstractComponent.getChildrenAt(index);
                            String lebal = item.getText();
                            // Entries with no text take the localized text named by the item's
                            // tag.
                            if (lebal == null || lebal.length() == 0) {
                                lebal = UiTexts.getInstance().getLocalized(item.getLocalizedtext_tag(), null);
                            }
                            choiceGroup.append(lebal, item.getImage());
                            index++;
                        }
                        // The component's default index is selected once all entries are appended.
                        choiceGroup.setSelectedIndex(selectionList.getDefault(), true);
                        this.append(choiceGroup);


                        break;
                    }
                    case 112: { // button

                        MSUIButton msimg = (MSUIButton) abstractComponent;
                        // The localized text for the tag takes precedence over the button's own
                        // label.
                        String label = (abstractComponent.getLocalizedtext_tag() != null)
                                ? UiTexts.getInstance().getLocalized(abstractComponent.getLocalizedtext_tag(), null)
                                : msimg.getLabel();

                        // Event type 101 makes an update link and 102 a go link that starts a
                        // search; any other event type appends nothing.
                        int eventType = msimg.getEventType();
                        if (eventType == 101) {
                            StringItem goNode = new StringItem("", label, StringItem.HYPERLINK);
                            goNode.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                            goNode.addCommand(updateCommand);
                            goNode.setItemCommandListener(this);
                            append(goNode);
                        } else if (eventType == 102) {
                            StringItem goNode = new StringItem("", label, StringItem.HYPERLINK);
                            // Alignment 2 centers the link and 1 right-aligns it; other values
                            // keep the default layout.
                            if (msimg.getAlignment() == 2) {
                                goNode.setLayout(Item.LAYOUT_2 | Item.LAYOUT_CENTER);
                            } else if (msimg.getAlignment() == 1) {
                                goNode.setLayout(Item.LAYOUT_2 | Item.LAYOUT_RIGHT);
                            }
                            goNode.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                            goNode.addCommand(goCommand);
                            goNode.setItemCommandListener(this);
                            // Pairs the go link with the item appended just before it, so this
                            // branch needs at least one item already in the form; on an empty form
                            // get(-1) throws.
                            FocusHandler image =
                                    new FocusHandler(goNode,
                                    get(size() - 1));
                            image.setLayout(Item.LAYOUT_2
                                    | Item.LAYOUT_NEWLINE_AFTER
                                    | Item.LAYOUT_NEWLINE_BEFORE);
                            append(image);

                            append(goNode);
                        }
                        break;
                    }
                    default: {
                        MSUILayoutHandler.buildForm(this, abstractComponent);
                        break;
                    }
                }
            }
        }

        /**
         * Copies every input box's field text into its component in view order and returns the
         * free-text value, or "" when no input box carries the search terms keyword.
         */
        private String readSearchTerms() {
            String searchKeyword = "";
            int searchTermsIndex = -1;
            int dViewComponentCount = plugin.searchView.getChildrenCount();

            // Emptied first so the cache holds only values from this pass.
            if (keywordCache != null) {
                keywordCache.removeAllElements();
            }
            Hashtable ktable = new Hashtable();

            for (int i = 0; i < dViewComponentCount; i++) {
                MSUIComponent abstractComponent = plugin.searchView.
                        getChildrenAt(i);
                // Each input box advances the index into textFields by one; with children [input,
                // link, input] the two boxes read textFields[0] and textFields[1].
                if (abstractComponent.getType() == 102) {
                    searchTermsIndex++;

                    MSUIInputBox searchTermsInputBox =
                            (MSUIInputBox) plugin.searchView.getChildrenAt(i);
                    TextField textField = (TextField) textFields.elementAt(
                            searchTermsIndex);

                    String fieldValue = textField.getString();


                    // For the free-text box, a keyword from the controller replaces the typed text
                    // both in the field and in the returned value.
                    if (searchTermsInputBox.getKeyword().equals(
                            SEARCH_TERMS)) {
                        String freetextAutoCompleteKeyword =
                                controller.activeIdleKeyword();
                        if (freetextAutoCompleteKeyword != null) {
                            textField.setString(freetextAutoCompleteKeyword);
                            fieldValue = freetextAutoCompleteKeyword;
                        }
                        searchTermsInputBox.setText(fieldValue);
                        // With several free-text boxes, the last one read wins.
                        searchKeyword = fieldValue;

                    } else {
                        searchTermsInputBox.setText(fieldValue);

                    }
                    if (keywordCache == null) {
                        keywordCache = new Vector();
                    }
                    keywordCache.addElement(fieldValue);
                    ktable.put(searchTermsInputBox.getKeyword(), fieldValue);

                }

            }

            // Example: a free-text box holding "pizza" and a second box holding "Oslo" leave the
            // cache as ["pizza", "Oslo"] and return "pizza".
            return searchKeyword;
        }

        public Vector getKeywordCache() {
            return keywordCache;
        }

        /**
         * Handles the form level commands.
         */
        public void commandAction(Command command, Displayable displayable) {
            if (command.equals(homeCommand)) {
                // Going home switches the controller to silent mode, shows the main view and then
                // checks for updates.
                controller.setSilentMode(true);
                controller.showMainView();
                controller.handleCheckUpdates(true, false);
            } else if (command.equals(searchCommand)) {
                handleAction();
            } else if (command.equals(aboutCommand)) {
                controller.showAbout();
                return;
            } else if (command.equals(helpCommand)) {
                controller.showInstructions(130);
            } else if (command.equals(changePluginCommand)) {

                // A plugin with no category is selected again under its own id.
                String category = this.plugin.category;
                if (category == null || category.length() == 0) {
                    category = this.plugin.id;
                }
                controller.startDefaultPluginSelection(category, pluginIndex, true);
            }

        }

        /**
         * Starts the search for each free-text input box: action 1002 passes the terms to the
         * controller, 1001 builds a search URL and opens it in the browser, and other actions do
         * nothing.
         */
        public void handleAction() {
            // Resets the query address and format to the plugin defaults before every search, so
            // changes from an earlier search do not carry over.
            plugin.queryAddress = plugin.getDefaultQueryAddress();
            plugin.queryFormat = plugin.getDefaultQueryFormat();
            for (int i = 0; i < plugin.searchView.getChildrenCount(); i++) {
                MSUIComponent searchView = plugin.searchView.getChildrenAt(i);
                if (searchView.getType() == 102) {
                    MSUIInputBox input = (MSUIInputBox) searchView;
                    if (input.getKeyword().equals(SEARCH_TERMS)) {
                        if (input.GetAction() == 1002) {
                            String searchKeyword = readSearchTerms();
                            controller.setSearchKeywordAndContinue(this,
                                    searchKeyword);
                        } else if (input.GetAction() == 1001) {
                            String url =
                                    new Search(null, plugin).buildUrl(
                                    readSearchTerms(), 0, 1);
                            controller.openInBrowser(url);
                        }

                    }
                }
            }
        }

        /**
         * Handles item commands from the go, update and link items; link commands assume the item
         * is an MSUICustomLinkItem and pass the action codes 4, 0 or 3 to its component.
         */
        public void commandAction(Command command, Item item) {
            if (command.equals(goCommand)) {
                this.handleAction();
            } else if (command.equals(updateCommand)) {
                controller.setSilentMode(true);
                controller.handleCheckUpdates(true, false);

                controller.showMainView();
            } else if (command.equals(secondaryLinkCommand)) {
                ((MSUICustomLinkItem) item).getMSUIComponent().doAction(
                        controller, 4);
            } else if (command.equals(openLinkCommand)) {
                ((MSUICustomLinkItem) item).getMSUIComponent().doAction(
                        controller, 0);
            } else if (command.equals(thirdLinkCommand)) {
                ((MSUICustomLinkItem) item).getMSUIComponent().doAction(
                        controller, 3);
            }
        }

        /**
         * Empty, so the call made from initialize for each new text field has no effect.
         */
        public void itemStateChanged(Item item) {
        }

        public MSPlugin getPlugin() {
            return plugin;
        }

        public void keyPressEvent(int keyCode, Item item) {
        }

        /**
         * Writes one UTF string per text field and one boolean per entry of each choice group, in
         * form item order, as a single record.
         */
        public void saveState() {
            // Deleting the store first leaves only the record written below, which restoreState
            // reads as element 0.
            removeSavedState();
            RmsHandler rms = new RmsHandler();
            StreamWriter stream = new StreamWriter();
            try {
                DataOutputStream writer = stream.getWriter();

                for (int i = 0; i < this.size(); i++) {
                    if (this.get(i) instanceof TextField) {
                        writer.writeUTF(((TextField) this.get(i)).getString());
                    } else if (this.get(i) instanceof ChoiceGroup) {
                        // The flag array is sized to the group so every entry, selected or not, is
                        // written.
                        boolean values[] =
                                new boolean[((ChoiceGroup) this.get(i)).size()];
                        ((ChoiceGroup) this.get(i)).getSelectedFlags(values);

                        for (int j = 0; j < values.length; j++) {
                            System.out.println("write " + j + " " + values[j]);
                            writer.writeBoolean(values[j]);
                        }
                    }

                }
                // Any failure while writing is printed and the stream is still closed in the
                // finally block.
                rms.addRecord(RMS_SEARCH_FORM_STATE_NAME,
                        stream.getBytes(), true);



            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                stream.close();
            }
        }

        /**
         * Reads the record back in the same item order as saveState wrote it, so it fits only a
         * form with the same text fields and choice groups in the same order.
         */
        public void restoreState() {
            RmsHandler rms = new RmsHandler();
            Vector records =
                    rms.getAllRecordsOrdered(RMS_SEARCH_FORM_STATE_NAME);

            // Returns without changes when there is no saved record.
            if (records == null) {
                return;
            }


            StreamReader stream = new StreamReader();
            try {
                DataInputStream reader =
                        stream.getReader((byte[]) records.elementAt(0));

                for (int i = 0; i < this.size(); i++) {
                    if (this.get(i) instanceof TextField) {
                        ((TextField) this.get(i)).setString(reader.readUTF());
                    } else if (this.get(i) instanceof ChoiceGroup) {


                        // Reads exactly as many flags as the group has entries, matching how
                        // saveState wrote them.
                        boolean values[] =
                                new boolean[((ChoiceGroup) this.get(i)).size()];
                        for (int j = 0; j < values.length; j++) {
                            values[j] = reader.readBoolean();
                            System.out.println("read " + j + " " + values[j]);
                        }
                        ((ChoiceGroup) this.get(i)).setSelectedFlags(values);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                stream.close();
            }
        }

        /**
         * Deletes the whole record store if it exists; static, so other code can clear saved form
         * state without a form instance.
         */
        public static void removeSavedState() {
            if (RmsHandler.doesRecordStoreExists(RMS_SEARCH_FORM_STATE_NAME)) {
                RmsHandler rms = new RmsHandler();
                rms.deleteRecordStore(RMS_SEARCH_FORM_STATE_NAME);
            }
        }
    }
