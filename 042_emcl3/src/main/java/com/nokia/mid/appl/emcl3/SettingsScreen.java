/*
 * Runs a form-based editor for one CachedPage record. It builds the form, the single-field text
 * boxes, a discard confirmation, an options list and a send list, handles their commands in
 * handleCommand, and writes the result through CachedPage.storePageFor. The form's items sit in
 * seven consecutive groups: three lists of address fields, a text field, attachment lines, a
 * category line and the body. itemOffsets holds the index of the last item of each group, so every
 * insertion or deletion must go through the helpers that shift those offsets. createScreen records
 * the screen it built in state and pendingWidget, which handleCommand reads to decide what a
 * command means. reset(true) releases the form, settings and offsets, after which no screen can be
 * built.
 */
package com.nokia.mid.appl.emcl3;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Only item changes come to this object directly. Every screen built here registers EMCL3.midlet
 * as its command listener, so commands reach this class through handleCommand with the command and
 * the screen it came from.
 */
public final class SettingsScreen implements ItemStateListener {
    /**
     * Cap on itemOffsets[2], the index of the last address field. Fields are added only while it
     * is below 24, so the three address groups together hold at most 25 fields. updateCommands
     * hides the three field commands once it reaches 24.
     */
    private static final int MAX_HEADING 	        = 2 * 12;
    /**
     * Character limit for each address field and address text box. A value placed into the lone
     * empty first field is cut to this length.
     */
    private static final int MAXFORM_SUBJECT        = 50;
    private static final int MAX_TEXT 		        = 5000;
    /**
     * Passed to settings.getLinks when the attachment lines are built.
     */
    protected static final int MAX_LABEL 	        = 127;

//---- storage kinds passed on when committing
    private static final int COMMIT                 = 4;
    /**
     * Storage kind handed to CachedPage.storePageFor. commit(true), reached from the send list,
     * uses SAVE, while apply and the discard alert use COMMIT. Both are also compared with
     * initialType to decide whether the record keeps its slot and id.
     */
    private static final int SAVE                   = 5;

//---- number of field groups on a form
    private int itemCount 		= 7;
//---- last item of a field in item list
    private int[] itemOffsets 		= null;

//---- states
    private static final byte SETTINGS 		= 0;
    /**
     * Values of state, set by createScreen to the screen it last built. handleCommand checks
     * OPTIONS_MENU, SEND_MENU and SEND_INPUT.
     */
    private static final byte SETTINGS_MENU 	= 1;
    private static final byte TEXT_INPUT	= 2;
    private static final byte DISCARD_ALERT 	= 4;
    private static final byte SEND_MENU	        = 5;
    private static final byte OPTIONS_MENU	= 6;
    private static final byte SEND_INPUT	= 7;

//---- widget value that selects no field group
    private static final byte NO_FIELD          = 3;

    /**
     * Starts as SETTINGS, which createScreen has no case for. It changes on the first createScreen
     * call made by the constructor.
     */
    private byte state         = SETTINGS;
    /**
     * State saved when the options list or the send step opens, so a back command on a list
     * rebuilds that screen.
     */
    private byte pendingAction;
//---- post menu selection info
    private byte type;
    /**
     * Editing mode taken from the constructor's fwd argument. It picks the first screen, whether
     * commit touches the selected record, and which flags that record gets.
     */
    private static final byte TYPE_CREATE	= 0;
    protected static final byte TYPE_EDIT	= 1;
    private static final byte TYPE_REPLY        = 2;
    private static final byte TYPE_FORWARD	= 3;

    /**
     * Screen shown again when the editor closes or fails.
     */
    private Displayable parentDisplay;
    /**
     * Record being edited, created empty when none is given. commit and reset null it, so it is
     * only usable until the first commit.
     */
    private CachedPage settings;
    /**
     * Flag source for the stored outbox entry. After setCategoryText or setCategoryTextOnForm it
     * holds exactly one of the category flags 8192, 4096 or 2048.
     */
    private RecordEntry options;
    /**
     * Storage kind the record came from, compared in commit with COMMIT, SAVE and the literals 4
     * and 5.
     */
    private int initialType;

//---- widgets
    private Form form;
    private Alert alertDialog;
    /**
     * Body editor in group 6. While it reports editing, handleCommand passes commands to it.
     */
    protected EditableTextItem itemEditor;
    /**
     * While non-null, every command goes to this file browser until its handleCommand returns
     * true. The form's command listener is detached for that time.
     */
    FileBrowser subDialog = null;
    /**
     * Options list or send list, whichever was built last. reset drops it before each new screen.
     */
    public List list;

    /**
     * True while the three field commands are off the form. It keeps updateCommands from adding or
     * removing them twice.
     */
    private boolean commandsHidden;

    /**
     * Prepares settings and options, then builds and shows the first screen. A reply starts in the
     * text box for the first address group; every other mode starts on the form. When
     * settings.currentPage is not -1, an info alert with message 97 comes before that screen.
     */
    public SettingsScreen(Displayable parent, CachedPage settings_0,
    RecordEntry options_0, int type_0, byte fwd, String overrideCharset)
    throws AlertException {

        parentDisplay = parent;
        initialType = type_0;

        // Every group starts empty with a last index of -1. The first insert into group k then
        // lands at index 0 and lifts the ends of groups k to 6.
        itemOffsets = new int[itemCount];
        for (int i = 0; i < itemCount; ++i)
            itemOffsets[i] = -1;
        commandsHidden = false;

        // Missing arguments are replaced with fresh objects, so settings and options are non-null
        // from here until reset(true).
        settings = settings_0 != null ? settings_0 : (new CachedPage(true));
        options = options_0 != null ? options_0 : (new RecordEntry());
        // Flag 2 is cleared and flags 4 and 1 are set on the entry that commit later copies into
        // the stored outbox entry.
        options.removeFlags(2);
        options.addFlags(4);
        options.addFlags(1);

        // An explicit charset wins. Otherwise a null, empty or case-insensitive "nil" charset is
        // replaced with ConnectionHolder.defaultCharset.
        if (overrideCharset == null) {
            if (settings.charset == null ||
                ((settings.charset != null) && (settings.charset.length() == 0 || settings.charset.toLowerCase().equals("nil")))) {
                settings.charset = ConnectionHolder.defaultCharset;
            }
        } else {
            settings.charset = overrideCharset;
        }

        type = fwd;
        settings.rawData = null;

        // The form's text field holds at most 120 characters, so longer text is cut before the
        // form is built.
        if (settings.text != null && 120 < settings.text.length())
            settings.text = settings.text.substring(0, 120);

        // If there are empty attachments, they need to dispose. After this
        // we can trust attachmentcount.
        if (fwd == SettingsScreen.TYPE_EDIT) {
            // timestamp restarts at 0 for an edit. deleteItem lowers the same field by each
            // removed attachment's size and never lets it go below 0.
            settings.timestamp = 0;
            settings.attachments = null;

            int attCnt = 0;

            try {
                // If getLastOffset throws, attCnt stays 0 and one entry is kept. A negative result
                // leaves the arrays untouched.
                attCnt = settings.getLastOffset();
            } catch (Exception e) {
            }

            if (attCnt >= 0) {
                // The four parallel arrays are cut to attCnt + 1 entries. For example, attCnt 2
                // keeps entries 0, 1 and 2 and sets entryCount to 3. The old arrays must have at
                // least that many entries.
                int[] offsets_ = new int[attCnt + 1];
                String[] contentTypes_ = new String[attCnt + 1];
                String[] mimeTypes_ = new String[attCnt + 1];
                String[] rmsNames_ = new String[attCnt + 1];

                for (int i = 0; i <= attCnt ; ++i) {
                    offsets_[i] = settings.offsets[i];
                    contentTypes_[i] = settings.contentTypes[i];
                    mimeTypes_[i] = settings.mimeTypes[i];
                    rmsNames_[i] = settings.rmsNames[i];
                }

                settings.entryCount = attCnt + 1;
                settings.offsets = offsets_;
                settings.contentTypes = contentTypes_;
                settings.rmsNames = rmsNames_;
                settings.mimeTypes = mimeTypes_;
            }
        }

        Displayable nextScreen = null;

        switch (type) {
            case TYPE_CREATE:
                nextScreen = createScreen(SETTINGS_MENU, NO_FIELD);
                break;
            case TYPE_EDIT:
            case TYPE_FORWARD:
                nextScreen = createScreen(SETTINGS_MENU, NO_FIELD);
                break;
            case TYPE_REPLY:
                // inputFlag marks the text box as the first screen. Back then leaves the editor
                // instead of opening the form, and OK stores the text in inputText for the form to
                // pick up.
                inputFlag = true;
                nextScreen = createScreen(TEXT_INPUT, (byte) 0);
                break;
            default:
        }

        ConnectionHolder.releaseResources();

        // The screen is shown after the alert when there is one, otherwise directly.
        if (settings.currentPage != -1) {
            ConnectionHolder.postAlert(
                ErrorMessages.get(97), nextScreen, 
                AlertType.INFO, -2
            );
        } else {
            EMCL3.midlet.alertDisplay.showAlertThen(null,nextScreen);
        }
        
    }

