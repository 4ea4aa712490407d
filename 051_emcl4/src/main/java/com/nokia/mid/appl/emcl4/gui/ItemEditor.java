/*
 * Keeps the editable state of one MimeMessage and turns it into an LCDUI form and back. The
 * constructor calls load, which spreads headers into vectors of TextFields, a title and
 * description field, a priority label and a flat attachment vector. handleCommand builds or reuses
 * editForm, fills it through populateForm and sets its commands through attachCommands. submit,
 * saveDraft and saveLocally each call saveToRecord to write the fields back into the message, then
 * runTransaction stores it in a FolderList. The fields share one limit, fieldCount against
 * SettingsStore.getMaxComposingAddresses(), and currentItem carries the field to focus into the
 * next display.
 */
package com.nokia.mid.appl.emcl4.gui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.nokia.mid.appl.emcl4.AlertController;
import com.nokia.mid.appl.emcl4.AppController;
import com.nokia.mid.appl.emcl4.AppUtils;
import com.nokia.mid.appl.emcl4.CommandHandler;
import com.nokia.mid.appl.emcl4.Messages;
import com.nokia.mid.appl.emcl4.data.FolderList;
import com.nokia.mid.appl.emcl4.data.MimeMessage;
import com.nokia.mid.appl.emcl4.data.SettingsStore;

/**
 * Editor for storage items
 */
public final class ItemEditor {

 /**
  * Created only in case 1600 of handleCommand and reused afterwards; case 18 populates it without
  * creating it, so a 1600 call must come first.
  */
 private Form editForm = null;

 /**
  * Dropped in case 1600 and created lazily when command type 1604 or 1605 arrives, which is then
  * passed to it.
  */
 public FileBrowser commandMenu;

 /**
  * Set to 5 by the constructor. saveToRecord rewrites address headers for modes 2, 3 and 4, the
  * save methods assign a fresh record id in mode 1, and runTransaction flags the navigation entry
  * for modes 2 to 4.
  */
 public int mode;

 /**
  * When true, submit rewrites the stored entry in the SPECIAL_BASE + 0 folder and returns without
  * the info alert.
  */
 public boolean offlineMode = false;

 public boolean dirty = false;

 public boolean closeConfirmed;

 public boolean stopRequested;

 /**
  * Attachment number chosen in case 1606, multiplied by 3 to reach its slot in attachments; -1
  * means none and fails the bounds check in removeSelectedAttachment.
  */
 private int selectedIndex;

 /**
  * Counts URL, note and tag fields together. The add methods stop at the limit, populateForm
  * recounts it from the vector sizes, and attachCommands removes the field commands once it is
  * reached.
  */
 private int fieldCount;

 // User entered fields //

 private StringItem nameItem;

 /**
  * TextFields in display order; only the first one carries a label. load adds an empty field when
  * the header yields no entries.
  */
 private Vector urlFields;

 /**
  * Stays null until the first note field is added; populateForm skips it while null.
  */
 private Vector noteFields;

 /**
  * Stays null until the first tag field is added; populateForm skips it while null.
  */
 private Vector tagFields;

 /**
  * Loaded from header 10 with a 200-character cap; saveToRecord writes it back.
  */
 private TextField titleField;

 /**
  * Attachments as a vector of the form:
  * [0]: name String,  [1]: size long, [2]: offset long
  */
 private Vector attachments;

 /**
  * Shows the comma-joined attachment names. It is created once and its text is updated on each
  * populate, and it is removed from the form when attachments becomes null.
  */
 private StringItem attachmentsItem;

 /**
  * Created only by setPriority when the label is forced, so it stays null, and is left off the
  * form, for a level-1 message loaded with force false.
  */
 private StringItem priorityItem;

 /**
  * Holds extra slot 2 of the message, with a 5000-character cap.
  */
 private TextField descriptionField;

 // /////////////////////////////////

 private AppController appContext;

 /**
  * The field most recently added with visible true. handleCommand shows it instead of the whole
  * form, then clears it; adds with visible false clear it.
  */
 private Item currentItem;

 private MimeMessage message;

 /**
  * The list entry whose flags runTransaction updates after a save; may be null, and then no flags
  * change.
  */
 private RecordItem navigation;

