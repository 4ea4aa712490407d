/*
 * Runs a multi-step account setup and edit flow on MIDP screens. showScreen builds a Form, List or
 * Alert for a numeric screen code, fills it from the shared Account entry and hands it to the
 * ScreenNavigator, with commands routed to AppController. validate and commit read this.form by
 * item position, so they only work on the form that showScreen built for the same code. validate
 * throws IllegalArgumentException carrying a Texts message and leaves fieldIndex on the item it
 * checked, and commit copies the items back into entry. itemStateChanged keeps port fields and
 * gauges consistent during editing, loadRecords reads preset server records from a bundled
 * resource, and save and codes 2608–2612 write the finished entry through DataStore.
 */
package com.nokia.mid.appl.emcl4.gui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import com.nokia.mid.appl.emcl4.AppController;
import com.nokia.mid.appl.emcl4.ChoiceGroupFactory;
import com.nokia.mid.appl.emcl4.MessageDispatcher;
import com.nokia.mid.appl.emcl4.ScreenNavigator;
import com.nokia.mid.appl.emcl4.Texts;
import com.nokia.mid.appl.emcl4.data.Account;
import com.nokia.mid.appl.emcl4.data.DataStore;

/**
 * Holds one screen at a time: form, list and alert are replaced by each showScreen call, and
 * textField, choiceGroup and gauge are scratch references reused by whichever method ran last.
 */