    /**
     * Returns null before the form is built and after reset(true).
     */
    public final Form getForm(){
        return form;
    }

    /**
     * Dispatches a command by its source, in a fixed order: an open file browser, an alert owned
     * by a form editor, the body editor while editing, then the form, discard alert, text box and
     * list. Returns true when the editor is finished, by which point reset(true) has released its
     * screens. Any exception also finishes it, with an alert over parentDisplay.
     */
    public final synchronized boolean handleCommand(Command c, Displayable d) {
        boolean finished = false;

        if (d instanceof List) {
            // The list index is captured before the null check. The options branch reads it, and
            // commit uses it to decide whether to start a mail operation and which alert to show.
            selection = ((List)d).getSelectedIndex();
        }
        if (d == null || c == null)
            return false;

        try {
            if (subDialog != null) {

                // The browser returns true when done. The form then gets its command listener back
                // and is shown again.
                if (subDialog.handleCommand(c)) {
                    subDialog = null;

                    form.setCommandListener(EMCL3.midlet);
                    EMCL3.midlet.alertDisplay.showAlertThen(null, form);

                    // Change EditableTextItem focus status to false incase we get a OK
                    // from subdialog
                    if (form != null) {
                        int size = form.size();
                        for (int i = 0; i < size; ++i) {
                            if ((form.get(i) instanceof EditableTextItem) == false) {
                                continue;
                            }
                            ((EditableTextItem)form.get(i)).setFocused( false, true );
                        }
                    }
                }
            }
            else if (findItem(d) != null) {
                EditableTextItem item = findItem(d);
                if (item != null) {
                    finished = item.handleCommand(c, d);
                }
            }
            else if (itemEditor != null && itemEditor.isEditing()) {
                finished = itemEditor.handleCommand(c, d);
            }
            // ---------------------------------------------------------------------
            // 1) FORM COMMANDS
            else if (d == form) {
                if (c == EMCL3.midlet.saveCommand) {
                    // unsaved content asks before leaving
                    if (!isEmpty()) {

                        // isEmpty also requires the default category, so a changed category alone
                        // is enough to trigger this confirmation.
                        Alert alert = (Alert) createScreen(DISCARD_ALERT, NO_FIELD);
                        EMCL3.midlet.alertDisplay.showErrorAlert(alert);

                    } else {
                        removeCommands();
                        EMCL3.midlet.alertDisplay.showAlertThen(
							null,parentDisplay);
                        finished = true;

                        reset(true);
                    }
                }
                // each field command opens a text box for its field group
                else if (c == EMCL3.midlet.firstCommand) {
                    // Widget numbers 0, 1 and 2 map to the first, second and third address groups.
                    // createScreen saves the number in pendingWidget for the OK handler.
                    Displayable display = createScreen(TEXT_INPUT, (byte) 0);

                    EMCL3.midlet.alertDisplay.showAlertThen(null, display);

                } else if ( c == EMCL3.midlet.secondCommand) {

                    Displayable display = createScreen(TEXT_INPUT, (byte) 1);
                    EMCL3.midlet.alertDisplay.showAlertThen(null, display);

                } else if ( c == EMCL3.midlet.thirdCommand) {

                    Displayable display = createScreen(TEXT_INPUT, (byte) 2);
                    EMCL3.midlet.alertDisplay.showAlertThen(null, display);

                } else if (c == EMCL3.midlet.optionsCommand) {

                    // The current state is kept so the list's back command rebuilds the form.
                    pendingAction = state;

                    Displayable display = createScreen(OPTIONS_MENU,
                                                       NO_FIELD);
                    EMCL3.midlet.alertDisplay.showAlertThen(null, display);

                } else if (c == EMCL3.midlet.applyCommand) {

                    // Apply stores the record with the COMMIT kind and sends nothing.
                    save();
                    finished = true;

                } else if (c == EMCL3.midlet.resetCommand) {
                    // This command starts the send step and clears nothing. showMenu asks for an
                    // address first when every address field is empty.
                    showMenu();
                }
                else if (c == EMCL3.midlet.fourthCommand) {
                    
                    // The form stops receiving commands while the file browser is open. The first
                    // branch of this method restores the listener when the browser finishes.
                    form.setCommandListener(null);
                    subDialog = new FileBrowser((byte) 2, settings);
                }
                // ---------------------------------------------------------------------
                // 2) ALERT COMMANDS
            } else if (d == alertDialog) {
                // cancelCommand, the alert's OK-type command, stores the record the same way as
                // apply. dismissCommand leaves without storing. Both finish the editor.
                if (c == EMCL3.midlet.cancelCommand) {
                    commit(false);
                } else if (c == EMCL3.midlet.dismissCommand) {
                    EMCL3.midlet.alertDisplay.showMessage
		      (ErrorMessages.get(165));
                    EMCL3.midlet.alertDisplay.showAlertThen(null,
						     parentDisplay);
                }
                finished = true;
                // ---------------------------------------------------------------------
                // 3) TEXTBOX COMMANDS
            } else if (d == textBox) {

                if (c == EMCL3.midlet.saveCommand || c == EMCL3.midlet.backCommand) {
                    // In the reply start there is no form yet to go back to, so back and save
                    // leave the editor.
                    if(inputFlag) {
                        EMCL3.midlet.alertDisplay.showAlertThen(null, parentDisplay);
                        finished = true;
                    }
                    else 
                        EMCL3.midlet.alertDisplay.showAlertThen(
			     null, createScreen(SETTINGS_MENU, NO_FIELD));
                } else if (c == EMCL3.midlet.okCommand) {

                    // The text must be read before createScreen runs below, because its
                    // reset(false) drops textBox.
                    String input = textBox.getString();
                    input = ConnectionHolder.sanitize( 
                            ConnectionHolder.trimText( input ) 
                    , true);

                    // Non-empty text goes into the group chosen when the box opened. In the reply
                    // start, the text, even empty, is kept for the form to add once it is built.
                    if ((input != null && input.length() > 0) && ! inputFlag ) { 
                        insertFormField(input, pendingWidget);
                        updateCommands();
                    } else if ( inputFlag && type == TYPE_REPLY ) {
                        inputText = input;
                        inputFlag = false;
                    }

                    // A box opened by showMenu for a missing address returns to the send list; any
                    // other box returns to the form.
                    if (state == SEND_INPUT) {
                        EMCL3.midlet.alertDisplay.showAlertThen(
			    null, createScreen(SEND_MENU,
					       NO_FIELD));
                    }
                    else {
                        EMCL3.midlet.alertDisplay.showAlertThen(
			     null, createScreen(SETTINGS_MENU,
						NO_FIELD));
                    }
                }

                // ---------------------------------------------------------------------
                // 4) LIST COMMANDS
            } else if (d == list) {
                // Back rebuilds the screen saved in pendingAction; the form, if that is the
                // target, is reused as it is.
                if (c == EMCL3.midlet.backCommand) {
                    EMCL3.midlet.alertDisplay.showAlertThen(
			 null, createScreen(pendingAction, NO_FIELD));
                } else if (state == OPTIONS_MENU) {
                    // use the selected item
                    setCategoryTextOnForm(indexLabel(selection), indexToFlag(selection),
					  options);

                    // The selected index has just become the category: 0 maps to flag 8192, 1 to
                    // 4096 and 2 to 2048, with the matching label on the form's category line. The
                    // form survives reset(false) and is shown again.
                    EMCL3.midlet.alertDisplay.showAlertThen(
			    null, createScreen(SETTINGS_MENU, NO_FIELD));

                    if (form != null) {
                        int size = form.size();
                        for (int i = 0; i < size; ++i) {
                            if ((form.get(i) instanceof EditableTextItem) == false) {
                                continue;
                            }
                            ((EditableTextItem)form.get(i)).setFocused(false, true);
                        }
                        // After all editors lose focus, the first form item takes it.
                        EMCL3.midlet.alertDisplay.focusItem(form.get(0));
                    }
                    // MAJOR SAVE ACTION
                } else if (state == SEND_MENU) {
                    // The send list stores with the SAVE kind; selection then decides whether a
                    // mail operation starts.
                    commit(true);
                    finished = true;
                }
            }
        } catch (RecordStoreFullException e) {
            // A full record store gets its own info alert for 3 seconds before parentDisplay.
            Alert alert = ConnectionHolder.createInfoAlert(ErrorMessages.get( 
                141 ), 3*1000
            );

            EMCL3.midlet.alertDisplay.showAlertThen(alert,parentDisplay);

            finished = true;
        } catch (Exception e) {
            ConnectionHolder.postAlert( 
                e.getMessage(), parentDisplay, AlertType.ERROR, -2
            );

            finished = true;
        }

        // Releases every screen, the settings and the offsets; this may follow an earlier
        // reset(true) from commit.
        if (finished) {
            reset(true);
        }

        return finished;
    }

