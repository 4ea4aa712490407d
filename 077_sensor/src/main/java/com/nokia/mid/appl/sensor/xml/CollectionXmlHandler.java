package com.nokia.mid.appl.sensor.xml;

import com.nokia.mid.appl.sensor.Messages;
import com.nokia.mid.appl.sensor.SensorScreens;
import com.nokia.mid.appl.sensor.SensorSettings;
import com.nokia.mid.appl.sensor.customui.ItemDataSource;
import com.nokia.mid.appl.sensor.customui.MenuItem;
import com.nokia.mid.appl.sensor.util.FileUtils;
import com.nokia.mid.appl.sensor.util.SensorUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Parses the collection file into the static collection and buddy lists and writes them back. The
 * instance fields buffer one entry's child elements until its closing tag.
 */
public final class CollectionXmlHandler extends DurianXmlWriter
{

  /** Array of tag names. */
  public static final String[] tagNames =
      new String[]{"mycollection", // 0
      "item", // 1
      "address", // 2
      "name", // 3
      "text", // 4
      "image", // 5
      "updated", // 6
      "properties", // 7
      "date", // 8
      "blocked", // 9
      "buddy", // 10
      "buddyalert", // 11
      "preferences", // 12
      "sound", // 13
      "watch" // 14
      };

  /** The snapshot. */
  private static String snapshot;

  /** The collections object. */
  private static Vector collections = new Vector();

  /** The secondary items object. */
  private static Vector secondaryItems = new Vector();

  /** The buddies. */
  private static Vector buddies = new Vector();

  // Temporary data
  /** The current tag. */
  private byte currentTag;

  /** The name. */
  String name;

  /** The address. */
  String address;

  /** The image. */
  String image;

  /** The updated. */
  String updated;

  /** The date. */
  String date;

  /** The blocked. */
  String blocked;

  /** The buddy. */
  String buddy;

  /** The buddy alert. */
  String buddyAlert;

  /** The text. */
  String text;

  /**
   * Called when an element opens. It records the element's index so validateName knows which field
   * the text belongs to. Any name outside tagNames rejects the whole file.
   */
  public final boolean validateEntry(
      final String tagKey,
      final Hashtable attributes,
      final int tagLevel) throws XmlParseException
  {
    // Look up tag in our list
    this.currentTag = indexOfIgnoreCase(tagKey, CollectionXmlHandler.tagNames);
    if (this.currentTag < 0)
    {
      throw new XmlParseException(
          "CollectionList error:UNKNOWN TAG KEY:" + tagKey, -1, -1);
    }
    return true;
  }

  /**
   * Called when an element closes. Closing "item" commits the buffered fields as a collection
   * entry, and closing "properties" commits them as a buddy with hidden "0". The buffered fields
   * are cleared after a commit, so an element missing from one entry stays empty.
   */
  public final boolean validateIndex(
      final String tagKey,
      final int tagLevel) throws XmlParseException
  {
    // Look up tag in our list
    byte tmpIndexOfTag = indexOfIgnoreCase(tagKey, CollectionXmlHandler.tagNames);
    if (tmpIndexOfTag == 1)
    {
      CollectionXmlHandler.collections.addElement(CollectionXmlHandler.buildItem(
          null, this.name, this.text, this.address, this.updated, this.image));
      clearFields();
    } else if (tmpIndexOfTag == 7)
    {
      addOrUpdateBuddy(this.name, this.address, this.image, this.date, this.blocked,
          this.buddy, this.buddyAlert, "0");
      clearFields();
    } else if (tmpIndexOfTag < 0)
    {
      throw new XmlParseException("UNKNOWN TAG KEY:" + tagKey, -1, -1);
    }
    return true;
  }

  private void clearFields()
  {
    this.name = null;
    this.address = null;
    this.image = null;
    this.updated = null;
    this.date = null;
    this.blocked = null;
    this.buddy = null;
    this.buddyAlert = null;
    this.text = null;
  }

  public final void reset() throws XmlParseException
  {
  }

