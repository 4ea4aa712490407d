/*
 * Runs a multi-step mail account setup and edit flow on MIDP screens. handleCommand builds the
 * List, Form or Alert for a command number and shows it through the Navigator. validateForm checks
 * the fields of that same form, and saveForm copies them into the shared Account. All three depend
 * on one fixed item order per command, so an item added or moved in handleCommand must be matched
 * at the same index in the other two. Preset server entries are read lazily from the bundled
 * /wiz.xx resource into cached arrays, and saving assigns missing ids, writes the account into
 * MailSettings and reports the outcome with an alert.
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

import com.nokia.mid.appl.emcl4.Alerts;
import com.nokia.mid.appl.emcl4.CommandDispatcher;
import com.nokia.mid.appl.emcl4.CommandDispatcher2;
import com.nokia.mid.appl.emcl4.Messages;
import com.nokia.mid.appl.emcl4.Navigator;
import com.nokia.mid.appl.emcl4.data.Account;
import com.nokia.mid.appl.emcl4.data.MailSettings;

/**
 * Registers itself as item listener on the forms it builds, so it can clamp gauges and swap
 * default port numbers while the user edits; commands and navigation go through the dispatcher
 * objects taken from the app.
 */
public final class ScreenController implements ItemStateListener {
   /**
    * These four references are copied from the dispatcher once in the constructor; commands is
    * installed as the CommandListener of every screen built here, so command presses leave this
    * class and come back as command numbers.
    */
   private CommandDispatcher app;
   private CommandDispatcher2 commands;
   private MailSettings store;
   private Navigator navigator;
   /**
    * The screen most recently built by handleCommand. validateForm, saveForm, getFocusedItem and
    * itemStateChanged all read items from it by position, so they assume it is still the form that
    * belongs to the command number they are given.
    */
   private Form form;
   private Alert alert;
   private List list;
   /**
    * Scratch references that each hold only the latest item of their kind; methods reassign them
    * freely, so no value here survives from one call to the next in any dependable way.
    */
   private TextField textField;
   private ChoiceGroup choiceGroup;
   private Gauge gauge;
   /**
    * Set by validateForm just before each check, so when a check throws, this still points at the
    * field that failed and getFocusedItem returns it.
    */
   private int focusIndex;
   /**
    * Page position shown in form titles through buildTitle; case 2001 sets both to -1 and case
    * 2002 sets them to 2 of 8.
    */
   private int pageCount = 0;
   private int pageIndex = 0;
   public Account account;
   /**
    * Slot in the store where saveRecord writes the account; -1 means none chosen yet, and
    * handleCommand fills it from data[0] in case 2027 or with accountCount + 1 in the naming
    * screen.
    */
   public int recordIndex;
   /**
    * Only non-null while loadEntries is running; it is set back to null once the stream is closed.
    */
   private DataInputStream input = null;
   /**
    * Presets from the resource's first section, five slots per preset and parsed only once per
    * controller; later mode-1 loads keep the cached array.
    */
   private Object[] entries = null;
   /**
    * Names read from the resource's second section, loaded on the first mode-2 load and never
    * replaced afterwards.
    */
   private String[] names = null;
   /**
    * Presets of one chosen later section; replaced on every mode-3 load, cleared by case 2001, and
    * preferred over entries when case 2005 copies a preset into the account.
    */
   private Object[] extraEntries = null;
   /**
    * Set to true by cases 2018, 2019 and 2023 and never reset inside this class.
    */
   public boolean pendingRefresh;

   /**
    * The account is edited in place rather than copied, so every change saveForm makes is visible
    * to whoever handed it in, even when the save is never confirmed.
    */
   public ScreenController(Account account, CommandDispatcher app) {
      this.app = app;
      this.store = this.app.store;
      this.commands = this.app.commands;
      this.navigator = this.app.display;
      this.account = account;
      // -1 tells the naming screen and saveRecord that no store slot has been picked for this
      // account yet.
      this.recordIndex = -1;
      this.pendingRefresh = false;
   }

   /**
    * Takes both values as given with no range check; the title only changes the next time a form
    * is built with buildTitle.
    */
   public final void setPage(int pageIndex, int pageCount) {
      this.pageIndex = pageIndex;
      this.pageCount = pageCount;
   }

   /**
    * Only moves the counter; nothing here compares it with pageCount, and the visible title is not
    * updated until a new form is built.
    */
   public final void nextPage() {
      ++this.pageIndex;
   }

   public final void previousPage() {
      --this.pageIndex;
   }

   /**
    * Formats text 207 with the page position as two string parameters; for example setPage(3, 8)
    * yields the parameters "3" and "8", while right after case 2001 both are "-1".
    */
   private String buildTitle() {
      String[] params = new String[]{String.valueOf(this.pageIndex), String.valueOf(this.pageCount)};
      return Messages.getText(207, params);
   }

   /**
    * Reads /wiz.xx as a header of four bytes and one byte, followed by sections that each start
    * with an int length. Mode 1 parses the first section into entries, mode 2 the second into
    * names, and mode 3 the section at position count + 3 into extraEntries. Each section body
    * holds a short count and its records. An IOException leaves the method before the close block,
    * and every caller catches it and prints the trace.
    */
   private void loadEntries(int mode, int count) throws IOException {
      // The resource is reopened on every call, so each mode parses forward from the start of the
      // file.
      this.input = new DataInputStream(this.getClass().getResourceAsStream("/wiz.xx"));
      // The four header bytes and the following byte are read and thrown away; only the sections
      // after them are used.
      byte[] magic = new byte[4];
      this.input.read(magic);
      this.input.readByte();
      int skip;
      // skip the length-prefixed sections that precede the requested one
      if(mode == 3) {
         // skip may move past fewer bytes than asked, so the remaining length is reduced by the
         // amount actually skipped and the call repeats; for a length of 300 where the first skip
         // returns 256, a second skip of 44 follows.
         for(skip = this.input.readInt(); skip > 0; skip = (int)((long)skip - this.input.skip((long)skip))) {
            ;
         }

         // Mode 3 skips the first two sections, then count further ones; with count 2 it passes
         // sections three and four and reads the fifth.
         for(skip = this.input.readInt(); skip > 0; skip = (int)((long)skip - this.input.skip((long)skip))) {
            ;
         }

         for(int i = 0; i < count; ++i) {
            for(skip = this.input.readInt(); skip > 0; skip = (int)((long)skip - this.input.skip((long)skip))) {
               ;
            }
         }
      } else if(mode == 2 && this.names == null) {
         // Mode 2 only needs to pass the first section, and only when the names still have to be
         // parsed; once they are cached nothing past the header is read.
         for(skip = this.input.readInt(); skip > 0; skip = (int)((long)skip - this.input.skip((long)skip))) {
            ;
         }
      }

      switch(mode) {
      case 1:
      case 3:
         // The section length is read and ignored here, because the parser reads the body directly
         // instead of skipping it.
         this.input.readInt();
         // Mode 1 still reads the count when entries are cached, but alreadyLoaded then keeps the
         // loop below from parsing, so the presets are parsed only once.
         short entryCount = this.input.readShort();
         Object[] target = null;
         boolean alreadyLoaded = false;
         if(mode == 1) {
            if(this.entries != null) {
               alreadyLoaded = true;
            } else {
               this.entries = new Object[entryCount * 5];
               target = this.entries;
            }
         } else if(mode == 3) {
            // Mode 3 always builds a fresh array, discarding any presets loaded earlier from
            // another section.
            this.extraEntries = new Object[entryCount * 5];
            target = this.extraEntries;
         }

         // each entry takes five slots: four strings and a protocol byte
         for(int i = 0; !alreadyLoaded && i < target.length; i += 5) {
            // Slot 0 is the text shown in the preset lists; selectEntry copies slots 1 to 3 and
            // the protocol from slot 4.
            target[i + 0] = this.input.readUTF();
            target[i + 1] = this.input.readUTF();
            target[i + 2] = this.input.readUTF();
            target[i + 3] = this.input.readUTF();
            target[i + 4] = new Integer(this.input.readByte());
         }
         break;
      case 2:
         // Names are parsed at most once; later mode-2 calls leave the cached array untouched.
         if(this.names == null) {
            this.input.readInt();
            this.names = new String[this.input.readShort()];

            for(int i = 0; i < this.names.length; ++i) {
               this.names[i] = this.input.readUTF();
            }
         }
      }

      // A failure while closing is ignored, because everything needed has already been read; input
      // is cleared in every case.
      try {
         this.input.close();
      } catch (Exception e) {
         ;
      } finally {
         this.input = null;
      }

   }

