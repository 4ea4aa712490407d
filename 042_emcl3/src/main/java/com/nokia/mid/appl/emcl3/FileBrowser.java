/*
 * Browses device storage through the FileConnection API, either to save one downloaded item held
 * by a CachedPage into a new file (mode 1) or to pick a file to attach to a form upload (mode 2).
 * The constructor builds the first screen, and handleCommand is then called with each command,
 * switching on state, the number of the screen last built by getScreen. Screen 1 lists downloaded
 * items, 2 asks for a file name, 3 lists storage roots and 4 lists a directory. The directory
 * trail is kept in pathStack as path/name pairs indexed by depth, with currentPath following the
 * top pair.
 */
package com.nokia.mid.appl.emcl3;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/*
 * Class to browse file system for download and upload
 */
public final class FileBrowser
{

	/**
	 * System property keys of the File Connection API; loadRoots reads each key and the key plus
	 * ".name", while getAvailableSize starts at index 1 and so skips the memory card key.
	 */
	private static final String[] storageDirKeys =
	{
			"fileconn.dir.memorycard", "fileconn.dir.photos", "fileconn.dir.videos", "fileconn.dir.music", "fileconn.dir.recordings"
	};
	private byte mode = 0;
	/**
	 * Position of the chosen item among the page's links; saveFile and getSelectedSize turn it
	 * into a slice of the data source offsets.
	 */
	private int selectedIndex = 0;
	private boolean multiple = false;
	/**
	 * The name box edits only baseName; extension is appended again when the name is accepted.
	 */
	private String fileName, extension, baseName;
	private String[] paths = null, names = null;
	private Vector pathStack; // Path at (depth << 1) and name at (depth << 1) + 1 for each directory level
	private int depth;
	private String currentPath, newFileName; // Variables for writing files
	private boolean rootsLoaded, finished;
	/**
	 * Number of the screen last built by getScreen, which handleCommand switches on; it stays 0
	 * when no screen was built.
	 */
	private byte state;
	/**
	 * In mode 1 the selected item's size in bytes, so loadRoots keeps only roots with more
	 * available space; -1 lets any root pass.
	 */
	private int freeSpace;

	// Mode 1 saves downloaded data to a file, mode 2 selects a file to upload
	public FileBrowser(byte m, CachedPage s)
	{
		mode = m;
		dataSource = s;
		rootsLoaded = false;
		finished = false;

		// With no links in mode 1 no screen is built and state stays 0, so handleCommand changes
		// nothing.
		String[] links = dataSource.getLinks(1);
		// Multiple files only if there are more than one link
		multiple = links != null && links.length > 1;

		switch(m)
		{
			case 1: // Save downloaded file(s)
				if(multiple)
				{
					EMCL3.controller.alertDisplay.showAlertThen(null, getScreen((byte)1));
					break;
				}
				if(links != null && links.length == 1)
				{
					selectedIndex = 0;
					fileName = ConnectionHolder.extractFileName(links[0]);
					// True when no root has room for the item, leaving the dialog already finished
					// so isActive reports false.
					finished = checkSelectedFile();
				}
				break;

			case 2: // Select file dialog for uploading
				depth = 0;
				freeSpace = -1;
				EMCL3.controller.alertDisplay.showAlertThen(null, getScreen((byte)3));
				break;

			default:
				break;
		}

		System.gc();
	}

	private CachedPage dataSource;
	private List list;
	private TextBox nameBox;