  public final boolean validateName(final String text) throws XmlParseException
  {
    final String accountName;
    // Null, empty or whitespace-only text is ignored and leaves the field as it was. Other text is
    // stored trimmed.
    if ((text == null) || ((accountName = text.trim()).length() <= 0))
    {
      return true;
    }
    switch (this.currentTag)
    {
      case 3:
        this.name = accountName;
      break;
      case 4:
        this.text = accountName;
      break;
      case 2:
        this.address = accountName;
      break;
      case 5:
        this.image = accountName;
      break;
      case 6:
        this.updated = accountName;
      break;
      case 8:
        this.date = accountName;
      break;
      case 9:
        this.blocked = accountName;
      break;
      case 10:
        this.buddy = accountName;
      break;
      case 11:
        this.buddyAlert = accountName;
      break;
      case 13: // sound
        // Only the exact text "1" turns a setting on; any other text turns it off.
        SensorSettings.connecting = accountName.equals("1");
      break;
      case 14: // watch
        SensorSettings.btReady = accountName.equals("1");
      break;
    }
    return true;
  }

  // ////////////////////////////////////////////////////////////////////////////////////////
  // Collection implementation
  // ////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Gets the list value.
   * 
   * @param data the data
   * @param index the index
   * 
   * @return the list value
   */
  public static String getListValue(
      final ItemDataSource data,
      final int index)
  {
    final Vector items = data.getItems();
    return (String) items.elementAt(index);
  }

  /**
   * Builds the item.
   * 
   * @param optionalTarget the optional target
   * @param name the name
   * @param text the text
   * @param address the address
   * @param updated the updated
   * @param url the url
   * 
   * @return the menu item
   */
  private static MenuItem buildItem(
      final MenuItem optionalTarget,
      String name,
      String text,
      final String address,
      String updated,
      final String url)
  {
    // Slot layout shared by every entry: 0 name, 1 text, 2 updated or date, 3 image URL, 4
    // address. A fresh vector replaces the options of a reused target, so a null url leaves slot 3
    // empty.
    final Vector values = new Vector(5);
    for (int i = 0; i < 5; i++)
    {
      values.addElement(null);
    }

    if (name == null)
    {
      name = "";
    }
    values.setElementAt(name, 0);
    // Text longer than 20 characters is cut to its first 20 and passed through message 248. For
    // example, 25 characters become the first 20, formatted.
    if ((text != null) && (text.length() > 20))
    {
      text =
          Messages.format(248, new String[]{text.substring(0, 20)});
    }
    values.setElementAt(text, 1);
    if (updated == null)
    {
      updated = "";
    }
    values.setElementAt(updated, 2);
    if (url != null)
    {
      values.setElementAt(url, 3);
    }
    values.setElementAt(address, 4);

    final MenuItem target;
    if (optionalTarget != null)
    {
      target = optionalTarget;
      optionalTarget.options = values;
    } else
    {
      target = new MenuItem(0, -1, -1, values, 0);
    }

    // Update status if contact is already listed in Buddies
    final MenuItem buddy;
    // When a buddy has the same address, the buddy takes this entry's label and the entry copies
    // the buddy's flags. This keeps both views in the same state.
    if ((buddy = findBuddy(address)) != null)
    {
      buddy.setLabel(target.getText());
      target.setFlags(buddy.getFlags());
    }
    return target;
  }

