/*
 * Displays plugin search results on a custom canvas list, either as a list of selectable results
 * (SHOW_LISTED) or one result at a time with its own commands (SHOW_DETAILED). Each Result passed
 * to newResult is turned into an MSUIComponent tree from the plugin's layout templates, then into
 * SearchProviderItems in the list. done() ends a page: it adds paging links, the title indicator
 * and starts the ImageChain, which a listed view shares with the detailed view it opens. Commands
 * and left/right keys either page through the SearchManager via the Controller or step through
 * results via the parent ResultEnumeration. The static pendingCommands vector holds the detailed
 * view's soft commands, and saveState/restoreState persist the list to RMS record stores.
 */
package com.nokia.mid.appl.search.ui.views;

import com.nokia.mid.appl.search.Controller;
import com.nokia.mid.appl.search.CustomItemListener;
import com.nokia.mid.appl.search.ResultEnumeration;
import com.nokia.mid.appl.search.SearchMIDlet;
import com.nokia.mid.appl.search.c2a.C2AParser;
import com.nokia.mid.appl.search.cm.ImageChain;
import com.nokia.mid.appl.search.cm.Log;
import com.nokia.mid.appl.search.cm.Phone;
import com.nokia.mid.appl.search.plugins.MSPlugin;
import com.nokia.mid.appl.search.plugins.Result;
import com.nokia.mid.appl.search.plugins.SearchManager;
import com.nokia.mid.appl.search.ui.BaseCustomItem;
import com.nokia.mid.appl.search.ui.MSUIComponent;
import com.nokia.mid.appl.search.ui.MSUICustomLinkItem;
import com.nokia.mid.appl.search.ui.MSUIImage;
import com.nokia.mid.appl.search.ui.MSUIImageItem;
import com.nokia.mid.appl.search.ui.MSUILayoutHandler;
import com.nokia.mid.appl.search.ui.MSUILink;
import com.nokia.mid.appl.search.ui.MSUIScrollIndicator;
import com.nokia.mid.appl.search.ui.SearchProviderItem;
import com.nokia.mid.appl.search.ui.list.CustomList;
import com.nokia.mid.appl.search.util.RmsHandler;
import com.nokia.mid.appl.search.util.StreamReader;
import com.nokia.mid.appl.search.util.StreamWriter;
import com.nokia.mid.appl.search.util.UiTexts;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

/**
 * Acts as a ResultEnumeration so a detailed view can ask the listed view it came from for the
 * neighbouring result, moving that list's focus as it goes.
 */
public class ResultView extends CustomList implements CommandListener, CustomItemListener, ResultEnumeration {

    public static final int SHOW_DETAILED = 1;
    public static final int SHOW_LISTED = 2;
    /**
     * Fixed at construction; selects the plugin template (resultView or singleResult) and most
     * branches below.
     */
    private final int howToShow;
    private Controller controller;
    /**
     * Commands are compared with equals, which for MIDP Command is object identity, so commands
     * that share a label (for example backCommand and followUpCommand, or the four using text 115)
     * are still told apart.
     */
    private final static Command itemSelectCommand = new Command(UiTexts.getInstance().getLocalized(115, null), Command.ITEM, 0);
    private final static Command imageOpenCommand = new Command(UiTexts.getInstance().getLocalized(122, null), Command.ITEM, 0);
    private final static Command detailsCommand = new Command(UiTexts.getInstance().getLocalized(119, null), Command.ITEM, 3);
    private final static Command backCommand = new Command(UiTexts.getInstance().getLocalized(110, null), Command.ITEM, 0);
    private final static Command previousCommand = new Command(UiTexts.getInstance().getLocalized(108, null), Command.ITEM, 0);
    private final static Command linkOpenCommand = new Command(UiTexts.getInstance().getLocalized(116, null), Command.ITEM, 3);
    private final static Command shareCommand = new Command(UiTexts.getInstance().getLocalized(123, null), Command.ITEM, 3);
    private final static Command callCommand = new Command(UiTexts.getInstance().getLocalized(109, null), Command.ITEM, 3);
    private final static Command followUpCommand = new Command(UiTexts.getInstance().getLocalized(110, null), Command.ITEM, 3);
    private final static Command selectResultCommand = new Command(UiTexts.getInstance().getLocalized(115, null), Command.OK, 0);
    private final static Command exitCommand = new Command(UiTexts.getInstance().getLocalized(142, null), Command.BACK, 1);
    private final static Command nextPageLinkCommand = new Command(UiTexts.getInstance().getLocalized(115, null), Command.OK, 1);
    private final static Command previousPageLinkCommand = new Command(UiTexts.getInstance().getLocalized(115, null), Command.OK, 1);
    private final static Command nextPageCommand = new Command(UiTexts.getInstance().getLocalized(113, null), Command.ITEM, 1);
    private final static Command previousPageCommand = new Command(UiTexts.getInstance().getLocalized(118, null), Command.ITEM, 1);
    private final static Command helpCommand = new Command(UiTexts.getInstance().getLocalized(146, null), Command.HELP, 1);
    private final static Command previousResultCommand = new Command(UiTexts.getInstance().getLocalized(117, null), Command.ITEM, 2);
    private final static Command nextResultCommand = new Command(UiTexts.getInstance().getLocalized(114, null), Command.ITEM, 1);
    /**
     * Results in arrival order; its indexes are used for logging, for the saved focus and for
     * mapping list items back to results.
     */
    private Vector resultList;
    /**
     * Grows with every result and is cleared only by reset, so buildProviderItems revisits the
     * items of all earlier results as well.
     */
    private Vector providerItems;
    private MSPlugin plugin;
    private String defaultLayout;
    private MSUIComponent viewComponent;
    private SearchManager searchManager;
    private MSUILayoutHandler layoutHandler;
    private ResultEnumeration parentEnumeration;
    private ImageChain imageChain;
    /**
     * Set by restoreState from the saved focused result; null until then.
     */
    private Result currentResult = null;
    //Set when done() has been called
    boolean doneCalled = false;
    /**
     * Static, so the update check in done() runs once per class load, or again after restoreState
     * reads back false.
     */
    private static boolean silentModeEnabled = false;
    /**
     * Static flag set by a detailed view that asked for the previous page; the next done() of any
     * ResultView consumes it by moving focus to the last result.
     */
    private static boolean pendingScrollBack = false;
    /**
     * Index of the last Result given to newResult (or restored); compared against
     * firstPageStartIndex and the total to hide title arrows and stop left/right stepping.
     */
    int currentResultIndex = 0;
    /**
     * Static and shared by all ResultView instances; newResult clears and refills it,
     * collectLinkActions and addLinkCommands add to it, and updateScrollThumb turns it into the
     * detailed view's soft commands.
     */
    static Vector pendingCommands = new Vector();
    public static final String RESULTVIEW_STATE_STORE = "resultview_state";
    public static final String DETAILED_RESULTVIEW_STATE_STORE = "detailed_resultview_state";

    /**
     * Passes a null chain, so this view creates and owns its own ImageChain.
     */
    public ResultView(Controller controller, int howToShow, SearchManager searchManager) {
        this(controller, howToShow, searchManager, null);
    }