    /**
     * Text box for one address group, dropped by every reset.
     */
    private TextBox textBox;
    public int selection;


    /**
     * Reply text waiting for the form to be built; the form consumes it once.
     */
    private String inputText;
    /**
     * Widget number of the last screen built, read by the text box OK handler to find the target
     * group.
     */
    private byte pendingWidget = NO_FIELD;

    /**
     * True only between the constructor's reply start and the first OK in that text box.
     */
    private boolean inputFlag = false;
    /**
     * Builds the screen for a state and records state and widget in the fields, even when building
     * fails. reset(false) first drops any previous text box or list. The form is built only once
     * and reused, so its items and offsets persist between visits.
     */
    private Displayable createScreen(byte state, byte widget) {

        Displayable display = null;

        reset(false);

        switch (state) {
        case SETTINGS_MENU:
            try {
                if (form == null) {
                    // Items are gathered in a Vector first, since the Form is created from an
                    // array, and insertItem keeps itemOffsets in step. After the three fixed
                    // inserts the ends are 0,0,0,1,1,1,2: address field at 0, text field at 1,
                    // body at 2.
                    Vector temp = new Vector();
                    // 0) first address field
                    insertItem( temp, ConnectionHolder.createTextField(
							   ErrorMessages.get(85), "",
							   MAXFORM_SUBJECT, TextField.EMAILADDR ), 0
			    );

                    // 3) text field
                    insertItem( temp,
                        ConnectionHolder.createTextField(
                        ErrorMessages.get(132), 
                        settings.text, 120, TextField.ANY ), 3
                    );

                    // 6) body
                    itemEditor = ConnectionHolder.createBodyItem(
						ErrorMessages.get(122),
						settings.body, this, MAX_TEXT, TextField.ANY, settings
					);

                    insertItem( temp, itemEditor, 6 );

                    // ... text field which holds pending text when going to formelement
                    if (type == TYPE_REPLY && inputText != null) {
                        // The reply text from the first text box fills the empty first address
                        // field, or becomes a new field.
                        addTextField(temp, inputText, 0);
                        inputText = null;
                    }

                    // While splitting make sure we have enough space for items!
                    String[] items = ConnectionHolder.splitList(settings.heading);

                    // Heading, description and summary are each split into one field per entry for
                    // groups 0, 1 and 2. addTextField stops adding once itemOffsets[2] reaches
                    // MAX_HEADING.
                    if (items != null) {
                        for (int i = 0; i < items.length; ++i) {

                            if (itemOffsets[0] < MAX_HEADING) {
                                addTextField(temp, items[i],
					     0);
                            }
                        }
                    }

                    items = ConnectionHolder.splitList(settings.description);

                    if (items != null) {
                        for (int i = 0; i < items.length; ++i) {

                            if (itemOffsets[1] < MAX_HEADING) {
                                addTextField(temp, items[i],
					     1);
                            }
                        }
                    }

                    items = ConnectionHolder.splitList(settings.summary);

                    if (items != null) {
                        for (int i = 0; i < items.length; ++i) {

                            if (itemOffsets[2] < MAX_HEADING) {
                                addTextField(temp, items[i],
					     2);
                            }
                        }
                    }
                    
                    // ... 4) attachments
                    String[] files = settings.getLinks(MAX_LABEL);

                    // An entry for which both isBlank and isValidAddress are false is discarded.
                    // Every other entry becomes a line in group 4, and only the first line carries
                    // label 16.
                    for (int i = 0; files != null && i < files.length; ++i) {

                        if (!ConnectionHolder.isBlank( files[i] ) &&
                            !ConnectionHolder.isValidAddress( files[i] ) ) {
                            files[i] = null;
                        }

                        if (files[i] != null) {
                            addLine(temp, files[i]);
                        }
                    }

                    // The category line is built only when a category other than flag 4096 is set.
                    // setCategoryText also reduces the flags to exactly one category.
                    if (!RecordEntry.hasFlags(options, 4096)) {
                        setCategoryText(temp, flagLabel(options),indexOfFlag(options),options);
                    }

                    Item[] tempArray = new Item[temp.size()];

                    for(int i=0; i < temp.size(); ++i){
                        tempArray[i] = (Item)temp.elementAt(i);
                    }

                    // The form title is message 144, and the items keep their Vector order, which
                    // matches itemOffsets.
                    form = new Form(ErrorMessages.get(144), tempArray);              
                    
                    // Each command is stored back into its EMCL3.midlet field, because
                    // handleCommand identifies commands by comparing against those same fields.
                    // The last argument is the priority.
                    form.addCommand(EMCL3.midlet.firstCommand =
                        ConnectionHolder.createCommand(
                            EMCL3.midlet.firstCommand,
                            ErrorMessages.get(57),
                            Command.ITEM, 0
                        )
                    );

                    form.addCommand(EMCL3.midlet.secondCommand =
			ConnectionHolder.createCommand(
			     EMCL3.midlet.secondCommand,
			     ErrorMessages.get(82),
			     Command.ITEM, 1));

                    form.addCommand(EMCL3.midlet.thirdCommand =
			ConnectionHolder.createCommand(
			      EMCL3.midlet.thirdCommand,
			      ErrorMessages.get(81),
			      Command.ITEM, 3));

                    // The attachment browser command exists only in extended mode.
                    if ( EMCL3.extendedMode ) {
                        form.addCommand( EMCL3.midlet.fourthCommand =
                            ConnectionHolder.createCommand( 
                                EMCL3.midlet.fourthCommand,
                                ErrorMessages.get( 14 
                                ),
                                Command.ITEM, 2
                            ) 
                        );
                    }

                    form.addCommand(EMCL3.midlet.optionsCommand =
			ConnectionHolder.createCommand(
			      EMCL3.midlet.optionsCommand,
			      ErrorMessages.get(188),
			      Command.ITEM, 4));

                    form.addCommand(EMCL3.midlet.applyCommand =
			ConnectionHolder.createCommand(
			      EMCL3.midlet.applyCommand,
			      ErrorMessages.get(91),
			      Command.ITEM, 5));

                    form.addCommand(EMCL3.midlet.resetCommand =
			ConnectionHolder.createCommand(
			      EMCL3.midlet.resetCommand,
			      ErrorMessages.get(201),
			      Command.ITEM, 6));

                    // The BACK-type command handles leaving, with the confirmation in
                    // handleCommand.
                    form.addCommand(EMCL3.midlet.saveCommand =
			ConnectionHolder.createCommand(
			      EMCL3.midlet.saveCommand,
			      ErrorMessages.get(194), 
			      Command.BACK, 0));

                    // Item edits come to itemStateChanged here; commands go to the midlet, which
                    // forwards them.
                    form.setItemStateListener(this);
                    form.setCommandListener(EMCL3.midlet);

                    // Hides the field commands if the loaded fields already reached the limit.
                    updateCommands();
                    System.gc();
                }
                display = form;
            } catch (Exception e) {
                ConnectionHolder.postAlert( 
					   e.getMessage(), form, AlertType.ERROR, -2
					   );
            }

            break;

            //---------------------------------------------------------------------
        case TEXT_INPUT:
        case SEND_INPUT:
            // Callers pass 0, 1 or 2 here. Each box has a 50-character email-address constraint
            // and a title for its group.
            switch (widget) {
                case 0:
                    textBox = new TextBox(
                      ErrorMessages.get(85),"",MAXFORM_SUBJECT, TextField.EMAILADDR);
                    break;
                case 1:
                    textBox = new TextBox(
                      ErrorMessages.get(84),"", MAXFORM_SUBJECT, TextField.EMAILADDR
                    );
                    break;
                case 2:
                    textBox = new TextBox(
                        ErrorMessages.get(83),"", MAXFORM_SUBJECT, TextField.EMAILADDR
                    );
                    break;
            }

            // The OK command is refreshed on every text box, and back is the shared midlet
            // command.
            EMCL3.midlet.okCommand = ConnectionHolder.createCommand(
                EMCL3.midlet.okCommand, ErrorMessages.get(159), Command.OK, 0
            );

            textBox.addCommand(EMCL3.midlet.backCommand);
            textBox.addCommand(EMCL3.midlet.okCommand);
            textBox.setCommandListener(EMCL3.midlet);

            display = textBox;
            break;
            //---------------------------------------------------------------------
        case DISCARD_ALERT:
            // The confirm alert uses cancelCommand as its OK-type command and dismissCommand as
            // its BACK-type command. handleCommand stores on the first and leaves without storing
            // on the second.
            alertDialog = ConnectionHolder.createConfirmAlert(
				   ErrorMessages.get(86),
				  EMCL3.midlet,
				  EMCL3.midlet.cancelCommand = ConnectionHolder
				    .createCommand(EMCL3.midlet.cancelCommand,
				     ErrorMessages.get(208),
				     Command.OK, 0),
				  EMCL3.midlet.dismissCommand = ConnectionHolder
		   .createCommand(EMCL3.midlet.dismissCommand,
		   ErrorMessages.get(155), Command.BACK, 0)
		);
            display = alertDialog;
            break;
            //---------------------------------------------------------------------
        case SEND_MENU:
            // The send list's index 0 and 1 have meaning in commit: 0 starts a mail operation and
            // 1 shows warning 93.
            list = ConnectionHolder.createSendOptionsList();
            display = list;
            break;
            //---------------------------------------------------------------------
        case OPTIONS_MENU:

            // Entries are in index order 0, 1, 2, matching categoryIndex and indexLabel, and the
            // current category is preselected.
            list = new List(ErrorMessages.get(168),
                List.IMPLICIT);
            list.setFitPolicy(List.TEXT_WRAP_ON);

            list.append(ErrorMessages.get(169), null);
            list.append(ErrorMessages.get(171), null);
            list.append(ErrorMessages.get(170), null);

            list.addCommand(EMCL3.midlet.backCommand);

            int index = categoryIndex(options);

            list.setSelectedIndex(index, true);
            list.setCommandListener(EMCL3.midlet);

            display = list;
            break;
        }

        // Recorded for every state, including alerts and failed builds, because handleCommand and
        // showMenu read these values.
        this.state = state;
        pendingWidget = widget;

        return display;
    }