	/**
	 * Builds screen number s, keeps it in list or nameBox and records s in state; an unknown
	 * number, or screen 3 without the file API, returns null.
	 */
	private Displayable getScreen(byte s)
	{
		int i;
		Displayable j = null;
		String[] strs = null;

		switch(s)
		{
			case 1: // Select menu item from choices (files)
				strs = dataSource.getLinks(1);
				list = new List(Texts.get(183), List.IMPLICIT);

				for(i = 0; i < strs.length; i++)
					list.append(ConnectionHolder.extractFileName(strs[i]), null);

				list.addCommand(EMCL3.controller.backCommand);
				// The command is stored back into the controller field because handleCommand
				// compares commands by reference.
				list.setSelectCommand(EMCL3.controller.saveCommand = ConnectionHolder.createCommand(EMCL3.controller.saveCommand, Texts.get(200), Command.OK, 0));
				list.setCommandListener(EMCL3.controller);

				// Restores the earlier choice when coming back from the name box; index 0 is
				// already the default.
				if(selectedIndex != 0)
					list.setSelectedIndex(selectedIndex, true);

				j = list;
				break;

			case 2: // File name dialog
				fileName = ConnectionHolder.cleanFileName(fileName);
				// For "report.final.pdf" the last dot is at 12, giving baseName "report.final" and
				// extension ".pdf"; ".profile" has its dot at 0, so it is all base name with no
				// extension.
				if((i = fileName.lastIndexOf('.')) > 0)
				{
					baseName = fileName.substring(0, i);
					extension = fileName.substring(i, fileName.length());
				}
				else
				{
					baseName = fileName;
					extension = "";
				}

				i = extension.length();

				// Keeps base plus extension within 128 characters: a 140-character name ending
				// ".pdf" keeps 124 base characters.
				if(fileName.length() > 128)
					baseName = baseName.substring(0, 128 - i);

  				nameBox = new TextBox(Texts.get(47), baseName, 128 - i, 0);
				nameBox.addCommand(EMCL3.controller.okCommand = ConnectionHolder.createCommand(EMCL3.controller.okCommand, Texts.get(159), Command.OK, 0));
				nameBox.addCommand(EMCL3.controller.backCommand);
				nameBox.setCommandListener(EMCL3.controller);
				j = nameBox;
				break;

			case 3: // List of storage roots
				// Resets the trail to one pair at depth 0 whose name titles the root list.
				depth = 0;

				System.gc();

				pathStack = new Vector();
				pathStack.addElement(new String("/")); // path: /
				pathStack.addElement(new String(Texts.get(13))); // name

				list = new List((String)pathStack.elementAt((depth << 1) + 1), List.IMPLICIT);

				if(EMCL3.fileApiSupported)
				{
					// Roots load once; in mode 1 checkSelectedFile has already loaded them with
					// the size filter.
					if(!rootsLoaded)
					{
						loadRoots();
						rootsLoaded = true;
					}

					// Entries cleared by loadRoots are skipped, so list positions no longer match
					// array positions; toPathIndex maps them back.
					for(i = 0; i < names.length; i++)
					{
						// Skipping unreadable or unavailable files/dirs
						if(names[i] == null || paths[i] == null)
							continue;

						list.append(names[i], EMCL3.icons[10]);
					}

					list.addCommand(EMCL3.controller.backCommand);

					if(list.size() > 0)
						list.setSelectCommand(EMCL3.controller.openCommand = ConnectionHolder.createCommand(EMCL3.controller.openCommand, Texts.get(197), Command.OK, 0));

					list.setCommandListener(EMCL3.controller);

					j = list;
				}

				break;

			case 4: // Contents of the current directory
				list = new List((String)pathStack.elementAt((depth << 1) + 1), List.IMPLICIT);
				// ".." always sits at position 0, which handleCommand treats as going up one
				// level.
				list.append("..", EMCL3.icons[10]);

				if(EMCL3.fileApiSupported)
				{
					FileConnection fs = null;
					FileConnection fc = null;
					try
					{
						fs = (FileConnection)Connector.open(currentPath);
						Enumeration e = fs.list();
						while(e.hasMoreElements())
						{
							String str = (String)e.nextElement();
							// Child URLs are built by concatenation, so currentPath must end with
							// "/"; FileConnection.list returns directory names with a trailing
							// "/", which keeps this true one level down.
							fc = (FileConnection)Connector.open(fs.getURL() + str);
							boolean isHidden = fc.isHidden();
							boolean canRead = fc.canRead();
							boolean canWrite = fc.canWrite();
							boolean isDirectory = fc.isDirectory();

							// Skipping hidden, unreadable and unwritable files/dirs
							if(!isHidden && canRead && canWrite)
							{
								if(isDirectory)
									list.append(str, EMCL3.icons[10]);
								else if(mode != 1) // Files are listed only when selecting a file to upload
								{
									long size = 0;
									if(!isDirectory)
										size = fc.fileSize();

									// Files whose size comes back as -1 are left out.
									if(size > -1)
										list.append(str, null);
								}
							}
							closeQuietly(fc);
						}
					}
					catch(Exception e)
					{
						// Entries appended before the error stay in the list shown under the
						// alert.
						ConnectionHolder.showAlert(e.getMessage(), (Displayable)list, AlertType.ERROR, Alert.FOREVER);
					}
					finally
					{
						closeQuietly(fc);
						closeQuietly(fs);
					}
				}

				list.addCommand(EMCL3.controller.backCommand);

				if(list.size() > 0)
				{
					list.setSelectCommand(EMCL3.controller.openCommand = ConnectionHolder.createCommand(EMCL3.controller.openCommand, Texts.get(197), Command.OK, 0));

					if(mode == 1)
					{
						// Only when saving does the directory list get a second action, storing
						// the file into the directory listed.
						list.addCommand(EMCL3.controller.saveCommand = ConnectionHolder.createCommand(EMCL3.controller.saveCommand, Texts.get(129), Command.ITEM, 1));
					}
				}

				list.setCommandListener(EMCL3.controller);
				j = list;
				break;

			default:
				j = null;
		}

		state = s;
		return j;
	}