    /**
     * initView must run after controller and howToShow are assigned, since it reads both; the
     * layout handler is given the same image chain so images built into components load through
     * it.
     */
    public ResultView(Controller controller, int howToShow, SearchManager searchManager, ImageChain imageChain) {
        super(UiTexts.getInstance().getLocalized(136, null));
        //Focused item is centered in listed view only
        centerFocusedItem = howToShow == SHOW_LISTED;
        this.searchManager = searchManager;
        this.controller = controller;
        this.howToShow = howToShow;
        initView();
        //if imagechain is given, add this as a listener. Otherwise create new chain
        if (imageChain == null) {
            imageChain = new ImageChain(this);
        } else {
            imageChain.addListener(this);
        }
        this.imageChain = imageChain;
        layoutHandler = new MSUILayoutHandler(controller.getPlugin());
        layoutHandler.setImageChain(imageChain);
    }

    public SearchManager getSearchManager() {
        return searchManager;
    }

    protected void paint(Graphics g) {
        super.paint(g);
    }

    /**
     * The parent is consulted by keyPressEvent for previous/next results and decides, on exit,
     * whether to scroll a parent list back.
     */
    public void setResultEnumeration(ResultEnumeration enumeration) {
        parentEnumeration = enumeration;
    }

    /**
     * Returns null when the controller has no plugin loaded.
     */
    public String getPluginId() {
        if (controller.getPlugin() == null) {
            return null;
        }
        return controller.getPlugin().id;
    }

    /**
     * Picks the plugin template for the current mode and copies its look onto the list; a color
     * value of -69 leaves the list's own color unchanged.
     */
    private void initView() {
        resultList = new Vector();
        providerItems = new Vector();
        addCommand(exitCommand, false);
        addCommand(helpCommand, false);
        setCommandListener(this);
        plugin = controller.getPlugin();
        viewComponent = howToShow == SHOW_LISTED ? plugin.resultView : plugin.singleResult;
        defaultLayout = viewComponent.getLayout();
        if (viewComponent.getBackGroundColor() != -69) {
            setBackgroundColor(viewComponent.getBackGroundColor());
        }
        if (viewComponent.getViewBackgroundImage() != null) {
            setBackgroundImage(viewComponent.getViewBackgroundImage());
        }
        if (viewComponent.getScrollbarColor() != -69) {
            setScrollbarColor(viewComponent.getScrollbarColor());
        }
        if (viewComponent.getScrollbarImage() != null) {
            setScrollbarImageName(viewComponent.getScrollbarImage());
        }
        if (viewComponent.getPageTitle() != null) {
            setTitle(viewComponent.getPageTitle());
        }
        viewComponent.getTitleComponent();
    }

    /**
     * Keeps the image chain running; only reset(true) clears it.
     */
    public void reset() {
        reset(false);
    }

    /**
     * Reset ResultView.
     *
     * @param fullReset True if the image chain is reset as well.
     */
    public void reset(boolean fullReset) {
        // Clears the list items, provider items, results and the layout handler's item cache;
        // doneCalled, currentResultIndex and pendingCommands are left as they are.
        if (fullReset && imageChain != null) {
            imageChain.resetChain();
        }
        deleteAll();
        providerItems.removeAllElements();
        resultList.removeAllElements();
        if (layoutHandler != null) {
            layoutHandler.getItems().removeAllElements();
        }
        System.gc();
    }

    /**
     * Getter method for next Result object.
     *
     * @return Next available result or null.
     */
    public Result getNextResult() {
        // Only works in listed mode: moves focus to the next focusable item and, if it is a
        // SearchProviderItem, takes its Result. A result not visible in details is skipped by
        // recursing forward; if nothing follows, the skipped result's detail index decides: with
        // total 20 and detail index 10 it returns null so the caller loads the next page, with
        // total 10 it steps back with getPreviousResult.
        Result retResult = null;
        if (howToShow == SHOW_LISTED && hasNextResult()) {
            int focusIndex = getFocusedIndex() + 1;
            int realindex = getNextFocusableItem(focusIndex, true);
            BaseCustomItem item = get(realindex);
            if (item instanceof SearchProviderItem) {
                retResult = ((SearchProviderItem) item).getResult();
                setFocusedIndex(focusIndex, true);
            }
        }
        if (retResult == null || retResult.isVisibleInDetails()) {
            return retResult;
        }
        Result nextResult = getNextResult();
        if (nextResult != null) {
            return nextResult;
        } else if (nextResult == null) {
            if (searchManager.getTotalResultsAvailable() > retResult.getDetailIndex()) {
                return null;
            } else {
                return getPreviousResult();
            }
        }

        return null;
    }

    /**
     * Getter method for previous Result object.
     *
     * @return Previous available result or null.
     */
    public Result getPreviousResult() {
        // Mirror of getNextResult that moves focus backwards; when a hidden result has nothing
        // before it on the first page, it turns around and returns the next visible result.
        Result retResult = null;
        if (howToShow == SHOW_LISTED && hasPreviousResult()) {
            int focusIndex = getFocusedIndex() - 1;
            int realindex = getNextFocusableItem(focusIndex, false);
            BaseCustomItem item = get(realindex);
            if (item instanceof SearchProviderItem) {
                retResult = ((SearchProviderItem) item).getResult();
                setFocusedIndex(focusIndex, true);
            }
        }
        if (retResult == null || retResult.isVisibleInDetails()) {
            return retResult;
        }
        Result previousResult = getPreviousResult();
        if (previousResult != null) {
            return previousResult;
        } else if (previousResult == null && searchManager.isFirstPage()) {
            return getNextResult();
        }
        return null;
    }

    /**
     * Checker method for next Result object.
     *
     * @return True if next Result object is available
     */
    public boolean hasNextResult() {
        // Counts a hit when the next focusable index found from the item after the focus is not
        // before the current focus; detailed views always answer false.
        boolean hasNext = false;
        if (howToShow == SHOW_LISTED) {
            //check next focusable
            int focusIndex = getFocusedIndex();
            int realNextIndex = getNextFocusableItem(focusIndex + 1, true);
            hasNext = realNextIndex >= focusIndex ? true : false;
        }
        return hasNext;
    }

    /**
     * Checker method for previous Result object.
     *
     * @return True if Previous Result object is available
     */
    public boolean hasPreviousResult() {
        // Same test backwards: a found index at or before the current focus counts as a previous
        // result.
        boolean hasPrevious = false;
        if (howToShow == SHOW_LISTED) {
            //check next focusable
            int focusIndex = getFocusedIndex();
            int realNextIndex = getNextFocusableItem(focusIndex - 1, false);
            hasPrevious = realNextIndex <= focusIndex ? true : false;
        }
        return hasPrevious;
    }

    /**
     * Builds the title indicator text: "label (first-last/total)" in listed mode and "label
     * (first/total)" in detailed mode, using the first and last known detail indexes. An unknown
     * total (-1) is replaced by the last index, so results 11..20 with an unknown total read
     * "(11-20/20)". A title ref not starting with SYSTEM_RESULTS_INFO is shown literally instead.
     */
    private String buildTitleText() {
        if (viewComponent.getTitleComponent() == null) {
            return null;
        }
        int availableResults = -1;
        String resultsInfo = null;
        if (searchManager != null) {
            resultsInfo = UiTexts.getInstance().getLocalized(136, null);
            if (resultList != null && resultList.size() > 0) {
                int first = findDetailIndex(true);
                int last = findDetailIndex(false);
                availableResults = searchManager.getTotalResultsAvailable();
                if (availableResults == -1) {
                    availableResults = last;
                }
                if (howToShow == SHOW_LISTED) {
                    resultsInfo = resultsInfo + " (" + first + "-" + last + "/" + availableResults + ")";
                } else {
                    resultsInfo = resultsInfo + " (" + first + "/" + availableResults + ")";
                }
            }
        }
        if (viewComponent.getTitleComponent().getResultRef() != null) {
            if (viewComponent.getTitleComponent().getResultRef().startsWith(MSUIScrollIndicator.SYSTEM_RESULTS_INFO)) {
                return resultsInfo;
            } else {
                return viewComponent.getTitleComponent().getResultRef();
            }
        }
        return null;
    }