  /**
   * Write collection xml.
   * 
   * @param sb the sb
   * @param mycollection the mycollection
   * 
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private static void writeCollectionXml(
      final StringBuffer sb,
      final boolean mycollection) throws IOException
  {
    // The preferences form stores the sound and watch settings as "1" or "0".
    if (!mycollection)
    {
      appendTag(sb, 12, false);
      appendTag(sb, 13, false);
      if (SensorSettings.connecting)
      {
        sb.append("1");
      } else
      {
        sb.append("0");
      }
      appendTag(sb, 13, true);
      appendTag(sb, 14, false);
      if (SensorSettings.btReady)
      {
        sb.append("1");
      } else
      {
        sb.append("0");
      }
      appendTag(sb, 14, true);
      appendTag(sb, 12, true);
      return;
    }
    // Child elements are written in the order name, text, image, address, updated. Each element
    // ends with "\r".
    sb.append("<");
    sb.append(CollectionXmlHandler.tagNames[0]);
    sb.append(">\r");
    final int count = CollectionXmlHandler.collections.size();
    for (int i = 0; i < count; i++)
    {
      final MenuItem mi = (MenuItem) CollectionXmlHandler.collections.elementAt(i);
      sb.append("<");
      sb.append(CollectionXmlHandler.tagNames[1]);

      sb.append(">\r");
      appendField(sb, 3, 0, mi.options);
      appendField(sb, 4, 1, mi.options);
      appendField(sb, 5, 3, mi.options);
      appendField(sb, 2, 4, mi.options);
      appendField(sb, 6, 2, mi.options);

      sb.append("</");
      sb.append(CollectionXmlHandler.tagNames[1]);
      sb.append(">\r");
    }
    final int sicount = CollectionXmlHandler.buddies.size();
    for (int i = 0; i < sicount; i++)
    {
      final MenuItem mi =
          (MenuItem) CollectionXmlHandler.buddies.elementAt(i);
      sb.append("<");
      sb.append(CollectionXmlHandler.tagNames[7]);
      sb.append(">\r");
      appendField(sb, 3, 0, mi.options);
      appendField(sb, 2, 4, mi.options);
      appendField(sb, 5, 3, mi.options);
      appendField(sb, 8, 2, mi.options);
      sb.append("\t<");
      sb.append(CollectionXmlHandler.tagNames[9]);
      sb.append(">");
      // Flags are written as "1" or "0", the same values validateName and addOrUpdateBuddy read
      // back.
      if (mi.hasFlag(MenuItem.FLAG_LOCKED))
      {
        sb.append("1");
      } else
      {
        sb.append("0");
      }
      sb.append("</");
      sb.append(CollectionXmlHandler.tagNames[9]);
      sb.append(">\r");
      sb.append("\t<");
      sb.append(CollectionXmlHandler.tagNames[10]);
      sb.append(">");
      if (mi.hasFlag(MenuItem.FLAG_EXPANDED))
      {
        sb.append("1");
      } else
      {
        sb.append("0");
      }
      sb.append("</");
      sb.append(CollectionXmlHandler.tagNames[10]);
      sb.append(">\r");
      sb.append("\t<");
      sb.append(CollectionXmlHandler.tagNames[11]);
      sb.append(">");
      if (mi.hasFlag(MenuItem.FLAG_CHECKED))
      {
        sb.append("1");
      } else
      {
        sb.append("0");
      }
      sb.append("</");
      sb.append(CollectionXmlHandler.tagNames[11]);
      sb.append(">\r");

      sb.append("</");
      sb.append(CollectionXmlHandler.tagNames[7]);
      sb.append(">\r");
    }
    sb.append("</");
    sb.append(CollectionXmlHandler.tagNames[0]);
    sb.append(">\r");
  }

  /**
   * Append field.
   * 
   * @param sb the sb
   * @param key the key
   * @param index the index
   * @param options the options
   */
  private static void appendField(
      final StringBuffer sb,
      final int key,
      final int index,
      final Vector options)
  {
    String value;
    sb.append("\t<");
    sb.append(CollectionXmlHandler.tagNames[key]);
    sb.append(">");
    value = (String) options.elementAt(index);
    // A null slot is written as an empty element. Values are XML-escaped.
    if (value == null)
    {
      value = "";
    }
    sb.append((Object)
        SensorUtils.escapeXmlChars(new StringBuffer(value), 0, value.length()));
    sb.append("</");
    sb.append(CollectionXmlHandler.tagNames[key]);
    sb.append(">\r");
  }