 /**
  * Constructor
  */
 public ItemEditor(AppController context, MimeMessage record,
  RecordItem uirecord) {
  appContext = context;
  mode = 5;
  navigation = uirecord;
  // load builds every field, so isEmpty, populateForm and saveToRecord rely on this having run.
  load(record);
 }

 public boolean hasAnyText() {
  // True as soon as any URL, note or tag field holds at least one character.
  return hasText(urlFields) || hasText(noteFields) || hasText(tagFields);
 }

 /**
  * Empty means no text in any address-style field, an empty title and description, and no
  * attachments.
  */
 public boolean isEmpty() {
  boolean noText = !hasAnyText();
  boolean noSubject = titleField.getString().length() == 0;
  boolean noBody = descriptionField.getString().length() == 0;
  boolean noAttachments = attachments == null;

  return noText && noSubject && noBody && noAttachments;
 }

 /**
  * Counts non-empty fields and reports whether the count is non-zero; a null vector gives false.
  */
 private static boolean hasText(Vector list) {
  int count = 0;
  if (list != null) {
   for (int i = 0, max = list.size(); i < max; i++) {
    TextField targetField = (TextField) list.elementAt(i);
    if (targetField.getString().length() > 0) {
     count++;
    }
   }
  }
  return (count != 0) ? true : false;
 }

 public final void setName(String name) {
  // Writes extra slot 1, the same slot that saveToRecord fills with SettingsStore.defaultEncoding
  // when it is empty.
  message.setExtra(1, name);
 }

 /**
  * Writes headers 16 and 15 for levels 0 to 2. Levels 0 and 2 force the label; for example, level
  * 2 sets "5 (Lowest)" and "Low", takes label text 322 and creates or updates priorityItem. At
  * level 1 with force false, an existing priorityItem keeps its previous text. Any other level
  * writes no headers and, if forced, gives the label empty text.
  */
 public final void setPriority(int level, boolean force) {
  String priorityString = "";
  switch (level) {
   case 0:
    message.setHeader(16, "1 (Highest)");
    message.setHeader(15, "High");
    priorityString = Messages.get(320);
    force = true;
    break;
   case 1:
    message.setHeader(16, "3 (Normal)");
    message.setHeader(15, "");
    priorityString = Messages.get(330);
    break;
   case 2:
    message.setHeader(16, "5 (Lowest)");
    message.setHeader(15, "Low");
    priorityString = Messages.get(322);
    force = true;
    break;
  }
  if (force) {
   if (priorityItem == null) {
    priorityItem = new StringItem(Messages.get(318), priorityString);
   } else {
    priorityItem.setText(priorityString);
   }
  }
 }

 // //
 // ITEM CREATION
 // //

 private void load(MimeMessage data) {
  // The editor keeps this message, and saveToRecord later writes into the same object.
  message = data;

  // Header 1 is only the starting text; populateForm replaces it with
  // appContext.currentItem.displayName on every display.
  nameItem = new StringItem(Messages.get(316),
   message.getHeader(1));

  // URLS //
  String urls = message.getHeader(4);
  // Each header is reduced by extractNames and then split into one string per field. A null or
  // empty result gives a single blank URL field.
  String[] urlItems = AppUtils
   .splitItems(AppUtils.extractNames(urls, true));
  if (urlItems != null && urlItems.length > 0) {
   for (int i = 0; i < urlItems.length; i++) {
    addUrlField(urlItems[i], false);
   }
  } else {
   addEmptyUrlField(false);
  }
  // //

  // NOTES //
  String notes = message.getHeader(5);
  String[] noteItems = AppUtils.splitItems(AppUtils.extractNames(notes,
   true));
  // The null test sits in the loop condition, so a header with no entries adds no note fields.
  for (int i = 0; noteItems != null && i < noteItems.length; i++) {
   addNoteField(noteItems[i], false);
  }
  // //

  // TAGS //
  String tags = message.getHeader(6);
  String[] tagItems = AppUtils.splitItems(AppUtils.extractNames(tags, true));
  // As with notes, tags add fields only when the header yields entries.
  for (int i = 0; tagItems != null && i < tagItems.length; i++) {
   addTagField(tagItems[i], false);
  }
  // //

  // TITLE ///
  titleField = AppUtils
   .createTextField(Messages.get(360),
    message.getHeader(10),
    200, TextField.ANY);
  // ////////////////

  // PRIORITY ////
  setPriority(message.getPriorityLevel(), false);
  // /////////////////

  // ATTACHMENTS //
  if (message.partCount > 0) {
   // Each message part becomes one attachment triplet; the call passes offset before size, and
   // addAttachment stores them in the reverse order.
   for (int i = 0, max = message.partCount; i < max; i++) {
    addAttachment(message.getPartName(i), message.getPartOffset(i),
     message.getPartSize(i));
   }
  }
  // ////////////////

  if (message.getExtra(1).length() == 0) {
   message.setExtra(1, "");
  }

  // The description comes from extra slot 2 of the message.
  descriptionField = AppUtils.createTextField(Messages.get(352),
   message.getExtra(2),
   5000, TextField.ANY);
 }

