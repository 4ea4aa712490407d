package com.nokia.mid.appl.fit2.util;

import com.nokia.mid.appl.fit2.EventQueue;
import com.nokia.mid.appl.fit2.ProgressModel;
import com.nokia.mid.appl.fit2.ResourceStore;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen progress display. The layout depends on the model's type;
 * a scrolling title, paged detail text and soft key labels are drawn on top.
 */
public class ProgressView extends GameCanvas implements TickListener {

    /** Data model for this view. */
    private ProgressModel model;

    /** Font used for drawing the scrolling title. */
    private Font font;

    /** Image store providing the view's images. */
    private ResourceStore imageBank;

    /** Timer used to scroll the title text. */
    private Ticker ticker;

    /** Width of the title text; scrolling restarts once it has moved fully off screen. */
    private int labelWidth;

    /** Current scroll offset of the text. */
    private int scrollX;

    /** Paging flags for the detail text. */
    private boolean nextPressed, prevPressed;

    /**
     * Detail text last wrapped. Saved so the paging mechanism knows when the
     * wrapped lines need to be rebuilt.
     */
    private String lastText;

    // Text drawn across the top of the screen.
    private String title;

    /**
     * Requests one full repaint on the first tick; cleared afterwards.
     */
    private boolean firstPaint = true;

    // Image ids for the twelve cells, the "off" and "on" image of each cell in pairs.
    private byte[] imageIds = {32, 31, 34, 33, 36, 35, 38, 37, 40, 39, 42, 41, 44, 43, 46, 45, 48, 47, 50, 49, 52, 51, 54, 53};

    /**
     * Offsets of the twelve cells. Each even index gives an x offset, and the
     * subsequent odd index the y offset.
     */
    protected int[] positions = {33, 0, 46, 5, 55, 17, 55, 32, 46, 45, 33, 54, 17, 54, 5, 45, 0, 32, 0, 17, 5, 5, 17, 0};

    /** Image ids for the four menu icons, the "off" and "on" image of each icon in pairs. */
    byte[] iconIds = {22, 21, 24, 23, 26, 25, 28, 27};

    /** x and y positions of the four menu icons. */
    int[] iconPositions = {48,68,64,51,65,35,48,19};

    /** Wrapped list of text to display. */
    private String[] wrappedLines;

    /** Line number of first of wrapped lines currently displayed. */
    private int lineIndex;

    /** Queue to send user actions to when a soft key is pressed. */
    protected EventQueue listener;

    /**
     * Initialize and load image resources.
     * @param listener queue receiving soft key events.
     * @param model data model for the view to be constructed.
     */
    public ProgressView(EventQueue listener, ProgressModel model) {
        // Passing false keeps key events enabled, so keyPressed receives the soft and paging keys.
        super(false);
        setFullScreenMode(true);
        imageBank = ResourceStore.getInstance();
        // The model's image group is loaded before any draw method calls getCachedImage.
        imageBank.loadGroup(model.getKind());
        this.listener = listener;
        this.model = model;
        title = model.getLabel();
        font = AlertFactory.largeFont;
        // With no title the width is 0, and showNotify then starts no ticker, so tick never draws
        // a null title.
        labelWidth = title == null ? 0 : font.stringWidth(title);
        // The title starts just past the right edge and scrolls in from the right.
        scrollX = getWidth();
    }

    /**
     * Shows the page that drawFrame last drew. The emulator's flushGraphics paints at once, on the
     * phone's event thread: a paint that drew the page itself would recurse, and wait on the
     * session that drawFrame's callers hold.
     */
    public void paint(Graphics g) {
        super.paint(g);
    }

