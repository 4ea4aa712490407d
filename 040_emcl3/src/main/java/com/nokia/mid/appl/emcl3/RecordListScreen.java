/*
 * Drives the screens for one group of stored records, chosen by mode: a root list showing up to 50
 * records from scrollOffset, a paged text form, a detail form, and short choice lists or an alert
 * for confirming actions. The state byte names the screen on show; showScreen releases the
 * previous transient screen, builds the next one and returns it, and callers hand the result to
 * EMCL3.instance.screenManager. onCommand routes each command by the Displayable that raised it,
 * handling back, paging and confirmation results itself and passing the rest to dispatchCommand.
 * Row i of rootList and element i of MimeUtil.items describe the same record, and the static
 * selectedIndex picks it. Menu commands live in shared EMCL3.instance fields, rebuilt by
 * updateCommands and removed by removeAllCommands or releaseScreens.
 */
package com.nokia.mid.appl.emcl3;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class RecordListScreen {
  /**
   * Row picked in the open choice list; used as an index into choices and MimeUtil.names, as the
   * create or update decision, and kept in lastIndex when a list is replaced.
   */
  public int choice;
  /**
   * Index of the selected record, shared by rootList and MimeUtil.items; most record actions read
   * the element at this index.
   */
  public static int selectedIndex;  
  /**
   * Group type, 1 to 5, that selects the record store group, the menu built by updateCommands and
   * the window size given by StoredRecord.groupSize.
   */
  public int mode;
  /**
   * Transient choice list for the CONFIRM_ states; null while another screen is shown.
   */
  public List listView;
  /**
   * Static root list of records; set to null to make showScreen(ROOT_LIST) reload the current
   * window from the store instead of reusing it.
   */
  public static List rootList;
  protected String title = "";
  /**
   * While set and active, each command is handed to it first and the normal routing in onCommand
   * is skipped.
   */
  protected FileBrowserScreen pendingDialog = null; 
  /**
   * Screen currently shown, one of the byte constants below; STARTUP_VIEW and ROOT_LIST share the
   * value 1.
   */
  private byte state;
  /**
   * State at the time dispatchCommand last ran, so cancelling the delete alert or leaving the
   * detail form returns to the screen that opened it.
   */
  private byte savedState;
  /**
   * State before the last showScreen call, used by the back command on a choice list.
   */
  private byte previousState;
  /**
   * Selection passed to readText, buildForm, buildPageForm and decodeText; set from MimeUtil.names
   * by the CONFIRM_NOTIFY list and reset to null when a record is opened with the select command.
   */
  private String name;
  private Form form;  
  private Alert alertView;
  /**
   * Maps each row of the CONFIRM_DELETE list to the group number it stands for, as filled by
   * createChoiceList.
   */
  private byte[] choices;  
  /**
   * Page data of the record being viewed, loaded by openEditSession; several menus test its
   * hasLabels, so it must be set before a page menu is built.
   */
  private StoredPage editor;
  private StoredRecord currentRecord;
  private String[] labels;  
  private int[] indices = null;
  /**
   * Row to reselect in a list when the back command returns to it; -1 means none.
   */
  private int lastIndex = -1;  
  /**
   * Reading positions per page, four Integers each: at 4p the scrollY, at 4p+1 the pendingRecord
   * and at 4p+2 the bytesRead the editor had when page p began, and at 4p+3 the consumedBytes
   * after page p was built.
   */
  private Vector history = null;
  /**
   * Index of the first record in the root list window; moves in steps of 50 and is clamped at 0
   * when moving back.
   */
  public static int scrollOffset = 0;
  /**
   * Group size for mode, read once at construction.
   */
  int flags = 0;  
  /**
   * Zero-based page of the text form now shown; W is offered only when it is above 0.
   */
  private int pageIndex;
  /**
   * True when the create flow was started by itemCommandB5 rather than extraCommandOo; it picks
   * how author, url and name are filled in the CONFIRM_CREATE step.
   */
  private boolean editing;

  /**
   * Builds the root list for the given group type and shows it when show is set. On failure an
   * error alert is shown over the main list and EMCL3.currentSubScreen is cleared.
   */
  public RecordListScreen(int type, boolean show) {

    mode = type;
    // rootList is static, so clearing it makes showScreen build a fresh list for this group rather
    // than reuse one left by another instance.
    rootList = null;
    
    flags = StoredRecord.groupSize(type);
    
    try {
      // The selection argument has no effect here: releaseScreens has just cleared listView, so
      // showScreen returns rootList unchanged by it.
      rootList = (List)showScreen(RecordListScreen.ROOT_LIST, 0, 0);      

      if (show) {
        EMCL3.instance.screenManager.show(null, rootList);
      }     
    }
    catch (Exception ex) {
      MimeUtil.showAlert(ex.getMessage(), EMCL3.mainList, AlertType.ERROR, -2);
      EMCL3.currentSubScreen = null;
    }
  }

  /**
   * Handles one command from any of this object's screens and returns true only when the back
   * command closed the root list, after releaseScreens(true) has dropped the shared references.
   * Synchronized so commands are processed one at a time. Any exception is shown as an error alert
   * over the root list and the root menu is rebuilt.
   */
  public synchronized boolean onCommand(Command cmd, Displayable d) {

    boolean exit = false;
    boolean stay = false;

    try {
      // An open file browser dialog takes the command first. If it is no longer active, or its
      // onCommand reports it done, it is dropped and page 0 of the text view is rebuilt. When it
      // was active, stay remains true and no branch below runs for this command, even if the
      // dialog has just finished.
      if (pendingDialog != null) {
        stay = pendingDialog.isActive();
        if (!stay || pendingDialog.onCommand(cmd, d)) {
          pendingDialog = null;
          EMCL3.instance.screenManager.show(null, showScreen(PAGE_VIEW, 0, -1));
        }
      }
      
      if (!stay) {
        if (d == rootList) {
          if (cmd == EMCL3.instance.backCommand) {
            exit = true;
            EMCL3.currentSubScreen = null;
            // scrollOffset is static, so it is reset here; otherwise the next root list built
            // would start at this window.
            scrollOffset = 0;
            EMCL3.instance.screenManager.show(null, EMCL3.instance.getCurrentScreen());
          }
          else if (cmd == EMCL3.instance.extraCommandD) {
            // Next window of 50 records; rootList is cleared so showScreen calls createList again
            // with the new offset. Example: offset 50 becomes 100 and records from index 100
            // onward are collected.
            scrollOffset += 50;
            
            List temp = null;
            rootList = temp;
            EMCL3.instance.screenManager.show(null, showScreen(RecordListScreen.ROOT_LIST, 0, -1));           
          }
          else if (cmd == EMCL3.instance.extraCommandQ) {            
            // Previous window, clamped at 0: offset 100 becomes 50, offset 30 becomes 0.
            scrollOffset = Math.max(scrollOffset - 50, 0);
            
            List temp = null;
            rootList = temp;
            EMCL3.instance.screenManager.show(null, showScreen(RecordListScreen.ROOT_LIST, 0, -1));
          }
          else if (cmd == EMCL3.instance.settingsCommand) {            
            EMCL3.currentTask = new SyncTask((byte) 11, mode);
            
            EMCL3.currentTask.execute();
          }                    
          else {
            // Every other root list command, including implicit selection of a row, goes through
            // dispatchCommand.
            dispatchCommand(cmd);
          }
        }
        else if (d == listView) {
          if (cmd == EMCL3.instance.backCommand) {                      
            // Returns to the screen that opened this list; lastIndex is read before showScreen
            // overwrites it, so the row chosen there is reselected when that screen is also a
            // choice list.
            EMCL3.instance.screenManager.show(null, showScreen(previousState, 0, lastIndex));
            
            listView = null;
          }
          else {            
            // All the list operations end up here
            switch (state) {
              
              // The user chose how the new entry starts from the two-row list built by showScreen.
              // Choice 0 starts with no text from the current record; otherwise, unless the record
              // carries flag 262144, the reading position is reset and readText(4500, ...) fills
              // pendingText from the start. A pendingRecord of -1 is what navigatePage and
              // updateCommands read as no further page.
              case RecordListScreen.CONFIRM_CREATE: {
                // Menu commands are removed while the edit session is prepared and put back by
                // updateCommands below.
                removeAllCommands();

                if (choice == 0) {
                  // Empty message
                  editor.pendingText = "";
                  
                  editor.pendingRecord = -1;
                }
                else {
                  if (currentRecord.hasFlag(262144)) {
                    editor.pendingText = "";
                    editor.pendingRecord = -1;
                  }
                  else {
                    editor.pendingRecord = 0;
                    editor.scrollY = 0;
                    editor.bytesRead = 0;
                    editor.pendingText = null;
                    
                    System.gc();
                    
                    editor.pendingText = editor.readText(4500, name, 0);
                  }
                  
                  System.gc();
                }
                
                editor.storeId = -1L;
                
                // With editing set, the summary, if any, becomes the title and removeToken is
                // applied to author, url and name using baseUrl; otherwise author takes the
                // summary, or the title when the summary is empty, and url and name are emptied.
                // Either way the title ends up empty.
                if (editing) {
                  if (editor.summary.length() > 0) {
                    editor.title = editor.summary;
                  }
                    
                  editor.author = MimeUtil.removeToken(editor.baseUrl, editor.author, editor.title);
                  editor.url = MimeUtil.removeToken(editor.baseUrl, editor.url, null);
                  editor.name = MimeUtil.removeToken(editor.baseUrl, editor.name, null);
                  
                  System.gc();
                }
                else {
                  if (editor.summary.length() > 0) {
                    editor.author = editor.summary;
                  }
                  else {
                    editor.author = editor.title;
                  }

                  editor.url = "";
                  editor.name = "";                       
                }
                
                editor.title = "";                
              
                // Adds the Strings.get(127) prefix unless the text already begins with it,
                // compared case-insensitively, so repeating the action does not stack prefixes.
                if (!editor.text.toUpperCase().startsWith(Strings.get(127).toUpperCase())) {
                  editor.text = Strings.get(127) + editor.text;
                }
                
                StoredRecord newRecord = new StoredRecord();

                newRecord.level = 0;
                
                form = null;
                System.gc();                

                // Back on the root list before the edit session opens; a LimitException below
                // keeps this state and shows its message for 3000 ms over the root list.
                state = STARTUP_VIEW;
                updateCommands(STARTUP_VIEW, false);
             
                // Group 3 opens the session with edit mode 3, every other group with 5.
                int editMode;
                if (mode == 3) {
                  editMode = 3;
                }
                else {
                  editMode = 5;
                }
                
                try {
                  EMCL3.currentDetailScreen = new EditSession(rootList, 
                                                editor, newRecord, editMode, (byte) 1, name);
                }
                catch (LimitException ex) {
                  state = STARTUP_VIEW;
                  updateCommands(STARTUP_VIEW, false);

                  Alert alert = MimeUtil.createInfoAlert(ex.getMessage(), 3000);
                  EMCL3.instance.screenManager.show(alert, rootList);
                  
                  EMCL3.currentDetailScreen = null;
                  
                  alert = null;
                }
                
                System.gc();
                break;                
              }              
              // choices maps the chosen row to a target group: deleteRecord moves the selected
              // record there, removes its row, confirms and rebuilds the root list.
              case RecordListScreen.CONFIRM_DELETE: {                            
                currentRecord = (StoredRecord)MimeUtil.items.elementAt(selectedIndex);
                deleteRecord(selectedIndex, currentRecord, choices[choice], true);
                
                choices = null;
                System.gc();
                break;
              }              
              // Stores the name chosen from the list built from the editor's charset, reloads the
              // page data without reset when a record is open, and shows page 0 again with that
              // name.
              case RecordListScreen.CONFIRM_NOTIFY: {
                name = MimeUtil.names[choice];

                if (editor != null) {
                  currentRecord = (StoredRecord)MimeUtil.items.elementAt(selectedIndex);                
                  editor = openEditSession(currentRecord, false);
                }

                EMCL3.instance.screenManager.show(null, showScreen(PAGE_VIEW, 0, -1));
                break;
              }              
              // The selected record is moved to group 5 without an alert; then choice 0 starts
              // SyncTask kind 3 for it and choice 1 shows a confirmation for 1500 ms. decision
              // keeps the chosen row as read before deleteRecord runs.
              case RecordListScreen.CONFIRM_UPDATE: {
                removeAllCommands();
                
                int decision = choice;               
                currentRecord = (StoredRecord)MimeUtil.items.elementAt(selectedIndex);
     
                deleteRecord(selectedIndex, currentRecord, 5, false);
                
                if (decision == 0) {
                  EMCL3.currentTask = new SyncTask((byte) 3, currentRecord);
                  
                  EMCL3.currentTask.execute();

                  state = STARTUP_VIEW;
                  updateCommands(STARTUP_VIEW, false);
                }
                else if (decision == 1) {
                  state = STARTUP_VIEW;
                  updateCommands(STARTUP_VIEW, false);
                  
                  final Alert alert = MimeUtil.createConfirmAlert(Strings.get(93), 1500);
                  
                  EMCL3.instance.screenManager.show(alert, rootList);
                }
                                 
                editor = null;
                currentRecord = null;
                System.gc();
                break;
              }              
              // Any other state hands the command to dispatchCommand.
              default: {    
                dispatchCommand(cmd);
                break;
              }
            }
          }
        }
        else if (d == alertView) {
          // Cancel on the delete alert returns to the screen saved when the alert was opened; the
          // root list is reused as it stands, while the page view is rebuilt from page 0.
          if (cmd == EMCL3.instance.extraCommandM) {
            switch (savedState) {
              case ROOT_LIST: {
                editor = null;

                EMCL3.instance.screenManager.show(null, showScreen(ROOT_LIST, 0, -1));
                break;
              }
              case PAGE_VIEW: {
                EMCL3.instance.screenManager.show(null, showScreen(PAGE_VIEW, 0, -1));
                break;
              }
              default: {
                break;
              }
            }
          }
          else if (cmd == EMCL3.instance.extraCommandU) {
            // Confirming deletion: the highlight moves up one row first so a neighbour stays
            // selected once the row is gone. The record is then deleted from the store for this
            // group, its row and item are removed, and a confirmation alert is shown.
            if (selectedIndex > 0) {
              rootList.setSelectedIndex(selectedIndex - 1, true);
            }
            
            currentRecord = (StoredRecord)MimeUtil.items.elementAt(selectedIndex);
         
            StoredPage.delete(currentRecord, mode, true);
            
            removeChoice(selectedIndex);
            
            Alert alert = MimeUtil.createConfirmAlert(Strings.get(44), 1500);

            EMCL3.instance.screenManager.show(alert);
            
            // When the window is now empty, scrollOffset is recomputed by StoredRecord.clampIndex
            // from mode and choice before the list is rebuilt; otherwise the same window is
            // reloaded. Both paths clear rootList so the records are read again.
            if (rootList.size() == 0) {
              List temp = null;                           
              rootList = temp;

              scrollOffset = StoredRecord.clampIndex(mode, choice);
              
              EMCL3.instance.screenManager.show(null, showScreen(ROOT_LIST, 0, -1));
            }
            else {
              List temp = null;                            
              rootList = temp;

              EMCL3.instance.screenManager.show(null, showScreen(ROOT_LIST, 0, -1));
            }
                
            alert = null;           
                
            currentRecord = null;
            editor = null;
            System.gc();
          }
        }
        else if (d == form) {
          // Back from the page view drops the page data and returns to the root list; back from
          // the detail form returns to whichever screen opened it, as recorded in savedState,
          // reselecting lastIndex if that screen is a list.
          if (cmd == EMCL3.instance.backCommand) {
            switch (state) {
              case PAGE_VIEW: {
                editor = null;
                currentRecord = null;
                System.gc();

                EMCL3.instance.screenManager.show(null, showScreen(ROOT_LIST, 0, -1));                
                break;
              }
              
              case DETAIL_VIEW: {
                EMCL3.instance.screenManager.show(null, showScreen(savedState, 0, lastIndex));
                break;
              }
              
              default: {
                break;
              }
            }
          }
          else {
            dispatchCommand(cmd);
          }
        }
      }
    }
    catch (Exception ex) {
      // Any failure is reported over the root list and the state returns to the root list with its
      // menu rebuilt.
      MimeUtil.showAlert(ex.getMessage(), rootList, AlertType.ERROR, -2);
      
      state = STARTUP_VIEW;
      updateCommands(STARTUP_VIEW, false);
    }

    // Done after the try so the previous screen is already shown before rootList, the shared
    // commands and the session fields are cleared.
    if (exit) {
      releaseScreens(true);
    }
     
    return exit;
  }

  /**
   * Screen states held in state, savedState and previousState. STARTUP_VIEW equals ROOT_LIST, so
   * updateCommands(STARTUP_VIEW, ...) builds the root list menu; ALERT_DELETE_SELECTED (9) is
   * declared at the end of the class.
   */
  public static final byte ROOT_LIST = 1;
  public static final byte PAGE_VIEW = 3;
  public static final byte DETAIL_VIEW = 5;
  public static final byte CONFIRM_CREATE = 6;
  public static final byte CONFIRM_DELETE = 7;
  public static final byte CONFIRM_NOTIFY = 8;  
  public static final byte CONFIRM_UPDATE = 10;
  public static final byte STARTUP_VIEW = 1;

  /**
   * Builds the screen for stateId, makes it the current state and returns it; it shows nothing
   * itself. navigateTo is used only for PAGE_VIEW (0 first page, 1 next, -1 previous), and
   * selected, when 0 or more, only for a new choice list. Transient screens from the last state
   * are released first, so at most one of listView, alertView and form is set afterwards; the
   * first one set is returned, else rootList.
   */
  protected Displayable showScreen(byte stateId, int navigateTo, int selected) {   
    
    Displayable nextView = null;

    // A choice list is about to be replaced, so its chosen row is kept for the back command.
    lastIndex = -1;
    if (listView != null) {
      lastIndex = choice;
    }

    releaseScreens(false);
       
    previousState = state;

    switch (stateId) {
 
      // The root list is reused while rootList is set; once cleared, MimeUtil.items is replaced
      // and createList fills it with up to 50 records from scrollOffset. The sort argument is
      // always true here, as rootList is null inside the branch.
      case RecordListScreen.ROOT_LIST: {
        try {
          if (rootList == null) {            
              
              MimeUtil.items = new Vector();              
              
              rootList = createList(StoredPage.getTypeName(mode), 
                                    mode, scrollOffset, List.IMPLICIT, MimeUtil.items, (rootList == null));
              
              rootList.addCommand(EMCL3.instance.backCommand);
          }

          state = stateId; 
          // The menu is rebuilt from scratch, but only when there is at least one record, since
          // the item commands act on a selected record.
          removeAllCommands();
          if (MimeUtil.items != null && MimeUtil.items.size() > 0) {
            updateCommands(STARTUP_VIEW, false);
          }         
          
          break;
        }
        catch (Exception ex) {
          Alert alert = MimeUtil.createErrorAlert(ex.getMessage(), -2);
          EMCL3.instance.screenManager.show(alert, EMCL3.mainList); 
          
          EMCL3.currentSubScreen = null;
        }
        break;
      }
      
      case RecordListScreen.PAGE_VIEW: {
        // Builds the page form and its menu; see navigatePage.
        navigatePage(navigateTo);        
        break;
      }              
      
      case RecordListScreen.DETAIL_VIEW: {

        form = null;
        // editor must already be loaded; extraCommandU2 loads it when coming from the root list.
        form = editor.buildForm(name);
        form.addCommand(EMCL3.instance.backCommand);
        
        break;
      }
      
      case RecordListScreen.CONFIRM_CREATE: {
        // Two rows; the chosen index arrives as choice in the CONFIRM_CREATE branch of onCommand,
        // where 0 means start without text from the record.
        listView = new List(Strings.get(90), List.IMPLICIT);
        listView.setFitPolicy(List.TEXT_WRAP_ON);

        listView.append(Strings.get(113), null);
        listView.append(Strings.get(125), null);

        EMCL3.instance.selectCommand = MimeUtil.obtainCommand(EMCL3.instance.selectCommand, Strings.get(200), Command.OK, 0);

        listView.setSelectCommand(EMCL3.instance.selectCommand);
        
        listView.addCommand(EMCL3.instance.backCommand);
        
        break;
      }
      
      case RecordListScreen.CONFIRM_DELETE: {
        // Three slots cover the largest case, where the group is none of 1 to 3 and
        // createChoiceList lists all three targets; otherwise the last slot stays 0.
        this.choices = new byte[3];
        listView = RecordListScreen.createChoiceList(choices, mode);
        
        break;
      }
      
      case RecordListScreen.CONFIRM_NOTIFY: {
        String charset = null;
        if (editor != null) {
          // Without an open page the list is built with a null charset.
          charset = editor.getCharset().toUpperCase();
        }  
        
        listView = MimeUtil.createLanguageList(charset);
        break;
      }
                    
      case RecordListScreen.CONFIRM_UPDATE: {
        listView = MimeUtil.createChoiceList();
        
        break;
      }
      
      case RecordListScreen.ALERT_DELETE_SELECTED: {        
        // The confirm and cancel commands are created or reused and stored on EMCL3.instance
        // inside the call, so onCommand can match them by identity. The alert becomes alertView
        // and is shown modally by dispatchCommand.
        alertView = MimeUtil.createCommandAlert(Strings.get(19),
            EMCL3.instance,
            EMCL3.instance.extraCommandU = MimeUtil.obtainCommand(EMCL3.instance.extraCommandU, 
                Strings.get(159), Command.OK, 0),
            EMCL3.instance.extraCommandM = MimeUtil.obtainCommand(EMCL3.instance.extraCommandM, 
                Strings.get(164), Command.BACK, 1));

        break;
      }
    }

    state = stateId;

    // Precedence is choice list, then alert, then form, then root list. selected is applied only
    // to a new choice list, so for the root list callers set the selection themselves, as the
    // error path of dispatchCommand does.
    if (listView != null) {
      listView.setCommandListener(EMCL3.instance);
      if (selected >= 0) {
        listView.setSelectedIndex(selected, true);
      }
      nextView = listView;
    }
    else if (alertView != null) {
      alertView.setCommandListener(EMCL3.instance);
      nextView = alertView;
    }     
    else if (form != null) {      
      form.setCommandListener(EMCL3.instance);
      nextView = form;
    }
    else if (rootList != null) {
      rootList.setCommandListener(EMCL3.instance);
      nextView = rootList;
    }
    
    System.gc();
    
    return nextView;
  }

  /**
   * Moves the text view to page 0, the next page (1) or the previous page (-1), restoring or
   * recording the editor's reading position in history, then builds the page form and its menu. It
   * needs editor and history set, as the select command does before the first call. Example: from
   * page 0 with history of 4 entries, next gives pageIndex 1; (4 - 4) / 4 = 0 < 1, so the editor's
   * scrollY, pendingRecord and bytesRead are appended as page 1's start and page 0's consumedBytes
   * becomes the caret position.
   */
  private void navigatePage(int navigateTo) {
    System.gc();

    // 0 always resets to the first page. Next advances only while pendingRecord is not -1, and
    // previous stops at page 0, so a move that cannot happen rebuilds the current page.
    if (navigateTo == 0) {
      pageIndex = 0;
    }
    else {
      if (navigateTo == -1 && pageIndex > 0) {
        pageIndex--;
      }
      else if (navigateTo == 1 && editor.pendingRecord != -1) {
        pageIndex++;
      }
    }

    // Base index of this page's four history slots; a local that shadows the field of the same
    // name.
    int lastIndex = pageIndex*4;
    int caretPos = 0;    
    // First visit to a page moving forward: the editor already stands where the previous page
    // stopped, so that position is recorded as this page's start, and the caret is the previous
    // page's consumedBytes at slot 4p-1.
    if (navigateTo == 1 && (history.size() - 4) / 4 < pageIndex) {      
      history.addElement(new Integer(editor.scrollY));
      history.addElement(new Integer(editor.pendingRecord));
      history.addElement(new Integer(editor.bytesRead));      

      caretPos = ((Integer)history.elementAt(lastIndex - 1)).intValue();
    }
    else {
      // Moving forward to a page already recorded keeps the editor where it is and takes the caret
      // from the previous page. In every other case the editor is reset to the page's recorded
      // start; the caret then comes from the previous page's slot when going back, from the page's
      // own slot 4p+3 otherwise, and is 0 on page 0.
      if (pageIndex != 0 && (navigateTo != -1 && (navigateTo != 1 || editor.pendingRecord != -1))) {
        caretPos = ((Integer)history.elementAt(lastIndex - 1)).intValue();      
      }
      else {        
        editor.scrollY = ((Integer)history.elementAt(lastIndex)).intValue();
        editor.pendingRecord = ((Integer)history.elementAt(lastIndex + 1)).intValue();
        editor.bytesRead = ((Integer)history.elementAt(lastIndex + 2)).intValue();
        
        if (pageIndex != 0) {          
          if (navigateTo == -1) {
            caretPos = ((Integer)history.elementAt(lastIndex - 1)).intValue();
          }
          else {
            caretPos = ((Integer)history.elementAt(lastIndex + 3)).intValue();
          }
        }
      }
    }

    // loaded is true while pendingRecord is not -1, which adds the next-page command to the menu.
    form = editor.buildPageForm(pageIndex, name, caretPos); 
    updateCommands(PAGE_VIEW, editor.pendingRecord != -1);    
    form.addCommand(EMCL3.instance.backCommand);
    
    if (editor != null) {
      caretPos = editor.consumedBytes;
    }

    // Going forward, or opening page 0, stores how far this page read into slot 4p+3, overwriting
    // a value from an earlier visit or appending it when the page is new.
    if (navigateTo == 1 || (navigateTo == 0 && pageIndex == 0)) {
      if (history.size() >= lastIndex + 4) {
        history.setElementAt(new Integer(caretPos), (lastIndex + 4) - 1);      
      }
      else {
        history.addElement(new Integer(caretPos));
      }
    }

    System.gc();
  }

  /**
   * Drops the transient list, alert and form, removing their listeners so released screens no
   * longer deliver commands here. With detach, used when this screen closes, it also detaches the
   * root list, releases any pending dialog, clears the listed shared commands on EMCL3.instance
   * and the session fields, including the static rootList and MimeUtil.items.
   */
  private void releaseScreens(boolean detach) {

    if (listView != null) {
      listView.setCommandListener(null);
      listView = null;
    }
    
    if (alertView != null) {
      alertView.setCommandListener(null);
      alertView = null;
    }

    if (form != null) {
      form.setCommandListener(null);
      form = null;
    }

    if (detach) {
      if (rootList != null) {
        rootList.setCommandListener(null);
      }       
      if (pendingDialog != null) {
        pendingDialog.release(true);
        pendingDialog = null;
      }
      
      EMCL3.instance.extraCommandJ = null;
      EMCL3.instance.extraCommandII = null;

      EMCL3.instance.confirmCommand = null;
      EMCL3.instance.cancelCommand = null;

      EMCL3.instance.extraCommandOo = null;
      EMCL3.instance.extraCommandL = null;
      EMCL3.instance.extraCommandE = null;
      EMCL3.instance.stopCommand = null;
      EMCL3.instance.extraCommandS = null;
      EMCL3.instance.itemCommandB5 = null;

      EMCL3.instance.extraCommandE2 = null;
      EMCL3.instance.extraCommandW = null;
      EMCL3.instance.extraCommandT2 = null;
      EMCL3.instance.extraCommandX = null;
      EMCL3.instance.extraCommandG = null;
      EMCL3.instance.extraCommandU2 = null;
      EMCL3.instance.extraCommandU = null;
      
      // MimeUtil.items is static and shared, so it is cleared together with rootList to keep the
      // two in step.
      MimeUtil.items = null;
      
      editor = null;
      currentRecord = null;
      name = null;
      history = null;
      choices = null;
      labels = null;
      title = null;
      indices = null;
      rootList = null;
    }

    System.gc();
  }

  /**
   * Carries out a menu command on the selected record or the page view by comparing it with the
   * shared EMCL3.instance commands in turn; the first match wins. savedState is recorded first so
   * cancelling or going back returns to this screen. Errors are caught as Throwable: a missing
   * record id removes the stale row and reloads the list, and any other failure resets to the root
   * menu; both end with an error alert over the root list.
   */
  public void dispatchCommand(Command cmd) {
    savedState = state;
    
    // Implicit selection in a list without its own select command arrives as List.SELECT_COMMAND
    // and is handled as the select command.
    if (cmd == List.SELECT_COMMAND) {
      cmd = EMCL3.instance.selectCommand;
    }

    try {     
      if (cmd == EMCL3.instance.extraCommandW) {
        EMCL3.instance.screenManager.show(null, showScreen(PAGE_VIEW, -1, -1));                            
      }
      else if (cmd == EMCL3.instance.extraCommandT2 || 
            (EMCL3.instance.extraCommandX != null && cmd == EMCL3.instance.extraCommandX)) {
        EMCL3.instance.screenManager.show(null, showScreen(PAGE_VIEW, 1, -1));                            
      }
      else if (cmd == EMCL3.instance.extraCommandII) { 
        EMCL3.instance.screenManager.showModal((Alert)showScreen(ALERT_DELETE_SELECTED, 0, -1));
      }
      else if (cmd == EMCL3.instance.extraCommandE) {
        // Sets the record to level 1 with flags 128 and 131072 and without 256, redraws its row
        // and saves it; a record already at level 1 is left as it is. Flag 131072 is the one
        // updateRecordItem passes on as unseen and setItemFont maps to bodyFont. The confirmation
        // is shown either way over the reused root list.
        currentRecord = (StoredRecord)MimeUtil.items.elementAt(selectedIndex);

        if (currentRecord.level != 1) {
          currentRecord.level = 1;
          currentRecord.clearFlag(256);
          currentRecord.addFlag(128);
          currentRecord.addFlag(131072);

          appendRecordItem(rootList, true, selectedIndex, currentRecord);          
          StoredRecord.saveNew(currentRecord, mode);
        }
        
        Alert alert = MimeUtil.createConfirmAlert(Strings.get(134), 1500);

        EMCL3.instance.screenManager.show(alert, showScreen(ROOT_LIST, 0, 0));
      }
      else if (cmd == EMCL3.instance.extraCommandOo || cmd == EMCL3.instance.itemCommandB5) {        
        // Opens the record with reset, decodes its text and asks how the new entry starts; editing
        // remembers which of the two commands began this for the CONFIRM_CREATE step.
        currentRecord = (StoredRecord)MimeUtil.items.elementAt(selectedIndex);        
        editor = openEditSession(currentRecord, true);
        
        editor.text = MimeUtil.decodeText(editor, editor.textBytes, name);
        
        editing = (cmd == EMCL3.instance.itemCommandB5);
        
        Displayable view = showScreen(CONFIRM_CREATE, 0, 0);
        EMCL3.instance.screenManager.show(null, view);
      }
      else if (cmd == EMCL3.instance.extraCommandL) {
        // Builds an edit session straight away from a copy of the record: author, url, name and
        // title are emptied, the Strings.get(117) prefix is added once, and readText(4500, ...)
        // fills pendingText unless the record has flag 262144.
        removeAllCommands();
        Thread.yield();
          
        currentRecord = (StoredRecord)MimeUtil.items.elementAt(selectedIndex);

        editor = openEditSession(currentRecord, true);
        editor.text = MimeUtil.decodeText(editor, editor.textBytes, name);
        
        editor.author = "";
        editor.url = "";
        editor.name = "";                
        editor.title = "";
                            
        if (!editor.text.toUpperCase().startsWith(Strings.get(117).toUpperCase())) {
          editor.text = Strings.get(117) + editor.text;
        }            
  
        if (currentRecord.hasFlag(262144)) {
          editor.pendingText = "";
          editor.pendingRecord = -1;      
        }
        else {
          editor.pendingRecord = 0;
          editor.scrollY = 0;
          editor.bytesRead = 0;    
          editor.pendingText = null;

          System.gc();

          editor.pendingText = editor.readText(4500, name, 0);
        }
  
        StoredRecord newRecord = new StoredRecord(currentRecord, true, true);
        
        newRecord.level = 0;
        System.gc();
        
        form = null;
        System.gc();

        try {
          EMCL3.currentDetailScreen = new EditSession(rootList, 
              editor, newRecord, mode, (byte) 2, name);          
          
          state = STARTUP_VIEW;
          updateCommands(STARTUP_VIEW, false);            
        }
        catch (LimitException ex) {          
          state = STARTUP_VIEW;
          updateCommands(STARTUP_VIEW, false);            

          Alert alert = MimeUtil.createInfoAlert(ex.getMessage(), 3000);
          EMCL3.instance.screenManager.show(alert, rootList);
          
          EMCL3.currentDetailScreen = null;
          alert = null;
        }            
      }
      else if (cmd == EMCL3.instance.stopCommand) {
        // Commands are removed while SyncTask kind 3 is started without a record, then the root
        // menu is rebuilt.
        removeAllCommands();
          
        EMCL3.currentTask = new SyncTask((byte) 3);
        EMCL3.currentTask.execute();
        
        state = STARTUP_VIEW;
        updateCommands(STARTUP_VIEW, false);                                
      }
      else if (cmd == EMCL3.instance.extraCommandS) {        
        // Only groups 4 and 5 get this command from updateCommands: group 4 asks through the
        // CONFIRM_UPDATE list, group 5 starts SyncTask kind 3 for the selected record at once.
        switch (mode) {
          case 4: {
            EMCL3.instance.screenManager.show(null, showScreen(CONFIRM_UPDATE, 0, 0));
            break;
          }
          case 5: {
            removeAllCommands();
            editor = null;           
                              
            currentRecord = (StoredRecord)MimeUtil.items.elementAt(selectedIndex);
            
            EMCL3.currentTask = new SyncTask((byte) 3, currentRecord);
            EMCL3.currentTask.execute();

            state = STARTUP_VIEW;
            updateCommands(STARTUP_VIEW, false);                        
            break;    
          }
          default: {
            break;
          }
        }
      }
      else if (cmd == EMCL3.instance.extraCommandJ) {        
        // Like the extraCommandL branch but reads with 5000 and keeps author, url, name and title;
        // on success the record in MimeUtil.items is replaced by the copy given to the edit
        // session, while its rootList row is not redrawn. With flag 262144 only pendingText is
        // emptied here, unlike the other branches that also set pendingRecord to -1.
        removeAllCommands();
        
        Thread.yield();
        
        currentRecord = (StoredRecord)MimeUtil.items.elementAt(selectedIndex);

        editor = openEditSession(currentRecord, true);
        editor.text = MimeUtil.decodeText(editor, editor.textBytes, name);

        StoredRecord newRecord = new StoredRecord(currentRecord, true, true);            
        
        if (currentRecord.hasFlag(262144)) {
          editor.pendingText = "";                    
        }
        else {
          editor.pendingRecord = 0;
          editor.scrollY = 0;
          editor.bytesRead = 0;
          editor.pendingText = editor.readText(5000, name, 0);
        }
         
        Thread.yield();
        
        try {
          EMCL3.currentDetailScreen = new EditSession(rootList, 
                                                  editor, newRecord, mode, (byte) 3, name);
          
          MimeUtil.items.setElementAt(newRecord, selectedIndex);
          
          currentRecord = null;
          
          state = STARTUP_VIEW;
          updateCommands(STARTUP_VIEW, false);                  
        }
        catch (LimitException ex) {
          state = STARTUP_VIEW;
          updateCommands(STARTUP_VIEW, false);            

          Alert alert = MimeUtil.createInfoAlert(ex.getMessage(), 3000);
          EMCL3.instance.screenManager.show(alert, rootList);
          
          EMCL3.currentDetailScreen = null;
          alert = null;
        }
        
        Thread.yield();
      }
      else if (cmd == EMCL3.instance.extraCommandE2) {
        
        // Asks which group the selected record should move to.
        EMCL3.instance.screenManager.show(null, showScreen(CONFIRM_DELETE, 0, 0));
      }

      else if (cmd == EMCL3.instance.allowSslFlag) {        
        
        // The dialog is only recorded here; from now on onCommand hands commands to it until it is
        // inactive or reports itself done.
        pendingDialog = new FileBrowserScreen ((byte) 1, editor);       
      }      
      else if (cmd == EMCL3.instance.extraCommandG) {        
        EMCL3.instance.screenManager.show(null, showScreen(CONFIRM_NOTIFY, 0, -1));
      }
      else if (cmd == EMCL3.instance.extraCommandU2) {

        // From the root list the selected record is loaded without reset; from the page view the
        // page already open is described.
        if (state == RecordListScreen.ROOT_LIST) {
          currentRecord = null;
          editor = null;

          System.gc();
          
          currentRecord = (StoredRecord)MimeUtil.items.elementAt(selectedIndex);
          
          editor = openEditSession(currentRecord, false);
        }
         
        EMCL3.instance.screenManager.show(null, showScreen(DETAIL_VIEW, 0, -1));
      }         
      else if (cmd == EMCL3.instance.selectCommand) {
        // Opening a record resets name, the reading position and history, whose first four zeros
        // describe page 0, then shows page 0.
        name = null;
         
        currentRecord = (StoredRecord)MimeUtil.items.elementAt(selectedIndex);
        editor = openEditSession(currentRecord, true);

        editor.pendingRecord = 0;
        editor.scrollY = 0;
        editor.bytesRead = 0;
         
        history = null;
        System.gc();
        
        history = new Vector();
        history.addElement(new Integer(0));
        history.addElement(new Integer(0));
        history.addElement(new Integer(0));
        
        history.addElement(new Integer(0));
        
        EMCL3.instance.screenManager.show(null, showScreen(PAGE_VIEW, 0, -1));         
      }
    }      
    catch (Throwable t) {
      // A record the store no longer has is deleted from the group and removed from the list and
      // MimeUtil.items, then the list is reloaded at the same offset. The cursor, read after
      // removal, is clamped at 0 and applied directly, checked against the new size, because
      // showScreen ignores its selection argument for the root list.
      String error = t.getMessage();
      if (t instanceof InvalidRecordIDException) {
        error = Strings.get(44);
        
        StoredPage.delete(currentRecord, mode, true);
        
        removeChoice(selectedIndex);
        
        int cursor = rootList.getSelectedIndex();
        List temp = null;               
        rootList = temp;
      
        rootList = (List)showScreen(ROOT_LIST, -1, cursor > 0 ? cursor : 0);
        if (rootList != null && (cursor > 0 ? cursor : 0) < rootList.size()) {
          rootList.setSelectedIndex(cursor > 0 ? cursor : 0, true);
        }
      }
      else {
        if (t instanceof RecordStoreFullException) {
          error = Strings.get(141);
        }
        
        state = STARTUP_VIEW;
        
        updateCommands(STARTUP_VIEW, false);
      }

      MimeUtil.showAlert(error, rootList, AlertType.ERROR, -2);
    }
  }

  /**
   * Despite its name, this replaces the row at index with a fresh label, icon and font; it never
   * appends.
   */
  protected static void appendRecordItem(List list, boolean createImage, int index, StoredRecord record) {
    
    updateRecordItem(list, createImage, false, index, record);
  }
  
  /**
   * With append true a new row is added at the end; otherwise the row at the static selectedIndex
   * is replaced.
   */
  protected static void appendRecordItemOrSet(List list, 
                                                     boolean createImage, boolean append, StoredRecord record) {
    updateRecordItem(list, createImage, append, selectedIndex, record);
  }  
   
  /**
   * Builds a two-line label, record.label on the first line and record.description on the second,
   * each shortened by buildItemLabel. The icon is built only when createImage is set. A replaced
   * row also gets its font updated; appended rows get fonts only through refreshItems.
   */
  private static void updateRecordItem(List list, boolean createImage, 
      boolean append, int index, StoredRecord record) {
    
    String language = "";
    // Flag 131072 picks the alternative length limits in buildItemLabel and the body font in
    // setItemFont.
    boolean unseen = StoredRecord.hasFlagOf(record, 131072);
        
    String label = buildItemLabel(record, true, unseen, createImage);
    
    label += "\n";
    label += buildItemLabel(record, false, unseen, createImage);
        
    if (append) {
      list.append(label, createImage ? EMCL3.buildStatusIcon(record) : null);
    }
    else {
      list.set(index, label, createImage ? EMCL3.buildStatusIcon(record) : null);
      
      setItemFont(list, record, index);
    }
  }

  /**
   * Cuts one line of a record's text to a length limit kept in record.data. The limit index starts
   * at 0 for the first line or 5 for the second, plus 2 when unseen, plus 1 without an icon: the
   * second line of an unseen record with an icon uses data[7]. When the cut text is shorter than
   * data[10] or data[11], Strings.get(22) is appended. Example: limit 12, data[10] of 20 and a
   * 30-character label give 12 characters plus that suffix.
   */
  private static String buildItemLabel(StoredRecord record, boolean first,
      boolean unseen, boolean createImage) {    
    
    int offset = first ? 0 : 5;
    
    byte max = first ? record.data[10] : record.data[11];
    
    String text = first ? record.label : record.description;
    
    int index = unseen ? offset + 2 : offset;
    if (!createImage) {
      index = index + 1;
    }
    
    // substring stops at the text length, so a limit longer than the text keeps it whole.
    String label = text.substring(0, Math.min(text.length(), record.data[index]));
    
    if (label == null || (label != null && label.length() == 0)) {
      label = " ";
    }

    if (label.length() < max) {
      label += Strings.get(22);
    }
    
    return label;
  }

  /**
   * Sets the font of each row from the matching element of items; rows and elements must be in the
   * same order and items must not be shorter than the list.
   */
  public static void refreshItems(List target, Vector items) {

    for (int idx = 0, count = items.size(); idx < count; idx++) {      
      setItemFont(target, (StoredRecord)items.elementAt(idx), idx);
    }
  }

  public static void setItemFont(List target, StoredRecord entry, int pos) {
    
    if (StoredRecord.hasFlagOf(entry, 131072)) {
      target.setFont(pos, MimeUtil.bodyFont);
    }
    else {
      target.setFont(pos, MimeUtil.titleFont);
    }
  }
  
  /**
   * Loads the page data of cur from its level in this group. With reset, or when the loaded page
   * reports needsRefresh, it recomputes flag 64, set when the page has labels or listResources(2)
   * returns any, and with reset also sets level 0 and clears flag 131072. The page and record are
   * saved, or only the record when no refresh was needed, and the row at selectedIndex is redrawn,
   * so cur must be the record at that index, as in every caller here.
   */
  private StoredPage openEditSession(StoredRecord cur, boolean reset)
        throws IOException, RecordStoreException, LimitException {    
    
    StoredPage holder = null;
    
    holder = StoredPage.load(cur, cur.level, mode);
    
    if (reset || holder.needsRefresh) {                  
      
      StoredRecord.clearFlagOf(cur, 64);
      
      String[] images = holder.listResources(2);
      
      if ((holder.hasLabels) || (images != null && images.length > 0)) {
        StoredRecord.setFlagOf(cur, 64);              
      }
    
      if (reset) {          
        cur.level = 0;              
 
        StoredRecord.clearFlagOf(cur, 131072);
      }
      
      // needsRefresh is read before being cleared, so the first text record is read only for a
      // page that was refreshed and saved here.
      boolean create = holder.needsRefresh;
      if (holder.needsRefresh) {
        holder.needsRefresh = false;
        StoredPage.save(holder, cur, mode, false, true, -1L, true, null, true);
      }
      else {
        StoredRecord.saveNew(cur, mode);
      }

      appendRecordItemOrSet(rootList, true, false, cur);
      
      if (create) {
        holder.readTextRecord(0, true);
      }
    }
    
    return holder;
  }  
  
  /**
   * Removes the row and the item at the same index so the list and MimeUtil.items stay aligned;
   * once no records remain, the item commands are taken off, as they need a selected record.
   */
  private void removeChoice(int cursor) {
    rootList.delete(cursor);
    
    MimeUtil.items.removeElementAt(cursor);

    if (MimeUtil.items.size() < 1) {
      removeAllCommands();
    }       
  }

  /**
   * Moves entry from this group into the decision group and removes its row. With text set, a 1500
   * ms confirmation names the target group and the root list is rebuilt; without it the caller
   * decides what to show. A null entry skips the move but still allows the alert.
   */
  private void deleteRecord(int cursor, StoredRecord entry, int decision, 
        boolean text) throws RecordStoreException, IOException, LimitException {

    if (entry != null) {
      StoredRecord.moveEntry(mode, decision, entry, true);
      
      removeChoice(cursor);
    }

    if (text) {
      Alert alert = MimeUtil.createConfirmAlert(
          Strings.get(121, new String[] { StoredPage.getTypeLabel(decision) }), 1500);

      EMCL3.instance.screenManager.show(alert);

      alert = null;
     
      EMCL3.instance.screenManager.show(null, showScreen(RecordListScreen.ROOT_LIST, 0, -1));  
    }
    
    System.gc();
  }

  public List getRootList() {
    return rootList;
  }
 
  /**
   * Creates or reuses a command and attaches it to the root list when mode is STARTUP_VIEW,
   * otherwise to the current form, which must then exist. priority is compared with Command.OK and
   * so carries the command kind; offset is passed on as the fourth obtainCommand argument and
   * orders the menu. An OK command on the root list becomes its select command, so choosing a row
   * triggers it. The old handle is removed from the root list first so a replaced command does not
   * stay on it.
   */
  public Command addCommandItem(Command handle, String text, int priority, int offset, byte mode) {
    Command cmd = MimeUtil.obtainCommand(handle, text, priority, offset);

    if (handle != null) {
      rootList.removeCommand(handle);
    }
    
    if (mode == STARTUP_VIEW) {      
      if (priority == Command.OK) {
        rootList.setSelectCommand(cmd);             
      }
      else {
        rootList.addCommand(cmd);
      }
    }
    else {
      form.addCommand(cmd);
    }

    return cmd;
  }

  /**
   * Rebuilds the menu for this group (field mode, 1 to 5) on the root list when mode is
   * STARTUP_VIEW or on the page form when it is PAGE_VIEW. loaded tells whether more text remains;
   * it adds a next-page command and, for groups 1 and 2, decides which command takes the OK slot.
   * Nothing is added to an empty root list. offset counts up so later entries sort after earlier
   * ones, and its final value places the paging commands added at the end.
   */
  public void updateCommands(byte mode, boolean loaded) {
    // Update menu on main screen
    if (mode == STARTUP_VIEW && rootList.size() <= 0) {
      return;
    }
    
    int offset = 0;

    switch (this.mode) {
      case 1: {
        // Group 1: on the root list the select command takes the OK slot; on the page form
        // extraCommandOo does when no more text remains, and extraCommandX when more does.
        if (mode == STARTUP_VIEW) {
          EMCL3.instance.selectCommand = addCommandItem(EMCL3.instance.selectCommand, Strings.get(200), Command.OK, 0, mode);

          EMCL3.instance.extraCommandII = addCommandItem(EMCL3.instance.extraCommandII, Strings.get(109), Command.ITEM, 6, mode); 
          EMCL3.instance.extraCommandOo = addCommandItem(EMCL3.instance.extraCommandOo, Strings.get(126), Command.ITEM, 7, mode);
        }        
        else {
          
          EMCL3.instance.extraCommandII = addCommandItem(EMCL3.instance.extraCommandII, Strings.get(109), Command.ITEM, 1, mode); 
          
          if (loaded) {
            EMCL3.instance.extraCommandOo = addCommandItem(EMCL3.instance.extraCommandOo, Strings.get(126), Command.ITEM, 2, mode);
          }
          else {
            EMCL3.instance.extraCommandOo = addCommandItem(EMCL3.instance.extraCommandOo, Strings.get(199), Command.OK, 0, mode);
          }
        }

        offset = 8;
        
        EMCL3.instance.itemCommandB5 = addCommandItem(EMCL3.instance.itemCommandB5, Strings.get(128), Command.ITEM, offset++, mode);
        EMCL3.instance.extraCommandL = addCommandItem(EMCL3.instance.extraCommandL, Strings.get(116), Command.ITEM, offset++, mode);
        EMCL3.instance.extraCommandE2 = addCommandItem(EMCL3.instance.extraCommandE2, Strings.get(123), Command.ITEM, offset++, mode);
        
        // The file browser command appears only on the page form, when the page has labels and
        // EMCL3.hasFileConnection is set.
        if (mode == PAGE_VIEW && editor.hasLabels && EMCL3.hasFileConnection) {
          EMCL3.instance.allowSslFlag = addCommandItem(EMCL3.instance.allowSslFlag, Strings.get(181), Command.ITEM, offset++, mode);
        }
         
        EMCL3.instance.extraCommandE = addCommandItem(EMCL3.instance.extraCommandE, Strings.get(149), Command.ITEM, offset++, mode);
        
        if (mode == STARTUP_VIEW) {
          EMCL3.instance.settingsCommand = addCommandItem(EMCL3.instance.settingsCommand, Strings.get(77), Command.ITEM, offset++, mode);
        }
        
        if (EMCL3.showEncodingMenu && mode == PAGE_VIEW) {
          EMCL3.instance.extraCommandG = addCommandItem(EMCL3.instance.extraCommandG, Strings.get(115), Command.ITEM, offset++, mode);
        }
        
        EMCL3.instance.extraCommandU2 = addCommandItem(EMCL3.instance.extraCommandU2, Strings.get(161), Command.ITEM, offset++, mode);
         
        if (mode == PAGE_VIEW) {
          // Both next-page commands are cleared first so one left from an earlier page cannot
          // still match in dispatchCommand; only extraCommandX is re-created, as the OK command.
          EMCL3.instance.extraCommandT2 = null;
          EMCL3.instance.extraCommandX = null;         
          
          if (loaded) {
            EMCL3.instance.extraCommandX = addCommandItem(EMCL3.instance.extraCommandX, Strings.get(196), Command.OK, 0, mode);
          }         
          
          if (pageIndex > 0) {
            EMCL3.instance.extraCommandW = addCommandItem(EMCL3.instance.extraCommandW, Strings.get(89), Command.ITEM, offset++, mode);
          }
         }
        
        break;
      }
      // Group 2 has no file browser command, and its next-page command is extraCommandT2.
      case 2: {
        if (mode == STARTUP_VIEW) {
          EMCL3.instance.selectCommand = addCommandItem(EMCL3.instance.selectCommand, Strings.get(200), Command.OK, 0, mode);

          EMCL3.instance.extraCommandII = addCommandItem(EMCL3.instance.extraCommandII, Strings.get(109), Command.ITEM, 1, mode);
          EMCL3.instance.extraCommandOo = addCommandItem(EMCL3.instance.extraCommandOo, Strings.get(126), Command.ITEM, 2, mode);
        }      
        else if (loaded) {
          EMCL3.instance.extraCommandII = addCommandItem(EMCL3.instance.extraCommandII, Strings.get(109), Command.ITEM, 1, mode);
          EMCL3.instance.extraCommandOo = addCommandItem(EMCL3.instance.extraCommandOo, Strings.get(126), Command.ITEM, 2, mode);
        }
        else {
          EMCL3.instance.extraCommandOo = addCommandItem(EMCL3.instance.extraCommandOo, Strings.get(199), Command.OK, 0, mode); 
          EMCL3.instance.extraCommandII = addCommandItem(EMCL3.instance.extraCommandII, Strings.get(109), Command.ITEM, 1, mode);
        }        

        EMCL3.instance.itemCommandB5 = addCommandItem(EMCL3.instance.itemCommandB5, Strings.get(128), Command.ITEM, 3, mode);  
        EMCL3.instance.extraCommandL = addCommandItem(EMCL3.instance.extraCommandL, Strings.get(116), Command.ITEM, 4, mode);
        EMCL3.instance.extraCommandE2 = addCommandItem(EMCL3.instance.extraCommandE2, Strings.get(123), Command.ITEM, 5, mode);
 
        EMCL3.instance.extraCommandE = addCommandItem(EMCL3.instance.extraCommandE, Strings.get(149), Command.ITEM, 6, mode);
        
        offset = 7;
        if (mode == STARTUP_VIEW) {
          EMCL3.instance.settingsCommand = addCommandItem(EMCL3.instance.settingsCommand, Strings.get(77), Command.ITEM, offset++, mode);
        }
        
        if (EMCL3.showEncodingMenu && mode == PAGE_VIEW) {
          EMCL3.instance.extraCommandG = addCommandItem(EMCL3.instance.extraCommandG, Strings.get(115), Command.ITEM, offset++, mode);
        }
        
        EMCL3.instance.extraCommandU2 = addCommandItem(EMCL3.instance.extraCommandU2, Strings.get(161), Command.ITEM, offset++, mode);
        if (mode == PAGE_VIEW) {          
          if (loaded) {
            EMCL3.instance.extraCommandT2 = addCommandItem(EMCL3.instance.extraCommandT2, Strings.get(87), Command.ITEM, offset++, mode);
          }          
          if (pageIndex > 0) {
            EMCL3.instance.extraCommandW = addCommandItem(EMCL3.instance.extraCommandW, Strings.get(89), Command.ITEM, offset++, mode);
          }
        }        
        break;
      }

      // Group 3 has no extraCommandOo or extraCommandE; extraCommandII is the OK command on the
      // page form.
      case 3: {
        if (mode == STARTUP_VIEW) {
          EMCL3.instance.selectCommand = addCommandItem(EMCL3.instance.selectCommand, Strings.get(200), Command.OK, 0, mode);

          EMCL3.instance.extraCommandII = addCommandItem(EMCL3.instance.extraCommandII, Strings.get(109), Command.ITEM, 1, mode);          
        }
        else {
          EMCL3.instance.extraCommandII = addCommandItem(EMCL3.instance.extraCommandII, Strings.get(109), Command.OK, 0, mode);   
        }        
       
        EMCL3.instance.itemCommandB5 = addCommandItem(EMCL3.instance.itemCommandB5, Strings.get(128), Command.ITEM, 2, mode);
        EMCL3.instance.extraCommandL = addCommandItem(EMCL3.instance.extraCommandL, Strings.get(116), Command.ITEM, 3, mode);
        EMCL3.instance.extraCommandE2 = addCommandItem(EMCL3.instance.extraCommandE2, Strings.get(123), Command.ITEM, 4, mode);
 
        
        offset = 5;
        if (mode == STARTUP_VIEW) {
          EMCL3.instance.settingsCommand = addCommandItem(EMCL3.instance.settingsCommand, Strings.get(77), Command.ITEM, offset++, mode);
        }
        
        if (mode == PAGE_VIEW && editor.hasLabels && EMCL3.hasFileConnection) {
          EMCL3.instance.allowSslFlag = addCommandItem(EMCL3.instance.allowSslFlag, Strings.get(181), Command.ITEM, offset++, mode);
        }
        
        if (EMCL3.showEncodingMenu && mode == PAGE_VIEW) {
          EMCL3.instance.extraCommandG = addCommandItem(EMCL3.instance.extraCommandG, Strings.get(115), Command.ITEM, offset++, mode);
        }
        
        EMCL3.instance.extraCommandU2 = addCommandItem(EMCL3.instance.extraCommandU2, Strings.get(161), Command.ITEM, offset++, mode);
         
        if (mode == PAGE_VIEW) {
          if (loaded) {
            EMCL3.instance.extraCommandT2 = addCommandItem(EMCL3.instance.extraCommandT2, Strings.get(87), Command.ITEM, offset++, mode);
          }          
          if (pageIndex > 0) {
            EMCL3.instance.extraCommandW = addCommandItem(EMCL3.instance.extraCommandW, Strings.get(89), Command.ITEM, offset++, mode);
          }
        }
        
        break;
      }

      // Group 4 offers extraCommandJ, the OK command on the page form, and extraCommandS in place
      // of the extraCommandOo, itemCommandB5, extraCommandL and extraCommandE entries.
      case 4: {
        if (mode == STARTUP_VIEW) {
          EMCL3.instance.selectCommand = addCommandItem(EMCL3.instance.selectCommand, Strings.get(200), Command.OK, 0, mode);

          EMCL3.instance.extraCommandJ = addCommandItem(EMCL3.instance.extraCommandJ, Strings.get(111), Command.ITEM, 0, mode);
        }
        else {
          EMCL3.instance.extraCommandJ = addCommandItem(EMCL3.instance.extraCommandJ, Strings.get(195), Command.OK, 0, mode);
        }

        EMCL3.instance.extraCommandS = addCommandItem(EMCL3.instance.extraCommandS, Strings.get(94), Command.ITEM, 1, mode);
        EMCL3.instance.extraCommandII = addCommandItem(EMCL3.instance.extraCommandII, Strings.get(109), Command.ITEM, 2, mode);
         
        EMCL3.instance.extraCommandE2 = addCommandItem(EMCL3.instance.extraCommandE2, Strings.get(123), Command.ITEM, 3, mode);
        
        offset = 4;
        if (mode == STARTUP_VIEW) {
          EMCL3.instance.settingsCommand = addCommandItem(EMCL3.instance.settingsCommand, Strings.get(77), Command.ITEM, offset++, mode);
        }
        
        if (mode == PAGE_VIEW && editor.hasLabels && EMCL3.hasFileConnection) {
          EMCL3.instance.allowSslFlag = addCommandItem(EMCL3.instance.allowSslFlag, Strings.get(181), Command.ITEM, offset++, mode);
        }
        
        if (EMCL3.showEncodingMenu && mode == PAGE_VIEW) {
          EMCL3.instance.extraCommandG = addCommandItem(EMCL3.instance.extraCommandG, Strings.get(115), Command.ITEM, offset++, mode);
        }
        
        EMCL3.instance.extraCommandU2 = addCommandItem(EMCL3.instance.extraCommandU2, Strings.get(161), Command.ITEM, offset++, mode);
        
        if (mode == PAGE_VIEW) {          
          if (loaded) {
            EMCL3.instance.extraCommandT2 = addCommandItem(EMCL3.instance.extraCommandT2, Strings.get(87), Command.ITEM, offset++, mode);
          }          
          if (pageIndex > 0) {
            EMCL3.instance.extraCommandW = addCommandItem(EMCL3.instance.extraCommandW, Strings.get(89), Command.ITEM, offset++, mode);
          }
        }         
        break;
      }

      // Group 5 puts extraCommandS in the OK slot on the page form and adds stopCommand.
      case 5: {
        if (mode == STARTUP_VIEW) {
          EMCL3.instance.selectCommand = addCommandItem(EMCL3.instance.selectCommand, Strings.get(200), Command.OK, 0, mode);

          EMCL3.instance.extraCommandS = addCommandItem(EMCL3.instance.extraCommandS, Strings.get(94), Command.ITEM, 0, mode);
        }
        else {
          EMCL3.instance.extraCommandS = addCommandItem(EMCL3.instance.extraCommandS, Strings.get(201), Command.OK, 0, mode);
        }
        
        EMCL3.instance.stopCommand = addCommandItem(EMCL3.instance.stopCommand, Strings.get(130), Command.ITEM, 1, mode);
        EMCL3.instance.extraCommandII = addCommandItem(EMCL3.instance.extraCommandII, Strings.get(109), Command.ITEM, 2, mode);        
        EMCL3.instance.extraCommandE2 = addCommandItem(EMCL3.instance.extraCommandE2, Strings.get(123), Command.ITEM, 3, mode);
        EMCL3.instance.extraCommandJ = addCommandItem(EMCL3.instance.extraCommandJ, Strings.get(111), Command.ITEM, 4, mode);
         
        offset = 5;
        if (mode == STARTUP_VIEW) {
          EMCL3.instance.settingsCommand = addCommandItem(EMCL3.instance.settingsCommand, Strings.get(77), Command.ITEM, offset++, mode);
        }
        
        if (mode == PAGE_VIEW && editor.hasLabels && EMCL3.hasFileConnection) {
          EMCL3.instance.allowSslFlag = addCommandItem(EMCL3.instance.allowSslFlag, Strings.get(181), Command.ITEM, offset++, mode);
        }
        
        if (EMCL3.showEncodingMenu && mode == PAGE_VIEW) {
          EMCL3.instance.extraCommandG = addCommandItem(EMCL3.instance.extraCommandG, Strings.get(115), Command.ITEM, offset++, mode);
        }
        
        EMCL3.instance.extraCommandU2 = addCommandItem(EMCL3.instance.extraCommandU2, Strings.get(161), Command.ITEM, offset++, mode);
        
        if (mode == PAGE_VIEW) {          
          if (loaded) {
            EMCL3.instance.extraCommandT2 = addCommandItem(EMCL3.instance.extraCommandT2, Strings.get(87), Command.ITEM, offset++, mode);
          }          
          if (pageIndex > 0) {
            EMCL3.instance.extraCommandW = addCommandItem(EMCL3.instance.extraCommandW, Strings.get(89), Command.ITEM, offset++, mode);
          }
        }         
      
        break;
      }

      default: {
        break;
      }
    }

    // Paging commands are added only on the root list, as show is true only for STARTUP_VIEW.
    addPagingCommands(rootList, mode == STARTUP_VIEW, offset, StoredRecord.groupSize(this.mode), scrollOffset);
  }

  /**
   * Adds next and previous window commands to a non-empty list when show is set. size counts the
   * records past the current window of 50, and the next command's label shows at most 50. Example:
   * 120 records at offset 50 give size 20, so the label shows 20; at offset 0 size is 70 and the
   * label shows 50. The previous command appears whenever offset is above 0. A view that is not a
   * List gets nothing.
   */
  public static void addPagingCommands(Displayable view, 
            boolean show, int offset, int maxCount, int scrollOffset) {
    
    int count = -1;
    if (view instanceof List) {
      count = ((List)view).size();
    }
    
    if (show && count > 0) {      
      int size = maxCount - (scrollOffset + 50);
      
      if (size > 0) {
        int count2 = Math.min(size, 50);
        
        view.addCommand(EMCL3.instance.extraCommandD = MimeUtil.obtainCommand(EMCL3.instance.extraCommandD, 
            Strings.get(73, new String[] { String.valueOf(count2) }), Command.ITEM, offset++));
      }

      if (scrollOffset > 0) {
        view.addCommand(EMCL3.instance.extraCommandQ = MimeUtil.obtainCommand(EMCL3.instance.extraCommandQ, 
            Strings.get(166), Command.ITEM, offset++));
      }
    }    
  }

  /**
   * Builds a list titled label from up to 50 records of group mode starting at scrollOffset. The
   * group is sorted first if it is not loaded; with sort set the records are collected into items,
   * otherwise items is shown as given. Rows get icons only for an IMPLICIT list, and fonts are set
   * only when EMCL3.hasCustomItem is set.
   */
  public static List createList(String label, int mode, 
                    int scrollOffset, int type, Vector items, boolean sort) 
                throws RecordStoreFullException, RecordStoreException, LimitException {    
    
    StoredRecord current;
    if (!StoredRecord.isGroupLoaded(mode)) {
      StoredRecord.sortGroup(mode);
    }
    
    if (sort) {    
      StoredRecord.collectEntries(mode, scrollOffset, 50, items);
    }
    
    List holder = new List(label, type);
    
    holder.setFitPolicy(List.TEXT_WRAP_ON);
    
    if (items != null && items.size() > 0) {
      int idx;
      current = null;
      
      int count;
      
      for (idx = 0, count = items.size(); idx < count; idx++) {
        appendRecordItemOrSet(holder, (type == List.IMPLICIT), true, (StoredRecord)items.elementAt(idx));

        current = null;       
      }
    }           

    if (EMCL3.hasCustomItem) {
      refreshItems(holder, items);
    }

    return holder;
  }

  /**
   * Lists the groups 1 to 3 other than decision, one row each with its hint and icon, and writes
   * each row's group number into values, so values[choice] names the chosen target. Example: for
   * decision 2 the rows are groups 1 and 3, values starts with 1 and 3, and its last slot is
   * untouched; values needs room for three.
   */
  public static List createChoiceList(byte[] values, int decision) {
    List view = new List(Strings.get(124), List.IMPLICIT);
    view.setFitPolicy(List.TEXT_WRAP_ON);     
    
    int target = 0;

    if (decision != 1) {
      view.append(StoredPage.getTypeHint(1), EMCL3.icons[12]);
      values[target++] = 1;
    }

    if (decision != 2) {
      view.append(StoredPage.getTypeHint(2), EMCL3.icons[14]);
      values[target++] = 2;
    }
    
    if (decision != 3) {
      view.append(StoredPage.getTypeHint(3), EMCL3.icons[16]);
      values[target++] = 3;
    }
    
    view.addCommand(EMCL3.instance.backCommand);

    return view;
  }
 
  // Removes the item commands from the root list
  public void removeAllCommands() {
    
    // Only the root list is touched, and each command is removed only if it exists; nothing
    // happens while rootList is null.
    if (rootList != null) {
      if (EMCL3.instance.extraCommandW != null) {
        rootList.removeCommand(EMCL3.instance.extraCommandW);
      }

      if (EMCL3.instance.extraCommandD != null) {
        rootList.removeCommand(EMCL3.instance.extraCommandD);
      }

      if (EMCL3.instance.extraCommandQ != null) {
        rootList.removeCommand(EMCL3.instance.extraCommandQ);
      }

      if (EMCL3.instance.settingsCommand != null) {
        rootList.removeCommand(EMCL3.instance.settingsCommand);
      }      

      if (EMCL3.instance.allowSslFlag != null) {
        rootList.removeCommand(EMCL3.instance.allowSslFlag);
      }
      if (EMCL3.instance.extraCommandG != null) {
        rootList.removeCommand(EMCL3.instance.extraCommandG);
      }
      if (EMCL3.instance.extraCommandE != null) {
        rootList.removeCommand(EMCL3.instance.extraCommandE);
      }
      if (EMCL3.instance.extraCommandE2 != null) {
        rootList.removeCommand(EMCL3.instance.extraCommandE2);
      }
      if (EMCL3.instance.extraCommandU2 != null) {
        rootList.removeCommand(EMCL3.instance.extraCommandU2);
      }
      if (EMCL3.instance.itemCommandB5 != null) {
        rootList.removeCommand(EMCL3.instance.itemCommandB5);
      }
      if (EMCL3.instance.stopCommand != null) {
        rootList.removeCommand(EMCL3.instance.stopCommand);
      }
      if (EMCL3.instance.extraCommandL != null) {
        rootList.removeCommand(EMCL3.instance.extraCommandL);
      }

      if (EMCL3.instance.extraCommandT2 != null) {
        rootList.removeCommand(EMCL3.instance.extraCommandT2);
      }
     
      if (EMCL3.instance.extraCommandJ != null) {
        rootList.removeCommand(EMCL3.instance.extraCommandJ);
      }

      if (EMCL3.instance.extraCommandII != null) {
        rootList.removeCommand(EMCL3.instance.extraCommandII);
      }

      if (EMCL3.instance.extraCommandOo != null) {
        rootList.removeCommand(EMCL3.instance.extraCommandOo);
      }

      if (EMCL3.instance.extraCommandS != null) {
        rootList.removeCommand(EMCL3.instance.extraCommandS);
      }

      if (EMCL3.instance.selectCommand != null) {
        rootList.removeCommand(EMCL3.instance.selectCommand);
      }
    }
  }  
  
  // Current screen state
  protected byte getState() {
    return state;
  }  
  
  // Delete confirmation alert
  public static final byte ALERT_DELETE_SELECTED = 9;  
}