 /**
  * All three field kinds share one limit: with a limit of 3, one URL and two note fields cause a
  * later addTagField call to return silently.
  */
 public final void addUrlField(String text, boolean visible) {
  // Make sure maximum field count is not exceeded...
  if (fieldCount >= SettingsStore.getMaxComposingAddresses()) {
   return;
  }
  // Only the first field of the vector gets the label text; later fields are created without one.
  if (urlFields == null) {
   urlFields = new Vector();
   currentItem = AppUtils.createTextField(Messages.get(361), text,
    128, TextField.EMAILADDR);
  } else {
   currentItem = AppUtils.createTextField(null, text,
    128, TextField.EMAILADDR);
  }
  ((TextField) currentItem).setInitialInputMode("MIDP_LOWERCASE_LATIN");
  urlFields.addElement(currentItem);
  fieldCount++;
  // With visible false, as during load, the new field is not focused on the next display.
  if (!visible) {
   currentItem = null;
  }
 }

 /**
  * Removes three consecutive elements at the same index, because each removal shifts the next one
  * down. For example, selectedIndex 1 removes positions 3, 4 and 5 as name, size and offset.
  */
 public final void removeSelectedAttachment() {
  int index = selectedIndex * 3;
  if (attachments != null && index >= 0 && attachments.size() > index) {
   attachments.removeElementAt(index); /* name */
   attachments.removeElementAt(index); /* size */
   attachments.removeElementAt(index); /* offset */
   selectedIndex = -1;
  }
  // An emptied vector becomes null, so attachmentCount returns 0, populateForm drops the label and
  // attachCommands skips countCommand.
  if (attachments != null && attachments.size() == 0) {
   attachments = null;
  }
 }

 private String attachmentName(int index) {
  // Element index*3 is the name slot of the triplet.
  return (attachments == null) ? "none"
   : (String) attachments.elementAt(index * 3);
 }

 public final int attachmentCount() {
  // Each attachment takes three elements, so six elements mean two attachments.
  return (attachments == null) ? 0 : ((attachments.size()) / 3);
 }

 /**
  * Stores name, size and offset in that order, which saveToRecord and removeSelectedAttachment
  * depend on.
  */
 public final void addAttachment(String filePath, long offset, long size) {
  if (attachments == null) {
   attachments = new Vector();
  }
  attachments.addElement(filePath);
  attachments.addElement(new Long(size));
  attachments.addElement(new Long(offset));
 }

 public final void addEmptyUrlField(boolean visible) {
  addUrlField("", visible);
 }

 public final void addEmptyNoteField(boolean visible) {
  addNoteField("", visible);
 }

 /**
  * Follows the same pattern as addUrlField, including the shared limit, but with label 353 on the
  * first field.
  */
 private void addNoteField(String text, boolean visible) {
  // Make sure maximum field count is not exceeded...
  if (fieldCount >= SettingsStore.getMaxComposingAddresses()) {
   return;
  }
  if (noteFields == null) {
   noteFields = new Vector();
   currentItem = AppUtils.createTextField(Messages.get(353), text,
    128, TextField.EMAILADDR);
  } else {
   currentItem = AppUtils.createTextField(null, text,
    128, TextField.EMAILADDR);
  }
  ((TextField) currentItem).setInitialInputMode("MIDP_LOWERCASE_LATIN");
  noteFields.addElement(currentItem);
  fieldCount++;
  if (!visible) {
   currentItem = null;
  }
 }