    /**
     * Inserts just after the current last item of group offset, then moves that group's end and
     * every later end up by one. Example: ends 0,0,0,1,1,1,2 with offset 1 put the item at index 1
     * and give 0,1,1,2,2,2,3.
     */
    private void insertItem(Vector temp, Item item, int offset) {
        temp.insertElementAt(item, itemOffsets[offset] + 1);
//---- adjust the offsets
        for (int i = offset; i < itemCount; ++i) {
            ++itemOffsets[i];
        }
    }

    /**
     * Same bookkeeping as insertItem, applied to the live form.
     */
    private void insertFormItem(Form form, Item item, int offset) {

        form.insert((itemOffsets[offset] + 1), item);

        for (int i = offset; i < itemCount; ++i) {
            ++itemOffsets[i];
        }
    }

    /**
     * Linear search by equals; returns the first match or -1.
     */
    private static int indexOfItem(Form form, Item item) {
        int result = -1, size = form.size();
        for (int i = 0; i < size && result == -1; ++i){
            if (item.equals(form.get(i))) {
                result = i;
            }
        }

        return result;
    }

    /**
     * Deletes the item and pulls back every group end at or after its index. Returns -1 and
     * changes nothing when the item is not on the form. Example: ends 1,1,1,2,2,2,3 with index 1
     * removed give 0,0,0,1,1,1,2.
     */
    private int removeItem(Form form, Item item) {
        int index = -1;

        if ((index = indexOfItem(form, item)) > -1) {
            form.delete(index);

            for (int i = 0; i < itemOffsets.length; ++i) {
                if (itemOffsets[i] >= index) {
                    --itemOffsets[i];
                }
            }
        }

        return index;
    }

