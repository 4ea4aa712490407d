/*
 * Presents a sequence of TopicPage screens one at a time on a full-screen canvas, with left and
 * right arrow sprites and a footer string drawn over the current screen. Content lives on a
 * synchronized history stack. Its top entry is painted and sees each key first, and only keys it
 * leaves unhandled drive paging, the volume screen or leaving the canvas. The constructor lays out
 * the arrows before creating their sprites, then shows the first page. A background thread
 * repaints every 500 ms until the exit key clears the running flag.
 */
package com.nokia.mid.appl.intro.topic;

import com.nokia.mid.appl.intro.CanvasHost;
import com.nokia.mid.appl.intro.DisplayStack;
import com.nokia.mid.appl.intro.Screen;
import com.nokia.mid.appl.intro.Strings;
import com.nokia.mid.appl.intro.VolumeScreen;
import com.nokia.mid.appl.intro.util.ResourceUtils;

import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public class TopicCanvas extends GameCanvas implements CanvasHost {
    /**
     * Both arrow sprites use frames of this size, taken from the unpressed image.
     */
    private final int arrowWidth;
    private final int arrowHeight;



    private final static Font footerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    private final TopicPage[] pages;
    /**
     * Stays -1 until the constructor's showNextPage moves it to 0; with an empty pages array it
     * stays -1, nothing is pushed and paint shows the fallback text.
     */
    private int pageIndex = -1;

    /**
     * Volatile because the repaint thread reads it while the key handler clears it.
     */
    private volatile boolean running = true;
    private final Stack history = new Stack();

    private Image arrowNormalImage = null;
    private Image arrowClickedImage = null;
    private Sprite prevArrowSprite = null;
    private Sprite nextArrowSprite = null;
    private int prevArrowX = 0;
    private int nextArrowX = 0;
    private int arrowY = 0;

    public TopicCanvas(TopicPage[] pages) {
        super(false);

        setFullScreenMode(true);

        this.pages = pages;

        arrowNormalImage = ResourceUtils.loadImage("/topics/arrowNotClicked.png");
        arrowClickedImage = ResourceUtils.loadImage("/topics/arrowClicked.png");
        arrowWidth = arrowNormalImage.getWidth();
        arrowHeight = arrowNormalImage.getHeight();
        layoutArrows();
        updatePrevArrow(false);
        updateNextArrow(false);

        // Lets show something when starting
        showNextPage();

        // Repaints every 500 ms while running holds; an exception from repaint or sleep is printed
        // and the loop keeps going.
        new Thread() {

            public void run() {
                while (running) {
                    try {
                        requestRepaint();
                        Thread.sleep(500);
                    } catch (Exception e) {
                        System.out.println("Exception during main loop: " + e);
                    }
                }
            }
        }.start();
    }

    public void paint(Graphics graphics) {
        // Clears to black first, because the content screen paints over it and the arrows and
        // footer are drawn last, on top.
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth(), screenHeight());

        Screen content = peekContent();
        if (content != null) {
            content.paint(graphics);
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.drawString("Oops, no content", 10, 10, Graphics.TOP | Graphics.LEFT);
        }

        drawControls(graphics);

    }

    public Screen currentScreen() {
        return peekContent();
    }

    public void popScreen() {
        popContent();
    }

    public void requestRepaint() {

        repaint();
    }

    public int screenWidth() {
        return getWidth();
    }

    public int screenHeight() {
        return getHeight();
    }

    protected void keyPressed(int keyCode) {

        // Navigation below runs only when the top screen's onKey returns false.
        boolean handled = false;
        Screen activeScreen = peekContent();

        if (activeScreen != null) {
            handled = activeScreen.onKey(keyCode);
        }

        if (!handled) {
            if (keyCode == -3) {
                // Left
                updatePrevArrow(true);
                // Shows the pressed arrow at once. A short thread waits 100 ms, then restores the
                // arrow and turns the page, so keyPressed does not block.
                requestRepaint();
                new Thread() {

                    public void run() {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        updatePrevArrow(false);
                        showPreviousPage();
                    }
                }.start();
            } else if (keyCode == -4) {
                // Right
                updateNextArrow(true);
                requestRepaint();
                new Thread() {

                    public void run() {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        updateNextArrow(false);
                        showNextPage();
                    }
                }.start();

            } else if (keyCode == -6) {
                // Key code -6 layers a VolumeScreen on top of the current page, entered with this
                // canvas as its host.
                pushContent(new VolumeScreen());
            } else if (keyCode == -7) {
                // Key code -7 stops the repaint thread before removing this canvas from the
                // DisplayStack.
                running = false;
                DisplayStack.getInstance().popScreen();
            }
        }
    }

    /**
     * Enters the screen with this canvas as host before it goes on the stack.
     */
    protected synchronized void pushContent(Screen content) {
        content.enter(this);
        history.push(content);
        requestRepaint();
    }

    protected synchronized Screen peekContent() {
        if (history.empty()) {
            return null;
        }
        return (Screen) history.peek();
    }

    /**
     * On an empty stack this only repaints; the removed screen gets no call when it leaves.
     */
    protected synchronized void popContent() {

        if (!history.isEmpty()) {
            history.pop();
        }
        requestRepaint();
    }

    private void layoutArrows() {
        // Worked example with a 240x320 screen and a 20x20 arrow: arrowY = 320-5-20 = 295 and
        // prevArrowX = 120-15-20 = 85. nextArrowX = 120+15+19 = 154, which is the right edge of
        // the mirrored next arrow, so that arrow spans 135..154.
        arrowY = screenHeight() - 5 - arrowHeight;
        prevArrowX = screenWidth() / 2 - 15 - arrowWidth;
        nextArrowX = screenWidth() / 2 + 15 + (arrowWidth - 1); // -1 is included
                                                                // here because
                                                                // next arrow
                                                                // image has
                                                                // been
                                                                // horizontally
                                                                // flipped to be
                                                                // a mirrored
                                                                // image.
    }

    /**
     * Pops the top entry and pushes the next page; from index -1 on an empty stack this pushes
     * pages[0]. It shares the stack methods' monitor, so the index change and the swap cannot
     * interleave with another page turn.
     */
    private synchronized void showNextPage() {
        if (pageIndex < pages.length - 1) {
            pageIndex++;
            popContent();
            pushContent(pages[pageIndex]);

        }
    }

    private synchronized void showPreviousPage() {
        if (pageIndex > 0) {
            pageIndex--;
            popContent();
            pushContent(pages[pageIndex]);
        }
    }

    private void drawControls(Graphics g) {

        // The previous arrow is hidden on the first page and the next arrow on the last, matching
        // the bounds in the paging methods.
        if (pageIndex > 0) {
            prevArrowSprite.paint(g);
        }

        if (pageIndex < pages.length - 1) {
            nextArrowSprite.paint(g);
        }

        g.setColor(0x000000);
        g.setFont(footerFont);
        // The footer is drawn in black, with its right edge and baseline 5 pixels inside the
        // bottom-right corner.
        g.drawString(Strings.getString(46), screenWidth() - 5, screenHeight() - 5, Graphics.RIGHT | Graphics.BASELINE);

    }

    private void updatePrevArrow(boolean mouseDown) {
        if (mouseDown) {
            // A new Sprite is built on each state change. With no transform its default reference
            // pixel is the frame's top-left, which setRefPixelPosition places.
            prevArrowSprite = new Sprite(arrowClickedImage, arrowWidth, arrowHeight);
        } else {
            prevArrowSprite = new Sprite(arrowNormalImage, arrowWidth, arrowHeight);
        }
        prevArrowSprite.setRefPixelPosition(prevArrowX, arrowY);
    }

    private void updateNextArrow(boolean mouseDown) {
        if (mouseDown) {
            nextArrowSprite = new Sprite(arrowClickedImage, arrowWidth, arrowHeight);
        } else {
            nextArrowSprite = new Sprite(arrowNormalImage, arrowWidth, arrowHeight);
        }
        // Mirroring keeps the reference pixel fixed on screen, so nextArrowX marks the arrow's
        // right edge; layoutArrows accounts for this with arrowWidth - 1.
        nextArrowSprite.setTransform(Sprite.TRANS_MIRROR); //mirrored image
        nextArrowSprite.setRefPixelPosition(nextArrowX, arrowY);
    }
}
