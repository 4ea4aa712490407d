/*
 * A high-score canvas that moves between a title (splash) screen, a ranking view, a menu list,
 * text forms and a name-entry form, tracked by the int state field. commandAction and onKeyPressed
 * change that state, swap the Displayable on screen and change the canvas's own command set.
 * renderGame draws only while needsRepaint is set, and onUpdate sets that flag on a timer to blink
 * the demo image. init must run before start, showMenu or startNameEntry, because it builds the
 * commands, the config reference and the score table. A play command or a key press on the splash
 * only sets exitRequested, and the next onUpdate turns that into finished, which callers read
 * through isFinished.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Application Canvas for High Score board.
 */
public class HallOfFameScreen extends RaceCanvas
{		
    /**
     * State values are 0 splash, 1 ranking, 2 form, 4 name entry and 5 menu; renderGame paints
     * only for 0 and 1, while the others put up a separate Displayable.
     */
    private final int stateRanking = 1;
    private final int stateNameEntry = 4;
    private TextField nameField;
    private final int stateSplash = 0;
    /** State for form */
    private final int stateForm = 2;
    /** List high score menu */
    private final int stateMenu = 5;
    private int state = 0;
    /** Repainting */
    private boolean needsRepaint = true;
    /** Title */
    private Image titleImage;
    
    private Image headerImage;
    /** Scores table */
    private ScoreTable scores;
    private Image tileImage;
    /**
     * Set only by finish and cleared by start; read through isFinished.
     */
    private boolean finished;
    private Form currentForm;
    private String body;
    private GameConfig data;
    private Command playCommand;
    private Command soundCommand;
    private Command menuCommand;
    private Command exitCommand;
    private Command okCommand;
    private Command backCommand;    
    private List scoreList;
    /**
     * Position passed to startNameEntry, used as the slot when the entered name is added to the
     * table.
     */
    private int editIndex;
    private boolean soundEnabled;
    private ScoreFormatter formatter;
    /**
     * Set by the play command or by a key press on the splash; onUpdate consumes it by calling
     * finish.
     */
    private boolean exitRequested = false;
    /**
     * Null when /demo.png fails to load, which turns off the blinking in onUpdate and paintTitle.
     */
    private Image demoImage;
    /** Animation counter */
    private int frameCounter;

    /** Constructor */
    public HallOfFameScreen()
    {
        super();
    }

    /** Set information message */
    public void setBody(String body)
    {
        this.body = body;
    }
    
    /** Set Formatter for score display */
    public void setFormatter(ScoreFormatter formatter)
    {
        this.formatter = formatter;
    }
    
    /** Set sound on/off */
    public void setSoundEnabled(boolean enabled)
    {
        soundEnabled = enabled;
    }
    
    /** Get score at position */
    public int getScore(int position)
    {
        if(scores != null)
        {
            // Reads table 0 at the given position; returns 0 when the score table could not be
            // created in init.
            return scores.scoreAt(0, position);
        }
        else
        {
            return 0;
        }
    }

    /** Quit from Canvas */
    private void finish()
    {
        // Leaves the menu, marks the canvas finished, turns sound back on in the midlet and clears
        // the request so finish runs once per request.
        hideMenu();
        finished = true;
        super.midlet.setSoundEnabled(true);
        exitRequested = false;
    }

    /** Show main menu */
    private void showMenu()
    {
        // A new List is built each time, in the order info, ranking (only with opponents and a
        // score table), then about (only with about text); the index mapping in commandAction
        // depends on this order.
        scoreList = new List(super.midlet.getString(12), List.IMPLICIT);
        scoreList.addCommand(backCommand);
        scoreList.append(super.midlet.getString(1), null);
        scoreList.setCommandListener(this);
        
        if(data.getOpponentCount() != 0 && scores != null)
        {
            scoreList.append(super.midlet.getString(2), null);
        }
        if(data.getAboutText() != null)
        {
            scoreList.append(super.midlet.getString(13), null);
        }
        state = stateMenu;
        Display.getDisplay(super.midlet).setCurrent(scoreList);
    }

    /** Hide menu */
    private void hideMenu()
    {
        // Does nothing when no list is showing; otherwise empties and detaches it.
        if(scoreList != null)
        {
            scoreList.removeCommand(backCommand);
            while(scoreList.size() > 0)
            {
                scoreList.delete(0);
            }
            scoreList.setCommandListener(null);
            scoreList = null;
        }
    }

