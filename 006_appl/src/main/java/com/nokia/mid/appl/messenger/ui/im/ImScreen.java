/*
 * Runs the form flows of a chat screen around one peer id: entering a number, checking its route
 * status with AppCore, listing its route members, and answering a status-6 message with delete,
 * reply or rename. peerId is the shared target of every form and AppCore call. busy makes the
 * guarded entry points return while a flow is open. Every form here uses this object as its
 * listener, so commandAction completes each step. onCommand takes popup-menu events from listMenu,
 * and handleEvent reacts to actions for the current peer.
 */
package com.nokia.mid.appl.messenger.ui.im;

import com.nokia.mid.appl.kqq4.StringTable;
import com.nokia.mid.appl.kqq4.ui.library.ActionListener;
import com.nokia.mid.appl.kqq4.ui.library.GameCanvas;
import com.nokia.mid.appl.kqq4.ui.library.GraphicsUtil;
import com.nokia.mid.appl.kqq4.ui.library.MenuItem;
import com.nokia.mid.appl.kqq4.ui.library.PopupMenu;
import com.nokia.mid.appl.messenger.qq.im.AppCore;
import com.nokia.mid.appl.messenger.qq.im.ChatMessage;
import com.nokia.mid.appl.messenger.qq.im.ChatThread;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ImScreen implements CommandListener, ActionListener {

  private static final String title = StringTable.get(113);
  PopupMenu menu;
  ChatScreen parent;
  Command backCommand = new Command(StringTable.get(292), Command.BACK, 1);
  Command cancelCommand = new Command(StringTable.get(293), Command.CANCEL, 1);
  Command sendCommand = new Command(StringTable.get(72), Command.OK, 1);
  Command confirmCommand = new Command(StringTable.get(295), Command.OK, 1);
  Command deleteCommand = new Command(StringTable.get(60), Command.OK, 1);
  Command replyCommand = new Command(StringTable.get(61), Command.SCREEN, 2);
  Command renameCommand = new Command(StringTable.get(69), Command.SCREEN, 3);
  Command saveCommand = new Command(StringTable.get(72), Command.OK, 1);
  /**
   * This is the peer id that the open form and the AppCore calls act on. It is set when a flow
   * starts and read later by commandAction.
   */
  long peerId;
  TextField numberField;
  /**
   * Shared by the rename form and the send form. The saveCommand and sendCommand branches read it.
   */
  TextField inputField;
  /**
   * Set while a form flow is open. Back, cancel, send, delete, reply, save and a valid confirm
   * clear it.
   */
  boolean busy = false;
  ContactListScreen2 listMenu = null;
  private java.util.Vector members;

  public ImScreen(ChatScreen chatScreen) {
    peerId = 0;
    parent = chatScreen;
    menu = new PopupMenu(chatScreen.canvas);
    // Event codes 41 and 53 are the ones onCommand handles for the selected list entry.
    menu.addItem(new MenuItem(StringTable.get(139), 41, this, 0));
    menu.addItem(new MenuItem(StringTable.get(191), 53, this, 0));
  }

  public final void showNumberInput() {
    if (busy) {
      return;
    }
    busy = true;
    Form f = new Form(StringTable.get(100));
    f.append(StringTable.get(117));
    // Takes up to 10 numeric characters, which the confirmCommand branch parses with
    // GraphicsUtil.parseId.
    numberField = new TextField("", "", 10, javax.microedition.lcdui.TextField.NUMERIC);
    f.append(numberField);
    f.addCommand(confirmCommand);
    f.addCommand(cancelCommand);
    f.setCommandListener(this);
    parent.canvas.show(f, true);
  }

  /**
   * Sets busy and peerId before asking AppCore for the route status. Statuses 2, 3 and 4 clear
   * busy again, show an alert and return false. Any other status returns true and leaves busy set
   * for the form that follows.
   */
  private boolean checkStatus(long userId) {
    boolean msg = true;
    String desc = "";
    busy = true;
    peerId = userId;

    switch (AppCore.getRouteStatus(userId)) {
      case 2:
        desc = StringTable.get(266);
        msg = false;
        break;

      case 3:
        desc = StringTable.get(267);
        msg = false;
        break;

      case 4:
        desc = StringTable.get(265);
        msg = false;
        break;

      default:
        msg = true;
        break;
    }

    if (!msg) {
      busy = false;
      parent.canvas.showAlert(
              new Alert(
              StringTable.get(264),
              desc,
              null,
              AlertType.INFO));
    }

    return msg;
  }

  public final void showStatusForm(long userId) {
    if (busy) {
      return;
    }

    if (checkStatus(userId)) {
      Form f = new Form(StringTable.get(100));
      f.append(StringTable.format(10, new String[]{String.valueOf(peerId)}));
      f.append(StringTable.get(222));
      f.addCommand(cancelCommand);
      f.setCommandListener(this);
      parent.canvas.show(f, true);
      parent.canvas.clearHistory();
    }
  }

  /**
   * Does not check busy. Each call builds a new list screen and replaces listMenu.
   */
  public void showList(long userId) {
    peerId = userId;
    // The member list is fetched once here and refreshMembers pushes it into listMenu.
    members = AppCore.getRouteItems(peerId);
    listMenu = new ContactListScreen2(parent, StringTable.get(110), menu, null);
    listMenu.setInputVisible(true);
    parent.canvas.show(listMenu, true);
    refreshMembers();
  }

  private void showReplyForm(long userId, String ticket) {
    if (busy) {
      return;
    }
    busy = true;
    peerId = userId;
    Form f = new Form(StringTable.get(113));
    f.append(
            new StringBuffer()
            .append(StringTable.format(262, new String[]{String.valueOf(peerId)}))
            .append(ticket)
            .toString());
    f.addCommand(deleteCommand);
    f.addCommand(replyCommand);
    f.addCommand(renameCommand);
    f.addCommand(backCommand);
    f.setCommandListener(this);
    parent.canvas.show(f, true);
  }

  public final void commandAction(Command c, Displayable d) {
    // Back and cancel always end the flow. Every other branch is chosen by which command field
    // fired.
    if (c.equals(backCommand) || c.equals(cancelCommand)) {
      busy = false;
      parent.canvas.back();
    } else {
      if (c.equals(sendCommand)) {
        busy = false;
        AppCore.bindName(peerId, inputField.getString());
        parent.canvas.back();
        parent.canvas.showAlert(new Alert("",
                StringTable.get(263),
                null,
                AlertType.INFO));
      } else if (c.equals(confirmCommand)) {
        // parseId returns -1 or -2 for bad input, so the > 0 test catches both. On bad input, busy
        // stays set.
        long confirmId = GraphicsUtil.parseId(numberField.getString());
        if (confirmId > 0) {
          busy = false;
          parent.canvas.clearHistory();
          showList(confirmId);
        } else {
          parent.canvas.showAlert(new Alert("",
                  StringTable.get(291),
                  null,
                  AlertType.ERROR));
        }
      } else if (c.equals(deleteCommand)) {
        busy = false;
        AppCore.removeRoute(peerId);
        parent.canvas.back();
      } else if (c.equals(replyCommand)) {
        // busy is cleared first because showStatusForm returns at once while busy is set.
        busy = false;
        AppCore.removeRoute(peerId);
        showStatusForm(peerId);
      } else if (c.equals(renameCommand)) {
        // Rename leaves busy unchanged, so it stays set until save or cancel.
        Form f = new Form(StringTable.get(115));
        f.append(StringTable.format(220, new String[]{String.valueOf(peerId)}));
        inputField = new TextField("", "", 15, TextField.ANY);
        f.append(inputField);
        f.addCommand(saveCommand);
        f.addCommand(cancelCommand);
        f.setCommandListener(this);
        parent.canvas.clearHistory();
        parent.canvas.show(f, true);
      } else if (c.equals(saveCommand)) {
        busy = false;
        parent.canvas.back();
        AppCore.updateName(peerId, inputField.getString());
      }
    }
  }

  public final void handleEvent(short action, long userId) {
    // Acts only while a flow is open for the same peer. The list input is hidden even when the
    // action turns out to be unknown and is ignored.
    if (!busy || userId != peerId) {
      return;
    }
    if (listMenu != null) {
      listMenu.setInputVisible(false);
    }
    Form f;
    GameCanvas gamecanvas;
    switch (action) {
      // Actions 2 and 3 show a read-only form with only a back command. Action 4 asks for a name,
      // which the sendCommand branch passes to AppCore.bindName.
      case 2:
        f = new Form(StringTable.get(100));
        f.append(StringTable.format(11, new String[]{String.valueOf(userId)}));
        f.addCommand(backCommand);
        f.setCommandListener(this);
        gamecanvas = parent.canvas;
        break;
      case 3:
        f = new Form(StringTable.get(100));
        f.append(StringTable.format(9, new String[]{String.valueOf(userId)}));
        f.addCommand(backCommand);
        f.setCommandListener(this);
        gamecanvas = parent.canvas;
        break;
      case 4:
        f = new Form(StringTable.get(115));
        f.append(StringTable.format(197, new String[]{String.valueOf(userId)}));
        inputField = new TextField("", "", 15, TextField.ANY);
        f.append(inputField);
        f.addCommand(sendCommand);
        f.addCommand(cancelCommand);
        f.setCommandListener(this);
        gamecanvas = parent.canvas;
        break;
      default:
        return;
    }
    gamecanvas.show(f, true);
  }

  public final void onMessage(ChatMessage message) {
    // Statuses 0, 1 and 7 open a plain form closed by back. Status 6 opens the reply form, which
    // is skipped while another flow is busy. Other statuses are ignored.
    switch (message.getStatus()) {
      case 0:
        showAlertForm(
                StringTable.get(101),
                new StringBuffer()
                .append(StringTable.format(48, new String[]{String.valueOf(message.getPeerId())}))
                .append(message.getContent())
                .toString());
        break;

      case 1:
        showAlertForm(
                StringTable.get(264),
                new StringBuffer()
                .append(StringTable.format(49, new String[]{String.valueOf(message.getPeerId())}))
                .append(message.getContent())
                .toString());
        break;

      case 6:
        showReplyForm(message.getPeerId(), message.getContent());
        break;

      case 7:
        showAlertForm(title, StringTable.format(199, new String[]{String.valueOf(message.getPeerId())}));
        break;
    }
  }

  /**
   * Does not set busy, but its back command clears it.
   */
  private void showAlertForm(String title, String info) {
    Form f = new Form(title);
    f.append(info);
    f.addCommand(backCommand);
    f.setCommandListener(this);
    parent.canvas.show(f, true);
  }

  public final void showEditForm(long groupId) {
    // Unlike the guarded entry points, it sets busy and overwrites peerId without checking busy
    // first.
    busy = true;
    peerId = groupId;
    Form f = new Form(StringTable.get(115));
    f.append(StringTable.format(197, new String[]{String.valueOf(groupId)}));
    inputField = new TextField("", "", 15, TextField.ANY);
    f.append(inputField);
    f.addCommand(sendCommand);
    f.addCommand(cancelCommand);
    f.setCommandListener(this);
    parent.canvas.show(f, true);
  }

  public final void onCommand(int eventType) {
    // listMenu is read before the switch, so this expects showList to have created it.
    ChatThread thread = listMenu.selectedItem();
    switch (eventType) {
      case 41:
        if (thread != null) {
          showStatusForm(thread.getTimestamp());
        }
        break;
      case 53:
        if (thread != null) {
          parent.settingsPanel.bindContact(thread);
        }
        break;
      // Code 42 goes back, ends the flow and drops listMenu, so refreshMembers then does nothing.
      case 42:
        parent.canvas.back();
        busy = false;
        listMenu = null;
        return;
    }
  }

  public final void refreshMembers() {
    // Does nothing unless the list screen exists and is alive. A null or empty member list shows a
    // hint instead of items.
    if (listMenu != null && listMenu.isAlive()) {
      if (members != null && members.size() != 0) {
        listMenu.setItems(members);
        listMenu.setInputVisible(false);
      } else {
        listMenu.setHintText(StringTable.get(276));
      }
    }
  }
}