 public final void addEmptyTagField(boolean visible) {
  addTagField("", visible);
 }

 /**
  * Follows the same pattern as addUrlField, with label 351 on the first field.
  */
 private void addTagField(String text, boolean visible) {
  // Make sure maximum field count is not exceeded...
  if (fieldCount >= SettingsStore.getMaxComposingAddresses()) {
   return;
  }
  if (tagFields == null) {
   tagFields = new Vector();
   currentItem = AppUtils.createTextField(Messages.get(351), text,
    128, TextField.EMAILADDR);
  } else {
   currentItem = AppUtils.createTextField(null, text,
    128, TextField.EMAILADDR);
  }
  ((TextField) currentItem).setInitialInputMode("MIDP_LOWERCASE_LATIN");
  tagFields.addElement(currentItem);
  fieldCount++;
  if (!visible) {
   currentItem = null;
  }
 }

 // //
 // Data handling. Saves form data to 'message'
 // //

 private void saveToRecord() {
  // One buffer is reused for the three field groups and cleared after each, so no text carries
  // from one header to the next.
  StringBuffer buffer = new StringBuffer();
  message.setHeader(1, nameItem.getText());
  // The account recorded is whatever appContext.currentItem holds at save time.
  message.setAccountId(appContext.currentItem);
  // URLS //
  AppUtils.appendNameTags(buffer, urlFields);
  message.setHeader(4, AppUtils.extractNames(
   buffer.toString(), true));
  buffer.delete(0, buffer.length());
  // ///////////////////

  // NOTES //
  AppUtils.appendNameTags(buffer, noteFields);
  message.setHeader(5, AppUtils.extractNames(
   buffer.toString(), true));
  buffer.delete(0, buffer.length());
  // ////////////////////

  // TAGS //
  AppUtils.appendNameTags(buffer, tagFields);
  message.setHeader(6, AppUtils.extractNames(
   buffer.toString(), true));
  buffer.delete(0, buffer.length());
  // //////////////////////

  message.setHeader(3, AppUtils.getHttpDate());
  // Parts are rebuilt from the attachment vector, so attachments removed in the editor are dropped
  // from the message.
  message.clearParts();

  // ATTACHMENTS //
  if (attachments != null) {
   // Add attachments and resource files
   for (int i = 0, max = attachments.size(); i < max; i += 3) {
    String attachment = (String) attachments.elementAt(i);
    Long size = (Long) attachments.elementAt(i + 1);
    Long offset = (Long) attachments.elementAt(i + 2);

    // If file:// ...external file
    if (attachment.startsWith("file://")) {
     message.addAttachment(attachment, size.longValue());
    } else {
     // internal file
     message.addInlinePart(attachment, offset.longValue(), size
      .longValue());
    }
   }
  }
  // //////////////////////

  // SUBJECT/TITLE//
  message.setHeader(10, titleField.getString());
  // An empty title is stored first and then replaced with message text 369.
  if (message.getHeader(10).length() == 0) {
   message.setHeader(10, Messages.get(369));
  }
  // //////////////

  // CHAR SET //
  String charset = message.getExtra(1);
  if (charset == null || (charset != null && charset.length() == 0)) {
   message.setExtra(1,
    SettingsStore.defaultEncoding);
  }
  // ///////////

  message.setExtra(2, descriptionField
   .getString());

  // /////////

  switch (mode) {
   case 2:
   case 3:
    String formerTo = message.getHeader(7).trim();
    String formerCc = message.getHeader(9).trim();
    String originalSender = message.getHeader(8).trim();

    message.setHeader(8, formerTo);
    message.setHeader(7, "");

    String replyToAll = "";
    if (formerCc.length() > 0) {
     replyToAll = formerCc + " " + formerTo;
    } else if (originalSender.length() > 0) {
     replyToAll = originalSender + " " + formerTo;
    } else if (formerTo.length() > 0) {
     replyToAll = formerTo;
    }
    message.setHeader(9, replyToAll);

    break;
   case 4:
    message.setHeader(9, "");
    message.setHeader(7, "");
    message.setHeader(8, "");
    break;
  }
 }