   /**
    * Scales the list index to the first of its five slots; index 2 becomes slot 10, which passes
    * the bound only when the array holds at least 15 slots, that is three presets. Out-of-range
    * indexes leave the account unchanged.
    */
   private void selectEntry(int index, Object[] source) {
      index *= 5;
      if(index <= source.length - 5) {
         // Source 2 is recorded for the account, the email becomes "@" followed by slot 1, and
         // markModified is called so the change is saved later.
         this.account.configSource = 2;
         this.account.email = "@" + (String)source[index + 1];
         this.account.sendHost = (String)source[index + 3];
         this.account.host = (String)source[index + 2];
         this.account.protocol = ((Integer)source[index + 4]).intValue();
         this.account.markModified();
      }
   }

   /**
    * Assigns id, uid and type only where they are still -1, then stores the account at recordIndex
    * and saves. A failure shows an error alert instead of the confirmation with the account name.
    */
   public final void saveRecord() {
      // The account is marked modified before the try block, so it stays marked even when the save
      // below fails.
      this.account.markModified();

      try {
         // Each identifier is filled only while it still holds -1, so saving an existing account
         // again keeps its id, uid and type.
         if(this.account.id == -1) {
            this.account.id = MailSettings.nextSessionId();
         }

         if(this.account.uid == -1L) {
            this.account.uid = MailSettings.nextUid();
         }

         if(this.account.type == -1) {
            this.account.type = this.store.nextFreeType();
         }

         // Field 1 is refreshed from the current title before the store sees the account, so any
         // change to the name made on this screen reaches the stored copy.
         this.account.setField(1, this.account.getTitle());
         // The account goes into slot recordIndex, then into the entry table, and the store is
         // saved last, so save persists both updates.
         this.store.setAccount(this.recordIndex, this.account);
         this.store.putEntry(this.account);
         this.store.save(false);
      } catch (Exception e) {
         e.printStackTrace();
         this.navigator.showAlert(Alerts.createError(e.toString(), -2));
         return;
      }

      this.navigator.showAlert(Alerts.createMessageAlert(Messages.getText(2, new String[]{this.account.name}), 1500));
   }

   /**
    * Meant for use after validateForm throws, when focusIndex names the field that failed the
    * check.
    */
   public final Item getFocusedItem() {
      return this.form.get(this.focusIndex);
   }

   /**
    * Synchronized so that two item events for the same controller are handled one after the other.
    * It finds the changed item's position in the current form and applies rules chosen by the
    * dispatcher's state.
    */
   public final synchronized void itemStateChanged(Item item) {
      // The listener is detached while this method changes gauge values and port text, and it is
      // attached again at the end.
      this.form.setItemStateListener((ItemStateListener)null);
      if(this.form != null) {
         int index = -1;
         int size = this.form.size();

         // The item is found by identity; if it is not in the form, index stays -1 and no rule
         // below applies.
         for(int i = 0; i < size && index == -1; ++i) {
            if(this.form.get(i) == item) {
               index = i;
            }
         }

         // States 2011 and 2606 match the incoming-settings form and states 2013 and 2607 the
         // sending form that handleCommand builds; any other state changes nothing.
         int state = this.app.state;
         if(state != 2013 && state != 2607) {
            if(state == 2011 || state == 2606) {
               // Item 1 and item 2 are the two gauges; a value below the allowed minimum is raised
               // to it, so with a minimum of 5 a value of 2 becomes 5.
               if(index == 1) {
                  this.gauge = (Gauge)this.form.get(index);
                  if(this.gauge.getValue() < MailSettings.getMinMailsPerSession()) {
                     this.gauge.setValue(MailSettings.getMinMailsPerSession());
                  }
               } else if(index == 2) {
                  this.gauge = (Gauge)this.form.get(index);
                  if(this.gauge.getValue() < MailSettings.getMinMessageSizeKb()) {
                     this.gauge.setValue(MailSettings.getMinMessageSizeKb());
                  }
               } else if(index == 4 && MailSettings.isSslAllowed()) {
                  boolean[] flags = new boolean[1];
                  this.choiceGroup = (ChoiceGroup)item;
                  this.choiceGroup.getSelectedFlags(flags);
                  boolean ssl = flags[0];
                  TextField portField = (TextField)this.form.get(5);
                  String port = portField.getString();
                  // swap between the plain and the SSL default port
                  if(ssl) {
                     // Only a port still at the other mode's default, or an empty one, is
                     // replaced; with protocol 0 and "110", ticking SSL gives "995", while a typed
                     // "2110" is left alone.
                     if(this.account.protocol == 0 && (port.equals(String.valueOf(110)) || port.length() <= 0)) {
                        portField.setString(String.valueOf(995));
                     } else if(this.account.protocol == 1 && (port.equals(String.valueOf(143)) || port.length() <= 0)) {
                        portField.setString(String.valueOf(993));
                     }
                  } else if(this.account.protocol == 0 && (port.equals(String.valueOf(995)) || port.length() <= 0)) {
                     portField.setString(String.valueOf(110));
                  } else if(this.account.protocol == 1 && (port.equals(String.valueOf(993)) || port.length() <= 0)) {
                     portField.setString(String.valueOf(143));
                  }
               }
            }
         } else if(index == 4 && MailSettings.isSslAllowed()) {
            boolean[] flags = new boolean[1];
            this.choiceGroup = (ChoiceGroup)item;
            this.choiceGroup.getSelectedFlags(flags);
            this.textField = (TextField)this.form.get(5);
            String port = this.textField.getString();
            if(flags[0] && (port.equals(String.valueOf(25)) || port.length() <= 0)) {
               this.textField.setString(String.valueOf(465));
            } else if(!flags[0] && (port.equals(String.valueOf(465)) || port.length() <= 0)) {
               this.textField.setString(String.valueOf(25));
            }
         }
      }

      // The listener is attached again on every path, including when no rule matched.
      this.form.setItemStateListener(this);
   }