    /**
     * Draws the entire display for the current frame.
     */
    public void drawFrame() {
        // Drawing goes to the off-screen buffer; nothing appears until flushGraphics.
        Graphics g = getGraphics();
        try {
            clearBackground(g);
            // Types 0 to 2 draw the cells at (2,19) and type 3 at (32,19); an unknown type throws,
            // and the catch below leaves the frame unflushed.
            switch (model.getMode()) {
                case 0:
                    drawFrames(g, 2, 19);
                    drawCorner(g);
                    drawTime(g);
                    drawMenu(g);
                    break;
                case 1:
                    drawBadge(g);
                    drawFrames(g, 2, 19);
                    drawPairInfo(g);
                    break;
                case 2:
                    drawLogo(g);
                    drawFrames(g, 2, 19);
                    drawSummary(g);
                    break;
                case 3:
                    drawFrames(g, 32, 19);
                    drawPercent(g);
                    break;
                default:
                    throw new RuntimeException("unknown progress model type");
            }
            // Drawn after the type-specific layout so the detail text and labels sit on top of it.
            drawWrappedText(g);
            drawSoftKeys(g);
            flushGraphics();
        } catch (Exception e) {
            System.err.println("ProgressView: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Draw the twelve cells, each with its "on" or "off" image according to
     * the model's cell states.
     * @param g Graphics to draw with
     * @param x x coordinate of upper left corner from which to draw graphics
     * @param y y coordinate of upper left corner from which to draw graphics
     */
    protected void drawFrames(Graphics g, int x, int y) {
        // The array must hold at least twelve states, one per cell.
        boolean[] flags = model.getBars();

        for (int i = 0; i < 12; ++i) {
            // Cell i uses image index 2*i when off and 2*i+1 when on; e.g. cell 3 on gives index
            // 7, id 37.
            byte imageIndex = (byte)(2 * i);
            if (flags[i]) {
                ++imageIndex;
            }
            // Offsets are relative to (x,y); e.g. cell 0 drawn at (2,19) lands at (35,19).
            g.drawImage(imageBank.getCachedImage(imageIds[imageIndex]), positions[2 * i] + x,
                    positions[2 * i + 1] + y, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Forwards soft key presses to the listener queue.
     * @param keyCode numeric key code retrieved by GameCanvas.
     */
    protected void handleKeyCommand(int keyCode) {
        // Each of the three codes posts one event id, flagged true; every other code is ignored
        // here.
        switch (keyCode) {
            case -7:
                listener.enqueueFlagged(9002, true);
                break;
            case -6:
                listener.enqueueFlagged(9000, true);
                break;
            case -5:
                listener.enqueueFlagged(9001, true);
                break;
        }
    }

    /**
     * Treat up and down keys as paging button presses.
     * @param keyCode numeric key code retrieved by GameCanvas.
     */
    protected void keyPressed(int keyCode) {
        // Soft key codes are forwarded first; the paging flags only take effect in drawWrappedText
        // on the repaint that follows.
        handleKeyCommand(keyCode);
        switch (keyCode) {
            case -2:
                nextPressed = true;
                repaint();
                break;
            case -1:
                prevPressed = true;
                repaint();
                break;
        }
    }

    /** Scroll the top of the view. */
    public void tick() {
        // Only the title strip is redrawn; the rest of the frame stays as the last full paint left
        // it.
        Graphics g = getGraphics();
        g.setColor(0xffffff);
        // The strip is font height tall starting at y=3, and exactly this band is cleared and
        // flushed.
        g.fillRect(0, 3, getWidth(), font.getHeight());
        g.setFont(font);
        g.setColor(0);
        // title is not null here, because the ticker is only created when a title exists.
        g.drawString(title, scrollX, 3, Graphics.TOP | Graphics.LEFT);
        flushGraphics(0, 3, getWidth(), font.getHeight());
        // The title restarts once its right edge has left the screen; e.g. with width 60 it wraps
        // when scrollX reaches -60, moving 7 px every 375 ms.
        if (scrollX <= -labelWidth) {
            scrollX = getWidth();
        } else {
            scrollX -= 7;
        }
        // The first tick asks for one full repaint, so the whole layout appears once the title
        // begins scrolling.
        if (firstPaint) {
            repaint();
            firstPaint = false;
        }
    }

    /** Cancel ticker when hidden. */
    protected void hideNotify() {
        super.hideNotify();
        // No ticker exists when there is no title; nulling it lets the next showNotify start a
        // fresh one.
        if (ticker != null) {
            ticker.stop();
            ticker = null;
        }
    }

    /** Activate ticker when shown. */
    protected void showNotify() {
        super.showNotify();
        if (title != null) {
            // A new repeating ticker every 375 ms on each show, because stop ends the old one's
            // thread.
            ticker = new Ticker(this, 375, true);
            ticker.resume();
        }
    }

    /** Clears the area of the canvas to be painted. */
    protected void clearBackground(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /** Draws two lines of the model's wrapped detail text, paged by the up and down keys. */
    protected void drawWrappedText(Graphics g) {
        int y = 88;
        String text = model.getDetail();
        if (text == null) {
            return;
        }
        // Paging back happens only when not already on the first line.
        if (prevPressed && lineIndex > 0) {
            --lineIndex;
            prevPressed = false;
        }
        if (nextPressed) {
            ++lineIndex;
            nextPressed = false;
        }
        // New text resets paging to the first line and is rewrapped to 122 px.
        if (!text.equals(lastText)) {
            lineIndex = 0;
            lastText = text;
            wrappedLines = AlertFactory.wrapText(AlertFactory.textFont,
                    text, 122);
        }
        // The index is kept at most at length-2 so that two lines show; e.g. with 5 lines an index
        // of 4 drops to 3, showing lines 3 and 4.
        if (lineIndex >= wrappedLines.length - 1) {
            --lineIndex;
        }
        // With a single line the step above gives -1, which is raised back to 0.
        if (lineIndex < 0) {
            lineIndex = 0;
        }
        g.setFont(AlertFactory.textFont);
        g.setColor(0);
        // At most two lines are drawn, centred, from y=88 down by one font height each.
        for (int i = lineIndex; i < wrappedLines.length && i <= lineIndex + 1; ++i) {
            g.drawString(wrappedLines[i], getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += AlertFactory.textFont.getHeight();
        }
    }

    /** Draws soft key labels over their buttons. */
    protected void drawSoftKeys(Graphics g) {
        g.setColor(0);
        g.setFont(AlertFactory.softKeyFont);
        // Labels are bottom-anchored one pixel above the bottom of the current clip.
        int y = g.getClipHeight() - 1;
        String s = model.getStatus();
        if (s != null) {
            g.drawString(s, 0, y, Graphics.BOTTOM | Graphics.LEFT);
        }
        s = model.getSubtitle();
        if (s != null) {
            // Right and centre labels use fixed x positions 128 and 64, not getWidth().
            g.drawString(s, 128, y, Graphics.BOTTOM | Graphics.RIGHT);
        }
        s = model.getHint();
        if (s != null) {
            // The centre label uses a bold medium system font instead of softKeyFont.
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString(s, 64, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /** Draws the logo used by the summary view. */
    private void drawLogo(Graphics g) {
        g.drawImage(ResourceStore.getInstance().getCachedImage(59), 22, 30, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the icon and summary text used by the summary view. */
    private void drawSummary(Graphics g) {
        g.drawImage(ResourceStore.getInstance().getCachedImage(13), 48, 19, Graphics.TOP | Graphics.LEFT);
        g.drawImage(ResourceStore.getInstance().getCachedImage(14), 48, 51, Graphics.TOP | Graphics.LEFT);
        g.drawImage(ResourceStore.getInstance().getCachedImage(model.getTimeout()), 80, 22, Graphics.TOP | Graphics.LEFT);
        g.setFont(AlertFactory.summaryFont);
        g.setColor(0);
        g.drawString(model.getTypeName(), 125, 61, Graphics.TOP | Graphics.RIGHT);
    }

    /** Draws the large percent text. */
    private void drawPercent(Graphics g) {
        g.setColor(0);
        g.setFont(AlertFactory.largeFont);
        int percent = model.getCount();
        // Two-digit values start 4 px further left; e.g. "5%" at x=60 and "42%" at x=56.
        g.drawString(percent + "%", percent > 9 ? 56: 60, 46,
                Graphics.TOP | Graphics.LEFT);
    }

    /** Draws PAIR info text box. */
    private void drawPairInfo(Graphics g) {
        g.drawImage(imageBank.getCachedImage(13), 48, 19, Graphics.TOP | Graphics.LEFT);
        g.drawImage(imageBank.getCachedImage(14), 48, 51, Graphics.TOP | Graphics.LEFT);
        g.setFont(AlertFactory.textFont);
        g.setColor(0);
        g.drawString(model.getCountText(), 122, 30, Graphics.TOP | Graphics.RIGHT);
        g.drawString(model.getPositionText(), 122, 61, Graphics.TOP | Graphics.RIGHT);
    }

    /** Draws the badge images in the header of the pair view. */
    private void drawBadge(Graphics g) {
        g.drawImage(imageBank.getCachedImage(12), 2, 19, Graphics.TOP | Graphics.LEFT);
        g.drawImage(imageBank.getCachedImage(29), 13, 32, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the four menu icons and item labels, marking the selected one.
     */
    private void drawMenu(Graphics g) {
        boolean[] states = model.getSelection();
        for (int i = 0; i < 4; ++i) {
            int imageIndex = 2 * i;
            int coordinateIndex = 2 * i;
            if (states[i]) {
                ++imageIndex;
            }
            int x = iconPositions[coordinateIndex];
            int y = iconPositions[coordinateIndex + 1];
            g.drawImage(imageBank.getCachedImage(iconIds[imageIndex]), x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
        String[] items = model.getLabels();
        int index = model.getIndex();
        g.setFont(AlertFactory.menuFont);
        g.setColor(0xffffff);
        for (int i = 0; i < 4; ++i) {
            if (index == i) {
                // The highlight image ends 12 px before the label's left edge; e.g. a 40 px label
                // at right edge 124 puts it at x=72. It is drawn before the label so the text lies
                // over it.
                int x = 124 - AlertFactory.menuFont.stringWidth(items[i]) -
                        11 - 1;
                int y = iconPositions[2 * i + 1] + 3;
                g.drawImage(imageBank.getCachedImage(18), x, y, Graphics.TOP | Graphics.LEFT);
            }
            g.drawString(items[i], 124, iconPositions[2 * i + 1] + 2,
                    Graphics.TOP | Graphics.RIGHT);
        }
    }

    /** Draws the elapsed time as minutes and seconds. */
    private void drawTime(Graphics g) {
        int x = 10;
        int y = 27;
        int imageId = 0;
        long ms = model.getTime();
        // Image 60 shows once stopped after some time has elapsed; 61 shows while running or at
        // zero.
        if (!model.isSpecial() && ms != 0) {
            imageId = 60;
        } else {
            imageId = 61;
        }
        g.drawImage(imageBank.getCachedImage(imageId), x, y, Graphics.TOP | Graphics.LEFT);
        // seconds holds whole minutes and tenthSec the remaining whole seconds; e.g. 125000 ms
        // gives 2 and 5, drawn as "02:05".
        int seconds = (int)(ms / 1000 / 60);
        int tenthSec = (int)(ms - seconds * 1000 * 60) / 1000;
        g.setColor(0xffffff);
        g.setFont(AlertFactory.largeFont);
        g.drawString(AlertFactory.twoDigits(seconds) + ':' + AlertFactory.twoDigits(tenthSec),
                x + 7, y + 8, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the two images in the lower left. */
    private void drawCorner(Graphics g) {
        g.drawImage(imageBank.getCachedImage(2), 10, 51, Graphics.TOP | Graphics.LEFT);
        g.drawImage(imageBank.getCachedImage(63), 20, 52, Graphics.TOP | Graphics.LEFT);
    }

}