 /**
  * Main submit method
  */
 public final void submit() {
  Alert alert;

  // The message must be rebuilt from the form before the folder is chosen, because runTransaction
  // commits it.
  saveToRecord();
  // Drafts
  FolderList folder = appContext.folder;
  // A FolderList for SPECIAL_BASE + 0 is built only to compare its folderIndex with the viewed
  // folder, or to receive the new entry.
  FolderList outbox = new FolderList(FolderList.SPECIAL_BASE + 0,
   appContext.store);

  // When the viewed folder is Drafts, the existing entry is overwritten. Otherwise the message
  // is added as a new one, and mode 1 first gets a fresh record id.
  if (folder != null && outbox.folderIndex == folder.folderIndex) {
   if (!runTransaction(folder, true)) {
    return;
   }
  } else {
   if (mode == 1) {
    message.recordId = SettingsStore.nextId();
   }
   if (!runTransaction(outbox, false)) {
    return;
   }
  }

  // Offline mode rewrites the stored list entry through a new outbox instance and returns before
  // the info alert.
  if (offlineMode) {
   // A separate FolderList is opened for this rewrite and its streams are closed after it;
   // exceptions are only printed, so the method returns quietly either way.
   try {
    RecordItem item = message.toUiItem();
    outbox = new FolderList(FolderList.SPECIAL_BASE + 0,
     appContext.store);

    outbox.replaceRecord(item);
    outbox.closeStreams();
   } catch (Exception ioe) {
    ioe.printStackTrace();
   }
   return;
  }
  // The success alert closes after 1500 ms and is queued on the screen manager.
  alert = AppUtils.createTimedInfoAlert(Messages.get(19), 1500);
  appContext.screenManager.enqueueAlert(alert);
 }

 /**
  * Main save draft method
  */
 public final void saveDraft() {
  // Targets SPECIAL_BASE + 1 and ignores the result of runTransaction, so appContext.document is
  // set to the message even after a failed save.
  saveToRecord();
  FolderList folder = appContext.folder;
  FolderList draftbox = new FolderList(FolderList.SPECIAL_BASE + 1,
   appContext.store);

  if (folder != null && draftbox.folderIndex == folder.folderIndex) {
   runTransaction(folder, true);
  } else {
   if (mode == 1) {
    message.recordId = SettingsStore.nextId();
   }
   runTransaction(draftbox, false);
  }

  appContext.document = message;
 }

 /**
  * Saves to the same SPECIAL_BASE + 1 folder as saveDraft, but stops on failure and shows message
  * 65 only after success.
  */
 public final void saveLocally() {
  saveToRecord();
  FolderList folder = appContext.folder;
  FolderList draftbox = new FolderList(FolderList.SPECIAL_BASE + 1,
   appContext.store);

  if (folder != null && draftbox.folderIndex == folder.folderIndex) {
   if (!runTransaction(folder, true)) {
    return;
   }
  } else {
   if (mode == 1) {
    message.recordId = SettingsStore.nextId();
   }
   if (!runTransaction(draftbox, false)) {
    return;
   }
  }

  Alert alert = AppUtils.createTimedInfoAlert(Messages.get(65), 1500);
  appContext.screenManager.enqueueAlert(alert);

 }