  /**
   * Append tag.
   * 
   * @param sb the sb
   * @param key the key
   * @param close the close
   */
  private static void appendTag(
      final StringBuffer sb,
      final int key,
      final boolean close)
  {
    // Writes no line break, unlike appendField.
    if (close)
    {
      sb.append("</");
    } else
    {
      sb.append("<");
    }
    sb.append(CollectionXmlHandler.tagNames[key]);
    sb.append(">");
  }

  /**
   * Save collections.
   * 
   * @param folderName the folder name
   * 
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public static synchronized void saveCollections(final String folderName)
      throws IOException
  {
    final StringBuffer sb = new StringBuffer();
    // Only the name "collection.txt" writes the full item and buddy list. Any other name writes
    // just the preferences block.
    writeCollectionXml(sb, folderName.equals("collection.txt"));
    FileUtils.writeStringFile(
        FileUtils.getFolderPath(5), true, folderName, sb);
  }

  /**
   * Load collections.
   * 
   * @param folderName the folder name
   * 
   * @throws IOException Signals that an I/O exception has occurred.
   * @throws XmlParseException the xml parse exception
   */
  public static void loadCollections(final String folderName) throws IOException,
      XmlParseException
  {
    StringBuffer xmlBuffer = null;
    try
    {
      xmlBuffer =
          FileUtils.readStringFile(
              FileUtils.getFolderPath(5), folderName, null);
      // Parsed entries are appended to the current lists, so loading again without clearing
      // duplicates collection items. Buddies are merged by address.
      if (xmlBuffer != null)
      {
        XmlParser.setHandler(new CollectionXmlHandler());
        XmlParser.parse(xmlBuffer);
      } else
      {
        // Create folder if it does not exist
        FileUtils.createDirectory(
            FileUtils.getFolderPath(5), true);
      }
    } finally
    {
      // Runs even when parsing throws, so the next parse starts from a reset parser.
      XmlParser.reset();
    }
  }

  /**
   * Removes the collections.
   * 
   * @param rows indices of items to delete
   */
  public static void removeCollections(final Vector rows)
  {
    FileConnection dir = null;
    FileConnection file = null;
    // Walks the index list from its end. When the indices are ascending, the highest row is
    // removed first, so the lower indices still point at the same entries.
    for (int h = rows.size() - 1; h >= 0; h--)
    {
      final int row = ((Integer) rows.elementAt(h)).intValue();
      try
      {
        final String accountName =
            getListValue((MenuItem) collections.elementAt(row), 4);
        final String buddyname =
            getListValue((MenuItem) collections.elementAt(row), 0);
        collections.removeElementAt(row);
        if (isBuddy(accountName))
        {
          // Clears the buddy and alert flags but leaves blocked unchanged.
          addOrUpdateBuddy(null, accountName, null, null, null, "0", "0", null);
          SensorScreens.pushRecordFull(
              28, (byte) 5,
              Messages.format(74, new String[]{buddyname}),
              accountName, buddyname, null);
        }
        // The file is rewritten after every single removal, so entries removed before a later
        // failure stay removed.
        saveCollections("collection.txt");

        final String fullpath =
            FileUtils.getFolderPath(5) + accountName + "/";

        dir = (FileConnection) Connector.open(fullpath);

        final Enumeration dirEnum = dir.list("*", true);

        while (dirEnum.hasMoreElements())
        {
          final String xmlfile = fullpath + (String) dirEnum.nextElement();
          file = (FileConnection) Connector.open(xmlfile);
          file.delete();
          file.close();
        }

        dir.delete();
      } catch (final Exception ex)
      {
        ex.printStackTrace();
      } finally
      {
        // Closing
        try
        {
          dir.close();
        } catch (final Exception exception)
        {
        }
        try
        {
          file.close();
        } catch (final Exception exception)
        {
        }
      }
    }
  }

  // ////////////////////////////////////////////////////////////////////////////////////////
  // Item management code
  // ////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Gets the item count.
   * 
   * @return the item count
   */
  public static int getItemCount()
  {
    return CollectionXmlHandler.collections.size();
  }

