package com.nokia.mid.appl.coin.manager;

import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import com.nokia.mid.appl.coin.util.Logger;

/**
 * Holds the stack for maintaining the display element stack.  All other
 * {@link Displayable}s have to be pushed onto this stack, otherwise the screen
 * won't be updated.
 */
public class DisplayManager
{
    /**
     * Single eagerly created instance shared by all screens.
     */
    private static final DisplayManager INSTANCE = new DisplayManager();

   private Display display;
   /**
    * The top of this stack is always the displayable last passed to setCurrent without an alert.
    */
   private Stack displayStack = new Stack();

   private DisplayManager() {}

    public static DisplayManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Must be called before show, showError, goBack or getColor, since they all use display.
     */
    public synchronized void setDisplay(Display d)
    {
      display = d;
      Logger.getInstance().log(getClass().getName(), "init()", "DisplayManager initialized");
    }

   /**
    * Runs the runnable on the display's event thread, after what that thread has already been given.
    */
   public void callSerially(Runnable runnable)
   {
      display.callSerially(runnable);
   }

   /**
    * Pushes the new element onto the stack and calls {@link Display#setCurrent}
    * with it.
    * @param element      The new element to be pushed onto the stack.
    */
   public synchronized void show(Displayable element)
   {
      // The element becomes both the stack top and the visible screen.
      displayStack.push(element);
      display.setCurrent(element);
      Logger.getInstance().log(getClass().getName(), "push()", element.getClass().getName() + " pushed onto stack");
   }

   /**
    * Calls setCurrent(alert, current), because it is assumed that the alert is
    * called on top of the current element.  The current element is then still
    * visible underneath the alert.
    * @param alert        {@link Alert} to be shown.
    */
   public synchronized void showError(Alert alert)
   {
      // On an empty stack the alert is not shown. The alert itself is never pushed, so the stack
      // is unchanged.
      if (!displayStack.empty())
      {
         Displayable current = (Displayable)displayStack.peek();
         display.setCurrent(alert, current);
      }
   }

   /**
    * Pops the current element from the stack and sets the now top element onto
    * {@link Display}.
    */
   public synchronized void goBack()
   {
      if (!displayStack.empty())
      {
         Displayable popped = (Displayable)displayStack.peek();
         displayStack.pop();
         Logger.getInstance().log(getClass().getName(), "pop()", popped.getClass().getName() + " popped from stack");
         // Popping the last element leaves the display showing it, since setCurrent is not called.
         if (!displayStack.empty())
         {
            Displayable top = (Displayable)displayStack.peek();
            display.setCurrent(top);
            Logger.getInstance().log(getClass().getName(), "pop()", top.getClass().getName() + " now top element");
         }
         else
         {
            Logger.getInstance().log(getClass().getName(), "pop()", "Stack now empty");
         }
      }
   }

   /**
    * Pops the current element from the stack.  If an alert is given, it is shown
    * on top of the now top element; otherwise the now top element is shown.
    * @param current      The {@link Alert} to be shown, or null.
    */
   public synchronized void show(Alert current)
   {
      if (!displayStack.empty())
      {
         if (current == null)
         {
            goBack();
         }
         else
         {
            // The top element is dropped and the alert appears over the new top. If that pop
            // emptied the stack, showError shows nothing.
            displayStack.pop();
            showError(current);
         }
      }
   }

   /**
    * Returns the RGB color of the {@link Display} for the given color specifier.
    * @param colorID    color specifier
    * @return           a color (RGB in an integer) for the specifier.
    */
   public synchronized int getColor(int colorID)
   {
      // Delegates to Display, so init must have supplied one.
      return display.getColor(colorID);
   }
}