	/**
	 * Listeners are detached and references dropped only when doECleanUp is true; handleCommand
	 * passes its finished flag.
	 */
	public final void release(boolean doECleanUp)
	{
		if(doECleanUp)
		{
			if(nameBox != null)
				nameBox.setCommandListener(null);
			if(list != null)
				list.setCommandListener(null);

			dataSource = null;
			fileName = baseName = extension = null;
			paths = names = null;
			pathStack = null;
			currentPath = newFileName = null;
			list = null;
			nameBox = null;
		}
		System.gc();
	}

	/**
	 * Accepts a FileConnection or OutputStream, ignores null and other types, and swallows errors
	 * from close.
	 */
	private static void closeQuietly(Object stream)
	{
		if(stream == null)
			return;
		if(stream instanceof FileConnection)
		{
			try
			{
				((FileConnection)stream).close();
			}
			catch(Exception e)
			{
			}
		}
		else if(stream instanceof OutputStream)
		{
			try
			{
				((OutputStream)stream).close();
			}
			catch(Exception e)
			{
			}
		}
	}

	public final synchronized boolean handleCommand(Command c)
	{
		// Cleared on each call; the branches below set it when the dialog should end, and it is
		// returned after release.
		finished = false;

		switch(state)
		{

			case 1: // Some menu item selected from data source name list
				if(c == EMCL3.controller.backCommand)
					finished = true;
				else if(c == EMCL3.controller.saveCommand)
				{
					selectedIndex = list.getSelectedIndex();
					fileName = list.getString(selectedIndex);
					finished = checkSelectedFile();
				}
				break;

			case 2: // File name given
				if(c == EMCL3.controller.backCommand)
				{
					// Going back from the name box returns to the item list when several items
					// exist, otherwise ends the dialog.
					if(multiple)
						EMCL3.controller.alertDisplay.showAlertThen(null, getScreen((byte)1));
					else
						finished = true;
				}
				else if(c == EMCL3.controller.okCommand)
				{
					String name = nameBox.getString();
					// An empty name rebuilds screen 2, which derives baseName from fileName again,
					// so the text typed is replaced by the original name.
					newFileName = nameBox.getString() + extension;
					if(name == null || name.length() <= 0)
					{
						Alert al = ConnectionHolder.createAlert(Texts.get(48), 3000);
						Displayable disp = getScreen((byte)2);
						EMCL3.controller.alertDisplay.showAlertThen(al, disp);
					}
					else
						EMCL3.controller.alertDisplay.showAlertThen(null, getScreen((byte)3));
				}
				break;

			case 3: // Storage root list
			case 4: // Directory contents
				// Keep track about dir levels we have been

				int nextState = 4;
				int i = list.getSelectedIndex();

				// Open acts on every entry except ".." below the roots, which falls through to the
				// back branch further down.
				if(c == EMCL3.controller.openCommand && !(depth > 0 && i == 0))
				{
					// Start of selection within one level in directory
					int pathIndex = 0;

					if(depth == 0)
					{
						pathIndex = toPathIndex(i);

						currentPath = paths[pathIndex];
						pathStack.addElement(currentPath);
						pathStack.addElement(names[pathIndex]);
					}
					else
					{
						String name = list.getString(i);
						currentPath += name;

						pathStack.addElement(currentPath);
						pathStack.addElement(name);
					}

					// Depth grows even when a file was chosen; in mode 2 that ends the dialog, and
					// in mode 1 files are not listed.
					depth++;

					boolean isDirectory = false;
					long fileSize = 0;

					if(EMCL3.fileApiSupported)
					{
						FileConnection dir = null;
						try
						{
							dir = (FileConnection)Connector.open(currentPath);
							if(dir.isDirectory())
								isDirectory = true;
							else
								fileSize = dir.fileSize();
						}
						catch(Exception e)
						{
							// After an error isDirectory stays false and fileSize 0, so in mode 2
							// the choice is rejected as too large or empty.
							Alert al = ConnectionHolder.createErrorAlert(e.getMessage(), Alert.FOREVER);
							EMCL3.controller.alertDisplay.showAlert(al);
						}
						finally
						{
							closeQuietly(dir);
						}
					}

					if(mode == 2 && !isDirectory) // A file selected for upload
					{
						// timestamp is used as the running total of bytes already attached, capped
						// at 102400: with 60000 attached the limit is 42400, and a file of exactly
						// 42400 bytes is refused because the test is strict.
						long pageSize = dataSource.timestamp;
						long maxUploadSize = Math.max(0L, (102400L - pageSize));
						boolean canUpload = false;

						if(fileSize > 0 && fileSize < maxUploadSize)
							// Positive size and small enough
							canUpload = true;

						if(canUpload)
						{
							// Adds the file's size so the next attachment sees less room.
							dataSource.timestamp += fileSize;
							EMCL3.formHandler.addFile(currentPath);
						}
						else
						{
							Alert al = ConnectionHolder.createAlert(Texts.get(46), 3000);
							Form f = EMCL3.formHandler.getForm();
							EMCL3.controller.alertDisplay.showAlertThen(al, f);
						}

						finished = true;
					}

					if(!finished)
						EMCL3.controller.alertDisplay.showAlertThen(null, getScreen((byte)4));

					break;
					// End of selection within one level in directory
				}

				if(c == EMCL3.controller.saveCommand)
				{
					// Directory of the previous level
					String str = (String)pathStack.elementAt(pathStack.size() - 2);

					if(!EMCL3.fileApiSupported)
					{
						break;
					}
					str += newFileName;
					FileConnection f = null;
					Alert al = null;
					boolean fileExists = false;

					// just check if file already exists, if it does exist
					// then it could be a directory or an actual file
					try
					{
						f = (FileConnection)Connector.open(str);
						fileExists = f.exists();
					}
					catch(IllegalArgumentException e)
					{
						// A bad name returns to the name box; any other error ends the dialog.
						al = ConnectionHolder.createErrorAlert(e.getMessage(), 3000);
						Displayable disp = getScreen((byte)2);
						EMCL3.controller.alertDisplay.showAlertThen(al, disp);
					}
					catch(Exception e)
					{
						al = ConnectionHolder.createErrorAlert(e.getMessage(), Alert.FOREVER);
						EMCL3.controller.alertDisplay.showAlert(al);
						finished = true;
					}
					finally
					{
						closeQuietly(f);
					}
					if(al != null)
						break;
					if(fileExists == false)
					{
						finished = saveFile(str);
					}
					else
					{
						// An existing name, whether file or directory, sends the user back to
						// choose another name.
						al = ConnectionHolder.createAlert(Texts.get(143), 3000);
						Displayable frm = getScreen((byte)2);
						EMCL3.controller.alertDisplay.showAlertThen(al, frm);
					}
	            	break;
				}

				if(c == EMCL3.controller.backCommand || (i == 0 && depth > 0))
				{
					// Manage one level back or close search
					if(depth > 1)
					{
						// Removes the name and path of the level being left.
						pathStack.removeElementAt(pathStack.size() - 1);
						pathStack.removeElementAt(pathStack.size() - 1);

						depth--;
						currentPath = (String)pathStack.elementAt((depth << 1));
					}
					else if(depth == 1) // At lowest level, go back to list of roots
					{
						depth--;
						nextState = 3;
					}
					else if(mode == 1) // Leaving directory search, back to the file name
						nextState = 2;
					else
						finished = true;

					if(!finished)
						EMCL3.controller.alertDisplay.showAlertThen(null, getScreen((byte)nextState));
					break;
				}

				break;

			default:
		}

		release(finished);
		return finished;
	}

