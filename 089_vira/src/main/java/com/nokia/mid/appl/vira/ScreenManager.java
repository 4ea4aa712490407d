/*
 * Keeps a back stack of screens for a MIDP display and builds the application's alerts, forms and
 * canvases. Each screen is wrapped in a ScreenProxy that carries its Displayable and an
 * interactive flag. show wraps a screen and passes it to pushProxy, which saves the outgoing proxy
 * in history before showProxy makes the new one current. goBack and goBackToInteractive pop
 * history and fall back to defaultProxy when it is empty. commandAction routes Command2 commands
 * to their execute method and alert dismissals to goBack. setHomeScreen must run before the home
 * and finish methods, since it supplies controller, homeProxy and defaultProxy.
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

public final class ScreenManager
implements CommandListener {
    /**
     * Target for every screen switch, and the object closeCommand shuts down.
     */
    protected final Environment display;
    /**
     * Proxy now on screen; null until the first showProxy. When one alert replaces another, it
     * keeps pointing at the first alert, whose contents are overwritten.
     */
    protected ScreenProxy current;
    protected Controller controller;
    /**
     * Back stack of earlier ScreenProxy entries, newest on top; popped by goBack,
     * goBackToInteractive and returnToHome.
     */
    protected final Stack history;
    /**
     * Timeout in milliseconds for the short notices, passed to Alert.setTimeout.
     */
    private static final int MESSAGE_DELAY = 1500;
    /**
     * Exit command placed on the progress alert, the dialogs, and the help, message and main menu
     * forms; executing it shuts the environment down.
     */
    protected final Command2 closeCommand = new Command2(
            Strings.get(67), Command.EXIT,
            0) {
        @Override
        public final void execute() {
            ScreenManager.this.display.shutdown();
        }
    };
    /**
     * Back command; executing it shows the previous screen from history.
     */
    protected final Command2 backCommand = new Command2(
            Strings.get(65), Command.BACK,
            0) {
        @Override
        public final void execute() {
            ScreenManager.this.goBack();
        }
    };
    /**
     * Proxy for the home screen, always interactive; returnToHome searches history for this exact
     * instance.
     */
    protected ScreenProxy homeProxy;
    protected ScreenProxy defaultProxy; // shown when the history is empty

    public ScreenManager(final Environment display) {
        this.display = display;
        this.history = new Stack();
    }

    /**
     * Makes the screen both the controller used by the finish methods and the home screen. Its
     * proxy is also the fallback when history runs out, so this must be called before goBack can
     * reach an empty stack.
     */
    public final void setHomeScreen(final BaseScreen screen) {
        this.controller = screen;
        this.homeProxy = new ScreenProxy() {
            Displayable target = (Displayable) screen;
            boolean active = true;

            @Override
            public Displayable getDisplayable() {
                return this.target;
            }

            @Override
            public boolean isActive() {
                return this.active;
            }

            @Override
            public String toString() {
                return super.toString()
                        + ((Object) this.target).toString();
            }
        };
        this.defaultProxy = homeProxy;
    }

    /**
     * Wraps the displayable with its interactive flag and shows it, saving the current screen in
     * history; goBackToInteractive later skips entries made with interactive false.
     */
    public final void show(final Displayable displayable, final boolean interactive) {
        final ScreenProxy proxy = new ScreenProxy() {
            Displayable target = displayable;
            boolean active = interactive;

            @Override
            public Displayable getDisplayable() {
                return this.target;
            }

            @Override
            public boolean isActive() {
                return this.active;
            }

            @Override
            public String toString() {
                return super.toString()
                        + ((Object) this.target).toString();
            }
        };
        pushProxy(proxy);
    }

    /**
     * When an alert follows an alert, pushing is skipped because showProxy copies the new alert
     * into the one already showing, so current does not change and there is no new screen to come
     * back to.
     */
    protected final void pushProxy(final ScreenProxy proxy) {
        if (current != null
                && !((current.getDisplayable() instanceof Alert)
                        && (proxy != null)
                        && (proxy.getDisplayable() instanceof Alert))) {
            // The outgoing screen is saved so goBack can return to it. Nothing is pushed for the
            // first screen, or when an alert is updated in place by another alert.
            history.push(current);
        }
        for (int i = 0; i < history.size(); i++) {
            this.history.elementAt(i);
        }
        showProxy(proxy);
    }

    /**
     * Returns to the top history entry, or to defaultProxy when history is empty; the screen being
     * left is not saved, so repeated calls walk down the stack.
     */
    public final void goBack() {
        showProxy(popProxy());
    }

    /**
     * Drops entries shown with interactive false, which includes every alert, form and canvas
     * built here, and shows the first interactive one; defaultProxy from setHomeScreen is
     * interactive, so the loop ends there once history is empty.
     */
    public final void goBackToInteractive() {
        showProxy(popValidProxy());
    }

    /**
     * Rejects a null proxy, or a proxy without a Displayable, before anything changes.
     */
    protected final void showProxy(final ScreenProxy proxy)
    throws IllegalArgumentException {
        if (proxy == null) {
            throw new IllegalArgumentException(
                    "The proxy can not be null");
        }
        if (proxy.getDisplayable() == null) {
            throw new IllegalArgumentException(
                    "The proxy's Displayable can not be null");
        }
        if ((this.current != null)
                && (proxy != null)
                && (this.current.getDisplayable() instanceof Alert)
                && (proxy.getDisplayable() instanceof Alert)) {
            // An alert already on screen is updated in place.
            final Alert currentAlert = (Alert) this.current
                    .getDisplayable();
            final Alert newAlert = (Alert) proxy.getDisplayable();
            currentAlert.setTitle(newAlert.getTitle());
            currentAlert.setString(newAlert.getString());
            currentAlert.setImage(newAlert.getImage());
            // A gauge belongs to one alert at a time, so the new alert gives it up first.
            final Gauge indicator = newAlert.getIndicator();
            newAlert.setIndicator(null);
            currentAlert.setIndicator(indicator);

            // Type and timeout are copied too, so a timed notice that replaces a modal alert times
            // out like the new alert.
            currentAlert.setType(newAlert.getType());
            currentAlert.setTimeout(newAlert.getTimeout());
        } else {
            // Only this branch changes current and the display.
            this.current = proxy;
            display.show(this.current.getDisplayable());
        }
    }

    /**
     * An empty history yields defaultProxy without removing anything, so going back from the
     * bottom keeps landing on the home screen; before setHomeScreen it is null and showProxy
     * throws.
     */
    protected final ScreenProxy popProxy() {
        if (this.history.isEmpty()) {
            return defaultProxy;
        } else {
            ScreenProxy proxy = (ScreenProxy) this.history.pop();
            return proxy;
        }
    }

    protected final ScreenProxy popValidProxy() {
        ScreenProxy proxy = popProxy();
        while (!proxy.isActive()) {
            proxy = popProxy();
        }
        return proxy;
    }

    /**
     * Command2 instances run their own execute. Alert.DISMISS_COMMAND, which MIDP sends to this
     * listener when a timed alert expires, returns to the previous screen. Other commands are
     * ignored.
     */
    @Override
    public final void commandAction(final Command command,
            final Displayable displayable) {
        if (command instanceof Command2) {
            ((Command2) command).execute();
        } else if (command == Alert.DISMISS_COMMAND) {
            goBack();
        }
    }

    protected final void showWarning(final int textStrIndex, final int titleStrIndex, final int timeout,
            final Command2[] commands) {
        showAlert(textStrIndex, titleStrIndex, timeout, commands, AlertType.WARNING, false);
    }

    /**
     * Integer.MIN_VALUE marks an absent string and gives null, so the alert or form gets no title
     * or text; any other id is looked up in Strings.
     */
    protected final String text(final int id) {
        return id == Integer.MIN_VALUE ? null : Strings.get(id);
    }

    /**
     * Builds an alert with this manager as command listener and shows it as non-interactive;
     * commands may be null. With showProgress, an indefinite, continuously running gauge is
     * attached, and showProxy moves that gauge over if the alert replaces one on screen.
     */
    protected final void showAlert(final int messageId, final int titleId, final int timeout,
            final Command2[] commands, final AlertType type, final boolean showProgress) {
        final Alert alert = new Alert(text(titleId), text(messageId), null, type);
        if (showProgress == true) {
            alert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        }
        alert.setCommandListener(this);
        for (int i = 0; commands != null && i < commands.length; ++i) {
            alert.addCommand(commands[i]);
        }

        alert.setTimeout(timeout);

        show(alert, false);
    }

    public final void showTimedNotice() {
        showWarning(16, Integer.MIN_VALUE, ScreenManager.MESSAGE_DELAY, null);
    }

    /**
     * Modal progress alert with a running gauge and only the exit command; it stays until replaced
     * or closed.
     */
    public final void showProgress() {
        final Command2[] commands = {closeCommand};
        showAlert(18, 19, Alert.FOREVER, commands, AlertType.INFO, true);
    }

    /**
     * Unlike showAlert, commands must be non-null here; the form is shown as non-interactive.
     */
    public final void showForm(final int titleStrId, final Item[] items,
            final Command2[] commands) {
        final Form form = new Form(text(titleStrId), items);
        form.setCommandListener(this);
        for (int i = 0; i < commands.length; ++i) {
            form.addCommand(commands[i]);
        }
        show(form, false);
    }

    public final void showHelpNotice() {
        showForm(Integer.MIN_VALUE, new Item[]{new StringItem(null, text(48))},
                new Command2[]{closeCommand});
    }

    public final void showMessageForm(final Command2 displayCommand) {
        showForm(Integer.MIN_VALUE, new Item[]{new StringItem(null, text(44))},
                new Command2[]{displayCommand, closeCommand});
    }

    public final void showMainMenu() {
        final StringItem[] items = {createItem(25, 0),
                createItem(26, 1),
                createItem(27, 2),
                createItem(28, 3),
                createItem(29, 4),
                createItem(30, 5),
        };
        showForm(24, items, new Command2[]{closeCommand});
    }

    protected final StringItem createItem(final int labelid,
            final int textid) {
        return new StringItem(text(labelid), text(textid));
    }

    /**
     * Unlike createItem, ids go straight to Strings.get, so Integer.MIN_VALUE is not treated as
     * absent; the string paramid fills the format string textid as its only argument.
     */
    protected final StringItem createItemWithText(final int labelid,
            final int textid, final int paramid) {
        return new StringItem(Strings.get(labelid), Strings.format(textid, new String[]{Strings
                .get(paramid)}));
    }

    public final void showOptionsMenu() {
        final StringItem[] items = {
                createItem(32,
                        6),
                        createItem(34,
                                8),
                                createItemWithText(35,
                                        9,
                                        21),
                                        createItemWithText(36,
                                                10,
                                                63),
                                                createItemWithText(37,
                                                        11,
                                                        45),
                                                        createItemWithText(
                                                                38,
                                                                12,
                                                                59),
                                                                createItem(
                                                                        39,
                                                                        13),
                                                                createItem(
                                                                        40,
                                                                        14),
                                                                        createItem(
                                                                                41,
                                                                                15)
        };

        showForm(69, items,
                new Command2[]{backCommand});
    }

    public final void showAbout() {
        showDialog(55);
    }

    /**
     * The given id becomes the alert's message, and the alert has no title. It stays until a
     * command is chosen: exit, or a command made for this call that opens the main menu.
     */
    public final void showDialog(final int titleStringId) {
        final Command2 dismissCommand = new Command2(Strings.get(23), Command.ITEM,
                0) {
            @Override
            public final void execute() {
                ScreenManager.this.showMainMenu();
            }
        };
        showWarning(titleStringId, Integer.MIN_VALUE, Alert.FOREVER, new Command2[]{
                closeCommand, dismissCommand});
    }

    public final void showConfirmation() {
        showDialog(56);
    }

    public final void showWarningDialog() {
        showDialog(31);
    }

    /**
     * The caller's command sits beside back, and the alert has no timeout, so it stays until one
     * of them is chosen.
     */
    public final void showInfoDialog(final Command2 dismissCommand) {
        showAlert(57, Integer.MIN_VALUE, Alert.FOREVER,
                new Command2[]{backCommand, dismissCommand}, AlertType.INFO, false);
    }
    public final void showErrorAlert() {
        showAlert(52, Integer.MIN_VALUE, MESSAGE_DELAY, null, AlertType.ERROR, false);
    }
    /**
     * With no timeout, only the caller's commands, or a later screen change, take this alert away.
     */
    public final void showConfirmDialog(final Command2[] oneTimeCommands) {
        showAlert(53, Integer.MIN_VALUE, Alert.FOREVER, oneTimeCommands, AlertType.CONFIRMATION, false);
    }

    /**
     * Shows a DataAlert built from the title, data source and cursor position as a non-interactive
     * history entry.
     */
    public final void showDataAlert(final String title, final DataSource items,
            final int cursorPosition) {
        final DataAlert dataAlert = new DataAlert(title, null, items, cursorPosition);
        show(dataAlert, false);

    }

    public final void showInfoNotice() {
        showAlert(58, Integer.MIN_VALUE,
                MESSAGE_DELAY, null, AlertType.INFO, false);
    }

    public final void showNotifyAlert() {
        showAlert(46, Integer.MIN_VALUE, MESSAGE_DELAY, null,
                AlertType.INFO, false);
    }

    public final void showBriefNotice() {
        showWarning(64, Integer.MIN_VALUE, MESSAGE_DELAY, null);
    }

    /**
     * The canvas is put on screen before startMidi is called.
     */
    public final void showFullScreen(final Midlet midlet) {
        final SplashCanvas canvas = new SplashCanvas(midlet);
        canvas.setFullScreenMode(true);
        show(canvas, false);
        canvas.startMidi();
    }

    /**
     * Full-screen canvas that paints black from y=8 over 240 by 240 pixels and draws the image at
     * that offset. The image is loaded in showNotify and dropped in hideNotify, so it is held only
     * while visible; if loading gives null, only the black area is painted. Any key runs
     * dismissCommand.
     */
    public final void showPowerSaver(final Command2 dismissCommand) {
        final Canvas batteryCanvas = new Canvas() {
            Image image;

            @Override
            protected final void paint(final Graphics g) {
                g.setColor(0);
                g.fillRect(0, 8, 240, 240);

                if (this.image != null) {
                    g.drawImage(this.image, 0, 8, Graphics.LEFT | Graphics.TOP);
                }
            }

            @Override
            protected final void hideNotify() {
                super.hideNotify();
                this.image = null;
            }

            @Override
            protected final void showNotify() {
                super.showNotify();
                this.image = ResourceLoader.loadImage("/powersaver.png");
            }

            @Override
            protected final void keyPressed(final int keyCode) {
                dismissCommand.execute();
            }
        };
        batteryCanvas.setFullScreenMode(true);
        show(batteryCanvas, false);
    }

    /**
     * Each finish method calls one controller method, the one set by setHomeScreen, and returns to
     * home only when updateButton is true.
     */
    public final void finishAndReturn(boolean updateButton) {
        controller.finish();
        if (updateButton) {
            returnToHome();
        }
    }

    /**
     * Does nothing if home is current. If home is in history, pops entries down to and including
     * its deepest copy and shows it through pushProxy, which saves the screen being left; the
     * entries above home are discarded. If home is absent, it is pushed as a new screen. Example:
     * history [home, A] with B current pops A, then home, then shows home with B saved, leaving
     * history [B].
     */
    public final void returnToHome() {
        if (current.equals(this.homeProxy)) {
            return;
        } else if (this.history.search(homeProxy) > 0) {
            ScreenProxy temp = null;
            while (this.history.search(homeProxy) > 0) {
                temp = (ScreenProxy) this.history.pop();
            }
            if (temp != null) {
                pushProxy(temp);
            }
        } else {
            pushProxy(homeProxy);
        }
    }

    public final void finishAndReturnSave(boolean updateButton) {
        controller.close();
        if (updateButton) {
            returnToHome();
        }

    }

    public final void finishAndReturnFlush(boolean updateButton) {
        controller.flush();
        if (updateButton) {
            returnToHome();
        }
    }

    /**
     * Discards through the controller without changing the screen.
     */
    public final void finishSilently() {
        controller.discard();
    }

    public final void finishAndReturnClose(boolean updateButton) {
        controller.save();
        if (updateButton) {
            returnToHome();
        }
    }

}
