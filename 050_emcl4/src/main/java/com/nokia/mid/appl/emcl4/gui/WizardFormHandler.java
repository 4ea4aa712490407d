/*
 * Runs the screens of a step-by-step account setup and the account edit screens, keeping one
 * Account (entry) that every screen fills in. showScreen builds a Form, List or Alert for a
 * numeric screen id and keeps it in form, alert or list. validate checks that same form and
 * applyForm copies its values into entry; both read items by position, so they must follow the
 * layout showScreen appended for that id. Preset server records come from the bundled resource
 * "/wiz.xx" through loadData, and loadRecord copies one record into entry. saveRecord and the save
 * screens 2608–2612 store entry, and itemStateChanged keeps linked fields in step while the user
 * types.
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

import com.nokia.mid.appl.emcl4.CommandHandler;
import com.nokia.mid.appl.emcl4.EmailClient;
import com.nokia.mid.appl.emcl4.ScreenManager;
import com.nokia.mid.appl.emcl4.Texts;
import com.nokia.mid.appl.emcl4.UiFactory;
import com.nokia.mid.appl.emcl4.data.Account;
import com.nokia.mid.appl.emcl4.data.SettingsStore;

public final class WizardFormHandler implements ItemStateListener {
   private EmailClient midlet;
   private CommandHandler commands;
   private SettingsStore recordStore;
   private ScreenManager navigator;
   private Form form;
   private Alert alert;
   private List list;
   private TextField textField;
   private ChoiceGroup choiceGroup;
   private Gauge gauge;
   /**
    * Index of the form item validate is checking. It is set before each check that may throw, so
    * after a failure getCurrentItem returns the item that failed.
    */
   private int currentFieldIndex;
   /**
    * Step count and current step shown in titles by buildTitle. Screen 2001 sets both to -1 and
    * screen 2002 sets them to 8 and 2.
    */
   private int total = 0;
   private int position = 0;
   /**
    * The account being built or edited. loadRecord, applyForm and the save paths all write into
    * this object.
    */
   public Account entry;
   /**
    * Stays -1 until screens 2016/2023/2026 set it to folderCount + 1, or screen 2029 sets it from
    * args[0].
    */
   public int currentIndex;
   private DataInputStream input = null;
   /**
    * Version byte read from the resource. The value 2 gives records eleven slots instead of five
    * and adds an int id to each name.
    */
   private byte formatVersion = 0;
   /**
    * Records of the resource's first block, stored flat with getRecordStride() slots per record.
    * Only the first mode-1 load fills it, and it is kept from then on.
    */
   private Object[] primaryItems = null;
   /**
    * Names read from the resource's second block. They are cached, so a mode-2 load reads them
    * only once.
    */
   private String[] names = null;
   /**
    * One id per entry of names. It is only allocated when formatVersion is 2 and otherwise stays
    * null.
    */
   private int[] ids = null;
   /**
    * Records of one group block, replaced on every mode-3 load and set to null by screen 2001.
    * When it is set, screen 2006 reads from it instead of primaryItems.
    */
   private Object[] secondaryItems = null;
   /**
    * Set to true by screens 2018, 2019 and 2024 and never cleared in this class.
    */
   public boolean alertShown;
   private int selectedIndex;
   /**
    * Name slot of the record last loaded by loadRecord. Screen 2010 uses it in its user name
    * label.
    */
   private String currentName;
   /**
    * -1 for a fresh setup run; loadRecord sets it to the offset of the chosen record. Screens
    * 2008, 2013 and 2015 choose their title by whether it is still -1.
    */
   private int editIndex = -1;

   /**
    * Takes the store, command handler and screen manager from the client, so all of them must
    * exist before the wizard is created.
    */
   public WizardFormHandler(Account account, EmailClient client) {
      this.midlet = client;
      this.recordStore = this.midlet.store;
      this.commands = this.midlet.commands;
      this.navigator = this.midlet.screens;
      this.entry = account;
      this.currentIndex = -1;
      this.alertShown = false;
   }

   /**
    * Sets both step numbers at once, with no range check.
    */
   public final void setPosition(int newPosition, int newTotal) {
      this.position = newPosition;
      this.total = newTotal;
   }

   /**
    * Moves one step forward. Nothing limits it to total.
    */
   public final void advance() {
      ++this.position;
   }

   /**
    * Moves one step back. Nothing stops it from going below zero.
    */
   public final void retreat() {
      --this.position;
   }

   /**
    * Formats text 213 with the step and the total as strings. After screen 2002 sets them, the two
    * arguments are "2" and "8".
    */
   private String buildTitle() {
      return Texts.format(213, new String[]{String.valueOf(this.position), String.valueOf(this.total)});
   }

   /**
    * Reads the resource in this order: four unused header bytes, a version byte, then blocks that
    * each start with an int length. The first block holds records, the second holds names, and
    * each later block holds the records of one group. Mode 1 reads the first block, mode 2 skips
    * it and reads the names, and mode 3 skips the first two blocks plus skipCount groups and reads
    * the group after them. The stream is opened fresh on every call and closed at the end.
    */
   public final void loadData(int mode, int skipCount) throws IOException {
      this.input = new DataInputStream(this.getClass().getResourceAsStream("/wiz.xx"));
      byte[] header = new byte[4];
      // The four leading bytes are read only to move past them; their values are not used.
      this.input.read(header);
      this.formatVersion = this.input.readByte();
      int remaining;
      int value;
      // Each block is prefixed with its length and is skipped until the wanted one is reached
      if(mode == 3) {
         remaining = this.input.readInt();

         // skip may move past fewer bytes than asked, so the loop subtracts what was skipped until
         // the block length reaches zero.
         while((remaining -= (int)this.input.skip((long)remaining)) > 0) {
            ;
         }

         remaining = this.input.readInt();

         while((remaining -= (int)this.input.skip((long)remaining)) > 0) {
            ;
         }

         // Skips whole group blocks before the wanted one. With skipCount 2, blocks 3 and 4 are
         // skipped and block 5, the third group, is read.
         for(int block = 0; block < skipCount; ++block) {
            value = this.input.readInt();

            while((value -= (int)this.input.skip((long)value)) > 0) {
               ;
            }
         }
      } else if(mode == 2 && this.names == null) {
         remaining = this.input.readInt();

         while((remaining -= (int)this.input.skip((long)remaining)) > 0) {
            ;
         }
      }

      Object[] target;
      int count;
      switch(mode) {
      case 1:
      case 3:
         // The block length is read and dropped, because the records that follow are parsed field
         // by field.
         this.input.readInt();
         // The record count is stored as a signed short, so the array size is count × stride.
         count = (short)this.input.readShort();
         target = null;
         boolean alreadyLoaded = false;
         int stride = this.getRecordStride();
         Object[] created;
         // In mode 1, records that are already loaded set alreadyLoaded and leave target null. The
         // loop tests alreadyLoaded first, so target.length is never read in that case.
         if(mode == 1) {
            if(this.primaryItems != null) {
               alreadyLoaded = true;
            } else {
               created = new Object[count * stride];
               this.primaryItems = created;
               target = created;
            }
         } else if(mode == 3) {
            created = new Object[count * stride];
            this.secondaryItems = created;
            target = created;
         }

         // Walks one record per step of stride slots. With stride 5 and three records the offsets
         // are 0, 5 and 10, and the loop stops at 15.
         for(int offset = 0; !alreadyLoaded && offset < target.length; offset += stride) {
            // Slots 0–3 are the name, the address domain, the incoming server and the outgoing
            // server, as loadRecord reads them.
            target[offset + 0] = this.input.readUTF();
            target[offset + 1] = this.input.readUTF();
            target[offset + 2] = this.input.readUTF();
            target[offset + 3] = this.input.readUTF();
            // Slot 4 is the protocol number, kept as an Integer so it fits in the Object array.
            target[offset + 4] = new Integer(this.input.readByte());
            // Version 2 adds slots 5 and 6 (incoming and outgoing flags), then an outgoing SSL
            // kind in slot 7 and an incoming SSL kind in slot 9. A port int follows a kind only
            // when the kind is 2, so slots 8 and 10 stay null otherwise.
            if(this.formatVersion == 2) {
               target[offset + 5] = new Integer(this.input.readByte());
               target[offset + 6] = new Integer(this.input.readByte());
               value = this.input.readByte();
               target[offset + 7] = new Integer(value);
               if(value == 2) {
                  target[offset + 8] = new Integer(this.input.readInt());
               }

               value = this.input.readByte();
               target[offset + 9] = new Integer(value);
               if(value == 2) {
                  target[offset + 10] = new Integer(this.input.readInt());
               }
            }
         }
         break;
      case 2:
         // Names are read only the first time. formatVersion decides whether an id is read after
         // each name.
         if(this.names == null) {
            this.input.readInt();
            count = (short)this.input.readShort();
            this.names = new String[count];
            if(this.formatVersion == 2) {
               this.ids = new int[count];
            }

            for(value = 0; value < this.names.length; ++value) {
               this.names[value] = this.input.readUTF();
               if(this.formatVersion == 2) {
                  this.ids[value] = this.input.readInt();
               }
            }
         }
      }

      // Close errors are ignored, and input is set back to null whether or not the close works.
      try {
         this.input.close();
      } catch (Exception ex) {
      } finally {
         this.input = null;
      }

   }

   /**
    * Number of slots per record: 11 for version 2 and 5 for any other version.
    */
   private int getRecordStride() {
      return this.formatVersion == 2?11:5;
   }

   /**
    * Copies the record at index into entry. An index past the last full record does nothing. With
    * stride 5 and 15 slots, index 3 gives offset 15, which is more than 10, so nothing changes.
    */
   private void loadRecord(int index, Object[] records) {
      int stride = this.getRecordStride();
      int offset;
      if((offset = index * stride) > records.length - stride) {
         ;
      } else {
         // presetType is 2 for a five-slot record and is raised to 4 below for version 2 records.
         this.entry.presetType = 2;
         this.editIndex = offset;
         this.currentName = (String)records[offset + 0];
         // The address is "@" plus the domain slot, so the user only has to type the part before
         // the @.
         this.entry.emailAddress = "@" + (String)records[offset + 1];
         this.entry.outgoingServer = (String)records[offset + 3];
         this.entry.incomingServer = (String)records[offset + 2];
         this.entry.protocol = ((Integer)records[offset + 4]).intValue();
         // Both modes start at 1. The version 2 flags can only lower them to 0.
         this.entry.outgoingMode = 1;
         this.entry.incomingMode = 1;
         if(this.formatVersion == 2) {
            this.entry.presetType = 4;
            int value;
            if((value = ((Integer)records[offset + 5]).intValue()) == 0) {
               this.entry.incomingMode = 0;
            }

            if((value = ((Integer)records[offset + 6]).intValue()) == 0) {
               this.entry.outgoingMode = 0;
            }

            // Outgoing SSL kind: 1 gives SSL on port 465, 2 gives SSL on the port from slot 8, and
            // 0 gives plain port 25. Any other value leaves the SSL flag and port as they were.
            if((value = ((Integer)records[offset + 7]).intValue()) == 1) {
               this.entry.outgoingSsl = true;
               this.entry.outgoingPort = 465;
            } else if(value == 2) {
               this.entry.outgoingSsl = true;
               this.entry.outgoingPort = ((Integer)records[offset + 8]).intValue();
            } else if(value == 0) {
               this.entry.outgoingSsl = false;
               this.entry.outgoingPort = 25;
            }

            // Incoming SSL kind follows the same rule. Kind 1 gives port 993 when protocol is 1
            // and 995 otherwise, and kind 0 gives 143 or 110 the same way.
            if((value = ((Integer)records[offset + 9]).intValue()) == 1) {
               this.entry.incomingSsl = true;
               if(this.entry.protocol == 1) {
                  this.entry.incomingPort = 993;
               } else {
                  this.entry.incomingPort = 995;
               }
            } else if(value == 2) {
               this.entry.incomingSsl = true;
               this.entry.incomingPort = ((Integer)records[offset + 10]).intValue();
            } else if(value == 0) {
               this.entry.incomingSsl = false;
               if(this.entry.protocol == 1) {
                  this.entry.incomingPort = 143;
               } else {
                  this.entry.incomingPort = 110;
               }
            }
         }

         // Runs after all slots are copied, so the defaults are applied to the finished record
         // values.
         this.entry.applyDefaults();
      }
   }

   /**
    * Stores entry and then shows a confirmation. id, entryId and slot are assigned only while they
    * are still -1, so saving again keeps the same identity and slot. A failure while storing is
    * printed and shown as an error, and no confirmation is shown.
    */
   public final void saveRecord() {
      // Defaults are applied before any id or slot is assigned, so the stored entry is complete
      // even on a first save.
      this.entry.applyDefaults();

      try {
         if(this.entry.id == -1) {
            this.entry.id = SettingsStore.nextId();
         }

         if(this.entry.entryId == -1L) {
            this.entry.entryId = SettingsStore.nextEntryId();
         }

         if(this.entry.slot == -1) {
            this.entry.slot = this.recordStore.firstFreeIndex();
         }

         // Property 1 is refreshed from propertyValue() before the entry is written, so the stored
         // copy holds the current value.
         this.entry.setProperty(1, this.entry.propertyValue());
         // The folder position is looked up by the id just ensured above, then that entry and its
         // mail record are written and the store is saved.
         int folderIndex = this.recordStore.indexOfFolderKey(this.entry.id);
         this.recordStore.setFolderEntry(folderIndex, this.entry);
         this.recordStore.putMail(this.entry);
         this.recordStore.save(false, false);
      } catch (Exception ex) {
         ex.printStackTrace();
         this.navigator.showAlert(UiFactory.errorAlert(ex.toString(), -2));
         return;
      }

      this.navigator.showAlert(UiFactory.createConfirmation(Texts.format(2, new String[]{this.entry.name}), 1500));
   }

   /**
    * Returns the item that validate last pointed at. form must already be built, and
    * currentFieldIndex must be inside its size.
    */
   public final Item getCurrentItem() {
      return this.form.get(this.currentFieldIndex);
   }

   /**
    * Keeps related fields in step when the user edits one. The listener is removed at the start
    * and added back at the end, around any setString or setValue calls made here. The changed
    * item's position is found by comparing identities.
    */
   public final synchronized void itemStateChanged(Item item) {
      this.form.setItemStateListener((ItemStateListener)null);
      if(this.form != null) {
         int index = -1;
         int size = this.form.size();

         for(int i = 0; i < size && index == -1; ++i) {
            if(this.form.get(i) == item) {
               index = i;
            }
         }

         String text;
         // The cases use the same screen ids as showScreen and depend on that screen's item
         // layout.
         switch(this.midlet.currentState) {
         case 2006:
            // On screen 2006, item 1 is the address and item 2 the display name. Each edit of the
            // address refills the display name from Account.nameFromAddress, cut to the field's
            // maximum size, which showScreen sets to 100.
            if(index == 1) {
               this.textField = (TextField)this.form.get(index);
               text = this.textField.getString();
               this.textField = (TextField)this.form.get(index + 1);
               if((text = Account.nameFromAddress(text)).length() > this.textField.getMaxSize()) {
                  text = text.substring(0, this.textField.getMaxSize());
               }

               this.textField.setString(text);
            }
            break;
         case 2013:
         case 2606:
            // Items 1 and 2 of screens 2013/2606 are the two gauges. A value below the store's
            // minimum is raised back to that minimum.
            if(index == 1) {
               this.gauge = (Gauge)this.form.get(index);
               if(this.gauge.getValue() < SettingsStore.getMinMailsPerSession()) {
                  this.gauge.setValue(SettingsStore.getMinMailsPerSession());
               }
               break;
            }

            if(index == 2) {
               this.gauge = (Gauge)this.form.get(index);
               if(this.gauge.getValue() < SettingsStore.getMinMessageSizeKb()) {
                  this.gauge.setValue(SettingsStore.getMinMessageSizeKb());
               }
               break;
            }

            // Item 4 is the SSL checkbox only when SSL is supported; otherwise item 4 is the port
            // field and nothing changes here.
            if(index == 4 && SettingsStore.isSslSupported()) {
               boolean[] flags = new boolean[1];
               this.choiceGroup = (ChoiceGroup)item;
               this.choiceGroup.getSelectedFlags(flags);
               boolean checked = flags[0];
               TextField portField = (TextField)this.form.get(5);
               text = portField.getString();
               // Switch between the plain and SSL default ports unless the user typed another one
               if(checked) {
                  // Only a port that is empty or equal to the other default is changed. With
                  // protocol 0, checking the box turns "110" into "995", while a typed "2525"
                  // stays as it is.
                  if(this.entry.protocol == 0 && (text.equals(String.valueOf(110)) || text.length() <= 0)) {
                     portField.setString(String.valueOf(995));
                  } else if(this.entry.protocol == 1 && (text.equals(String.valueOf(143)) || text.length() <= 0)) {
                     portField.setString(String.valueOf(993));
                  }
               } else if(this.entry.protocol == 0 && (text.equals(String.valueOf(995)) || text.length() <= 0)) {
                  portField.setString(String.valueOf(110));
               } else if(this.entry.protocol == 1 && (text.equals(String.valueOf(993)) || text.length() <= 0)) {
                  portField.setString(String.valueOf(143));
               }
            }
            break;
         case 2015:
         case 2607:
            // On screens 2015/2607 item 4 is the SSL checkbox and item 5 the port. Checking it
            // turns "25" or an empty field into "465", and unchecking turns "465" or an empty
            // field into "25".
            if(index == 4 && SettingsStore.isSslSupported()) {
               boolean[] flags = new boolean[1];
               this.choiceGroup = (ChoiceGroup)item;
               this.choiceGroup.getSelectedFlags(flags);
               this.textField = (TextField)this.form.get(5);
               text = this.textField.getString();
               if(flags[0] != false) {
                  if(text.equals(String.valueOf(25)) || text.length() <= 0) {
                     this.textField.setString(String.valueOf(465));
                  }
               } else if(text.equals(String.valueOf(465)) || text.length() <= 0) {
                  this.textField.setString(String.valueOf(25));
               }
            }
         }
      }

      this.form.setItemStateListener(this);
   }

   /**
    * Linear search of ids, giving the first position whose id matches. It returns -1 when there is
    * no match or ids was never loaded, such as when names are not loaded or the version is not 2.
    */
   public final int findIndexById(int id) {
      int found = -1;
      if(this.ids != null) {
         for(int i = 0; found == -1 && i < this.ids.length; ++i) {
            if(this.ids[i] == id) {
               found = i;
            }
         }
      }

      return found;
   }

   /**
    * Parses the first three characters of the networkID system property as an int. If that
    * property is missing, shorter than three characters or not numeric, the mnc property is tried
    * the same way. With "24405" the result is 244, and it is -1 when both fail.
    */
   public static int getNetworkId() {
      int countryCode = -1;
      String networkId = System.getProperty("com.nokia.mid.networkID");
      String mnc = System.getProperty("com.nokia.mid.mnc");
      if(networkId != null && networkId.length() >= 3) {
         try {
            countryCode = Integer.parseInt(networkId.substring(0, 3));
         } catch (NumberFormatException ex) {
            countryCode = -1;
         }
      }

      if(mnc != null && countryCode == -1 && mnc.length() >= 3) {
         try {
            countryCode = Integer.parseInt(mnc.substring(0, 3));
         } catch (NumberFormatException ex) {
            countryCode = -1;
         }
      }

      return countryCode;
   }

   /**
    * Checks the current form for the given screen and throws IllegalArgumentException with a text
    * from Texts when a check fails. Before each check currentFieldIndex is set, so the caller can
    * move focus to the failing item. Screens not listed pass without checks.
    */
   public final void validate(int screenId) throws IllegalArgumentException {
      int fieldIndex;
      TextField field;
      TextField confirmField;
      String value;
      String confirmValue;
      switch(screenId) {
      case 2006:
         this.currentFieldIndex = 1;
         // An empty address is refilled with entry.emailAddress, for example "@domain" from a
         // preset, before the error is thrown.
         if((field = (TextField)this.form.get(1)).getString().length() == 0) {
            field.setString(this.entry.emailAddress);
            throw new IllegalArgumentException(Texts.get(21));
         }
         break;
      case 2007:
      case 2010:
      case 2604:
         // Screen 2007 puts a label first, so its server field is at 2; screen 2604 has no label,
         // so it starts at 1. Screen 2010 has no server field and starts at the user field, item
         // 0. For 2007 the user, password and confirmation are items 3, 4 and 5.
         fieldIndex = screenId == 2007?2:(screenId == 2604?1:0);
         if(screenId != 2010) {
            this.currentFieldIndex = fieldIndex;
            if((field = (TextField)this.form.get(fieldIndex++)).getString().length() == 0) {
               throw new IllegalArgumentException(Texts.get(23));
            }
         }

         this.currentFieldIndex = fieldIndex;
         if((field = (TextField)this.form.get(fieldIndex++)).getString().length() == 0) {
            throw new IllegalArgumentException(Texts.get(24));
         }

         this.currentFieldIndex = fieldIndex;
         field = (TextField)this.form.get(fieldIndex++);
         value = field.getString();
         confirmField = (TextField)this.form.get(fieldIndex);
         confirmValue = confirmField.getString();
         // A mismatch clears both fields so the user retypes them.
         if(!value.equals(confirmValue)) {
            confirmField.setString("");
            field.setString("");
            throw new IllegalArgumentException(Texts.get(63));
         }

         // Matching passwords pass, and two empty fields also pass; the lines that follow only
         // clear the already empty fields again.
         if(value.length() != 0 || confirmValue.length() != 0) {
            return;
         }

         confirmField.setString("");
         field.setString("");
         return;
      // Screen 2008 layout: label 0, protocol 1, server 2, user 3, password 4, confirmation 5,
      // label 6, outgoing server 7, login choice 8, then outgoing user, password and confirmation
      // at 9–11. An empty incoming password is accepted when both fields match.
      case 2008:
         this.currentFieldIndex = 2;
         if((field = (TextField)this.form.get(2)).getString().length() == 0) {
            throw new IllegalArgumentException(Texts.get(23));
         }

         this.currentFieldIndex = 3;
         if((field = (TextField)this.form.get(3)).getString().length() == 0) {
            throw new IllegalArgumentException(Texts.get(24));
         }

         this.currentFieldIndex = 4;
         field = (TextField)this.form.get(4);
         value = field.getString();
         confirmField = (TextField)this.form.get(5);
         if(!value.equals(confirmField.getString())) {
            confirmField.setString("");
            field.setString("");
            throw new IllegalArgumentException(Texts.get(63));
         }

         if(value.length() == 0) {
            confirmField.setString("");
            field.setString("");
         }

         this.currentFieldIndex = 7;
         if((field = (TextField)this.form.get(7)).getString().length() == 0) {
            throw new IllegalArgumentException(Texts.get(23));
         }

         this.choiceGroup = (ChoiceGroup)this.form.get(8);
         // Choice 2 means a separate outgoing login. Here the password must match its confirmation
         // and must not be empty, or both fields are cleared and an error is thrown.
         if(this.choiceGroup.getSelectedIndex() == 2) {
            this.currentFieldIndex = 9;
            if((field = (TextField)this.form.get(9)).getString().length() == 0) {
               throw new IllegalArgumentException(Texts.get(24));
            }

            this.currentFieldIndex = 10;
            field = (TextField)this.form.get(10);
            value = field.getString();
            confirmField = (TextField)this.form.get(11);
            if(value.equals(confirmField.getString()) && value.length() != 0) {
               break;
            }

            confirmField.setString("");
            field.setString("");
            throw new IllegalArgumentException(Texts.get(63));
         }
         break;
      case 2009:
      case 2011:
      case 2605:
         // The outgoing server is item 1 on 2009 (after a label) and item 0 on 2605. Screen 2011
         // has no server field, so its login choice is item 0.
         fieldIndex = 2009 == screenId?1:0;
         if(screenId != 2011) {
            this.currentFieldIndex = fieldIndex;
            if((field = (TextField)this.form.get(fieldIndex++)).getString().length() == 0) {
               throw new IllegalArgumentException(Texts.get(23));
            }
         }

         this.choiceGroup = (ChoiceGroup)this.form.get(fieldIndex++);
         // The custom login fields are checked only for choice 2. The password may be empty there
         // as long as the confirmation matches.
         if(this.choiceGroup.getSelectedIndex() == 2) {
            this.currentFieldIndex = fieldIndex;
            if((field = (TextField)this.form.get(fieldIndex++)).getString().length() == 0) {
               throw new IllegalArgumentException(Texts.get(24));
            }

            this.currentFieldIndex = fieldIndex;
            field = (TextField)this.form.get(fieldIndex++);
            value = field.getString();
            confirmField = (TextField)this.form.get(fieldIndex);
            if(!value.equals(confirmField.getString())) {
               confirmField.setString("");
               field.setString("");
               throw new IllegalArgumentException(Texts.get(63));
            }
         }
         break;
      case 2016:
      case 2023:
      case 2026:
         // An empty name does not fail. It is filled with defaultName(), cut to its first 19
         // characters when longer than 20, and validation passes.
         this.currentFieldIndex = 0;
         if((field = (TextField)this.form.get(0)).getString().length() == 0) {
            String defaultName = this.entry.defaultName();
            if(defaultName.length() > 20) {
               defaultName = defaultName.substring(0, 19);
            }

            field.setString(defaultName);
            return;
         }
         break;
      case 2021:
      case 2022:
         // Items exist only for the parts entry needs, in the order showScreen appended them, so
         // fieldIndex moves on as each group is checked.
         fieldIndex = 0;
         if(this.entry.needsAddress()) {
            this.currentFieldIndex = 0;
            if((field = (TextField)this.form.get(fieldIndex++)).getString().length() == 0) {
               field.setString(this.entry.emailAddress);
               throw new IllegalArgumentException(Texts.get(21));
            }
         }

         if(this.entry.needsLogin()) {
            this.currentFieldIndex = fieldIndex;
            if((field = (TextField)this.form.get(fieldIndex++)).getString().length() == 0) {
               throw new IllegalArgumentException(Texts.get(24));
            }

            this.currentFieldIndex = fieldIndex;
            field = (TextField)this.form.get(fieldIndex++);
            value = field.getString();
            // The extra increment moves past the confirmation field, so fieldIndex then points at
            // the login choice.
            confirmField = (TextField)this.form.get(fieldIndex++);
            if(!value.equals(confirmField.getString())) {
               confirmField.setString("");
               field.setString("");
               throw new IllegalArgumentException(Texts.get(63));
            }
         }

         if(this.entry.needsOutgoingLogin()) {
            this.choiceGroup = (ChoiceGroup)this.form.get(fieldIndex++);
            if(this.choiceGroup.getSelectedIndex() == 2) {
               this.currentFieldIndex = fieldIndex;
               if((field = (TextField)this.form.get(fieldIndex++)).getString().length() == 0) {
                  throw new IllegalArgumentException(Texts.get(24));
               }

               this.currentFieldIndex = fieldIndex;
               field = (TextField)this.form.get(fieldIndex++);
               value = field.getString();
               confirmField = (TextField)this.form.get(fieldIndex);
               if(!value.equals(confirmField.getString())) {
                  confirmField.setString("");
                  field.setString("");
                  throw new IllegalArgumentException(Texts.get(63));
               }
            }
         }
         break;
      // Name is item 0 and address item 2. The display name at item 1 may be empty, and an empty
      // field is refilled with its default before the error is thrown.
      case 2603:
         this.currentFieldIndex = 0;
         if((field = (TextField)this.form.get(0)).getString().length() == 0) {
            field.setString(this.entry.defaultName());
            throw new IllegalArgumentException(Texts.get(20));
         }

         this.currentFieldIndex = 2;
         if((field = (TextField)this.form.get(2)).getString().length() == 0) {
            field.setString(this.entry.emailAddress);
            throw new IllegalArgumentException(Texts.get(21));
         }
      }

   }

   /**
    * Copies the values of the current form into entry, using the same item positions as showScreen
    * and validate. It is meant to run after validate has passed for the same screen, because no
    * field is checked here.
    */
   public final void applyForm(int screenId) {
      TextField field;
      boolean[] flags;
      int fieldIndex;
      switch(screenId) {
      case 2006:
         field = (TextField)this.form.get(1);
         this.entry.emailAddress = field.getString();
         field = (TextField)this.form.get(2);
         this.entry.displayName = field.getString();
         // An empty display name is replaced with defaultDisplayName().
         if(this.entry.displayName.length() == 0) {
            this.entry.displayName = this.entry.defaultDisplayName();
            return;
         }
         break;
      case 2007:
      case 2010:
      case 2604:
         // Choice index 1 sets protocol 1, and any other choice sets 0. The confirmation field is
         // not read, since validate already compared it.
         if(screenId == 2007 || screenId == 2604) {
            fieldIndex = screenId == 2604?0:1;
            this.choiceGroup = (ChoiceGroup)this.form.get(fieldIndex++);
            this.entry.protocol = this.choiceGroup.getSelectedIndex() == 1?1:0;
            field = (TextField)this.form.get(fieldIndex++);
            this.entry.incomingServer = field.getString();
         } else {
            fieldIndex = 0;
         }

         field = (TextField)this.form.get(fieldIndex++);
         this.entry.userName = field.getString();
         field = (TextField)this.form.get(fieldIndex);
         this.entry.password = field.getString();
         // The incoming port is reset from protocol and the current SSL flag, which overwrites any
         // port set before. Protocol 1 gets 993 with SSL and 143 without; protocol 0 gets 995 or
         // 110. Without SSL support only 143 and 110 are used.
         if(SettingsStore.isSslSupported()) {
            if(this.entry.protocol == 1 && this.entry.incomingSsl) {
               this.entry.incomingPort = 993;
               return;
            }

            if(this.entry.protocol == 1 && !this.entry.incomingSsl) {
               this.entry.incomingPort = 143;
               return;
            }

            if(this.entry.protocol == 0 && this.entry.incomingSsl) {
               this.entry.incomingPort = 995;
               return;
            }

            if(this.entry.protocol == 0 && !this.entry.incomingSsl) {
               this.entry.incomingPort = 110;
               return;
            }
            break;
         }

         if(this.entry.protocol == 1) {
            this.entry.incomingPort = 143;
            return;
         }

         if(this.entry.protocol == 0) {
            this.entry.incomingPort = 110;
            return;
         }
         break;
      // Same incoming fields as the separate screens, then the outgoing server at 7 and the login
      // choice at 8.
      case 2008:
         this.choiceGroup = (ChoiceGroup)this.form.get(1);
         this.entry.protocol = this.choiceGroup.getSelectedIndex() == 1?1:0;
         field = (TextField)this.form.get(2);
         this.entry.incomingServer = field.getString();
         field = (TextField)this.form.get(3);
         this.entry.userName = field.getString();
         field = (TextField)this.form.get(4);
         this.entry.password = field.getString();
         if(SettingsStore.isSslSupported()) {
            if(this.entry.protocol == 1 && this.entry.incomingSsl) {
               this.entry.incomingPort = 993;
            } else if(this.entry.protocol == 1 && !this.entry.incomingSsl) {
               this.entry.incomingPort = 143;
            } else if(this.entry.protocol == 0 && this.entry.incomingSsl) {
               this.entry.incomingPort = 995;
            } else if(this.entry.protocol == 0 && !this.entry.incomingSsl) {
               this.entry.incomingPort = 110;
            }
         } else if(this.entry.protocol == 1) {
            this.entry.incomingPort = 143;
         } else if(this.entry.protocol == 0) {
            this.entry.incomingPort = 110;
         }

         field = (TextField)this.form.get(7);
         this.entry.outgoingServer = field.getString();
         this.choiceGroup = (ChoiceGroup)this.form.get(8);
         // Choice 0 reuses the incoming login and raises outgoingMode from 0 to 1. Choice 1 clears
         // the outgoing login and sets mode 0. Choice 2 takes items 9 and 10 and also raises mode
         // 0 to 1.
         if(this.choiceGroup.getSelectedIndex() == 0) {
            this.entry.outgoingUserName = this.entry.userName;
            this.entry.outgoingPassword = this.entry.password;
            if(this.entry.outgoingMode != 0) {
               return;
            }

            this.entry.outgoingMode = 1;
            return;
         }

         if(this.choiceGroup.getSelectedIndex() == 1) {
            this.entry.outgoingUserName = "";
            this.entry.outgoingPassword = "";
            this.entry.outgoingMode = 0;
            return;
         }

         if(this.choiceGroup.getSelectedIndex() == 2) {
            field = (TextField)this.form.get(9);
            this.entry.outgoingUserName = field.getString();
            field = (TextField)this.form.get(10);
            this.entry.outgoingPassword = field.getString();
            if(this.entry.outgoingMode != 0) {
               return;
            }

            this.entry.outgoingMode = 1;
            return;
         }
         break;
      case 2009:
      case 2011:
      case 2605:
         // The outgoing server is item 1 on 2009 and item 0 on 2605. Screen 2011 has no server
         // field, so its login choice is item 0.
         if(screenId == 2009 || screenId == 2605) {
            fieldIndex = 1;
            if(screenId == 2605) {
               fieldIndex = 0;
            }

            field = (TextField)this.form.get(fieldIndex++);
            this.entry.outgoingServer = field.getString();
         } else {
            fieldIndex = 0;
         }

         this.choiceGroup = (ChoiceGroup)this.form.get(fieldIndex++);
         if(this.choiceGroup.getSelectedIndex() == 0) {
            this.entry.outgoingUserName = this.entry.userName;
            this.entry.outgoingPassword = this.entry.password;
            if(this.entry.outgoingMode != 0) {
               return;
            }

            this.entry.outgoingMode = 1;
            return;
         }

         if(this.choiceGroup.getSelectedIndex() == 1) {
            this.entry.outgoingUserName = "";
            this.entry.outgoingPassword = "";
            this.entry.outgoingMode = 0;
            return;
         }

         if(this.choiceGroup.getSelectedIndex() == 2) {
            field = (TextField)this.form.get(fieldIndex++);
            this.entry.outgoingUserName = field.getString();
            field = (TextField)this.form.get(fieldIndex);
            this.entry.outgoingPassword = field.getString();
            if(this.entry.outgoingMode != 0) {
               return;
            }

            this.entry.outgoingMode = 1;
            return;
         }
         break;
      // The options group has four boxes for protocol 1 and two otherwise, and flagIndex walks
      // them in the order showScreen set them. With protocol 1 the fields read flags 0 to 3; with
      // protocol 0, commonOption reads flag 0 and lastOption reads flag 1.
      case 2013:
      case 2606:
         fieldIndex = 0;
         int flagIndex = 0;
         this.choiceGroup = (ChoiceGroup)this.form.get(fieldIndex++);
         if(this.entry.protocol == 1) {
            flags = new boolean[4];
            this.choiceGroup.getSelectedFlags(flags);
            this.entry.firstImapOption = flags[flagIndex++];
         } else {
            flags = new boolean[2];
            this.choiceGroup.getSelectedFlags(flags);
         }

         this.entry.commonOption = flags[flagIndex++];
         if(this.entry.protocol == 1) {
            this.entry.secondImapOption = flags[flagIndex++];
         }

         this.entry.lastOption = flags[flagIndex];
         this.gauge = (Gauge)this.form.get(fieldIndex++);
         this.entry.mailsPerSession = this.gauge.getValue();
         this.gauge = (Gauge)this.form.get(fieldIndex++);
         this.entry.messageSizeKb = this.gauge.getValue();
         this.choiceGroup = (ChoiceGroup)this.form.get(fieldIndex++);
         int connectionMode;
         // Turns the list position into a stored mode, the reverse of the preselection in
         // showScreen: 0→0, 1→1, 2→16, 3→15, 4→11 and 5→10. Position 6 exists only in the protocol
         // 0 list and gives 13.
         switch(this.choiceGroup.getSelectedIndex()) {
         case 1:
            connectionMode = 1;
            break;
         case 2:
            connectionMode = 16;
            break;
         case 3:
            connectionMode = 15;
            break;
         case 4:
            connectionMode = 11;
            break;
         case 5:
            connectionMode = 10;
            break;
         case 6:
            connectionMode = this.entry.protocol == 0?13:0;
            break;
         default:
            connectionMode = 0;
         }

         this.entry.incomingMode = connectionMode;
         // Cleared first because without SSL support there is no checkbox, and the port field
         // comes right after the mode choice.
         this.entry.incomingSsl = false;
         if(SettingsStore.isSslSupported()) {
            this.choiceGroup = (ChoiceGroup)this.form.get(fieldIndex++);
            boolean[] sslFlags = new boolean[this.choiceGroup.size()];
            this.choiceGroup.getSelectedFlags(sslFlags);
            this.entry.incomingSsl = sslFlags[0];
         }

         field = (TextField)this.form.get(fieldIndex);
         // Parses the port text, passing the current port as the fallback value.
         this.entry.incomingPort = UiFactory.parseIntOrDefault(field.getString(), this.entry.incomingPort);
         break;
      // Items 0 to 3 are read at fixed positions, while fieldIndex is counted up to 4 along the
      // way. That leaves it on the SSL checkbox, or on the port field when SSL is not supported.
      case 2015:
      case 2607:
         fieldIndex = 1;
         field = (TextField)this.form.get(0);
         this.entry.senderAddress = field.getString();
         fieldIndex++;
         this.choiceGroup = (ChoiceGroup)this.form.get(1);
         boolean[] signatureFlags = new boolean[this.choiceGroup.size()];
         this.choiceGroup.getSelectedFlags(signatureFlags);
         // When the box is unchecked the signature is cleared, even if the text field still has
         // text in it.
         if(signatureFlags[0] != false) {
            fieldIndex++;
            field = (TextField)this.form.get(2);
            this.entry.signature = field.getString();
         } else {
            fieldIndex++;
            this.entry.signature = "";
         }

         fieldIndex++;
         this.choiceGroup = (ChoiceGroup)this.form.get(3);
         // Positions 0–5 map to modes 0, 1, 16, 15, 11 and 10. Any other position leaves
         // outgoingMode unchanged.
         switch(this.choiceGroup.getSelectedIndex()) {
         case 0:
            this.entry.outgoingMode = 0;
            break;
         case 1:
            this.entry.outgoingMode = 1;
            break;
         case 2:
            this.entry.outgoingMode = 16;
            break;
         case 3:
            this.entry.outgoingMode = 15;
            break;
         case 4:
            this.entry.outgoingMode = 11;
            break;
         case 5:
            this.entry.outgoingMode = 10;
         }

         this.entry.outgoingSsl = false;
         if(SettingsStore.isSslSupported()) {
            this.choiceGroup = (ChoiceGroup)this.form.get(fieldIndex++);
            flags = new boolean[this.choiceGroup.size()];
            this.choiceGroup.getSelectedFlags(flags);
            this.entry.outgoingSsl = flags[0];
         }

         field = (TextField)this.form.get(fieldIndex);
         this.entry.outgoingPort = UiFactory.parseIntOrDefault(field.getString(), this.entry.outgoingPort);
         break;
      case 2016:
      case 2023:
      case 2026:
         field = (TextField)this.form.get(0);
         this.entry.name = field.getString();
         return;
      case 2021:
      case 2022:
         fieldIndex = 0;
         if(this.entry.needsAddress()) {
            field = (TextField)this.form.get(fieldIndex++);
            this.entry.emailAddress = field.getString();
         }

         if(this.entry.needsLogin()) {
            field = (TextField)this.form.get(fieldIndex++);
            this.entry.userName = field.getString();
            field = (TextField)this.form.get(fieldIndex++);
            this.entry.password = field.getString();
            // Moves past the confirmation field, which validate has already compared.
            fieldIndex++;
         }

         if(this.entry.needsOutgoingLogin()) {
            this.choiceGroup = (ChoiceGroup)this.form.get(fieldIndex++);
            // Unlike screen 2008, reusing the incoming login or entering a custom one leaves
            // outgoingMode as it is. Only choice 1 sets it to 0.
            if(this.choiceGroup.getSelectedIndex() == 0) {
               this.entry.outgoingUserName = this.entry.userName;
               this.entry.outgoingPassword = this.entry.password;
               return;
            }

            if(this.choiceGroup.getSelectedIndex() == 1) {
               this.entry.outgoingUserName = "";
               this.entry.outgoingPassword = "";
               this.entry.outgoingMode = 0;
               return;
            }

            if(this.choiceGroup.getSelectedIndex() == 2) {
               field = (TextField)this.form.get(fieldIndex++);
               this.entry.outgoingUserName = field.getString();
               field = (TextField)this.form.get(fieldIndex);
               this.entry.outgoingPassword = field.getString();
               return;
            }
         }
         break;
      // Name, display name and address are items 0, 1 and 2. An empty display name gets its
      // default.
      case 2603:
         field = (TextField)this.form.get(0);
         this.entry.name = field.getString();
         field = (TextField)this.form.get(1);
         this.entry.displayName = field.getString();
         field = (TextField)this.form.get(2);
         this.entry.emailAddress = field.getString();
         if(this.entry.displayName.length() == 0) {
            this.entry.displayName = this.entry.defaultDisplayName();
            return;
         }
      }

   }

   /**
    * Builds and shows the screen for screenId, storing it in form, list or alert for validate,
    * applyForm and itemStateChanged to use. Each case first gets the shared commands it adds
    * through CommandHandler.ensureCommand and keeps them in CommandHandler fields. The result is
    * true only for ids 2608–2612, even when the save there fails; all other ids return false.
    */
   public final boolean showScreen(int screenId, Object[] args) {
      boolean handled = false;
      switch(screenId) {
      case 2000:
         // An intro form. editIndex is cleared so later screens treat this run as a new setup.
         this.editIndex = -1;
         this.commands.currentState = CommandHandler.ensureCommand(this.commands.currentState, Texts.get(367), 2, 0);
         this.commands.nextCommand = CommandHandler.ensureCommand(this.commands.nextCommand, Texts.get(371), 4, 0);
         this.form = UiFactory.createMessageForm(Texts.get(191), Texts.get(297), this.commands, this.commands.currentState, this.commands.nextCommand);
         this.form.append(UiFactory.createLabel(null, Texts.get(298)));
         this.navigator.show(this.form);
         break;
      case 2001: {
         // Starts a new setup run: the group records, counters and entry are reset, and the first
         // block of records is loaded. That block is read from the resource only on the first call
         // because it is cached.
         this.editIndex = -1;
         this.secondaryItems = null;
         this.total = -1;
         this.position = -1;
         this.entry.reset();
         try {
            this.loadData(1, 0);
         } catch (Exception ex) {
            // A load failure is only printed. The list is still built, with just its two fixed
            // entries if no records were loaded.
            ex.printStackTrace();
         }

         this.commands.currentState = CommandHandler.ensureCommand(this.commands.currentState, Texts.get(367), 2, 0);
         this.list = new List(Texts.get(260), 3);
         this.list.append(Texts.get(278), null);
         // The list holds one fixed entry, then one entry per record name taken from slot 0, then
         // one more fixed entry.
         if(this.primaryItems != null) {
            int stride = this.getRecordStride();
            int offset = 0;

            while(offset < this.primaryItems.length) {
               this.list.append((String)this.primaryItems[offset], null);
               offset += stride;
            }
         }

         this.list.append(Texts.get(282), null);
         this.list.addCommand(this.commands.currentState);
         this.list.setCommandListener(this.commands);
         this.navigator.show(this.list);
         break;
      }
      case 2002:
         // The first numbered step: position 2 of 8.
         this.total = 8;
         this.position = 2;
         this.commands.currentState = CommandHandler.ensureCommand(this.commands.currentState, Texts.get(367), 2, 0);
         this.commands.nextCommand = CommandHandler.ensureCommand(this.commands.nextCommand, Texts.get(371), 4, 0);
         this.form = UiFactory.createMessageForm(this.buildTitle(), Texts.get(303), this.commands, this.commands.nextCommand, this.commands.currentState);
         this.navigator.show(this.form);
         break;
      case 2003:
         try {
            // Names are read from the resource only on the first visit. On a failure the list is
            // shown empty.
            this.loadData(2, 0);
         } catch (Exception ex) {
            ex.printStackTrace();
         }

         this.commands.currentState = CommandHandler.ensureCommand(this.commands.currentState, Texts.get(367), 2, 0);
         this.list = new List(Texts.get(254), 3);
         if(this.names != null) {
            for(int i = 0; i < this.names.length; ++i) {
               this.list.append(this.names[i], null);
            }
         }

         this.list.addCommand(this.commands.currentState);
         this.list.setCommandListener(this.commands);
         this.navigator.show(this.list);
         break;
      case 2004:
      case 2005: {
         // args[0] is the chosen group number. Its records replace secondaryItems. Without args
         // the list shows the records already loaded.
         if(args != null) {
            Integer chosen = (Integer)args[0];
            this.selectedIndex = chosen.intValue();

            try {
               this.loadData(3, this.selectedIndex);
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }

         this.commands.currentState = CommandHandler.ensureCommand(this.commands.currentState, Texts.get(367), 2, 0);
         if(screenId == 2004) {
            this.list = new List(Texts.get(261), 3);
         } else {
            // This title indexes names, so names must already be loaded and selectedIndex must be
            // in range.
            this.list = new List(Texts.format(211, new String[]{this.names[this.selectedIndex]}), 3);
         }

         if(this.secondaryItems != null) {
            int stride = this.getRecordStride();
            int offset = 0;

            while(offset < this.secondaryItems.length) {
               this.list.append((String)this.secondaryItems[offset], null);
               offset += stride;
            }

            // Screen 2005 adds one more fixed entry after the records.
            if(screenId == 2005) {
               this.list.append(Texts.get(242), null);
            }
         }

         this.list.addCommand(this.commands.currentState);
         this.list.setCommandListener(this.commands);
         this.navigator.show(this.list);
         break;
      }
      case 2006:
         // args[0] is a record position. secondaryItems is used when a group is loaded; screen
         // 2001 clears it, so otherwise the first block's records are used.
         if(args != null) {
            Integer chosen = (Integer)args[0];

            if(this.secondaryItems != null) {
               this.loadRecord(chosen.intValue(), this.secondaryItems);
            } else {
               this.loadRecord(chosen.intValue(), this.primaryItems);
            }
         }

         this.commands.currentState = CommandHandler.ensureCommand(this.commands.currentState, Texts.get(367), 2, 0);
         this.commands.nextCommand = CommandHandler.ensureCommand(this.commands.nextCommand, Texts.get(371), 4, 0);
         // Layout: label 0, address 1, display name 2. itemStateChanged, validate and applyForm
         // depend on these positions.
         this.form = new Form(this.buildTitle());
         this.form.append(UiFactory.createLabel(null, Texts.get(302)));
         // The last createTextField argument is a MIDP TextField constraint: 1 is EMAILADDR and 0
         // is ANY.
         this.form.append(UiFactory.createTextField(Texts.get(345), this.entry.emailAddress, 128, 1));
         this.form.append(UiFactory.createTextField(Texts.get(346), this.entry.displayName, 100, 0));
         this.form.setItemStateListener(this);
         this.form.addCommand(this.commands.nextCommand);
         this.form.addCommand(this.commands.currentState);
         this.form.setCommandListener(this.commands);
         this.navigator.show(this.form);
         break;
      case 2007:
      case 2010:
      case 2604: {
         this.commands.currentState = CommandHandler.ensureCommand(this.commands.currentState, Texts.get(367), 2, 0);
         this.commands.nextCommand = CommandHandler.ensureCommand(this.commands.nextCommand, Texts.get(371), 4, 0);
         // Screen 2604 uses a fixed title and the other two use the step title.
         this.form = new Form(screenId == 2604?Texts.get(201):this.buildTitle());
         String userName = this.entry.userName;
         String server = this.entry.incomingServer;
         String userLabel;
         // Screen 2010 has no protocol or server fields, and its user label names the chosen
         // preset.
         if(screenId != 2007 && screenId != 2604) {
            userLabel = Texts.format(215, new String[]{this.currentName});
         } else {
            userLabel = Texts.get(359);
            if(screenId == 2007) {
               this.form.append(UiFactory.createLabel(null, Texts.get(318)));
            }

            this.choiceGroup = UiFactory.createExclusiveChoice(Texts.get(118), new String[]{Texts.get(129), Texts.get(120)});
            if(this.entry.protocol == 1) {
               this.choiceGroup.setSelectedIndex(1, true);
            }

            this.form.append(this.choiceGroup);
            // Only an empty server gets defaultServer(); a null server stays null.
            if(this.entry.incomingServer != null && this.entry.incomingServer.length() == 0) {
               server = this.entry.defaultServer();
            }

            this.textField = UiFactory.createTextField(Texts.get(364), server, 100, 1);
            this.form.append(this.textField);
         }

         if(this.entry.userName != null && this.entry.userName.length() == 0) {
            userName = this.entry.defaultUserName();
         }

         // 524288 is the NON_PREDICTIVE constraint, and 65536 on the next fields is PASSWORD.
         this.textField = UiFactory.createTextField(userLabel, userName, 100, 524288);
         this.textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
         this.form.append(this.textField);
         this.form.append(UiFactory.createTextField(Texts.get(361), this.entry.password, 100, 65536));
         // The password and its confirmation both start with the stored password, so an unchanged
         // form passes the match check.
         this.form.append(UiFactory.createTextField(Texts.get(363), this.entry.password, 100, 65536));
         this.form.setItemStateListener(this);
         this.form.addCommand(this.commands.nextCommand);
         this.form.addCommand(this.commands.currentState);
         this.form.setCommandListener(this.commands);
         this.navigator.show(this.form);
         break;
      }
      case 2008: {
         this.commands.currentState = CommandHandler.ensureCommand(this.commands.currentState, Texts.get(367), 2, 0);
         this.commands.nextCommand = CommandHandler.ensureCommand(this.commands.nextCommand, Texts.get(371), 4, 0);
         // Shows the step title for a new setup and a fixed title once a preset record has been
         // chosen.
         this.form = new Form(this.editIndex == -1?this.buildTitle():Texts.get(193));
         String userName = this.entry.userName;
         String server = this.entry.incomingServer;
         this.form.append(UiFactory.createLabel(null, Texts.get(300)));
         this.choiceGroup = UiFactory.createExclusiveChoice(Texts.get(118), new String[]{Texts.get(129), Texts.get(120)});
         if(this.entry.protocol == 1) {
            this.choiceGroup.setSelectedIndex(1, true);
         }

         this.form.append(this.choiceGroup);
         if(this.entry.incomingServer != null && this.entry.incomingServer.length() == 0) {
            server = this.entry.defaultServer();
         }

         this.textField = UiFactory.createTextField(Texts.get(352), server, 100, 1);
         this.form.append(this.textField);
         if(this.entry.userName != null && this.entry.userName.length() == 0) {
            userName = this.entry.defaultUserName();
         }

         this.textField = UiFactory.createTextField(Texts.get(353), userName, 100, 524288);
         this.textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
         this.form.append(this.textField);
         this.form.append(UiFactory.createTextField(Texts.get(351), this.entry.password, 100, 65536));
         this.form.append(UiFactory.createTextField(Texts.get(363), this.entry.password, 100, 65536));
         this.form.append(UiFactory.createLabel(null, Texts.get(301)));
         String outgoingUser = this.entry.outgoingUserName;
         String outgoingServer = this.entry.outgoingServer;
         if(this.entry.outgoingServer != null && this.entry.outgoingServer.length() == 0) {
            outgoingServer = this.entry.defaultServer();
         }

         this.form.append(UiFactory.createTextField(Texts.get(355), outgoingServer, 100, 1));
         this.choiceGroup = UiFactory.createExclusiveChoice(Texts.get(119), new String[]{Texts.get(134), Texts.get(125), Texts.get(133)});
         boolean customLogin = false;
         // The choice starts on the shared login when the outgoing user is empty or both login
         // values match the incoming ones. Otherwise it starts on the custom login, and the custom
         // fields are filled in.
         if(this.entry.outgoingMode == 0 && this.entry.outgoingUserName.length() == 0 && this.entry.outgoingPassword.length() == 0 && screenId == 2605) {
            this.choiceGroup.setSelectedIndex(1, true);
         } else if(this.entry.outgoingUserName.length() == 0) {
            this.choiceGroup.setSelectedIndex(0, true);
         } else if(this.entry.outgoingUserName.equals(this.entry.userName) && this.entry.outgoingPassword.equals(this.entry.password)) {
            this.choiceGroup.setSelectedIndex(0, true);
         } else {
            customLogin = true;
            this.choiceGroup.setSelectedIndex(2, true);
         }

         this.form.append(this.choiceGroup);
         if(this.entry.outgoingUserName != null && this.entry.outgoingUserName.length() == 0) {
            outgoingUser = this.entry.defaultUserName();
         }

         // The custom login fields start empty unless the custom login is preselected.
         this.textField = UiFactory.createTextField(Texts.get(356), customLogin?outgoingUser:"", 100, 524288);
         this.textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
         this.form.append(this.textField);
         this.textField = UiFactory.createTextField(Texts.get(354), customLogin?this.entry.outgoingPassword:"", 100, 65536);
         this.form.append(this.textField);
         this.textField = UiFactory.createTextField(Texts.get(363), customLogin?this.entry.outgoingPassword:"", 100, 65536);
         this.form.append(this.textField);
         this.form.setItemStateListener(this);
         this.form.addCommand(this.commands.nextCommand);
         this.form.addCommand(this.commands.currentState);
         this.form.setCommandListener(this.commands);
         this.navigator.show(this.form);
         break;
      }
      case 2009:
      case 2011:
      case 2605: {
         this.commands.currentState = CommandHandler.ensureCommand(this.commands.currentState, Texts.get(367), 2, 0);
         this.commands.nextCommand = CommandHandler.ensureCommand(this.commands.nextCommand, Texts.get(371), 4, 0);
         this.form = new Form(screenId == 2605?Texts.get(210):this.buildTitle());
         String outgoingUser = this.entry.outgoingUserName;
         String outgoingServer = this.entry.outgoingServer;
         // The label names the outgoing server on 2011, which has no server field. Screens with a
         // server field switch to a fixed label.
         String loginLabel = Texts.format(239, new String[]{this.entry.outgoingServer});
         if(screenId == 2009 || screenId == 2605) {
            if(screenId == 2009) {
               this.form.append(UiFactory.createLabel(null, Texts.get(329)));
            }

            if(this.entry.outgoingServer != null && this.entry.outgoingServer.length() == 0) {
               outgoingServer = this.entry.defaultServer();
            }

            this.form.append(UiFactory.createTextField(Texts.get(364), outgoingServer, 100, 1));
            loginLabel = Texts.get(119);
         }

         this.choiceGroup = UiFactory.createExclusiveChoice(loginLabel, new String[]{Texts.get(134), Texts.get(125), Texts.get(133)});
         boolean customLogin = false;
         // The no-login option (1) is preselected only on 2605, and only when outgoingMode is 0
         // and both outgoing login fields are empty. The other cases follow the same rules as
         // screen 2008.
         if(this.entry.outgoingMode == 0 && this.entry.outgoingUserName.length() == 0 && this.entry.outgoingPassword.length() == 0 && screenId == 2605) {
            this.choiceGroup.setSelectedIndex(1, true);
         } else if(this.entry.outgoingUserName.length() == 0) {
            this.choiceGroup.setSelectedIndex(0, true);
         } else if(this.entry.outgoingUserName.equals(this.entry.userName) && this.entry.outgoingPassword.equals(this.entry.password)) {
            this.choiceGroup.setSelectedIndex(0, true);
         } else {
            customLogin = true;
            this.choiceGroup.setSelectedIndex(2, true);
         }

         this.form.append(this.choiceGroup);
         if(this.entry.outgoingUserName != null && this.entry.outgoingUserName.length() == 0) {
            outgoingUser = this.entry.defaultUserName();
         }

         this.textField = UiFactory.createTextField(Texts.get(360), customLogin?outgoingUser:"", 100, 524288);
         this.textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
         this.form.append(this.textField);
         this.textField = UiFactory.createTextField(Texts.get(361), customLogin?this.entry.outgoingPassword:"", 100, 65536);
         this.form.append(this.textField);
         this.textField = UiFactory.createTextField(Texts.get(363), customLogin?this.entry.outgoingPassword:"", 100, 65536);
         this.form.append(this.textField);
         this.form.setItemStateListener(this);
         this.form.addCommand(this.commands.nextCommand);
         this.form.addCommand(this.commands.currentState);
         this.form.setCommandListener(this.commands);
         this.navigator.show(this.form);
         break;
      }
      case 2012:
      case 2014: {
         // Message-only screens that use the item and exit commands instead of back and next.
         this.commands.itemCommand = CommandHandler.ensureCommand(this.commands.itemCommand, Texts.get(375), 8, 0);
         this.commands.exitCommand = CommandHandler.ensureCommand(this.commands.exitCommand, Texts.get(370), 2, 0);
         String message = Texts.get(screenId == 2014?328:336);
         this.form = UiFactory.createMessageForm(this.buildTitle(), message, this.commands, this.commands.itemCommand, this.commands.exitCommand);
         this.navigator.show(this.form);
         break;
      }
      case 2013:
      case 2606: {
         this.commands.currentState = CommandHandler.ensureCommand(this.commands.currentState, Texts.get(367), 2, 0);
         this.commands.nextCommand = CommandHandler.ensureCommand(this.commands.nextCommand, Texts.get(371), 4, 0);
         // 2013 uses one title for a new setup and another for an edited preset; 2606 has its own
         // title.
         this.form = new Form(Texts.get(screenId == 2013?(this.editIndex == -1?200:192):199));
         this.choiceGroup = null;
         boolean[] flags;
         // The box order matches the order in which applyForm reads the flags back.
         if(this.entry.protocol == 1) {
            flags = new boolean[]{this.entry.firstImapOption, this.entry.commonOption, this.entry.secondImapOption, this.entry.lastOption};
            this.choiceGroup = UiFactory.createMultipleChoice(Texts.get(116), new String[]{Texts.get(127), Texts.get(122), Texts.get(130), Texts.get(113)});
         } else {
            this.choiceGroup = UiFactory.createMultipleChoice(Texts.get(116), new String[]{Texts.get(122), Texts.get(113)});
            flags = new boolean[]{this.entry.commonOption, this.entry.lastOption};
         }

         this.choiceGroup.setSelectedFlags(flags);
         this.form.append(this.choiceGroup);
         this.gauge = new Gauge(Texts.get(234), true, SettingsStore.getMaxMailsPerSession(), this.entry.mailsPerSession);
         this.form.append(this.gauge);
         this.gauge = new Gauge(Texts.get(218), true, SettingsStore.getMaxMessageSizeKb(), this.entry.messageSizeKb);
         this.form.append(this.gauge);
         if(this.entry.protocol == 1) {
            this.choiceGroup = UiFactory.createExclusiveChoice(Texts.get(117), new String[]{Texts.get(126), Texts.get(110), Texts.get(114), Texts.get(111), Texts.get(128), Texts.get(123)});
            // Maps the stored mode to a list position, the reverse of applyForm. A mode not listed
            // leaves the group's starting selection.
            switch(this.entry.incomingMode) {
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
            this.choiceGroup = UiFactory.createExclusiveChoice(Texts.get(117), new String[]{Texts.get(126), Texts.get(110), Texts.get(114), Texts.get(111), Texts.get(128), Texts.get(123), Texts.get(109)});
            switch(this.entry.incomingMode) {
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
         // Without SSL support there is no checkbox, and the port field becomes item 4 instead of
         // 5.
         if(SettingsStore.isSslSupported()) {
            this.choiceGroup = UiFactory.createMultipleChoice((String)null, new String[]{Texts.get(132)});
            this.choiceGroup.setSelectedFlags(new boolean[]{this.entry.incomingSsl});
            this.form.append(this.choiceGroup);
         }

         // The port field takes five characters with constraint 2, which is NUMERIC.
         this.form.append(UiFactory.createTextField(Texts.get(365), String.valueOf(this.entry.incomingPort), 5, 2));
         this.form.setItemStateListener(this);
         this.form.addCommand(this.commands.nextCommand);
         this.form.addCommand(this.commands.currentState);
         this.form.setCommandListener(this.commands);
         this.navigator.show(this.form);
         break;
      }
      case 2015:
      case 2607: {
         this.commands.currentState = CommandHandler.ensureCommand(this.commands.currentState, Texts.get(367), 2, 0);
         this.commands.nextCommand = CommandHandler.ensureCommand(this.commands.nextCommand, Texts.get(371), 4, 0);
         this.form = new Form(Texts.get(screenId == 2015?(this.editIndex == -1?209:192):208));
         this.textField = UiFactory.createTextField(Texts.get(362), this.entry.senderAddress, 128, 1);
         this.textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
         this.form.append(this.textField);
         this.choiceGroup = UiFactory.createMultipleChoice((String)null, new String[]{Texts.get(121)});
         // The signature box starts checked when a signature is already stored.
         boolean[] signatureFlags = new boolean[]{this.entry.signature.length() > 0};
         this.choiceGroup.setSelectedFlags(signatureFlags);
         this.form.append(this.choiceGroup);
         this.textField = UiFactory.createTextField((String)null, this.entry.signature, 200, 0);
         this.form.append(this.textField);
         this.choiceGroup = UiFactory.createExclusiveChoice(Texts.get(117), new String[]{Texts.get(126), Texts.get(110), Texts.get(114), Texts.get(111), Texts.get(128), Texts.get(123)});
         switch(this.entry.outgoingMode) {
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
         if(SettingsStore.isSslSupported()) {
            this.choiceGroup = UiFactory.createMultipleChoice((String)null, new String[]{Texts.get(132)});
            this.choiceGroup.setSelectedFlags(new boolean[]{this.entry.outgoingSsl});
            this.form.append(this.choiceGroup);
         }

         this.form.append(UiFactory.createTextField(Texts.get(365), String.valueOf(this.entry.outgoingPort), 5, 2));
         this.form.setItemStateListener(this);
         this.form.addCommand(this.commands.nextCommand);
         this.form.addCommand(this.commands.currentState);
         this.form.setCommandListener(this.commands);
         this.navigator.show(this.form);
         break;
      }
      case 2016:
      case 2023:
      case 2026: {
         // This screen uses its own pair of commands instead of back and next.
         this.commands.pendingAction = CommandHandler.ensureCommand(this.commands.pendingAction, Texts.get(142), 4, 0);
         this.commands.selectedIndex = CommandHandler.ensureCommand(this.commands.selectedIndex, Texts.get(368), 2, 0);
         // A new entry gets one more than the current folder count; a value set earlier is kept.
         if(this.currentIndex == -1) {
            this.currentIndex = this.recordStore.folderCount + 1;
         }

         // The name field always starts with defaultName(), not with entry.name.
         String defaultName = this.entry.defaultName();
         String title = Texts.get(195);
         String nameLabel = Texts.get(343);
         if(screenId == 2023 || screenId == 2026) {
            title = Texts.get(196);
         }

         this.form = new Form(title);
         this.form.append(UiFactory.createTextField(nameLabel, defaultName, 20, 0));
         if(screenId == 2016) {
            this.form.append(UiFactory.createLabel(null, Texts.get(333)));
         } else {
            this.form.append(UiFactory.createLabel(null, Texts.get(334)));
         }

         this.form.addCommand(this.commands.pendingAction);
         this.form.addCommand(this.commands.selectedIndex);
         this.form.setCommandListener(this.commands);
         this.navigator.show(this.form);
         break;
      }
      case 2018:
         this.alertShown = true;
         this.commands.previousCommand = CommandHandler.ensureCommand(this.commands.previousCommand, Texts.get(369), 2, 0);
         this.commands.nextCommand = CommandHandler.ensureCommand(this.commands.nextCommand, Texts.get(371), 4, 0);
         this.form = UiFactory.createMessageForm(Texts.get(190), Texts.get(217), this.commands, this.commands.nextCommand, this.commands.previousCommand);
         this.navigator.show(this.form);
         break;
      case 2019:
      case 2024:
         this.alertShown = true;
         this.commands.itemCommand = CommandHandler.ensureCommand(this.commands.itemCommand, Texts.get(375), 8, 0);
         this.commands.exitCommand = CommandHandler.ensureCommand(this.commands.exitCommand, Texts.get(370), 2, 0);
         this.form = UiFactory.createMessageForm(Texts.get(screenId == 2019?190:205), Texts.format(216, new String[]{this.entry.name}), this.commands, this.commands.itemCommand, this.commands.exitCommand);
         this.navigator.show(this.form);
         break;
      case 2020:
      case 2025:
         this.commands.itemCommand = CommandHandler.ensureCommand(this.commands.itemCommand, Texts.get(375), 8, 0);
         this.commands.exitCommand = CommandHandler.ensureCommand(this.commands.exitCommand, Texts.get(370), 2, 0);
         this.form = UiFactory.createMessageForm(Texts.get(screenId == 2020?190:205), Texts.get(197), this.commands, this.commands.itemCommand, this.commands.exitCommand);
         this.navigator.show(this.form);
         break;
      case 2021:
      case 2022: {
         this.commands.currentState = CommandHandler.ensureCommand(this.commands.currentState, Texts.get(367), 2, 0);
         this.commands.nextCommand = CommandHandler.ensureCommand(this.commands.nextCommand, Texts.get(371), 4, 0);
         // Fields are added only for what entry needs, in the order validate and applyForm walk
         // them. The outgoing login choice starts on the shared login with blank custom fields.
         this.form = new Form(Texts.get(196));
         if(this.entry.needsAddress()) {
            this.form.append(UiFactory.createTextField(Texts.get(345), this.entry.emailAddress, 128, 1));
         }

         if(this.entry.needsLogin()) {
            this.textField = UiFactory.createTextField(Texts.get(359), this.entry.userName, 100, 524288);
            this.textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
            this.form.append(this.textField);
            this.form.append(UiFactory.createTextField(Texts.get(361), this.entry.password, 100, 65536));
            this.form.append(UiFactory.createTextField(Texts.get(363), this.entry.password, 100, 65536));
         }

         if(this.entry.needsOutgoingLogin()) {
            this.choiceGroup = UiFactory.createExclusiveChoice(Texts.get(119), new String[]{Texts.get(134), Texts.get(125), Texts.get(133)});
            this.choiceGroup.setSelectedIndex(0, true);
            this.form.append(this.choiceGroup);
            this.textField = UiFactory.createTextField(Texts.get(360), "", 100, 524288);
            this.textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
            this.form.append(this.textField);
            this.textField = UiFactory.createTextField(Texts.get(361), "", 100, 65536);
            this.form.append(this.textField);
            this.textField = UiFactory.createTextField(Texts.get(363), "", 100, 65536);
            this.form.append(this.textField);
         }

         this.form.setItemStateListener(this);
         this.form.addCommand(this.commands.nextCommand);
         this.form.addCommand(this.commands.currentState);
         this.form.setCommandListener(this.commands);
         // The form is shown after an info alert that lasts 3000 ms.
         Alert notice = UiFactory.createInfoAlert(Texts.get(295), 3000);
         this.navigator.showAfterAlert(notice, this.form);
         break;
      }
      case 2027:
         this.commands.selectedIndex = CommandHandler.ensureCommand(this.commands.selectedIndex, Texts.get(368), 2, 0);
         this.commands.nextCommand = CommandHandler.ensureCommand(this.commands.nextCommand, Texts.get(371), 4, 0);
         this.alert = UiFactory.createQueryAlert(Texts.get(32), this.commands, this.commands.nextCommand, this.commands.selectedIndex);
         this.navigator.show(this.alert);
         break;
      case 2029:
         // args[0] must be a folder position. It is kept in currentIndex and used to name that
         // folder in the question.
         this.currentIndex = ((Integer)args[0]).intValue();
         this.commands.selectedIndex = CommandHandler.ensureCommand(this.commands.selectedIndex, Texts.get(368), 2, 0);
         this.commands.nextCommand = CommandHandler.ensureCommand(this.commands.nextCommand, Texts.get(371), 4, 0);
         this.alert = UiFactory.createQueryAlert(Texts.format(1, new String[]{this.recordStore.getFolderNames()[this.currentIndex]}), this.commands, this.commands.nextCommand, this.commands.selectedIndex);
         this.navigator.show(this.alert);
         break;
      case 2603:
         this.commands.currentState = CommandHandler.ensureCommand(this.commands.currentState, Texts.get(367), 2, 0);
         this.commands.nextCommand = CommandHandler.ensureCommand(this.commands.nextCommand, Texts.get(371), 4, 0);
         // Layout: name 0, display name 1, address 2, the positions validate and applyForm use for
         // 2603.
         this.form = new Form(Texts.get(206));
         this.form.append(UiFactory.createTextField(Texts.get(344), this.entry.name, 20, 0));
         this.form.append(UiFactory.createTextField(Texts.get(347), this.entry.displayName, 100, 0));
         this.form.append(UiFactory.createTextField(Texts.get(345), this.entry.emailAddress, 128, 1));
         this.form.setItemStateListener(this);
         this.form.addCommand(this.commands.nextCommand);
         this.form.addCommand(this.commands.currentState);
         this.form.setCommandListener(this.commands);
         this.navigator.show(this.form);
         break;
      case 2608:
      case 2609:
      case 2610:
      case 2611:
      case 2612: {
         // These are the same save steps as saveRecord, and the entry also becomes midlet.account.
         // Failures are printed and shown as an error, and no confirmation is queued.
         this.entry.applyDefaults();

         try {
            if(this.entry.id == -1) {
               this.entry.id = SettingsStore.nextId();
            }

            if(this.entry.entryId == -1L) {
               this.entry.entryId = SettingsStore.nextEntryId();
            }

            if(this.entry.slot == -1) {
               this.entry.slot = this.recordStore.firstFreeIndex();
            }

            this.entry.setProperty(1, this.entry.propertyValue());
            int folderIndex = this.recordStore.indexOfFolderKey(this.entry.id);
            this.recordStore.setFolderEntry(folderIndex, this.entry);
            this.recordStore.putMail(this.entry);
            this.recordStore.save(false, false);
            // The client's current account changes only after the store has saved without error.
            this.midlet.account = this.entry;
         } catch (Exception ex) {
            ex.printStackTrace();
            this.navigator.showAlert(UiFactory.errorAlert(ex.toString(), -2));
            return true;
         }

         // Text 46 is used for 2608, and each of the other four ids selects its own text.
         String message = Texts.get(46);
         if(screenId == 2609) {
            message = Texts.get(29);
         } else if(screenId == 2610) {
            message = Texts.get(61);
         } else if(screenId == 2611) {
            message = Texts.get(28);
         } else if(screenId == 2612) {
            message = Texts.get(60);
         }

         Alert confirmation = UiFactory.createConfirmation(message, 1500);
         // The confirmation is handed to the client's queue instead of being shown directly from
         // here.
         this.midlet.enqueue(4, new Object[]{confirmation});
         handled = true;
      }
      }

      return handled;
   }
}