	/**
	 * Creates the file, reads record 0 of the data source and writes the item's slice of
	 * ConnectionHolder.dataBuffer; returns true when saved or after an error that ends the dialog,
	 * false after a bad name, when the name box is shown again.
	 */
	private boolean saveFile(String str)
	{
		OutputStream fs = null;
		FileConnection file = null;
		Alert al = null;
		int offset = 0, length = 0;
		boolean exceptionSet, saved = false;

		exceptionSet = false;
		try
		{
			file = (FileConnection)Connector.open(str);
			file.create();

			int l = -1;

			// Show display for writing file
			EMCL3.controller.alertDisplay.showMessage(Texts.get(184));
			dataSource.readRecord(0);
			if(!multiple)
			{
				offset = 0;
				l = dataSource.getLastOffset();
				length = dataSource.offsets[l + 1] - dataSource.offsets[l];
			}
			else
			{
				l = dataSource.getLastOffset();
				// With l = 2 and offsets 100, 400, 900 at 2, 3, 4, item 1 gives index 4, offset
				// 300 and length 500; item 0 gives the same slice as a single item.
				int index = (l + selectedIndex + 1);
				offset = dataSource.offsets[index - 1] - dataSource.offsets[l];
				length = dataSource.offsets[index] - dataSource.offsets[index - 1];
			}

			fs = file.openOutputStream();
			fs.write(ConnectionHolder.dataBuffer, offset, length);

			dataSource.readRecordAt(0, true);
			saved = true;
		}
		catch(IllegalArgumentException e)
		{
			al = ConnectionHolder.createErrorAlert(e.getMessage(), 3000);
		}
		catch(Exception e)
		{
			al = ConnectionHolder.createErrorAlert(e.getMessage(), Alert.FOREVER);
			exceptionSet = true;
		}
		finally
		{
			closeQuietly(fs);
			closeQuietly(file);
		}

		Displayable disp = null;

		if(exceptionSet == false)
		{
			if(!saved)
			{
				disp = getScreen((byte)2);
				EMCL3.controller.alertDisplay.showAlertThen(al, disp);
			}
			else
			{
				// The message names the directory at the current depth.
				al = ConnectionHolder.createInfoAlert(Texts.format(182, new String[] {(String)pathStack.elementAt((depth << 1) + 1)}), 1500);
				EMCL3.controller.alertDisplay.showAlert(al);
			}
		}
		else
			EMCL3.controller.alertDisplay.showAlert(al);

		if(!saved && !exceptionSet)
			return false;
		else
			return true;
	}