    /**
     * Cleans up an edited text field. In the address groups the text is trimmed and sanitised, and
     * a field left blank is removed. Other text fields are written back unchanged. The field
     * commands are re-checked afterwards.
     */
    public final void itemStateChanged(Item items) {
        int index = indexOfItem(form, items);

        // 1) sanitize text input:

        if (items instanceof TextField) {
            // An item that is no longer on the form is ignored.
            if (index < 0) {
                return;
            }

            String input = ((TextField)items).getString();

            if (index <= itemOffsets[2]) {
                input = ConnectionHolder.sanitize( 
                    ConnectionHolder.trimText( input ), true 
                );
            }

            // Blank means null or empty after cleaning.
            boolean blank = input == null ||
                (input.length() == 0 && input != null);

            boolean lastOne = blank && index <= itemOffsets[2];

            // Any blank address field may go except the lone field at index 0, which must stay as
            // the first group's only field.
            boolean remove = lastOne &&
                (index > 0 || ((index == 0) && itemOffsets[0] > 0));

            if (remove) {
                // pass the label on to the next field of the group
                String label = items.getLabel();

                Item item = null;

                if (index <= itemOffsets[0]) {
                    // For group 0 the removed field is at 0. Removal requires a second field
                    // there, so the next field is at index 1.
                    if (index == 0 && itemOffsets[0] >= 0) {
                        item = form.get((itemOffsets[0] > 0) ? 1 : 0);

                        if (item instanceof TextField) {
                            ((TextField)item).setLabel(label);
                        }
                    }
                } else if (index >= itemOffsets[0] &&
                    index <= itemOffsets[1])
                {
                    // Group 1's first field sits just after group 0's end, at itemOffsets[0] + 1.
                    // Its label moves only if the group has a second field; group 2 below follows
                    // the same pattern.
                    if (index == itemOffsets[0] + 1 &&
                        itemOffsets[1] >= itemOffsets[0] + 2
                    ) {
                        item = form.get(itemOffsets[0] + 2);

                        if (item instanceof TextField) {
                            ((TextField)item).setLabel(label);
                        }
                    }
                } else if (index >= itemOffsets[1] &&
                    index <= itemOffsets[2]
                ) {
                    if (index == itemOffsets[1] + 1 &&
                        itemOffsets[2] >= itemOffsets[1] + 2
                    ) {
                        item = form.get(itemOffsets[1] + 2);

                        if (item instanceof TextField) {
                            ((TextField)item).setLabel(label);
                        }
                    }
                }

                // removeItem also shifts the group ends, so updateCommands below may bring the
                // field commands back.
                removeItem(getForm(), items);
            } else {
                // Writes the cleaned text back into the same field.
                Item item = form.get(index);

                if (item instanceof TextField) {
                    ((TextField)item).setString(input);
                }
            }
        }

        updateCommands();
    }

    /**
     * Removes an item from the form. For an EditableTextItem in mode 2, its size is first
     * subtracted from the running total in settings.timestamp. Returns the removed index, or -1.
     */
    public final int deleteItem(Item item) {

        if (item instanceof EditableTextItem &&
            ((EditableTextItem)item).getMode() == 2
        ) {
            EditableTextItem item_ = (EditableTextItem)item;

            String source = item_.getSource();
            long size = 0;

            // When isBlank is true, the source is parsed as an attachment index into
            // settings.offsets, whose entries are end positions. Index k spans from offsets[k-1],
            // or 0, to offsets[k]. Example: offsets 100, 250 and index 1 give size 150.
            if ( ConnectionHolder.isBlank(source ) ) {
                int offset = ConnectionHolder.parseIndex(source);
                int start = 0;

                if (offset > 0) {
                    start = settings.offsets[offset - 1];
                }
                size = settings.offsets[offset] - start;
                // remember the removed attachment index
                int length = 1;

                // removedIndexes grows by one on each call by copying into a new array; null
                // counts as empty.
                if (removedIndexes != null) {
                    length = removedIndexes.length + 1;
                }

                int[] tmpArray = new int [length];

                for (int i = 0; removedIndexes != null && i < removedIndexes.length; ++i) {
                    tmpArray[i] = removedIndexes[i];
                }

                tmpArray[tmpArray.length-1] = offset;
                removedIndexes = null;
                System.gc();

                removedIndexes = tmpArray;
            } else {
                // Other sources carry their size, read by parseSize.
                size = ConnectionHolder.parseSize(source);
            }

            // Clamped at 0, so a size larger than the total cannot make it negative.
            settings.timestamp = Math.max(0, settings.timestamp - size);
        }

		// The removed index is returned even when no size was counted.
		int index = removeItem(form, item);

        // the next attachment line takes over the group label
        if ( index - 1 == itemOffsets[3] &&
            itemOffsets[4] > itemOffsets[3])
        {
            // Removal leaves itemOffsets[3] unchanged because it lies below the removed index. The
            // test therefore matches only the first attachment line, and the line that moved into
            // that index takes label 16.
            Item label = form.get(index);
            label.setLabel(ErrorMessages.get(16));
        }

        return index;
    }

    /**
     * Adds a line at the end of the attachment group on the live form. It gets label 16 only when
     * the group is still empty.
     */
    public final void appendLine(String text) {
        Item stringItem = ConnectionHolder.createLabelItem(
            ((itemOffsets[3] == itemOffsets[4]) ? 
                ErrorMessages.get(16) :
                ""),
            text, this, EMCL3.screen.getWidth()
        );

        insertFormItem(getForm(), stringItem, 4);
    }

