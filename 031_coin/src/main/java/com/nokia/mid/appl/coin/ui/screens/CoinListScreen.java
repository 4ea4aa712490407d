package com.nokia.mid.appl.coin.ui.screens;

import com.nokia.mid.appl.coin.TextResources;
import com.nokia.mid.appl.coin.manager.CoinManager;
import com.nokia.mid.appl.coin.manager.DisplayManager;
import com.nokia.mid.appl.coin.misc.CoinState;
import com.nokia.mid.appl.coin.ui.coins.CoinListPainter;
import com.nokia.mid.appl.coin.util.CommandSet;
import com.nokia.mid.appl.coin.util.CoinUtils;
import com.nokia.mid.appl.coin.util.Logger;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Implements the coin color selection view.
 */
public class CoinListScreen extends GameCanvas
	implements Runnable, CommandListener
{
	/**
	 * Stops the thread started by <code>run</code> method.
	 */
	private boolean stopped = false;
	
    /**
     * Stores the currently selected coin color.
     */    
    private CoinState colorState;

    /**
     * The object used to paint the coins and information.
     */
    private CoinListPainter coinPainter;

    /**
     * The main screen object reference.
     */
    private MainScreen parent;

    /**
     * The image object holding the arrow frames.
     */
    private Image arrows;
    
    /**
     * Indicate whether the left or right arrow is shown pressed.
     */
    private boolean leftPressed = false;
    /**
     * Both flags are guarded by this object's monitor: keyPressed sets them, the helper threads
     * clear them, and paint reads them.
     */
    private boolean rightPressed = false;
    
    /**
     * The arrow sprite.
     */
    private Sprite arrowSprite;
    
    /**
     * Class constructor.
     * @param parent the main screen object reference
     */
    public CoinListScreen(MainScreen parent)
    {		
    	// false keeps key events delivered, so keyPressed gets the arrow keys.
    	super(false);
        setTitle(TextResources.getText(36));

        this.parent = parent;
        
        // Create the commands
        addCommand(CommandSet.OK);
        addCommand(CommandSet.BACK);

        // Set the command listener
        setCommandListener(this);
        
        // Create the sprite for drawing the arrows
        arrows = CoinUtils.getInstance().loadImage("/images/arrows.png");
        // The image is cut into 10x8 frames. Frame 0 is drawn normally and frame 1 when pressed.
        arrowSprite = new Sprite(arrows, 10, 8);
        
        // Read current coin color state
        colorState = CoinManager.getInstance().getCoinState();
        
        // Create the drawing helper object
        coinPainter = new CoinListPainter(this);
        
        // Calculate the items to show
        if (coinPainter != null) {
        	coinPainter.setCoinState(colorState);
        }
        
        // Start the timer and animation providing thread
        new Thread(this).start();
    }
    
    /**
     * This animation providing thread controls automatic advancement
     * to the next coin.
     */
    public synchronized void run()
    {
		Logger.getInstance().log(getClass().getName(), "run()", "CoinListScreen thread started");
    	
    	while( !stopped) 	    		
    	{
    		// Set the animation frame
          	if (coinPainter != null) {
          		coinPainter.nextFrame();        	
          	}
          	
          	// Repaint the screen
          	this.repaint();
            
            try {
                // Wait for an interval
                this.wait(3000);
            } catch (InterruptedException e) {
            	Logger.getInstance().log(
            			getClass().getName(), "run()", 
            			"wait() failed (" + e + ")");
            }
    	}
    	
		Logger.getInstance().log(getClass().getName(), "run()", "CoinListScreen thread stopped");    	    	
    }

    /**
     * Paints the background, the coins and the arrows.
     */
    public void paint(Graphics g)
    {
        paintBackground(g);
        
        // The painter is read under the lock because commandAction sets it to null.
        synchronized(this) {
            if (coinPainter != null) {
            	coinPainter.paint(g);
            }
        }
        
        paintLeftArrow(g);
        paintRightArrow(g);
    }
    
    /**
     * Handles command events, i.e. storing the selected coin color
     * or returning to the previous screen.
     */
    public synchronized void commandAction(Command cmd, Displayable d)
    {

    	// After OK or Back the painter is null, so any later command is ignored.
    	if (coinPainter == null) {
    		return;
    	}
    	
		// Ends the run() thread promptly instead of after up to 3 s.
		stopped = true;
 	    this.notify();
 	    
        if (cmd == CommandSet.OK) {
            // Store the selected coin state
            CoinManager.getInstance().setCoinState(colorState);
            
            // Destroy the coin painter to collect the garbage
            coinPainter = null;
            
            // Run garbage collection
            CoinUtils.getInstance().runGarbageCollection();
            // Runs after setCoinState because createAnimation reads the stored state, so the
            // rebuilt coin gets the new color.
            parent.createAnimation();
            
            // Show the alert
            Alert alert = new Alert(
                    TextResources.getText(36), 
                    TextResources.formatText(5,
                            new String[] {
                            colorState.getName()
                            }), 
                    null, 
                    AlertType.CONFIRMATION);
            DisplayManager.getInstance().show(alert);            
        }
        else if (cmd == CommandSet.BACK) {
            coinPainter = null;
            
            // Run garbage collection
            CoinUtils.getInstance().runGarbageCollection();
            parent.createAnimation();
            
            // Restore the previous screen
            DisplayManager.getInstance().showPrevious();            
        }
        
        Logger.getInstance().log(
                getClass().getName(), 
                "commandAction(...)", 
                "commandAction");
    }

    /**
     * Reacts to user input by changing the currently selected coin.
     * @param keyCode the key code of the pressed key
     */
    protected void keyPressed(int keyCode)
    {
        int action;
        
        Logger.getInstance().log(
                getClass().getName(), 
                "keyPressed(...)", 
                "keyPressed");
        
        action = getGameAction(keyCode);

        if (action == GameCanvas.LEFT) {
        	synchronized(this) {
        		leftPressed = true;
        	}
        	
        	repaint();
        	        	
        	// The arrow is drawn pressed at once. About 100 ms later this thread clears it and
        	// changes the color. mode 0 steps back and mode 1 steps forward, and each key press
        	// gets its own thread.
        	Thread left = new Thread() {private int mode = 0;
        		public void run() {
        			try {
        				// An interrupt only shortens the delay; the color still changes.
        				Thread.sleep(100);
        			} catch (InterruptedException e) {
        				;
        			}
        			
        			if (mode == 0) {
        				synchronized (CoinListScreen.this) {
        					leftPressed = false;	        					
        				}
        				previousState();
        			}
        			else if (mode == 1) {
                		synchronized (CoinListScreen.this) {
                			rightPressed = false;	        					
                		}
                		nextState();
        			}        				
        		};
        	};
        	
        	left.start();
        }
        else if (action == GameCanvas.RIGHT) {
        	synchronized(this) {
        		rightPressed = true;
        	}

        	repaint();
        	
        	Thread right = new Thread() {private int mode = 1;
        		public void run() {
        			try {
        				Thread.sleep(100);
        			} catch (InterruptedException e) {
        				;
        			}
        			
        			if (mode == 0) {
        				synchronized (CoinListScreen.this) {
        					leftPressed = false;	        					
        				}
        				previousState();
        			}
        			else if (mode == 1) {
                		synchronized (CoinListScreen.this) {
                			rightPressed = false;	        					
                		}
                		nextState();
        			}        				
        		};
        	};
        	
        	right.start();
        }

    }
    
    /**
     * Changes the currently shown coin color state to the previous one in list.
     */
    private synchronized void previousState()
    {
        // Backward cycle is BEIGE to CREAM to GREY to MINT to BEIGE. A state outside these four is
        // left unchanged.
        if (colorState == CoinState.BEIGE) {
        	colorState = CoinState.CREAM;
        } else
        if (colorState == CoinState.MINT) {
        	colorState = CoinState.BEIGE;
        } else
        if (colorState == CoinState.GREY) {
        	colorState = CoinState.MINT;
        } else
        if (colorState == CoinState.CREAM) {
        	colorState = CoinState.GREY;
        }
        
        if (coinPainter != null) {
        	coinPainter.setCoinState(colorState);
        }
        
        // Wakes run() so the new color is framed and repainted at once, which also restarts the 3
        // s interval.
        this.notify();
        
        // Run garbage collection
        CoinUtils.getInstance().runGarbageCollection();
    }

    /**
     * Changes the currently shown coin color state to the next one in list.
     */
    private synchronized void nextState()
    {
        // Forward cycle is BEIGE to MINT to GREY to CREAM to BEIGE, the reverse of previousState.
        if (colorState == CoinState.BEIGE) {
        	colorState = CoinState.MINT;
        } else
        if (colorState == CoinState.MINT) {
        	colorState = CoinState.GREY;
        } else
        if (colorState == CoinState.GREY) {
        	colorState = CoinState.CREAM;
        } else
        if (colorState == CoinState.CREAM) {
        	colorState = CoinState.BEIGE;
        }
        
        if (coinPainter != null) {
        	coinPainter.setCoinState(colorState);
        }    	
        
        this.notify();     	
        
        // Run garbage collection
        CoinUtils.getInstance().runGarbageCollection();
    }    
    
    /**
     * Paints the color change left arrow.
     * @param g the graphics context
     */
    private void paintLeftArrow(Graphics g)
    {
    	arrowSprite.setRefPixelPosition(5, this.getHeight() / 2);
    	// The sprite is shared with the right arrow, which leaves it mirrored, so the transform is
    	// reset on every paint.
    	arrowSprite.setTransform(Sprite.TRANS_NONE);
    	
    	synchronized(this) {
    	
	    	if (leftPressed) {
	    		arrowSprite.setFrame(1);
	    	} else {
	    		arrowSprite.setFrame(0);
	    	}
    	}
    	
		arrowSprite.paint(g);
    }
    
    /**
     * Paints the color change right arrow.
     * @param g the graphics context
     */
    private void paintRightArrow(Graphics g)
    {
    	arrowSprite.setRefPixelPosition(this.getWidth() - 5, this.getHeight() / 2);
    	// TRANS_MIRROR flips the frame about the reference pixel, which is its top-left corner, so
    	// the arrow spans width-15 to width-5, e.g. 225 to 235 on a 240-pixel screen.
    	arrowSprite.setTransform(Sprite.TRANS_MIRROR);
    	
    	synchronized(this) {
	    	if (rightPressed) {
	    		arrowSprite.setFrame(1);
	    	} else {
	    		arrowSprite.setFrame(0);
	    	}
    	}
    	
		arrowSprite.paint(g);    	
    }
    
    /**
     * Paints the background according to the current coin state.
     * @param g the graphics context
     */
    private void paintBackground(Graphics g)
    {
        if (colorState == CoinState.BEIGE) {
        	g.setColor(0x00E8D1C3);
        } else
        if (colorState == CoinState.MINT) {
        	g.setColor(0x00CBDAD5);
        } else
        if (colorState == CoinState.GREY) {
        	g.setColor(0x00C4C8CB);
        } else
        if (colorState == CoinState.CREAM) {
        	g.setColor(0x00EDE0BD);
        }
        
        // A state outside the four keeps the current color of g.
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
    }
}
