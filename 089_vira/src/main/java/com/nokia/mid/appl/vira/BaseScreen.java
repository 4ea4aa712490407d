/*
 * Keeps one active page (held in the overlay field) and draws it centred in the primary area, with
 * a backdrop in the secondary area, after the subclass's drawContent has run. Navigation writes a
 * code and a flag into one shared ActionHandler and shows it as the page. changePage deactivates
 * the old page, activates the new one and, unless quiet, records it through the renderer. A
 * power-saver Timeout is created on the first updatePage, restarted by a Poller item and on
 * showNotify, and paused on hideNotify. Page and repaint state is guarded by a single static lock
 * that every BaseScreen instance shares.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen
    extends ItemCanvas
    implements Listener2, Controller
{
    protected VisualService visualService;
    protected Timeout powerSaverTimer = null;
    /**
     * Seconds read from configuration, defaulting to 1800; updatePage multiplies by 1000, so the
     * default becomes 1,800,000 ms.
     */
    private final int powerSaverTimeout;
    protected final ActionHandler actionHandler;
    /**
     * The page currently shown; only changePage replaces it, and drawOverlay reads it under the
     * lock.
     */
    private Page overlay;
    /**
     * The last page passed to updatePage; refreshPage shows it again quietly.
     */
    private Page currentPage;
    protected DataSource errorHandler = null;
    protected Backdrop backgroundLayer;
    protected final ScreenManager scheduler;
    /**
     * Set by requestRepaint and cleared after drawContent, so content is redrawn once per request
     * rather than on every paint.
     */
    private boolean needsRepaint = true;
    /**
     * Static, so all instances of every subclass serialize on the same monitor.
     */
    private static final int[] lock = new int[0];
    /**
     * While true, refreshPage does nothing; suspend sets it and resume clears it.
     */
    private boolean suspended = false;
    private final ClipRect secondaryArea;
    private final ClipRect tertiaryArea;
    private final ClipRect primaryArea;
    private Renderer recorder;
    protected DataView viewRoot;

    public BaseScreen(ConfigSource configSource,
                      ScreenManager scheduler,
                      Renderer renderer,
                      ClipRect primaryArea,
                      ClipRect secondaryArea,
                      ClipRect tertiaryArea)
    {
        this.primaryArea   = primaryArea;
        this.secondaryArea = secondaryArea;
        this.tertiaryArea  = tertiaryArea;
        this.powerSaverTimeout = configSource.getInt("default_powersaver_timeout",
                                                     1800);

        this.scheduler     = scheduler;
        this.recorder      = renderer;
        this.actionHandler = new ActionHandler(this);

        // Registers an item whose callback restarts the power-saver timer each time it is invoked;
        // resetTimer does nothing until updatePage has created the timer.
        addItem(new Poller(Integer.MIN_VALUE,
                           new Callback() {
                               public final void invoke() {
                                   resetTimer();
                               }
                           }));
     }

    /**
     * Method overridden by subclasses to draw the actual contents.
     */
    protected abstract void drawContent(Graphics g);

    public final void setVisualService(VisualService controller)
    {
        this.visualService = controller;
    }

    public final void setBackgroundLayer(Backdrop backgroundLayer)
    {
        this.backgroundLayer = backgroundLayer;
    }

    public final void updatePage(Page basePage, Vector elements)
    {
        // The timer is created only on the first call; later calls keep the same running timer.
        if (powerSaverTimer == null) {
            powerSaverTimer = new Timeout(powerSaverTimeout * 1000, this);
            powerSaverTimer.start();
        }

        // Null until createView has run, in which case only the page is stored and shown.
        DataView dc = this.viewRoot;

        synchronized(lock) {
            currentPage = basePage;

            if (dc != null) {
                dc.update(basePage, elements);
            }

            // Re-enters the lock already held here, which Java monitors allow.
            refreshPage();
        }
    }

    protected final void paint(Graphics g)
    {
        try {
            ClipRect clippingRegion = getClip(g);

            synchronized (lock) {
                if (needsRepaint) {
                    drawContent(g);
                    needsRepaint = false;
                }
            }

            // An area is handled only when the current clip touches it; for the tertiary area only
            // its clip is applied and nothing is drawn.
            if (clippingRegion.intersects(primaryArea) || clippingRegion.overlaps(primaryArea)) {
                applyClip(primaryArea, g);
                drawOverlay(g);
            }

            if (clippingRegion.intersects(secondaryArea) || clippingRegion.overlaps(secondaryArea)) {
                applyClip(secondaryArea, g);
                // The backdrop draws relative to its own area's origin, and the translation is
                // undone before the next area.
                g.translate(secondaryArea.x, secondaryArea.y);
                drawBackground(g);
                g.translate(-secondaryArea.x, -secondaryArea.y);
            }

            if (clippingRegion.intersects(tertiaryArea) || clippingRegion.overlaps(tertiaryArea)) {
                applyClip(tertiaryArea, g);
            }

            // Puts back the clip the caller asked for.
            applyClip(clippingRegion, g);
        } catch (Exception e) {
            // Errors during painting are reported rather than thrown to the system.
            handleError(e);
        }
    }

    protected final void hideNotify()
    {
        super.hideNotify();

	pauseTimer();
    }

    protected final void showNotify()
    {
        super.showNotify();

        requestRepaint();
	resetTimer();
    }

    /**
     * The throwable itself is not passed on; with no error handler set, the error is dropped.
     */
    protected final void handleError(Throwable t)
    {
        if (errorHandler != null) {
            errorHandler.reportError();
        }
    }

    public final void setErrorHandler(DataSource controller)
    {
        this.errorHandler = controller;
    }

    public void createView(DataSource sourceController, Display display)
    {
        // The backdrop must have been set before this call to reach the new view.
        Backdrop backgroundLayer = this.backgroundLayer;
        this.viewRoot = new DataView(sourceController, this, this);

        if (backgroundLayer != null) {
            this.viewRoot.setBackgroundLayer(backgroundLayer);
        }
    }

    protected final void drawOverlay(Graphics g)
    {
        synchronized (lock) {
            if (overlay != null) {
                // Centres the overlay, e.g. area width 176 and overlay width 100 give x = 38; an
                // overlay wider than the area is pinned to 0, then the area origin is added.
                int x = (primaryArea.width - overlay.getWidth()) / 2;
                int y = (primaryArea.height - overlay.getHeight()) / 2;

                if (x < 0) {
                    x = 0;
                }

                if (y < 0) {
                    y = 0;
                }

                x += primaryArea.x;
                y += primaryArea.y;

                ClipRect clippingRegion = new ClipRect(x,
                                                       y,
                                                       overlay.getWidth(),
                                                       overlay.getHeight());

                try {
                    g.translate(x, y);
                    overlay.onBoundsChanged(clippingRegion);
                    // Drawn at 0,0 because of the translation above; the finally block undoes the
                    // translation even when drawing fails.
                    overlay.draw(0, 0, primaryArea.width, primaryArea.height, g);
                } catch (OutOfMemoryError em) {
                    handleError(em);
                } catch (Exception e) {
                    handleError(e);
                } finally {
                    g.translate(-x, -y);
                }
            } 
        }    
    }

    protected final void drawBackground(Graphics g)
    {
        if (backgroundLayer != null) {
            backgroundLayer.draw(g);
        }
    }

    /**
     * With a stored page, shows it again without recording; with none, navigates with code 17 and
     * the flag false.
     */
    public final void refreshPage()
    {
        synchronized (lock) {
            if (!this.suspended) {
                if (currentPage != null) {
                    changePage(currentPage, true); 
                } else {
                    navigate(false, 17);
                }
            }
        }
    }

    public final void activate()
    {
        navigate(true, 43);
    }

    public final void deactivate()
    {
        navigate(true, 51);
    }

    public final void resume()
    {
        synchronized (lock) {
            this.suspended = false;
        }
    }

    public final void suspend()
    {
        synchronized (lock) {
            // The flag is set before navigating with code 54, so refreshPage cannot re-show a page
            // in between.
            this.suspended = true;

            navigate(true, 54);
        }
    }

    /**
     * The single ActionHandler is overwritten on each call, so only the latest code and flag
     * survive.
     */
    protected final void navigate(boolean immediate, int code)
    {
        synchronized (lock) {
            actionHandler.setCode(code);
            actionHandler.setFlag(immediate);
            requestRepaint();

            showPage(actionHandler);
        }
    }

    protected final void showPage(Page link)
    {
        changePage(link, false);
    }

    /**
     * The old page is deactivated before the new one is activated; an IOException from either step
     * or from recording leaves overlay as it was, and a repaint is requested in all cases.
     */
    protected final void changePage(Page next, boolean quiet)
    {
        try {
            synchronized (lock) {
                if (overlay != null) {
                    overlay.setActive(false);
                }

                if (next != null) {
                    next.setActive(true);

                    if (recorder != null && !quiet &&
                        next instanceof Source)
                    {
                        recorder.record(((Source)next).getSource(), this);
                    }
                }

                overlay = next;
            }
        } catch (IOException e) {
            handleError(e);
        }

        requestRepaint();
    }

    /**
     * visualService must already be set; the power-saver command's action returns to the previous
     * screen only when quiet is false.
     */
    public final void closeScreen(final boolean quiet)
    {
        visualService.requestRefresh(true);
        pauseTimer();

        if (scheduler != null) {
            scheduler.showPowerSaver(new Command2(Strings.get(25),
                                             Command.SCREEN,
                                             0) {
                                         public final void execute() {
                                             if (!quiet) {
                                                 returnToPrevious();
                                             }
                                         }
                                     });
        }

    }

    /**
     * Restarts the visual service quietly, restarts the power-saver countdown, then hands control
     * back to the scheduler.
     */
    protected final void returnToPrevious()
    {
        visualService.restart(true);

	resetTimer();
        scheduler.goBackToInteractive();
    }

    protected final void pauseTimer()
    {
	if (powerSaverTimer != null) {
	    powerSaverTimer.stop();
	}
    }

    protected final void resetTimer()
    {
	if (powerSaverTimer != null) {
	    powerSaverTimer.restart();
	}
    }

    public final void close()
    {
        closeScreen(false);
    }

    public final void requestRepaint()
    {
        synchronized (lock) {
            needsRepaint = true;
            repaint();
        }
    }
}
