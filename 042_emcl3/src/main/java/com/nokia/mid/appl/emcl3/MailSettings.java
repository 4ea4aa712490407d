/*
 * Holds one mail account's settings, filled from a device system property made of KEY=value pairs,
 * and keeps a few of them in a per-account RMS record store. configure picks the send or receive
 * property and passes it to parseSettings, which hands each pair to applySetting (and the sender
 * value to parseAddress); it then moves default ports to their SSL ports and sets storeKey. An
 * account store holds two records: record 1 is the folder list (a count, then UTF names), and
 * record 2 is an int followed by the useSsl and keepOnServer flags. Store access reads and writes
 * through the shared AppContext buffer and streams, and each public store method closes the store
 * in finally. Most errors are swallowed, so a failure leaves fields at their earlier values.
 */
package com.nokia.mid.appl.emcl3;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class MailSettings
{
  public static boolean syncEnabled = true;
  public static boolean verbose = false;
  /**
   * Masks useSsl in load, so a saved SSL flag is dropped when this is false.
   */
  public static boolean sslSupported = false;
  public static final String[] transferEncodings = { "7Bit", "Quoted-Printable", "Base64", "8Bit", "Binary" };
  /**
   * Index into transferEncodings; 2 selects "Base64".
   */
  public byte transferEncoding = 2;

  /**
   * Replaced by configure; load opens the store with this key, so configure has to run first to
   * reach the account's own store.
   */
  public String storeKey = "null";
  public String appName = "";

  public boolean isPop3 = true;

  public String fromName = "";
  public String emailAddress = "";
  public String replyToAddress = "";

  public boolean receiveAuthRequired = false;
  public boolean useSsl;
  public String receiveHost = "";
  public int receivePort = 110;
  public String receiveUser = "";
  public String receivePassword = "";

  /**
   * When set from the property, negatives become 1 and values over 100 become 100, so it stays in
   * 0..100.
   */
  public int mailsToRetrieve = 30;
  public boolean retrieveAll;
  public boolean keepOnServer;

  public String sendHost = "";
  public int sendPort = 25;
  public boolean sendAuthRequired = false;
  public String sendUser = "";
  public String sendPassword = "";

  public boolean hasSignature = false;
  public String signature = "";

  public boolean enabled = true;

  /**
   * Set after the first load attempt even if reading failed, so later calls never retry.
   */
  private boolean loaded = false;

  private RecordStore store;
  /**
   * Prefix added to every store name; pruneStores uses it to find account stores and strips
   * exactly one character.
   */
  private static String storePrefix = "a";

  /**
   * The settings object is changed in place and returned; with no property, or an empty one, only
   * the SSL port change and storeKey apply.
   */
  public static MailSettings configure(MailSettings settings, boolean smtp)
  {
    String conf = System.getProperty(smtp ? "com.nokia.mid.settings.email-send-protocol" : "com.nokia.mid.settings.email-receive-protocol");

    if ((conf != null) && (conf.length() > 0))
      parseSettings(settings, conf, smtp);

    // Only default ports move: POP3 110 to 995, IMAP 143 to 993, SMTP 25 to 465; a port given
    // explicitly in the property is kept.
    if (settings.useSsl)
      if (!smtp)
      {
        if ((settings.isPop3) && (settings.receivePort == 110))
          settings.receivePort = 995;
        else if ((!settings.isPop3) && (settings.receivePort == 143)) {
          settings.receivePort = 993;
        }
      }
      else if (settings.sendPort == 25) {
        settings.sendPort = 465;
      }

    settings.storeKey = AppContext.buildStoreName(settings.receiveHost, settings.receiveUser);
    return settings;
  }

  /**
   * Reads only the flags in record 2; the folder list in record 1 is read by loadList.
   */
  public final void load()
  {
    if (!loaded) {
      try {
        openStore(storeKey);

        if (store.getNumRecords() > 1) {
          store.getRecord(2, AppContext.buffer, 0);
          AppContext.input.reset();
          // The leading int written by save is read and discarded.
          AppContext.input.readInt();
          useSsl = AppContext.input.readBoolean();
          useSsl &= sslSupported;
          keepOnServer = AppContext.input.readBoolean();
          AppContext.input.reset();
        }
      }
      catch (Exception localException)
      {
      }
      finally {
        closeStore();
      }

      loaded = true;
    }
  }

  /**
   * Writes the record 2 layout that load reads; initStore opens the store named from receiveHost
   * and receiveUser rather than storeKey.
   */
  public final void save() {
    try {
      initStore();
      AppContext.byteBuffer.reset();
      AppContext.output.writeInt(0);
      AppContext.output.writeBoolean(useSsl);
      AppContext.output.writeBoolean(keepOnServer);

      // initStore normally leaves two records, so record 2 is overwritten; appending covers a
      // store that still has one.
      if (store.getNumRecords() > 1)
        store.setRecord(2, AppContext.buffer, 0, AppContext.byteBuffer.getLength());
      else
        store.addRecord(AppContext.buffer, 0, AppContext.byteBuffer.getLength());
    }
    catch (Exception localException)
    {
    }
    finally {
      closeStore();
    }
  }

  /**
   * Keys arrive upper-cased from parseSettings; smtp picks whether user, password, host, port and
   * auth flag go to the send or receive fields.
   */
  private static void applySetting(MailSettings c, String key, String val, boolean smtp)
  {
    try
    {
      if (key.equals("APPLICATION/APPID"))
      {
        // Any APPID value other than 110 or 143 leaves the protocol unchanged.
        if (val.equals("110"))
          c.isPop3 = true;
        else if (val.equals("143")) {
          c.isPop3 = false;
        }
        return;
      }

      if (key.equals("APPLICATION/NAME"))
        c.appName = val;
      else if (key.equals("APPAUTH/AAUTHNAME"))
      {
        if (smtp)
          c.sendUser = val;
        else
          c.receiveUser = val;
      }
      else
      {
        if (key.equals("APPAUTH/AAUTHSECRET"))
        {
          if (smtp)
            c.sendPassword = val;
          else {
            c.receivePassword = val;
          }
          return;
        }

        if (key.equals("APPADDR/ADDR"))
        {
          if (smtp)
            c.sendHost = val;
          else {
            c.receiveHost = val;
          }
          return;
        }

        if (key.equals("PORT/PORTNBR"))
        {
          try {
            if (!smtp)
              c.receivePort = Integer.parseInt(val);
            else
              c.sendPort = Integer.parseInt(val);
          }
          catch (Exception localException) {
          }
          return;
        }
        // Both retrieve-count keys skip this block and fall through to the parse below; any other
        // key ends at the return after it.
        if (!key.equals("APPLICATION/MAIL-TO-RETRIEVE"))
        {
          if (!key.equals("APPLICATION/MTR"))
          {
            if (key.equals("APPLICATION/FROM"))
            {
              parseAddress(c, val);
              return;
            }

            if ((key.equals("APPLICATION/REPLY-TO-ADDRESS")) || (key.equals("APPLICATION/RT-ADDR")))
            {
              c.replyToAddress = val;
              return;
            }

            if ((key.equals("APPLICATION/RETRIEVE-METHOD")) || (key.equals("APPLICATION/RM")))
            {
              // Only the exact value LATEST turns retrieveAll off; any other value turns it on.
              c.retrieveAll = (!val.equals("LATEST"));
              return;
            }

            if (key.equals("APPAUTH/AAUTHTYPE"))
            {
              // An empty auth type leaves the flag as it was, so it is never cleared here.
              if (val.length() > 0)
              {
                if (smtp)
                  c.sendAuthRequired = true;
                else {
                  c.receiveAuthRequired = true;
                }
              }
            }
            else if (key.equals("APPLICATION/SIGNATURE"))
            {
              c.signature = "";

              if ((val != null) && (val.length() > 0)) {
                c.signature = val;
              }
              // Set even when the value is empty, giving an account with an empty signature.
              c.hasSignature = true;
            }

            return;
          }
        }

        try
        {
          c.mailsToRetrieve = Integer.parseInt(val);

          // Example: "250" becomes 100 and "-5" becomes 1, while "0" stays 0; a non-number leaves
          // the earlier count.
          if (c.mailsToRetrieve < 0) {
            c.mailsToRetrieve = 1;
          }
          if (c.mailsToRetrieve > 100)
            c.mailsToRetrieve = 100;
        }
        catch (Exception localException1)
        {
        }
      }
    }
    catch (Exception localException2)
    {
    }
  }

  // Splits a value like "Name" <user@host> (or Name <user@host>, or a bare address)
  // into the display name and the address.
  private static void parseAddress(MailSettings c, String v)
  {
    // States: 0 looks for a quote or '<', 1 is inside quotes, 2 waits for '<' after the quoted
    // name, 3 is inside angle brackets. endIndex marks the opening quote and startIndex the '<'.
    int startIndex = -1;
    int endIndex = -1;
    int state = 0;

    for (int i = 0; i < v.length(); i++)
    {
      switch (state)
      {
      case 0:
        if (v.charAt(i) == '"')
        {
          state = 1;
          endIndex = i;
        }
        else if (v.charAt(i) == '<')
        {
          startIndex = i;
          state = 3; } break;
      case 1:
        if (v.charAt(i) == '"')
        {
          state = 2;
          if ((endIndex + 1 < v.length()) && (endIndex >= 0))
          {
            endIndex++;
            // Example: for "Jo" <x@y> the quotes sit at 0 and 3, so fromName becomes "Jo".
            c.fromName = v.substring(endIndex, i);
          }
        }
        break;
      case 2:
        if (v.charAt(i) == '<')
        {
          state = 3;
          startIndex = i; } break;
      case 3:
        if (v.charAt(i) == '>')
        {
          if ((startIndex + 1 < v.length()) && (startIndex >= 0))
          {
            startIndex++;
            c.emailAddress = v.substring(startIndex, i);
          }

          // With no quoted name, the text before '<' becomes the name, but only when '<' is past
          // index 1; for Name <a@b>, '<' is at 5, giving "Name" and "a@b".
          if ((endIndex == -1) && (startIndex - 1 > 1)) {
            c.fromName = v.substring(0, startIndex - 1).trim();
          }
        }
      }

    }

    // Neither a quote nor '<' was seen, so the whole value is taken as the address; a '<' with no
    // closing '>' leaves emailAddress unchanged.
    if ((endIndex == -1) && (startIndex == -1))
      c.emailAddress = v;
  }

  // Parses "KEY=value;KEY=value..." settings; a backslash escapes the next character.
  private static void parseSettings(MailSettings c, String conf, boolean smtp)
  {
    // start_index marks where the key begins and lval_index the '='. start is 1 when the previous
    // value character was a backslash, and crlf_chars records that the value holds a backslash and
    // needs unescaping.
    int start_index = 0;
    int lval_index = 0;
    int rval_index = 0;
    int limit = conf.length();
    int state = 0;
    int start = 0;
    int crlf_chars = 0;

    for (int i = 0; i < limit; i++) {
      switch (state)
      {
      // Separators and spaces between pairs are skipped; the first other character begins a key.
      case 0:
        crlf_chars = 0;
        start = 0;
        char ch = conf.charAt(i);

        switch (ch) {
        case '\n':
        case '\r':
        case ';':
        case ' ':
          break;
        default:
          start_index = i;
          state = 1;
        }break;
      // A line break before '=' drops the key and goes back to scanning.
      case 1:
        switch (conf.charAt(i))
        {
        case '\n':
        case '\r':
          state = 0;
          break;
        case '=':
          lval_index = i;
          state = 2;
        }
        break;
      case 2:
        char cachar = conf.charAt(i);

        // A value ends at an unescaped ';' or at the last character; line breaks inside a value do
        // not end it.
        if (((start == 0) && (cachar == ';')) || (i == limit - 1))
        {
          if ((start_index <= limit) && (lval_index <= limit))
          {
            String name = conf.substring(start_index, lval_index).trim().toUpperCase();
            rval_index = i;

            // The terminator at i is excluded, but a last character that is not a separator
            // belongs to the value and is included, as is an escaped ';' at the very end.
            if (((i == limit - 1) && ((cachar != '\n') && (cachar != '\r') && (cachar != ';'))) || ((cachar == ';') && (start != 0)))
            {
              rval_index++;
            }

            String val = conf.substring(lval_index + 1, rval_index).trim();
            // Example: a\;b keeps the ';' because a backslash precedes it, and unescaping turns it
            // into a;b; a trailing lone backslash is dropped.
            if ((cachar == '\\') && (crlf_chars == 0))
              crlf_chars = 1;
            if (crlf_chars != 0)
            {
              StringBuffer sb = new StringBuffer();
              char valChar;

              for (int j = 0; j < val.length(); j++) {
                valChar = val.charAt(j);

                if (valChar != '\\')
                {
                  sb.append(valChar);
                }
                else {
                  if (val.length() <= j + 1)
                    continue;
                  sb.append(val.charAt(j + 1));
                  j++;
                }
              }

              val = sb.toString();

              System.gc();
            }

            // Signature and sender values may hold up to 400 characters; every other value is cut
            // to 80.
            if ((!name.equals("APPLICATION/SIGNATURE")) && (!name.equals("APPLICATION/FROM")))
            {
              if (val.length() > 80) {
                val = val.substring(0, 80);
              }
            }
            else if (val.length() > 400) {
              val = val.substring(0, 400);
            }

            applySetting(c, name, val, smtp);
          }

          state = 0;
        }

        // Runs for the terminating character too, but state 0 resets start and crlf_chars before
        // the next pair.
        if (cachar == '\\')
        {
          start = 1;
          crlf_chars = 1;
        }
        else {
          start = 0; } break;
      }
    }
  }

  /**
   * Leaves the store open for the caller, who must close it. An empty store gets two placeholder
   * records, each holding only an int 0, which reads as an empty folder list.
   */
  private void initStore() throws RecordStoreException {
    openStore(AppContext.buildStoreName(receiveHost, receiveUser));

    try {
      if (store.getNumRecords() <= 0)
      {
        AppContext.byteBuffer.reset();
        AppContext.output.writeInt(0);

        for (int i = store.getNumRecords(); i < 2; i++)
          store.addRecord(AppContext.buffer, 0, AppContext.byteBuffer.getLength());
      }
      else {
        // A store that already has records is left open here without being reopened.
        return;
      }

      // Closing and reopening after adding the placeholders leaves the caller a freshly opened
      // store.
      closeStore();

      openStore(AppContext.buildStoreName(receiveHost, receiveUser));
    }
    catch (Exception localException)
    {
    }
  }

  private void openStore(String key) throws RecordStoreException
  {
    // Creates the store if it is missing; auth mode 0 with writable false keeps other suites from
    // writing to it.
    store = RecordStore.openRecordStore(storePrefix + key, true, 0, false);
  }

  public final void closeStore()
  {
    try {
      if (store != null)
      {
        store.closeRecordStore();
        // Clearing the reference lets a second close call do nothing.
        store = null;
      }
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * The saved order puts special folders first, in includedFolders order, then the rest of folders
   * from last to first with duplicates skipped. Example: included [Inbox, Work], special [Inbox,
   * Sent], folders [A, Inbox, B] gives [Inbox, B, A].
   */
  public final void saveFilteredList(Vector includedFolders, Vector folders, String[] specialFolders) throws IOException, RecordStoreFullException, RecordStoreException {
    Vector filteredFolders = new Vector();

    try
    {
      if (includedFolders != null)
      {
        int include_size = includedFolders.size();

        for (int i = 0; i < include_size; i++)
        {
          String name = (String)includedFolders.elementAt(i);
          boolean specialFolder = false;

          // Stops at the first non-null special name equal to this folder.
          int j = specialFolders.length - 1;

          while ((j >= 0) && (!specialFolder))
          {
            if (specialFolders[j] != null)
              specialFolder = specialFolders[j].compareTo(name) == 0;
            j--;
          }

          if (specialFolder)
            filteredFolders.addElement(name);
        }
      }
    }
    catch (Exception localException)
    {
    }
    int i;
    // contains relies on equals, so a folder already added as special is not added twice.
    if (folders != null)
    {
      for (i = folders.size() - 1; i >= 0; i--)
      {
        if (!filteredFolders.contains(folders.elementAt(i)))
          filteredFolders.addElement(folders.elementAt(i));
      }
    }
    initStore();

    try {
      AppContext.byteBuffer.reset();

      i = filteredFolders.size();
      AppContext.output.writeInt(i);

      for (int j = 0; j < i; j++) {
        String s = (String)filteredFolders.elementAt(j);
        AppContext.output.writeUTF(s);
      }

      // Written only if initStore left records; errors while writing propagate, but the store is
      // still closed.
      if (store.getNumRecords() > 0) {
        store.setRecord(1, AppContext.buffer, 0, AppContext.byteBuffer.getLength());
      }
    }
    finally {
      closeStore();
    }
  }

  /**
   * Returns the names in the order saveFilteredList wrote them; a fresh store gives an empty list.
   */
  public final Vector loadList() throws IOException, RecordStoreFullException,
    RecordStoreException
  {
    Vector result = new Vector();

    initStore();

    try {
      if (store.getNumRecords() > 0)
      {
        store.getRecord(1, AppContext.buffer, 0);
        AppContext.input.reset();

        int count = AppContext.input.readInt();

        // Stops reading as soon as AppContext.cancelled is set.
        for (int i = 0; (i < count) && (!AppContext.cancelled); i++)
          result.addElement(AppContext.input.readUTF());
      }
    }
    finally {
      closeStore();
    }

    // A cancelled read discards the partial list and throws instead of returning it.
    if (AppContext.cancelled) {
      throw new IOException((String)null);
    }
    return result;
  }

  // Keeps only the 14 most recently modified account stores once there are more than 15.
  public final void pruneStores()
  {
    try
    {
      Vector keys = new Vector();
      // Lists every record store of the suite, including ones that do not belong to an account.
      String[] stores = RecordStore.listRecordStores();

      if (stores == null)
        return;
      String name;
      // Only names with the account prefix count; dropping the first character turns them back
      // into keys that openStore accepts.
      for (int i = 0; i < stores.length; i++)
        if (stores[i].startsWith(storePrefix))
          keys.addElement(stores[i].substring(1, stores[i].length()));
      if (keys.size() > 15)
      {
        int j;
        String s;
        int n = keys.size();
        long[] dates = new long[n];

        // Opening each store only to read its last-modified time; openStore creates a store if it
        // is missing.
        for (int i = 0; i < n; i++)
        {
          openStore((String)keys.elementAt(i));
          dates[i] = store.getLastModified();
          closeStore();
        }

        // After pass i, slot i holds the newest remaining store, so the list ends up newest first,
        // with each key moved along with its date.
        for (int i = 0; i < n; i++)
          for (j = n - 1; j > i; j--) {
            if (dates[i] < dates[j]) {
              long l = dates[j];
              dates[j] = dates[i];
              dates[i] = l;

              s = (String)keys.elementAt(j);
              keys.setElementAt(keys.elementAt(i), j);
              keys.setElementAt(s, i);
            }
          }

        // Deletes from index 14 on. Example: 17 stores delete 3; any exception ends the remaining
        // deletions without notice.
        for (int i = 14; i < n; i++) {
          name = (String)keys.elementAt(i);
          RecordStore.deleteRecordStore(storePrefix + name);
        }
      }
    }
    catch (Exception localException)
    {
    }
  }
}
