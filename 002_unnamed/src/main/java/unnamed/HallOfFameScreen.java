/*
 * Runs a title screen that paints a centred title image once per showing and starts music on its
 * first tick. It calls showScreen(0) either after 3000 units of tick delta or on a pointer press.
 * Commands go through commandAction: the two option commands record a choice for the midlet and
 * for hasChosen, while help and scores fill one shared Form and remember which screen to return
 * to. The Back command on that form restores that screen and empties the form for its next use.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public class HallOfFameScreen extends ScreenBase
{
    private HighScoreTable scoreTable;

	/**
	 * Set by resetScreen and showNotify; paintScreen draws only while it is true and then clears
	 * it, so the background and title are painted once per showing.
	 */
	private boolean backgroundPending = true;
	private Image titleImage;
	
	 /**
	    * The form that shows the help text and the score table.
	    */
	   private Form scoreForm;
	   private GameScreen gameScreen;

	private boolean firstFrame = true;
    private boolean actionChosen;
    
    /**
     * Screen that Back on scoreForm returns to; the help and scores commands set it, and it is
     * nulled after returning.
     */
    private Displayable returnScreen;
    
    private int selectedAction;
    
    /**
     * Accumulated tick delta; tick switches screens once when this crosses 3000, and the setters
     * push it to 100000 so that crossing cannot happen.
     */
    private int timer = 0;
	
		public HallOfFameScreen()
		{       
	     super();
		}

	   public void setGameScreen(GameScreen gameScreen)
	   {
		   this.gameScreen = gameScreen;
	   }
	   
	   private void applyChoice()
	   {
	      // Option 1 marks the score ready and option 2 clears it; selectedAction goes back to 0
	      // straight away, so tick's switch sees 0 again.
	      midlet.setScoreReady(selectedAction == 1);
	      actionChosen = true;
	      selectedAction = 0;
	   }
	   
		
		public void resetTimer()
		{
			// 100000 is already past the 3000 threshold in tick, so the timed showScreen(0) cannot
			// fire.
			timer = 100000;
		}

	   
	   /* (non-Javadoc)
	    * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	    */
	   public synchronized void commandAction (Command command, Displayable displayable)
	   {
	       super.commandAction(command, displayable);

	       if (command == quitCommand)
	       {
	           midlet.requestQuit();
	       }
	       else if (displayable == scoreForm && command == backCommand)
	       {
	           Display display = Display.getDisplay(midlet);
	           
	           // Returning to this screen also pushes the timer past its threshold, so the timed
	           // switch does not fire after the form closes.
	           if (returnScreen == this){
	        	   timer = 100000;
	           }
	           display.setCurrent(returnScreen);
	           returnScreen = null;
	           
	           // Help and scores both append to this one form, so it must be emptied here or old
	           // items would pile up on the next use.
	           while (scoreForm.size() > 0)
	           {
	               scoreForm.delete(0);
	           }
	       }
	       else if (command == option1Command)
	       {
	    	   selectedAction = 1;
	    	   applyChoice();
	       }
	       else if (command == option2Command)
	       {
	    	   selectedAction = 2;
	    	   applyChoice();	    	   
	       }
	       else if (command == helpCommand)
	       {
	    	   scoreForm.setTitle(StringTable.getString(10));
	    	   scoreForm.append(StringTable.getString(0,
                       new String[] { getKeyName(getKeyCode(Canvas.LEFT)),
                               getKeyName(getKeyCode(Canvas.RIGHT)),
                               getKeyName(getKeyCode(Canvas.UP)),
                               getKeyName(getKeyCode(Canvas.DOWN)),
                               getKeyName(getKeyCode(Canvas.FIRE))}));
	    	   Display display = Display.getDisplay(midlet);
	    	   // The current screen is saved before the form is shown so Back can restore it.
	    	   returnScreen = display.getCurrent();
	    	   display.setCurrent(scoreForm);
	       }
	       else if (command == scoresCommand)
	       {
	    	   Display display = Display.getDisplay(midlet);
	    	   showScores((Displayable)display.getCurrent());
	       }
	   }
	   
	   /**
	    * Shows the score table.
	    */
	   private void showScores (Displayable returnScreen)
	   {
	       // Show the top scores
		   scoreForm.setTitle(StringTable.getString(8));
	       // Only row 0 of the table is listed.
	       final int level = 0;
	       if (scoreTable != null)
	       {
	          String name = null;
	          
	          for (int ii = 0; ii < scoreTable.getEntryCount(); ii++)
	          {
	             String hallOfFameDate = StringTable.getString(4);
	             name = " ";
	             try {
	                 // Stored names hold a DDMMYYYY date written by addScore; if the string is
	                 // shorter than eight characters, substring throws and the raw stored name is
	                 // kept as the label.
	                 name = scoreTable.getName(level, ii);

	                 // Modify the format of the date
	                 String day = scoreTable.getName(level, ii).substring(0, 2);
	                 String month = scoreTable.getName(level, ii).substring(2, 4);
	                 String year = scoreTable.getName(level, ii).substring(4, 8);
	                 name = new String(hallOfFameDate);
	                 int x;
	                 // Each placeholder in the localized template is replaced once: DD by
	                 // characters 0-1, MM by 2-3, YYYY by 4-7.
	                 if ((x = name.indexOf("DD")) != -1) {
	                         name = name.substring(0, x) + day + name.substring(x + 2);
	                 }  
	                 if ((x = name.indexOf("MM")) != -1) {
	                         name = name.substring(0, x) + month + name.substring(x + 2);
	                 }  
	                 if ((x = name.indexOf("YYYY")) != -1) {
	                         name = name.substring(0, x) + year + name.substring(x + 4);
	                 }  
	             } catch (StringIndexOutOfBoundsException sioobe) {
	                 // Ignore
	             }
	             
	             // The label is the formatted date and the text is the score value.
	             scoreForm.append(new StringItem(name, "" +
	                          scoreTable.getValue(level, ii)));
	          }          
	       }
	       
	       this.returnScreen = returnScreen; 
	       Display.getDisplay(midlet).setCurrent(scoreForm);
	   }
	   /* (non-Javadoc)
	    * @see unnamed.ScreenBase#initScreen(java.lang.Object)
	    */
	   public void initScreen (Object obj) throws Exception
	   {
	       super.initScreen(obj);

	       // Create the form and its commands
	       scoreForm = new Form("");
	       scoreForm.addCommand(backCommand);
	       scoreForm.setCommandListener(this);
	   }
	   
		public void setScoreTable(HighScoreTable scoreTable)
		{
			this.scoreTable = scoreTable;
		}
		
		/**
		 * Resets the screen state.
		 */
		public void resetScreen()
		{
			try
			{
				titleImage = Image.createImage("/title.png");
			} catch (Exception e)
			{
				// Ignore
			}
			
			selectedAction = 0;
			actionChosen = false;
			backgroundPending = true;
			super.resetScreen();
		}

		/**
		 * Restarts the timer.
		 */
		public void restartTimer()
		{
			timer = 100000;
		}

		public void tick(int delta, int realDelta)
		{
            try {
                 

			// Show the intro screen when the timer passes the limit
			timer += delta;
			
			// Fires only on the tick that crosses 3000; for example, 2990 plus a delta of 20 gives
			// 3010 with a previous value of 2990, so it triggers, but on the next tick the
			// previous value is 3010 and it does not.
			if ((timer >= 3000 && timer - delta < 3000))
			{
				showScreen(0);
			}

            // releaseResources sets firstFrame back to true, so music starts again on the first
            // tick after a release.
            if (firstFrame)
            {
                firstFrame = false;
                // Start the music
                SoundManager.startMusic();
            }

						
			// Check the current state of the screen
			switch (selectedAction)
			{
			case 1:
				break;
			case 2:
				break;			
			// When no choice is pending, the tick pauses for 10 ms.
			default:
		        // Wait short before returning
				try
				{
					Thread.sleep(10L);
				} catch (Exception e)
				{
				}
				break;
			};

		} catch (Exception ex)
        {
        }
		}
		
		/* (non-Javadoc)
		 * @see unnamed.ScreenBase#paintScreen(
		 * javax.microedition.lcdui.Graphics)
		 */
		public void paintScreen (Graphics g)
		{
		    // The background is black on colour displays and white on monochrome ones.
		    if (backgroundPending)
		    {
		        // Clear the screen
		        if (Display.getDisplay(midlet).isColor())
		        {
		            g.setColor(0, 0, 0);
		        }
		        else
		        {
		            g.setColor(255, 255, 255);
		        }
		        g.fillRect(0, 0, getWidth(), getHeight());
		    }

			// Draw the screen background if necessary
			if (backgroundPending)
			{
				backgroundPending = false;
				drawTitle(g);
			}
		}



		/**
		 * Draws the title image centered on the screen.
		 */
		private void drawTitle(Graphics g)
		{
			if (titleImage == null) {
				return;
			}

			// Centres the 128x128 field and then the image inside it; for example, a 176x208
			// screen with a 100x50 image gives x = 24 + 14 = 38 and y = 40 + 39 = 79.
			int x = (getWidth() - GameConstants.FIELD_WIDTH) / 2;
			int y = (getHeight() - GameConstants.FIELD_HEIGHT) / 2;

			// Center the image
			x += (GameConstants.FIELD_WIDTH - titleImage.getWidth()) / 2;
			y += (GameConstants.FIELD_HEIGHT - titleImage.getHeight()) / 2;
			
			// Draw the title image
			final int anchor = Graphics.LEFT | Graphics.TOP;
			g.drawImage(titleImage, x, y, anchor);
		}
   /**
    * Handles pointer pressed event.
    * 
    * @param x the horizontal coordinate of the pointer
    * @param y the vertical coordinate of the pointer
    */
   public void onPointerPressed (int x, int y)
   {
      // A tap triggers the same showScreen(0) switch as the timer.
      showScreen(0);
   }
   
   /* (non-Javadoc)
    * @see javax.microedition.lcdui.Displayable#showNotify()
    */
   public void showNotify ()
   {
      super.showNotify();
      // Forces a full repaint whenever the screen becomes visible again, since paintScreen
      // otherwise draws nothing.
      backgroundPending = true;
   }


		/**
		 * Releases any resources allocated while showing the menu.
		 */
		public void releaseResources()
		{
		   super.releaseResources();
		   SoundManager.stopAll();
		   firstFrame = true;
		   timer = 100000;
		   // resetScreen reloads the title image; until then drawTitle returns without drawing.
		   titleImage = null;
		}

		/**
		 * Returns whether an option was chosen.
		 * @return true if an option was chosen, false otherwise
		 */
		public boolean hasChosen()
		{
			// Set by applyChoice and cleared by resetScreen.
			return actionChosen;
		}
}
