/*
 * Manages the application's folder tree on the device through the JSR-75 file connection API:
 * getFolderPath maps a small folder id to a URL, initDirectories builds the tree under that root,
 * and the other helpers size, list, copy, empty and delete folders and files. getFolderPath also
 * sets SensorSettings.captureSupported on every call, and getDirectoryNames and getDirectoryUrls
 * read that flag, so a getFolderPath call must come before them. Text files hold one UTF string
 * each; writeStringFile keeps a ".bak" copy of an old file while it writes and puts it back if the
 * write fails. Both text methods lock on the class, so one waits for the other.
 */
package com.nokia.mid.appl.sensor.util;

import com.nokia.mid.appl.sensor.Messages;
import com.nokia.mid.appl.sensor.SensorSettings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Utils
 */
public final class FileUtils
{
	//static
	public static String[] fileConnDirs = new String[]{
		"fileconn.dir.photos", 				//Images
		"fileconn.dir.videos",				//Videos
		"fileconn.dir.music",				//Music
		"fileconn.dir.memorycard",			//Memory Card
	};

	/**
	 * get available memory
	 */
	public static long getAvailableSize()
	{
		// Reports the free space of the file system holding the root folder (id 9); an IOException
		// gives 0, which initDirectories treats the same as too little space.
		try
		{
			FileConnection fcRoot = null;
		    fcRoot = (FileConnection)Connector.open(getFolderPath(9), Connector.READ);
		    long available = fcRoot.availableSize();
		    fcRoot.close();
		    return available;
		}
		catch(IOException e)
		{
			return 0L;
		}
	}

	/**
	 * get SENSOR directory size
	 */
	public static long getSensorDirectorySize()
	{
		// Root folder id 9, so this counts everything under it, hidden files included.
		return getDirectorySize(getFolderPath(9));
	}

	/**
	 * get directory size
	 */
	public static long getDirectorySize(String directoryPath)
	{
		try
		{
			FileConnection fcDir = null;
		    fcDir = (FileConnection)Connector.open(directoryPath, Connector.READ);
		    // The true argument counts hidden files too, which matters because initDirectories and
		    // writeStringFile hide most of what they create.
		    long dsize = fcDir.directorySize(true);
		    // A reported -1 is passed on as 0, so callers see a size of zero or more.
		    if(dsize == -1)
		    {
		    	dsize = 0;
		    }
		    fcDir.close();
		    return dsize;
		}
		catch(IOException e)
		{
			return 0L;
		}
	}

	/**
	 * get file size
	 */
	public static int getFileSize(String filePath)
	{
		// -1 is the answer for every case that yields no size: no path, a missing file, a
		// directory, or a failed open.
		int fileSize = -1;
		FileConnection fc = null;

		try
		{
			// Rejects a path that begins with the text "null", which is what Java string joining
			// yields when the folder part is null, e.g. null + "a.txt" gives "nulla.txt".
			if(filePath != null && filePath.length() > 0 && !filePath.startsWith("null"))
			{
				fc = (FileConnection)Connector.open(filePath, Connector.READ);
			    if(fc.exists() && !fc.isDirectory())
			    {
		    		fileSize	= (int)fc.fileSize(); 
			    }
			     // The finally block still runs after this return and closes the connection.
			     return fileSize;
			}
		}
		catch(IOException e)
		{
			return fileSize;
		}
		finally
		{
		    try
		    {
		    	// fc stays null when the path was refused, so there is nothing to close.
		    	if (fc != null)
		    	{
		    		fc.close();
		    	}
			}
		    catch (IOException e)
		    {
		    }
		}

		return fileSize;
	}