   /**
    * Checks the current form for the given command and throws IllegalArgumentException carrying a
    * localized message at the first field that fails. Some failures also restore a field or clear
    * both password fields, and commands with no case pass silently.
    */
   public final void validateForm(int command) throws IllegalArgumentException {
      switch(command) {
      // In this form item 0 is a label, 1 the display name and 2 the email; an empty email is
      // refilled from the account before the throw.
      case 2005: {
         this.focusIndex = 2;
         TextField field = (TextField)this.form.get(2);
         if(field.getString().length() == 0) {
            field.setString(this.account.email);
            throw new IllegalArgumentException(Messages.getText(20));
         }
         break;
      }
      // The start index is where the host field sits: 2 after the choice in the 2006 form, which
      // also has a leading label, 1 in the 2604 form, and 0 in the 2008 form, which has no host or
      // choice, so the user field comes first.
      case 2006:
      case 2008:
      case 2604: {
         int index;
         if(command == 2006) {
            index = 2;
         } else if(command == 2604) {
            index = 1;
         } else {
            index = 0;
         }

         if(command != 2008) {
            this.focusIndex = index;
            TextField hostField = (TextField)this.form.get(index++);
            if(hostField.getString().length() == 0) {
               throw new IllegalArgumentException(Messages.getText(22));
            }
         }

         // index has already moved past the host field, so user, password and confirmation are
         // read from consecutive positions.
         this.focusIndex = index;
         TextField userField = (TextField)this.form.get(index++);
         if(userField.getString().length() == 0) {
            throw new IllegalArgumentException(Messages.getText(23));
         }

         this.focusIndex = index;
         TextField passwordField = (TextField)this.form.get(index++);
         String password = passwordField.getString();
         TextField confirmField = (TextField)this.form.get(index);
         // A mismatch or an empty password clears both fields, so the user has to type the pair
         // again.
         if(!password.equals(confirmField.getString()) || password.length() == 0) {
            confirmField.setString("");
            passwordField.setString("");
            throw new IllegalArgumentException(Messages.getText(60));
         }
         break;
      }
      // index is the host field: 1 in the 2007 form, which starts with a label, and 0 in the 2605
      // form; the 2009 form has no host, so its choice group comes first.
      case 2007:
      case 2009:
      case 2605: {
         int index;
         if(2007 == command) {
            index = 1;
         } else {
            index = 0;
         }

         if(command != 2009) {
            this.focusIndex = index;
            TextField hostField = (TextField)this.form.get(index++);
            if(hostField.getString().length() == 0) {
               throw new IllegalArgumentException(Messages.getText(22));
            }
         }

         this.choiceGroup = (ChoiceGroup)this.form.get(index++);
         // only the "own credentials" choice needs the extra fields
         if(this.choiceGroup.getSelectedIndex() == 2) {
            this.focusIndex = index;
            TextField userField = (TextField)this.form.get(index++);
            if(userField.getString().length() == 0) {
               throw new IllegalArgumentException(Messages.getText(23));
            }

            this.focusIndex = index;
            TextField passwordField = (TextField)this.form.get(index++);
            String password = passwordField.getString();
            TextField confirmField = (TextField)this.form.get(index);
            if(!password.equals(confirmField.getString()) || password.length() == 0) {
               confirmField.setString("");
               passwordField.setString("");
               throw new IllegalArgumentException(Messages.getText(60));
            }
         }
         break;
      }
      // An empty name is not an error here: the default name is filled in and the method returns
      // without throwing, unlike case 2603.
      case 2014:
      case 2022:
      case 2024: {
         this.focusIndex = 0;
         TextField field = (TextField)this.form.get(0);
         if(field.getString().length() == 0) {
            field.setString(this.account.defaultName());
            return;
         }
         break;
      }
      case 2020:
      case 2021: {
         // Each section exists only when the account asks for it, so index advances once per item
         // appended and the positions match the form built in case 2020.
         int index = 0;
         if(this.account.hasEmailSection()) {
            this.focusIndex = 0;
            ++index;
            TextField emailField = (TextField)this.form.get(0);
            if(emailField.getString().length() == 0) {
               emailField.setString(this.account.email);
               throw new IllegalArgumentException(Messages.getText(20));
            }
         }

         if(this.account.hasIncomingSection()) {
            this.focusIndex = index;
            TextField userField = (TextField)this.form.get(index++);
            if(userField.getString().length() == 0) {
               throw new IllegalArgumentException(Messages.getText(23));
            }

            this.focusIndex = index;
            TextField passwordField = (TextField)this.form.get(index++);
            String password = passwordField.getString();
            TextField confirmField = (TextField)this.form.get(index++);
            if(!password.equals(confirmField.getString()) || password.length() == 0) {
               confirmField.setString("");
               passwordField.setString("");
               throw new IllegalArgumentException(Messages.getText(60));
            }
         }

         // The send section starts with the choice group; the three fields after it are checked
         // only when choice 2 is selected.
         if(this.account.hasSendSection()) {
            this.choiceGroup = (ChoiceGroup)this.form.get(index++);
            if(this.choiceGroup.getSelectedIndex() == 2) {
               this.focusIndex = index;
               TextField userField = (TextField)this.form.get(index++);
               if(userField.getString().length() == 0) {
                  throw new IllegalArgumentException(Messages.getText(23));
               }

               this.focusIndex = index;
               TextField passwordField = (TextField)this.form.get(index++);
               String password = passwordField.getString();
               TextField confirmField = (TextField)this.form.get(index);
               if(!password.equals(confirmField.getString()) || password.length() == 0) {
                  confirmField.setString("");
                  passwordField.setString("");
                  throw new IllegalArgumentException(Messages.getText(60));
               }
            }
         }
         break;
      }
      // Form order is name, display name, email; both the name and the email are refilled from the
      // account before throwing.
      case 2603: {
         this.focusIndex = 0;
         TextField nameField = (TextField)this.form.get(0);
         if(nameField.getString().length() == 0) {
            nameField.setString(this.account.defaultName());
            throw new IllegalArgumentException(Messages.getText(19));
         }

         this.focusIndex = 2;
         TextField emailField = (TextField)this.form.get(2);
         if(emailField.getString().length() == 0) {
            emailField.setString(this.account.email);
            throw new IllegalArgumentException(Messages.getText(20));
         }
      }
      }

   }