    /** Command handler */
    public void commandAction(Command command, Displayable displayable)
    {
        super.commandAction(command, displayable);
        if(command.equals(menuCommand))
        {
            showMenu();
        }
        else if(command.equals(playCommand))
        {
            // The exit is deferred to onUpdate rather than done inside the command callback.
            exitRequested = true;
        }
		else if(command.equals(soundCommand))
		{
            // Sound is muted through the midlet; finish turns it back on.
            super.midlet.setSoundEnabled(false);		    
		}
		else if(command.equals(backCommand))
		{
			// Back from a text form returns to the menu; back from the ranking first restores the
			// play, menu, exit and optional sound commands removed by returnToMain; back from any
			// other state returns to the splash.
			if(state == stateForm)
			{
				currentForm.removeCommand(backCommand);
				currentForm.setCommandListener(null);
				currentForm = null;
				showMenu();
			}
			else if(state == stateRanking)
			{
				removeCommand(backCommand);
				if(soundEnabled)
				{
				    addCommand(soundCommand);
				}
				else
				{
				    removeCommand(soundCommand);
				}
				addCommand(playCommand);
				addCommand(menuCommand);
				addCommand(exitCommand);
				showMenu();
			}
			else
			{
				state = stateSplash;
				needsRepaint = true;
				Display.getDisplay(super.midlet).setCurrent(this);
			}
		}
	    else if(command.equals(okCommand)
	    || (displayable == scoreList && command.equals(List.SELECT_COMMAND)))
	    {
	        if(state == stateMenu)
	        {
	            int selected = scoreList.getSelectedIndex();
	            // Map the list index to a menu entry, skipping entries that were not appended
                if((scores == null || data.getOpponentCount() == 0) && selected >= 1)
                {
                    // Without a score table or opponents the ranking entry is never appended, so list index 1
                    // is the about entry and is shifted up past the ranking slot.
                    selected++;
                }
	            // These two steps push the index past menu values 2 and 3, which no entry uses;
	            // with the ranking present, list index 2 becomes 3 and then 4, the about entry.
	            if(selected >= 2)
	            {
	                selected++;
	            }
	            if(selected >= 3)
	            {
	                selected++;
	            }		            
	            if(selected == 0)
	            {
	                // Info form showing the text given to setBody.
	                currentForm = new Form(super.midlet.getString(1));
	                currentForm.addCommand(backCommand);
	                currentForm.append(body);
	                currentForm.setCommandListener(this);
	                state = stateForm;
	                Display.getDisplay(super.midlet).setCurrent(currentForm);
	            }
	            else if(selected == 1)
	            {
	                returnToMain();
	            }
	                
	            else if(selected == 4)
	            {
	                currentForm = new Form(super.midlet.getString(13));
	                currentForm.addCommand(backCommand);
	                currentForm.append(data.getAboutText());
	                currentForm.setCommandListener(this);
	                state = stateForm;
	                Display.getDisplay(super.midlet).setCurrent(currentForm);
	            }
	            
	            // After the shifts selected is 0, 1 or at least 4, so this hides the list for each
	            // entry once its screen is up.
	            if (selected != 2 && selected != 3)
	            {
	                hideMenu();
	            }
	            
	        }
	        else if(state == stateNameEntry)
	        {
	            /** Name entered */
	            scores.addScore(0, nameField.getString(), editIndex);
	            // The name has already been stored at editIndex in table 0; the form and field are
	            // torn down before the ranking is shown.
	            nameField.setString("");
	            currentForm.setCommandListener(null);
	            currentForm.removeCommand(okCommand);
	            currentForm.delete(0);
	            currentForm = null;
	            nameField = null;
				returnToMain();
	        }
	    }
	    else if(command.equals(exitCommand))
	    {
	        super.midlet.exit();
	    }
	}
	
    /**
     * Show the high score ranking.
     */
	private void returnToMain()
	{
		// Swaps the canvas commands down to back only, so back or a key press in the ranking can
		// restore the full set.
		state = stateRanking;
		needsRepaint = true;
		removeCommand(playCommand);
		removeCommand(menuCommand);
		removeCommand(soundCommand);
		removeCommand(exitCommand);
		addCommand(backCommand);
		Display.getDisplay(super.midlet).setCurrent(this);
	}

