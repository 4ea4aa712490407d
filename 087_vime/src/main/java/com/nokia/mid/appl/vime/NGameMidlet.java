package com.nokia.mid.appl.vime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game MIDlet that VirtualMeMidlet extends, written from what VirtualMeMidlet, GameCanvas,
 * PlayLevel and MakeoverScreen call: the frame timer that runs the game's update in states 100 and
 * up and shows the menu in state 10, the menu and its text screens, the game's canvas (drawn with
 * the origin at the screen's centre), the soft-key message over it, the image cache, properties
 * (descriptor, then /app.properties), records, and trigonometry in 256 steps a turn, scaled by
 * 2^14.
 */
public abstract class NGameMidlet extends MIDlet implements CommandListener {

    public static NGameMidlet instance;
    public static Display display;
    public static Displayable canvas;
    /** Images by key: a property naming the resource, or the resource's path. */
    public static Hashtable images = new Hashtable();
    public static int screenWidth;
    public static int screenHeight;
    /** 10 shows the menu; from 100 on the game's update runs each frame. */
    public static int state;
    public static final Random random = new Random();
    public static Graphics screenGraphics;
    public static int lastKey;
    static boolean resumed;
    protected static Vector properties = new Vector();
    protected static List menu;
    protected static Command menuCommand;
    protected static Command exitCommand;
    protected static Displayable previousScreen;
    private static short[] sinTable = new short[256];

    public int initStep;
    public Image snapshot;
    public Image bufferImage;
    public Graphics bufferGraphics;
    public Object paintLock;
    public int overlayMode;
    public int softKeyMode;
    public long frameDelay = 100L;
    private String leftText;
    private String rightText;
    private boolean started;
    private final Timer timer = new Timer();
    private TimerTask task;

    public NGameMidlet() {
        instance = this;
        loadProperties();
        for (int i = 0; i < 256; i++) {
            sinTable[i] = (short) Math.floor(16384 * Math.sin(Math.PI * i / 128) + 0.5);
        }
        canvas = initView();
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        menu = new List(getGameName(), List.IMPLICIT);
        exitCommand = new Command(getQuitLabel(), Command.EXIT, 1);
        menuCommand = new Command(getBackLabel(), Command.BACK, 1);
        menu.addCommand(exitCommand);
        menu.setCommandListener(this);
    }

    public GameCanvas initView() {
        return new GameCanvas(this);
    }

    protected void startApp() {
        if (started) {
            resumeApp();
            return;
        }
        started = true;
        display = Display.getDisplay(this);
        loadGameState();
        state = 10;
        setPaused(false);
    }

    protected void pauseApp() {
        pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        setPaused(true);
        saveGameState();
    }

    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void pauseGame() {
        setPaused(true);
    }

    public void resumeApp() {
        setPaused(false);
    }

    /** Stops or starts the frame timer. */
    public synchronized void setPaused(boolean pause) {
        if (pause == (task == null)) {
            return;
        }
        if (pause) {
            task.cancel();
            task = null;
            return;
        }
        task = new TimerTask() {
            public void run() {
                tick(this);
            }
        };
        timer.scheduleAtFixedRate(task, 0, frameDelay);
    }

    public void setDelay(long delay) {
        if (delay != frameDelay) {
            frameDelay = delay;
            if (task != null) {
                setPaused(true);
                setPaused(false);
            }
        }
    }

    /** A frame: under the game's lock, as its state changes are. */
    synchronized void tick(TimerTask by) {
        // A frame that comes more than a frame late is dropped (the timer runs missed ones back to
        // back), and so is one of a task already cancelled.
        if (by != task || System.currentTimeMillis() - by.scheduledExecutionTime() > frameDelay) {
            return;
        }
        if (state == 10) {
            setPaused(true);
            buildMenu();
            display.setCurrent(menu);
        } else if (overlayMode == 0) {
            update();
        } else {
            requestRepaint();
        }
    }

    public void handleKeyPressed(int keyCode) {
        lastKey = keyCode;
        keyPressed(keyCode);
    }

    /** A released key reaches the game's keyRepeated, which ends a held scroll. */
    public void handleKeyReleased(int keyCode) {
        keyRepeated(keyCode);
    }

    public void handleKeyRepeated(int keyCode) {
    }

    public void handleShow() {
        resumeApp();
    }

    /** The game is kept when its screen goes (the phone may end the MIDlet then). */
    public void handleHide() {
        saveGameState();
    }

    public void paintGame(Graphics g) {
        paint(g);
    }