   /**
    * Copies the current form's values into the account, reading the items at the same positions
    * handleCommand used to build them; commands with no case change nothing.
    */
   public final void saveForm(int command) {
      switch(command) {
      // An empty display name falls back to the account's default address rather than staying
      // empty.
      case 2005: {
         TextField field = (TextField)this.form.get(1);
         this.account.displayName = field.getString();
         field = (TextField)this.form.get(2);
         this.account.email = field.getString();
         if(this.account.displayName.length() == 0) {
            this.account.displayName = this.account.defaultAddress();
         }
         break;
      }
      case 2006:
      case 2008:
      case 2604: {
         int index;
         TextField field;
         // The 2008 form has only the three credential fields; 2006 starts at 1 to pass its label,
         // and 2604 starts at 0.
         if(command != 2006 && command != 2604) {
            index = 0;
         } else {
            index = 1;
            if(command == 2604) {
               index = 0;
            }

            this.choiceGroup = (ChoiceGroup)this.form.get(index);
            ++index;
            // Choice 1 sets protocol 1 and any other selection sets 0, matching the two-item group
            // whose index 1 handleCommand preselects for protocol 1.
            if(this.choiceGroup.getSelectedIndex() == 1) {
               this.account.protocol = 1;
            } else {
               this.account.protocol = 0;
            }

            field = (TextField)this.form.get(index);
            ++index;
            this.account.host = field.getString();
         }

         field = (TextField)this.form.get(index);
         ++index;
         this.account.username = field.getString();
         field = (TextField)this.form.get(index);
         this.account.password = field.getString();
         // default port for the chosen protocol (1 = IMAP, 0 = POP3)
         if(MailSettings.isSslAllowed()) {
            // The port is recomputed from the protocol and the SSL flag already stored,
            // overwriting any number typed on the incoming-settings screen; protocol 1 with SSL
            // gives 993, and protocol 0 without SSL gives 110.
            if(this.account.protocol == 1 && this.account.sslIncoming) {
               this.account.maxMessageSize = 993;
            } else if(this.account.protocol == 1 && !this.account.sslIncoming) {
               this.account.maxMessageSize = 143;
            } else if(this.account.protocol == 0 && this.account.sslIncoming) {
               this.account.maxMessageSize = 995;
            } else if(this.account.protocol == 0 && !this.account.sslIncoming) {
               this.account.maxMessageSize = 110;
            }
         } else if(this.account.protocol == 1) {
            this.account.maxMessageSize = 143;
         } else if(this.account.protocol == 0) {
            this.account.maxMessageSize = 110;
         }
         break;
      }
      case 2007:
      case 2009:
      case 2605: {
         int index;
         // Same positions as in validateForm: 2007 starts at 1 past its label, 2605 at 0, and 2009
         // has no host, so its choice group is item 0.
         if(command != 2007 && command != 2605) {
            index = 0;
         } else {
            index = 1;
            if(command == 2605) {
               index = 0;
            }

            TextField hostField = (TextField)this.form.get(index++);
            this.account.sendHost = hostField.getString();
         }

         this.choiceGroup = (ChoiceGroup)this.form.get(index);
         ++index;
         // The three choices mirror the preselection in handleCommand: 0 copies the incoming
         // login, 1 clears it and sets sendSecurity to 0, and 2 reads the separate fields, so
         // reopening the form selects the same choice again.
         if(this.choiceGroup.getSelectedIndex() == 0) {
            this.account.sendUsername = this.account.username;
            this.account.sendPassword = this.account.password;
         } else if(this.choiceGroup.getSelectedIndex() == 1) {
            this.account.sendUsername = "";
            this.account.sendPassword = "";
            this.account.sendSecurity = 0;
         } else if(this.choiceGroup.getSelectedIndex() == 2) {
            TextField field = (TextField)this.form.get(index);
            ++index;
            this.account.sendUsername = field.getString();
            field = (TextField)this.form.get(index);
            this.account.sendPassword = field.getString();
         }
         break;
      }
      case 2011:
      case 2606: {
         int formIndex = 0;
         int flagIndex = 0;
         this.choiceGroup = (ChoiceGroup)this.form.get(formIndex++);
         boolean[] flags;
         // The flag array must match the group's size: four entries in IMAP order (autoDelete,
         // deleteOnServer, deleteAfter, keepCopy) or two (deleteOnServer, keepCopy), and flagIndex
         // walks them in that order.
         if(this.account.protocol == 1) {
            flags = new boolean[4];
            this.choiceGroup.getSelectedFlags(flags);
            this.account.autoDelete = flags[flagIndex++];
         } else {
            flags = new boolean[2];
            this.choiceGroup.getSelectedFlags(flags);
         }

         this.account.deleteOnServer = flags[flagIndex++];
         if(this.account.protocol == 1) {
            this.account.deleteAfter = flags[flagIndex++];
         }

         this.account.keepCopy = flags[flagIndex];
         // formIndex now points at the two gauges, read as minSize and then maxSize.
         this.gauge = (Gauge)this.form.get(formIndex++);
         this.account.minSize = this.gauge.getValue();
         this.gauge = (Gauge)this.form.get(formIndex++);
         this.account.maxSize = this.gauge.getValue();
         this.choiceGroup = (ChoiceGroup)this.form.get(formIndex++);
         // Selections 0 to 6 map to security codes 0, 1, 16, 15, 11, 10 and 13, the reverse of the
         // preselection switch in handleCommand; 6 is accepted only for protocol 0, whose list has
         // seven items, and anything else falls back to 0.
         int selected = this.choiceGroup.getSelectedIndex();
         if(selected == 0) {
            this.account.incomingSecurity = 0;
         } else if(selected == 1) {
            this.account.incomingSecurity = 1;
         } else if(selected == 2) {
            this.account.incomingSecurity = 16;
         } else if(selected == 3) {
            this.account.incomingSecurity = 15;
         } else if(selected == 4) {
            this.account.incomingSecurity = 11;
         } else if(selected == 5) {
            this.account.incomingSecurity = 10;
         } else if(selected == 6 && this.account.protocol == 0) {
            this.account.incomingSecurity = 13;
         } else {
            this.account.incomingSecurity = 0;
         }

         // The SSL check box is present only when SSL is allowed, so the port field sits one
         // position further on in that case.
         boolean ssl = false;
         if(MailSettings.isSslAllowed()) {
            this.choiceGroup = (ChoiceGroup)this.form.get(formIndex++);
            boolean[] sslFlags = new boolean[this.choiceGroup.size()];
            this.choiceGroup.getSelectedFlags(sslFlags);
            ssl = sslFlags[0];
         }

         this.account.sslIncoming = ssl;
         TextField portField = (TextField)this.form.get(formIndex);
         // The port text is parsed with the current value passed as the default argument.
         this.account.maxMessageSize = Alerts.parseIntOrDefault(portField.getString(), this.account.maxMessageSize);
         break;
      }
      case 2013:
      case 2607: {
         int index = 0;
         TextField signatureField = (TextField)this.form.get(index++);
         this.account.signature = signatureField.getString();
         this.choiceGroup = (ChoiceGroup)this.form.get(index++);
         boolean[] flags = new boolean[this.choiceGroup.size()];
         this.choiceGroup.getSelectedFlags(flags);
         // When the box is unticked the text field is stepped over and the stored signature text
         // becomes empty, which also keeps the box unticked the next time the form opens.
         if(flags[0]) {
            TextField textField = (TextField)this.form.get(index++);
            this.account.signatureText = textField.getString();
         } else {
            ++index;
            this.account.signatureText = "";
         }

         this.choiceGroup = (ChoiceGroup)this.form.get(index++);
         int selected = this.choiceGroup.getSelectedIndex();
         // Selections 1 to 5 map to 1, 16, 15, 11 and 10; a selection outside 0 to 5 leaves
         // sendSecurity as it was.
         if(selected != 0) {
            if(selected == 1) {
               this.account.sendSecurity = 1;
            } else if(selected == 2) {
               this.account.sendSecurity = 16;
            } else if(selected == 3) {
               this.account.sendSecurity = 15;
            } else if(selected == 4) {
               this.account.sendSecurity = 11;
            } else if(selected == 5) {
               this.account.sendSecurity = 10;
            }
         } else {
            this.account.sendSecurity = 0;
         }

         boolean ssl = false;
         if(MailSettings.isSslAllowed()) {
            this.choiceGroup = (ChoiceGroup)this.form.get(index++);
            boolean[] sslFlags = new boolean[this.choiceGroup.size()];
            this.choiceGroup.getSelectedFlags(sslFlags);
            ssl = sslFlags[0];
         }

         this.account.sslSend = ssl;
         TextField portField = (TextField)this.form.get(index);
         this.account.maxSendSize = Alerts.parseIntOrDefault(portField.getString(), this.account.maxSendSize);
         break;
      }
      case 2014:
      case 2022:
      case 2024: {
         TextField field = (TextField)this.form.get(0);
         this.account.name = field.getString();
         break;
      }
      case 2020:
      case 2021: {
         // index advances exactly as in the matching case of validateForm, including the step past
         // the confirmation field.
         int index = 0;
         if(this.account.hasEmailSection()) {
            ++index;
            TextField emailField = (TextField)this.form.get(0);
            this.account.email = emailField.getString();
         }

         if(this.account.hasIncomingSection()) {
            TextField userField = (TextField)this.form.get(index++);
            this.account.username = userField.getString();
            TextField passwordField = (TextField)this.form.get(index++);
            this.account.password = passwordField.getString();
            // skip the confirmation field
            ++index;
         }

         if(this.account.hasSendSection()) {
            this.choiceGroup = (ChoiceGroup)this.form.get(index);
            ++index;
            if(this.choiceGroup.getSelectedIndex() == 0) {
               this.account.sendUsername = this.account.username;
               this.account.sendPassword = this.account.password;
            } else if(this.choiceGroup.getSelectedIndex() == 1) {
               this.account.sendUsername = "";
               this.account.sendPassword = "";
               this.account.sendSecurity = 0;
            } else if(this.choiceGroup.getSelectedIndex() == 2) {
               TextField userField = (TextField)this.form.get(index++);
               this.account.sendUsername = userField.getString();
               TextField passwordField = (TextField)this.form.get(index);
               this.account.sendPassword = passwordField.getString();
            }
         }
         break;
      }
      case 2603: {
         // Form order is name, display name, email, and the display name falls back to the default
         // address when empty.
         TextField field = (TextField)this.form.get(0);
         this.account.name = field.getString();
         field = (TextField)this.form.get(1);
         this.account.displayName = field.getString();
         TextField emailField = (TextField)this.form.get(2);
         this.account.email = emailField.getString();
         if(this.account.displayName.length() == 0) {
            this.account.displayName = this.account.defaultAddress();
         }
      }
      }

   }