	// Maps an index of the roots list to an index of the paths array, skipping unavailable roots
	private int toPathIndex(int originalElement)
	{
		// Counts non-null paths until the count reaches originalElement: for paths [a, null, c, d]
		// and element 1 it stops after index 2 and returns 2; with paths null it returns -1.
		int counter = -1, i = 0;
		if(paths != null && originalElement <= paths.length)
		{
			for(i = 0; counter < originalElement && i < paths.length; i++)
			{
				if(paths[i] != null)
					counter++;
			}
		}
		return i - 1;
	}

	/**
	 * Tries directory keys from index 1 until one reports a positive available size, and returns 0
	 * when none does or the file API is missing.
	 */
	public static long getAvailableSize()
	{
		long totalSize = 0;
		if(EMCL3.fileApiSupported)
		{
			String currentPath = null;
			FileConnection fs = null;

			int k;
			for(k = 1; k < storageDirKeys.length && totalSize <= 0; k++)
			{
				try
				{
					currentPath = ConnectionHolder.getProperty(storageDirKeys[k]);
					fs = (FileConnection)Connector.open(currentPath);
					totalSize = fs.availableSize();
				}
				catch(Exception e)
				{
					/* Do nothing */
				}
				finally
				{
					closeQuietly(fs);
					fs = null;
				}
			}
		}

		return totalSize;
	}


