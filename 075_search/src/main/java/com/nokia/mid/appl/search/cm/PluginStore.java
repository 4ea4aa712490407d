package com.nokia.mid.appl.search.cm;

import com.nokia.mid.appl.search.util.ImageFetcher;
import com.nokia.mid.appl.search.util.RmsHandler;
import com.nokia.mid.appl.search.xmlparser.MSPluginXMLParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * PluginStore class contains all methods for managing plugin store.
 * 
 * 
 */
public class PluginStore {
	private RmsHandler rmsHandler;

	private static PluginStore instance = null;

	private static int insertCount = 0;
	
	static String cachedImageUrl = null;
	static Image cachedImage = null;

	/**
	 * Default categories to be use
	 */

	/**
	 * array index is used to calculate the category weight order; a lower
	 * index gives a higher position in the list.
	 */
	public final static Category[] categories = 
		{ 
			new Category("Maps", 76, 77), 
			new Category("Local", 74, 75),
			new Category("Web", 106, 107), 
			new Category("Images", 68, 69), 
			new Category("Answers", 32, 33),
			new Category("Blog", 34, 35), 
			new Category("Business search", 36, 37),
			new Category("Buy and sell", 38, 39), 
			new Category("Operator", 86, 87),
			new Category("Cars", 40, 41), 
			new Category("Catalogue", 42, 43),
			new Category("Classifieds", 44, 45), 
			new Category("Content", 46, 47),
			new Category("Dating", 48, 49), 
			new Category("Directory", 50, 51),
			new Category("Education", 52, 53), 
			new Category("Entertainment", 54, 55),
			new Category("Events", 56, 57), 
			new Category("Fashion", 58, 59),
			new Category("Food", 62, 63), 
			new Category("Gambling", 64, 65),
			new Category("Games", 66, 67), 
			new Category("My content", 82, 83),
			new Category("Information", 70, 71), 
			new Category("Jobs", 72, 73),
			new Category("Movies", 78, 79), 
			new Category("Music", 80, 81),
			new Category("News", 84, 85), 
			new Category("Person", 88, 89),
			new Category("Radio", 90, 91), 
			new Category("Rentals", 92, 93),
			new Category("Ringtones", 94, 95), 
			new Category("Shopping", 96, 97),
			new Category("Sports", 98, 99), 
			new Category("Travel", 100, 101),
			new Category("TV", 102, 103), 
			new Category("Video", 104, 105),
			new Category("Finance", 60, 61) 
		};

	/**
	 * Categories rms
	 */
	public final static String CATEGORIES = "gategories";

	/**
	 * A null or unknown name returns false. The getCategoryId and getCategoryDescId lookups below
	 * return -1 in the same cases.
	 */
	public static boolean isCategoryValid(String category) {

		boolean found = false;

		for (int i = categories.length - 1; i > -1; i--) {
			if (categories[i].categoryName.equals(category)) {
				found = true;
				break;

			}

		}

		return found;

	}

	/**
	 * 
	 * 
	 * @param category
	 * @return category id
	 */
	public static int getCategoryId(String category) {
		for (int i = categories.length - 1; i > -1; i--) {
			if (categories[i].categoryName.equals(category)) {

				return categories[i].categoryId;

			}
		}

		return -1;
	}

	/**
	 * get category description id for speced category.
	 * 
	 * @param category
	 * @return category description id, or -1 if not found
	 */
	public static int getCategoryDescId(String category) {
		for (int i = categories.length - 1; i > -1; i--) {
			if (categories[i].categoryName.equals(category)) {

				return categories[i].categoryDescId;

			}
		}

		return -1;
	}

	/**
	 * Ranks by position in categories: the result is (categories.length - (i + 1)) * 100. With the
	 * 38 entries, "Maps" (index 0) gives 3700 and "Finance" (index 37) gives 0, so an earlier
	 * entry always ranks higher. An unknown or null name gives -1, below every listed category.
	 */
	public static int getCategoryWeigthOrder(String category) {

		int totalNumOfcategories = categories.length;

		int weight = totalNumOfcategories * 100;

		for (int i = categories.length - 1; i > -1; i--) {
			if (categories[i].categoryName.equals(category)) {

				return weight - ((i+1) * 100);

			}
		}

		return -1;
	}

