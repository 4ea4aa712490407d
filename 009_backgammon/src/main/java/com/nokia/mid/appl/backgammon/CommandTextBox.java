/*
 * Shows a MIDP TextBox and, when one of its commands fires, posts the typed text to an EventQueue
 * under one or more event ids. The built-in OK command posts to resultId. Each added command sits
 * at index i of commands, with its int[] of event ids at the same index of commandTargets, and
 * posts once to every id in that array. If an arguments array was given, the posted data is a new
 * array with the text first and the arguments after it; otherwise it is the text String itself.
 */
package com.nokia.mid.appl.backgammon;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

class CommandTextBox extends BaseScreen {
   private EventQueue listener;
   private TextBox textBox;
   private Command okCommand;
   /**
    * Parallel to commandTargets. Both Vectors grow together only in addCommandWithTargets, which
    * is synchronized like commandAction, so a lookup never sees one without the other.
    */
   private Vector commands;
   private Vector commandTargets;
   private int resultId;
   private Object[] arguments;

   public CommandTextBox(String name, EventQueue listener, String title, String text, int maxSize, int constraints, int resultId, Object[] arguments) {
      super(name);
      this.listener = listener;
      this.resultId = resultId;
      this.commands = new Vector();
      this.commandTargets = new Vector();
      this.arguments = arguments;
      this.textBox = new TextBox(title, text, maxSize, constraints);
      // Its event goes to resultId.
      this.okCommand = new Command("", Command.OK, 0);
      this.textBox.addCommand(this.okCommand);
      this.setDisplayable(this.textBox);
   }

   public CommandTextBox(String name, EventQueue listener, int titleId, String text, int maxSize, int constraints, int resultId, Object[] arguments) {
      this(name, listener, Localizer.getString(titleId), text, maxSize, constraints, resultId, arguments);
   }

   public CommandTextBox(String name, EventQueue listener, int titleId, String text, int maxSize, int constraints, int resultId) {
      this(name, listener, titleId, text, maxSize, constraints, resultId, (Object[])null);
   }

   public void addCommand(int labelId, int type, int priority, int target) {
      this.addCommandWithTargets(labelId, type, priority, new int[]{target});
   }

   /**
    * The targets are appended before the Command so that index i in both Vectors always refers to
    * the same command.
    */
   public synchronized void addCommandWithTargets(int labelId, int type, int priority, int[] targets) {
      this.commandTargets.addElement(targets);
      // A labelId of -1 gives an empty label instead of a Localizer lookup.
      String label = labelId == -1 ? "" : Localizer.getString(labelId);
      Command command = new Command(label, type, priority);
      this.commands.addElement(command);
      this.textBox.addCommand(command);
   }

   public synchronized void commandAction(Command command, Displayable displayable) {
      // The base class handles the command first; nothing is posted when listener is null.
      super.commandAction(command, displayable);
      if (this.listener != null) {
         if (command == this.okCommand) {
            if (this.arguments != null) {
               this.listener.postWithData(this.resultId, this.withFirstArgument(this.textBox.getString()), true);
            } else {
               this.listener.postWithData(this.resultId, this.textBox.getString(), true);
            }
         } else {
            // Commands are matched by identity, and only the first match posts. A command found in
            // neither place posts nothing.
            for(int i = 0; i < this.commands.size(); ++i) {
               if (command == (Command)this.commands.elementAt(i)) {
                  int[] targets = (int[])this.commandTargets.elementAt(i);
                  Object data;
                  if (this.arguments != null) {
                     data = this.withFirstArgument(this.textBox.getString());
                  } else {
                     data = this.textBox.getString();
                  }

                  for(int j = 0; j < targets.length; ++j) {
                     this.listener.postWithData(targets[j], data, true);
                  }

                  return;
               }
            }
         }
      }

   }

   /**
    * Needs a non-null arguments. For example, text "ab" with arguments {x, y} yields {"ab", x, y}.
    */
   private Object[] withFirstArgument(String first) {
      Object[] result = new Object[this.arguments.length + 1];
      result[0] = first;

      for(int i = 1; i < result.length; ++i) {
         result[i] = this.arguments[i - 1];
      }

      return result;
   }
}