    /**
     * Vector twin of appendLine, used while the form is being built.
     */
    private void addLine(Vector temp, String text) {
        Item stringItem = ConnectionHolder.createLabelItem((itemOffsets[3] == itemOffsets[4] ? 
                ErrorMessages.get(16) : ""), text,
                this, EMCL3.screen.getWidth());
        insertItem(temp, stringItem, 4);
    }

    /**
     * Adds a value to address group offset while the form being built is under the field limit.
     * The lone empty first field is filled in place rather than getting a second field. Otherwise
     * a new field is inserted, labelled 84 or 83 only when it starts group 1 or 2. New group 0
     * fields stay unlabelled.
     */
    private void addTextField(Vector temp, String value, int offset) {
        if (itemOffsets[2] < MAX_HEADING) {
            // Index 0 of temp is the first address field, because createScreen inserts it first.
            if (offset == 0 && (itemOffsets[0] == 0) && ((TextField)temp.elementAt(0)).getString().equals("")) {
				
                if (value.length() > MAXFORM_SUBJECT) {
                    value = value.substring(0, MAXFORM_SUBJECT);
                }

                Object item = temp.elementAt(0);

                if (item instanceof TextField) {
                    ((TextField)item).setString(value);
                }

            } else {
                String label = "";

                if (offset > 0 &&
                    (itemOffsets[offset] == itemOffsets[offset - 1])
                ) {
                    label = ErrorMessages.get(
                        (offset == 1 ? 84 : 83));
                }

                insertItem(temp, ConnectionHolder.createTextField(label, value,MAXFORM_SUBJECT, TextField.EMAILADDR), offset);
            }
        }
    }

    /**
     * Live-form twin of addTextField, used by the text box OK handler. Once the limit is reached,
     * the value is not added.
     */
    private void insertFormField(String value, int offset) {
        if (itemOffsets[2] < MAX_HEADING) {
            // Form item 0 is the first address field, as laid out by createScreen.
            if (offset == 0 && (itemOffsets[0] == 0) && (((TextField)getForm().get(0)).getString()).equals("")) {
                if (value.length() > MAXFORM_SUBJECT) {
                    value = value.substring(0, MAXFORM_SUBJECT);
                }
                Item item = getForm().get(0);

                if (item instanceof TextField) {
                    ((TextField)item).setString(value);
                }

            } else {
                String label = "";

                if (offset > 0 &&
                    (itemOffsets[offset] == itemOffsets[offset - 1])
                ) {
                    label = ErrorMessages.get(
                        offset == 1 ? 84 : 83);
                }

                insertFormItem(getForm(),
                    ConnectionHolder.createTextField( label, value, MAXFORM_SUBJECT, TextField.EMAILADDR), offset
                );
            }
        }
    }

// converts flags to list index

    private static int categoryIndex(final RecordEntry options) {
        // Flag 8192 gives 0 and 2048 gives 2. Anything else, including 4096 or no flag, gives 1.
        // 8192 wins if both are set.
        int result = 1;
        if (RecordEntry.hasFlags(options, 8192)) {
            result = 0;
        } else if (RecordEntry.hasFlags(options, 2048)) {
            result = 2;
        }
        return result;
    }

// converts list index to flag

    private static int indexToFlag(final int index) {
        // Index 0 gives 8192 and 2 gives 2048. Any other index gives 4096, the default category.
        int result = 4096;
        if (index == 0) {
            result = 8192;
        } else if (index == 2) {
            result = 2048;
        }

        return result;

    }

    /**
     * Reduces any flag state to the single category flag that categoryIndex would pick.
     */
    private int indexOfFlag(final RecordEntry options) {
        return indexToFlag(categoryIndex(options));
    }

    private String flagLabel(final RecordEntry options) {
        return indexLabel(categoryIndex(options));
    }

    /**
     * Labels follow the same mapping: 169 for index 0, 170 for index 2, 171 otherwise.
     */
    private static String indexLabel(int index) {
        String result = ErrorMessages.get(171);
        if (index == 0) {
            result = ErrorMessages.get(169);
        } else if (index == 2) {
            result = ErrorMessages.get(170);
        }
        return result;

    }

    /**
     * Clears all three category flags and sets the given one. The label goes into group 5 of the
     * item vector: it is inserted when the group is empty, otherwise the existing item's text is
     * replaced.
     */
    private void setCategoryText(final Vector temp, final String text, final int flag,
			 final RecordEntry options) {
        RecordEntry.removeFlags( options, 8192);
        RecordEntry.removeFlags( options, 2048);
        RecordEntry.removeFlags( options, 4096);
        RecordEntry.addFlags( options, flag );

        if (itemOffsets[5] == itemOffsets[4]) {
            insertItem( temp, ConnectionHolder.createStringItem(
                ErrorMessages.get(167), text, false),
                5
            );
        } else {
            // Group 5 holds a single StringItem, so its end index is that item.
            StringItem statusItem = (StringItem)temp.elementAt(itemOffsets[5]);
            statusItem.setText(text);
        }
    }

    /**
     * Live-form twin of setCategoryText, reached from the options list.
     */
    private void setCategoryTextOnForm( final String text,
			 final int flag,
			 final RecordEntry options) {

        RecordEntry.removeFlags( options, 8192);
        RecordEntry.removeFlags( options, 2048);
        RecordEntry.removeFlags( options, 4096);
        RecordEntry.addFlags( options, flag );


        // An empty group 5 gets a new status item. Otherwise the existing item is updated only if
        // it is a StringItem.
        if (itemOffsets[5] == itemOffsets[4]) {
            insertFormItem(getForm(),
			   ConnectionHolder.createStatusItem(ErrorMessages.get(
			        167), text), 
			   5);
        } else {
            Item item = getForm().get(itemOffsets[5]);

            if (item instanceof StringItem) {
                StringItem statusItem = (StringItem)item;
                statusItem.setText(text);
            }
        }
    }

    /**
     * Starts sending. Without any address text, the address box for group 0 opens in SEND_INPUT
     * state, and its OK returns to the send list. Otherwise the send list opens at once. The
     * current state is saved for the list's back command.
     */
    public final void showMenu() {
        this.pendingAction = state;

        Displayable display = null;

        if (!hasAnyText()) {
            display = createScreen(SEND_INPUT, (byte) 0);
        } else {
            display = createScreen(SEND_MENU, NO_FIELD);
        }

        EMCL3.midlet.alertDisplay.showAlertThen(null, display);
    }

    /**
     * Stores with the COMMIT kind and no send; exceptions propagate to handleCommand.
     */
    public final void save()
    throws RecordStoreFullException, RecordStoreException, AlertException,
    IOException {

        commit(false);
    }

//---------------------------------------------------------------------

    public final void setName(String charset) {
        settings.charset = charset;
    }

//---------------------------------------------------------------------

