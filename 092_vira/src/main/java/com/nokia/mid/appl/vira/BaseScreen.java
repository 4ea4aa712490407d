/*
 * Draws a screen in three fixed regions (header, content and footer), shows one Renderable at a
 * time in the header, and dismisses itself to a power saver screen when a Timeout expires.
 * showItem records a pending item, passes it and its key handlers to the WidgetMenu, and calls
 * refresh2. refresh2 shows that item, or a state display from the shared AnimatedLogo, unless
 * lock() has frozen the screen. paint redraws the background only after refresh has marked it
 * stale, then repaints each region the clip touches. One static monitor guards every field shared
 * between painting and item switching.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Canvas split into header, content and footer areas, with a power saver timeout.
 */
public abstract class BaseScreen extends BaseCanvas implements Tickable, RadioSink {

    protected RadioVisualService visualService;
    protected Timeout powerSaverTimer = null;
    /**
     * Power saver delay in seconds, read once at construction with 1800 passed as the default;
     * showItem converts it to milliseconds.
     */
    private final int powerSaverTimeout;
    /**
     * Item from the latest showItem. refresh2 shows it again after a lock/unlock cycle, and while
     * it is null refresh2 shows the state display instead.
     */
    private Renderable pendingItem;
    protected final AnimatedLogo stateHolder;
    /**
     * Item that paintOverlay draws in the header; only switchItem changes it, and always under
     * lock.
     */
    private Renderable activeItem;
    protected WidgetMenu itemController;
    protected PlaybackController errorHandler = null;
    protected OverlayPainter overlay;
    protected final ScreenNavigator navigator;
    private boolean needsLayout = true;
    /**
     * Static, so every BaseScreen instance synchronizes on the same monitor; the zero-length array
     * serves only as a lock object.
     */
    private static final int[] lock = new int[0];
    /**
     * Set by lock() and cleared by unlock(); while set, refresh2 does nothing, so the state
     * display shown by lock stays up.
     */
    private boolean locked = false;
    private TickerRotator sessionManager;
    private final Rect headerArea;
    private final Rect contentArea;
    private final Rect footerArea;

    public BaseScreen(VRMIDlet midlet, ScreenNavigator navigator, TickerRotator animator,
            Rect headerArea, Rect contentArea, Rect footerArea) {
        super();
        this.headerArea = headerArea;
        this.contentArea = contentArea;
        this.footerArea = footerArea;
        this.powerSaverTimeout = midlet.getIntProperty("default_powersaver_timeout", 1800);
        this.navigator = navigator;
        this.sessionManager = animator;
        this.stateHolder = new AnimatedLogo(this);

        // Any key restarts the power saver timer
        KeyBinding handler = new KeyBinding(Integer.MIN_VALUE, new Resettable() {
            private final BaseScreen screen;

            {
                this.screen = BaseScreen.this;
            }

            public final void reset() {
                screen.startTimer();
            }
        });

        this.onItemAdded(handler);
    }

    protected abstract void paintBackground(Graphics g);

    protected abstract void paintFooter(Graphics g);

    public final void setVisualService(RadioVisualService radioClient) {
        this.visualService = radioClient;
    }

    public final void setOverlay(OverlayPainter overlay) {
        this.overlay = overlay;
    }

    public final void showItem(Renderable item, Vector keyHandlers) {
        // The timer is created lazily on the first showItem, so startTimer and stopTimer do
        // nothing before then. With the default of 1800 seconds the timeout is 1,800,000 ms.
        if (this.powerSaverTimer == null) {
            this.powerSaverTimer = new Timeout(this.powerSaverTimeout * 1000, this);
            this.powerSaverTimer.start();
        }

        // Read once, so the null check and the call below use the same reference even if
        // setDataSource replaces the controller meanwhile.
        WidgetMenu menu = this.itemController;

        synchronized (lock) {
            this.pendingItem = item;

            if (menu != null) {
                menu.setContent(item, keyHandlers);
            }

            // refresh2 takes the same lock again, which Java allows, so the pending item is shown
            // before another thread can change it.
            BaseScreen.this.refresh2();
        }
    }