  /**
   * Gets the items.
   * 
   * @return the items
   */
  public static Vector getItems()
  {
    return CollectionXmlHandler.collections;
  }

  /**
   * Clear items.
   */
  public static void clearItems()
  {
    CollectionXmlHandler.collections = new Vector();
  }

  /**
   * Gets the item.
   * 
   * @param i the i
   * 
   * @return the item
   */
  public static MenuItem getItem(final int i)
  {
    return (MenuItem) CollectionXmlHandler.collections.elementAt(i);
  }

  /**
   * Gets the secondary item.
   * 
   * @param i the i
   * 
   * @return the secondary item
   */
  public static MenuItem getSecondaryItem(final int i)
  {
    return (MenuItem) CollectionXmlHandler.secondaryItems.elementAt(i);
  }

  /**
   * Gets the secondary items.
   * 
   * @return the secondary items
   */
  public static Vector getSecondaryItems()
  {
    return CollectionXmlHandler.secondaryItems;
  }

  /**
   * Clear secondary items.
   */
  public static void clearSecondaryItems()
  {
    CollectionXmlHandler.secondaryItems = new Vector();
  }

  public static MenuItem addOrUpdateItem(
      final Vector target,
      final String name,
      final String text,
      final String address,
      final String updated,
      final String url)
  {
    // Check if the item should replace an existing one (same address)
    final int count = target.size();
    for (int i = 0; i < count; i++)
    {
      // Address must not be null. The first entry with an equal address is rebuilt in place and
      // keeps its position.
      if (address.equals(CollectionXmlHandler.getListValue(
          (MenuItem) target.elementAt(i), 4)))
      {
        final MenuItem item = CollectionXmlHandler.buildItem(
            (MenuItem) target.elementAt(i), name, text, address, updated, url);
        target.setElementAt(item, i);
        return item;
      }
    }

    final MenuItem item =
        CollectionXmlHandler.buildItem(null, name, text, address, updated, url);
    target.addElement(item);

    return item;
  }

  public static ItemDataSource findItemIn(
      final Vector itemSet,
      final String address)
  {
    // A null set means the main collection list. Every entry must hold a non-null address in slot
    // 4.
    final Vector _itemSet = (itemSet != null) ? itemSet : getItems();

    final int count = _itemSet.size();
    for (int i = 0; i < count; i++)
    {
      final MenuItem item =
          ((ItemDataSource) _itemSet.elementAt(i)).getModel();
      final String value = CollectionXmlHandler.getListValue(item, 4);
      if (value.equals(address))
      {
        return (ItemDataSource) _itemSet.elementAt(i);
      }
    }
    return null;
  }

  /**
   * Creates the item.
   * 
   * @param name the name
   * @param address the address
   * @param url the url
   * @param date the date
   * 
   * @return the menu item
   */
  public static MenuItem createItem(
      final String name,
      final String address,
      final String url,
      final String date)
  {

    final Vector values = new Vector(5);
    for (int i = 0; i < 5; i++)
    {
      values.addElement(null);
    }
    fillItemFields(values, name, address, url, date);

    return new MenuItem(0, -1, -1, values, 0);
  }

  /**
   * Fill item fields.
   * 
   * @param options the options
   * @param name the name
   * @param address the address
   * @param url the url
   * @param date the date
   */
  private static void fillItemFields(
      final Vector options,
      final String name,
      final String address,
      final String url,
      final String date)
  {
    // Null arguments keep the existing slot value, but slot 1 is always reset to "".
    if (name != null)
    {
      options.setElementAt(name, 0);
    }
    options.setElementAt("", 1);
    if (date != null)
    {
      options.setElementAt(date, 2);
    }
    if (url != null)
    {
      options.setElementAt(url, 3);
    }
    if (address != null)
    {
      options.setElementAt(address, 4);
    }
  }

  // ////////////////////////////////////////////////////////////////////////////////////////
  // Buddy management code
  // ////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Gets the buddies.
   * 
   * @return the buddies
   */
  public static Vector getBuddies()
  {
    return CollectionXmlHandler.buddies;
  }

