/*
 * Keeps a canvas screen's commands in step with its actions and items. It holds an OK command and
 * an exit command, each wrapping a PeriodicAction whose id is -5 or -7, plus one ItemCommand per
 * IndexedItem. Replacing a command usually adds the new object before removing the old one; the
 * exit branch of removeScreenCommand removes first. Every command reaches commandAction, which
 * runs the chosen command's invoke on a ThreadPool thread, one at a time. Methods that touch the
 * item-command list serialize on a private lock.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class CommandScreen
  extends GameCanvasScreen
  implements CommandListener, ProgressListener
{
  /**
   * Null only after toggleScreenCommand takes it off. ScreenCommand equality compares actions
   * only, so comparing this field with a fresh ScreenCommand on defaultAction tells whether the
   * default action is what is showing.
   */
  private ScreenCommand okCommand = null;
  private ScreenCommand exitCommand = null;
  /**
   * One ItemCommand per item. ItemCommand equality follows the item alone, so lookups build
   * throwaway probe commands.
   */
  private Vector itemCommands = null;
  /**
   * Zero-length array used only as a monitor for itemCommands.
   */
  private final int[] lock = new int[0];
  /**
   * Volatile because commandAction sets it on the caller's thread and a pool thread clears it.
   */
  private volatile boolean commandRunning = false;
  
  public CommandScreen(SessionListener sessionListener, ViewController viewController, PreferenceStore preferenceStore, ScreenHost screenHost)
  {
    super(preferenceStore, sessionListener, screenHost);
    setFullScreenMode(false);
    // The screen handles its own commands, so every press reaches commandAction below.
    setCommandListener(this);
    viewController.addObserver(new BaseService()
    {
      public void titleChanged(String title)
      {
        // The observer forwards title changes straight to the screen title.
        CommandScreen.this.setTitle(title);
      }
      
      public void stateChanged(boolean state)
      {
        // Recreate the default OK command so that its label is taken again from the action
        if ((CommandScreen.this.okCommand != null) && (CommandScreen.this.okCommand.equals(new ScreenCommand(CommandScreen.this, CommandScreen.this.defaultAction, 4, 1))))
        {
          // The new command equals the previous one, since both wrap defaultAction. Only its
          // label, read from the action at construction, can differ.
          ScreenCommand previous = CommandScreen.this.okCommand;
          CommandScreen.this.okCommand = new ScreenCommand(CommandScreen.this, CommandScreen.this.defaultAction, 4, 1);
          CommandScreen.this.addCommand(CommandScreen.this.okCommand);
          CommandScreen.this.removeCommand(previous);
        }
      }
    });
    // The observer is already registered, so any notification that start() sends finds it.
    viewController.start();
    this.itemCommands = new Vector(4, 1);
  }
  
  protected void clearBackground(Graphics graphics)
  {
    // Fills a 240x240 area 8 pixels below the top with white (0xFFFFFF). The clip stays set to
    // that rectangle for whatever draws next on this Graphics.
    graphics.setClip(0, 8, 240, 240);
    graphics.setColor(16777215);
    graphics.fillRect(0, 8, 240, 240);
  }
  
  /**
   * Left empty: the screen draws no soft-key labels of its own.
   */
  protected void paintSoftKeys(Graphics graphics) {}
  
  public void initPageManager(BrowserCallback browserCallback, MidletHost midletHost)
  {
    super.initPageManager(browserCallback, midletHost);
    LruCache.register(this);
  }
  
  /**
   * Id -5 replaces the OK command (type 4, priority 1) and -7 replaces the exit command (type 7,
   * priority 0). Any other id only reaches super, and a null action is ignored entirely.
   */
  public void setScreenCommand(PeriodicAction action)
  {
    if (action != null)
    {
      ScreenCommand previous;
      switch (action.getId())
      {
      case -5: 
        previous = this.okCommand;
        this.okCommand = new ScreenCommand(this, action, 4, 1);
        addCommand(this.okCommand);
        // On the first call previous is null, which Displayable.removeCommand ignores.
        removeCommand(previous);
        break;
      case -7: 
        previous = this.exitCommand;
        this.exitCommand = new ScreenCommand(this, action, 7, 0);
        addCommand(this.exitCommand);
        removeCommand(previous);
      }
      super.setScreenCommand(action);
    }
  }
  
  /**
   * Replaces the whole item set. Each new command gets type 8 and a priority equal to its array
   * index, so an array [a, b, c] gives priorities 0, 1, 2. An empty array just clears the list.
   */
  public void setItemCommands(IndexedItem[] items)
  {
    synchronized (this.lock)
    {
      for (int i = 0; i < this.itemCommands.size(); i++) {
        removeCommand((ItemCommand)this.itemCommands.elementAt(i));
      }
      this.itemCommands.removeAllElements();
      for (int i = 0; i < items.length; i++)
      {
        ItemCommand itemCommand = new ItemCommand(this, items[i], 8, i);
        this.itemCommands.addElement(itemCommand);
        addCommand(itemCommand);
      }
    }
  }
  
  public void updateItemCommand(IndexedItem item)
  {
    synchronized (this.lock)
    {
      // The probe's type 8 and priority 3 do not matter, because equality compares only the item.
      int index = this.itemCommands.indexOf(new ItemCommand(this, item, 8, 3));
      if (index >= 0)
      {
        ItemCommand oldCommand = (ItemCommand)this.itemCommands.elementAt(index);
        // Rebuilding re-reads the label from the item and keeps the old type and priority. The new
        // command moves to the end of the vector, so [a, b, c] becomes [a, c, b'] with b' still at
        // priority 1.
        ItemCommand newCommand = new ItemCommand(this, oldCommand.getItem(), oldCommand.getCommandType(), oldCommand.getPriority());
        this.itemCommands.removeElementAt(index);
        this.itemCommands.addElement(newCommand);
        addCommand(newCommand);
        removeCommand(oldCommand);
      }
    }
  }
  
  /**
   * Only detaches the command from the screen and keeps it in itemCommands. addItemCommand can
   * reattach it, and setItemCommands still clears it. The nested lock in findItemCommand is fine
   * because Java monitors are reentrant.
   */
  public void removeItemCommand(IndexedItem item)
  {
    synchronized (this.lock)
    {
      ItemCommand itemCommand = findItemCommand(item);
      if (itemCommand != null) {
        removeCommand(itemCommand);
      }
    }
  }
  
  public void addItemCommand(IndexedItem item)
  {
    synchronized (this.lock)
    {
      ItemCommand itemCommand = findItemCommand(item);
      if (itemCommand != null) {
        addCommand(itemCommand);
      }
    }
  }
  
  private ItemCommand findItemCommand(IndexedItem item)
  {
    synchronized (this.lock)
    {
      int index = this.itemCommands.indexOf(new ItemCommand(this, item, 8, 3));
      if (index >= 0) {
        return (ItemCommand)this.itemCommands.elementAt(index);
      }
      return null;
    }
  }
  
  /**
   * Id -5 returns the OK command to defaultAction. Id -7 leaves an exit command with no action:
   * its label is empty and its invoke does nothing.
   */
  public void removeScreenCommand(PeriodicAction action)
  {
    if (action != null)
    {
      ScreenCommand previous;
      switch (action.getId())
      {
      case -5: 
        previous = this.okCommand;
        this.okCommand = new ScreenCommand(this, this.defaultAction, 4, 1);
        addCommand(this.okCommand);
        removeCommand(previous);
        break;
      case -7: 
        removeCommand(this.exitCommand);
        this.exitCommand = new ScreenCommand(this, null, 7, 0);
        addCommand(this.exitCommand);
      }
      super.removeScreenCommand(action);
    }
  }
  
  /**
   * There are three cases. If OK shows the default action, it is removed and the field set to
   * null. If the field is null, an OK command for the given action is added. If OK holds some
   * other action, it stays unchanged. Super is told in every case.
   */
  public void toggleScreenCommand(PeriodicAction action)
  {
    if ((this.okCommand != null) && (this.okCommand.equals(new ScreenCommand(this, this.defaultAction, 4, 1))))
    {
      removeCommand(this.okCommand);
      this.okCommand = null;
    }
    else if (this.okCommand == null)
    {
      this.okCommand = new ScreenCommand(this, action, 4, 1);
      addCommand(this.okCommand);
    }
    super.toggleScreenCommand(action);
  }
  
  public void commandAction(Command command, Displayable displayable)
  {
    if ((command instanceof AbstractCommand)) {
      // A press that arrives while a command still runs is dropped, not queued. Running invoke on
      // a pool thread keeps ScreenCommand's wait of up to 500 ms off the calling thread.
      if (!this.commandRunning)
      {
        this.commandRunning = true;
        final AbstractCommand selected = (AbstractCommand)command;
        ThreadPool.execute(new Runnable()
        {
          public void run()
          {
            try
            {
              selected.invoke();
            }
            finally
            {
              // Cleared in finally, so a command that throws does not block all later presses.
              CommandScreen.this.commandRunning = false;
            }
          }
        }, "commandAction");
      }
    }
    // Runs for every command, AbstractCommand or not. If getAction returns an action for
    // Integer.MIN_VALUE, that action is started and stopped at once.
    PeriodicAction action = getAction(Integer.MIN_VALUE);
    if (action != null)
    {
      action.start();
      action.stop();
    }
  }
  
  public void onProgress(int value) {}
  
  public void onComplete(int value)
  {
    // Rebuilds the OK command with the same action, type and priority so its label is read from
    // the action again. The method needs okCommand to be non-null.
    ScreenCommand refreshed = new ScreenCommand(this, this.okCommand.getScreen(), this.okCommand.getCommandType(), this.okCommand.getPriority());
    addCommand(refreshed);
    removeCommand(this.okCommand);
    this.okCommand = refreshed;
  }
}