	private PluginStore() {
		// insertCount is static, so every construction resets it to 0, including the instances
		// created in clearClientData.
		insertCount = 0;
		rmsHandler = new RmsHandler();
	}

	public static PluginStore getInstance() {

		if (instance == null) {
			instance = new PluginStore();
		}
		return instance;
	}

	public String getCategory(String pluginId) {

		if (pluginId != null && pluginId != "") {

			Vector v = null;

			// Reads every category and parses every plugin in it until the id matches. The first
			// category containing the id is returned.
			if ((v = rmsHandler.getAllRecords(CATEGORIES)) == null) {
				return null;
			}

			ByteArrayInputStream bais = null;
			DataInputStream dis = null;

			for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
				String category = null;
				byte[] data = null;

				data = (byte[]) e.nextElement();

				try {
					bais = new ByteArrayInputStream(data);
					dis = new DataInputStream(bais);
					category = dis.readUTF();

				} catch (IOException e1) {
					e1.printStackTrace();
					continue;
				} finally {
					try {
						if (dis != null) {
							dis.close();
						}
						if (bais != null) {
							bais.close();
						}
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
				// Searching use category to gather all plugins included in it.

				Vector plugins = null;

				if ((plugins = rmsHandler.getAllRecords(category)) == null) {
					continue;
				}

				for (Enumeration e2 = plugins.elements();e2.hasMoreElements(); ) {
					byte[] content = (byte[]) e2.nextElement();
					String pid = MSPluginXMLParser.parsePluginId(content);
					if (pid.equals(pluginId)) {
						return category;
					}
				}
			}
		}

		// plugin not found

		return null;
	}

	/**
	 * Clears default flag from the category.
	 * 
	 * @param category
	 * @param pluginId
	 */
	private void clearDefaultPlugin(String category, String pluginId) {

		Vector v = null;
		byte[] data = null;

		if ((v = rmsHandler.getAllRecords(CATEGORIES, category)) == null
				|| v.size() < 1) {

			return;
		}

		data = (byte[]) v.elementAt(0);

		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		String id = null;

		try {

			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
			dis.readUTF();

			// A category record is the category name (writeUTF), optionally followed by the
			// default plugin id (writeUTF). A record that holds only the name has no default.
			if (dis.available() > 0) {
				id = dis.readUTF();

				// Check if speced category has default set...
				if (id != null && id.equals(pluginId)) {

					// write category name only, leaving the plugin id empty
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);

					String str = "";

					try {
						dos.writeUTF(category);
						dos.flush();
						baos.flush();
						str = baos.toString();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						dos.close();
						baos.close();
						updateCategory(category, str);
					}

				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			try {

				if (dis != null) {
					dis.close();
				}
				if (bais != null) {
					bais.close();
				}

			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

	}

	public static void setDefaultCategoryPlugin(String category,
			String defaultPluginId) {

		String str = "";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {

			/* Categery name is written first */
			dos.writeUTF(category);
			dos.writeUTF(defaultPluginId);

			dos.flush();
			baos.flush();

			/* Get plugin byte array str data */
			str = baos.toString();

		} catch (Exception e) {
		} finally {

			try {
				dos.close();
				baos.close();

			} catch (Exception e) {
			}

		}

		getInstance().updateCategory(category, str);

	}

	public String getDefault(String category) {

		if (category == null) {
			return null;
		}

		Vector v = null;
		byte[] data = null;

		// Look up the category record.

		if ((v = rmsHandler.getAllRecords(CATEGORIES, category)) == null
				|| v.size() < 1) {
			// No records
			return null;
		}

		data = new byte[0];

		try {
			data = (byte[]) v.elementAt(0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ByteArrayInputStream bais = null;
		DataInputStream dis = null;

		try {

			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
			dis.readUTF();

			String defaultPlugin;
			if (dis.available() > 0) {
				defaultPlugin = dis.readUTF();

				if (defaultPlugin != null && defaultPlugin.length() > 0) {

					// A stored default is returned only while showPlugin still accepts it.
					// Otherwise the method falls through to the scan below.
					String pluginStr = getPluginString(defaultPlugin);

					if (PluginManager.showPlugin(pluginStr)) {
						return defaultPlugin;
					}
				}

			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {

				if (dis != null) {
					dis.close();
				}
				if (bais != null) {
					bais.close();
				}

			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		Vector cvec = null;

		if ((cvec = rmsHandler.getAllRecords(category)) == null) {
			return null;
		}

		int numPlugins = cvec.size();

		byte[] content = null;
		int n = 0;
		byte[] single = null;
		// Counts plugins in the category that PluginManager.showPlugin accepts. It stops as soon
		// as a second one is seen, because with two or more visible plugins there is no default to
		// pick.
		for (int i = numPlugins - 1; i >= 0; i--) {
			content = (byte[]) cvec.elementAt(i);
			if (PluginManager.showPlugin(new String(content))) {
				n++;
				single = content;
			}

			// category has more than one plugin which is active, user should
			// select which one is default.
			if (n > 1) {
				return null;
			}
		}

		// Exactly one visible plugin: it is stored as the category default, so later calls take
		// the stored-default path above.
		if (n == 1 && content != null) {

			String sid = MSPluginXMLParser.parsePluginId(single);
			setDefaultCategoryPlugin(category, sid);

			return sid;
		}

		return null;

	}

	/**
	 * Only replaces an existing category record and never creates one. Categories must be added
	 * first with insertCategory.
	 */
	public void updateCategory(String fileName, String data) {

		Vector vector = null;

		if ((vector = rmsHandler.getAllRecords(CATEGORIES, fileName)) == null
				|| vector.size() < 1) {

			return; // nothing to update...
		}

		/* If cache contains category it will be updated to cache. */
		rmsHandler.setRecord(CATEGORIES, fileName, data.getBytes());

	}

	/**
	 * Removes plugin from PluginStore
	 */
	public void removePlugin(String pluginId, boolean setDefaultCategoryPlugin) {

		try {

			String category = null;

			category = getCategory(pluginId);

			if (category == null) {
				// Can't remove because resource not found.
				return;
			}

			rmsHandler.removePlugin(category, pluginId);

			// Remove default for category ?
			if (setDefaultCategoryPlugin) {
				clearDefaultPlugin(category, pluginId);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean pluginExist(String sid, String version) {

		boolean exist = false;

		synchronized (this) {
			String category = null;

			category = getCategory(sid);

			if (category != null) {

				String plugin = getInstance().getPluginString(sid);

				String oldVersion = MSPluginXMLParser.parsePluginVersion(plugin
						.getBytes());

				// Versions are compared as decimal numbers. Stored "1.5" with offered "1.5" gives
				// true. Offered "2.0" removes the stored plugin and gives false, so the caller can
				// insert the newer one. A non-numeric version throws NumberFormatException.
				if (Double.parseDouble(version) <= Double
						.parseDouble(oldVersion)) {

					exist = true;

				} else {

					getInstance().removePlugin(sid, false);
					exist = false;

				}

			} else {
				exist = false;
			}
		}

		return exist;
	}

	public boolean categoryExists(String category) {
		Vector vector = null;
		if ((vector = rmsHandler.getAllRecords(CATEGORIES, category)) != null
				&& vector.size() > 0) {
			return true;
		}

		return false;
	}

	public void insertPlugin(byte[] pageData) {

		if (pageData == null || pageData.length == 0) {
			return;
		}

		// Without a file name, the plugin id is used as the name of the store that holds the
		// plugin's images.
		insertPlugin(null, pageData);

	}

	public boolean insertCategory(String category) {
		// Invalid category name
		if (category == null || category.equals("")) {
			return false;
		}

		// Category already exists
		if (categoryExists(category)) {
			return false;
		}

		// ByteArray containing conversion
		ByteArrayOutputStream baos = null;
		// Data stream for encoding real data into byte array
		DataOutputStream dos = null;

		try {

			// write category name
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			/* Categery name is written first */
			dos.writeUTF(category);
			dos.flush();
			baos.flush();

			rmsHandler.addRecord(CATEGORIES, baos.toByteArray(), true);

		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			try {
				dos.close();
				baos.close();

			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		return true;
	}

	public void insertPlugin(String fileName, byte[] pageData) {

		String category = null;

		category = MSPluginXMLParser.parsePluginCategory(pageData);

		if (fileName == null) {
			fileName = MSPluginXMLParser.parsePluginId(pageData);
		}

		if (category == null || category.equals("")) {
			// A plugin with no category becomes its own category, named by its id. getPluginString
			// relies on this when it falls back to sourceId.
			category = fileName;
		}

		insertCategory(category);
		boolean added = false;
		added = rmsHandler.addRecord(category, pageData, true);

		if (!added) {
			return;
		}

		try {

			Hashtable data = MSPluginXMLParser.parseImages(pageData);

			if (data.size() > 0) {
				storeImages(fileName, data);
			}

			// Counts only plugins whose record and images were both stored.
			insertCount++;

		} catch (Exception e) {
			// Any failure after the plugin record was added, such as image parsing or storing,
			// removes the plugin again. This keeps a plugin from staying without its images.
			removePlugin(fileName, false);
		}
	}

	/**
	 * Stores each image as a record of the url followed by the image bytes.
	 * 
	 * @param fileName
	 * @param data
	 * @throws IOException
	 */
	private void storeImages(String fileName, Hashtable data) throws IOException {
		// Each record is the url written with writeUTF followed by the raw image bytes with no
		// length prefix. A reader must take everything after the url up to the end of the record.
		// If one add fails, an IOException is thrown and the remaining images are not stored.
		for (Enumeration e = data.keys(); e.hasMoreElements(); ) {

			String url = (String) e.nextElement();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeUTF(url);

			byte[] image = (byte[]) data.get(url);

			dos.write(image, 0, image.length);

			byte[] content = baos.toByteArray();

			boolean added = false;
			added = rmsHandler.addRecord(fileName, content, true);

			if (!added) {
				throw new IOException("Image record not stored");
			}

			dos.flush();
			dos.close();

			baos.flush();
			baos.close();

		}
	}

	public void insertKeywords(String iKey, Hashtable keywords)
			throws IOException {

		for (Enumeration e = keywords.keys(); e.hasMoreElements(); ) {

			String key = (String) e.nextElement();
			DataOutputStream dos = null;
			ByteArrayOutputStream baos = null;

			// always insert keyword as new record and delete old one, if such
			// was found.

			rmsHandler.removeRecords(iKey, key);

			try {

				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				// A keyword record is the key followed by its value, both written with writeUTF.
				// getKeyword returns the second string.
				dos.writeUTF(key);

				String value = (String) keywords.get(key);
				dos.writeUTF(value);

				rmsHandler.addRecord(iKey, baos.toByteArray(), true);

			} finally {

				if (dos != null) {
					dos.close();
				}
				if (baos != null) {
					baos.close();
				}
			}

		}
	}

	public String getKeyword(String rmsKey, String keyword) {

		Vector keywords = null;
		byte[] data = null;

		if ((keywords = rmsHandler.getAllRecords(rmsKey, keyword)) == null
				|| keywords.size() < 1) {

			return null;
		}

		/* The value of the first matching record is returned */

		data = (byte[]) keywords.elementAt(0);

		ByteArrayInputStream bais = null;
		DataInputStream dis = null;

		try {

			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);

			// Skips the stored key to reach the value.
			dis.readUTF();
			return dis.readUTF();

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {

			try {

				if (dis != null) {
					dis.close();
				}
				if (bais != null) {
					bais.close();
				}

			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

		}
	}

	public Image getImage(String rms, String url) {

		// Single-entry cache shared by all instances. The url must be non-null and non-empty,
		// since it is dereferenced and charAt(0) is read.
		if (url.equals(cachedImageUrl)) {
			return cachedImage;
		}

		// The url is recorded before loading. A failed load leaves null cached for this url, so
		// repeated calls return null without retrying until a different url is requested.
		cachedImageUrl = url;
		cachedImage = null;

		// A leading '/' is treated as a resource path in the application jar. It is never fetched
		// from the network or stored in RMS.
		if (url.charAt(0) == '/') {
			try {
				cachedImage = Image.createImage(url);
			} catch (Exception e) {
			}

			return cachedImage;
		}

		Vector stuff = null;
		byte[] data = null;

		if ((stuff = rmsHandler.getAllRecords(rms, url)) == null
				|| stuff.size() <= 0) {

			try {
				data = ImageFetcher.fetchImageBytes(url);

				cachedImage = Image.createImage(data, 0, data.length);

				if (cachedImage != null) {
					Hashtable imgTable = new Hashtable();
					imgTable.put(url, data);
					storeImages(rms, imgTable);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return cachedImage;
		}

		/* If cache contains image it will be return before network access */

		data = (byte[]) stuff.elementAt(0);

		ByteArrayInputStream bais = null;
		DataInputStream dis = null;

		try {

			bais = new ByteArrayInputStream(data);

			dis = new DataInputStream(bais);
			dis.readUTF();

			// The bytes remaining after the url are the image part.
			byte[] imgData = new byte[dis.available()];

			dis.read(imgData);
			try {
				cachedImage = Image.createImage(imgData, 0, imgData.length);

			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
				if (bais != null) {
					bais.close();
				}

			} catch (IOException e) {
				e.printStackTrace();

			}
		}

		return cachedImage;

	}

	public static void clearClientData() {

		RmsHandler rms = new RmsHandler();

		Vector v = null;
		byte[] data = null;

		if ((v = rms.getAllRecords(CATEGORIES)) == null || v.size() == 0) {

			return;
		}

		// delete rms RecordStores one by one.
		String category = "";

		for (Enumeration e = v.elements(); e.hasMoreElements(); ) {

			category = "";
			data = (byte[]) e.nextElement();

			ByteArrayInputStream bais = null;
			DataInputStream dis = null;

			try {
				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);

				category = dis.readUTF();

			} catch (IOException e1) {
				e1.printStackTrace();
			} finally {
				try {
					if (dis != null) {
						dis.close();
					}
					if (bais != null) {
						bais.close();
					}
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}

			// Searching use category to gather all plugins included in it.
			Vector plugins = null;

			plugins = rms.getAllRecords(category);

			int pluginsSize = plugins == null ? 0 : plugins.size();

			// A fresh instance is created per category, which also resets insertCount.
			PluginStore store = new PluginStore();

			for (int i = 0; i < pluginsSize; i++) {
				store.removePlugin(MSPluginXMLParser
						.parsePluginId((byte[]) plugins.elementAt(i)), false);
			}

			// delete plugin rms

			rms.deleteRecordStore(category);

		}

		// delete categories RecordStore
		rms.deleteRecordStore(CATEGORIES);

		// Runs only after every category store and the CATEGORIES store are deleted. The early
		// return above skips it when no categories exist.
		UpdateClient.clearCachedUpdates();

	}

	/**
	 * Deletes all the plugin records in PluginStore
	 * 
	 */
	public static void clearPluginStore() {

		RmsHandler rms = new RmsHandler();

		Vector v = null;
		byte[] data = null;

		if ((v = rms.getAllRecords(CATEGORIES)) == null) {
			return;
		}

		ByteArrayInputStream bais = null;
		DataInputStream dis = null;

		for (Enumeration e = v.elements(); e.hasMoreElements(); ) {

			data = (byte[]) e.nextElement();

			try {
				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);

				// Only plugin stores are emptied. The CATEGORIES store and its category records
				// are left in place.
				rms.removeRecords(dis.readUTF(), null);

			} catch (IOException e1) {
				e1.printStackTrace();
			} finally {

				try {

					if (dis != null) {
						dis.close();
					}
					if (bais != null) {
						bais.close();
					}

				} catch (IOException e2) {
					e2.printStackTrace();
				}

			}

		}

	}

	public static String getPlugin(String url) {

		String plugin = null;
		byte[] data = null;

		HttpConnectionManager conMan = new HttpConnectionManager(
				"PluginStore");

		data = conMan.getByteArray(url);

		if (data == null || data.length < 1) {
			return null;
		}

		// Decoded with the platform default encoding, the same way stored plugins are turned into
		// strings.
		plugin = new String(data, 0, data.length);

		return plugin;

	}

	/**
	 * Method returns all categories included in PluginStore
	 * 
	 * @return All categories included in PluginStore
	 */
	public String[] getCategories() {

		String[] categories = null;

		Vector vector = rmsHandler.getAllRecords(CATEGORIES);
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		byte[] databytes = null;

		if (vector != null) {

			int size = vector.size();
			// A slot stays null if its record cannot be decoded.
			categories = new String[size];

			for (int i = size - 1; i >= 0; i--) {

				databytes = (byte[]) vector.elementAt(i);

				bais = new ByteArrayInputStream(databytes);
				dis = new DataInputStream(bais);

				try {
					categories[i] = dis.readUTF();
				} catch (Exception e) {
					e.printStackTrace();

				} finally {

					try {
						dis.close();
						bais.close();

					} catch (Exception e) {

					}
				}

			}
		}
		return categories;
	}

	/**
	 * Return plugin string representtations if speced category,or if no
	 * category id defined, all possible plugins in PluginStore.
	 * 
	 * @param category
	 *            category what is used for looking up plugin
	 * 
	 * @return Plugin string representation.
	 */
	public String[] openPlugins(String category) {

		Vector plugins = null;
		// The array is sized by getPluginCount before the records are read. With a category given,
		// slot i holds record i.
		String[] pluginsTable = new String[getPluginCount(category)];

		int n = 0;

		// Check if category is specified or not?
		if (category != null) {

			if ((plugins = rmsHandler.getAllRecords(category)) == null) {

				// No plugin data found

				return null;
			}

			int pSize = plugins.size();

			for (int i = pSize - 1; i >= 0; i--) {

				pluginsTable[i] = new String((byte[]) plugins.elementAt(i));

			}
		} else {

			Vector categories = null;

			if ((categories = rmsHandler.getAllRecords(CATEGORIES)) == null) {
				return null;
			}

			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
			String catName;
			int cSize = categories.size();
			for (int i = cSize - 1; i >= 0; i--) {

				bais = new ByteArrayInputStream(
						(byte[]) categories.elementAt(i));
				dis = new DataInputStream(bais);
				catName = category;// Empty category for now.

				try {
					catName = dis.readUTF();
				} catch (Exception e) {
				} finally {
					try {
						dis.close();
						bais.close();

					} catch (Exception e) {

					}
				}

				// Plugins of each category are appended in reverse record order after those of the
				// previous category.
				String[] pairs = openPlugins(catName);

				for (int j = (pairs == null ? 0 : pairs.length) - 1; j >= 0; j--) {
					pluginsTable[n] = pairs[j];
					n++;
				}

			}
		}

		return pluginsTable;

	}

	public String getPluginString(String sourceId) {
		// Directly get plugin by PLugin sourceId.
		return getPluginString(null, sourceId);

	}

	/**
	 * 
	 * Return string representation of the plugin with given id from speced
	 * category, or if no category defined, from the plugin's own category.
	 * 
	 * @param category
	 *            category what is used for looking up plugin
	 * @param sourceId
	 * @return Plugin string representation, or empty string if not found.
	 */
	public String getPluginString(String category, String sourceId) {
		Vector plugins = null;

		if (category == null) {
			// Can't use null as category so, searching plugin using
			// search plugins category.
			if ((category = getCategory(sourceId)) == null
					|| category.equals("")) {

				// Category was not found so, plugin Id equals categories
				// name.
				category = sourceId;
			}

		}

		if ((plugins = rmsHandler.getAllRecords(category)) == null) {

			// No plugin data found

			return "";
		}

		for (Enumeration e = plugins.elements(); e.hasMoreElements(); ) {

			byte[] pluginData = (byte[]) e.nextElement();

			// Parse plugin id and compare
			String pid = MSPluginXMLParser.parsePluginId(pluginData);

			if (pid.equals(sourceId)) {
				// Plugin was found return String representation.
				return new String(pluginData, 0, pluginData.length);
			}

		}

		// Not found is reported as an empty string, not null.
		return "";
	}

	/**
	 * Return amount of plugins in PluginStore
	 * 
	 * @param category
	 *            category what is used for calculating how many plugins
	 *            PluginStore contains if category is null all plugins in
	 *            PluginStore is counted
	 * 
	 * @return Amount of plugins.
	 */
	public int getPluginCount(String category) {

		// Category specified
		if (category != null) {
			return rmsHandler.getNumRecords(category);

		} else {

			int count = 0;

			Vector categories = null;

			if ((categories = rmsHandler.getAllRecords(CATEGORIES)) == null) {
				return 0;
			}

			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
			String catName;

			for (int i = categories.size() - 1; i >= 0; i--) {

				bais = new ByteArrayInputStream(
						(byte[]) categories.elementAt(i));
				dis = new DataInputStream(bais);
				catName = category;// Empty category for now.

				try {
					catName = dis.readUTF();
				} catch (Exception e) {
				} finally {

					try {
						dis.close();
						bais.close();

					} catch (Exception e) {

					}

				}

				// An undecodable category record leaves catName null, and that null is passed on
				// as the store name.
				count += rmsHandler.getNumRecords(catName);

			}

			return count;
		}
	}

	public int getNumberOfRecords(String store) {
		return rmsHandler.getNumRecords(store);
	}

}