    private boolean isEmpty() {
        // Reports nothing worth keeping: the stored body is empty, every text field and editor on
        // the form is empty, and the category is the default flag 4096. A null body counts as not
        // empty. The loop stops at the first non-empty item.
        boolean flag = settings != null && settings.body != null && (settings.body.length() <= 0);

        int index = 0;
        Item formItem = null;
        for (int i = 0; flag == true && i < form.size(); ++i) {
            formItem = form.get(i);

            if (null != formItem) {
                if (formItem instanceof TextField) {
                    flag = ((TextField)formItem).getString().length() == 0;
                    ++index;
                } else if (formItem instanceof EditableTextItem) {
                    flag = ((EditableTextItem)formItem).getText().length() == 0;
                    ++index;
                }
            }
        }

        flag = flag && RecordEntry.hasFlags(options, 4096);

        return flag;
    }

    /**
     * True when any address field holds text. The loop stops before itemOffsets[3], the text
     * field, so it covers groups 0 to 2 only.
     */
    private boolean hasAnyText() {
        int index = itemOffsets[3];
        boolean flag = false;
        for (int i = 0; i < index && !flag; ++i) {
            Item item = getForm().get(i);

            if (item instanceof TextField) {
                String text = ((TextField)item).getString();
                flag = text != null && (text.length() > 0);
            }
        }

        return flag;
    }

//---------------------------------------------------------------------

    private void updateCommands() {

        // The three field commands are removed when itemOffsets[2] reaches MAX_HEADING and come
        // back when it drops below. commandsHidden makes each change happen once per crossing.
        if (form != null) {
            if (itemOffsets[2] >= MAX_HEADING && commandsHidden == false) {
                form.removeCommand(EMCL3.midlet.thirdCommand);
                form.removeCommand(EMCL3.midlet.secondCommand);
                form.removeCommand(EMCL3.midlet.firstCommand);
                commandsHidden = !commandsHidden;

            } else if (itemOffsets[2] < MAX_HEADING && commandsHidden) {
                form.addCommand(EMCL3.midlet.thirdCommand);
                form.addCommand(EMCL3.midlet.secondCommand);
                form.addCommand(EMCL3.midlet.firstCommand);
                commandsHidden = !commandsHidden;
            }
        }
    }

//---------------------------------------------------------------------

    public final String getLabel() {
        // Returns the charset of the edited page, the same value setName writes.
        return settings.getCharset();
    }

    /**
     * Attachment indexes removed through deleteItem, handed to storePageFor; null when none were
     * removed.
     */
    private int[] removedIndexes;
//---------------------------------------------------------------------

    private void commit(boolean committed)
    throws AlertException, RecordStoreFullException, RecordStoreException,
    IOException {

        // Copies the form into settings group by group, updates the record selected in the record
        // list for edit, reply and forward, builds an outbox entry from options, and stores both
        // with CachedPage.storePageFor. committed is true only from the send list. settings is
        // null afterwards even on failure, and reset(true) finishes the editor.
        EMCL3.midlet.alertDisplay.showMessage(
            ErrorMessages.get(165));

        // This local type shadows the field: here it is the storage kind, while this.type is the
        // editing mode.
        int type = committed ? SAVE : COMMIT;


        boolean attachments = false;
        int offset = 0, entry = 0, start = -1, count = 0;

        // Cleared so the loops below can append.
        settings.heading = "";
        settings.description = "";
        settings.summary = "";
        settings.attachments = null;

        settings.text = "";
        settings.body = "";

        // offset walks through the form items, group by group
        for (int item = 0; item < itemOffsets.length; ++item) {
            // start holds the previous group's end, so count is the group's item count and offset
            // walks through the items in order. Example: ends 1,1,2,3,5,5,6 give group 0 items 0
            // and 1, an empty group 1, group 2 item 2, text item 3, attachments 4 and 5, no
            // category line, and body 6.
            entry = itemOffsets[item];

            count = entry - start;

            switch (item) {
                case 0:
                    for (; offset <= entry; ++offset) {
                        String temp = ((TextField)getForm().get(offset)).getString();
                        // Values are joined with commas, and the first value gets none: fields a
                        // and b give a,b.
                        settings.heading +=
                                ((settings.heading != null && settings.heading.length() > 0) ? ("," + temp) : temp);
                    }
                    break;
                case 1:
                    for (; offset <= entry; ++offset) {
                        String temp = ((TextField)getForm().get(offset)).getString();
                        settings.description +=
                                ((settings.description != null && settings.description.length() > 0) ? ("," + temp) : temp);
                    }
                    break;
                case 2:
                    for (; offset <= entry; ++offset) {
                        String temp = ((TextField)getForm().get(offset)).getString();
                        settings.summary +=
                                ((settings.summary != null && settings.summary.length() > 0) ? ("," + temp) : temp);
                    }
                    break;
                case 3:
                    settings.text = ((TextField)getForm().get(offset++)).getString();
                    break;
                case 4:
                    if (count > 0) {
                        String[] tempAttArray = new String[count];

                        int position = 0, length = 0;
                        String path = null;
                        // Sources for which isBlank is true are left out, and the rest are packed
                        // in form order into settings.attachments. attachments becomes true
                        // whenever the group has lines, even if all of them are left out.
                        while (offset <= entry) {
                            if ( ConnectionHolder.isBlank(
                                    path = ((EditableTextItem)getForm().get(offset)).getSource() )
                            ){
                                tempAttArray[position] = null;
                            }
                            else{
                                tempAttArray[position] = path;
                                ++length;
                            }
                            ++offset;
                            ++position;
                        }

                        String[] array = new String[length];
                        position = 0;
                        for (int i = 0; i < tempAttArray.length; ++i) {
                            if (null != tempAttArray[i]) {
                                array[position++] = tempAttArray[i];
                            }
                        }
                        settings.attachments = null;
                        settings.attachments = array;

                        System.gc();

                        attachments = true;
                    }
                    break;
                case 5: // category line
                    if (count > 0) {
                        ++offset;
                    }
                    break;
                case 6:
                    settings.body = ((EditableTextItem)getForm().get(offset++)).getText();
                    break;
                default:
            }
            start = entry;
        }

        RecordEntry entry_ = null;

        // Every mode but create works on the record selected in the record list. In create mode
        // entry_ stays null.
        if (this.type != TYPE_CREATE)  {
            entry_ = (RecordEntry)ConnectionHolder.records.elementAt(RecordMenu.selectedPosition);
            entry_.removeFlags(131072);
        }

        // Both flags are cleared first, then reply sets 1024 and edit sets 512.
        if ((this.type == TYPE_EDIT || this.type == TYPE_REPLY)) {
            RecordEntry.removeFlags(entry_, 1024);
            RecordEntry.removeFlags(entry_, 512);
            int current = 0;
            if (this.type == TYPE_REPLY) {
                current = 1024;
            } else if (this.type == TYPE_EDIT) {
                current = 512;
            }
            RecordEntry.addFlags( entry_, current );
        }

//---- for update messages we need to set status at caller
        if ((this.type == TYPE_FORWARD) && !(initialType == 4 && type == SAVE)
                && !(initialType == 5 && type == COMMIT)) {
            // For a forward, the record's summary and attachment flag are refreshed, except when
            // the storage kind changed from COMMIT to SAVE or from SAVE to COMMIT.
            settings.prepareSummary(entry_);

            entry_.removeFlags(64);
            if (attachments) {
                RecordEntry.addFlags(entry_, 64);
            }
        }

        // The outbox entry takes its summary from settings and its flags, slot, updated value and
        // type from options. Flag 64 marks that attachment lines were present.
        RecordEntry outbox = new RecordEntry();
        settings.prepareSummary(outbox);
        outbox.copyFlags(options);
        outbox.slot = options.slot;
        outbox.updated = options.updated;
        outbox.type = options.type;

        // ... outbox status
        outbox.removeFlags(64);
        if (attachments) {
            RecordEntry.addFlags(outbox, 64);
        }

        long outboxRecordId = -1;

        // Only a reply passes the page's current record id to storePageFor; other modes pass -1.
        if (this.type == TYPE_REPLY) {
            outboxRecordId = settings.recordId;
        }

        // The page gets record id -1 unless it is a forward stored with the same kind it came
        // from.
        if (this.type != TYPE_FORWARD || (this.type == TYPE_FORWARD && initialType != type)) {
            settings.recordId = -1;
        }

        // When the storage kind changes, the outbox entry loses its slot, has flag 256 replaced by
        // 128, and gets type 1.
        if (initialType != type) {
            outbox.slot = -1;
            RecordEntry.removeFlags(outbox, 256);
            RecordEntry.removeFlags(outbox, 128);
            int flag = 128;
            RecordEntry.addFlags(outbox, flag);
            outbox.type = 0x1;
        }

        // A page with record id -1 gets the current time as sort key and link.
        if (settings.recordId == -1) {
            outbox.sortKey = System.currentTimeMillis();
            settings.link = ConnectionHolder.currentTime();              
        }

        try {
            CachedPage.storePageFor(settings, outbox, type, true, outboxRecordId, true, removedIndexes, true);
            // The first send option starts a MailOperation in mode 3 with the outbox entry. Both
            // settings references are dropped before it starts.
            if (type == SAVE && selection == 0) {
                settings = null;
                EMCL3.settings = null;
                System.gc();
                EMCL3.mailOperation = new MailOperation((byte) 3, outbox);
                EMCL3.mailOperation.start2();
            }
        } catch (Exception e) {
            // A full record store keeps its type so handleCommand can show its own alert. Anything
            // else becomes an AlertException with the same message.
            if (e instanceof RecordStoreFullException) {
                throw((RecordStoreFullException) e);
            }
            throw new AlertException(e.getMessage());
        } finally {
            // settings is nulled whether or not storing succeeded.
            settings = null;
        }

        Alert alert = null;

		// Edit, reply, and a forward stored with the current list's type update that record's list
		// item and save it under the list type.
		if (this.type ==  TYPE_EDIT || this.type == TYPE_REPLY ||
            (this.type ==  TYPE_FORWARD && type ==      EMCL3.menuType.listType))
        {
			RecordMenu.appendRecordItem(RecordMenu.getCurrentList(), true, false, entry_);
			RecordEntry.saveEntry(entry_, EMCL3.menuType.listType);

		}

		Displayable display = parentDisplay;

        // The second send option shows warning 93 and a plain store shows 92, each for 1.5 seconds
        // before parentDisplay. The first send option shows no alert here.
        if (selection == 1 && committed == true) {

            alert = ConnectionHolder.createWarningAlert(ErrorMessages.get(93), 1500);
            EMCL3.midlet.alertDisplay.showAlertThen(alert, display);
        } else if (committed == false) {
            alert = ConnectionHolder.createWarningAlert(ErrorMessages.get(92), 1500);
            EMCL3.midlet.alertDisplay.showAlertThen(alert, display);
        }

        reset(true);
    }