    /**
     * Scans resultList from the front or the back and returns the first detail index that is not
     * -1; returns -1 when the list is empty or no result has one.
     */
    private int findDetailIndex(boolean fromStart) {
        int detailIndex = -1;
        if (fromStart) {
            for (int i = 0; i < resultList.size(); i++) {
                detailIndex = ((Result) resultList.elementAt(i)).getDetailIndex();
                if (detailIndex != -1) {
                    break;
                }
            }
        } else {
            for (int i = resultList.size() - 1; i >= 0; i--) {
                detailIndex = ((Result) resultList.elementAt(i)).getDetailIndex();
                if (detailIndex != -1) {
                    break;
                }
            }
        }
        return detailIndex;
    }

    /**
     * Each call starts a fresh pendingCommands set. In detailed mode the previous-result command
     * is offered unless this is the first index of the result range, and the next-result command
     * unless the index has reached the total; for example with start index 1 and 25 results, index
     * 1 gets only "next" and index 25 only "previous".
     */
    public void newResult(Result result) {
        pendingCommands.removeAllElements();
        if (howToShow == SHOW_DETAILED) {
            if (result.getIndex() != searchManager.firstPageStartIndex()) {
                pendingCommands.addElement(previousResultCommand);
            }
            if (result.getIndex() < searchManager.getTotalResultsAvailable()) {
                pendingCommands.addElement(nextResultCommand);
            }
        }
        // The index is recorded before buildComponent so that append and the title indicator hide
        // arrows for this result.
        resultList.addElement(result);
        currentResultIndex = result.getIndex();
        buildComponent(result);
        if (howToShow == SHOW_DETAILED) {
            int index = 0;
            int availableResults = 0;
            if (searchManager != null) {
                index = searchManager.getResultsReturned();
                availableResults = searchManager.getTotalResultsAvailable();
                searchManager.firstPageStartIndex();
            }
            // An unknown total (-1) falls back to the count returned so far for the "(n/total)"
            // text.
            if (availableResults == -1) {
                availableResults = index;
            }
            String resultsInfo = "";
            if (viewComponent.getTitleComponent() != null && viewComponent.getTitleComponent().getResultRef() != null) {
                if (viewComponent.getTitleComponent().getResultRef().startsWith(MSUIScrollIndicator.SYSTEM_RESULTS_INFO)) {
                    resultsInfo = UiTexts.getInstance().getLocalized(135, null) + " (" + result.getDetailIndex() + "/" + availableResults + ")";
                } else {
                    resultsInfo = viewComponent.getTitleComponent().getResultRef();
                }
            }
            // Replaces or inserts the title at position 0, then syncs soft commands with the
            // pending set built above and by collectLinkActions.
            insertTitleIndicator(resultsInfo, false);
            updateScrollThumb();
        }
        repaintList();
    }

    /**
     * Syncs the view's soft commands with the focused item in detailed mode: adds each pending
     * command other than the item's default, adds the default, then removes any command that is
     * neither pending nor the default. Nothing changes when the focused item has no default
     * command.
     */
    private void updateScrollThumb() {
        BaseCustomItem item = get(getFocusedIndex());
        for (int i = 0; i < pendingCommands.size(); i++) {
            if (item != null && item.getDefaultCommand() != null && !item.getDefaultCommand().equals((Command) pendingCommands.elementAt(i))) {
                addCommand((Command) pendingCommands.elementAt(i), true);
            }
        }
        if (item != null && item.getDefaultCommand() != null) {
            addCommand(item.getDefaultCommand(), true);
        }
        for (int i = 0; i < commands.size(); i++) {
            boolean isIn = pendingCommands.contains((Command) commands.elementAt(i));
            if (!isIn && item != null && item.getDefaultCommand() != null && !item.getDefaultCommand().equals((Command) commands.elementAt(i))) {
                removeCommand((Command) commands.elementAt(i));
            }
        }
    }

    /**
     * Listed views keep the base list behaviour; detailed views rebuild commands from
     * pendingCommands.
     */
    protected final void updateCommands() {
        if (howToShow == SHOW_LISTED) {
            super.updateCommands();
            return;
        }
        updateScrollThumb();
    }

    /**
     * Builds a new scroll-indicator title from the template and places it at item 0, replacing an
     * existing indicator there. The left arrow is hidden at the first index, on a listed first
     * page, or on a detailed first page starting at detail index 1. The right arrow is hidden at
     * the last index: total when indexes start at 1, total-1 when they start at 0 (total 30, start
     * 0, current 29 hides it).
     */
    private void insertTitleIndicator(String resultsInfo, boolean setViewPort) {
        if (viewComponent.getTitleComponent() == null) {
            return;
        }
        if (resultsInfo == null) {
            return;
        }
        MSUIScrollIndicator titleComponent = MSUILayoutHandler.createTitleComponent(viewComponent.getTitleComponent(), this);
        titleComponent.setTitle(resultsInfo);
        int realAvailableIndex = 1;
        if (searchManager != null) {
            realAvailableIndex = searchManager.firstPageStartIndex();
            if (howToShow == SHOW_LISTED
                    && searchManager.isFirstPage()) {
                titleComponent.setHideLeftArrow(true);
            }
        }
        if (currentResultIndex == realAvailableIndex) {
            titleComponent.setHideLeftArrow(true);
        }
        if (howToShow == SHOW_DETAILED) {
            if (searchManager.isFirstPage()) {
                int first = findDetailIndex(true);
                if (first == 1) {
                    titleComponent.setHideLeftArrow(true);
                }
            }
        }
        if ((searchManager.getTotalResultsAvailable() <= currentResultIndex && searchManager.firstPageStartIndex() == 1) || (searchManager.getTotalResultsAvailable() - 1 <= currentResultIndex && searchManager.firstPageStartIndex() == 0)) {
            titleComponent.setHideRightArrow(true);
        }
        if (get(0) instanceof MSUIScrollIndicator) {
            set(0, titleComponent, setViewPort);
        } else {
            insert(0, titleComponent, setViewPort);
        }
    }

