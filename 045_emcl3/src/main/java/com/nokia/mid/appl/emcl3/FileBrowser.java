/*
 * Runs a multi-screen file dialog on the JSR-75 FileConnection API in one of two modes: picking an
 * existing file to attach to the active cache, or saving one text part of a PageRecord as a new
 * file. The constructor picks the first screen. After that, handleCommand reacts to each command
 * according to screenType, which createScreen sets, and returns whether the dialog has ended.
 * Folder navigation state is held in pathStack and depth, with currentUrl naming the folder being
 * listed. isRunning reports the inverse of finished, and cleanup releases screens and references
 * once the dialog ends.
 */
package com.nokia.mid.appl.emcl3;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class FileBrowser {
  
  /**
   * System property keys for storage roots. loadRoots reads each key, and the key plus ".name", so
   * this order is the order of the root list that getRootIndex maps back to.
   */
  private static final String[] rootKeys = {
    "fileconn.dir.memorycard",
    "fileconn.dir.photos",
    "fileconn.dir.videos",
    "fileconn.dir.music",
    "fileconn.dir.recordings",
  };
  
  /**
   * Source of link URLs (getLinkUrls(1)) and of the offsets into Util.buffer. In pick mode its
   * timestamp field is used as the running total of attached bytes.
   */
  private PageRecord selection;
  
  private List 	list;
  
  private TextBox textBox;
  
  /**
   * Set by createScreen and used to choose the branch of handleCommand.
   */
  private byte 		screenType;
  
  private byte mode = 0;
  /**
   * Position of the chosen source in the SCR_ROOT list. It also picks which text part saveFile
   * writes and getEntrySize measures.
   */
  private int selectedIndex = 0;

  /**
   * True when the page has more than one link URL. The user then picks a source first, and Back on
   * the name screen returns to that list.
   */
  private boolean multiRoot = false;
  
  private String entryName;
  
  /**
   * Parallel arrays aligned with rootKeys. A null entry marks an unusable root, which is left out
   * of the displayed list.
   */
  private String[] rootUrls = null;
  private String[] rootNames = null;

  /**
   * Browsing location.
   */
  private Vector pathStack;
  
  /**
   * Number of levels entered below the root list. pathStack holds two entries per level: the URL
   * at depth*2 and the title at depth*2+1. At depth 2 it has six elements, and currentUrl equals
   * element 4.
   */
  private int depth;
  /**
   * Folder URL that subfolder names from FileConnection.list() are appended to directly, since
   * list() returns directory names ending in '/'.
   */
  private String currentUrl;
  private String newName;
  /**
   * Stops SCR_BROWSE from reloading roots each time it is rebuilt. openRootList sets it after
   * loading with a size limit.
   */
  private boolean rootsLoaded;
  
  private boolean finished;
  
  /**
   * Minimum requested file size.
   */
  private int 		minSize;

  
  /**
   * In pick mode the root list is shown at once, with no size limit. In save mode with several
   * URLs the source list is shown. With exactly one URL, that source is taken as index 0 and
   * openRootList runs directly. With no URLs, or an unknown mode, nothing is shown.
   */
  public FileBrowser(byte mode, PageRecord pageRecord) {
    this.mode = mode;
    selection = pageRecord;
    rootsLoaded = false;
    finished = false;
    Displayable display = null;
    String[] urls = pageRecord.getLinkUrls(1);
    multiRoot = urls != null && urls.length > 1;
    switch (mode) {
    case MODE_PICK:
      depth = 0;
      minSize = -1;
      display = createScreen(SCR_BROWSE);
      EMCL3.instance.displayManager.show(null, display);
      break;
    case MODE_SAVEAS:
      if (multiRoot) {
        display = createScreen(SCR_ROOT);
        EMCL3.instance.displayManager.show(null, display);
      } else {
        // Zero URLs in save mode leaves the dialog with no screen and finished false.
        if (urls != null && urls.length == 1) {
          selectedIndex = 0;
          entryName = Util.displayName(
              urls[0]);
          finished = openRootList();
        }
      }
      break;
    default:
      break;
    }
    display = null;

    System.gc();
  }


  /**
   * Returns the new screen without showing it; the caller passes it to the display manager. For
   * SCR_BROWSE without file connection support, it returns null.
   */
  private Displayable createScreen(final byte newScreenType) {
    Displayable display = null;
    
    switch (newScreenType) {
      
    /*
      Unified root listing for multiple data sources.
     */
    case SCR_ROOT:
      
      String[] urls = selection.getLinkUrls(1);
      
      list = new List(Texts.get(177), Choice.IMPLICIT);

      for (int idx = 0; idx < urls.length; ++idx) {
        list.append(Util.displayName(urls[idx]), null);
      }
      
      list.addCommand(EMCL3.instance.backCommand);
      // The updated command is stored back on EMCL3.instance because handleCommand compares
      // commands by identity. Selecting an item in this implicit list therefore arrives as
      // saveCommand.
      list.setSelectCommand(EMCL3.instance.saveCommand = Util.updateCommand(
          EMCL3.instance.saveCommand, Texts.get(194), 
          Command.OK, 0));
      list.setCommandListener(EMCL3.instance);
      // Restores the previous choice when the user comes back from the name screen.
      if (selectedIndex != 0) {
        list.setSelectedIndex(selectedIndex, true);
      }
      
      display = list;
      break;

    case SCR_SAVEAS:
      // Cuts the default name so it fits the TextBox maximum size of 99 given below.
      if (entryName.length() > 99) {
        entryName = entryName.substring(0, 98);
      }
      entryName = Util.toFileName(entryName);

      textBox = new TextBox(Texts.get(41), entryName, 99, 
          TextField.ANY);

      textBox.addCommand(EMCL3.instance.okCommand = Util.updateCommand(
          EMCL3.instance.okCommand, Texts.get(153), 
          Command.OK, 0));
      textBox.addCommand(EMCL3.instance.backCommand);

      textBox.setCommandListener(EMCL3.instance);

      display = textBox;
      break;
      
    /*
     * Root listing
     */
    case SCR_BROWSE:

      // Rebuilding the root list resets navigation to level 0: "/" and the title text.
      depth = 0;
      System.gc();
      pathStack = new Vector();
      pathStack.addElement(new String("/"));
      pathStack.addElement(
	  new String(Texts.get(7)));
      
      list = new List((String) pathStack.elementAt(
	  (depth << 1) + 1), Choice.IMPLICIT);
      
      if (EMCL3.hasFileConnection) {
	// Roots are loaded once per dialog. In pick mode minSize is -1, so every readable, visible
	// root with a non-negative free size is kept.
	if (!rootsLoaded) {
	  loadRoots();
	  rootsLoaded = true;
	}
	// Null roots are skipped, so list positions differ from array indices; getRootIndex maps them
	// back.
	for (int idx = 0; idx < rootNames.length; ++idx) {
	  if (rootNames[idx] != null &&
	      rootUrls[idx] != null) {
	    list.append(rootNames[idx], EMCL3.icons[10]);
	  }
	}
	list.addCommand(EMCL3.instance.backCommand);
	if (list.size() > 0) {
	  list.setSelectCommand(EMCL3.instance.openCommand = Util.updateCommand(
	      EMCL3.instance.openCommand, Texts.get(191),
	      Command.OK, 0));
	}
	
	list.setCommandListener(EMCL3.instance);
	display = list;
      }
      break;
    
    /*
     * Subfolder listing
     */
    case SCR_BROWSE_FS:
      
      list = new List((String) pathStack.elementAt(
	  (depth << 1) + 1), Choice.IMPLICIT);
      
      // ".." is always at index 0. handleCommand treats selecting index 0 at depth above 0 as
      // going up a level.
      list.append("..", EMCL3.icons[10]);
      
      if (EMCL3.hasFileConnection) {
	FileConnection fc0 = null;
	FileConnection fc1 = null;
	try {
	  fc0 = (FileConnection) Connector.open(currentUrl);
	  Enumeration filelist = fc0.list();
	  while (filelist.hasMoreElements()) {
	    String fileName = (String) filelist.nextElement();
	    fc1 = (FileConnection) Connector.open(
		fc0.getURL() + fileName);
	    boolean isHidden = fc1.isHidden();
	    boolean isReadable = fc1.canRead();
	    boolean isWriteable = fc1.canWrite();
	    boolean isFolder = fc1.isDirectory();

	    // Only entries that are not hidden, and are readable and writable, are listed. In save
	    // mode files are left out, so only folders can be targets.
	    if (!isHidden && isReadable && isWriteable) {
	      if (isFolder) {
		list.append(fileName, EMCL3.icons[10]);
	      }
	      else if (mode != MODE_SAVEAS) {
		long fileSize = 0;
		if (!isFolder) {
		  fileSize = fc1.fileSize();
		}
		if (fileSize > -1) {
		  list.append(fileName, null);
		}
	      }
	    }
	    closeQuietly(fc1);
	    fc1 = null;
	  }
	}
	catch (Exception ioex) {
	  // A listing error shows an alert over the partly filled list. The finally block closes both
	  // connections either way.
	  Util.displayAlert(ioex.getMessage(), list, AlertType.ERROR, Alert.FOREVER);
	}
	finally {
	  closeQuietly(fc1);
	  fc1 = null;
	  // Close the folder connection
	  closeQuietly(fc0);
	  fc0 = null;
	}
      }
      
      list.addCommand(EMCL3.instance.backCommand);
      if (list.size() > 0) {
	list.setSelectCommand(EMCL3.instance.openCommand = Util.updateCommand(
	    EMCL3.instance.openCommand, Texts.get(191),
	    Command.OK, 0));
	// Because ".." is always present, the size test passes here. In save mode a separate Save
	// command stores into the current folder, while select still opens entries.
	if (mode == MODE_SAVEAS) {
	  list.addCommand(EMCL3.instance.saveCommand = Util.updateCommand(
	      EMCL3.instance.saveCommand, Texts.get(123), 
	      Command.ITEM, 1));
	}
      }
      list.setCommandListener(EMCL3.instance);
      display = list;
      break;
    }
    
    screenType = newScreenType;
    
    return display;
    
  } // createScreen(...)
  
  
  /**
   * State is released only when ok is true. Detaching the listeners stops the old screens from
   * delivering commands.
   */
  public void cleanup(boolean ok) {
    if (ok) {
      if (textBox != null) {
        textBox.setCommandListener(null);
      }
      if (list != null) {
        list.setCommandListener(null);
      }
      selection = null;
      entryName = null;
      rootUrls = null;
      rootNames = null;
      pathStack = null;
      currentUrl = null;
      newName = null;
      list = null;
      textBox = null;
    }
    
    System.gc();
  }
  
  
  /**
   * Closes a FileConnection or OutputStream and ignores any exception. Null and other types are
   * ignored. Clearing o only affects the local parameter.
   */
  private void closeQuietly(Object o) {
    if (o != null) {
      if (o instanceof FileConnection) {
  	try { ((FileConnection) o).close();
  	} 
  	catch (Exception ex) {}
  	finally {
  	  o = null;
  	}
      }
      else if (o instanceof OutputStream) {
  	try { ((OutputStream) o).close();
  	} 
  	catch (Exception ex) {}
  	finally {
  	  o = null;
  	}
      }
    }
  }

  
  /**
   * finished is reset on each call. The value returned is the one passed to cleanup, so state is
   * released only when the dialog ends.
   */
  public boolean handleCommand(Command c, Displayable d) {
    finished = false;
    switch (screenType) {
    case SCR_ROOT:
      if (c == EMCL3.instance.backCommand) {
        finished = true;
      }
      else if (c == EMCL3.instance.saveCommand) {
        // openRootList reloads the roots, requiring more free space than the chosen part's byte
        // size.
        selectedIndex = list.getSelectedIndex();
        entryName = list.getString(selectedIndex);
        finished = openRootList();
      }
      break;
    case SCR_SAVEAS:
      if (c == EMCL3.instance.backCommand) {
        if (multiRoot) {
          Displayable display = createScreen(SCR_ROOT);
          EMCL3.instance.displayManager.show(null, display);
        } else {
          finished = true;
        }
      } else if (c == EMCL3.instance.okCommand) {
	newName = textBox.getString();
	// An empty name brings a warning, and the name screen is rebuilt from entryName, not from the
	// typed text.
	if (newName != null && newName.length() > 0) {
	  // SCR_BROWSE clears pathStack and depth, so browsing always starts at the root list.
	  Displayable display = createScreen(SCR_BROWSE);
	  EMCL3.instance.displayManager.show(null, display);
        }
	else {
	  Alert  alert = Util.warningAlert(
	      Texts.get(42), 
	      3000);
	  Displayable display = createScreen(SCR_SAVEAS);
	  EMCL3.instance.displayManager.show(alert, display);
	  display = null;
	  alert = null;
	}
      }
      break;
    case SCR_BROWSE_FS:
    case SCR_BROWSE:
      byte nextScreen = SCR_BROWSE_FS;
      
      int  idx, selected;
      selected = list.getSelectedIndex();

      // Selecting ".." at depth above 0 fails this test and falls through to the Back branch
      // below.
      if (c == EMCL3.instance.openCommand && (depth <= 0 || selected != 0)) {
	if (depth == 0) {
	  // Converts the list position, which skips unusable roots, into an index into rootUrls.
	  idx = getRootIndex(selected);
	  currentUrl = rootUrls[idx];
	  pathStack.addElement(currentUrl);
	  pathStack.addElement(rootNames[idx]);
	}
	else {
	  idx = selected;
	  String folder = list.getString(idx);
	  currentUrl += folder;
	  pathStack.addElement(currentUrl);
	  pathStack.addElement(folder);
	}
	// The selected entry is pushed before its type is known, so a picked file also sits on the
	// stack.
	depth++;
	boolean isFolder = false;
	long fileSize = 0;
	// If the probe fails, an error alert is shown and the entry is treated as a file of size 0.
	if (EMCL3.hasFileConnection) {
	  FileConnection fc = null;
	  try {
	    fc = (FileConnection) Connector.open(currentUrl);
	    isFolder = fc.isDirectory();
	    if (!isFolder) {
	      fileSize = fc.fileSize();
	    }
	  }
	  catch (Exception e) {
	    Alert alert = Util.errorAlert(
		e.getMessage(), -2);
	    EMCL3.instance.displayManager.showAlert(alert);
	    alert = null;
	  }
	  finally {
	    closeQuietly(fc);
	    fc = null;
	  }
	}
	
	// Opening a file in pick mode always ends the dialog. The size limit is 102400 minus the bytes
	// already attached. With timestamp 100000 the limit is 2400: a 2000-byte file is attached and
	// timestamp becomes 102000, while a 3000-byte file or a 0-byte file only gives a warning.
	if (mode == MODE_PICK && !isFolder) {
	  long maxSize = Math.max(0, 
	      102400L - 
	      selection.timestamp);
	  if (fileSize > 0 && fileSize < maxSize) {
	    selection.timestamp += fileSize;
	    EMCL3.activeCache.attach(currentUrl);
	     
	  }
	  else {
	    Alert  alert = Util.warningAlert(
		Texts.get(40), 
		3000);
	    Form   form  = EMCL3.activeCache.getForm();
	    EMCL3.instance.displayManager.show(alert, form);
	    alert = null;
	    form = null;
	  }
	  finished = true;
	  cleanup(true);
	  return finished;
	}
	
	if (!finished) {
	  Displayable display = createScreen(nextScreen);
	  EMCL3.instance.displayManager.show(null, display);
	  display = null;
	}
	
      }
      else if (c == EMCL3.instance.saveCommand) {
        // The second-to-last stack element is the current folder's URL. At depth 1 the stack has
        // four elements, and element 2 is the root URL.
        String path = (String) pathStack.elementAt(pathStack.size() - 2);
        Alert  alert = null;

        if (EMCL3.hasFileConnection) {
          String filename = path + newName;
          FileConnection fc = null;
	  boolean exists = false;
	  // An IllegalArgumentException while opening the target returns to the name screen. Any other
	  // exception shows an error and ends the dialog. In both cases the break below skips saving.
	  try { 
	    fc = (FileConnection)Connector.open(filename);
	    exists = fc.exists();
	  }
	  catch (IllegalArgumentException iae) {
	    alert = Util.errorAlert(
		iae.getMessage(), 3000);
	    Displayable display = createScreen(SCR_SAVEAS);
	    EMCL3.instance.displayManager.show(alert, display);
	    display = null;
	  }
	  catch (Exception ioex) {
	    alert = Util.errorAlert(
		ioex.getMessage(), -2);
	    EMCL3.instance.displayManager.showAlert(alert);
	    finished = true;
	  }
	  finally {
	    closeQuietly(fc);
	    fc = null;
	  }
	  if (alert != null) {
	    alert = null;
	    break;
	  }
          // An existing file is never overwritten; the user is sent back to choose another name.
          if (exists) {
            alert = Util.warningAlert(Texts.get(137), 
                3000);
	    Displayable display = createScreen(SCR_SAVEAS);
	    EMCL3.instance.displayManager.show(alert, display);
	    display = null;
	    alert = null;
            break;
          }
          
          finished = saveFile(filename);
          alert = null;
        }
      }
      
      else if ((c == EMCL3.instance.backCommand) ||
	  (selected == 0 && depth > 0)) {
        if (depth > 1) {
          pathStack.removeElementAt(pathStack.size() - 1);
          pathStack.removeElementAt(pathStack.size() - 1);
          depth--;
          currentUrl = (String) pathStack.elementAt(depth << 1);
        }
        else {
	  // From the first folder level the root list is rebuilt. From the root list, save mode
	  // returns to the name screen and pick mode ends the dialog.
	  if (depth == 1) {
            nextScreen = SCR_BROWSE;
            depth--;
          } else {
            if (mode == MODE_SAVEAS) {
              nextScreen = SCR_SAVEAS;
            } else {
              finished = true;
              break;
            }
          }
        }
	if (!finished) {
	  Displayable display = createScreen(nextScreen);
	  EMCL3.instance.displayManager.show(null, display);
	  display = null;
	}
      }
      break;
    default:
      break;
    }
    cleanup(finished);
    return finished;
  }
  
  
  /**
   * loadPart(0) fills Util.buffer, and the chosen text part is written to a newly created file.
   * Returns true when written, or when an I/O error ends the dialog. Returns false only on
   * IllegalArgumentException, where the name screen is shown again.
   */
  private boolean saveFile(String filename) {
    boolean  ok = false;
    boolean  err = false;
    Alert alert = null;
    FileConnection  fc = null;
    OutputStream os = null;
    
    try {
      fc = (FileConnection)Connector.open(filename);
      fc.create();
      final int offset;
      final int count;
      EMCL3.instance.displayManager.showProgress(Texts.get(178));
      selection.loadPart(0);
      if (!multiRoot) {
	int idx = selection.lastTextIndex();
        offset = 0;
        count = selection.offsets[idx + 1] - selection.offsets[idx];
      }
      else {
        int idx0 = selection.lastTextIndex();
        int idx = idx0 + selectedIndex + 1;
        offset = selection.offsets[idx - 1] - selection.offsets[idx0];
        count = selection.offsets[idx] - selection.offsets[idx - 1];
      }
      os = fc.openOutputStream();
      
      os.write(Util.buffer, offset, count);
      ok = true;
      
      selection.loadText(0, true);
    }
    catch (IllegalArgumentException iae) {
      ok = false;
      alert = Util.errorAlert(
          iae.getMessage(), 3000);
    }
    catch (Exception ioex) {
      ok = false;
      err = true;
      alert = Util.errorAlert(
          ioex.getMessage(), -2);
    }
    finally {
      closeQuietly(os);
      closeQuietly(fc);
    }
    
    Displayable display;
    Alert  alert2;
    if (!err) {
      if (ok) {
	// The success message names the title of the current level, which is element depth*2+1.
	String folder = (String) pathStack.elementAt((depth << 1) + 1);
        String message = Texts.format(176, new String[] { folder });
	alert2 = Util.infoAlert(message, 1500);
	EMCL3.instance.displayManager.showAlert(alert2);
	alert2 = null;
      } else {
	display = createScreen(SCR_SAVEAS);
	EMCL3.instance.displayManager.show(alert, display);
	display = null;
	alert = null;
      }
    }
    else {
      EMCL3.instance.displayManager.showAlert(alert);
      alert = null;
    }
    
    return ok || err;
  }
  
  
  /**
   * Maps a position in the displayed root list to its rootUrls index by counting non-null entries.
   * With rootUrls [a, null, c], item 1 returns 2. If rootUrls is null, it returns -1.
   */
  private int getRootIndex(int item) {
    int idx = -1;
    int rootIdx = 0;
    if (rootUrls != null && item <= rootUrls.length) {
      while (idx < item && rootIdx < rootUrls.length) {
	if (rootUrls[rootIdx++] != null) {
	  ++idx;
	}
      }
    }
    return rootIdx - 1;
  }
  
  
  /**
   * Returns free bytes on the photos root, or 0 without file connection support or on any failure.
   * If open fails, the failed close on a null connection is also swallowed.
   */
  public static long getFreeSpace() {
    long freeSpace = 0;
    if (EMCL3.hasFileConnection) {
      FileConnection fc = null;
      try {
        fc = (FileConnection) Connector.open(
            System.getProperty("fileconn.dir.photos"));
        freeSpace = fc.availableSize();
      }
      catch (Exception ex) {}
      finally {
	try { fc.close();
	} 
	catch (Exception ex) {}
	finally {
	  fc = null;
	}
      }
    }
    return freeSpace;
  }
  
  
  /**
   * Gives the same byte count that saveFile writes for the chosen part. item is used only when
   * there are several sources.
   */
  private long getEntrySize(int item) {
    int idx0 = selection.lastTextIndex();
    long entrySize = -1;
    if (!multiRoot) {
      entrySize = selection.offsets[idx0 + 1] - selection.offsets[idx0];
    } else {
      int idx = idx0 + item + 1;
      entrySize = selection.offsets[idx] - selection.offsets[idx - 1];
    }
    return entrySize;
  }
  
  
  /**
   * Keeps a root only if its name property is set, and the root can be opened, is visible, is
   * readable, and has more free bytes than minSize. Returns whether any root was kept.
   */
  private boolean loadRoots() {

    boolean addRoot = false;
    rootUrls = new String[rootKeys.length];
    rootNames = new String[rootKeys.length];
	
    if (EMCL3.hasFileConnection) {
      FileConnection fc = null;
      for (int idx = 0; idx < rootNames.length; ++idx) {
	rootUrls[idx] = Util.systemProperty(rootKeys[idx]);
	rootNames[idx] = null;
	if (rootUrls[idx] != null) {
	  rootNames[idx] = Util.systemProperty(rootKeys[idx] + ".name");
	  // A name containing '/' is cut to the segment between its last two slashes: "x/Photos/"
	  // gives "Photos", and "Photos/" also gives "Photos".
	  if (rootNames[idx] != null && rootNames[idx].length() > 0 && 
	      rootNames[idx].indexOf('/') > -1) {
	    int i1 = rootNames[idx].lastIndexOf(
		'/', rootNames[idx].length());
	    int i0 = rootNames[idx].lastIndexOf(
		'/', i1 - 1);
	    rootNames[idx] = rootNames[idx].substring(i0 + 1, i1);
	  }
	}
	try {
	  if ((rootNames[idx] != null && rootUrls[idx] != null)) {
	    fc = (FileConnection)Connector.open(rootUrls[idx]);
	    long ava = fc.availableSize();
	    boolean isHidden = fc.isHidden();
	    boolean isReadable = fc.canRead();
	    if (minSize < ava && ava > -1 && !isHidden && isReadable) {
              addRoot = true;
            } else {
	      rootNames[idx] = null;
	      rootUrls[idx] = null;
	    }
	  } else {
	    rootUrls[idx] = null;
	  }
	}
	catch (Throwable e) {
	    rootNames[idx] = null;
	    rootUrls[idx] = null;
	}
	finally {
	  closeQuietly(fc);
	  fc = null;
	}
      } // for each root
    } // if has FC

    return addRoot;
  }
  
  
  /**
   * The local finished shadows the field; callers assign the result themselves. If no root can
   * hold the chosen part, a warning returns the user to the editor screen and the dialog ends.
   */
  private boolean openRootList() {
    boolean finished = false;
    Displayable display = null;
    minSize = -1;
    if (mode == MODE_SAVEAS) {
      minSize = (int) getEntrySize(selectedIndex);
      boolean addRoot = loadRoots();
      rootsLoaded = true;
      if (!addRoot) {
        Alert  alert = Util.warningAlert(Texts.get(9), 3000);
        display = EMCL3.activeEditor.getScreen((byte) 3, 0, -1);
        EMCL3.instance.displayManager.show(alert, display);
        alert = null;
        display = null;
        finished = true;
      }
    }
    if (!finished) {
      display = createScreen(SCR_SAVEAS);
      EMCL3.instance.displayManager.show(null, display);
    }    
    display = null;
    return finished;
  }
  
  
  public boolean isRunning() {
    return !finished;
  }
  
  /**
   * File browser screen type: data source selection.
   */
  private static final byte SCR_ROOT =		1;

  /**
   * Filebrowser screen type: file name entry.
   */
  private static final byte SCR_SAVEAS =	2;

  /**
   * FileBrowser screen type: root folders.
   */
  private static final byte SCR_BROWSE =    3;
  
  /**
   * FileBrowser screen type: folder contents.
   */
  private static final byte SCR_BROWSE_FS =    4;
  
  /**
   * Filebrowser mode: save data to a new file.
   */
  private static final byte MODE_SAVEAS =		1;

  /**
   * Filebrowser mode: pick an existing file.
   */
  private static final byte MODE_PICK =		2;

  
}