    protected void paint(Graphics g) {
        try {
            Rect clipRect = this.getClip(g);

            synchronized (lock) {
                // The background is painted once per refresh. Repaints from other causes skip it
                // and only redraw the regions.
                if (needsLayout) {
                    this.paintBackground(g);
                    needsLayout = false;
                }
            }

            // Each region is painted only when the clip overlaps it, and it is clipped to its own
            // rect so its drawing cannot spill into neighbouring regions.
            if (clipRect.contains(headerArea) || clipRect.intersects(headerArea)) {
                applyClip(headerArea, g);
                paintOverlay(g);
            }

            if (clipRect.contains(contentArea) || clipRect.intersects(contentArea)) {
                applyClip(contentArea, g);
                // Content is painted relative to the content area's origin; the translate is
                // undone so the footer is painted in screen coordinates.
                g.translate(contentArea.x, contentArea.y);
                paintContent(g);
                g.translate(-contentArea.x, -contentArea.y);
            }

            if (clipRect.contains(footerArea) || clipRect.intersects(footerArea)) {
                applyClip(footerArea, g);
                paintFooter(g);
            }

            // Puts back the caller's clip after the per-region clips.
            applyClip(clipRect, g);

        } catch (Exception ex) {
            // Any exception during painting ends the playback session through the error handler.
            this.errorHandler.finishSession();
        }
    }

    /**
     * Stops the power saver countdown while hidden; showNotify restarts it and forces a full
     * repaint that includes the background.
     */
    protected void hideNotify() {
        super.hideNotify();
        stopTimer();
    }

    protected void showNotify() {
        super.showNotify();
        refresh();
        startTimer();
    }

    /**
     * The throwable itself is not reported. It only ends the session, and only when an error
     * handler has been set.
     */
    protected final void handleError(Throwable ex) {
        if (this.errorHandler != null) {
            this.errorHandler.finishSession();
        }
    }

    public final void setErrorHandler(PlaybackController monitor) {
        this.errorHandler = monitor;
    }

    /**
     * Builds a new WidgetMenu over the data source and registers the overlay already set as its
     * listener. An overlay given later through setOverlay is not registered, so setOverlay must
     * come first.
     */
    public final void setDataSource(PlaybackController dataSource) {
        OverlayPainter savedOverlay = this.overlay;
        itemController = new WidgetMenu(dataSource, this, this);
        if (savedOverlay != null) {
            itemController.addListener(savedOverlay);
        }
    }

    protected final void paintOverlay(Graphics g) {
        synchronized (lock) {
            if (activeItem == null) {
                return;
            }

            // Centres the item in the header and clamps the offset at the header's edge when the
            // item is larger. For example, a header 128 wide and a getHeight of 100 gives offsetX
            // 14, while 140 would give -6, which is clamped to 0.
            int offsetX = (headerArea.width - activeItem.getHeight()) / 2;
            int offsetY = (headerArea.height - activeItem.getWidth()) / 2;

            if (offsetX < 0) {
                offsetX = 0;
            }
            if (offsetY < 0) {
                offsetY = 0;
            }

            int x = offsetX + headerArea.x;
            int y = offsetY + headerArea.y;

            // dirtyRect is in screen coordinates, even though the paint call below draws at (0, 0)
            // after translating to (x, y).
            Rect dirtyRect = new Rect(x, y, this.activeItem.getHeight(), this.activeItem.getWidth());

            try {
                g.translate(x, y);
                activeItem.setHandler(dirtyRect);
                activeItem.paint(0, 0, headerArea.width, headerArea.height, g);
            } catch (OutOfMemoryError ex) {
                this.handleError(ex);

            } catch (Exception ex) {
                this.handleError(ex);

            } finally {
                g.translate(-x, -y);
            }
        }
    }

