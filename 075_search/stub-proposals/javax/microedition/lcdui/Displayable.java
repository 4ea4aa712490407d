/*
 * Stand-in for MicroEmulator's javax.microedition.lcdui.Displayable (microemu-midp 2.0.4): the same
 * class, and a screen set current again while it is shown stays shown. MicroEmulator's
 * Display.setCurrent queues the hiding of the screen shown before; when that is the screen being
 * set again (an application that shows its current screen once more), the queued hiding came after
 * its showing and left it hidden although current (a Canvas that paints only while shown stays
 * blank). As MIDP specifies, setting the current screen again changes nothing.
 */
package javax.microedition.lcdui;

import java.util.Vector;

import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;

public abstract class Displayable {

    Device device;
    Display currentDisplay = null;
    int width;
    int height;
    boolean fullScreenMode;
    Ticker ticker;
    int viewPortY;
    int viewPortHeight;
    DisplayableUI ui;
    private String title;
    private CommandListener listener = null;

    Displayable(String title) {
        device = DeviceFactory.getDevice();
        width = -1;
        height = -1;
        fullScreenMode = false;
        this.title = title;
    }

    void setUI(DisplayableUI ui) {
        this.ui = ui;
    }

    public void addCommand(Command cmd) {
        ui.addCommandUI(cmd.ui);
    }

    public void removeCommand(Command cmd) {
        ui.removeCommandUI(cmd.ui);
    }

    public int getWidth() {
        if (width == -1) {
            width = fullScreenMode ? device.getDeviceDisplay().getFullWidth() : device.getDeviceDisplay().getWidth();
        }
        return width;
    }

    public int getHeight() {
        if (height == -1) {
            height = fullScreenMode ? device.getDeviceDisplay().getFullHeight() : device.getDeviceDisplay().getHeight();
        }
        return height;
    }

    public boolean isShown() {
        return currentDisplay != null && currentDisplay.isShown(this);
    }

    public Ticker getTicker() {
        return ticker;
    }

    public void setTicker(Ticker ticker) {
        this.ticker = ticker;
        repaint();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        ui.invalidate();
    }

    public void setCommandListener(CommandListener l) {
        listener = l;
        ui.setCommandListener(l);
    }

    CommandListener getCommandListener() {
        return listener;
    }

    Vector getCommands() {
        Vector commands = new Vector();
        Vector uis = ui.getCommandsUI();
        for (int i = 0; i < uis.size(); i++) {
            commands.addElement(((CommandUI) uis.elementAt(i)).getCommand());
        }
        return commands;
    }

    void hideNotify() {
    }

    final void hideNotify(Display d) {
        // The hiding queued by a setCurrent of this same screen: it stays shown.
        if (d.getCurrent() == this) {
            return;
        }
        ui.hideNotify();
        hideNotify();
    }

    void keyPressed(int keyCode) {
    }

    void keyRepeated(int keyCode) {
    }

    void keyReleased(int keyCode) {
    }

    void pointerPressed(int x, int y) {
    }

    void pointerReleased(int x, int y) {
    }

    void pointerDragged(int x, int y) {
    }

    abstract void paint(Graphics g);

    void repaint() {
        if (currentDisplay != null) {
            repaint(0, 0, getWidth(), getHeight());
        }
    }

    void repaint(int x, int y, int width, int height) {
        if (currentDisplay != null) {
            currentDisplay.repaint(this, x, y, width, height);
        }
    }

    protected void sizeChanged(int w, int h) {
    }

    final void sizeChanged(Display d) {
        width = -1;
        height = -1;
        sizeChanged(getWidth(), getHeight());
    }

    void showNotify() {
    }

    final void showNotify(Display d) {
        currentDisplay = d;
        viewPortY = 0;
        viewPortHeight = getHeight() - new StringComponent(getTitle()).getHeight() - 1;
        if (ticker != null) {
            viewPortHeight -= ticker.getHeight();
        }
        int w = fullScreenMode ? device.getDeviceDisplay().getFullWidth() : device.getDeviceDisplay().getWidth();
        int h = fullScreenMode ? device.getDeviceDisplay().getFullHeight() : device.getDeviceDisplay().getHeight();
        if (width != w || height != h) {
            sizeChanged(d);
        }
        showNotify();
        ui.showNotify();
    }
}
