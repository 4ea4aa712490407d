package com.nokia.mid.appl.intro.movie;

import com.nokia.mid.appl.intro.BaseScreen;
import com.nokia.mid.appl.intro.CanvasHost;
import com.nokia.mid.appl.intro.Suspendable;
import com.nokia.mid.appl.intro.Strings;
import com.nokia.mid.appl.intro.util.ResourceUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Displays a textbox that introduces a list of item texts one by one.
 */
public class TextListAnimation extends BaseScreen {

    /* ------ Class members ------ */
    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, 
            Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /* ------ Instance data ------ */
    private final Suspendable progressListener;
    /**
     * stage is -1 until the first update, then goes 0 fade-in, 1 item reveal, 2 wait, 3 fade-out;
     * what frame means depends on the stage.
     */
    private int stage, frame;
    private String[][] lines;
    private long stageStartTime, minDuration;
    private boolean finished;

    /** Background to lay textbox upon. */
    private final Image background;

    // The white textbox:
    private Image overlayImage;
    private int overlayTop, overlayHeight;
    private final int itemCount;

    // Meta info for list items:
    private int[] lineHeights;
    private int[] itemY;
    private boolean[] itemShown;
    private int selectedItem;

    /* ------ Instance management ------ */
    /** Constructor. Splits the item texts into lines, and computes the     
     * minimum duration of the sequence.
     */
    public TextListAnimation(final Image background, 
                             final String[] texts,
                             final Suspendable progressListener) {
        this.progressListener = progressListener;
        this.background = background;
        // Starting at -1 sends the first update into the default case, which begins the fade-in at
        // stage 0, frame 1.
        this.stage = -1;
        this.frame = 0;
        this.finished = false;
        this.itemCount = texts.length;
        this.lineHeights = new int[itemCount];
        this.itemY = new int[itemCount];
        this.itemShown = new boolean[itemCount];
        this.minDuration = 0;
        this.lines = new String[itemCount][];
        // Read text items:
        for (int i = 0; i < itemCount; i++) {
            lines[i] = ResourceUtils.splitLines(texts[i]);
            // The duration is at least 1 second per text line:
            minDuration += lines[i].length * 1000;
        }
        // At least 3 seconds in all. Two items of one and three lines give 4000 ms; a single
        // one-line item gives 1000 ms, raised to 3000.
        minDuration = Math.max(3000, minDuration);
        // Item heights depend only on the texts and the font, so they are ready before enter sizes
        // the overlay from them.
        computeLineHeights();
    }

    /** Notifies that this canvas should activate itself. */
    public void enter(final CanvasHost host) {
        super.enter(host);
        {
            // Item heights plus 5px between items. With a 16px font, items of 2 and 1 lines give
            // 32 + 5 + 16 = 53, then 93 with margins.
            int h = 0;
            for (int i = 0; i < itemCount; i++) {
                h += lineHeights[i];
                if (i < itemCount - 1) { // No padding after last item
                    h += 5;
                }
            }
            // 20px margin above and below the items:
            overlayHeight = h + 20 + 20;
            // Never below 96px, so the 93 of the example becomes 96 and a short list still gets a
            // full-size box.
            overlayHeight = Math.max(96, overlayHeight);
        }
        // Create overlay image:
        {
            // The box is 216px wide, and drawOverlay places it at x 12, so it spans x 12 to 228.
            final int[] pixels = new int[216 * overlayHeight];
            for (int i = 0; i < 216 * overlayHeight; i++) {
                pixels[i] = 0xB0FFFFFF; // Translucent white
            }
            // The last argument makes createRGBImage honour the 0xB0 alpha, letting the background
            // show through.
            overlayImage = Image.createRGBImage(pixels,
                                                216, overlayHeight,
                                                true);
        }
    }