  /**
   * Clear buddies.
   */
  public static void clearBuddies()
  {
    CollectionXmlHandler.buddies = new Vector();
  }

  /**
   * Adds the or update buddy.
   * 
   * @param name the name
   * @param address the address
   * @param url the url
   * @param date the date
   * @param blocked the blocked
   * @param buddy the buddy
   * @param buddyAlert the buddy alert
   * @param hidden the hidden
   * 
   * @return the menu item
   */
  public static MenuItem addOrUpdateBuddy(
      final String name,
      final String address,
      final String url,
      final String date,
      final String blocked,
      final String buddy,
      final String buddyAlert,
      final String hidden)
  {
    // Check if the buddy should replace an existing one (same address)
    MenuItem item;
    if ((item = findBuddy(address)) != null)
    {
      fillItemFields(item.options, name, address, url, date);
    } else
    {
      item = createItem(name, address, url, date);
      CollectionXmlHandler.buddies.addElement(item);
    }
    // A null string leaves the flag unchanged; only "1" sets it.
    if (blocked != null)
    {
      item.setFlag((blocked.equals("1")), MenuItem.FLAG_LOCKED);
    }
    if (buddy != null)
    {
      item.setFlag((buddy.equals("1")), MenuItem.FLAG_EXPANDED);
    }
    if (buddyAlert != null)
    {
      item.setFlag((buddyAlert.equals("1")), MenuItem.FLAG_CHECKED);
    }

    // Mirrors the flags onto the collection entry with the same address. The hidden flag is
    // applied only there, never to the buddy.
    final MenuItem buddyItem =
        (MenuItem) CollectionXmlHandler.findItemIn(
            CollectionXmlHandler.getItems(), address);
    if (buddyItem != null)
    {
      if (blocked != null)
      {
        buddyItem.setFlag((blocked.equals("1")), MenuItem.FLAG_LOCKED);
      }
      if (buddy != null)
      {
        buddyItem.setFlag((buddy.equals("1")), MenuItem.FLAG_EXPANDED);
      }
      if (buddyAlert != null)
      {
        buddyItem.setFlag((buddyAlert.equals("1")), MenuItem.FLAG_CHECKED);
      }
      if (hidden != null)
      {
        buddyItem.setFlag(hidden.equals("1"), MenuItem.FLAG_HIDDEN);
      }
    }

    // Returns the matching collection entry, not the buddy. It is null when the address is not in
    // the collection.
    return buddyItem;
  }

  public static boolean isBlocked(final String string)
  {
    final MenuItem item;
    if ((item = findBuddy(string)) == null)
    {
      return false;
    }
    return item.hasFlag(MenuItem.FLAG_LOCKED);
  }

  public static boolean isBuddy(final String string)
  {
    final MenuItem item;
    // The expanded flag is what marks a buddy, and the locked flag marks a blocked one.
    if ((item = findBuddy(string)) == null)
    {
      return false;
    }
    return item.hasFlag(MenuItem.FLAG_EXPANDED);
  }

  public static MenuItem findBuddy(final String address)
  {
    // Each buddy must have a non-null address in slot 4. A null address matches nothing.
    final int categoryCount = CollectionXmlHandler.buddies.size();
    for (int i = 0; i < categoryCount; i++)
    {
      final MenuItem buddy = (MenuItem) CollectionXmlHandler.buddies.elementAt(i);
      final String account = CollectionXmlHandler.getListValue(buddy, 4);
      if (account.equals(address))
      {
        return buddy;
      }
    }
    return null;
  }

  public static int countBuddiesWithFlag(final int buddyType)
  {
    final int categoryCount = CollectionXmlHandler.buddies.size();
    int total = 0;
    for (int i = 0; i < categoryCount; i++)
    {
      final MenuItem buddy = (MenuItem) CollectionXmlHandler.buddies.elementAt(i);
      if (buddy.hasFlag(buddyType))
      {
        total++;
      }
    }
    return total;
  }