 /**
  * Main save transaction method
  *
  * @param folder
  * folder in which to save the record...
  * @param overwrite
  * True if original record should be overwritten
  * @return false if storing failed, after the error is shown
  */
 private boolean runTransaction(FolderList folder, boolean overwrite) {
  // Both paths commit the message first. A failure is shown as an error and ends the save before
  // the original record is marked, so callers show no success alert.
  if (overwrite) {
   try {
    message.commit();
    // Overwriting replaces the entry built from the message's UI item, while the other path adds
    // the message as a new entry.
    folder.replaceRecord(message.toUiItem());
   } catch (Exception e) {
    e.printStackTrace();
    appContext.screenManager.enqueueAlert(AppUtils.createTimedErrorAlert(e.toString(), Alert.FOREVER));
    return false;
   } finally {
    // Streams are closed on both success and failure, so the FolderList is not left open when the
    // method returns false.
    folder.closeStreams();
   }
  } else {
   try {
    message.commit();
    folder.addEntry(message);
   } catch (Exception e) {
    e.printStackTrace();
    appContext.screenManager.enqueueAlert(AppUtils.createTimedErrorAlert(e.toString(), Alert.FOREVER));
    return false;
   } finally {
    folder.closeStreams();
   }
  }

  // Both flags are cleared before one is set, so exactly one remains: modes 2 and 3 set 32, and
  // mode 4 sets 64. The entry is written to the viewed folder when there is one, or else to the
  // target folder. An error here is only printed and the save still counts as successful.
  if (navigation != null
   && (mode == 2 || mode == 3 || mode == 4)) {
   /*
    * Mark the original record according to the operation that
    * created the new one.
    */
   navigation.clearFlag(32);
   navigation.clearFlag(64);
   if (mode == 2 || mode == 3) {
    navigation.setFlag(32);
   } else if (mode == 4) {
    navigation.setFlag(64);
   }
   try {
    if (appContext.folder != null) {
     appContext.folder.replaceRecord(navigation);
    } else {
     folder.replaceRecord(navigation);
    }
   } catch (Exception ex) {
    ex.printStackTrace();
   }
  }
  return true;
 }

 /**
  * If the same item already sits at the index, nothing changes, so repeated populates keep the
  * form stable; an index past the end appends.
  */
 private static void insertItem(Form form, int index, Item item) {
  if (index < form.size()) {
   if (form.get(index) != item) {
    form.insert(index, item);
   }
  } else {
   form.append(item);
  }
 }

 /**
  * Items are compared by identity and only the first match is deleted; if none matches, the form
  * is unchanged.
  */
 private static void removeItem(Form form, Item item) {
  int i = 0;
  for (int size = form.size(); i < size; i++) {
   Item other = form.get(i);
   if (other == item) {
    form.delete(i);
    return;
   }
  }
 }

 /**
  * Items are placed in this order: name, URLs, notes, tags, title, attachments, priority,
  * description. The running index lets insertItem leave existing items in place.
  */
 private void populateForm(Form form) {
  int i, n;

  i = 0;
  form.size();
  nameItem.setText(appContext.currentItem.displayName);
  insertItem(form, i++, nameItem);

  // URLS //
  n = urlFields.size();
  for (int j = 0; j < n; j++) {
   insertItem(form, i++, (Item) urlFields.elementAt(j));
  }
  // fieldCount is recounted here from the vectors, so the limit checks in the add methods and
  // attachCommands see the real number of fields.
  fieldCount = n;
  // //////

  // NOTES //
  if (noteFields != null) {
   n = noteFields.size();
   for (int j = 0; j < n; j++) {
    insertItem(form, i++, (Item) noteFields.elementAt(j));
   }
   fieldCount += n;
  }
  // ////////

  // TAGS //
  if (tagFields != null) {
   n = tagFields.size();
   for (int j = 0; j < n; j++) {
    insertItem(form, i++, (Item) tagFields.elementAt(j));
   }
   fieldCount += n;
  }
  // /////////

  insertItem(form, i++, titleField);

  // ATTACHMENTS //
  if (attachments != null) {
   String items = "";
   // The label lists each attachment name decoded and without its extension, one triplet at a
   // time.
   for (int j = 0, max = attachments.size(); j < max; j += 3) {
    String fileName = (String) attachments.elementAt(j);
    // NOTE: indexX3, x3 +1 (size) and x3 + 2 (offset)
    items += AppUtils.removeExtension(AppUtils
     .getDecodedFileName(fileName));
    if (j < (max - 2) - 1) {
     items += ", ";
    }
   }
   if (attachmentsItem == null) {
    attachmentsItem = new StringItem(Messages.get(311), items);
   } else {
    attachmentsItem.setText(items);
   }
   insertItem(form, i++, attachmentsItem);
  } else {
   // Without attachments the label is taken off a form that may still show it from an earlier
   // display.
   removeItem(form, attachmentsItem);
  } // ////////////////

  // PRIORITY //
  if (priorityItem != null) {
   insertItem(form, i++, priorityItem);
  }
  // //////////////

  insertItem(form, i, descriptionField);
 }