    /* ------ Canvas overriding methods ------ */
    /** Updates its animation state. */
    public void update() {
        switch (stage) {
        case 0: // Fade-in:
            // Fade-in counts frames 1 to 12; at 12 the sine in drawOverlay reaches 1, so the box
            // is at full height.
            if (frame < 12) {
                frame++;
            } else {
                stage = 1;
                frame = 1;
                // overlayTop is set by drawOverlay while painting; by frame 12 it already holds
                // the full-height value the item rows start from.
                computeItemPositions();
                progressListener.setDelay(100);
            }
            break;
        case 1: // Displaying items
            // Four frames per item. frame%4 gives 1, 2, 3, 0 for bullet only, light grey, dark
            // grey and black text. Frame restarts at 1, so the first item uses frames 1 to 4.
            if (frame < itemCount * 4) {
                // The test runs before frame++, so selectedItem advances only after its black
                // frame has been painted. The last item's black frame equals itemCount * 4, which
                // ends the stage instead, so selectedItem stays below itemCount.
                if (frame % 4 == 0) {
                    selectedItem++;
                    try {
                        // Blocks the updating thread for 750 ms, holding each finished item before
                        // the next one starts.
                        Thread.sleep(750);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                frame++;
            } else { // Completed showing all items
                stage = 2;
                stageStartTime = System.currentTimeMillis();
                progressListener.setDelay(40);
            }
            break;
        case 2: // Wait
            // The wait is timed from the end of the reveal, so minDuration is added on top of it.
            if (System.currentTimeMillis() - stageStartTime < minDuration) {
                break; // Wait
            }
            stage = 3;
            // Fade-out counts down from 11, one below the fully open 12; reaching 0 gives zero
            // height and sets finished.
            frame = 11;
            break;
        case 3: // Fade-out
            if (frame > 0) {
                frame--;
            }
            if (frame == 0) {
                finished = true;
            }
            break;
        default:
            stage = 0;
            frame = 1;
            break;
        }
    }

    /** Paints this canvas. */
    public void paint(final Graphics g) {
        // Draw the background:
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

        switch (stage) {
        case 0: // Fade-in
        case 3: // Fade-out
            drawOverlay(g, stage, frame);
            break;
        case 1: // Displaying items
            drawOverlay(g, stage, -1);
            drawCurrentItem(g);
            break;
        case 2:
            drawOverlay(g, stage, -1);
            drawAllItems(g);
            break;
        default:
            System.out.println("Textbox: Illegal value " + stage
                               + " for stage.");
        }
    }

    /** Returns whether this canvas is ready to transition to the next      
     * canvas of the sequence.                                            
     */
    public boolean isModal() {
        return finished;
    }

    /* ------ General helping methods ------ */
    /** Draws the overlay. The v parameter is the current frame of the 
     * roll-in/out effects.
     */
    private void drawOverlay(final Graphics g, 
                             final int stage, 
                             final int v) {
        final int actHeight;
        switch (stage) {
        case 0: // Fade-in
        case 3: // Fade-out
            // A sine function controls the degree of opening:
            actHeight = (int) (overlayHeight * Math.sin(Math.PI / 2 * v
                               / 12.0));
            break;
        default:
            actHeight = overlayHeight;
            break;
        }

        // Keep the bottom edge of the textbox 32px above the screen bottom:
        overlayTop = screenHeight() - actHeight - 32;
        g.drawRegion(overlayImage, 0, 0, 216, actHeight, Sprite.TRANS_NONE,
                     12, overlayTop,
                     Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the currently animating list item. */
    private void drawCurrentItem(final Graphics g) {
        // Draw the current and preceding items:
        final int y = itemY[selectedItem] + font.getHeight() / 2;

        // Draw bullet for current item; text 47 is "0" for a
        // left-to-right layout:
        if (frame % 4 == 1) { // "Spot item"
            if (Strings.getString(47).equals("0")) {
                drawBullet(g, 37, y, 0x823F36);
            } else {
                drawBullet(g, 203, y, 0x823F36);
            }
        } else if (frame % 4 == 2) { // "Grey-out"
            if (Strings.getString(47).equals("0")) {
                drawBullet(g, 37, y, 0x823F36);
            } else {
                drawBullet(g, 203, y, 0x823F36);
            }
            drawItemText(g, selectedItem, 0xC0C0C0);
        } else if (frame % 4 == 3) { // "Dark-grey"
            if (Strings.getString(47).equals("0")) {
                drawBullet(g, 37, y, 0x823F36);
            } else {
                drawBullet(g, 203, y, 0x823F36);
            }
            drawItemText(g, selectedItem, 0x808080);
        } else if (frame % 4 == 0) { // "Black"
            if (Strings.getString(47).equals("0")) {
                drawBullet(g, 37, y, 0x823F36);
            } else {
                drawBullet(g, 203, y, 0x823F36);
            }
            drawItemText(g, selectedItem, 0x000000);
            // This mark is what keeps the item drawn in black by the loop below while later items
            // animate.
            itemShown[selectedItem] = true;
        }

        // Draw all preceding items in black:
        for (int i = 0; i < itemCount - 1; i++) {
            if (itemShown[i] == true) {
                if (Strings.getString(47)
                    .equals("0")) {
                    drawBullet(g, 37, itemY[i] + font.getHeight() / 2, 0x823F36);
                } else {
                    drawBullet(g, 203, itemY[i] + font.getHeight() / 2, 0x823F36);
                }
                drawItemText(g, i, 0x000000);
            }
        }

    }

    /** Draws the static list items. */
    private void drawAllItems(final Graphics g) {
        g.setFont(font);
        g.setColor(0x000000);

        for (int i = 0; i < itemCount; i++) {
            if (Strings.getString(47).equals("0")) {
                drawBullet(g, 37, itemY[i] + font.getHeight() / 2, 0x823F36);
            } else {
                drawBullet(g, 203, itemY[i] + font.getHeight() / 2, 0x823F36);
            }
            drawItemText(g, i, 0x000000);
        }
    }

    /** Draws a bullet point. */
    private void drawBullet(final Graphics g, final int x, final int y, 
                            final int fillColor) {
        g.setColor(fillColor);
        // A 360-degree arc is a full disc. The 7x7 box starts at y - 3, so it sits roughly centred
        // on y.
        g.fillArc(x, y - 3, 7, 7, 360, 360);
        // The colour is reset to black after each bullet.
        g.setColor(0x000000);
    }

    /** Draws an item's text. */
    private void drawItemText(final Graphics g, 
                              final int i, 
                              final int color) {
        g.setFont(font);
        g.setColor(color);

        int y = itemY[i];

        for (int j = 0; j < lines[i].length; j++) {
            if (Strings.getString(47).equals("0")) {
                g.drawString(lines[i][j], 52, y, Graphics.TOP
                             | Graphics.LEFT);
            } else {
                g.drawString(lines[i][j], 188, y, Graphics.TOP
                             | Graphics.RIGHT);
            }
            y += font.getHeight();
        }
    }

    /** Helping routine that computes the heights of the items in the list.  
     * Used before allocating the overlay Image. 
     */
    private void computeLineHeights() {
        int h = 0;
        for (int i = 0; i < itemCount; i++) {

            // An item's height is its line count times the font height, e.g. 3 lines at 16px give
            // 48. The 5px gaps are added by callers.
            for (int j = 0; j < lines[i].length; j++) {
                h += font.getHeight();
            }
            lineHeights[i] = h;
            h = 0;
        }
    }

    /** Computes the vertical positions of the items in the list. */
    private void computeItemPositions() {
        // 20px margin at the top of the overlay:
        itemY[0] = overlayTop + 20;

        // Each item starts below the previous one plus 5px. With overlayTop 192 and a first item
        // 32px high, item 1 is at 212 + 32 + 5 = 249.
        for (int i = 1; i < itemCount; i++) {
            // Vertical padding:
            itemY[i] = itemY[i - 1] + lineHeights[i - 1] + 5;
        }

    }

}