public final class FormController
  implements ItemStateListener
{
  private MessageDispatcher app;
  private AppController commands;
  private DataStore store;
  private ScreenNavigator navigator;
  private Form form;
  private Alert alert;
  private List list;
  private TextField textField;
  private ChoiceGroup choiceGroup;
  private Gauge gauge;
  /**
   * step and mode are only counters shown in form titles through title(); setState, advance,
   * retreat and screens 2001 and 2002 change them, and nothing else reads them.
   */
  private int step = 0;
  private int mode = 0;
  /**
   * The account being created or edited; every screen reads its fields and commit writes them
   * back. It is the reference passed to the constructor, not a copy.
   */
  public Account entry = null;
  /**
   * Row in the store's title list; it is -1 until set. Screen 2027 takes it from params, and
   * screens 2014, 2022 and 2024 set it to recordCount + 1 while it is still -1.
   */
  public int selectedRow;
  /**
   * Open only while loadRecords runs, and set back to null once the stream is closed.
   */
  private DataInputStream input = null;

  /**
   * Records from the first resource section, flattened into five slots per record; loaded once and
   * then reused by later loadRecords type 1 calls.
   */
  private Object[] entries = null;
  /**
   * Names from the second resource section, loaded on the first type 2 call only.
   */
  private String[] names = null;
  /**
   * Form position of the item validate examined last; currentItem returns that item.
   */
  private int fieldIndex = 0;
  /**
   * Records from the section chosen on screen 2004, in the same five-slot layout; screen 2001
   * clears it, so screen 2005 then falls back to entries.
   */
  private Object[] searchEntries = null;
  /**
   * Set true when screens 2018, 2019 or 2023 are shown; the constructor starts it false.
   */
  public boolean busy;

  public FormController(Account entry, MessageDispatcher app)
  {
    // Copies the dispatcher's store, commands and navigator into fields once, so replacing those
    // dispatcher fields later is not seen by this controller.
    this.app = app;
    this.store = this.app.store;
    this.commands = this.app.commands;
    this.navigator = this.app.navigator;
    this.entry = entry;
    this.selectedRow = -1;
    this.busy = false;
  }

  public final void setState(int mode, int step)
  {
    this.mode = mode;
    this.step = step;
  }

  /**
   * advance and retreat shift only mode, the first number title() shows; step stays as it was.
   */
  public final void advance() {
    this.mode += 1;
  }
  public final void retreat() {
    this.mode -= 1;
  }

  /**
   * Formats text 209 with mode as the first argument and step as the second, so the caption
   * follows setState, advance and retreat.
   */
  private String title() {
    return Texts.format(209, new String[] { String.valueOf(this.mode), String.valueOf(this.step) });
  }

  // Reads the bundled wizard data: a header followed by length-prefixed sections.
  // Type 1 loads the first record list, type 2 the name list, type 3 the record list of section "sel".
  private void loadRecords(int type, int sel)
    throws IOException
  {
    // The resource is opened fresh on every call and read from its start, so every type walks the
    // sections from the first one.
    this.input = new DataInputStream(getClass().getResourceAsStream("/wiz.xx"));
    byte[] testSignature = new byte[4];
    // Four header bytes and one more byte are read past without use; after them each section
    // begins with an int byte count.
    this.input.read(testSignature);
    this.input.readByte();

    int bytesToSkip = 0;

    // Type 3 skips the first two sections and then sel more, so it reads section sel + 3. With sel
    // = 2, sections one to four are skipped and the fifth is read.
    if (type == 3) {
      bytesToSkip = this.input.readInt();
      while (bytesToSkip > 0) {
        // skip may advance fewer bytes than asked, so the loop keeps skipping the remainder until
        // the whole section is passed.
        bytesToSkip = (int)(bytesToSkip - this.input.skip(bytesToSkip));
      }
      bytesToSkip = this.input.readInt();
      while (bytesToSkip > 0) {
        bytesToSkip = (int)(bytesToSkip - this.input.skip(bytesToSkip));
      }

      for (int i = 0; i < sel; i++) {
        bytesToSkip = this.input.readInt();
        while (bytesToSkip > 0) {
          bytesToSkip = (int)(bytesToSkip - this.input.skip(bytesToSkip));
        }
      }
    } else if ((type == 2) && (this.names == null))
    {
      // Type 2 skips the first section only while names is still null; once names is loaded,
      // nothing past the header is read at all.
      bytesToSkip = this.input.readInt();
      while (bytesToSkip > 0) {
        bytesToSkip = (int)(bytesToSkip - this.input.skip(bytesToSkip));
      }
    }

    switch (type) {
    case 1:
    case 3:
      // The section's byte count is discarded because the records are read field by field.
      this.input.readInt();
      short count = this.input.readShort();
      Object[] entries = null;
      // skip marks the cached type 1 case. The loop tests it before touching the local array,
      // which stays null in that case, while type 3 always replaces searchEntries.
      boolean skip = false;
      if (type == 1) {
        if (this.entries != null)
          skip = true;
        else {
          this.entries = new Object[count * 5];
          entries = this.entries;
        }
      } else if (type == 3) {
        this.searchEntries = new Object[count * 5];
        entries = this.searchEntries;
      }

      // Each record occupies five slots: four strings and a type byte.
      for (int i = 0; (!skip) && (i < entries.length); i += 5) {
        // Slot 0 is the text shown in the lists; fillEntry uses slots 1 to 4.
        entries[(i + 0)] = this.input.readUTF();
        entries[(i + 1)] = this.input.readUTF();
        entries[(i + 2)] = this.input.readUTF();
        entries[(i + 3)] = this.input.readUTF();
        // The type byte is boxed so it fits the Object array; fillEntry later assigns it to
        // entry.mode.
        entries[(i + 4)] = new Integer(this.input.readByte());
      }

      break;
    case 2:
      // The array length comes from the section's short count, so an empty section gives an empty
      // array.
      if (this.names == null) {
        this.input.readInt();
        this.names = new String[this.input.readShort()];
        for (int i = 0; i < this.names.length; i++)
          this.names[i] = this.input.readUTF();
      }
      break;
    }
    // The stream is closed with any close error ignored, and input is cleared in finally so it
    // never keeps the closed stream.
    try
    {
      this.input.close();
    } catch (Exception e) {
    } finally {
      this.input = null;
    }
  }

  /**
   * Copies record index from a five-slot array into entry. The check needs a whole record: with 3
   * records (15 slots), index 2 gives idx 10, which is at most 10, so it is copied. Index 3 gives
   * 15, and entry is left untouched.
   */
  private void fillEntry(int index, Object[] entries)
  {
    int idx;
    if ((idx = index * 5) <= entries.length - 5)
    {
      // The address becomes "@" followed by slot 1, and screen 2005 shows that as the starting
      // text of its address field; slot 2 goes to server, slot 3 to outgoingServer and slot 4 to
      // mode.
      this.entry.status = 2;
      this.entry.address = ("@" + (String)entries[(idx + 1)]);
      this.entry.outgoingServer = ((String)entries[(idx + 3)]);
      this.entry.server = ((String)entries[(idx + 2)]);
      this.entry.mode = ((Integer)entries[(idx + 4)]);

      // entry.end() runs after the copy, as save also calls it before storing.
      this.entry.end();
    }
  }

  /**
   * Stores the entry and then shows a 1500 ms confirmation. id, timestamp and position are
   * assigned only while they are -1, so saving again keeps the same keys. Any exception is
   * printed, and no confirmation is shown.
   */
  public final void save()
  {
    // entry.end() runs before any keys are assigned or the description is built.
    this.entry.end();
    try {
      if (this.entry.id == -1) {
        this.entry.id = DataStore.nextKey();
      }

      if (this.entry.timestamp == -1L) {
        this.entry.timestamp = DataStore.nextLongKey();
      }

      if (this.entry.position == -1)
        this.entry.position = this.store.nextSequence();
      this.entry.update(1, this.entry.describe());
      // The store slot is looked up by id and replaced, then the entry is persisted and the store
      // flushed, in that order; the confirmation is shown only after all of them succeed.
      int ix = this.store.indexOf(this.entry.id); this.store.replace(ix, this.entry);
      this.store.persist(this.entry);
      this.store.flush(false, false);
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
    this.navigator.showAlert(ChoiceGroupFactory.createTimedAlert(Texts.format(2, new String[] { this.entry.title }), 1500));
  }

  public final Item currentItem()
  {
    // validate sets fieldIndex just before each check, so after it throws this returns the item
    // that failed; before any validate it returns item 0.
    return this.form.get(this.fieldIndex);
  }

  public final synchronized void itemStateChanged(Item item)
  {
    this.form.setItemStateListener(null);
    if (this.form != null) {
      int index = -1;
      int fs = this.form.size();
      // The changed item's position is found by identity. index stays -1 for an item not on the
      // form, and -1 matches no case below.
      for (int i = 0; (i < fs) && (index == -1); i++)
        if (this.form.get(i) == item)
          index = i;
      String text;
      boolean flags[];
      TextField tl;
      // Branches on the dispatcher's state value. The positions tested match the forms showScreen
      // builds for codes 2011/2606 and 2013/2607, and the listener is attached again after the
      // switch.
      switch (this.app.state) {
      case 2606:
      case 2011:
        // Gauges at positions 1 and 2 are clamped from below: a value under
        // DataStore.minProgress() for the first, or under DataStore.maxProgress() for the second,
        // is raised back to that floor.
        if (index == 1) {
          this.gauge = ((Gauge)this.form.get(index));
          if (this.gauge.getValue() < DataStore.minProgress()) {
            this.gauge.setValue(DataStore.minProgress());
          }
        } else if (index == 2) {
          this.gauge = ((Gauge)this.form.get(index));
          if (this.gauge.getValue() < DataStore.maxProgress()) {
            this.gauge.setValue(DataStore.maxProgress());
          }
        } else if ((index == 4) && (DataStore.isExtended())) {
          flags = new boolean[1];
          this.choiceGroup = ((ChoiceGroup)item); this.choiceGroup.getSelectedFlags(flags);
          tl = (TextField)this.form.get(5);
          // Swap the port between its plain and secure default when the secure flag changes.
          if (flags[0]) {
            // Only the other default or an empty field is replaced, so a port the user typed
            // survives. Mode 0 with "110" and the box ticked becomes "995", but "2000" stays.
            // Modes other than 0 and 1 change nothing.
            if ((this.entry.mode == 0) && ((tl.getString().equals(String.valueOf(110))) || (tl.getString().length() <= 0)))
              tl.setString(String.valueOf(995));
            else if ((this.entry.mode == 1) && ((tl.getString().equals(String.valueOf(143))) || (tl.getString().length() <= 0)))
              tl.setString(String.valueOf(993));
          }
          else {
            if ((this.entry.mode == 0) && ((tl.getString().equals(String.valueOf(995))) || (tl.getString().length() <= 0)))
              tl.setString(String.valueOf(110));
            else if ((this.entry.mode == 1) && ((tl.getString().equals(String.valueOf(993))) || (tl.getString().length() <= 0))) {
              tl.setString(String.valueOf(143));
            }
          }
        }

        break;
      case 2607:
      case 2013:
        // The same swap for the second port pair, 25 and 465, happens whatever entry.mode is.
        // Label, note checkbox, note and choice occupy positions 0 to 3.
        if ((index == 4) && (DataStore.isExtended())) {
          flags = new boolean[1];
          this.choiceGroup = ((ChoiceGroup)item); this.choiceGroup.getSelectedFlags(flags);
          this.textField = (TextField)this.form.get(5);
          text = this.textField.getString();
          if (flags[0]) {
            if ((text.equals(String.valueOf(25))) || (text.length() <= 0))
              this.textField.setString(String.valueOf(465));
          }
          else
            if ((text.equals(String.valueOf(465))) || (text.length() <= 0))
              this.textField.setString(String.valueOf(25));
        }
        break;
      }
    }
    this.form.setItemStateListener(this);
  }

  /**
   * Checks the form built for screen code ft and throws IllegalArgumentException with a Texts
   * message at the first problem; codes without a case pass. Some cases refill a field with a
   * default before throwing, and 2014, 2022 and 2024 only fill an empty title and never throw.
   */
  public final void validate(int ft)
    throws IllegalArgumentException
  {
    switch (ft)
    {
    case 2005: {
      this.fieldIndex = 2;
      TextField textField = (TextField)this.form.get(2);
      if (0 == textField.getString().length()) {
        // An empty address is reset to entry.address before throwing, so the form shows the
        // previous value again.
        textField.setString(this.entry.address);
        throw new IllegalArgumentException(Texts.get(20));
      }

      break;
    }
    case 2006:
    case 2008:
    case 2604: {
      TextField textField;
      TextField passwordConfirm;
      int i = 0;
      // i is the position of the first checked field: 2 for 2006 (after a label and the mode
      // choice), 1 for 2604 (mode choice only) and 0 for 2008, which has no server field.
      if ((ft == 2006) || (ft == 2604)) {
        i = ft == 2604 ? 1 : 2;
      }

      // Every code except 2008 starts with the server field. Trace for 2006: server 2, login 3,
      // password 4, confirmation 5.
      if (ft != 2008) {
        this.fieldIndex = i;
        textField = (TextField)this.form.get(i++);
        if (0 == textField.getString().length()) {
          throw new IllegalArgumentException(Texts.get(22));
        }
      }

      this.fieldIndex = i;
      textField = (TextField)this.form.get(i++);
      if (0 == textField.getString().length())
      {
        throw new IllegalArgumentException(Texts.get(23));
      }

      this.fieldIndex = i;
      TextField password = (TextField)this.form.get(i++);

      passwordConfirm = (TextField)this.form.get(i);

      // A mismatch or an empty password clears both fields before throwing, so both must be typed
      // again; fieldIndex then points at the first field of the pair.
      if ((!password.getString().equals(passwordConfirm.getString())) || (password.getString().length() == 0)) {
        passwordConfirm.setString("");
        password.setString("");

        throw new IllegalArgumentException(Texts.get(62));
      }
      return;
    }
    case 2009:
    case 2605:
    case 2007: {
      TextField textField;
      int i = 0;
      // Same offset scheme as the incoming case: 1 for 2007 (after a label), 0 for 2605 and 2009.
      // 2009 has no outgoing server field and starts at the choice.
      if ((2007 == ft) || (ft == 2605)) {
        i = ft == 2605 ? 0 : 1;
      }

      if (ft != 2009) {
        this.fieldIndex = i;
        textField = (TextField)this.form.get(i++);
        if (0 == textField.getString().length()) {
          throw new IllegalArgumentException(Texts.get(22));
        }
      }

      this.choiceGroup = ((ChoiceGroup)this.form.get(i++));
      // Separate credentials are checked only when the third option (index 2) is chosen; the other
      // options need no fields.
      if (this.choiceGroup.getSelectedIndex() == 2)
      {
        this.fieldIndex = i;
        textField = (TextField)this.form.get(i++);
        if (0 == textField.getString().length()) {
          throw new IllegalArgumentException(Texts.get(23));
        }

        this.fieldIndex = i;
        TextField inPassword = (TextField)this.form.get(i++);

        TextField outPassword = (TextField)this.form.get(i);

        if ((!inPassword.getString().equals(outPassword.getString())) || (inPassword.getString().length() == 0)) {
          outPassword.setString("");
          inPassword.setString("");

          throw new IllegalArgumentException(Texts.get(62));
        }
      }

      break;
    }
    case 2024:
    case 2022:
    case 2014: {
      // The title is never rejected: an empty one is replaced by entry.defaultTitle(), cut to its
      // first 19 characters when longer than 20. A 25-character default becomes 19 characters.
      this.fieldIndex = 0;
      TextField textField = (TextField)this.form.get(0);
      if (textField.getString().length() == 0) {
        String newTitle = this.entry.defaultTitle();
        if (newTitle.length() > 20) {
          newTitle = newTitle.substring(0, 19);
        }
        textField.setString(newTitle);
      }

      break;
    }
    case 2020:
    case 2021: {
      TextField textField;
      int i = 0;
      // Walks the items in the order showScreen appended them for 2020/2021. Each block exists
      // only when its Account test is true, so i must advance exactly as the form was built.
      if (this.entry.hasTitleField()) {
        this.fieldIndex = 0;
        textField = (TextField)this.form.get(i++);
        if (0 == textField.getString().length()) {
          textField.setString(this.entry.address);
          throw new IllegalArgumentException(Texts.get(20));
        }
      }
      if (this.entry.hasCredentials()) {
        this.fieldIndex = i;
        textField = (TextField)this.form.get(i++);
        if (0 == textField.getString().length()) {
          throw new IllegalArgumentException(Texts.get(23));
        }

        this.fieldIndex = i;
        TextField password = (TextField)this.form.get(i++);

        TextField passwordConfirm = (TextField)this.form.get(i++);

        // As in the other credential steps, a mismatch or an empty password clears both fields and
        // raises message 62.
        if ((!password.getString().equals(passwordConfirm.getString())) || (password.getString().length() == 0)) {
          passwordConfirm.setString("");
          password.setString("");

          throw new IllegalArgumentException(Texts.get(62));
        }
      }

      // The remote-credential choice is followed by login, password and confirmation; only index 2
      // requires them.
      if (this.entry.hasSecret()) {
        this.choiceGroup = ((ChoiceGroup)this.form.get(i++));
        if (this.choiceGroup.getSelectedIndex() == 2)
        {
          this.fieldIndex = i;
          textField = (TextField)this.form.get(i++);
          if (0 == textField.getString().length()) {
            throw new IllegalArgumentException(Texts.get(23));
          }

          this.fieldIndex = i;
          TextField inPassword = (TextField)this.form.get(i++);

          TextField outPassword = (TextField)this.form.get(i);

          if ((!inPassword.getString().equals(outPassword.getString())) || (inPassword.getString().length() == 0)) {
            outPassword.setString("");
            inPassword.setString("");

            throw new IllegalArgumentException(Texts.get(62));
          }
        }
      }

      break;
    }
    case 2603: {
      this.fieldIndex = 0;
      TextField textField;
      // Form 2603 has title at 0, name at 1 and address at 2. The name is not checked because
      // commit falls back to entry.defaultName().
      if (((TextField)this.form.get(0)).getString().length() == 0) {
        textField = (TextField)this.form.get(0);
        // An empty title gets the default title before the exception, whereas the 2014 case fills
        // it without throwing.
        textField.setString(this.entry.defaultTitle());
        throw new IllegalArgumentException(Texts.get(19));
      }

      this.fieldIndex = 2;
      if (((TextField)this.form.get(2)).getString().length() == 0) {
        textField = (TextField)this.form.get(2);
        textField.setString(this.entry.address);
        throw new IllegalArgumentException(Texts.get(20));
      }

      break;
    }
    }
  }

  /**
   * Copies the form built for ft into entry by item position, using the same layouts validate
   * checks; codes without a case change nothing. No value is checked here, and empty strings are
   * stored as they are except where a default is substituted.
   */
  public final void commit(int ft)
  {
    int offset = 0;
    switch (ft)
    {
    case 2005: {
      TextField tl = (TextField)this.form.get(1);
      this.entry.name = tl.getString();

      tl = (TextField)this.form.get(2);
      this.entry.address = tl.getString();

      // An empty name falls back to entry.defaultName().
      if (this.entry.name.length() == 0) {
        this.entry.name = this.entry.defaultName();
      }

      break;
    }
    case 2006:
    case 2008:
    case 2604: {
      offset = 0;
      if ((ft == 2006) || (ft == 2604)) {
        // offset is 1 for 2006 (label first) and 0 for 2604, while 2008 skips mode and server and
        // starts at the login field. Choice index 1 sets mode 1, and any other index sets mode 0.
        offset = ft == 2604 ? 0 : 1;

        this.choiceGroup = ((ChoiceGroup)this.form.get(offset++));
        this.entry.mode = (this.choiceGroup.getSelectedIndex() == 1 ? 1 : 0);

        TextField server = (TextField)this.form.get(offset++);
        this.entry.server = server.getString();
      }

      TextField login = (TextField)this.form.get(offset++);
      this.entry.login = login.getString();

      TextField password = (TextField)this.form.get(offset);
      this.entry.password = password.getString();

      // The port is recomputed from mode and secure on every commit of this step, replacing any
      // earlier port. With the extended store, mode 1 gives 993 when secure and 143 otherwise, and
      // mode 0 gives 995 or 110; without it secure is ignored. Other modes leave port unchanged.
      if (DataStore.isExtended()) {
        if (this.entry.mode == 1 && this.entry.secure)
        {
          this.entry.port = 993;
        } else if ((this.entry.mode == 1) && (!this.entry.secure))
        {
          this.entry.port = 143;
        } else if ((this.entry.mode == 0) && (this.entry.secure))
        {
          this.entry.port = 995;
        } else if ((this.entry.mode == 0) && (!this.entry.secure))
        {
          this.entry.port = 110;
        }
      }
      else if (this.entry.mode == 1)
        this.entry.port = 143;
      else if (this.entry.mode == 0) {
        this.entry.port = 110;
      }

      break;
    }
    case 2009:
    case 2605:
    case 2007: {
      offset = 0;
      // The outgoing server is read at 1 for 2007 and at 0 for 2605; 2009 has none and starts at
      // the choice.
      if ((2007 == ft) || (ft == 2605)) {
        offset = 1;
        if (ft == 2605) offset = 0;
        TextField local = (TextField)this.form.get(offset++);
        this.entry.outgoingServer = local.getString();
      }

      this.choiceGroup = ((ChoiceGroup)this.form.get(offset++));
      // Choice 0 copies the main login and password, 1 clears the remote pair and sets sync to 0,
      // and 2 reads the two separate fields. Choices 0 and 2 raise sync from 0 to 1 but keep any
      // other non-zero value.
      if (this.choiceGroup.getSelectedIndex() == 0) {
        this.entry.remoteLogin = this.entry.login;
        this.entry.remotePassword = this.entry.password;

        if (this.entry.sync == 0)
        {
          this.entry.sync = 1;
        }
      } else if (this.choiceGroup.getSelectedIndex() == 1) {
        this.entry.remoteLogin = "";
        this.entry.remotePassword = "";
        this.entry.sync = 0;
      } else if (this.choiceGroup.getSelectedIndex() == 2)
      {
        TextField local = (TextField)this.form.get(offset++);
        this.entry.remoteLogin = local.getString();
        // The confirmation field after the password is not read here; only validate compares it.
        local = (TextField)this.form.get(offset);
        this.entry.remotePassword = local.getString();
        if (this.entry.sync == 0)
        {
          this.entry.sync = 1;
        }
      }

      break;
    }
    case 2606:
    case 2011: {
      offset = 0; int flag = 0; boolean[] flags = null;
      this.choiceGroup = ((ChoiceGroup)this.form.get(offset++));
      // Flag order follows the multi-choice built by showScreen. Mode 1 has four boxes, read into
      // flagB, flagF, flagE and flagC, so flag walks 0 to 3; other modes have two boxes read into
      // flagF and flagC.
      if (this.entry.mode == 1) {
        flags = new boolean[4];
        this.choiceGroup.getSelectedFlags(flags);
        this.entry.flagB = flags[(flag++)];
      } else {
        flags = new boolean[2];
        this.choiceGroup.getSelectedFlags(flags);
      }
      this.entry.flagF = flags[(flag++)];
      if (this.entry.mode == 1)
        this.entry.flagE = flags[(flag++)];
      this.entry.flagC = flags[flag];

      this.gauge = ((Gauge)this.form.get(offset++));
      this.entry.limitIn = this.gauge.getValue();

      this.gauge = ((Gauge)this.form.get(offset++));
      this.entry.limitOut = this.gauge.getValue();

      this.choiceGroup = ((ChoiceGroup)this.form.get(offset++));
      // Maps the option position to a stored code: 0→0, 1→1, 2→16, 3→15, 4→11, 5→10, and 6→13 only
      // in mode 0. Any other position stores 0, and showScreen applies the reverse map when it
      // builds the list.
      int choice = this.choiceGroup.getSelectedIndex();
      if (choice == 0) {
        this.entry.choiceCode = 0;
      } else if (choice == 1) {
        this.entry.choiceCode = 1;
      } else if (choice == 2) {
        this.entry.choiceCode = 16;
      } else if (choice == 3) {
        this.entry.choiceCode = 15;
      } else if (choice == 4) {
        this.entry.choiceCode = 11;
      } else if (choice == 5) {
        this.entry.choiceCode = 10;
      } else if ((choice == 6) && (this.entry.mode == 0)) {
        this.entry.choiceCode = 13;
      }
      else
      {
        this.entry.choiceCode = 0;
      }

      // The secure box exists only with the extended store. Otherwise secure is forced false and
      // the port field sits one position earlier.
      if (DataStore.isExtended()) {
        this.choiceGroup = ((ChoiceGroup)this.form.get(offset++));
        boolean[] secureFlags = new boolean[this.choiceGroup.size()];
        this.choiceGroup.getSelectedFlags(secureFlags);
        this.entry.secure = secureFlags[0];
      } else {
        this.entry.secure = false;
      }
      TextField port_pe = (TextField)this.form.get(offset);
      // The typed port and the current entry.port go to ChoiceGroupFactory.parsePort, and its
      // result becomes the new port.
      this.entry.port = ChoiceGroupFactory.parsePort(port_pe.getString(), this.entry.port);

      return;
    }
    case 2607:
    case 2013: {
      offset = 0;

      TextField label = (TextField)this.form.get(offset++);
      this.entry.label = label.getString();

      this.choiceGroup = ((ChoiceGroup)this.form.get(offset++));
      boolean[] flags = new boolean[this.choiceGroup.size()];
      this.choiceGroup.getSelectedFlags(flags);
      // The note text is kept only while the checkbox is ticked; unticked stores an empty note,
      // and offset still steps past the note field.
      this.entry.note = (flags[0] ? ((TextField)this.form.get(offset)).getString() : "");
      offset++;

      this.choiceGroup = ((ChoiceGroup)this.form.get(offset++));
      // Uses the same option-to-code table as choiceCode but without a seventh option; an unknown
      // position leaves sync unchanged.
      int choice = this.choiceGroup.getSelectedIndex();
      if (choice == 0)
        this.entry.sync = 0;
      else if (choice == 1)
        this.entry.sync = 1;
      else if (choice == 2)
        this.entry.sync = 16;
      else if (choice == 3)
        this.entry.sync = 15;
      else if (choice == 4)
        this.entry.sync = 11;
      else if (choice == 5) {
        this.entry.sync = 10;
      }

      if (DataStore.isExtended()) {
        this.choiceGroup = ((ChoiceGroup)this.form.get(offset++));
        boolean[] secureFlags = new boolean[this.choiceGroup.size()];
        this.choiceGroup.getSelectedFlags(secureFlags);
        this.entry.altSecure = secureFlags[0];
      } else {
        this.entry.altSecure = false;
      }
      TextField port_pe = (TextField)this.form.get(offset);
      this.entry.altPort = ChoiceGroupFactory.parsePort(port_pe.getString(), this.entry.altPort);

      return;
    }
    case 2024:
    case 2022:
    case 2014: {
      TextField tl = (TextField)this.form.get(0);
      this.entry.title = tl.getString();
      break;
    }
    case 2020:
    case 2021: {
      offset = 0;
      // Uses the same conditional layout as validate for 2020/2021: address, then login, password
      // and confirmation, then the remote choice with its fields.
      if (this.entry.hasTitleField()) {
        TextField address = (TextField)this.form.get(offset++);
        this.entry.address = address.getString();
      }
      if (this.entry.hasCredentials()) {
        TextField login = (TextField)this.form.get(offset++);
        this.entry.login = login.getString();

        TextField password = (TextField)this.form.get(offset++);
        this.entry.password = password.getString();

        // Skip the password confirmation field.
        offset++;
      }
      if (!this.entry.hasSecret()) break;
      this.choiceGroup = ((ChoiceGroup)this.form.get(offset++));
      // Unlike the 2007 step, choices 0 and 2 here leave sync as it is; only choice 1 sets it to
      // 0.
      if (this.choiceGroup.getSelectedIndex() == 0) {
        this.entry.remoteLogin = this.entry.login;
        this.entry.remotePassword = this.entry.password;
      } else if (this.choiceGroup.getSelectedIndex() == 1) {
        this.entry.remoteLogin = "";
        this.entry.remotePassword = "";
        this.entry.sync = 0;
      } else if (this.choiceGroup.getSelectedIndex() == 2)
      {
        TextField login = (TextField)this.form.get(offset++);
        this.entry.remoteLogin = login.getString();

        TextField password = (TextField)this.form.get(offset);
        this.entry.remotePassword = password.getString();
      }

      break;
    }
    case 2603: {
      // Form 2603 layout is title 0, name 1, address 2; an empty name becomes entry.defaultName().
      TextField tl = (TextField)this.form.get(0);
      this.entry.title = tl.getString();
      tl = (TextField)this.form.get(1);
      this.entry.name = tl.getString();
      tl = (TextField)this.form.get(2);
      this.entry.address = tl.getString();
      if (this.entry.name.length() == 0) {
        this.entry.name = this.entry.defaultName();
      }
      break;
    }
    default:
    }
  }

  /**
   * Builds and shows the screen for screenCode, first storing back the result of
   * AppController.ensureCommand for each command it needs. Returns true only for 2608–2612, even
   * when their save throws; every other code, including an unknown one, returns false.
   */
  public final boolean showScreen(int screenCode, Object[] params)
  {
    boolean result = false;

    switch (screenCode) {
    case 2000:
      this.commands.backCommand = AppController.ensureCommand(this.commands.backCommand, Texts.get(351), 2, 0);

      this.commands.okCommand = AppController.ensureCommand(this.commands.okCommand, Texts.get(355), 4, 0);

      this.form = ChoiceGroupFactory.createForm(Texts.get(191), Texts.get(290), this.commands, this.commands.backCommand, this.commands.okCommand);
      this.form.append(ChoiceGroupFactory.createLabel(null, Texts.get(291)));

      this.navigator.show(this.form); break;
    case 2018:
      // busy is raised only for 2018, 2019 and 2023.
      this.busy = true;

      this.commands.closeCommand = AppController.ensureCommand(this.commands.closeCommand, Texts.get(353), 2, 0);

      this.commands.okCommand = AppController.ensureCommand(this.commands.okCommand, Texts.get(355), 4, 0);

      this.form = ChoiceGroupFactory.createForm(Texts.get(190), Texts.get(212), this.commands, this.commands.okCommand, this.commands.closeCommand);

      this.navigator.show(this.form); break;
    case 2023:
    case 2019:
      this.busy = true;

      this.commands.stopCommand = AppController.ensureCommand(this.commands.stopCommand, Texts.get(359), 8, 0);

      this.commands.dismissCommand = AppController.ensureCommand(this.commands.dismissCommand, Texts.get(354), 2, 0);

      // 2019 and 2023 differ only in the title text, and the body text is formatted with the
      // entry's title.
      this.form = ChoiceGroupFactory.createForm(Texts.get(screenCode == 2019 ? 190 : 202), Texts.format(211, new String[] { this.entry.title }), this.commands, this.commands.stopCommand, this.commands.dismissCommand);

      this.navigator.show(this.form); break;
    case 2001:
      // A new setup starts here: searchEntries is cleared so screen 2005 reads from entries, both
      // title counters become -1, and entry.begin() runs before the preset list is loaded.
      this.searchEntries = null;
      this.step = -1; this.mode = -1; this.entry.begin();
      try
      {
        // A failed load is only printed; the list then shows just its two fixed items.
        loadRecords(1, 0);
      } catch (Exception e) {
        e.printStackTrace();
      }
      this.commands.backCommand = AppController.ensureCommand(this.commands.backCommand, Texts.get(351), 2, 0);

      // Type 3 is List.IMPLICIT in MIDP, so selecting a row reaches the command listener at once.
      this.list = new List(Texts.get(253), 3);
      this.list.append(Texts.get(271), null);
      // Preset records sit between a fixed first item and a fixed last item, so list row r shows
      // record r - 1.
      if (this.entries != null) {
        for (int i = 0; i < this.entries.length; i += 5) {
          this.list.append((String)this.entries[(i + 0)], null);
        }
      }
      this.list.append(Texts.get(275), null);
      this.list.addCommand(this.commands.backCommand);
      this.list.setCommandListener(this.commands);
      this.navigator.show(this.list);
      break;
    case 2002:
      // Screen 2002 fixes the counters at step 8 and mode 2 before title() formats them.
      this.step = 8;
      this.mode = 2;

      this.commands.backCommand = AppController.ensureCommand(this.commands.backCommand, Texts.get(351), 2, 0);

      this.commands.okCommand = AppController.ensureCommand(this.commands.okCommand, Texts.get(355), 4, 0);

      this.form = ChoiceGroupFactory.createForm(title(), Texts.get(294), this.commands, this.commands.okCommand, this.commands.backCommand);

      this.navigator.show(this.form);
      break;
    case 2003:
      try
      {
        // Names are read from the resource on the first visit only; later visits reuse them.
        loadRecords(2, 0);
      } catch (Exception e) {
        e.printStackTrace();
      }
      this.commands.backCommand = AppController.ensureCommand(this.commands.backCommand, Texts.get(351), 2, 0);

      this.list = new List(Texts.get(247), 3);
      if (this.names != null) {
        for (int i = 0; i < this.names.length; i++) {
          this.list.append(this.names[i], null);
        }
      }
      this.list.addCommand(this.commands.backCommand);
      this.list.setCommandListener(this.commands);
      this.navigator.show(this.list);
      break;
    case 2004:
      // params[0] selects the record section. Without params, the list shows whatever
      // searchEntries already holds, or nothing if it is null.
      if (params != null) {
        Integer posInAuto = (Integer)params[0];
        try {
          loadRecords(3, posInAuto.intValue());
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      this.commands.backCommand = AppController.ensureCommand(this.commands.backCommand, Texts.get(351), 2, 0);

      this.list = new List(Texts.get(254), 3);
      if (this.searchEntries != null) {
        for (int i = 0; i < this.searchEntries.length; i += 5) {
          this.list.append((String)this.searchEntries[(i + 0)], null);
        }
      }
      this.list.addCommand(this.commands.backCommand);
      this.list.setCommandListener(this.commands);
      this.navigator.show(this.list);
      break;
    case 2005:
      // params[0] is a record index. searchEntries is used when a section was loaded since the
      // last screen 2001, otherwise the first-section presets are; an index past the end leaves
      // entry as it is.
      if (params != null) {
        Integer posInAuto = (Integer)params[0];
        if (this.searchEntries != null)
          fillEntry(posInAuto.intValue(), this.searchEntries);
        else {
          fillEntry(posInAuto.intValue(), this.entries);
        }
      }

      this.commands.backCommand = AppController.ensureCommand(this.commands.backCommand, Texts.get(351), 2, 0);

      this.commands.okCommand = AppController.ensureCommand(this.commands.okCommand, Texts.get(355), 4, 0);

      // Form layout label 0, name 1, address 2 is what validate and commit for 2005 index.
      this.form = new Form(title());
      this.form.append(ChoiceGroupFactory.createLabel(null, Texts.get(293)));
      this.form.append(ChoiceGroupFactory.createTextField(Texts.get(335), this.entry.name, 100, 0));

      this.form.append(ChoiceGroupFactory.createTextField(Texts.get(334), this.entry.address, 128, 1));

      this.form.setItemStateListener(this);

      this.form.addCommand(this.commands.okCommand);
      this.form.addCommand(this.commands.backCommand);
      this.form.setCommandListener(this.commands);

      this.navigator.show(this.form);
      break;
    case 2006:
    case 2008:
    case 2604: {
      this.commands.backCommand = AppController.ensureCommand(this.commands.backCommand, Texts.get(351), 2, 0);

      this.commands.okCommand = AppController.ensureCommand(this.commands.okCommand, Texts.get(355), 4, 0);

      // Layout for 2006 is a label, then mode choice, server, login, password and confirmation;
      // 2604 omits the label. 2008 has only login and the password pair, and its login label is
      // formatted with entry.server.
      this.form = new Form(screenCode == 2604 ? Texts.get(198) : title());
      String login = this.entry.login; String server = this.entry.server;
      String text = (screenCode == 2006) || (screenCode == 2604) ? Texts.get(342) : Texts.format(343, new String[] { this.entry.server });

      if ((screenCode == 2006) || (screenCode == 2604)) {
        if (screenCode == 2006) {
          this.form.append(ChoiceGroupFactory.createLabel(null, Texts.get(310)));
        }

        this.choiceGroup = ChoiceGroupFactory.createChoice(Texts.get(117), new String[] { Texts
          .get(128), Texts.get(119) });

        if (this.entry.mode == 1) {
          this.choiceGroup.setSelectedIndex(1, true);
        }
        this.form.append(this.choiceGroup);

        // An empty but non-null server or login is replaced by a generated suggestion for display
        // only; entry itself is not changed until commit.
        if ((this.entry.server != null) && (this.entry.server.length() == 0)) {
          server = this.entry.generateUser();
        }

        this.textField = ChoiceGroupFactory.createTextField(Texts.get(348), server, 100, 1);

        this.form.append(this.textField);
      }

      if ((this.entry.login != null) && (this.entry.login.length() == 0)) {
        login = this.entry.generateLogin();
      }

      this.textField = ChoiceGroupFactory.createTextField(text, login, 100, 524288);

      this.textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
      this.form.append(this.textField);

      // Both password fields start with entry.password, so an untouched pair matches in validate.
      this.form.append(ChoiceGroupFactory.createTextField(Texts.get(345), this.entry.password, 100, 65536));

      this.form.append(ChoiceGroupFactory.createTextField(Texts.get(347), this.entry.password, 100, 65536));

      this.form.setItemStateListener(this);

      this.form.addCommand(this.commands.okCommand);
      this.form.addCommand(this.commands.backCommand);
      this.form.setCommandListener(this.commands);

      this.navigator.show(this.form);
      break;
    }
    case 2607:
    case 2013: {
      this.commands.backCommand = AppController.ensureCommand(this.commands.backCommand, Texts.get(351), 2, 0);

      this.commands.okCommand = AppController.ensureCommand(this.commands.okCommand, Texts.get(355), 4, 0);

      // Layout is label 0, note checkbox 1, note 2, sync choice 3, then a secure checkbox at 4
      // when extended, with the port field last; commit and itemStateChanged rely on these
      // positions.
      this.form = new Form(Texts.get(screenCode == 2013 ? 206 : 205));
      this.textField = ChoiceGroupFactory.createTextField(Texts.get(346), this.entry.label, 128, 1);

      this.textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
      this.form.append(this.textField);

      this.choiceGroup = ChoiceGroupFactory.createMultiChoice(null, new String[] { Texts.get(120) });
      boolean[] flags = new boolean[1];
      // The note box starts ticked when a note exists.
      flags[0] = (this.entry.note.length() > 0);
      this.choiceGroup.setSelectedFlags(flags);
      this.form.append(this.choiceGroup);

      this.textField = ChoiceGroupFactory.createTextField(null, this.entry.note, 200, 0);

      this.form.append(this.textField);

      this.choiceGroup = ChoiceGroupFactory.createChoice(Texts.get(116), new String[] { Texts.get(125), Texts
        .get(109), Texts.get(113), Texts.get(110), Texts
        .get(127), Texts.get(122) });

      // Maps the stored sync code to an option position. A code outside the table leaves the
      // choice as ChoiceGroupFactory created it.
      switch (this.entry.sync) {
      case 0:
        this.choiceGroup.setSelectedIndex(0, true);
        break;
      case 1:
        this.choiceGroup.setSelectedIndex(1, true);
        break;
      case 16:
        this.choiceGroup.setSelectedIndex(2, true);
        break;
      case 15:
        this.choiceGroup.setSelectedIndex(3, true);
        break;
      case 11:
        this.choiceGroup.setSelectedIndex(4, true);
        break;
      case 10:
        this.choiceGroup.setSelectedIndex(5, true);
        break;
      }

      this.form.append(this.choiceGroup);

      if (DataStore.isExtended()) {
        this.choiceGroup = ChoiceGroupFactory.createMultiChoice(null, new String[] { Texts.get(131) });
        this.choiceGroup.setSelectedFlags(new boolean[] { this.entry.altSecure });
        this.form.append(this.choiceGroup);
      }

      this.form.append(ChoiceGroupFactory.createTextField(Texts.get(349), String.valueOf(this.entry.altPort), 5, 2));

      this.form.setItemStateListener(this);

      this.form.addCommand(this.commands.okCommand);
      this.form.addCommand(this.commands.backCommand);
      this.form.setCommandListener(this.commands);

      this.navigator.show(this.form);
      break;
    }
    case 2024:
    case 2022:
    case 2014: {
      this.commands.saveCommand = AppController.ensureCommand(this.commands.saveCommand, Texts.get(142), 4, 0);

      this.commands.cancelCommand = AppController.ensureCommand(this.commands.cancelCommand, Texts.get(352), 2, 0);

      // -1 means no row was picked, so the row after recordCount is used.
      if (this.selectedRow == -1)
        this.selectedRow = (this.store.recordCount + 1);
      // The title field always starts from entry.defaultTitle(); 2014 differs from 2022/2024 only
      // in the form title and the label under the field.
      String defaultTitle = this.entry.defaultTitle();

      String formTitle = Texts.get(193);

      String label = Texts.get(332);

      if ((screenCode == 2022) || (screenCode == 2024)) {
        formTitle = Texts.get(194);
      }
      this.form = new Form(formTitle);
      this.form.append(ChoiceGroupFactory.createTextField(label, defaultTitle, 20, 0));

      if (screenCode == 2014)
        this.form.append(ChoiceGroupFactory.createLabel(null, Texts.get(325)));
      else {
        this.form.append(ChoiceGroupFactory.createLabel(null, Texts.get(326)));
      }

      this.form.addCommand(this.commands.saveCommand);
      this.form.addCommand(this.commands.cancelCommand);

      this.form.setCommandListener(this.commands);

      this.navigator.show(this.form);
      break;
    }
    case 2020:
    case 2021: {
      this.commands.backCommand = AppController.ensureCommand(this.commands.backCommand, Texts.get(351), 2, 0);

      this.commands.okCommand = AppController.ensureCommand(this.commands.okCommand, Texts.get(355), 4, 0);

      this.form = new Form(Texts.get(194));

      // Each block is appended only when its Account test holds; validate and commit repeat the
      // same tests to find positions.
      if (this.entry.hasTitleField()) {
        this.form.append(ChoiceGroupFactory.createTextField(Texts.get(334), this.entry.address, 128, 1));
      }

      if (this.entry.hasCredentials()) {
        this.textField = ChoiceGroupFactory.createTextField(Texts.get(342), this.entry.login, 100, 524288);

        this.textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        this.form.append(this.textField);

        this.form.append(ChoiceGroupFactory.createTextField(Texts.get(345), this.entry.password, 100, 65536));

        this.form.append(ChoiceGroupFactory.createTextField(Texts.get(347), this.entry.password, 100, 65536));
      }

      if (this.entry.hasSecret()) {
        this.choiceGroup = ChoiceGroupFactory.createChoice(Texts.get(118), new String[] { Texts
          .get(133), Texts.get(124), Texts
          .get(132) });

        // The remote choice starts at index 0 with empty fields, whatever the entry holds.
        this.choiceGroup.setSelectedIndex(0, true);
        this.form.append(this.choiceGroup);

        this.textField = ChoiceGroupFactory.createTextField(Texts.get(344), "", 100, 524288);

        this.textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        this.form.append(this.textField);

        this.textField = ChoiceGroupFactory.createTextField(Texts.get(345), "", 100, 65536);

        this.form.append(this.textField);

        this.textField = ChoiceGroupFactory.createTextField(Texts.get(347), "", 100, 65536);

        this.form.append(this.textField);
      }

      this.form.setItemStateListener(this);

      this.form.addCommand(this.commands.okCommand);
      this.form.addCommand(this.commands.backCommand);
      this.form.setCommandListener(this.commands);

      // The form is passed to navigator.show together with a 3000 ms alert.
      Alert alert = ChoiceGroupFactory.createAutoAlert(Texts.get(288), 3000);

      this.navigator.show(alert, this.form);
      break;
    }
    case 2603:
      this.commands.backCommand = AppController.ensureCommand(this.commands.backCommand, Texts.get(351), 2, 0);

      this.commands.okCommand = AppController.ensureCommand(this.commands.okCommand, Texts.get(355), 4, 0);

      // Layout title 0, name 1, address 2 matches validate and commit for 2603.
      this.form = new Form(Texts.get(203));
      this.form.append(ChoiceGroupFactory.createTextField(Texts.get(333), this.entry.title, 20, 0));

      this.form.append(ChoiceGroupFactory.createTextField(Texts.get(336), this.entry.name, 100, 0));

      this.form.append(ChoiceGroupFactory.createTextField(Texts.get(334), this.entry.address, 128, 1));

      this.form.setItemStateListener(this);

      this.form.addCommand(this.commands.okCommand);
      this.form.addCommand(this.commands.backCommand);
      this.form.setCommandListener(this.commands);

      this.navigator.show(this.form);
      break;
    case 2010:
    case 2012: {
      this.commands.stopCommand = AppController.ensureCommand(this.commands.stopCommand, Texts.get(359), 8, 0);

      this.commands.dismissCommand = AppController.ensureCommand(this.commands.dismissCommand, Texts.get(354), 2, 0);

      // 2010 and 2012 differ only in their body text; the form title comes from title().
      String formTitle = Texts.get(screenCode == 2010 ? 309 : 320);

      this.form = ChoiceGroupFactory.createForm(title(), formTitle, this.commands, this.commands.stopCommand, this.commands.dismissCommand);

      this.navigator.show(this.form);
      break;
    }
    case 2009:
    case 2605:
    case 2007: {
      this.commands.backCommand = AppController.ensureCommand(this.commands.backCommand, Texts.get(351), 2, 0);

      this.commands.okCommand = AppController.ensureCommand(this.commands.okCommand, Texts.get(355), 4, 0);

      this.form = new Form(screenCode == 2605 ? Texts.get(207) : title());

      String remoteLogin = this.entry.remoteLogin;

      String server = this.entry.outgoingServer;
      String text = Texts.format(234, new String[] { this.entry.outgoingServer });
      // For 2007 and 2605, an outgoing server field comes before the choice and the choice label
      // is text 118. For 2009, the label is text 234 formatted with outgoingServer.
      boolean hasNoBoxRefs = (screenCode == 2007) || (screenCode == 2605);

      if (hasNoBoxRefs) {
        if (screenCode == 2007) {
          this.form.append(ChoiceGroupFactory.createLabel(null, Texts.get(321)));
        }

        if ((this.entry.outgoingServer != null) && (this.entry.outgoingServer.length() == 0)) {
          server = this.entry.generateUser();
        }
        this.form.append(ChoiceGroupFactory.createTextField(Texts.get(348), server, 100, 1));
        text = Texts.get(118);
      }

      this.choiceGroup = ChoiceGroupFactory.createChoice(text, new String[] { Texts
        .get(133), Texts.get(124), Texts
        .get(132) });

      // index becomes 1 when separate credentials are in use and must be shown.
      int index = 0;
      // Trace: on 2605, sync 0 with both remote strings empty selects option 1. Otherwise an empty
      // remote login selects 0, and a remote login or password that differs from the main pair
      // selects 2 and fills the fields. Equal pairs select 0.
      if ((this.entry.sync == 0) && (this.entry.remoteLogin.length() == 0) && (this.entry.remotePassword.length() == 0) && (screenCode == 2605))
      {
        this.choiceGroup.setSelectedIndex(1, true);
      } else if (this.entry.remoteLogin.length() == 0) {
        this.choiceGroup.setSelectedIndex(0, true);
      } else if ((!this.entry.remoteLogin.equals(this.entry.login)) || (!this.entry.remotePassword.equals(this.entry.password)))
      {
        index = 1;
        this.choiceGroup.setSelectedIndex(2, true);
      } else {
        this.choiceGroup.setSelectedIndex(0, true);
      }

      this.form.append(this.choiceGroup);

      if ((this.entry.remoteLogin != null) && (this.entry.remoteLogin.length() == 0)) {
        remoteLogin = this.entry.generateLogin();
      }

      // The fields are prefilled only when option 2 was selected above; otherwise they start
      // empty.
      this.textField = ChoiceGroupFactory.createTextField(Texts.get(344), index != 0 ? remoteLogin : "", 100, 524288);

      this.textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
      this.form.append(this.textField);

      this.textField = ChoiceGroupFactory.createTextField(Texts.get(345), index != 0 ? this.entry.remotePassword : "", 100, 65536);

      this.form.append(this.textField);

      this.textField = ChoiceGroupFactory.createTextField(Texts.get(347), index != 0 ? this.entry.remotePassword : "", 100, 65536);

      this.form.append(this.textField);

      this.form.setItemStateListener(this);

      this.form.addCommand(this.commands.okCommand);
      this.form.addCommand(this.commands.backCommand);
      this.form.setCommandListener(this.commands);

      this.navigator.show(this.form);
      break;
    }
    case 2011:
    case 2606: {
      this.commands.backCommand = AppController.ensureCommand(this.commands.backCommand, Texts.get(351), 2, 0);

      this.commands.okCommand = AppController.ensureCommand(this.commands.okCommand, Texts.get(355), 4, 0);

      this.form = new Form(Texts.get(screenCode == 2011 ? 197 : 196));
      this.choiceGroup = null; boolean[] flags;

      // Mode 1 offers four boxes and six sync choices, while other modes offer two boxes and seven
      // choices, the last mapping to 13; commit reads them in the same order.
      if (this.entry.mode == 1) {
        flags = new boolean[] { this.entry.flagB, this.entry.flagF, this.entry.flagE, this.entry.flagC };

        this.choiceGroup = ChoiceGroupFactory.createMultiChoice(Texts.get(115), new String[] { Texts
          .get(126), Texts
          .get(121), Texts
          .get(129), Texts.get(112) });
      }
      else
      {
        this.choiceGroup = ChoiceGroupFactory.createMultiChoice(Texts.get(115), new String[] { Texts
          .get(121), Texts
          .get(112) });
        flags = new boolean[] { this.entry.flagF, this.entry.flagC };
      }

      this.choiceGroup.setSelectedFlags(flags);
      this.form.append(this.choiceGroup);

      // Gauge maxima come from DataStore.maxValue1 and maxValue2, with limitIn and limitOut as
      // starting values. itemStateChanged keeps both gauges at or above their floors while
      // editing.
      this.gauge = new Gauge(Texts.get(229), true, DataStore.maxValue1(), this.entry.limitIn);
      this.form.append(this.gauge);
      this.gauge = new Gauge(Texts.get(213), true, DataStore.maxValue2(), this.entry.limitOut);
      this.form.append(this.gauge);

      if (this.entry.mode == 1) {
        this.choiceGroup = ChoiceGroupFactory.createChoice(Texts.get(116), new String[] { Texts
          .get(125), Texts
          .get(109), Texts
          .get(113), Texts
          .get(110), Texts
          .get(127), Texts.get(122) });

        switch (this.entry.choiceCode) {
        case 0:
          this.choiceGroup.setSelectedIndex(0, true);
          break;
        case 1:
          this.choiceGroup.setSelectedIndex(1, true);
          break;
        case 16:
          this.choiceGroup.setSelectedIndex(2, true);
          break;
        case 15:
          this.choiceGroup.setSelectedIndex(3, true);
          break;
        case 11:
          this.choiceGroup.setSelectedIndex(4, true);
          break;
        case 10:
          this.choiceGroup.setSelectedIndex(5, true);
          break;
        }
      } else {
        this.choiceGroup = ChoiceGroupFactory.createChoice(Texts.get(116), new String[] { Texts
          .get(125), Texts
          .get(109), Texts
          .get(113), Texts
          .get(110), Texts
          .get(127), Texts
          .get(122), Texts.get(108) });

        switch (this.entry.choiceCode) {
        case 0:
          this.choiceGroup.setSelectedIndex(0, true);
          break;
        case 1:
          this.choiceGroup.setSelectedIndex(1, true);
          break;
        case 16:
          this.choiceGroup.setSelectedIndex(2, true);
          break;
        case 15:
          this.choiceGroup.setSelectedIndex(3, true);
          break;
        case 11:
          this.choiceGroup.setSelectedIndex(4, true);
          break;
        case 10:
          this.choiceGroup.setSelectedIndex(5, true);
          break;
        case 13:
          this.choiceGroup.setSelectedIndex(6, true);
          break;
        }
      }

      this.form.append(this.choiceGroup);

      // The secure box is at position 4 only when the store is extended; the port field is always
      // last.
      if (DataStore.isExtended()) {
        this.choiceGroup = ChoiceGroupFactory.createMultiChoice(null, new String[] { Texts.get(131) });

        this.choiceGroup.setSelectedFlags(new boolean[] { this.entry.secure });
        this.form.append(this.choiceGroup);
      }

      this.form.append(ChoiceGroupFactory.createTextField(Texts.get(349), String.valueOf(this.entry.port), 5, 2));
      this.form.setItemStateListener(this);

      this.form.addCommand(this.commands.okCommand);
      this.form.addCommand(this.commands.backCommand);
      this.form.setCommandListener(this.commands);

      this.navigator.show(this.form);
      break;
    }
    case 2027:
      // params must hold an Integer row. It is stored in selectedRow and picks the title from
      // store.getTitles() for the confirmation alert.
      this.selectedRow = ((Integer)params[0]);
      this.commands.cancelCommand = AppController.ensureCommand(this.commands.cancelCommand, Texts.get(352), 2, 0);

      this.commands.okCommand = AppController.ensureCommand(this.commands.okCommand, Texts.get(355), 4, 0);

      this.alert = ChoiceGroupFactory.createAlert(Texts.format(1, new String[] { this.store.getTitles()[this.selectedRow] }), this.commands, this.commands.okCommand, this.commands.cancelCommand);

      this.navigator.show(this.alert);
      break;
    case 2025:
      this.commands.cancelCommand = AppController.ensureCommand(this.commands.cancelCommand, Texts.get(352), 2, 0);

      this.commands.okCommand = AppController.ensureCommand(this.commands.okCommand, Texts.get(355), 4, 0);

      this.alert = ChoiceGroupFactory.createAlert(Texts.get(31), this.commands, this.commands.okCommand, this.commands.cancelCommand);

      this.navigator.show(this.alert);
      break;
    case 2608:
    case 2609:
    case 2610:
    case 2611:
    case 2612: {
      // Follows the same store sequence as save, but the entry also becomes app.account, and the
      // 1500 ms alert is queued through app.enqueue with code 4 instead of being shown directly.
      // On failure the trace is printed and true is still returned, with no alert.
      this.entry.end();
      try {
        if (this.entry.id == -1)
          this.entry.id = DataStore.nextKey();
        if (this.entry.timestamp == -1L)
          this.entry.timestamp = DataStore.nextLongKey();
        if (this.entry.position == -1)
          this.entry.position = this.store.nextSequence();
        this.entry.update(1, this.entry.describe());
        int ix = this.store.indexOf(this.entry.id); this.store.replace(ix, this.entry);
        this.store.persist(this.entry);
        this.store.flush(false, false);
        this.app.account = this.entry;
      } catch (Exception e) {
        e.printStackTrace();
        return true;
      }
      // 2608 uses text 45, and 2609 to 2612 pick texts 28, 60, 27 and 59 in that order.
      String desc = Texts.get(45);
      if (screenCode == 2609)
        desc = Texts.get(28);
      else if (screenCode == 2610)
        desc = Texts.get(60);
      else if (screenCode == 2611)
        desc = Texts.get(27);
      else if (screenCode == 2612) {
        desc = Texts.get(59);
      }
      Alert timedAlert = ChoiceGroupFactory.createTimedAlert(desc, 1500);
      this.app.enqueue(4, new Object[] { timedAlert });
      result = true;
      break;
    }
    }

    return result;
  }
}
