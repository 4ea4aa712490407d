/*
 * Keeps a stack of providers for the screens shown on the host display and shows screens only
 * through showNow. Callers build an alert, form, list, canvas or splash screen and hand it to
 * pushDisplayable, which wraps it in a provider; showProxy pushes the previous provider onto the
 * history and showNow shows the new one through the host. goBack and goBackVisible pop that
 * history and fall back to the home provider, which setScreen must create first. Commands on these
 * screens report to commandAction, which runs an ActionCommand's reset or goes back when an alert
 * is dismissed. The refresh, close, reload and save methods act on the base screen and can then
 * unwind the history to the root.
 */
package com.nokia.mid.appl.vira;

import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * Handles navigation between various sub-displays. Knows the history of the
 * browsed screens.
 */
public final class ScreenNavigator
    implements CommandListener
{
    /**
     * Base screen set by setScreen; the refresh, close, reload, save and main-menu methods call
     * it, so setScreen must run before any of them.
     */
    protected BaseScreen screen;
    /**
     * Provider shown by goBack when the history is empty; setScreen makes it the root provider,
     * and it is null until then.
     */
    protected DisplayableProvider home;
    /**
     * Provider wrapping the base screen; returnToHistoryTarget unwinds the history back to it.
     */
    protected DisplayableProvider root;
    /**
     * Provider on display now; it is null before the first showNow, so the first screen shown is
     * not pushed onto the history.
     */
    protected DisplayableProvider current;
    /**
     * Earlier providers with the newest on top; popPrevious takes from here.
     */
    protected final Stack history;
    protected final AppHost host;

    /**
     * Shared command whose reset goes back one screen; commandAction calls reset when the command
     * fires.
     */
    protected final ActionCommand backCommand =
        new ActionCommand(StringTable.get(65), Command.BACK, 0)
        {
            public void reset()
            {
                goBack();
            }
        };

    /**
     * Shared EXIT-type command whose reset calls host.exit, so firing it ends the application
     * through the host.
     */
    protected final ActionCommand okCommand =
        new ActionCommand(StringTable.get(67), Command.EXIT, 0)
        {
            public void reset()
            {
                host.exit();
            }
        };

    public ScreenNavigator(final AppHost host)
    {
        this.host = host;
        history = new Stack();
    }

    /**
     * Registers the given screen as the base.
     *
     * @param screen the screen to register
     */
    public void setScreen(final BaseScreen screen)
    {
        this.screen = screen;
        // The root provider's ready flag is true and never changes, so popVisible always stops at
        // it once the history runs out.
        root = new DisplayableProvider()
        {
            Displayable displayable = (Displayable) screen;
            boolean ready = true;

            public Displayable getDisplayable() {
                return displayable;
            }

            public boolean isReady() {
                return ready;
            }

            public String toString()
            {
                return super.toString() + displayable.toString();
            }
        };
        // Home and root are the same provider, so an empty history leads back to the base screen.
        home = root;
    }

    /**
     * Wraps the displayable in a new provider whose readiness is fixed at targetReady; every
     * caller in this class passes false, so goBackVisible skips all of these screens.
     */
    private void pushDisplayable(final Displayable target,
                                 final boolean targetReady)
    {
        showProxy(new DisplayableProvider()
        {
            Displayable displayable = target;
            boolean ready = targetReady;

            public Displayable getDisplayable()
            {
                return displayable;
            }

            public boolean isReady()
            {
                return ready;
            }

            public String toString()
            {
                return super.toString() + displayable.toString();
            }
        });        
    }

    /**
     * When both the current and the new provider hold alerts, showNow updates the visible alert in
     * place and current stays the same; pushing it then would put the provider on screen into the
     * history, and goBack would show it again.
     */
    private void showProxy(DisplayableProvider proxy)
    {
        if(current != null && !(current.getDisplayable() instanceof Alert && proxy.getDisplayable() instanceof Alert)) {
            history.push(current);
        }

        // Walks the history; the entries are not used
        for (int i=0; i<history.size(); i++) {
            history.elementAt(i);
        }

        showNow(proxy);
    }

    /**
     * Shows the previous entry of the history, or the home screen
     * when the history is empty.
     */
    public void goBack()
    {
        // With an empty history this shows home; the current provider is dropped, not pushed.
        showNow(popPrevious());
    }

    /**
     * Goes back to the first
     * DisplayableProvider that is ready.
     */
    public void goBackVisible() {
        // Providers that are not ready are discarded, so screens added through pushDisplayable are
        // skipped and the first ready one, at the latest home, is shown.
        showNow(popVisible());
    }

    /**
     * current is assigned only here, and host.showScreen is called only here.
     */
    private void showNow(DisplayableProvider proxy)
    {
        if (proxy == null) {
            throw new IllegalArgumentException("The proxy can not be null");
        }
        
        if (proxy.getDisplayable() == null) {
            throw new IllegalArgumentException("The proxy's Displayable can not be null");
        }
        
        // When an Alert replaces an Alert, the shown one is updated in place and current keeps the
        // old provider. When called through showProxy, that provider is not pushed onto the
        // history.
        if (current != null && proxy != null && current.getDisplayable() instanceof Alert && proxy.getDisplayable() instanceof Alert) {
            final Alert current = (Alert) this.current.getDisplayable();
            final Alert next = (Alert) proxy.getDisplayable();            
            current.setTitle(next.getTitle());
            current.setString(next.getString());            
            current.setImage(next.getImage());
            // The gauge is detached from the new alert before it goes on the shown one, because an
            // LCDUI Gauge can belong to only one Alert and setIndicator rejects a gauge that
            // already has an owner.
            final Gauge indicator = next.getIndicator();
            next.setIndicator(null);
            current.setIndicator(indicator);
            current.setType(next.getType());
            current.setTimeout(next.getTimeout());            
        } else {
            this.current = proxy;
            // current here is the field just set to proxy.
            host.showScreen(current.getDisplayable());
        }
    }

    private DisplayableProvider popPrevious() {
        return history.isEmpty() ? home : (DisplayableProvider) history.pop();
    }

    
    /**
     * Example: history bottom to top [root, form, alert], where form and alert are not ready; the
     * loop pops alert, then form, then root, which is ready and is returned.
     */
    private DisplayableProvider popVisible()
    {
        DisplayableProvider proxy = null;
        while(!(proxy = popPrevious()).isReady()) {
        }

        return proxy;
    }

    /**
     * Because showAlert makes this the listener, an alert that times out sends
     * Alert.DISMISS_COMMAND here instead of closing by itself, and goBack restores the previous
     * screen. Any other command that is not an ActionCommand is ignored.
     */
    public void commandAction(final Command command,
                              final Displayable displayable)
    {
        if (command instanceof ActionCommand)
        {
            ((ActionCommand) command).reset();
        }
        else if (command == Alert.DISMISS_COMMAND)
        {
            goBack();
        }
    }

    /**
     * A warning alert with no progress gauge.
     */
    private void showAlertWithCommands(final int text,
                                       final int title,
                                       final int timeout,
                                       final ActionCommand[] commands)
    {
        showAlert(text,
                  title,
                  timeout,
                  commands,
                  AlertType.WARNING,
                  false);
    }

    private static String textOf(final int code)
    {
        // Integer.MIN_VALUE marks an absent text and gives null, as for an alert with no title;
        // any other code is looked up in the StringTable.
        return code == Integer.MIN_VALUE ? null : StringTable.get(code);
    }

    private void showAlert(final int text, 
                           final int title,
                           final int timeout,
                           final ActionCommand[] commands,
                           final AlertType type,
                           final boolean progress)
    {
        final Alert a = new Alert(textOf(title), textOf(text), null, type);
        // progress adds an indefinite, continuously running gauge as a busy indicator.
        if(progress)
            a.setIndicator(new Gauge(null, 
                                     false, 
                                     Gauge.INDEFINITE, 
                                     Gauge.CONTINUOUS_RUNNING));
        a.setCommandListener(this);
        // A null commands array adds no commands.
        for(int j = 0; commands != null && j < commands.length; j++)
        {
            a.addCommand(commands[j]);
        }

        a.setTimeout(timeout);
        // Alerts are pushed as not ready, so goBackVisible passes over them.
        pushDisplayable(a, false);
    }

    public void showBriefAlert()
    {
        // A warning with no title, shown for 1500 ms with no commands; when it times out,
        // commandAction goes back.
        showAlertWithCommands(16,
                              Integer.MIN_VALUE,
                              1500,
                              null);
    }

    public void showInfoAlert()
    {
        // An info alert that stays until a command fires, with a running gauge; its only command
        // exits the application.
        showAlert(18,
                  19,
                  Alert.FOREVER,
                  new ActionCommand[]
                  {
                      okCommand
                  },
                  AlertType.INFO,
                  true);
    }

    /**
     * Shows a form with the given title, items and commands.
     * 
     * @param title the id of the title
     * @param items the items of the form
     * @param commands the commands of the form
     */
    private void showForm(final int title,
                          final Item[] items,
                          final ActionCommand[] commands)
    {
        final Form f = new Form(textOf(title), items);
        f.setCommandListener(this);
        // Unlike in showAlert, commands must not be null here, because its length is read with no
        // check.
        for(int i = 0; i < commands.length; i++)
        {
            f.addCommand(commands[i]);
        }
        
        pushDisplayable(f, false);
    }
    
    public void showEmptyForm()
    {
        showForm(Integer.MIN_VALUE,
                 new Item[] { new StringItem(null, textOf(48)) },
                 new ActionCommand[] { okCommand });
    }

    public void showMessageWithCommand(final ActionCommand command) {
        showForm(Integer.MIN_VALUE,
                 new Item[] { new StringItem(null, textOf(44)) },
                 new ActionCommand[] { command, okCommand });        
    }
    
    public void showHelpForm()
    {
        // Each row pairs a label code with a text code: labels 25 to 30 with texts 0 to 5.
        showForm(24,
                 new StringItem[]
                 {
                     newTextItem(25, 0),
                     newTextItem(26, 1),
                     newTextItem(27, 2),
                     newTextItem(28, 3),
                     newTextItem(29, 4),
                     newTextItem(30, 5),
                 },
                 new ActionCommand[]
                 {
                     okCommand
                 });
    }

    private StringItem newTextItem(final int label,
                                   final int text)
    {
        return new StringItem(textOf(label), textOf(text));
    }

    /**
     * The label comes straight from StringTable.get, so Integer.MIN_VALUE cannot be used as an
     * absent marker here; the text code is a format pattern filled with the one string looked up
     * by arg.
     */
    private static StringItem newTextItemWithArg(final int label,
                                                 final int text,
                                                 final int arg)
    {
        return new StringItem(StringTable.get(label),
                              StringTable.format(text,
                                                 new String[]
                                                 {
                                                     StringTable.get(arg)
                                                 }));
    }

    public void showItems(final IndexedItem[] items)
    {
        // The list is given backCommand, which returns to the previous screen through this
        // navigator.
        final Displayable d = new StationList(items,
                                              StringTable.get(50),
                                              backCommand);
        pushDisplayable(d, false);
    }

    public void showMenu()
    {
        showForm(69,
                 new StringItem[]
                 {
                     newTextItem(32, 6),
                     newTextItem(34, 8),
                     newTextItem(35, 9),
                     newTextItemWithArg(36, 10, 21),
                     newTextItemWithArg(37, 11, 63),
                     newTextItemWithArg(38, 12, 45),
                     newTextItemWithArg(39, 13, 59),
                     newTextItem(40, 14),
                     newTextItem(41, 15),
                     newTextItem(33, 7),
                 },
                 new ActionCommand[]
                 {
                     backCommand
                 });
    }

    public void showErrorPage55()
    {
        showCommandAlert(55);
    }

    private void showCommandAlert(int text)
    {
        // Each call builds a new help command; firing it pushes the alert onto the history and
        // shows the help form over it.
        final ActionCommand helpCommand = new ActionCommand(StringTable.get(23),
                                                            Command.ITEM,
                                                            0)
        {
            public void reset()
            {
                showHelpForm();
            }
        };

        showAlertWithCommands(text,
                              Integer.MIN_VALUE,
                              Alert.FOREVER,
                              new ActionCommand[]
                              {
                                  okCommand,
                                  helpCommand
                              });
    }

    public void showErrorPage56()
    {
        showCommandAlert(56);
    }

    public void showErrorPage31()
    {
        showCommandAlert(31);
    }

    public void showConfirmWithCommand(final ActionCommand command)
    {
        // The caller's command is added next to backCommand, and firing back pops the history.
        showAlert(57,
                  Integer.MIN_VALUE,
                  Alert.FOREVER,
                  new ActionCommand[]
                  {
                      backCommand,
                      command
                  },
                  AlertType.INFO,
                  false);
    }

    public void showErrorAlert()
    {
        showAlert(52,
                  Integer.MIN_VALUE,
                  1500,
                  null,
                  AlertType.ERROR,
                  false);
    }

    public void showConfirmation(final ActionCommand[] commands) {
        showAlert(53,
                  Integer.MIN_VALUE,
                  Alert.FOREVER,
                  commands,
                  AlertType.CONFIRMATION,
                  false);
    }

    public void showPrompt(final String text,
                           final PlaybackController playbackController,
                           final int titleID)
    {
        final Displayable s = new TextInputBox(text,
                                               null,
                                               playbackController,
                                               titleID);
        pushDisplayable(s, false);
    }
    
    public void showInfoMessage58() {
        showAlert(58, 
                  Integer.MIN_VALUE,
                  1500,
                  null, 
                  AlertType.INFO,
                  false);        
    }
    
    public void showInfoMessage46() {
        showAlert(46, 
                  Integer.MIN_VALUE,
                  1500,
                  null, 
                  AlertType.INFO,
                  false);        
    }
    
    public void showNotice64() {
        showAlertWithCommands(64,
                              Integer.MIN_VALUE,
                              1500,
                              null);        
    }    
    
    public void showSlide(final ObjectCallback callback)
    {
        // The splash screen is full screen, and its music starts only after pushDisplayable has
        // handed it to the host.
        final SplashScreen s = new SplashScreen(callback);
        s.setFullScreenMode(true);
        pushDisplayable(s, false);
        s.startMusic();
    }
    
    public void showPowerSaver(final ActionCommand powerSaverCommand) {
        // Full-screen canvas that fills a 128 by 160 area with black and draws its image at the
        // top left; any key press runs the supplied command's reset.
        final Canvas c = new Canvas()
        {
            private final ActionCommand command = powerSaverCommand;
            Image image = null;
            protected void paint(final Graphics g)
            {
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                if (image != null)
                {
                    g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
            
            // The image is dropped while the canvas is hidden and loaded again from the resource
            // each time it is shown, so it is held only while visible.
            protected void hideNotify() {
                super.hideNotify();
                image = null;
            }

            protected void showNotify() {
                super.showNotify();
                image = ResourceLoader.loadImage("/powersaver.png");
            }

            protected void keyPressed(int keyCode) {
                command.reset();
            }            
        };
        c.setFullScreenMode(true);
        pushDisplayable(c, false);
    }

    /**
     * Resumes the base screen and, if asked, returns to it.
     */
    public void refreshAndReturn(boolean goBackVisible) {
        // resume runs whether or not the history is unwound.
        screen.resume();
        
        if (goBackVisible) {
            returnToHistoryTarget();
        }        
    }
        
    /**
     * Does nothing while root is current. Stack.search gives a 1-based position from the top or
     * -1, so a result above zero means root is in the history. Example: history bottom to top
     * [root, A, B] with current C pops B, A and root, and next is root; showProxy then pushes C
     * and shows root, which leaves the history as [C]. If root is not in the history, root is
     * shown directly.
     */
    private void returnToHistoryTarget() {
        if (!current.equals(root)) {
            DisplayableProvider next = null;
            if (history.search(root) > 0) {
                // Pop the history until the root is no longer in it
                while(history.search(root) > 0) {
                    next = (DisplayableProvider) history.pop();
                }

                // we should always find the main screen
                if (next == null) {
                    return;
                }
            } else {
                next = root;
            }

            showProxy(next);
        }        
    }
    
    public void closeAndReturn(boolean goBackVisible) {
        // The base screen is suspended before the optional return to the root.
        screen.suspend();
        
        if (goBackVisible) {
            returnToHistoryTarget();
        }        
    }
    
    public void reloadAndReturn(boolean goBackVisible) {
        // The base screen is locked before the optional return to the root.
        screen.lock();
        
        if (goBackVisible) {
            returnToHistoryTarget();
        }        
    }    
    
    public void showMainMenu() {
        screen.unlock();
    }
    
    public void saveAndReturn(boolean goBackVisible) {
        // refresh2 runs on the base screen before the optional return to the root.
        screen.refresh2();
        
        if (goBackVisible) {
            returnToHistoryTarget();
        }        
    }
}