    /**
     * Returns the first EditableTextItem on the form whose isOwnAlert accepts the given screen.
     * Returns null when there is no form, no screen or no match.
     */
    private EditableTextItem findItem(Displayable display) {
        EditableTextItem editor = null;
        if (form != null) {
            int length = form.size();

            for (int i = 0; display != null && i < length && editor == null; ++i) {
                if (form.get(i) instanceof EditableTextItem) {
                    editor = (EditableTextItem)form.get(i);
                    if (!editor.isOwnAlert(display)) {
                        editor = null;
                        continue;
                    }
                }
            }
        }

        return editor;
    }

    /**
     * Detaches the form from its listeners, removes every command this class adds, and sets the
     * shared command fields in EMCL3.midlet to null. A form with more than one item is emptied
     * down to one blank StringItem.
     */
    private void removeCommands() {
        if (form != null) {
            form.setCommandListener(null);
            form.setItemStateListener(null);
            form.setTitle("\n");

            if (EMCL3.midlet.resetCommand != null) {
                form.removeCommand(EMCL3.midlet.resetCommand);
            }

            if (EMCL3.midlet.applyCommand != null) {
                form.removeCommand(EMCL3.midlet.applyCommand);
            }

            if (EMCL3.midlet.optionsCommand != null) {
                form.removeCommand(EMCL3.midlet.optionsCommand);
            }

            if (EMCL3.midlet.thirdCommand != null) {
                form.removeCommand(EMCL3.midlet.thirdCommand);
            }

            if (EMCL3.midlet.fourthCommand != null) {
                form.removeCommand(EMCL3.midlet.fourthCommand);
            }

            if (EMCL3.midlet.secondCommand != null) {
                form.removeCommand(EMCL3.midlet.secondCommand);
            }

            if (EMCL3.midlet.firstCommand != null) {
                form.removeCommand(EMCL3.midlet.firstCommand);
            }

            if (EMCL3.midlet.saveCommand != null) {
                form.removeCommand(EMCL3.midlet.saveCommand);
            }
            if (form.size() > 1) {
                form.deleteAll();
                form.append(new StringItem("", ""));
            }

            EMCL3.midlet.firstCommand = null;
            EMCL3.midlet.secondCommand = null;
            EMCL3.midlet.thirdCommand = null;
            EMCL3.midlet.fourthCommand = null;
            EMCL3.midlet.optionsCommand = null;
            EMCL3.midlet.applyCommand = null;
            EMCL3.midlet.resetCommand = null;
            EMCL3.midlet.saveCommand = null;
        }
    }

    /**
     * Always drops the text box and list and detaches their listener. With release true it also
     * tears down the form, the alert, settings, options and itemOffsets, and clears the shared OK,
     * cancel and dismiss commands. After that createScreen and the offset helpers cannot run,
     * because itemOffsets is null.
     */
    private void reset(boolean release) {
        if (textBox != null) {
            textBox.setCommandListener(null);
            textBox = null;
        }

        if (list != null) {
            list.setCommandListener(null);
            list = null;
        }

        if (release) {
            if (form != null) {
                removeCommands();
                form = null;
            }

            if (alertDialog != null) {
                alertDialog.setCommandListener(null);
                alertDialog = null;
            }

            settings = null;
            options = null;

            itemOffsets = null;

            EMCL3.midlet.okCommand = null;

            EMCL3.midlet.cancelCommand = null;
            EMCL3.midlet.dismissCommand = null;

            removedIndexes = null;
        }

        System.gc();
    }
}
