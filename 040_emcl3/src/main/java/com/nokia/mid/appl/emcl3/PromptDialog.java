/*
 * Drives a chain of LCDUI screens for two file tasks: in mode 1 it saves one of the page's stored
 * resources into a chosen folder under a typed name, and in mode 2 it lets the user browse to a
 * file and attach it to the current detail screen within a size budget. The constructor shows the
 * first screen, and createDisplayable builds each screen and records its type in screenType. The
 * shared command listener passes every command to onCommand, which dispatches on that type and
 * shows the next screen. Folder navigation keeps a stack of path and title pairs indexed by depth,
 * with the usable roots read once from file connection system properties. Once onCommand returns
 * true, release has dropped the held state and isActive reports false.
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

public class PromptDialog {

	/**
	 * Each key is a system property naming a root folder URL; loadRootPaths also reads the same
	 * key with ".name" appended for its display name, and getAvailableSize starts from the second
	 * key.
	 */
	private static final String[] dirPropertyKeys = { "fileconn.dir.memorycard", "fileconn.dir.photos", "fileconn.dir.videos", "fileconn.dir.music", "fileconn.dir.recordings" };

	private StoredPage state;
	private List list;
    private TextBox textBox;
	/**
	 * Type of the screen last built by createDisplayable: 1 resource list, 2 name entry, 3 roots,
	 * 4 folder contents. onCommand dispatches on it.
	 */
	private byte screenType;
	/**
	 * 1 saves a stored resource into a folder, 2 picks a file to attach; it also decides whether
	 * plain files appear in folder listings.
	 */
	private byte mode = 0;
	private int selectedIndex = 0;
	/**
	 * True when more than one stored resource exists, which adds the selection list and makes back
	 * from name entry return to it instead of ending.
	 */
	private boolean multiple = false;
    private String fileName, extension, baseName;
	private String[] paths = null, names = null;
	/**
	 * Pairs per depth level: element depth*2 is the folder URL and depth*2+1 its title, so at
	 * depth 2 the current title sits at index 5. Elements 0 and 1 hold the root placeholder pair.
	 */
	private Vector pathStack;
	private int depth;
	private String currentPath, newName;
	/**
	 * dirsLoaded stops loadRootPaths from running again when returning to the roots screen;
	 * finished is what onCommand returns and isActive negates.
	 */
	private boolean dirsLoaded, finished;

	/**
	 * Free space a root must exceed to be offered: -1 in mode 2, so any non-negative size passes,
	 * and the selected resource's byte length in mode 1.
	 */
	private int availableSpace;
	
	
	/**
	 * Mode 1 with several resources opens the selection list, and with exactly one it skips
	 * straight to name entry through showInitialScreen; mode 2 opens the roots screen.
	 */
	public PromptDialog(byte mode, StoredPage state) {
		
		this.mode = mode;
		this.state = state;
		dirsLoaded = false;
		finished = false;
		String[] resources;
		resources = state.listResources(1);
		multiple = (resources != null && resources.length > 1);
		
		switch (mode) {
		case 1:
			if (multiple) {
				// show list of stored resources
				EMCL3.instance.screenManager.show(null, createDisplayable((byte) 1));
			} else if (resources != null && resources.length == 1) {
				selectedIndex = 0;
				fileName = Utils.getFileName(resources[0]);
				// showInitialScreen returns true when no root has room, in which case the dialog
				// is already finished.
				finished = showInitialScreen();
			}
			break;
		case 2:
			depth = 0;
			availableSpace = -1;
			EMCL3.instance.screenManager.show(null, createDisplayable((byte) 3));
			break;
		}
		resources = null;
		System.gc();
	}
	
	private Displayable createDisplayable(byte type) {
		
		Displayable d = null;
		
		switch(type) {
		case 1: // stored resources
			String[] resources = state.listResources(1);				
			list = new List(StringTable.getString(183), List.IMPLICIT);
			for (int i = 0; i < resources.length; i++)
				list.append(Utils.getFileName(resources[i]), null);
			list.addCommand(EMCL3.instance.backCommand);
			EMCL3.instance.selectCommand = Utils.obtainCommand(EMCL3.instance.selectCommand, StringTable.getString(200), Command.OK, 0);
			list.setSelectCommand(EMCL3.instance.selectCommand);    	
			list.setCommandListener(EMCL3.instance);
			if (selectedIndex != 0)
				list.setSelectedIndex(selectedIndex, true);
			d = list;
			break;
		case 2: // enter full name
				// The name is split at its last dot, so "a.b.txt" gives base "a.b" and extension
				// ".txt", while a dot at index 0 counts as no extension.
				fileName = Utils.unescapeSpaces(fileName);
				int dotIndex = fileName.lastIndexOf('.');
				if (dotIndex > 0) {
					baseName = fileName.substring(0, dotIndex);
					extension = fileName.substring(dotIndex, fileName.length());
				} else {
					baseName = fileName;
					extension = "";
				}
				// The text box edits only the base and is capped at 128 minus the extension
				// length, so a 130-character name ending in ".txt" is cut to a 124-character base.
				int extLength = extension.length();
				if ( fileName.length() > 128) {
					baseName = baseName.substring(0, 128 - extLength);
				}
            	textBox = new TextBox(StringTable.getString(47), baseName, 128 - extLength, TextField.ANY);
            	textBox.addCommand(EMCL3.instance.extraCommandU = Utils.obtainCommand(EMCL3.instance.extraCommandU, StringTable.getString(159), Command.OK, 0));
            	textBox.addCommand(EMCL3.instance.backCommand);
            	textBox.setCommandListener(EMCL3.instance);
            	d = textBox;
			break;
		case 3:
			// The stack is rebuilt from scratch, so returning here from any depth discards the
			// earlier navigation.
			depth = 0;
			System.gc();
			// initial selection of path
			pathStack = new Vector();
			pathStack.addElement(new String("/"));
			pathStack.addElement(new String(StringTable.getString(13)));
			list = new List((String) pathStack.elementAt((depth << 1) + 1), Choice.IMPLICIT);
			if (EMCL3.hasFileConnection) {
				// Roots are probed only once per dialog, because loadRootPaths opens each root.
				if (!dirsLoaded) {
					loadRootPaths();
					dirsLoaded = true;
				}
				// Roots rejected by loadRootPaths are nulled, so list positions stop matching
				// array slots; findPathIndex maps them back.
				for (int i = 0; i < names.length; i++)
					if (names[i] != null && paths[i] != null)
						list.append(names[i], EMCL3.icons[10]);
				list.addCommand(EMCL3.instance.backCommand);
                // The open command is set only when there is something to select.
                if (list.size() > 0) {
                	EMCL3.instance.extraCommandO = Utils.obtainCommand(EMCL3.instance.extraCommandO, StringTable.getString(197), Command.OK, 0);
                	list.setSelectCommand(EMCL3.instance.extraCommandO);
                }
                list.setCommandListener(EMCL3.instance);
                d = list;
			}
			break;
		case 4:
			// The title comes from the top pair of pathStack; ".." at index 0 is what onCommand
			// treats as going up.
			list = new List((String) pathStack.elementAt((depth << 1) + 1), Choice.IMPLICIT);
            // always add ".."
			list.append("..", EMCL3.icons[10]);
			if (EMCL3.hasFileConnection) {
				FileConnection rootFolder = null;
				FileConnection file = null;
				try {
					rootFolder = (FileConnection) Connector.open(currentPath);
					Enumeration fileList = rootFolder.list();
					while (fileList.hasMoreElements()) {
						String fileUrl = (String) fileList.nextElement();
						file = (FileConnection) Connector.open(rootFolder.getURL() + fileUrl);
						boolean isHidden = file.isHidden();
						boolean canRead = file.canRead();
						boolean canWrite = file.canWrite();
						boolean isDir = file.isDirectory();

						// Only visible entries that are both readable and writable are listed.
						// Folders get the folder icon, while plain files appear only outside mode
						// 1, since saving browses folders alone.
						if ((isHidden == false)	&& (canRead == true) && (canWrite == true)) {
                            if (isDir)
								list.append(fileUrl, EMCL3.icons[10]);
							else if (mode != 1) {
								long fileSize = 0;
								if (!isDir)
									fileSize = file.fileSize();
                                if (fileSize > -1)
								list.append(fileUrl, null);
							}
						}
						// Each entry gets its own connection, which is closed before the next
						// entry is opened.
						closeQuietly(file);
						file = null;
					}
				} catch (Exception e) {
					// On a listing error the alert is shown over the list, which keeps whatever
					// entries were appended so far.
					Utils.showAlert( e.getMessage(), list, AlertType.ERROR, Alert.FOREVER);
				} finally {
					closeQuietly(file);
					closeQuietly(rootFolder);
					rootFolder = null;
				}
			}

            // add commands
			list.addCommand(EMCL3.instance.backCommand);
			if (list.size() > 0) {
				EMCL3.instance.extraCommandO = Utils.obtainCommand(EMCL3.instance.extraCommandO, StringTable.getString(197), Command.OK, 0);
				list.setSelectCommand(EMCL3.instance.extraCommandO);
				// In mode 1 an extra command saves into the folder being shown.
				if (mode == 1) {
					EMCL3.instance.selectCommand = Utils.obtainCommand(EMCL3.instance.selectCommand, StringTable.getString(129), Command.ITEM, 1);
					list.addCommand(EMCL3.instance.selectCommand);
				}
            }
			list.setCommandListener(EMCL3.instance);
             d = list;
			break;
		}
		screenType = type;
		return d;
	}
		
	/**
	 * With all false only garbage collection runs; with all true the listeners are detached and
	 * every held reference is dropped, which onCommand does once the flow has finished.
	 */
	public void release(boolean all) {
		
		if (all) {
			if (textBox != null)
				textBox.setCommandListener(null);
			if (list != null)
				list.setCommandListener(null);
			state = null;
			fileName = null;
			baseName = null;
			extension = null;
			paths = null;
			names = null;
			pathStack = null;
			currentPath = null;
			newName = null;
			list = null;
			textBox = null;
		}
		System.gc();
	}

	/**
	 * Closes a FileConnection or OutputStream and swallows any error; any other object is left
	 * alone.
	 */
	private void closeQuietly(Object o) {
		if ( o != null)
			if (o instanceof FileConnection) {
				try {
					((FileConnection) o).close();
				} catch (Exception ignored) {
				} finally {
					o = null;
				}
			} else if (o instanceof OutputStream) {
				try {
					((OutputStream) o).close();
				} catch (Exception ignored) {
				} finally {
					o = null;
				}
			}		
	}

	/**
	 * Each branch either shows the next screen or sets finished, and the result is returned after
	 * release.
	 */
	public synchronized boolean onCommand(Command command, Displayable displayable) {

		finished = false;
		switch (screenType) {
		case 1: // select resource
			if (command == EMCL3.instance.backCommand)
				finished = true;
			else if (command == EMCL3.instance.selectCommand) {
				// The index is kept so that saveFile slices the right resource and the list
				// reselects it when reopened.
				selectedIndex = list.getSelectedIndex();
				fileName = list.getString(selectedIndex);
				finished = showInitialScreen();
			}	
			break;
		case 2: // enter new name
			if (command == EMCL3.instance.backCommand) {
				if (multiple) {
					// back to select screen
					EMCL3.instance.screenManager.show(null, createDisplayable((byte) 1));
				} else {
					finished = true;
				}				
			} else if (command == EMCL3.instance.extraCommandU) {
				String entry = (String) textBox.getString();
				// The extension split off earlier is reattached, so the user edits only the base;
				// an empty base shows a warning and reopens name entry.
				newName = textBox.getString() + extension;
				if (entry != null && entry.length() > 0) 
					// back to path selection
					EMCL3.instance.screenManager.show(null, createDisplayable((byte) 3));
				else {
					Alert alert = Utils.createInfoAlert(StringTable.getString(48), 3000);
					Displayable nextItem = createDisplayable((byte) 2);
					EMCL3.instance.screenManager.show(alert, nextItem);
					alert = null;
					nextItem = null;
                }					
			}	
			break;

		case 3: // path selection
		case 4: // file selection 
			byte nextScreen = 4;
			int index = list.getSelectedIndex();

			// At depth above 0, index 0 is "..", so opening it falls through to the back branch
			// below.
			if (command == EMCL3.instance.extraCommandO && !(depth > 0 && index == 0)) {
				if (depth == 0) {
					// At root level, list positions skip rejected roots, so the position is mapped
					// to its array slot first.
					index = findPathIndex(index);
					currentPath = paths[index];
					pathStack.addElement(currentPath);
					pathStack.addElement(names[index]);
				} else {
					String selectedName =  list.getString(index);
					// Folder names returned by list() end with a slash, so appending one builds
					// the child folder URL.
					currentPath = currentPath + selectedName;
					pathStack.addElement(currentPath);
					pathStack.addElement(selectedName);
				}				
				depth++;

				boolean isDir = false;
				long fileSize = 0;
				// If the check fails, the entry is treated as a file of size 0, which mode 2 then
				// refuses.
				if (EMCL3.hasFileConnection) {
					FileConnection file = null;
					try {
						file = (FileConnection) Connector.open(currentPath);
						isDir = file.isDirectory();
						if (!isDir)
							fileSize = file.fileSize();
					} catch (Exception e) {
						Alert alert = Utils.createErrorAlert(e.getMessage(), Alert.FOREVER);
						EMCL3.instance.screenManager.show(alert);
						alert = null;
					} finally {
						closeQuietly(file);
						file = null;
					}
				}	
				if (mode == 2 && !isDir) {
					// Accepted files add their size to state.timestamp, and a new file must be
					// larger than 0 and smaller than what is left of 102400 bytes. With 100000
					// already used, 2400 remain, so a 2000-byte file is added (total 102000) and a
					// 3000-byte one is refused.
					long remainingSize = Math.max(0, 102400L - state.timestamp);
					boolean fileTooLarge = (fileSize > 0 && fileSize < remainingSize ? false : true);
					if (!fileTooLarge) {
                        state.timestamp += fileSize;
						// back to detail
						EMCL3.currentDetailScreen.addFile(currentPath);
					} else {
						// warn that adding the file failed
                    	Alert alert = Utils.createInfoAlert(StringTable.getString(46), 3000);
                        Form form = EMCL3.currentDetailScreen.buildForm();
                        EMCL3.instance.screenManager.show(alert, form);
                        alert = null;
                    	form = null;
                    }	
			    	// In mode 2 a file choice ends the dialog whether it was added or refused.
			    	finished = true;
				}
				if (!finished)
					EMCL3.instance.screenManager.show(null, createDisplayable((byte) nextScreen));

			} else if (command == EMCL3.instance.selectCommand) {
				// The second element from the top of pathStack is the current folder URL, and the
				// typed name is appended to it.
				String name = (String) pathStack.elementAt(pathStack.size() - 2);
				if (EMCL3.hasFileConnection) {		
					name += newName;
					Alert alert = null;
					FileConnection file = null;
					boolean exists = false;
					try {
						file = (FileConnection) Connector.open(name);
						exists = file.exists();
					} catch (IllegalArgumentException e) {
						alert = Utils.createErrorAlert(e.getMessage(), 3000);
						Displayable nextItem = createDisplayable( (byte) 2);
						EMCL3.instance.screenManager.show(alert, nextItem);
						nextItem = null;
					} catch (Exception e) {
						alert = Utils.createErrorAlert(e.getMessage(), Alert.FOREVER);
						EMCL3.instance.screenManager.show( alert);
						finished = true;
					} finally {
						closeQuietly(file);
						file = null;
					}	
					// An alert here means the flow has already moved on, so nothing is saved.
					if (alert != null)
						break;

					if (exists) { // file already exists
						alert = Utils.createInfoAlert(StringTable.getString(143), 3000);
						Displayable nextItem = createDisplayable((byte) 2);
						EMCL3.instance.screenManager.show(alert, nextItem);
						alert = null;
						nextItem = null;
						break;
					}						
					// saveFile's result decides whether the dialog ends.
					finished = saveFile(name);
				}
			} else if (command == EMCL3.instance.backCommand || (index == 0 && depth > 0)) {
				if (depth > 1) {
                    pathStack.removeElementAt(pathStack.size() - 1);
					pathStack.removeElementAt(pathStack.size() - 1);
					depth--;
					Object path = pathStack.elementAt(depth << 1);
					if (path instanceof String)
						currentPath = (String) path;
					else
						currentPath = (String) path;
				} else if (depth == 1) {
                    depth--;
					nextScreen = 3;
                } else {	
					if (mode == 1)
						nextScreen = 2;
					else 
					finished = true;
				}
				if (!finished)
					EMCL3.instance.screenManager.show(null,	createDisplayable((byte) nextScreen));			
			}
			break;
		}
		// Everything is released only once finished; otherwise release only collects garbage.
		release(finished);
		return finished;
	}

	/**
	 * Returns true when the dialog should end, after a successful write or an unexpected error. An
	 * IllegalArgumentException leaves both flags false, and the user returns to name entry with
	 * the error shown.
	 */
	private boolean saveFile(String name) {

		boolean exceptionOccurred = false, success = false;
		OutputStream out = null;
		FileConnection file = null;
		Alert alert = null;
		
		try {
			file = (FileConnection) Connector.open(name);
			// create throws if the file exists, which onCommand has checked just before.
			file.create();
			EMCL3.instance.screenManager.show(StringTable.getString(184));
			// Record 0 is read before the offsets and Utils.buffer are used for the write, and
			// readTextRecord runs after it.
			state.readRecord(0);
			int start, length;
            int startRecord;
	    
			if (!multiple) {
                	startRecord = state.findLastTextIndex();
                	start = 0;
                	// A single resource runs from the start of the buffer, which starts at that
                	// record, up to the next offset.
                	length = state.offsets[startRecord + 1] - state.offsets[startRecord];
                } else 
                {
                    // Resource k lies between offsets[s+k] and offsets[s+k+1], measured from
                    // offsets[s], where s is startRecord. Offsets 100, 150 and 230 from s with k=1
                    // give start 50 and length 80.
                    startRecord = state.findLastTextIndex();
                	int index = startRecord + selectedIndex + 1;
                    start = state.offsets[index - 1] - state.offsets[startRecord];
                	length = state.offsets[index] - state.offsets[index - 1];
                }
                out = file.openOutputStream();
				out.write( Utils.buffer, start, length);
				state.readTextRecord(0, true);
				success = true;

		} catch (IllegalArgumentException e) {
			alert = Utils.createErrorAlert(e.getMessage(), 3000);
		} catch (Exception e) {
			exceptionOccurred = true;
			alert = Utils.createErrorAlert(e.getMessage(), Alert.FOREVER);
		} finally {
			closeQuietly(out);
			out = null;
			closeQuietly(file);
			file = null;
		}
		// The confirmation names the folder through the title on top of pathStack.
		if (!exceptionOccurred) {
			if (success) {
				// display confirmation
				alert = Utils.createConfirmAlert(StringTable.getString(182,	new String[] { (String) pathStack.elementAt((depth << 1) + 1) }), 1500);
				EMCL3.instance.screenManager.show(alert);
				alert = null;
			} else {
				// invalid file name - back to enter new name
                Displayable nextItem = createDisplayable((byte) 2);
                EMCL3.instance.screenManager.show(alert, nextItem);
				alert = null;
				nextItem = null;
            }	
		} else
			EMCL3.instance.screenManager.show(alert);
		alert = null;
		return (success || exceptionOccurred);
	}

	/**
	 * Turns a position in the roots list into the matching paths and names slot by counting only
	 * non-null pairs. With slots [a, null, c], position 1 stops after slot 2 and returns 2.
	 */
	private int findPathIndex(int i) {

		int index = -1, count = 0;
		if (paths != null && i <= paths.length)
			while (index < i && count < paths.length)
				if (paths[count++] != null && names[count - 1] != null)
					index++;			
		return count - 1;
	}
		
	/**
	 * Tries the root keys from the second onward and returns the first positive free space found,
	 * or 0 when none is found or file connections are unsupported.
	 */
	public static long getAvailableSize() {
		long size = 0;
		if (EMCL3.hasFileConnection) {
			FileConnection file = null;
			for (int i = 1; i < dirPropertyKeys.length && size <= 0; i++) {
			   	try {
					file = (FileConnection) Connector.open(Utils.getSystemProperty(dirPropertyKeys[i]));
					size = file.availableSize();
				} catch (Exception ignored) {
				} finally {
					try {
						file.close();
					} catch (Exception ignored) {
					} finally {
						file = null;
					}
				}
			}	
		}
		return size;
	}

	/**
	 * Byte length of resource i, computed with the same offset differences saveFile uses to slice
	 * the buffer.
	 */
	private long getFileSize(int i) {
		int startIndex = state.findLastTextIndex();
		long currentFileSize = -1;
		if (!multiple) {
			currentFileSize = state.offsets[startIndex + 1] - state.offsets[startIndex];
		} else {
			int q = startIndex + i + 1;
			currentFileSize = state.offsets[q] - state.offsets[q - 1];
		}			
		return currentFileSize;
	}
		
	/**
	 * Fills paths and names from system properties, and keeps a root only if it opens, reports
	 * more free space than availableSpace, is not hidden and is readable. Rejected or failing
	 * roots are nulled in both arrays, and true is returned if any root is kept.
	 */
	private boolean loadRootPaths() {
		boolean exists = false;
		paths = new String[dirPropertyKeys.length];
		names = new String[dirPropertyKeys.length];
		if (EMCL3.hasFileConnection) {
			for (int i = 0; i < dirPropertyKeys.length; i++) {
				paths[i] = Utils.getSystemProperty(dirPropertyKeys[i]);
				names[i] = null;
                if (paths[i] != null) {
                	names[i] = Utils.getSystemProperty(dirPropertyKeys[i] + ".name");
                	// Keeps the text between the last two slashes, so "x/Photos/" gives "Photos".
                	if (names[i] != null && names[i].length() > 0 && names[i].indexOf('/') > -1) {
					// name string contains path - remove it
						int to = names[i].lastIndexOf('/', names[i].length());
						int from = names[i].lastIndexOf('/', to - 1);
						names[i] = names[i].substring(from + 1, to);
                      }
				}
              	FileConnection dir = null;
               	try {
                 	if (names[i] != null && paths[i] != null) {
                       	dir = (FileConnection) Connector.open(paths[i]);
                   		long availableSize = dir.availableSize();
                   		boolean isHidden = dir.isHidden();
                   		boolean canRead = dir.canRead();
                    	if (availableSpace < availableSize && availableSize > -1 && isHidden == false && canRead == true)
                       		exists = true;
                    	else {
                       		names[i] = null;
                   			paths[i] = null;
                      	}
					}	
				} catch (Throwable e) {
					names[i] = null;
					paths[i] = null;
                } finally {
                	closeQuietly(dir);
                    dir = null;
				}
			}
		}
		return exists;
    }
				
	/**
	 * In mode 1, roots must have room for the chosen resource. If none does, an info alert and the
	 * sub screen replace the dialog and true, meaning finished, is returned; otherwise name entry
	 * opens and false is returned.
	 */
	private boolean showInitialScreen() {
		boolean success = false;
		availableSpace = -1;		
		if (mode == 1) {
			availableSpace = (int) getFileSize(selectedIndex);
			success = loadRootPaths();
			dirsLoaded = true;			
                      
            if (!success) {
				Alert alert = Utils.createInfoAlert( StringTable.getString(15), 3000);
				Displayable display = EMCL3.currentSubScreen.createScreen( (byte) 3, 0, -1);
				EMCL3.instance.screenManager.show( alert, display);
				alert = null;
				display = null;
				success = true;
			} else {
				success = false;
			}	
        }	
		if (!success)
			EMCL3.instance.screenManager.show( null, createDisplayable( (byte) 2));
		return success;
	}	

	public boolean isActive() {
		return !finished;
    }
}