	/**
	 * Uses the same offsets arithmetic as saveFile to give the item's length in bytes.
	 */
	private long getSelectedSize(int originalElement)
	{
		int size = dataSource.getLastOffset();
		long fileSize = 0L;
		int selectedFileSize = 0;

		if(!multiple)
			selectedFileSize = dataSource.offsets[size + 1] - dataSource.offsets[size];
		else
		{
			int index = (size + originalElement + 1);
			selectedFileSize = dataSource.offsets[index] - dataSource.offsets[index - 1];
		}

		fileSize = (long)selectedFileSize;
		return fileSize;
	}

	/**
	 * Fills the parallel paths and names arrays, clearing both entries for any root that has no
	 * name, lacks space, is hidden, unreadable or fails to open; returns true when at least one
	 * root remains.
	 */
	private boolean loadRoots()
	{
		int i;
		boolean correctRootExists = false;
		paths = new String[storageDirKeys.length];
		names = new String[storageDirKeys.length];

		if(EMCL3.fileApiSupported)
		{
			for(i = 0; i < storageDirKeys.length; i++)
			{
				paths[i] = ConnectionHolder.getProperty(storageDirKeys[i]);
				names[i] = null;

				if(paths[i] != null)
				{
					names[i] = ConnectionHolder.getProperty(storageDirKeys[i] + ".name");

					// Keeps only the last segment of a slash-separated name: "A/B/" becomes "B"
					// and "B/" also becomes "B".
					if(names[i] != null && names[i].length() > 0 && names[i].indexOf('/') > -1)
					{
						int end = names[i].lastIndexOf('/', names[i].length()), start = names[i].lastIndexOf('/', end - 1);
						names[i] = names[i].substring((start + 1), end);
					}
				}

				FileConnection fc = null;
				try
				{
					// A root without a name is not listed, so it is not counted by toPathIndex either
					if(names[i] == null)
						paths[i] = null;
					if(names[i] != null && paths[i] != null)
					{
						fc = (FileConnection)Connector.open(paths[i]);

						long space = fc.availableSize();
						boolean isHidden = fc.isHidden();
						boolean canRead = fc.canRead();
						// The root must report more available space than freeSpace, so in mode 1
						// it must hold the whole item.
						if(freeSpace < space && space > -1 && !isHidden && canRead)
							correctRootExists = true;
						else
						{
							names[i] = null;
							paths[i] = null;
						}
					}
				}
				catch(Throwable t)
				{
					names[i] = null;
					paths[i] = null;
				}
				finally
				{
					closeQuietly(fc);
				}
			}
		}

		return correctRootExists;
	}

	// Checks that a storage root with enough space exists and asks for the file name
	private boolean checkSelectedFile()
	{
		boolean finish = false;
		freeSpace = -1;

		if(mode == 1)
		{
			freeSpace = (int)getSelectedSize(selectedIndex);

			boolean correctStorage = loadRoots();
			rootsLoaded = true;

			if(correctStorage == false)
			{
				Alert al = ConnectionHolder.createAlert(Texts.get(15), 3000);
				Displayable disp = EMCL3.userDataChanger.getScreen((byte)3, 0, -1);
				EMCL3.controller.alertDisplay.showAlertThen(al, disp);
				finish = true;
			}
		}

		if(!finish)
			EMCL3.controller.alertDisplay.showAlertThen(null, getScreen((byte)2));

		return finish;
	}

	public final boolean isActive()
	{
		if(!finished)
			return true;
		else
			return false;
	}

}