    /**
     * Method which is called when plugin parsing is ready.
     *
     * @param setMoreLink True if more link is visible
     */
    public void done(boolean setMoreLink, boolean forceSetFocused) {
        if (!imageChain.isRunning()) {
            imageChain.setStartAtBeginning(forceSetFocused);
            if (imageChain.getStarter() == null) {
                imageChain.startChain(this);
            }
        }
        // The next-page link is appended after the results, so it sits at the end of the list
        // together with a matching menu command.
        if (setMoreLink && howToShow == SHOW_LISTED && viewComponent.getNextPageLink() != null) {
            MSUICustomLinkItem nextPageLink = new MSUICustomLinkItem("", viewComponent.getNextPageLink().getResultRef(), 0, viewComponent.getNextPageLink(), this);
            nextPageLink.addCommand(nextPageLinkCommand);
            append(nextPageLink);
            addCommand(nextPageCommand);
        }
        // A previous-page link is added only past the first page and is appended after the
        // next-page link.
        if (searchManager != null && !searchManager.isFirstPage() && howToShow == SHOW_LISTED && viewComponent.getPreviousPageLink() != null) {
            MSUICustomLinkItem prefousPageLink = new MSUICustomLinkItem("", viewComponent.getPreviousPageLink().getResultRef(), 0, viewComponent.getPreviousPageLink(), this);
            prefousPageLink.addCommand(previousPageLinkCommand);
            append(prefousPageLink);
            addCommand(previousPageCommand);
        }
        doneCalled = true;
        insertTitleIndicator(buildTitleText(), false);
        if (!silentModeEnabled) {
            silentModeEnabled = true;
            controller.setSilentMode(true);
            controller.handleCheckUpdates(false, true);
        }
        // Set when a detailed view stepped left past the loaded results; focus walks back from the
        // end past trailing non-result items such as the page links.
        if (pendingScrollBack) {
            pendingScrollBack = false;
            int lastIndex = getItemCount() - 1;
            while (!(get(lastIndex) instanceof SearchProviderItem)) {
                lastIndex--;
                setFocusedIndex(getNextFocusableItem(lastIndex, false), false);
            }
        }
        // Listed views jump to the focused item; detailed views always start at the top.
        if (howToShow == SHOW_LISTED) {
            scrollToFocusedInstantly();
        } else {
            scrollTo(0, false);
        }
    }

    public void setCurrentResult(Result currentResult) {
        this.currentResult = currentResult;
    }

    /**
     * Returns the result set by setCurrentResult, or null if none is set.
     *
     * @return Result
     */
    public Result getCurrentResult() {
        return currentResult;
    }

    /**
     * Create a new MSUIComponent based on MSUIComponentTemplate for layout
     * definition and fill it with data from pluginResult.
     *
     * @param result Result to be parsed into MSUIComponent.
     */
    public void buildComponent(Result result) {
        Hashtable pluginResult = result.pluginResult;
        MSUIComponent component = new MSUIComponent(101);
        String layoutName = (String) pluginResult.get("nsp:itemExt@type");
        if (layoutName == null) {
            layoutName = defaultLayout;
        }
        component.setLayout(layoutName);
        MSUIComponent layoutComponent = getLayoutComponent(layoutName, viewComponent);
        if (layoutComponent == null) {
            layoutComponent = getLayoutComponent(defaultLayout, viewComponent);
        }
        if (layoutComponent != null) {
            buildComponentTree(layoutComponent, component, pluginResult);
        }
        if (howToShow == SHOW_DETAILED) {
            collectLinkActions(component);
        }
        buildProviderItems(component, result);
    }

    /**
     * Collect commands for successive items.
     *
     * @param component Component to be added
     */
    private void collectLinkActions(MSUIComponent component) {
        int childrenCount;
        MSUIComponent child;
        boolean temp1 = MSUILayoutHandler.isComponent(component, 104);
        if (temp1) {
            childrenCount = component.getChildrenCount();
            // A negative child count is treated as no children.
            if (childrenCount < 0) {
                childrenCount = 0;
            }
            for (int i = 0; i < childrenCount; i++) {
                child = component.getChildrenAt(i);
                if (child.getType() == 104) {
                    String linkAction = ((MSUILink) child).getClickUrl();
                    addLinkCommands(linkAction, null, SHOW_DETAILED, (MSUILink) child);
                } else if (child.getType() == 109 && child.getLayout().equals(component.getLayout())) {

                    for (int j = 0; j < child.getChildrenCount(); j++) {
                        if (child.getChildrenAt(j).getType() == 104) {
                            String linkAction = ((MSUILink) child.getChildrenAt(j)).getClickUrl();
                            addLinkCommands(linkAction, null, SHOW_DETAILED, (MSUILink) child.getChildrenAt(j));
                        }
                    }
                }
            }

        }
        boolean temp2 = MSUILayoutHandler.isComponent(component, 101);
        if (temp2) {
            pendingCommands.addElement(detailsCommand);
            pendingCommands.addElement(shareCommand);
        }
        //Check media collection
        boolean temp3 = false;
        if (!temp2) {
            temp3 = MSUILayoutHandler.isComponent(component, 105);
        }
        if (temp3) {
            pendingCommands.addElement(detailsCommand);
            pendingCommands.addElement(shareCommand);
        }
    }