    protected final void paintContent(Graphics g) {
        if (this.overlay != null) {
            this.overlay.paint(g);
        }
    }

    /**
     * Shows the pending item with timeline playback enabled; without one, it shows the state
     * display hidden with message index 17. While locked it does nothing.
     */
    public final void refresh2() {
        synchronized (lock) {
            if (!locked) {
                if (pendingItem != null) {
                    switchItem(pendingItem, true);
                } else {
                    this.applyState(false, 17);
                }
            }
        }
    }

    /**
     * suspend and resume only change the message index of a visible state display; neither one
     * touches the timer or the locked flag.
     */
    public final void suspend() {
        this.applyState(true, 43);
    }

    public final void resume() {
        this.applyState(true, 51);
    }

    /**
     * Only clears the flag; the state display stays until the next refresh2 or showItem.
     */
    public final void unlock() {
        synchronized (lock) {
            locked = false;
        }

    }

    /**
     * Sets the flag and shows the state display in one critical section, so no refresh2 can
     * replace the display in between.
     */
    public final void lock() {
        synchronized (lock) {
            this.locked = true;
            this.applyState(true, 54);
        }
    }

    /**
     * Configures the shared AnimatedLogo and makes it the active item without starting a timeline.
     */
    protected final void applyState(boolean visible, int stateId) {
        synchronized (lock) {
            stateHolder.setMessageIndex(stateId);
            stateHolder.setVisible(visible);
            this.refresh();
            setItem(stateHolder);
        }
    }

    protected final void setItem(Renderable item) {
        switchItem(item, false);
    }

    /**
     * Deactivates the previous item before activating the new one, so at most one item is active.
     * Passing null leaves nothing for paintOverlay to draw. A timeline starts only when
     * useTimeline is true, a TickerRotator exists and the item is an ItemContainer; an IOException
     * from starting it goes to handleError.
     */
    protected final void switchItem(Renderable item, boolean useTimeline) {
        try {
            synchronized (lock) {
                if (activeItem != null) {
                    this.activeItem.setActive(false);
                }
                if (item != null) {
                    item.setActive(true);
                    if (this.sessionManager != null && useTimeline && item instanceof ItemContainer) {
                        this.sessionManager.start(((ItemContainer) item).getItems(), this);
                    }
                }
                activeItem = item;
            }
        } catch (IOException ex) {
            this.handleError(ex);
        }

        // Called outside the try block, so the screen repaints even after a failure.
        this.refresh();
    }

    /**
     * Pauses playback, stops the timer and shows the power saver screen with a DismissTask. That
     * task later restores this screen directly, or first asks for confirmation when
     * savePowerManager is true.
     */
    public final void dismiss(boolean savePowerManager) {
        this.visualService.pausePlayback(true);
        this.stopTimer();
        if (this.navigator != null) {
            this.navigator.showPowerSaver(new DismissTask(this, savePowerManager));
        }
    }

    /**
     * Reverses dismiss: resumes playback, restarts the timer and returns to the previous visible
     * screen.
     */
    protected final void restore() {
        this.visualService.resumePlayback(true);
        this.startTimer();
        this.navigator.goBackVisible();
    }

    protected final void stopTimer() {
        if (this.powerSaverTimer != null) {
            this.powerSaverTimer.stop();
        }
    }

    protected final void startTimer() {
        if (this.powerSaverTimer != null) {
            this.powerSaverTimer.restart();
        }
    }

    /**
     * Runs when the power saver timeout expires; it passes false, so the later DismissTask
     * restores the screen directly.
     */
    public final void tick() {
        this.dismiss(false);
    }

    /**
     * Marks the background stale and requests a repaint; paint clears the flag once it has drawn
     * the background.
     */
    public final void refresh() {
        synchronized (lock) {
            needsLayout = true;
            this.repaint();
        }
    }
}