 /**
  * enable is true only when the form was just created; makeCommand receives the existing command,
  * and the base commands and listener are added only then. On later calls openFolderCommand and
  * countCommand are removed first and added back below only if their conditions still hold.
  */
 private void attachCommands(Form form, CommandHandler handler,
  boolean enable) {
  // Add commands
  if (enable) {
   // Available to all modes of creation
   handler.nextCommand = CommandHandler.makeCommand(
    handler.nextCommand, Messages.get(154), Command.BACK, 0);
   handler.pickCommand = CommandHandler.makeCommand(
    handler.pickCommand, Messages.get(377), Command.OK, 0);

   // Create commands
   handler.markCommand = CommandHandler.makeCommand(
    handler.markCommand, Messages.get(188), Command.OK, 1);
   handler.unmarkCommand = CommandHandler.makeCommand(
    handler.unmarkCommand, Messages.get(152), Command.OK, 2);
   handler.invertCommand = CommandHandler.makeCommand(
    handler.invertCommand, Messages.get(149), Command.OK, 3);
   handler.createCommand = CommandHandler.makeCommand(
    handler.createCommand, Messages.get(150), Command.OK, 4);
   handler.manageCommand = CommandHandler.makeCommand(
    handler.manageCommand, Messages.get(182), Command.OK, 5);
   handler.openFolderCommand = CommandHandler.makeCommand(
    handler.openFolderCommand, Messages.get(153), Command.OK, 6);
   handler.countCommand = CommandHandler.makeCommand(
    handler.countCommand, Messages.get(174), Command.OK, 7);
   handler.searchCommand = CommandHandler.makeCommand(
    handler.searchCommand, Messages.get(168), Command.OK, 8);
   handler.chooseFolderCommand = CommandHandler.makeCommand(
    handler.chooseFolderCommand, Messages.get(180), Command.OK, 9);

   form.addCommand(handler.nextCommand);
   form.addCommand(handler.pickCommand);
   form.addCommand(handler.markCommand);
   form.addCommand(handler.unmarkCommand);
   form.addCommand(handler.invertCommand);
   form.addCommand(handler.createCommand);
   form.addCommand(handler.manageCommand);
   form.addCommand(handler.searchCommand);
   form.addCommand(handler.chooseFolderCommand);
   form.setCommandListener(handler);
  } else {
   form.removeCommand(handler.openFolderCommand);
   form.removeCommand(handler.countCommand);
  }
  // ///////////////////////

  if (fieldCount >= SettingsStore.getMaxComposingAddresses()) {
   form.removeCommand(handler.markCommand);
   form.removeCommand(handler.unmarkCommand);
   form.removeCommand(handler.invertCommand);
   form.removeCommand(handler.createCommand);
  }

  // openFolderCommand is offered only when the store has more than one folder.
  if (appContext.store.folderCount > 1) {
   form.addCommand(handler.openFolderCommand);
  }

  if (attachments != null) {
   form.addCommand(handler.countCommand);
  }
 }