   /**
    * Builds and shows the screen for a command number, or for 2608 to 2612 saves the account. It
    * returns true only for those save commands, whether or not the save succeeded, and false for
    * every other command, including numbers with no case.
    */
   public final boolean handleCommand(int command, Object[] data) {
      boolean handled = false;
      switch(command) {
      // An informational form with ok and back commands and no input items.
      case 2000:
         this.commands.backCommand = CommandDispatcher2.getOrCreateCommand(this.commands.backCommand, Messages.getText(347), 2, 0);
         this.commands.okCommand = CommandDispatcher2.getOrCreateCommand(this.commands.okCommand, Messages.getText(351), 4, 0);
         this.form = Alerts.createForm(Messages.getText(189), Messages.getText(286), this.commands, this.commands.backCommand, this.commands.okCommand);
         this.form.append(Alerts.createLabel((String)null, Messages.getText(287)));
         this.navigator.show(this.form);
         break;
      // Starts a fresh pass: extra presets are dropped, the page position is set to -1, and the
      // account is reset before the presets are loaded or reused from the cache.
      case 2001:
         this.extraEntries = null;
         this.pageCount = -1;
         this.pageIndex = -1;
         this.account.reset();

         try {
            this.loadEntries(1, 0);
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.commands.backCommand = CommandDispatcher2.getOrCreateCommand(this.commands.backCommand, Messages.getText(347), 2, 0);
         // Type 3 is List.IMPLICIT. The list holds a fixed first item, one item per preset label,
         // and a fixed last item; if loading failed and entries stayed null, only the two fixed
         // items appear.
         this.list = new List(Messages.getText(250), 3);
         this.list.append(Messages.getText(268), null);
         if(this.entries != null) {
            for(int i = 0; i < this.entries.length; i += 5) {
               this.list.append((String)this.entries[i], null);
            }
         }

         this.list.append(Messages.getText(272), null);
         this.list.addCommand(this.commands.backCommand);
         this.list.setCommandListener(this.commands);
         this.navigator.show(this.list);
         break;
      // Fixes the title at page 2 of 8 before building the form.
      case 2002:
         this.pageCount = 8;
         this.pageIndex = 2;
         this.commands.backCommand = CommandDispatcher2.getOrCreateCommand(this.commands.backCommand, Messages.getText(347), 2, 0);
         this.commands.okCommand = CommandDispatcher2.getOrCreateCommand(this.commands.okCommand, Messages.getText(351), 4, 0);
         this.form = Alerts.createForm(this.buildTitle(), Messages.getText(290), this.commands, this.commands.okCommand, this.commands.backCommand);
         this.navigator.show(this.form);
         break;
      // Lists the names from the second section; they are parsed only on the first visit.
      case 2003:
         try {
            this.loadEntries(2, 0);
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.commands.backCommand = CommandDispatcher2.getOrCreateCommand(this.commands.backCommand, Messages.getText(347), 2, 0);
         this.list = new List(Messages.getText(245), 3);
         if(this.names != null) {
            for(int i = 0; i < this.names.length; ++i) {
               this.list.append(this.names[i], null);
            }
         }

         this.list.addCommand(this.commands.backCommand);
         this.list.setCommandListener(this.commands);
         this.navigator.show(this.list);
         break;
      // data[0] is the section number handed to loadEntries mode 3; with data null nothing is
      // reloaded and the list shows whatever extraEntries already holds.
      case 2004:
         if(data != null) {
            Integer section = (Integer)data[0];

            try {
               this.loadEntries(3, section.intValue());
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         this.commands.backCommand = CommandDispatcher2.getOrCreateCommand(this.commands.backCommand, Messages.getText(347), 2, 0);
         this.list = new List(Messages.getText(251), 3);
         if(this.extraEntries != null) {
            for(int i = 0; i < this.extraEntries.length; i += 5) {
               this.list.append((String)this.extraEntries[i], null);
            }
         }

         this.list.addCommand(this.commands.backCommand);
         this.list.setCommandListener(this.commands);
         this.navigator.show(this.list);
         break;
      // Copies the chosen preset first so the form below shows its values, preferring the extra
      // presets when a section was loaded after the last case 2001.
      case 2005:
         if(data != null) {
            Integer selected = (Integer)data[0];
            if(this.extraEntries != null) {
               this.selectEntry(selected.intValue(), this.extraEntries);
            } else {
               this.selectEntry(selected.intValue(), this.entries);
            }
         }

         this.commands.backCommand = CommandDispatcher2.getOrCreateCommand(this.commands.backCommand, Messages.getText(347), 2, 0);
         this.commands.okCommand = CommandDispatcher2.getOrCreateCommand(this.commands.okCommand, Messages.getText(351), 4, 0);
         this.form = new Form(this.buildTitle());
         this.form.append(Alerts.createLabel((String)null, Messages.getText(289)));
         this.form.append(Alerts.createTextField(Messages.getText(331), this.account.displayName, 100, 0));
         this.form.append(Alerts.createTextField(Messages.getText(330), this.account.email, 128, 1));
         this.form.setItemStateListener(this);
         this.form.addCommand(this.commands.okCommand);
         this.form.addCommand(this.commands.backCommand);
         this.form.setCommandListener(this.commands);
         this.navigator.show(this.form);
         break;
      // Incoming-server form. 2006 has a label, protocol choice, host, user, password and
      // confirmation; 2604 has the same items without the label; 2008 has only user, password and
      // confirmation, with the host named in the user label.
      case 2006:
      case 2008:
      case 2604: {
         this.commands.backCommand = CommandDispatcher2.getOrCreateCommand(this.commands.backCommand, Messages.getText(347), 2, 0);
         this.commands.okCommand = CommandDispatcher2.getOrCreateCommand(this.commands.okCommand, Messages.getText(351), 4, 0);
         String title;
         if(command == 2604) {
            title = Messages.getText(196);
         } else {
            title = this.buildTitle();
         }

         this.form = new Form(title);
         String username = this.account.username;
         String host = this.account.host;
         String userLabel;
         if(command != 2006 && command != 2604) {
            userLabel = Messages.getText(339, new String[]{this.account.host});
         } else {
            userLabel = Messages.getText(338);
            if(command == 2006) {
               this.form.append(Alerts.createLabel((String)null, Messages.getText(306)));
            }

            this.choiceGroup = Alerts.createChoiceGroup(Messages.getText(115), new String[]{Messages.getText(126), Messages.getText(117)});
            if(this.account.protocol == 1) {
               this.choiceGroup.setSelectedIndex(1, true);
            }

            this.form.append(this.choiceGroup);
            // An empty host is replaced by the account's default host for display only; a null
            // host stays null.
            if(this.account.host != null && this.account.host.length() == 0) {
               host = this.account.defaultHost();
            }

            this.textField = Alerts.createTextField(Messages.getText(344), host, 100, 1);
            this.form.append(this.textField);
         }

         // An empty username is likewise shown as the default username without changing the
         // account until saveForm runs.
         if(this.account.username != null && this.account.username.length() == 0) {
            username = this.account.defaultUsername();
         }

         this.textField = Alerts.createTextField(userLabel, username, 100, 0);
         this.textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
         this.form.append(this.textField);
         // Both password fields start with the stored password; the second is the confirmation
         // that validateForm compares and saveForm steps past.
         this.form.append(Alerts.createTextField(Messages.getText(341), this.account.password, 100, 65536));
         this.form.append(Alerts.createTextField(Messages.getText(343), this.account.password, 100, 65536));
         this.form.setItemStateListener(this);
         this.form.addCommand(this.commands.okCommand);
         this.form.addCommand(this.commands.backCommand);
         this.form.setCommandListener(this.commands);
         this.navigator.show(this.form);
         break;
      }
      // Sending-server form; the host field appears only for 2007 and 2605, and for 2009 the
      // choice label names the send host instead.
      case 2007:
      case 2009:
      case 2605: {
         this.commands.backCommand = CommandDispatcher2.getOrCreateCommand(this.commands.backCommand, Messages.getText(347), 2, 0);
         this.commands.okCommand = CommandDispatcher2.getOrCreateCommand(this.commands.okCommand, Messages.getText(351), 4, 0);
         String title;
         if(command == 2605) {
            title = Messages.getText(205);
         } else {
            title = this.buildTitle();
         }

         this.form = new Form(title);
         String sendUsername = this.account.sendUsername;
         String sendHost = this.account.sendHost;
         String choiceLabel = Messages.getText(232, new String[]{this.account.sendHost});
         if(command == 2007 || command == 2605) {
            if(command == 2007) {
               this.form.append(Alerts.createLabel((String)null, Messages.getText(317)));
            }

            if(this.account.sendHost != null && this.account.sendHost.length() == 0) {
               sendHost = this.account.defaultHost();
            }

            this.form.append(Alerts.createTextField(Messages.getText(344), sendHost, 100, 1));
            choiceLabel = Messages.getText(116);
         }

         this.choiceGroup = Alerts.createChoiceGroup(choiceLabel, new String[]{Messages.getText(131), Messages.getText(122), Messages.getText(130)});
         boolean ownCredentials = false;
         // The choice is inferred from the stored values: an empty login with sendSecurity 0
         // selects 1, a login equal to the incoming one selects 0, and any other combination
         // selects 2, which is the only case that prefills the fields.
         if(this.account.sendUsername.length() == 0 && this.account.sendPassword.length() == 0 && this.account.sendSecurity == 0) {
            this.choiceGroup.setSelectedIndex(1, true);
         } else if(this.account.sendUsername.equals(this.account.username) && this.account.sendPassword.equals(this.account.password)) {
            this.choiceGroup.setSelectedIndex(0, true);
         } else {
            ownCredentials = true;
            this.choiceGroup.setSelectedIndex(2, true);
         }

         this.form.append(this.choiceGroup);
         if(this.account.sendUsername != null && this.account.sendUsername.length() == 0) {
            sendUsername = this.account.defaultUsername();
         }

         this.textField = Alerts.createTextField(Messages.getText(340), ownCredentials ? sendUsername : "", 100, 0);
         this.textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
         this.form.append(this.textField);
         this.textField = Alerts.createTextField(Messages.getText(341), ownCredentials ? this.account.sendPassword : "", 100, 65536);
         this.form.append(this.textField);
         this.textField = Alerts.createTextField(Messages.getText(343), ownCredentials ? this.account.sendPassword : "", 100, 65536);
         this.form.append(this.textField);
         this.form.setItemStateListener(this);
         this.form.addCommand(this.commands.okCommand);
         this.form.addCommand(this.commands.backCommand);
         this.form.setCommandListener(this.commands);
         this.navigator.show(this.form);
         break;
      }
      // A confirmation form for 2010 or 2012 that differs only in its text, 305 or 316.
      case 2010:
      case 2012: {
         this.commands.confirmCommand = CommandDispatcher2.getOrCreateCommand(this.commands.confirmCommand, Messages.getText(355), 8, 0);
         this.commands.declineCommand = CommandDispatcher2.getOrCreateCommand(this.commands.declineCommand, Messages.getText(350), 2, 0);
         String text = Messages.getText(command == 2010 ? 305 : 316);
         this.form = Alerts.createForm(this.buildTitle(), text, this.commands, this.commands.confirmCommand, this.commands.declineCommand);
         this.navigator.show(this.form);
         break;
      }
      // Incoming options form: a check group, two gauges, a security choice, an SSL check box when
      // allowed, and the port field, in the order saveForm and itemStateChanged read them.
      case 2011:
      case 2606: {
         this.commands.backCommand = CommandDispatcher2.getOrCreateCommand(this.commands.backCommand, Messages.getText(347), 2, 0);
         this.commands.okCommand = CommandDispatcher2.getOrCreateCommand(this.commands.okCommand, Messages.getText(351), 4, 0);
         this.form = new Form(Messages.getText(command == 2011 ? 195 : 194));
         this.choiceGroup = null;
         boolean[] flags;
         // The flag order must equal the label order of the check group, four labels for protocol
         // 1 and two otherwise.
         if(this.account.protocol == 1) {
            flags = new boolean[]{this.account.autoDelete, this.account.deleteOnServer, this.account.deleteAfter, this.account.keepCopy};
            this.choiceGroup = Alerts.createCheckGroup(Messages.getText(113), new String[]{Messages.getText(124), Messages.getText(119), Messages.getText(127), Messages.getText(110)});
         } else {
            this.choiceGroup = Alerts.createCheckGroup(Messages.getText(113), new String[]{Messages.getText(119), Messages.getText(110)});
            flags = new boolean[]{this.account.deleteOnServer, this.account.keepCopy};
         }

         this.choiceGroup.setSelectedFlags(flags);
         this.form.append(this.choiceGroup);
         // Each gauge starts at the account's stored value, with its maximum taken from
         // MailSettings; itemStateChanged enforces the minimum.
         this.gauge = new Gauge(Messages.getText(227), true, MailSettings.getMaxMailsPerSession(), this.account.minSize);
         this.form.append(this.gauge);
         this.gauge = new Gauge(Messages.getText(211), true, MailSettings.getMaxMessageSizeKb(), this.account.maxSize);
         this.form.append(this.gauge);
         if(this.account.protocol == 1) {
            this.choiceGroup = Alerts.createChoiceGroup(Messages.getText(114), new String[]{Messages.getText(123), Messages.getText(107), Messages.getText(111), Messages.getText(108), Messages.getText(125), Messages.getText(120)});
            // Codes with no case here leave the group's default selection, which saveForm would
            // then store as whatever index is selected.
            switch(this.account.incomingSecurity) {
            case 0:
               this.choiceGroup.setSelectedIndex(0, true);
               break;
            case 1:
               this.choiceGroup.setSelectedIndex(1, true);
               break;
            case 10:
               this.choiceGroup.setSelectedIndex(5, true);
               break;
            case 11:
               this.choiceGroup.setSelectedIndex(4, true);
               break;
            case 15:
               this.choiceGroup.setSelectedIndex(3, true);
               break;
            case 16:
               this.choiceGroup.setSelectedIndex(2, true);
            }
         } else {
            this.choiceGroup = Alerts.createChoiceGroup(Messages.getText(114), new String[]{Messages.getText(123), Messages.getText(107), Messages.getText(111), Messages.getText(108), Messages.getText(125), Messages.getText(120), Messages.getText(106)});
            switch(this.account.incomingSecurity) {
            case 0:
               this.choiceGroup.setSelectedIndex(0, true);
               break;
            case 1:
               this.choiceGroup.setSelectedIndex(1, true);
               break;
            case 10:
               this.choiceGroup.setSelectedIndex(5, true);
               break;
            case 11:
               this.choiceGroup.setSelectedIndex(4, true);
               break;
            case 13:
               this.choiceGroup.setSelectedIndex(6, true);
               break;
            case 15:
               this.choiceGroup.setSelectedIndex(3, true);
               break;
            case 16:
               this.choiceGroup.setSelectedIndex(2, true);
            }
         }

         this.form.append(this.choiceGroup);
         if(MailSettings.isSslAllowed()) {
            this.choiceGroup = Alerts.createCheckGroup((String)null, new String[]{Messages.getText(129)});
            this.choiceGroup.setSelectedFlags(new boolean[]{this.account.sslIncoming});
            this.form.append(this.choiceGroup);
         }

         // The port field shows maxMessageSize, the same value saveForm writes the default port
         // numbers into.
         this.form.append(Alerts.createTextField(Messages.getText(345), String.valueOf(this.account.maxMessageSize), 5, 2));
         this.form.setItemStateListener(this);
         this.form.addCommand(this.commands.okCommand);
         this.form.addCommand(this.commands.backCommand);
         this.form.setCommandListener(this.commands);
         this.navigator.show(this.form);
         break;
      }
      // Sending options form: signature, a check box with its text field, a security choice, an
      // optional SSL box and the port field.
      case 2013:
      case 2607: {
         this.commands.backCommand = CommandDispatcher2.getOrCreateCommand(this.commands.backCommand, Messages.getText(347), 2, 0);
         this.commands.okCommand = CommandDispatcher2.getOrCreateCommand(this.commands.okCommand, Messages.getText(351), 4, 0);
         this.form = new Form(Messages.getText(command == 2013 ? 204 : 203));
         this.textField = Alerts.createTextField(Messages.getText(342), this.account.signature, 128, 1);
         this.textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
         this.form.append(this.textField);
         this.choiceGroup = Alerts.createCheckGroup((String)null, new String[]{Messages.getText(118)});
         // The box starts ticked only when signature text already exists.
         boolean[] flags = new boolean[]{this.account.signatureText.length() > 0};
         this.choiceGroup.setSelectedFlags(flags);
         this.form.append(this.choiceGroup);
         this.textField = Alerts.createTextField((String)null, this.account.signatureText, 200, 0);
         this.form.append(this.textField);
         this.choiceGroup = Alerts.createChoiceGroup(Messages.getText(114), new String[]{Messages.getText(123), Messages.getText(107), Messages.getText(111), Messages.getText(108), Messages.getText(125), Messages.getText(120)});
         switch(this.account.sendSecurity) {
         case 0:
            this.choiceGroup.setSelectedIndex(0, true);
            break;
         case 1:
            this.choiceGroup.setSelectedIndex(1, true);
            break;
         case 10:
            this.choiceGroup.setSelectedIndex(5, true);
            break;
         case 11:
            this.choiceGroup.setSelectedIndex(4, true);
            break;
         case 15:
            this.choiceGroup.setSelectedIndex(3, true);
            break;
         case 16:
            this.choiceGroup.setSelectedIndex(2, true);
         }

         this.form.append(this.choiceGroup);
         if(MailSettings.isSslAllowed()) {
            this.choiceGroup = Alerts.createCheckGroup((String)null, new String[]{Messages.getText(129)});
            this.choiceGroup.setSelectedFlags(new boolean[]{this.account.sslSend});
            this.form.append(this.choiceGroup);
         }

         this.form.append(Alerts.createTextField(Messages.getText(345), String.valueOf(this.account.maxSendSize), 5, 2));
         this.form.setItemStateListener(this);
         this.form.addCommand(this.commands.okCommand);
         this.form.addCommand(this.commands.backCommand);
         this.form.setCommandListener(this.commands);
         this.navigator.show(this.form);
         break;
      }
      // Naming screen: when no slot was chosen yet, recordIndex becomes accountCount + 1, which
      // saveRecord later passes to the store.
      case 2014:
      case 2022:
      case 2024: {
         this.commands.saveCommand = CommandDispatcher2.getOrCreateCommand(this.commands.saveCommand, Messages.getText(140), 4, 0);
         this.commands.cancelCommand = CommandDispatcher2.getOrCreateCommand(this.commands.cancelCommand, Messages.getText(348), 2, 0);
         if(this.recordIndex == -1) {
            this.recordIndex = this.store.accountCount + 1;
         }

         String defaultName = this.account.defaultName();
         String title = Messages.getText(191);
         String nameLabel = Messages.getText(328);
         if(command == 2022 || command == 2024) {
            title = Messages.getText(192);
         }

         this.form = new Form(title);
         // The field starts with the default name, not the account's current name.
         this.form.append(Alerts.createTextField(nameLabel, defaultName, 20, 0));
         if(command == 2014) {
            this.form.append(Alerts.createLabel((String)null, Messages.getText(321)));
         } else {
            this.form.append(Alerts.createLabel((String)null, Messages.getText(322)));
         }

         this.form.addCommand(this.commands.saveCommand);
         this.form.addCommand(this.commands.cancelCommand);
         this.form.setCommandListener(this.commands);
         this.navigator.show(this.form);
         break;
      }
      // Marks that a refresh is pending before showing the form with ok and close commands.
      case 2018:
         this.pendingRefresh = true;
         this.commands.closeCommand = CommandDispatcher2.getOrCreateCommand(this.commands.closeCommand, Messages.getText(349), 2, 0);
         this.commands.okCommand = CommandDispatcher2.getOrCreateCommand(this.commands.okCommand, Messages.getText(351), 4, 0);
         this.form = Alerts.createForm(Messages.getText(188), Messages.getText(210), this.commands, this.commands.okCommand, this.commands.closeCommand);
         this.navigator.show(this.form);
         break;
      // Confirmation naming the account; the flag is set before the form is shown.
      case 2019:
      case 2023: {
         this.pendingRefresh = true;
         this.commands.confirmCommand = CommandDispatcher2.getOrCreateCommand(this.commands.confirmCommand, Messages.getText(355), 8, 0);
         this.commands.declineCommand = CommandDispatcher2.getOrCreateCommand(this.commands.declineCommand, Messages.getText(350), 2, 0);
         String title;
         if(command == 2019) {
            title = Messages.getText(188);
         } else {
            title = Messages.getText(200);
         }

         this.form = Alerts.createForm(title, Messages.getText(209, new String[]{this.account.name}), this.commands, this.commands.confirmCommand, this.commands.declineCommand);
         this.navigator.show(this.form);
         break;
      }
      // Edit form built from only the sections the account needs, in the order validateForm and
      // saveForm expect; the send choice always starts at 2 so the stored login is shown.
      case 2020:
      case 2021: {
         this.commands.backCommand = CommandDispatcher2.getOrCreateCommand(this.commands.backCommand, Messages.getText(347), 2, 0);
         this.commands.okCommand = CommandDispatcher2.getOrCreateCommand(this.commands.okCommand, Messages.getText(351), 4, 0);
         this.form = new Form(Messages.getText(192));
         if(this.account.hasEmailSection()) {
            this.form.append(Alerts.createTextField(Messages.getText(330), this.account.email, 128, 1));
         }

         if(this.account.hasIncomingSection()) {
            this.textField = Alerts.createTextField(Messages.getText(338), this.account.username, 100, 0);
            this.textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
            this.form.append(this.textField);
            this.form.append(Alerts.createTextField(Messages.getText(341), this.account.password, 100, 65536));
            this.form.append(Alerts.createTextField(Messages.getText(343), this.account.password, 100, 65536));
         }

         if(this.account.hasSendSection()) {
            this.choiceGroup = Alerts.createChoiceGroup(Messages.getText(116), new String[]{Messages.getText(131), Messages.getText(122), Messages.getText(130)});
            this.choiceGroup.setSelectedIndex(2, true);
            this.form.append(this.choiceGroup);
            this.textField = Alerts.createTextField(Messages.getText(340), this.account.sendUsername, 100, 0);
            this.textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
            this.form.append(this.textField);
            this.textField = Alerts.createTextField(Messages.getText(341), this.account.sendPassword, 100, 65536);
            this.form.append(this.textField);
            this.textField = Alerts.createTextField(Messages.getText(343), this.account.sendPassword, 100, 65536);
            this.form.append(this.textField);
         }

         this.form.setItemStateListener(this);
         this.form.addCommand(this.commands.okCommand);
         this.form.addCommand(this.commands.backCommand);
         this.form.setCommandListener(this.commands);
         // A timed alert of 3000 ms is shown first, with the form passed as the screen to follow
         // it.
         Alert notice = Alerts.createTimedAlert(Messages.getText(284), 3000);
         this.navigator.show(notice, this.form);
         break;
      }
      case 2025:
         this.commands.cancelCommand = CommandDispatcher2.getOrCreateCommand(this.commands.cancelCommand, Messages.getText(348), 2, 0);
         this.commands.okCommand = CommandDispatcher2.getOrCreateCommand(this.commands.okCommand, Messages.getText(351), 4, 0);
         this.alert = Alerts.createAlert(Messages.getText(31), this.commands, this.commands.okCommand, this.commands.cancelCommand);
         this.navigator.show(this.alert);
         break;
      // data must hold an Integer at index 0; it is kept as recordIndex and used to look up the
      // account name for the prompt, so null data throws NullPointerException.
      case 2027:
         this.recordIndex = ((Integer)data[0]).intValue();
         this.commands.cancelCommand = CommandDispatcher2.getOrCreateCommand(this.commands.cancelCommand, Messages.getText(348), 2, 0);
         this.commands.okCommand = CommandDispatcher2.getOrCreateCommand(this.commands.okCommand, Messages.getText(351), 4, 0);
         this.alert = Alerts.createAlert(Messages.getText(1, new String[]{this.store.getAccountNames()[this.recordIndex]}), this.commands, this.commands.okCommand, this.commands.cancelCommand);
         this.navigator.show(this.alert);
         break;
      case 2603:
         this.commands.backCommand = CommandDispatcher2.getOrCreateCommand(this.commands.backCommand, Messages.getText(347), 2, 0);
         this.commands.okCommand = CommandDispatcher2.getOrCreateCommand(this.commands.okCommand, Messages.getText(351), 4, 0);
         this.form = new Form(Messages.getText(201));
         this.form.append(Alerts.createTextField(Messages.getText(329), this.account.name, 20, 0));
         this.form.append(Alerts.createTextField(Messages.getText(332), this.account.displayName, 100, 0));
         this.form.append(Alerts.createTextField(Messages.getText(330), this.account.email, 128, 1));
         this.form.setItemStateListener(this);
         this.form.addCommand(this.commands.okCommand);
         this.form.addCommand(this.commands.backCommand);
         this.form.setCommandListener(this.commands);
         this.navigator.show(this.form);
         break;
      // Same saving steps as saveRecord, but the slot is found by account id instead of
      // recordIndex, and both the error and the confirmation alerts are queued on the app instead
      // of shown directly.
      case 2608:
      case 2609:
      case 2610:
      case 2611:
      case 2612: {
         this.account.markModified();

         try {
            if(this.account.id == -1) {
               this.account.id = MailSettings.nextSessionId();
            }

            if(this.account.uid == -1L) {
               this.account.uid = MailSettings.nextUid();
            }

            if(this.account.type == -1) {
               this.account.type = this.store.nextFreeType();
            }

            this.account.setField(1, this.account.getTitle());
            // Looking the slot up by id writes over the stored copy of this account.
            int storedIndex = this.store.findAccountIndexById(this.account.id);
            this.store.setAccount(storedIndex, this.account);
            this.store.putEntry(this.account);
            this.store.save(false);
            // The saved account becomes the app's current account only when every store call
            // succeeded.
            this.app.account = this.account;
         } catch (Exception e) {
            e.printStackTrace();
            // The error takes the confirmation's place on the way back.
            this.app.enqueue(4, new Object[]{Alerts.createError(e.toString(), -2)});
            return true;
         }

         // Text 43 is the message for 2608; 2609 to 2612 each pick their own text.
         String message = Messages.getText(43);
         if(command == 2609) {
            message = Messages.getText(28);
         } else if(command == 2610) {
            message = Messages.getText(58);
         } else if(command == 2611) {
            message = Messages.getText(27);
         } else if(command == 2612) {
            message = Messages.getText(57);
         }

         Alert savedAlert = Alerts.createMessageAlert(message, 1500);
         // Queued with the same code 4 as the error alert, so either one goes through the same
         // path on the app.
         this.app.enqueue(4, new Object[]{savedAlert});
         handled = true;
      }
      }

      return handled;
   }
}