    /** The message's two texts over the soft keys: left and right on the bottom row. */
    public void paintOverlay(Graphics g) {
        resetClip(g);
        Font font = g.getFont();
        int h = font.getHeight();
        int y = screenHeight / 2;
        g.setColor(0);
        g.fillRect(-screenWidth / 2, y - h, font.stringWidth(leftText), h);
        g.fillRect(screenWidth / 2 - font.stringWidth(rightText), y - h, font.stringWidth(rightText), h);
        g.setColor(0xFFFFFF);
        g.drawString(leftText, -screenWidth / 2, y, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(rightText, screenWidth / 2, y, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /** Holds the game and shows the texts over the soft keys until one of them is pressed. */
    public void showMessage(String left, String right) {
        leftText = left;
        rightText = right;
        overlayMode = 1;
        softKeyMode = 1;
    }

    /** The soft key's answer to the message: 0 plays on, another is the state to go to. */
    public void softKeyPressed(int result) {
        overlayMode = 0;
        softKeyMode = 0;
        transitionTo(result);
    }

    public void showText(String text) {
        Form form = new Form(getHelpLabel());
        form.append(text);
        form.append(getKeyLabels());
        showForm(form);
    }

    public void showAbout() {
        Form form = new Form(getGameName());
        form.append(getAboutText());
        showForm(form);
    }

    private void showForm(Form form) {
        form.addCommand(menuCommand);
        form.setCommandListener(this);
        previousScreen = form;
        display.setCurrent(form);
    }

    public void requestRepaint() {
        ((Canvas) canvas).repaint();
    }

    public void clearScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(-screenWidth / 2, -screenHeight / 2, screenWidth, screenHeight);
    }

    public static void resetClip(Graphics g) {
        g.setClip(-screenWidth / 2, -screenHeight / 2, screenWidth, screenHeight);
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static int sin(int angle) {
        return sinTable[angle & 255];
    }

    public static int cos(int angle) {
        return sinTable[(angle + 64) & 255];
    }

    /** The angle whose cosine and sine point along (x, y). */
    public static int atan2(int y, int x) {
        int best = 0;
        long most = Long.MIN_VALUE;
        for (int a = 0; a < 256; a++) {
            long along = (long) x * cos(a) + (long) y * sin(a);
            if (along > most) {
                most = along;
                best = a;
            }
        }
        return best;
    }

    /** Caches the image the property of that name points at, or the resource of that path. */
    public static void loadImage(String key) {
        if (!images.containsKey(key)) {
            try {
                images.put(key, Image.createImage(getStringProperty(key, key)));
            } catch (Exception e) {
                // Left out: drawing it draws nothing.
            }
        }
    }

    public static void drawImage(Graphics g, String key, int x, int y, int anchor) {
        Image image = (Image) images.get(key);
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    /** Draws one of frameCount frames that stand side by side in the image. */
    public static void drawFrame(Graphics g, String key, int x, int y, int frame, int frameCount, int anchor) {
        Image image = (Image) images.get(key);
        if (image != null) {
            int w = image.getWidth() / frameCount;
            drawRegion(g, image, x, y, w, image.getHeight(), frame * w, 0, anchor);
        }
    }

    /** Draws the w x h region at (sx, sy) of the image, anchored at (x, y). */
    public static void drawRegion(Graphics g, Image image, int x, int y, int w, int h, int sx, int sy, int anchor) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        }
        g.clipRect(x, y, w, h);
        g.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /* Named values: a Vector of name, value pairs. */
    public static Object getNamed(Vector v, String name) {
        for (int i = 0; i + 1 < v.size(); i += 2) {
            if (v.elementAt(i).equals(name)) {
                return v.elementAt(i + 1);
            }
        }
        return null;
    }

    public static void putNamed(Vector v, String name, Object value) {
        for (int i = 0; i + 1 < v.size(); i += 2) {
            if (v.elementAt(i).equals(name)) {
                v.setElementAt(value, i + 1);
                return;
            }
        }
        v.addElement(name);
        v.addElement(value);
    }

    /** /app.properties: "key: value" lines; '#' starts a comment line. */
    private void loadProperties() {
        InputStream in = getClass().getResourceAsStream("/app.properties");
        if (in == null) {
            return;
        }
        try {
            StringBuffer line = new StringBuffer();
            for (int c = in.read(); ; c = in.read()) {
                if (c == -1 || c == '\n' || c == '\r') {
                    String s = line.toString().trim();
                    int colon = s.indexOf(':');
                    if (colon > 0 && !s.startsWith("#")) {
                        putNamed(properties, s.substring(0, colon).trim(), s.substring(colon + 1).trim());
                    }
                    line.setLength(0);
                    if (c == -1) {
                        break;
                    }
                } else {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /** The descriptor's value, else the one in /app.properties, else the default. */
    public static String getStringProperty(String key, String defaultValue) {
        String value = instance.getAppProperty(key);
        if (value == null) {
            value = (String) getNamed(properties, key);
        }
        return value == null ? defaultValue : value;
    }

    /** Decimal, or hexadecimal after "0x" or "#". */
    public static int getIntProperty(String key, int defaultValue) {
        String value = getStringProperty(key, null);
        if (value == null) {
            return defaultValue;
        }
        int radix = 10;
        if (value.startsWith("0x") || value.startsWith("#")) {
            value = value.substring(value.startsWith("#") ? 1 : 2);
            radix = 16;
        }
        try {
            return (int) Long.parseLong(value, radix);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** Keeps the data as the one record of the store of that name. */
    public static void saveRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /** The one record of the store of that name, or null. */
    public static byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** True when the score beats the best one kept so far, which it then becomes. */
    public static boolean checkScore(int score) {
        byte[] best = loadRecord("RECORD_ID_SCORE");
        try {
            if (best != null && score <= new DataInputStream(new ByteArrayInputStream(best)).readInt() || score <= 0) {
                return false;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new DataOutputStream(out).writeInt(score);
            saveRecord("RECORD_ID_SCORE", out.toByteArray());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    void saveGameState() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            saveState(new DataOutputStream(out));
            saveRecord("gamestate", out.toByteArray());
        } catch (Exception e) {
        }
    }

    void loadGameState() {
        byte[] data = loadRecord("gamestate");
        try {
            if (data != null) {
                loadState(new DataInputStream(new ByteArrayInputStream(data)));
            }
        } catch (Exception e) {
        }
    }

    protected abstract String getGameName();

    protected abstract String getAboutText();

    protected abstract String getHelpLabel();

    protected abstract String getKeyLabels();

    protected abstract String getBackLabel();

    protected abstract String getQuitLabel();

    protected abstract void buildMenu();

    public abstract void update();

    public abstract void paint(Graphics g);

    protected abstract void keyPressed(int keyCode);

    protected abstract void keyRepeated(int keyCode);

    public abstract void transitionTo(int result);

    public abstract void loadState(DataInputStream in) throws Exception;

    public abstract void saveState(DataOutputStream out) throws Exception;
}