    /**
     * Get a layout component from view document based on requested layout name
     *
     * @param layoutName Name of the layout (item, company ...)
     * @return MSUIComponent template.
     */
    public MSUIComponent getLayoutComponent(String layoutName, MSUIComponent component) {
        MSUIComponent result = null;
        int childrenCount = component.getChildrenCount();
        for (int i = 0; i < childrenCount; i++) {
            MSUIComponent child = component.getChildrenAt(i);
            if (child.getLayout().equals(layoutName)) {
                if (result == null) {
                    result = new MSUIComponent(109);
                }
                result.setLayout(layoutName);
                result.addChild(child);
            }
        }
        if (result == null) {
            for (int i = 0; i < childrenCount; i++) {
                result = getLayoutComponent(layoutName, component.getChildrenAt(i));
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Append a Item to the mainscreen.
     *
     * @param item To be appended
     */
    public void append(BaseCustomItem item) {
        if (item instanceof MSUIScrollIndicator) {
            int realAvailableIndex = 1;
            if (searchManager != null) {
                realAvailableIndex = searchManager.firstPageStartIndex();
            }
            if (currentResultIndex == realAvailableIndex) {
                ((MSUIScrollIndicator) item).setHideLeftArrow(true);
            }
            if ((searchManager.getTotalResultsAvailable() <= currentResultIndex && searchManager.firstPageStartIndex() == 1) || (searchManager.getTotalResultsAvailable() - 1 <= currentResultIndex && searchManager.firstPageStartIndex() == 0)) {
                ((MSUIScrollIndicator) item).setHideRightArrow(true);
            }
        }
        super.append(item);
        addItemCommands(item);
        if (howToShow == SHOW_DETAILED) {
            setItemDefaultCommand((Item) item);
        }
    }

    /**
     * Build Provider items in order to support selectable items. Items are
     * selectable only in Listed View.
     */
    private void buildProviderItems(MSUIComponent component, Result result) {
        synchronized (this) {
            MSUILayoutHandler handler = new MSUILayoutHandler(plugin);
            Vector items = handler.buildServiceproviderItem(component, this, howToShow);
            for (int i = 0; i < items.size(); i++) {
                SearchProviderItem item = (SearchProviderItem) items.elementAt(i);
                item.setResult(result);
                providerItems.addElement(item);
            }

            for (int i = 0; i < providerItems.size(); i++) {
                SearchProviderItem item = (SearchProviderItem) providerItems.elementAt(i);
                ((SearchProviderItem) providerItems.elementAt(i)).setCustomItemListener(this);
                if (howToShow == SHOW_LISTED) {
                    ((SearchProviderItem) providerItems.elementAt(i)).setDefaultCommand(selectResultCommand);
                } else if (MSUILayoutHandler.isComponent(item.getMSUIComponent(), 104)) {
                    ((SearchProviderItem) providerItems.elementAt(i)).setDefaultCommand(itemSelectCommand);
                    int childrenCount = item.getMSUIComponent().getChildrenCount();
                    //Check if children contains image link
                    for (int j = 0; j < childrenCount; j++) {
                        boolean addAction = false;
                        MSUIComponent child = item.getMSUIComponent().getChildrenAt(j);
                        int count = child.getChildrenCount();
                        if (count > 0) {
                            for (int k = 0; k < count; k++) {
                                if (child.getChildrenAt(k).getType() == 104) {
                                    String linkType = ((MSUILink) child.getChildrenAt(k)).getLinkType();
                                    if (linkType != null && linkType.equals(MSUILink.LINK_TYPE_IMAGE)) {
                                        ((SearchProviderItem) providerItems.elementAt(i)).addCommand(itemSelectCommand);
                                        ((SearchProviderItem) providerItems.elementAt(i)).addCommand(detailsCommand);
                                        addAction = true;
                                        break;
                                    }
                                }

                            }
                            if (addAction) {
                                break;
                            }
                        }
                        // Reached only when no grandchild image link stopped the scan; a direct
                        // image link child adds just itemSelect.
                        if (child.getType() == 104) {
                            if (((MSUILink) child).getLinkType().equals(MSUILink.LINK_TYPE_IMAGE)) {
                                ((SearchProviderItem) providerItems.elementAt(i)).addCommand(itemSelectCommand);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Map specific command to proper action code.
     *
     * @param tmp Command to be mapped.
     * @return Action code for specific command.
     */
    private static int commandToActionCode(Command tmp) {
        int actionCode = -1;
        if (tmp.equals(linkOpenCommand) || tmp.equals(itemSelectCommand)) {
            actionCode = 0;
        } else if (tmp.equals(previousCommand) || tmp.equals(callCommand)) {
            actionCode = 3;
        } else if (tmp.equals(imageOpenCommand) || tmp.equals(shareCommand)) {
            actionCode = 1;
        } else if (tmp.equals(backCommand) || tmp.equals(followUpCommand)) {
            actionCode = 4;
        } else if (tmp.equals(detailsCommand)) {
            actionCode = 2;
        }
        return actionCode;
    }

    /**
     * Build a MSUIComponent tree based on layout component. Data is
     * retrieved from pluginResult hashtable which is based maps from plugin.
     *
     * @param layoutComponent Layout which is used in building the component
     * tree.
     * @param component Component in which build is done.
     * @param pluginResult Data which can be added to MSUIComponent tree.
     */
    private void buildComponentTree(MSUIComponent layoutComponent, MSUIComponent component, Hashtable pluginResult) {
        layoutHandler.buildMSUIComponent(layoutComponent, component, pluginResult, layoutComponent.getLayout());
    }

    /**
     * Called to inform listener that there might be changes in MSUIImage
     * components.
     *
     */
    public void refreshItems(boolean forceRepaint) {
        if (howToShow != SHOW_DETAILED) {
            repaintList();
        }
        if (howToShow == SHOW_DETAILED) {
            for (int i = 0; i < size(); i++) {
                if (get(i) instanceof MSUIImageItem) {
                    MSUIImageItem iItem = (MSUIImageItem) get(i);
                    MSUIImage image = (MSUIImage) iItem.getMSUIComponent();
                    Image img = image.getImage();
                    String ref = image.getResultRefValue();
                    imageChain.getImage(ref, image);
                    iItem.setMyComponent(image);
                    img = image.getImage();
                    if (img != null) {
                        if (!img.equals(iItem.getImage())) {
                            iItem.setImage(img, forceRepaint);
                            iItem.setAlignment(iItem.getAlignment());
                            set(i, iItem, true);
                            repaintList();
                        }
                    }
                }
            }
        }
    }

    /**
     * Changes the view mode from Listed View to Detailed View. Caller parameter
     * indicates if first or last item in Listed View is used to start details.
     *
     * @param firstItem If true first item is used as a center of Details View.
     */
    public void changeViewToDetailed(boolean firstItem) {
        Result result;
        if (firstItem) {
            result = (Result) resultList.elementAt(0);
            if (!result.isVisibleInDetails()) {
                result = getNextResult();
            }
            logResultAction(false, 0);
        } else {
            result = (Result) resultList.elementAt(resultList.size() - 1);
            if (!result.isVisibleInDetails()) {
                result = getPreviousResult();
            }
            logResultAction(false, (resultList.size() - 1));
        }
        controller.showWebResultDetails(result, imageChain);
    }

    /**
     * Logs one entry with the hashed phone id, version, plugin id and the result's position; the
     * parser adds fields from the result at that index, or the first result's action fields when
     * useFullLog is true.
     */
    private void logResultAction(boolean useFullLog, int resultIndex) {
        Hashtable logTable = new Hashtable();
        logTable.put("phoneid", Phone.getHashedIMEI());
        logTable.put("APPVERSION", SearchMIDlet.getMIDletVersion());
        logTable.put("pluginuid", plugin.id);
        logTable.put("ordnum", "" + resultIndex);
        Result action;
        if (useFullLog) {
            action = (Result) resultList.elementAt(0);
            plugin.resultParser.getActionLog(action.pluginResult, logTable);
        } else {
            action = (Result) resultList.elementAt(resultIndex);
            plugin.resultParser.getResultLog(action.pluginResult, logTable);
        }
        Log log = new Log();
        log.log(logTable);
    }

    public int getType() {
        return howToShow;
    }

    /**
     * Checks commands in order: exit, result stepping, paging, help, select, then everything else
     * through executeCommand.
     */
    public void commandAction(Command cmd, Displayable displayable) {
        //Global command handling for example Exit
        if (cmd.equals(exitCommand)) {
            // Only a listed view owns its chain's state; a detailed view shares its parent's chain
            // and instead unregisters and scrolls the parent back to its focus.
            if (imageChain != null && howToShow == SHOW_LISTED) {
                imageChain.resetChain();
            }
            controller.cancelPendingJobs();
            //If exiting Listed View before done is called, update check is done
            if (!doneCalled && howToShow == SHOW_LISTED) {
                controller.handleCheckUpdates(false, true);
            }
            if (howToShow == SHOW_DETAILED && parentEnumeration != null && parentEnumeration instanceof ResultView) {
                imageChain.removeListener(this);
                ((ResultView) parentEnumeration).scrollToFocusedInstantly();
            }
            controller.notifyFormExits();
            reset();
            // A view with no parent is the top-level list, so leaving it restores the plugin's
            // default query.
            if (parentEnumeration == null) {
                plugin.setDefaultQuery();
            }
            return;
        }
        if (cmd.equals(nextResultCommand)) {
            keyPressEvent(Canvas.RIGHT, null);
            return;
        }
        if (cmd.equals(previousResultCommand)) {
            keyPressEvent(Canvas.LEFT, null);
            return;
        }
        //Global command handling for moving between ResultViews
        if (cmd.equals(nextPageLinkCommand) || cmd.equals(nextPageCommand)) {
            if (isDoneCalled()) {
                // Index of the result after the current page: first position 11, 10 returned and
                // start index 1 give 20, so with a total of 20 nothing more is requested.
                int index = searchManager.getFirstResultPosition() + searchManager.getResultsReturned() - searchManager.firstPageStartIndex();
                if (index >= searchManager.getTotalResultsAvailable()) {
                    return;
                }
                controller.continueSearch(true);
            }
            return;
        }
        if (cmd.equals(previousPageLinkCommand) || cmd.equals(previousPageCommand)) {
            if (isDoneCalled()) {
                if (searchManager.isFirstPage()) {
                    return;
                }
                controller.continueSearch(false);
            }
            return;
        }
        if (cmd.equals(helpCommand)) {
            controller.showInstructions(126);
            return;
        }

        // Listed-mode select: logs the focused result, then lets its first link act as a direct
        // link (code 6) or follow-up (code 5); any other link type gets -1. If there is no link or
        // it does not handle the action, the result's details are opened.
        if (cmd.equals(selectResultCommand)) {
            if (!(get(getFocusedIndex()) instanceof SearchProviderItem)) {
                return;
            }
            SearchProviderItem item = (SearchProviderItem) get(getFocusedIndex());
            Result result = item.getResult();

            logResultAction(false, resultList.indexOf(result));

            MSUIComponent component = item.getMSUIComponent();

            MSUIComponent link = null;
            int actionCode = -1;
            if (component != null && (link = MSUILayoutHandler.returnComponent(component, 104)) != null) {
                MSUILink timp = (MSUILink) link;
                if (timp.getLinkType().equals(MSUILink.LINK_TYPE_DIRECT_LINK)) {
                    actionCode = 6;
                } else if (timp.getLinkType().equals(MSUILink.LINK_TYPE_FOLLOWUP)) {
                    actionCode = 5;
                }
            }
            boolean handled = false;
            if (link != null) {
                handled = link.doAction(controller, actionCode);
            }
            if (!handled) {
                controller.showWebResultDetails(result, imageChain);
            }
            return;
        }

        //Command ended to ResultView. Get focused item and using this to execute action.
        executeCommand(cmd);
    }

    /**
     * Listed mode acts only when the focused item carries the command; it takes the result at the
     * focused index minus one, rebuilds its single-result component and offers the action code to
     * each child until one handles it. Detailed mode acts on the focused item when the command
     * matches its default (or the command paired with it), otherwise offers the action to every
     * item in order until one handles it. Any exception is printed and swallowed.
     */
    private void executeCommand(Command cmd) {
        try {
            BaseCustomItem item = get(getFocusedIndex());
            int actionCode = commandToActionCode(cmd);
            if (howToShow == SHOW_LISTED) {
                if (item.indexOfCommand(cmd) > -1) {
                    int focusIndex = getFocusedIndex() - 1;
                    MSUIComponent component = buildSingleResultComponent(((Result) resultList.elementAt(focusIndex)).pluginResult);
                    int childrenCount = component.getChildrenCount();
                    for (int i = 0; i < childrenCount; i++) {
                        MSUIComponent tmp = component.getChildrenAt(i);
                        boolean handled = tmp.doAction(controller, actionCode);
                        if (handled) {
                            break;
                        }
                    }
                }
            } else {
                // Example: the focused item's default is itemSelectCommand and the user picks
                // linkOpenCommand; both map to code 0, so the focused item runs it.
                if ((cmd.equals(linkOpenCommand) || cmd.equals(itemSelectCommand)) && itemSelectCommand.equals(item.getDefaultCommand()) || (cmd.equals(previousCommand) || cmd.equals(callCommand)) && previousCommand.equals(item.getDefaultCommand()) || (cmd.equals(imageOpenCommand) || cmd.equals(shareCommand)) && imageOpenCommand.equals(item.getDefaultCommand()) || (cmd.equals(backCommand) || cmd.equals(followUpCommand)) && backCommand.equals(item.getDefaultCommand()) || (cmd.equals(detailsCommand)) && detailsCommand.equals(item.getDefaultCommand())) {
                    item.getMSUIComponent().doAction(controller, actionCode);
                } else if (cmd.equals(item.getDefaultCommand())) {
                    item.getMSUIComponent().doAction(controller, actionCode);
                } else {
                    //Execute action based from indexed item
                    int size = size();
                    for (int i = 0; i < size; i++) {
                        item = get(i);
                        MSUIComponent component = item.getMSUIComponent();
                        if (component != null) {
                            boolean handled = component.doAction(controller, actionCode);
                            if (handled) {
                                break;
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set a default command for an item based on its MSUIComponent content.
     *
     * @param item Item whose default command is set
     */
    private static void setItemDefaultCommand(Item item) {
        if (((BaseCustomItem) item).getMSUIComponent() instanceof MSUILink) {
            MSUILink link = (MSUILink) ((BaseCustomItem) item).getMSUIComponent();
            String linkAction = link.getClickUrl();
            if (linkAction == null) {
                linkAction = link.getClickUrlRef();
            }
            if (linkAction != null) {
                String actionId = C2AParser.getActionId(linkAction);
                if (actionId != null) {
                    if (actionId.equals("769")) {
                        item.setDefaultCommand(previousCommand);
                    } else if (actionId.equals("257")) {
                        item.setDefaultCommand(itemSelectCommand);
                    } else if (actionId.equals("513")) {
                        item.setDefaultCommand(backCommand);
                    } else if (actionId.equals("3000")) {
                        item.setDefaultCommand(itemSelectCommand);
                    } else if (actionId.equals("2310")) {
                    } else if (actionId.equals("1282")) {
                        item.setDefaultCommand(itemSelectCommand);
                    } else if (actionId.equals("258")) {
                    } else if (actionId.equals("1281")) {
                        item.setDefaultCommand(detailsCommand);
                    } else if (actionId.equals("2305")) {
                    }
                } else {
                    item.setDefaultCommand(itemSelectCommand);
                }
            } else {
                item.setDefaultCommand(itemSelectCommand);
            }
        } else if (((BaseCustomItem) item).getMSUIComponent() instanceof MSUIImage) {
            item.setDefaultCommand(imageOpenCommand);
        }
    }

    /**
     * Add commands to an item based on Item's MSUIComponent tree.
     *
     * @param item Item used in getting the commands.
     */
    private void addItemCommands(BaseCustomItem item) {
        BaseCustomItem itemRef = item;
        MSUIComponent component = null;
        if (howToShow == SHOW_DETAILED) {
            component = itemRef.getMSUIComponent();
        } else {
            int index = indexOfItem(item);
            // Items whose index has no result, such as page links or items not in the list, get no
            // commands.
            if (index >= resultList.size()) {
                return;
            }
            if (index == -1) {
                return;
            }
            component = buildSingleResultComponent(((Result) resultList.elementAt(index)).pluginResult);
        }
        boolean temp1 = false;
        temp1 = MSUILayoutHandler.isComponent(component, 101);
        int childrenCount;
        MSUIComponent child;
        if (temp1) {
            if (howToShow == SHOW_DETAILED) {
                addCommand(shareCommand);
                addCommand(detailsCommand);
            } else {
                itemRef.addCommand(shareCommand);
                itemRef.addCommand(detailsCommand);
            }
        }
        //Check media collection
        boolean temp2 = false;
        temp2 = MSUILayoutHandler.isComponent(component, 105);
        if (temp2) {
            if (howToShow == SHOW_DETAILED) {
                addCommand(shareCommand);
                addCommand(detailsCommand);
            } else {
                itemRef.addCommand(shareCommand);
                itemRef.addCommand(detailsCommand);
            }
        }
        boolean temp3 = MSUILayoutHandler.isComponent(component, 104);
        if (temp3) {
            childrenCount = component.getChildrenCount();
            if (childrenCount < 0) {
                childrenCount = 0;
            }
            for (int i = 0; i < childrenCount; i++) {
                child = component.getChildrenAt(i);
                if (child.getType() == 104) {
                    String linkAction = ((MSUILink) child).getClickUrl();
                    addLinkCommands(linkAction, itemRef, howToShow, (MSUILink) child);
                } else if (child.getType() == 109 && child.getLayout().equals(component.getLayout())) {

                    for (int j = 0; j < child.getChildrenCount(); j++) {
                        if (child.getChildrenAt(j).getType() == 104) {
                            String linkAction = ((MSUILink) child.getChildrenAt(j)).getClickUrl();
                            addLinkCommands(linkAction, itemRef, howToShow, (MSUILink) child.getChildrenAt(j));
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles left and right key events for moving between results.
     *
     * @param keyCode Keycode which is pressed
     * @param item Item which caused the event
     */
    public void keyPressEvent(int keyCode, Item item) {
        if (parentEnumeration != null && parentEnumeration instanceof ResultView && ((ResultView) parentEnumeration).isDoneCalled()) {
            switch (keyCode) {
                case Canvas.LEFT: {
                    int realAvailableIndex = 1;
                    if (searchManager != null) {
                        realAvailableIndex = searchManager.firstPageStartIndex();
                    }
                    if (currentResultIndex == realAvailableIndex) {
                        break;
                    }
                    Result nextResult = parentEnumeration.getPreviousResult();
                    if (nextResult != null) {
                        reset();
                        newResult(nextResult);
                    } else {
                        controller.continueSearch(false);
                        pendingScrollBack = true;
                    }
                    break;
                }
                case Canvas.RIGHT: {
                    // The last index is the total when indexes start at 1 and total-1 when they
                    // start at 0; with 50 results starting at 0, right stops at 49.
                    int realAvailableIndex = 1;
                    if (searchManager != null) {
                        realAvailableIndex = searchManager.getTotalResultsAvailable();
                        if (searchManager.firstPageStartIndex() == 0) {
                            realAvailableIndex--;
                        }
                    }
                    if (currentResultIndex == realAvailableIndex) {
                        break;
                    }
                    Result nextResult = parentEnumeration.getNextResult();
                    if (nextResult != null) {
                        reset();
                        newResult(nextResult);
                    } else {
                        controller.continueSearch(true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Get index of specific item.
     *
     * @param item Item of which index is needed.
     * @return Index value, if item exists, otherwise -1.
     */
    public int getItemIndex(Item item) {
        for (int i = 0; i < size(); i++) {
            if (get(i).equals(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Getter for the view type.
     *
     * @return Type of current view.
     */
    public int getHowToShow() {
        return howToShow;
    }

    /**
     * Checks if ResultView is parsing is ready.
     *
     * @return Return true if done is called.
     */
    public boolean isDoneCalled() {
        return doneCalled;
    }

    /**
     * Build a MSUIComponent from Layout component.
     *
     * @return MSUIComponent filled based on Layout component.
     */
    private MSUIComponent buildSingleResultComponent(Hashtable pluginResult) {
        MSUIComponent component = new MSUIComponent(101);
        String layoutName = (String) pluginResult.get("nsp:itemExt@type");
        if (layoutName == null) {
            layoutName = plugin.singleResult.getLayout();
        }
        component.setLayout(layoutName);
        MSUIComponent layoutComponent = getLayoutComponent(layoutName, plugin.singleResult);
        if (layoutComponent == null) {
            layoutComponent = getLayoutComponent(defaultLayout, viewComponent);
        }
        if (layoutComponent != null) {
            layoutHandler.buildMSUIComponent(layoutComponent, component, pluginResult, layoutComponent.getLayout());
        }
        return component;
    }

    /**
     * @see CustomList#hideNotify()
     */
    protected void hideNotify() {
        super.hideNotify();
        System.gc();
    }

    /**
     * Navigates through specific link action string and adds all Link commands.
     *
     * @param link String to be searched through.
     */
    private static void addLinkCommands(String link, BaseCustomItem item, int howToShow, MSUILink clickLink) {
        String linkAction = link;
        if (linkAction == null) {
            if (clickLink == null) {
                return;
            }
            if (clickLink.getClickUrlRef() == null || clickLink.getText().equals("")) {
                return;
            }
            linkAction = clickLink.getClickUrlRef();
        }

        String actionId = C2AParser.getActionId(linkAction);

        if (actionId == null) {
            return;
        }

        Command tmp;
        if (howToShow == SHOW_DETAILED) {
            if (actionId != null) {
                if (actionId.equals("769")) {
                    tmp = callCommand;
                    pendingCommands.addElement(tmp);
                } else if (actionId.equals("257")) {
                    tmp = linkOpenCommand;
                    pendingCommands.addElement(tmp);
                } else if (actionId.equals("513")) {
                    tmp = followUpCommand;
                    pendingCommands.addElement(tmp);
                } else if (actionId.equals("3000")) {
                    tmp = linkOpenCommand;
                    pendingCommands.addElement(tmp);
                } else if (actionId.equals("2310")) {
                } else if (actionId.equals("1282")) {
                    tmp = shareCommand;
                    pendingCommands.addElement(tmp);
                } else if (actionId.equals("258")) {
                } else if (actionId.equals("1281")) {
                    tmp = detailsCommand;
                    pendingCommands.addElement(tmp);
                } else if (actionId.equals("2305")) {
                }
            }

            return;
        }

        if (actionId.equals("769")) {
            tmp = callCommand;
            item.addCommand(tmp);
        } else if (actionId.equals("257")) {
            tmp = linkOpenCommand;
            item.addCommand(tmp);
        } else if (actionId.equals("513")) {
            tmp = followUpCommand;
            item.addCommand(tmp);
        } else if (actionId.equals("3000")) {
        } else if (actionId.equals("2310")) {
        } else if (actionId.equals("1282")) {
            tmp = linkOpenCommand;
            item.addCommand(tmp);
        } else if (actionId.equals("258")) {
        } else if (actionId.equals("1281")) {
            tmp = detailsCommand;
            item.addCommand(tmp);
        } else if (actionId.equals("2305")) {
        }
    }

    /**
     * Maps game actions to commands: in detailed mode left/right step through results, in listed
     * mode they page; fire runs the follow-up command only when it is pending (detailed) or on the
     * view (listed). A key whose game action cannot be read is ignored; other keys go to the base
     * list.
     */
    protected void keyPressed(int keyCode) {
        if (howToShow == SHOW_DETAILED) {
            int key = 0;
            try {
                key = getGameAction(keyCode);
            } catch (Exception e) {
                return;
            }
            switch (key) {
                case Canvas.LEFT: {
                    commandAction(previousResultCommand, this);
                    break;
                }
                case Canvas.RIGHT: {
                    commandAction(nextResultCommand, this);
                    break;
                }
                case Canvas.FIRE: {
                    if (pendingCommands.contains(followUpCommand)) {
                        commandAction(followUpCommand, this);
                    }
                    break;
                }
                default: {
                    super.keyPressed(keyCode);
                    break;
                }
            }
        } else if (howToShow == SHOW_LISTED) {
            int key = 0;
            try {
                key = getGameAction(keyCode);
            } catch (Exception e) {
                return;
            }
            switch (key) {
                case Canvas.LEFT: {
                    commandAction(previousPageCommand, this);
                    break;
                }
                case Canvas.RIGHT: {
                    commandAction(nextPageCommand, this);
                    break;
                }
                case Canvas.FIRE: {
                    if (commands.contains(followUpCommand)) {
                        commandAction(followUpCommand, this);
                    }
                    break;
                }
                default: {
                    super.keyPressed(keyCode);
                    break;
                }
            }
        } else {
            super.keyPressed(keyCode);
        }
    }

    /**
     * @see CustomList#moveFocusUp(int).
     */
    protected final void moveFocusUp(int scrolledBy) {
        // In detailed mode, pressing up on the first focusable item is ignored once the content is
        // already scrolled to the top.
        if (howToShow == SHOW_DETAILED && getFocusedIndex() == getNextFocusableItem(0, true)) {
            if (scrollOffset == 0) {
                return;
            }
        }
        super.moveFocusUp(scrolledBy);
    }

    /**
     * @see CustomList#moveFocusDown(int).
     */
    protected final void moveFocusDown(int scrolledBy) {
        // Down on the last focusable item is ignored at the bottom, where the offset equals height
        // minus content height (height 200, content 500 gives -300), or when all content fits.
        if (howToShow == SHOW_DETAILED && getFocusedIndex() == getNextFocusableItem(getItemCount() - 1, false)) {
            if (scrollOffset == getHeight() - contentHeight || getHeight() > contentHeight) {
                return;
            }
        }
        super.moveFocusDown(scrolledBy);
    }

    /**
     * Save ResultViews cached parts to RMS. If ResultView is Detailed View
     * Results which caused the view are saved.
     */
    public void saveState() {
        if (howToShow == SHOW_DETAILED) {
            saveDetailedState();
            return;
        }
        RmsHandler rmsHandler = new RmsHandler();
        //delete previously saved state
        boolean exists = rmsHandler.doesRecordStoreExists(RESULTVIEW_STATE_STORE);
        if (exists) {
            rmsHandler.deleteRecordStore(RESULTVIEW_STATE_STORE);
        }
        StreamWriter writer = new StreamWriter();
        try {
            DataOutputStream out = writer.getWriter();
            out.writeInt(getFocusedIndex());
            out.writeInt(currentResultIndex);
            BaseCustomItem item = get(getFocusedIndex());
            int realIndex = item instanceof SearchProviderItem ? resultList.indexOf(((SearchProviderItem) item).getResult()) : -1;
            System.out.println("RealIndex " + realIndex);
            out.writeInt(realIndex);
            out.writeBoolean(silentModeEnabled);
            rmsHandler.addRecord(RESULTVIEW_STATE_STORE, writer.getBytes(), true);

            for (int i = 0; i < resultList.size(); i++) {
                rmsHandler.addRecord(RESULTVIEW_STATE_STORE, ((Result) resultList.elementAt(i)).getBytes(), true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            writer.close();
        }
    }

    /**
     * Saves the focused index of the detailed view.
     */
    private void saveDetailedState() {
        System.out.println("Saving detailed state");
        RmsHandler rmsHandler = new RmsHandler();
        //delete previously saved state
        boolean exists = rmsHandler.doesRecordStoreExists(DETAILED_RESULTVIEW_STATE_STORE);
        if (exists) {
            rmsHandler.deleteRecordStore(DETAILED_RESULTVIEW_STATE_STORE);
        }
        StreamWriter writer = new StreamWriter();
        try {
            DataOutputStream out = writer.getWriter();
            out.writeInt(getFocusedIndex());
            rmsHandler.addRecord(DETAILED_RESULTVIEW_STATE_STORE, writer.getBytes(), true);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            writer.close();
        }
    }

    /**
     * Restores ResultViews saved state from RMS.
     */
    public void restoreState() {
        if (howToShow == SHOW_DETAILED) {
            restoreDetailedState();
            return;
        }
        RmsHandler rmsHandler = new RmsHandler();
        Vector records = rmsHandler.getAllRecordsOrdered(RESULTVIEW_STATE_STORE);
        if (records != null && records.size() > 0) {
            byte[] data = null;
            int focusIndex = 0;
            int realIndex = 0;
            if ((data = (byte[]) records.elementAt(0)) != null) {
                StreamReader reader = new StreamReader();
                try {
                    DataInputStream in = reader.getReader(data);
                    focusIndex = in.readInt();
                    currentResultIndex = in.readInt();
                    realIndex = in.readInt();
                    silentModeEnabled = in.readBoolean();

                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    reader.close();
                }
            }
            for (int i = 1; i < records.size(); i++) {
                Result result = new Result();
                result.setBytes((byte[]) records.elementAt(i));
                newResult(result);
            }
            //Get indicator if there is more available results than in our list
            boolean moreLink = searchManager.getTotalResultsAvailable() > searchManager.getFirstResultPosition() + searchManager.getResultsReturned();
            if (searchManager.getTotalResultsAvailable() <= 0 || searchManager.getResultsReturned() <= 0 || searchManager.getFirstResultPosition() < 0) {
                moreLink = false;
            }
            done(moreLink, true);
            setFocusedIndex(focusIndex, false);
            scrollToFocused(false);
            // Clamps a saved index past the end: with 5 results a saved 7 becomes 4.
            if (resultList.size() <= realIndex) {
                realIndex = resultList.size() - 1;
            }
            if (resultList.size() > 0 && realIndex > -1) {
                setCurrentResult((Result) resultList.elementAt(realIndex));
            }
        }
        //delete the restored state
        boolean exists = rmsHandler.doesRecordStoreExists(RESULTVIEW_STATE_STORE);
        if (exists) {
            rmsHandler.deleteRecordStore(RESULTVIEW_STATE_STORE);
        }
    }

    /**
     * Restore detailed view state from RMS.
     */
    private void restoreDetailedState() {
        RmsHandler rmsHandler = new RmsHandler();
        Vector records = rmsHandler.getAllRecordsOrdered(DETAILED_RESULTVIEW_STATE_STORE);
        if (records != null && records.size() > 0) {
            byte[] data = null;
            if ((data = (byte[]) records.elementAt(0)) != null) {
                StreamReader reader = new StreamReader();
                try {
                    DataInputStream in = reader.getReader(data);
                    int index = in.readInt();
                    setFocusedIndex(index, true);
                    scrollToFocusedInstantly();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    reader.close();
                }
            }
        }
        //delete the restored state
        boolean exists = rmsHandler.doesRecordStoreExists(DETAILED_RESULTVIEW_STATE_STORE);
        if (exists) {
            rmsHandler.deleteRecordStore(DETAILED_RESULTVIEW_STATE_STORE);
        }
    }

    /**
     * Static so callers can drop both saved states without a view instance.
     */
    public static void removeSavedState() {
        if (RmsHandler.doesRecordStoreExists(RESULTVIEW_STATE_STORE)) {
            RmsHandler rmsHandler = new RmsHandler();
            rmsHandler.deleteRecordStore(RESULTVIEW_STATE_STORE);
        }
        if (RmsHandler.doesRecordStoreExists(DETAILED_RESULTVIEW_STATE_STORE)) {
            RmsHandler rmsHandler = new RmsHandler();
            rmsHandler.deleteRecordStore(DETAILED_RESULTVIEW_STATE_STORE);
        }
    }

    /**
     * Lets the controller hand this view's chain to a detailed view so it shares loaded images.
     */
    public ImageChain getChain() {
        return imageChain;
    }
}