	/**
	 * Must run before start: creates the six commands from midlet strings, keeps the config and
	 * builds the HallOfFame score table.
	 */
	public void init(Object data) throws Exception
	{
	    super.init(data);
        try
        {
            // The demo image is optional, so a failed load is not an error.
            demoImage = Image.createImage("/demo.png");
        }
        catch(Exception e)
        {
            demoImage = null;
        }
        playCommand = new Command(super.midlet.getString(11), Command.SCREEN, 2);
        soundCommand = new Command(super.midlet.getString(0), Command.SCREEN, 1);
        menuCommand = new Command(super.midlet.getString(12), Command.SCREEN, 3);
        exitCommand = new Command(super.midlet.getString(3), Command.EXIT, 4); 
        okCommand = new Command(super.midlet.getString(4), Command.OK, 1); 
        backCommand = new Command(super.midlet.getString(5), Command.BACK, 2); 
        addCommand(playCommand);
        addCommand(menuCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        this.data = (GameConfig)data;
	    try
		{
	        // If construction throws, scores stays null, and getScore, qualifies, onStart and
	        // showMenu check for that.
	        scores = new ScoreTable("HallOfFame",
    				this.data.getDefaultName(), this.data.getBonus(), 1, this.data.getOpponentCount(), this.data.isMusicEnabled());
		}
		catch(Exception e)
		{
			scores = null;
		}
	}

	/**
	 * Reloads the images that stop released, shows the sound command only when sound is enabled,
	 * and resets to a freshly painted splash before starting the base canvas.
	 */
	public void start()
	{        
	    try
	    {
            titleImage = data.getTitleImage();
            headerImage = data.getHighScoreHeaderImage();            
            tileImage = data.getBackgroundImage();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        if(soundEnabled)
        {
            addCommand(soundCommand);
        }
        else
        {
            removeCommand(soundCommand);
        }
	    finished = false;
        state = stateSplash;
        needsRepaint = true;
	    super.start();
	}

	/**
	 * With a demo image, frameCounter runs from 1 to 50 and then resets; a repaint is requested at
	 * 25 and at 50, so paintTitle shows the demo for half of each cycle. Each update sleeps 10 ms,
	 * and all exceptions, including any from finish, are swallowed.
	 */
	public void onUpdate(int objectTimer, int trackTimer)
	{
	    try
	    {
            if(exitRequested)
            {
                finish();
            }
            if(demoImage != null)
            {
                int frames = 50;
                frameCounter++;
                if(frameCounter == frames/2)
                {
                    needsRepaint = true;
                }
                else if(frameCounter == frames)
                {
                    frameCounter = 0;
                    needsRepaint = true;
                }
            }
            Thread.sleep(10);
        }
	    catch(Exception e)
	    {
	    }
	}

	/**
	 * Clears to white only when a repaint is pending; in the form, menu and name-entry states
	 * nothing more is drawn and the flag stays set.
	 */
	public void renderGame(Graphics g)
	{
        if(needsRepaint)
        {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        switch(state)
        {
            case stateSplash:
                if(needsRepaint)
                {
                    needsRepaint = false;
                    paintTitle(g);
                }                
                break;
            case stateRanking:
                if(needsRepaint)
                {
                    needsRepaint = false;                    
                    paintRanking(g);
                }                
                break;
        }
	}

	/** Paint title screen */
	private void paintTitle(Graphics g)
	{
	    if(titleImage == null)
	    {
	        return;
	    }
        // Centres a track-sized rectangle on the canvas; with a canvas 176 wide, a track 128 wide
        // and a title 100 wide, rectx is 24 and imagex is 24 + 14 = 38.
        int rectx = (getWidth()-data.getTrackWidth()) / 2;
        int recty = (getHeight()-data.getTrackHeight()) / 2;
        int imagex = rectx + (data.getTrackWidth() - titleImage.getWidth()) / 2;
        int imagey = recty + (data.getTrackHeight() - titleImage.getHeight()) / 2;
	    g.drawImage(titleImage, imagex, imagey, Graphics.TOP|Graphics.LEFT);
	    if(demoImage != null && frameCounter < 25)
	    {
	        // The demo is drawn clipped to the track rectangle, with its bottom-left corner
	        // anchored at (2, track height) in canvas coordinates.
	        g.setClip(rectx, recty, data.getTrackWidth(), data.getTrackHeight());
	        g.drawImage(demoImage, 2, data.getTrackHeight(), Graphics.LEFT | Graphics.BOTTOM);
	    }
	}
	
	/** Display high score */
	private void paintRanking(Graphics g)
	{
        // Nothing is drawn without a header image.
        if(headerImage == null)
        {
            return;
        }
        int rectx = (getWidth()-data.getTrackWidth()) / 2;
        int recty = (getHeight()-data.getTrackHeight()) / 2;
        int headerx = rectx + (data.getTrackWidth()-headerImage.getWidth())/2;
        g.drawImage(headerImage, headerx, recty + 0, Graphics.TOP|Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if(tileImage != null)
        {
            // Tiles the area below the header, down to the bottom of the track rectangle, in rows
            // and columns of the tile size.
            for(int i = recty + headerImage.getHeight(); i < recty + data.getTrackHeight(); 
                    i+= tileImage.getHeight())
            {
                for(int j = rectx + 0; j < rectx + data.getTrackWidth(); 
                        j+= tileImage.getWidth())
                {
                    g.drawImage(tileImage, j, i, Graphics.TOP|Graphics.LEFT);
                }
            }
        }
        // The config's initial score value is used as the text colour: low byte red, next byte
        // green, third byte blue, so 0x0000FF gives pure red.
        int bgcolor = data.getInitialScore();
        g.setColor(bgcolor & 255, (bgcolor >> 8) & 255, (bgcolor >> 16) & 255);
        int recordNumber = 0;
        int x = rectx + 0;
        // Centres the rows in the space below the header; with track height 160, header 40, font
        // height 12 and 5 rows, y = recty + 40 + (160 - 40 - 60) / 2 = recty + 70.
        int y = recty + headerImage.getHeight() + 
            (data.getTrackHeight()-headerImage.getHeight() - g.getFont().getHeight() * scores.size())/2;
        for(int i = 0; i < scores.size(); i++)
        {
            String name = "";
            int score = 0;
            try
            {
                // If a read throws, that row is drawn with an empty name and a score of 0.
                name = scores.nameAt(recordNumber, i);
                score = scores.scoreAt(recordNumber, i);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            g.drawString(name, x + 5, y, Graphics.TOP|Graphics.LEFT);
            // The score is right-aligned 5 px inside the track's right edge, so setFormatter must
            // have been called before the ranking is painted.
            g.drawString(formatter.format(score), x + data.getTrackWidth() - 5, y, Graphics.TOP|Graphics.RIGHT);
            y += g.getFont().getHeight();
        }
    }

	/** Key pressed */
	public void onKeyPressed(int keyCode, int keyMask)
	{
		// Only the splash and ranking states react to keys; the splash takes any key as a request
		// to leave.
		if(state == stateSplash)
		{
            exitRequested = true;
		}
		else if(state == stateRanking)
		{
			removeCommand(backCommand);
            if(soundEnabled)
            {
                addCommand(soundCommand);
            }
            else
            {
                removeCommand(soundCommand);
            }
			addCommand(playCommand);
			addCommand(menuCommand);
			addCommand(exitCommand);
			showMenu();
		}
	}

	/** Load high scores */
	public void onStart()
	{		
        try
		{
            // Loads the stored scores only when the table was created; a load failure is printed
            // and ignored.
            if(scores != null)
            {
                scores.load();
            }
		}
		catch(Exception e)
		{
        	e.printStackTrace();
		}
	}

	public void showNotify()
	{
	    super.showNotify();
	    // Forces a full redraw whenever the canvas is shown again after a form or list.
	    needsRepaint = true;
	}
	
	public void pause()
	{
	    super.pause();
	}
	
	public void resume()
	{
	    // Requests a full redraw before the base canvas resumes.
	    needsRepaint = true;
	    super.resume();
    }	
	
	public void stop()
	{
	    super.stop();
		// Releases the images after stopping; start fetches them again from the config.
		titleImage = null;
		headerImage = null;		
		tileImage = null;
	}
	/** Return true if current score qualifies for hall of fame */
    public boolean qualifies(int score, int position)
    {
        // Without a score table no score qualifies.
        if(scores != null)
        {
            return scores.qualifies(score, position);
        }
        else
        {
            return false;
        }
    }
    /** Start name entry sequence */
    public void startNameEntry(int score, int position)
    {
        /** Save edited position */
        editIndex = position;
        /** Set state */        
        state = stateNameEntry;

        /** Create user name editor */
        nameField = new TextField(super.midlet.getString(8), 
        		"", data.getLapCount(), 0);
        // The config's lap count is the name length limit, both in the constructor and here.
        nameField.setMaxSize(data.getLapCount());

        // The form carries only OK, which commandAction handles in the name-entry state by storing
        // the name and showing the ranking.
        currentForm = new Form(super.midlet.getString(7));
        currentForm.addCommand(okCommand);
        currentForm.setCommandListener(this);
        currentForm.append(nameField);	
        Display.getDisplay(super.midlet).setCurrent(currentForm);
    }
    /**
     * Polled by the caller; true from finish until the next start.
     */
    public boolean isFinished()
    {
        return finished;
    }
}