	/**
	 * back up a file
	 */
	private static void backupFile(String directoryPath, String filename) throws IOException
	{
		FileConnection fcFile = null;
		try
		{
			//delete old backup copy
			fcFile = (FileConnection)Connector.open(directoryPath+filename+".bak", Connector.READ_WRITE);
			// The old ".bak" is removed first, because the rename below needs its target name
			// free.
			if (fcFile.exists())
			{
				fcFile.delete();
			}
			fcFile.close();
			//backup
			fcFile = (FileConnection)Connector.open(directoryPath+filename, Connector.READ_WRITE);
			if (fcFile.exists())
			{
				// rename takes only the new file name, not a URL, so the file stays in the same
				// folder as "<filename>.bak".
				fcFile.rename(filename+".bak");
			}
			fcFile.close();
		}
		catch (Exception e)
		{
            // Any failure closes the connection open at that moment and is rethrown as an
            // IOException with the same message, so writeStringFile sees one exception type.
            try
			{
            	fcFile.close();
			}
			catch(Exception e1){}
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * restore backup
	 */
	private static void restoreBackup(String directoryPath, String filename) throws IOException
	{
		FileConnection fcFile = null;
		FileConnection fcFile2 = null;
		try
		{
			fcFile = (FileConnection)Connector.open(directoryPath+filename+".bak", Connector.READ_WRITE);
			// Only an existing backup is restored; without one, the current file is left as it is.
			if (fcFile.exists())
			{
				fcFile2 = (FileConnection)Connector.open(directoryPath+filename, Connector.READ_WRITE);
				if(fcFile2.exists())
				{
					// The current file is deleted first so the backup can take its name.
					fcFile2.delete();
				}
				fcFile2.close();
				fcFile.rename(filename);
			}
			fcFile.close();
		}
		catch (Exception e)
		{
			// Each close sits in its own try block so one failing close does not skip the other.
			try
			{
				fcFile2.close();
			}
			catch(Exception e1){}
			try
			{
				fcFile.close();
			}
			catch(Exception e1){}
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * clear sensor folders
	 */
	public static boolean clearDirectory(String path)
	{
		FileConnection fcDir = null;
		try
		{
			fcDir = (FileConnection)Connector.open(path);
			// deleteRoot is false, so the folder's contents go but the folder itself stays; any
			// exception makes the method return false.
			FileUtils.deleteTree(fcDir, path, null, false);
			fcDir.close();
			return true;
		}
		catch (Exception e)
		{
			try
			{
				fcDir.close();
			}
			catch (Exception e1) {}
			return false;
		}
	}

	/**
	 * delete directory
	 */
	public static void deleteTree(FileConnection directory, String savepath, String filter, boolean deleteRoot)throws IOException
	{
		// A missing folder has nothing to delete and is not an error.
		if (!directory.exists())
		{
			return;
		}
		// The second argument true lists hidden entries too; the filter applies only at this
		// level, since subfolders are walked with "*".
		Enumeration listing = directory.list(filter==null ? "*" : filter, true);
		FileConnection fcDir = null;
		String url;
		while (listing.hasMoreElements())
		{
			url = savepath+(String)listing.nextElement();
			fcDir = (FileConnection)Connector.open(url);
			if (!fcDir.isDirectory())
			{
				// A file that cannot be deleted is logged and skipped, so the walk carries on with
				// the next entry.
				try
				{
					fcDir.delete();
					fcDir.close();
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					try
					{
						fcDir.close();
					}
					catch (Exception ex) {}
				}
			}
			else
			{
				// A subfolder is emptied first and then deleted with deleteRoot true, since a
				// folder must be empty before it can be deleted; its connection is closed in that
				// call.
				deleteTree(fcDir, url,null,true);
			}
		}
		if(deleteRoot)
		{
			try
			{
				// A failed delete of the root is ignored; the caller's connection is closed here
				// only when deleteRoot is true.
				directory.delete();
				directory.close();
			}
			catch (Exception ioe){}
		}
	}

	/**
	 * delete file
	 */
	public static void deleteFile(String ssFilePath)
	{
		FileConnection fcFile = null;

		try
		{
			// Errors are swallowed: a missing file or one that cannot be deleted leaves the method
			// quietly.
			fcFile = (FileConnection)Connector.open(ssFilePath);
			if (fcFile.exists())
			{
				fcFile.delete();
			}
		}
		catch (Exception e)
		{
	    	return;
		} 
		finally
		{
			try
			{
				if(fcFile != null)
				{
					fcFile.close();
				}
			}
			catch (Exception e)
			{
				return;
			}
		}
	}

	/**
	 * create directory
	 */
	public static boolean createDirectory(String path, boolean hide) throws IOException
	{
		FileConnection fc = (FileConnection)Connector.open(path);
		// true means this call made the folder; false means it was already there, and hide is then
		// not applied.
		if (!fc.exists())
		{
			fc.mkdir();
			fc.setHidden(hide);
			fc.close();
			return true;
		}
		
		fc.close();
		return false;
	}

	/**
	 * copy directory
	 */
	public static void copyDirectory(String from, String to, boolean hide) throws Exception
	{
		// Copying a folder onto itself would first empty it, so equal paths, ignoring case, return
		// at once.
		if (from.equalsIgnoreCase(to))
		{
			return;
		}

		// A target folder that already existed is emptied so that it ends up holding only the
		// copied files.
		if(!FileUtils.createDirectory(to, hide))
		{
			FileConnection fcRoot = (FileConnection)Connector.open(to);
			try
			{
				FileUtils.deleteTree(fcRoot, to, null, false);
			}
			finally
			{
				fcRoot.close();
			}
		}

		FileConnection fc		= (FileConnection)Connector.open(from);
		// The listing, hidden entries included, is taken before the source connection is closed;
		// each entry is then opened as a file under from, so both paths must end in "/".
		Enumeration listing		= fc.list("*", true);
		fc.close();
		DataInputStream  in		= null;
		DataOutputStream out	= null;
		fc						= null;
		FileConnection fcTo		= null;
		byte[] buffer			= new byte[4096];
		int bytesRead;

		try
		{
			while (listing.hasMoreElements())
			{
				String filename = (String)listing.nextElement();
			    fc = (FileConnection)Connector.open(from+filename);
			    in = fc.openDataInputStream();

			    fcTo = (FileConnection)Connector.open(to+filename);
			    // Every copy is made hidden, whatever hide says; hide applies only to a newly made
			    // target folder.
			    fcTo.create();
			    fcTo.setHidden(true);
			    out = fcTo.openDataOutputStream();

			    // Copies in 4096-byte chunks until read returns -1 at end of file.
			    while ((bytesRead = in.read(buffer, 0, 4096)) != -1)
			    {
			    	out.write(buffer, 0, bytesRead);
			    }

				out.close();
				in.close();
				fc.close();
				fcTo.close();
			}
		}
		catch (IOException e)
		{
			// An IOException ends the copy at the current entry; whatever streams and connections
			// were open are closed and the exception is not passed on.
			try
			{
				out.close();
			}
			catch(Exception e2) {}
			try
			{
				in.close();
			}
			catch(Exception e2) {}
			try
			{
				fc.close();
			}
			catch(Exception e2) {}
			try
			{
				fcTo.close();
			}
			catch(Exception e2) {}
		}
	}

	/**
	 * inits sensor directories
	 */
	public static void initDirectories()
	{
		// Any exception stops the remaining steps silently, leaving the folders made so far.
		try
		{
			// The root (id 9) is made first, because getAvailableSize measures the file system
			// through it.
			FileConnection fc = (FileConnection)Connector.open(getFolderPath(9));
	    	if(!fc.exists())
	    	{
	    		fc.mkdir();
	    	}
	    	fc.close();

	    	//not enough free space: create nothing else
	    	if(getAvailableSize() < 100000L)
	    	{
	    		// Under 100000 bytes free only the root is made and notifyOnChange is turned off;
	    		// otherwise it is turned on and the full tree follows.
	    		SensorSettings.notifyOnChange = false;
	    		return;
	    	}
	    	SensorSettings.notifyOnChange = true;
	    	// Each folder below is made if missing and then hidden, whether it was new or not.
	    	fc = (FileConnection)Connector.open(getFolderPath(5));
	    	if(!fc.exists())
	    	{
	    		fc.mkdir();
	    	}
	    	fc.setHidden(true);
	    	fc.close();

	    	fc = (FileConnection)Connector.open(getFolderPath(7));
	    	if(!fc.exists())
	    	{
	    		// The images are copied only when the Frames folder is new, so this method does
	    		// not overwrite files already there; each is loaded from the resource named by
	    		// Messages entries 252 to 266 and saved under the same name.
	    		fc.mkdir();
	    		
	    		try
	    		{
		    		//copy frames
		    		String s = null;
		    		s = Messages.getMessage(252);
		    		Image img = Image.createImage("/"+s);
		    		SensorUtils.saveImageToFile(img, null, img.getWidth(), img.getHeight(), getFolderPath(7)+s);
		    		s = null;
		    		s = Messages.getMessage(253);
		    		img = null;
		    		img = Image.createImage("/"+s);
		    		SensorUtils.saveImageToFile(img, null, img.getWidth(), img.getHeight(), getFolderPath(7)+s);
		    		s = null;
		    		s = Messages.getMessage(254);
		    		img = null;
		    		img = Image.createImage("/"+s);
		    		SensorUtils.saveImageToFile(img, null, img.getWidth(), img.getHeight(), getFolderPath(7)+s);
		    		s = null;
		    		s = Messages.getMessage(255);
		    		img = null;
		    		img = Image.createImage("/"+s);
		    		SensorUtils.saveImageToFile(img, null, img.getWidth(), img.getHeight(), getFolderPath(7)+s);
		    		s = null;
		    		s = Messages.getMessage(256);
		    		img = null;
		    		img = Image.createImage("/"+s);
		    		SensorUtils.saveImageToFile(img, null, img.getWidth(), img.getHeight(), getFolderPath(7)+s);
		    		s = null;
		    		s = Messages.getMessage(257);
		    		img = null;
		    		img = Image.createImage("/"+s);
		    		SensorUtils.saveImageToFile(img, null, img.getWidth(), img.getHeight(), getFolderPath(7)+s);
		    		s = null;
		    		s = Messages.getMessage(258);
		    		img = null;
		    		img = Image.createImage("/"+s);
		    		SensorUtils.saveImageToFile(img, null, img.getWidth(), img.getHeight(), getFolderPath(7)+s);
		    		s = null;
		    		s = Messages.getMessage(259);
		    		img = null;
		    		img = Image.createImage("/"+s);
		    		SensorUtils.saveImageToFile(img, null, img.getWidth(), img.getHeight(), getFolderPath(7)+s);
		    		s = null;
		    		s = Messages.getMessage(260);
		    		img = null;
		    		img = Image.createImage("/"+s);
		    		SensorUtils.saveImageToFile(img, null, img.getWidth(), img.getHeight(), getFolderPath(7)+s);
		    		s = null;
		    		s = Messages.getMessage(261);
		    		img = null;
		    		img = Image.createImage("/"+s);
		    		SensorUtils.saveImageToFile(img, null, img.getWidth(), img.getHeight(), getFolderPath(7)+s);
		    		s = null;
		    		s = Messages.getMessage(262);
		    		img = null;
		    		img = Image.createImage("/"+s);
		    		SensorUtils.saveImageToFile(img, null, img.getWidth(), img.getHeight(), getFolderPath(7)+s);
		    		s = null;
		    		s = Messages.getMessage(263);
		    		img = null;
		    		img = Image.createImage("/"+s);
		    		SensorUtils.saveImageToFile(img, null, img.getWidth(), img.getHeight(), getFolderPath(7)+s);
		    		s = null;
		    		s = Messages.getMessage(264);
		    		img = null;
		    		img = Image.createImage("/"+s);
		    		SensorUtils.saveImageToFile(img, null, img.getWidth(), img.getHeight(), getFolderPath(7)+s);
		    		s = null;
		    		s = Messages.getMessage(265);
		    		img = null;
		    		img = Image.createImage("/"+s);
		    		SensorUtils.saveImageToFile(img, null, img.getWidth(), img.getHeight(), getFolderPath(7)+s);
		    		s = null;
		    		s = Messages.getMessage(266);
		    		img = null;
		    		img = Image.createImage("/"+s);
		    		SensorUtils.saveImageToFile(img, null, img.getWidth(), img.getHeight(), getFolderPath(7)+s);
	    		}
	    		catch (Exception e) {}
	    	}
	    	fc.setHidden(true);
	    	fc.close();

	    	fc = (FileConnection)Connector.open(getFolderPath(4));
	    	if(!fc.exists())
	    	{
	    		// frame.png is written only when MyFolio is new; ids 4 and 6 give the same path,
	    		// so the id 6 step below only sets it hidden again.
	    		fc.mkdir();
	    		copyFrameImage();
	    	}
	    	fc.setHidden(true);
	    	fc.close();

	    	fc = (FileConnection)Connector.open(getFolderPath(6));
	    	if(!fc.exists())
	    	{
	    		fc.mkdir();
	    	}
	    	fc.setHidden(true);
	    	fc.close();

	    	fc = (FileConnection)Connector.open(getFolderPath(0));
	    	if(!fc.exists())
	    	{
	    		fc.mkdir();
	    	}
	    	fc.setHidden(true);
	    	fc.close();

	    	fc = (FileConnection)Connector.open(getFolderPath(8));
	    	if(!fc.exists())
	    	{
	    		fc.mkdir();
	    	}
	    	fc.setHidden(true);
	    	fc.close();
		}
		catch (Exception ex) {}
	}

	/**
	 * copy frame PNG file
	 */
	public static void copyFrameImage()
	{
		try
		{
			// Saves the resource named by Messages entry 252 as frame.png in MyFolio (id 4); any
			// failure is ignored.
			String s = Messages.getMessage(252);
			Image img = Image.createImage("/"+s);
    		SensorUtils.saveImageToFile(img, null, img.getWidth(), img.getHeight(), getFolderPath(4)+"frame.png");
		}
		catch(Exception e) {}
	}

	/**
	 * get sensor folder path
	 */
	public static String getFolderPath(int dirId)
	{
		//check available device directories
	    String photosDir = SensorUtils.getSystemProperty(fileConnDirs[0]);
	    boolean hApi = photosDir == null || photosDir.length()==0;
		SensorSettings.captureSupported = hApi;
	    
	    String path = null;
	    if(hApi)
	    {
		    // Ids 4 and 6 give the same path, and any id outside 0 to 10 leaves path null.
		    switch(dirId)
		    {
		    	case 0:
		    		path = "file:///Sensor/Messages/";
		    		break;
		    	case 1:
		    		path = "file:///Sensor/Messages/I/";
		    		break;
		    	case 2:
		    		path = "file:///Sensor/Messages/O/";
		    		break;
		        case 3:
		    		path = "file:///Sensor/Messages/D/";
		    		break;
		        case 4:
		        	path = "file:///Sensor/MyFolio/";
		    		break;
		        case 5:
		        	path = "file:///Sensor/Collection/";
		        	break;
		        case 6:
		        	path = "file:///Sensor/MyFolio/";
		        	break;
		        case 7:
		        	path = "file:///Sensor/Frames/";
		    		break;
		        case 8:
		        	path = "file:///Sensor/Temp/";
		        	break;
		        case 9:
		        	path = "file:///Sensor/";
		        	break;
		        case 10:
		        	path = "file:///Sensor/MyFolio.bak/";
		        	break;
		    }
	    }
	    else
	    {
		    switch(dirId)
		    {
		    	case 0:
		    		// Names are joined to the property value directly, so it must end in "/"; e.g.
		    		// id 1 gives the photos URL plus "Sensor/Messages/I/".
		    		path = SensorUtils.getSystemProperty(fileConnDirs[0])+"Sensor/"+"Messages"+"/";
		    		break;
		    	case 1:
		    		path = SensorUtils.getSystemProperty(fileConnDirs[0])+"Sensor/"+"Messages"+"/"+'I'+"/";
		    		break;
		    	case 2:
		    		path = SensorUtils.getSystemProperty(fileConnDirs[0])+"Sensor/"+"Messages"+"/"+'O'+"/";
		    		break;
		        case 3:
		    		path = SensorUtils.getSystemProperty(fileConnDirs[0])+"Sensor/"+"Messages"+"/"+'D'+"/";
		    		break;
		        case 4:
		        	path = SensorUtils.getSystemProperty(fileConnDirs[0])+"Sensor/"+"MyFolio"+"/";
		    		break;
		        case 5:
		        	path = SensorUtils.getSystemProperty(fileConnDirs[0])+"Sensor/"+"Collection"+"/";
		        	break;
		        case 6:
		        	path = SensorUtils.getSystemProperty(fileConnDirs[0])+"Sensor/"+"MyFolio"+"/";
		        	break;
		        case 7:
		        	path = SensorUtils.getSystemProperty(fileConnDirs[0])+"Sensor/"+"Frames"+"/";
		    		break;
		        case 8:
		        	path = SensorUtils.getSystemProperty(fileConnDirs[0])+"Sensor/"+"Temp"+"/";
		        	break;
		        case 9:
		        	path = SensorUtils.getSystemProperty(fileConnDirs[0])+"Sensor/";
		        	break;
		        case 10:
		        	path = SensorUtils.getSystemProperty(fileConnDirs[0])+"Sensor/"+"MyFolio"+".bak"+"/";
		        	break;
		    }
	    }
	    
	    return path;
	}

	/**
	 * get temp path inside the collection folder
	 */
	public static String getTempPath(int type, String subfolder)
	{
		String path = null;
		// Both types give a folder inside the Collection folder (id 5): 11 adds a "tmp_" prefix,
		// so "x" gives ".../Collection/tmp_x/", and 12 gives ".../Collection/x/"; other types
		// return null.
		switch(type)
	    {
	    	case 11:
	    		path = getFolderPath(5)+"tmp_"+subfolder+"/";
	    		break;
	    	case 12:
	    		path = getFolderPath(5)+subfolder+"/";
	    		break;
	    }
		return path;
	}

	/**
	 * Returns list of the displayable names of the file systems attached.
	 */
	public static Vector getDirectoryNames()
	{
		int l = fileConnDirs.length;
		Vector names = new Vector();
		// Index 0, the photos folder, is left out, so at most three entries come back.
		for(int i=1; i<l; i++)
		{
			String name = null;
			if(SensorSettings.captureSupported)
			{
				name = "file:///Test"+i+"/";
			}
			else
			{
				name = SensorUtils.getSystemProperty(fileConnDirs[i]+".name");
			}
			if(name.length() > 0)
			{
				if(name.indexOf('/') > -1)
				{
					int lastChar = name.lastIndexOf('/', name.length());
					name = name.substring(name.lastIndexOf('/', lastChar - 1) + 1, lastChar);
				}
				// Names with no slash are added as they are.
				names.addElement(name);
			}
		}
		return names;
	}

	/**
	 * Returns list of the path names of the file systems attached.
	 */
	public static Vector getDirectoryUrls()
	{
		int l = fileConnDirs.length;
		Vector u = new Vector();
		for(int i=1; i<l; i++)
		{
			String url = null;
			// In this mode all three test URLs are added; otherwise a property value is added only
			// when it is not empty.
			if(SensorSettings.captureSupported)
			{
				url = "file:///Test"+i+"/";
				u.addElement(url);
			}
			else
			{
				url = SensorUtils.getSystemProperty(fileConnDirs[i]);
				if(url.length() > 0)
				{
					u.addElement(url);
				}
			}
		}
		return u;
	}

	/**
	 * write string file
	 * @throws IOException in case of failure
	 */
	public synchronized static void writeStringFile(String path, boolean forceCreatePath, String name, StringBuffer buffer) throws IOException
	{
		DataOutputStream out = null;
		FileConnection fcFile = null;
		boolean writeSucceeded = false;
		boolean backup = false;

		try
		{
			// createDirectory returns false when the folder already existed, so pathExists is
			// false exactly then, and only then can an earlier file be there to back up;
			// forceCreatePath is passed as the hide flag for a new folder.
			boolean pathExists = createDirectory(path, forceCreatePath);
			
			if (!pathExists)
			{
				// The old file is renamed to "<name>.bak", which also frees the name for create
				// below.
				backupFile(path, name);
				backup = true;
			}

			//write
			fcFile = (FileConnection) Connector.open(path+name);
			// create throws if the file already exists; the backup step above has moved any old
			// copy out of the way.
			fcFile.create();
			fcFile.setHidden(true);

			//Open DataIO
			out = fcFile.openDataOutputStream();

			// writeUTF stores a two-byte length and then modified UTF-8, so the text must encode
			// to at most 65535 bytes; readStringFile reads it back with readUTF.
			out.writeUTF(buffer.toString());
			writeSucceeded = true;
			
			// Once the text is written the backup is no longer needed and is removed.
			if (!pathExists)
			{
				deleteFile(path+name+".bak");
			}
		}
		catch (IOException io)
		{
			// The backup is put back only if one was made and the write did not finish; the
			// original exception is rethrown either way, and a failed restore is ignored.
			if (backup & !writeSucceeded)
			{
				try
				{
					restoreBackup(path, name);
				}
				catch (IOException x)
				{
				}
			}
			throw io;
		}
		finally
		{
			// out or fcFile may still be null here; the catch blocks absorb that as well as close
			// failures.
			try
			{
				out.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				fcFile.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * read string file
	 * @throws IOException in case of failure
	 */
	public synchronized static StringBuffer readStringFile(String path, String filename, StringBuffer buffer) throws IOException
	{
		DataInputStream in = null;
		FileConnection fc = null;

		try
		{
			fc = (FileConnection) Connector.open(path+filename);
			// A missing file gives null rather than an exception.
			if (fc.exists())
			{
				in = fc.openDataInputStream();
				
				// A given buffer is cleared and refilled and the same object is returned; with
				// none, a new one is made. Only the first UTF string is read.
				if(buffer == null)
				{
					buffer = new StringBuffer(in.readUTF());
				}
				else
				{
					if(buffer.length()>0)
					{
						buffer.delete(0, buffer.length());
					}
					buffer.append(in.readUTF());
				}
				
				return buffer;
			}
			else
			{
				return null;
			}
		}
		finally
		{
			// Read errors still propagate to the caller after these closes.
			try
			{
				in.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				fc.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
