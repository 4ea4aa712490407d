/*
 * Shows a form for viewing, editing or removing a ConvRecord, and lays it out according to the
 * command it was opened with. The constructor stores itself as the static instance. Export checks
 * the fields, copies them into the record and adds the record to ItemList when the form was opened
 * via resetCommand. Sort removes the record from ItemList and, when it is the canvas's current
 * entry, deletes the active store and picks a replacement. Both then show a short message and
 * schedule a RefreshTask. Back returns to ItemList, showing any stored alert first.
 */
package com.nokia.mid.appl.cnv;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class EntryForm extends Form implements CommandListener {

  public Alert alert;
  private boolean isCurrent;

  private ConvRecord record;
  private short index;

  private Command originCommand;
  private TextField titleField;
  private TextField detailField;
  private TextField subtitleField;
  private TextField codeField;
  private static EntryForm instance;

  public EntryForm(final ConvRecord record, final Command currentCommand) {
    super(null);
    EntryForm.instance = this;
    this.alert = null;
    this.originCommand = null;
    this.record = null;
    this.index = -1;
    this.titleField = new TextField(Messages.getString(103),
        "", 21, TextField.ANY);
    this.detailField = new TextField(Messages.getString(84),
        "", 21, TextField.ANY);
    this.subtitleField = new TextField(Messages.getString(59),
        "", 21, TextField.ANY);
    this.codeField = new TextField(Messages.getString(38), "", 12,
        TextField.ANY);
    this.isCurrent = false;
    this.originCommand = currentCommand;
    this.record = record;
    // The record's type becomes the index that is passed to hasSpace and to the ItemList built on
    // back.
    this.index = record.type;

    // Only titles are compared, so any record whose title equals the canvas entry's title is
    // treated as the current one.
    if (ConverterCanvas.getInstance().entry.getTitle().equals(
        this.record.getTitle())) {
      this.isCurrent = true;
    } else {
      this.isCurrent = false;
    }

    // Both reset and about build the four editable fields and export; only about then fills them
    // from the record below.
    if (this.originCommand == ConverterCanvas.resetCommand
        || this.originCommand == ConverterCanvas.aboutCommand) {

      this.setTitle(Messages.getString(22));
      this.append(this.titleField);
      this.append(this.subtitleField);
      this.append(this.detailField);
      this.append(this.codeField);

      if (this.record.formatDate() != null) {
        this.append(new StringItem(null, Messages.getFormatted(
            69, new String[] { this.record.formatDate() })));
      }

      this.addCommand(ConverterCanvas.exportCommand);
    }

    if (this.originCommand == ConverterCanvas.aboutCommand) {

      this.setTitle(ConverterCanvas.sanitize(record.getTitle()));
      this.titleField.setString(this.record.getTitle());
      // The pairing is crossed, with subtitleField holding the note and detailField the subtitle;
      // export writes them back the same crossed way.
      this.subtitleField.setString(this.record.getNote());
      this.detailField.setString(this.record.getSubtitle());
      this.codeField.setString(this.record.value);

    } else if (this.originCommand == ConverterCanvas.historyCommand) {

      this.setTitle("");
      this.append(Messages.getFormatted(31,
          new String[] { ConverterCanvas.sanitize(record.getTitle()) }));
      this.addCommand(ConverterCanvas.sortCommand);
    }

    this.addCommand(ConverterCanvas.backCommand);
    this.setCommandListener(this);

    // When hasSpace is false, the layout built above is replaced by the placeholder content.
    if (RecordStorage.getInstance().hasSpace(this.index, this.originCommand)) {
    } else {
      this.showPlaceholder();
      return;
    }
  }

  /**
   * Removes every item plus sort and export, leaving back and the listener in place. Clearing
   * alert makes back return to the existing ItemList instance.
   */
  public void showPlaceholder() {
    this.setTitle(Messages.getString(71));
    while (this.size() > 0) {
      this.delete(0);
    }
    this.removeCommand(ConverterCanvas.sortCommand);
    this.removeCommand(ConverterCanvas.exportCommand);
    this.append(Messages.getString(79));
    this.alert = null;
    return;
  }

  public static EntryForm getInstance() {
    return EntryForm.instance;
  }

  public void commandAction(final Command c, final Displayable d) {
    if (c == ConverterCanvas.backCommand) {
      // With no alert, the existing list is reused; otherwise the alert is shown, followed by a
      // new ItemList built from index.
      if (this.alert == null) {
        Lifecycle.display.setCurrent(ItemList.getInstance());
      } else {
        Lifecycle.display.setCurrent(this.alert, new ItemList(this.index));
      }
    }

    if (c == ConverterCanvas.exportCommand) {
      // Emptiness is checked before the number format. On either failure a 1.5 s info alert is
      // shown over this form and the record stays unchanged.
      if (this.validateFields() == false) {
        Lifecycle.display.setCurrent(this.createAlert(AlertType.INFO, (short) 41, null), this);
        return;
      }
      if (!DecimalNumber.isValid(this.codeField.getString())) {
        Lifecycle.display.setCurrent(this.createAlert(AlertType.INFO, (short) 35, null), this);
        return;
      } else {
        this.record.value = this.codeField.getString();
      }

      this.record.titleRef = this.titleField.getString();
      this.record.subtitleRef = this.detailField.getString();
      this.record.noteRef = this.subtitleField.getString();
      this.record.date = new Date();

      if (this.originCommand == ConverterCanvas.resetCommand) {
        // The vector and the visible List are appended together, so their positions stay matched.
        ItemList.items.addElement(this.record);
        ((List) ItemList.getInstance()).append(ConverterCanvas.sanitize(this.record.getTitle()), null);
      }

      if (this.isCurrent) {
        ConverterCanvas.getInstance().setEntry(this.record);
      }
      // The alert is kept so that a later back shows it before the rebuilt list.
      this.alert = this.createAlert(AlertType.CONFIRMATION,
          (short) 1, ConverterCanvas.sanitize(this.record.getTitle()));
      this.showMessage((short) 90, ConverterCanvas.sanitize(this.record.getTitle()));
    }

    if (c == ConverterCanvas.sortCommand) {
      this.alert = this.createAlert(AlertType.CONFIRMATION, (short) 0,
          ConverterCanvas.sanitize(this.record.getTitle()));
      // The List row deleted is whichever row is selected, so this relies on that row being this
      // record's.
      ItemList.items.removeElement(this.record);
      ((List) ItemList.getInstance()).delete(((List) ItemList.getInstance())
          .getSelectedIndex());
      if (this.isCurrent) {
        RecordStorage.getInstance().deleteStore(
            RecordStorage.activeStoreName);
        // If no items remain, the canvas falls back to the record that RecordStorage reports as
        // active.
        if (ItemList.items.isEmpty()) {
          ConverterCanvas.getInstance().setEntry(
              RecordStorage.getInstance().getActive());
        } else {
          ConverterCanvas.getInstance().setEntry(
              (ConvRecord) ItemList.items.firstElement());
        }
        ConverterCanvas.getInstance().clearInput(false);
        ConverterCanvas.getInstance().mode = 1;
      }
      this.showMessage((short) 32,
          ConverterCanvas.sanitize(this.record.getTitle()));
    }
    return;
  }

  /**
   * Shows a plain form holding the formatted message. A one-shot timer runs RefreshTask for this
   * form after 100 ms, and the finally block cancels the timer even if the task throws.
   */
  private void showMessage(final short id, final String param) {
    Form f = new Form("");
    f.append(Messages.getFormatted(id, new String[] { param }));
    final Timer timer = new Timer();
    final TimerTask task = new RefreshTask(EntryForm.this);
    timer.schedule(new TimerTask() {
      public void run() {
        try {
          task.run();
        } finally {
          timer.cancel();
        }
      }
    }, 100L);
    Lifecycle.display.setCurrent(f);
  }

  public Alert createAlert(final AlertType type, final short id,
      final String param) {
    // Auto-dismisses after 1500 ms. param may be null, as it is in the validation alerts.
    Alert d = new Alert(null);
    d.setTimeout(1500);
    d.setType(type);
    d.setString(Messages.getFormatted(id, new String[] { param }));
    return d;
  }

  /**
   * Returns true only when all four fields are non-empty; whitespace counts as content.
   */
  private boolean validateFields() {
    if (this.titleField.getString().length() < 1) {
      return false;
    } else if (this.subtitleField.getString().length() < 1) {
      return false;
    } else if (this.detailField.getString().length() < 1) {
      return false;
    } else if (this.codeField.getString().length() < 1) {
      return false;
    }
    return true;
  }

  static short getIndex(final EntryForm form) {
    return form.index;
  }

}