  public static Vector getBuddiesWithFlag(
      final StringBuffer list,
      final int flagType)
  {
    final Vector blocks = new Vector();

    final int categoryCount = CollectionXmlHandler.buddies.size();
    for (int i = 0; i < categoryCount; i++)
    {
      final MenuItem buddy = (MenuItem) CollectionXmlHandler.buddies.elementAt(i);
      if (buddy.hasFlag(flagType))
      {
        blocks.addElement(buddy);
        if (list != null)
        {
          // Produces comma-separated addresses such as "a,b". When the caller's buffer already has
          // text, a comma comes before the first one.
          if (list.length() != 0)
          {
            list.append(',');
          }
          list.append(CollectionXmlHandler.getListValue(buddy, 4));
        }
      }
    }
    return blocks;
  }

  /**
   * Save snapshot.
   */
  public static void saveSnapshot()
  {
    final StringBuffer blocks = new StringBuffer();
    CollectionXmlHandler.getBuddiesWithFlag(blocks, MenuItem.FLAG_LOCKED);
    CollectionXmlHandler.snapshot = blocks.toString();
  }

  /**
   * Checks for snapshot changed.
   * 
   * @return true, if successful
   */
  public static boolean hasSnapshotChanged()
  {
    final StringBuffer nsnapshot = new StringBuffer();
    CollectionXmlHandler.getBuddiesWithFlag(nsnapshot, MenuItem.FLAG_LOCKED);
    // saveSnapshot must run first. The comparison depends on order, so the same blocked set in a
    // different order counts as changed.
    if (!CollectionXmlHandler.snapshot.equals(nsnapshot.toString()))
    {
      return true;
    }
    return false;
  }

  public static void writeItemEntry(
      final StringBuffer data,
      final String imusername,
      final String imaddress,
      final String imdomain,
      final String date) throws IOException
  {
    DurianXmlWriter.appendStartOrEndTag(data, 26, false, true);
    DurianXmlWriter.appendHeader(data, imusername, imaddress, imdomain);
    DurianXmlWriter.appendStartOrEndTag(data, 26, true, true);
  }

  public static void writeBuddyEntry(
      final StringBuffer xml,
      final String imusername,
      final String imaddress,
      final String imdomain,
      final String date,
      final int type,
      final boolean enabled) throws IOException
  {
    DurianXmlWriter.appendStartOrEndTag(xml, 27, false, true);
    DurianXmlWriter.appendHeader(xml, imusername, imaddress, imdomain);
    DurianXmlWriter.appendStartOrEndTag(xml, 28, false, false);
    // Type 2 writes name 35; every other type writes name 36.
    if (type == 2)
    {
      xml.append(DurianXmlWriter.ELEMENT_NAMES[35]);
    } else
    {
      xml.append(DurianXmlWriter.ELEMENT_NAMES[36]);
    }
    DurianXmlWriter.appendStartOrEndTag(xml, 28, true, true);
    DurianXmlWriter.appendStartOrEndTag(xml, 29, false, false);
    if (enabled)
    {
      xml.append("1");
    } else
    {
      xml.append("0");
    }
    DurianXmlWriter.appendStartOrEndTag(xml, 29, true, true);
    DurianXmlWriter.appendStartOrEndTag(xml, 27, true, true);
  }

  /**
   * @param elementLista a list with elements
   * @return true if the first type element holds ELEMENT_NAMES[35], false otherwise.
   */
  public static boolean containsMarker(final Vector elementLista)
  {
    TagEntry tag;
    int size = elementLista.size();
    for (int i = 0; i < size; i++)
    {
      tag = (TagEntry) elementLista.elementAt(i);
      // Only the first entry with code 28 decides the result.
      if (tag.code == 28)
      {
        if (tag.text.equals(DurianXmlWriter.ELEMENT_NAMES[35]))
        {
          return true;
        }
        return false;
      }
    }
    return false;
  }
}