 /**
  * Handle commands for the message view
  */
 public final boolean handleCommand(int type, boolean removeItem,
  Object[] parameters) {
  AlertController alerts = appContext.screenManager;
  CommandHandler commands = appContext.commands;
  boolean accepted = false;
  String prompt;

  switch (type) {

   // Display active form without re-creating it.
   case 18: {
    // Reuses the existing form and refreshes its contents and its conditional commands.
    populateForm(editForm);
    attachCommands(editForm, commands, false);
    if (currentItem != null) {
     alerts.showItem(currentItem);
     currentItem = null;
    } else {
     alerts.showScreen(editForm);
    }
    accepted = true;
   }
    break;

   // Display Edit Message screen
   case 1600: {
    boolean formCreated = false; // true if a new form was created
    // Drops the FileBrowser and asks the VM to collect garbage before the form is built.
    commandMenu = null;
    // try to trigger garbage collection
    System.gc();

    // Switch to main form...
    selectedIndex = -1;
    if (editForm == null) {
     editForm = new Form(Messages.get(207));
     formCreated = true;
    }
    populateForm(editForm);
    // Passing formCreated makes the base commands and listener get attached only once per form.
    attachCommands(editForm, commands, formCreated);
    // A field added with visible true is shown focused in place of the plain form, then forgotten.
    if (currentItem != null) {
     alerts.showItem(currentItem);
     currentItem = null;
    } else {
     alerts.showScreen(editForm);
    }
   }
    break;

   // Priority selection list
   case 1601: {
    commands.cancelCommand = CommandHandler.makeCommand(
     commands.cancelCommand, Messages.get(370), Command.BACK, 0);
    String[] items = { Messages.get(273), Messages.get(283),
     Messages.get(279) };
    List list = AppUtils.createList(Messages.get(262), items,
     new Image[items.length], commands, commands.cancelCommand);
    // The list preselects the row whose index equals the message's priority level, the same number
    // that setPriority takes.
    list
     .setSelectedIndex(message.getPriorityLevel(),
      true);
    alerts.showScreen(list);
   }
    break;

   case 1602: {
    commands.okCommand = CommandHandler.makeCommand(
     commands.okCommand, Messages.get(378), Command.OK, 0);
    commands.backCommand = CommandHandler.makeCommand(
     commands.backCommand, Messages.get(373), Command.BACK, 0);
    prompt = Messages.get(71);
    // The alert carries back and OK commands from the shared handler, which processes the reply.
    Alert alert = AppUtils.createAlert(prompt, commands,
     commands.backCommand, commands.okCommand);
    alerts.showPriorityAlert(alert);
   }
    break;

   case 1603: {
    commands.cancelCommand = CommandHandler.makeCommand(
     commands.cancelCommand, Messages.get(370), Command.BACK, 0);
    commands.yesCommand = CommandHandler.makeCommand(
     commands.yesCommand, Messages.get(374), Command.OK, 0);
    // A 128-character email-address text box, with cancel and yes commands routed to the shared
    // handler.
    TextBox box = AppUtils.createTextBox(Messages.get(343), "", 128,
     TextField.EMAILADDR);
    box.setInitialInputMode("MIDP_LOWERCASE_LATIN");
    box.addCommand(commands.cancelCommand);
    box.addCommand(commands.yesCommand);
    box.setCommandListener(commands);
    alerts.showScreen(box);
   }
    break;

   // Confirm removal of an attachment
   case 1606: {
    // parameters[0] must be an Integer attachment number; it is kept in selectedIndex so that
    // removeSelectedAttachment removes the confirmed entry. Null parameters do nothing.
    if (parameters != null) {
     selectedIndex = ((Integer) parameters[0]).intValue();
     commands.yesCommand = CommandHandler.makeCommand(
      commands.yesCommand, Messages.get(374), Command.OK, 0);
     commands.helpCommand = CommandHandler.makeCommand(
      commands.helpCommand, Messages.get(371), Command.BACK, 0);
     prompt = Messages.format(69,
      new String[] { AppUtils
       .getDecodedFileName(attachmentName(selectedIndex)) });
     Alert alert = AppUtils.createAlert(prompt, commands,
      commands.yesCommand, commands.helpCommand);
     alerts.showPriorityAlert(alert);
    }
   }
    break;

   // Remove a file
   case 1607: {
    commands.cancelCommand = CommandHandler.makeCommand(
     commands.cancelCommand, Messages.get(370), Command.BACK, 0);
    // Rows are appended in attachment order, so a row's index is the attachment number used by
    // case 1606.
    List removeList = new List(Messages.get(265), List.IMPLICIT);

    for (int i = 0, max = attachmentCount(); i < max; i++) {
     removeList.append(AppUtils
      .getDecodedFileName(attachmentName(i)), null);
    }
    removeList.addCommand(commands.cancelCommand);
    removeList.setCommandListener(commands);
    alerts.showScreen(removeList);
   }
    break;
  }
  // ////////////////////////////////////////////////

  if (type == 1604 || type == 1605) {
   if (commandMenu == null) {
    commandMenu = new FileBrowser(appContext, (byte) 1);
   }

   return commandMenu.onCommand(type);
  }

  return accepted;
 }

}
