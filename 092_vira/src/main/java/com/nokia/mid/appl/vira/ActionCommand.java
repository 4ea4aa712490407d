package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Command;

/**
 * The subclass puts the command's action in reset(); the label, type and priority go unchanged to
 * Command.
 */
public abstract class ActionCommand extends Command implements Resettable {
   public abstract void reset();

   public ActionCommand(String label, int commandType, int priority) {
      super(label, commandType, priority);
   }
}
