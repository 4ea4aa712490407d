package com.nokia.mid.appl.stra;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Implementation of the main menu screen.
 * 
 * Displays the title and provides a simple menu which allows the player to 
 * pick different options which will have the concrete game play to adjust 
 * itself accordingly.
 */
public class MenuMode 
	extends Canvas
	implements CommandListener 
{
  	public static final int ALERT_TIMEOUT = 1500;
    
  	public static final int NO            = 0;

  	public static final int NEW_GAME      = 1;
  	public static final int CONTINUE_GAME = 2;
    
  	/**
  	 * Singleton, created lazily by getInstance and dropped by destroyMode.
  	 */
  	private static MenuMode sm_instance            = null;

  	private Command m_newGame;  
  	private Command m_continueGame;  
  	private Command m_instructions;
  	private Command m_exit;
  	private Command m_back;
  	private Command m_highScores;
    
  	private boolean m_canContinueGame  = false;

  	private List          m_commandList;
  	private Vector        m_commands;

  	private HallOfFame    m_hallOfFame;

  	private boolean       m_forceDraw  = true;
    
  	private Image         m_titleImage;

  	private Form          m_form;

  	private int           m_lastScore;
  	private int           m_lastListIndex;
    
  	private boolean       m_endGame = false;
    
  	private int           m_playGame;
  	private Displayable   m_previousDisplayable;
  	private long          m_splashStartTime = 0;
  	private int           m_splash = 0;

  	private GameMIDlet    m_midlet;
    
  	public void setMIDlet( GameMIDlet midlet ) {
    	m_midlet = midlet;
  	}
    
  	// Constructor and Create
  	// --------------------------------------------------
  	private MenuMode() { 
  	}

  	/**
  	 * Get the (singleton) instance of the MenuMode.
  	 */
  	public static MenuMode getInstance() {
    	// An exception in init is swallowed, and the partly built instance is still kept and
    	// returned.
    	if(sm_instance == null) {
      		try {
        		sm_instance = new MenuMode();
        		sm_instance.init();
      		}
      		catch( Exception ignored ) {
      		}
    	}
    
    	return sm_instance;
  	}

  	/**
   	 * Destroys the menu instance, any allocated resources are freed.
   	 */
  	public static void destroyMode() {
    	// The next getInstance builds a new instance, so the splash shows again.
    	sm_instance = null;
  	}
    
  	/**
   	 * Initialization of the Menu, creates the menu.
   	 */
  	public void init() {
    	// An IMPLICIT list fires SELECT_COMMAND on selection, and commandAction maps the selected
    	// row index into m_commands.
    	m_commandList  = new List( Local.getText( Local.QTJ_STRA_BR_APP_NAME ), List.IMPLICIT );
    	
    	m_commandList.setCommandListener( this );
    	this.setCommandListener( this );

      	m_commands = new Vector();
    
      	m_back          = new Command( Local.getText( Local.QTJ_GAME_BACK ), Command.BACK, 2 );
      	m_continueGame  = new Command( Local.getText( Local.QTJ_GAME_CONTINUE ), Command.SCREEN, 1 );
      	m_newGame       = new Command( Local.getText( Local.QTJ_GAME_NEW_GAME ), Command.SCREEN, 2 );
      	m_highScores    = new Command( Local.getText( Local.QTJ_GAME_HIGH_SCORES ), Command.SCREEN, 4 );
      	m_instructions  = new Command( Local.getText( Local.QTJ_GAME_INSTR ), Command.SCREEN, 5 );
      	m_exit          = new Command( Local.getText( Local.QTJ_GAME_EXIT), Command.EXIT, 8 );
    
      	// game options
      	addCommandNokia( m_newGame );
      	addCommandNokia( m_instructions );
      	addCommandNokia( m_highScores );
      	addCommandNokia( m_exit );
      	    

      	// instructions
      	m_form = new Form( "" );
      	m_form.addCommand(m_back);
      	m_form.setCommandListener( this );

      	m_splash = 0;
  	}
    
  	/**
   	 * Output the title item.
   	 * 
   	 * @param g  Reference to graphics context field.         
   	 */
	public void paint( Graphics g ) {
    	if ( m_splash == 0 ) {
      		drawSplash( g );
    	}
  	}
    
  	/**
   	 * Update the command state for parent view.         
   	 */
  	void updateCommandState()
  	{
  		// Removed first so that clearing m_canContinueGame also takes the row away.
  		removeCommandNokia(m_continueGame);
  		
    	if ( m_canContinueGame ) {
      		addCommandNokia( m_continueGame );
    	}
  	}
    
  	/**
   	 * Sets if the continue game option can be selected.
   	 * 
   	 * @param canContinue true if continue game should be an enabled command.         
   	 */
	public void setCanContinueGame( boolean canContinue ) {
    	m_canContinueGame = canContinue;
  	}

  	/**
   	 * Get if the continue game option can be selected.
   	 */
  	public boolean getCanContinueGame() {
    	return m_canContinueGame;
  	}

    /**
     *  add command to the menu (TM style)
     */     
  	public void addCommandNokia( Command cmd ) {
    	// Exit is attached to the list as a real command and is never a row. Other commands become
    	// rows, kept in m_commands in ascending priority, with ties placed after existing ones and
    	// duplicates ignored. Example: adding New Game (2), Instructions (5) and High Scores (4)
    	// gives [New Game, High Scores, Instructions]. Continue (1) later goes first.
    	if ( cmd == m_exit) {
      		m_commandList.addCommand(m_exit);
    	}
    	else {
      		if ( !m_commands.contains( cmd ) ) {
        		int insertPos = -1;
        
        		// insert it to pos according to priority
        		for ( int i = 0; i < m_commands.size(); ++i ) {
          			if ( ((Command)m_commands.elementAt( i ) ).getPriority() > cmd.getPriority()) {
            			insertPos = i;
            			break;
          		}
        	}
                
        	if( insertPos == -1 ) {
          		m_commands.addElement( cmd );
        	}
        	else {
          		m_commands.insertElementAt( cmd, insertPos );
        	}
        }
      }
    }
    
    /**
     *  remove command to the menu (TM style)
     */         
  public void removeCommandNokia( Command cmd ) {
    	if(cmd == m_exit) {
      		m_commandList.removeCommand( m_exit );
    	}
    	else {
      		m_commands.removeElement( cmd );
    	}
  	}
    
    /**
     * Handles new game request.
     */
  	private void startGame() {
    	m_playGame = NEW_GAME;
  	}

    /**
     * Handles continue game request.
     */
  	private void continueGame() {
    	m_playGame = CONTINUE_GAME;
  	}
    

  	/**
  	 * One form is shared by the instructions and the high scores, so it is emptied before each
  	 * use.
  	 */
  	private void cleanForm() {
    	while ( m_form.size() > 0 ) {
      		m_form.delete( 0 );
    	}
  	}
    
    /**
     * Handle key event.
     * @param keyCode key code of the pressed key.
     */
  	protected void keyPressed( int keyCode ) {
      	if ( m_splash == 0 ) {
        	m_splash = 1;
        	Sounds.stopTitle();
      	}
    }
    
    /** 
     * Handle command event.
     * 
     * @param command     command that activated the event
     * @param displayable Displayable on which the command was activated.
     */
  	public synchronized void commandAction( Command command, Displayable displayable ) {
    	// Row i must be m_commands element i. rebuildCommandList keeps the two in the same order.
    	if ( ( displayable == m_commandList ) && ( command == List.SELECT_COMMAND ) ) {
      		command = (Command) m_commands.elementAt( m_commandList.getSelectedIndex());
    	}
    
    	if ( command == m_exit) {
      		m_midlet.requestExit();
    	}
    	else if( (displayable == m_form) && 
      			(command == m_back) ) {
      		// Handle instruction, high scores.
      		openMenuRequest();
    	}
        
    	else if ( command == m_newGame) {
      		startGame();
    	}
    	else if ( command == m_continueGame) {
      		continueGame();
    	}
    	else if ( command == m_instructions) {
      		cleanForm();
      		m_form.setTitle( Local.getText( Local.QTJ_GAME_INSTR_HDR ) );
          	// The three values fill "%0U", "%1U" and "%2U" in the help text.
          	String s = Local.getText( Local.QHJ_STRA_BR_HELP, new String[] {"6", "4", "8"} );
          	m_form.append( s );
      		Display display = Display.getDisplay( m_midlet );
      		m_previousDisplayable = display.getCurrent();
      		display.setCurrent( m_form );
    	} 
    	else if ( command == m_highScores ) {
      		showHighScoresForm(Display.getDisplay( m_midlet ).getCurrent());
    	} 
  	}

  	private void showHighScoresForm( Displayable previousDisplayable ) {  	    
    	cleanForm();

    	// Header
    	m_form.setTitle( Local.getText( Local.QTJ_GAME_HIGH_SCORES_HDR ) );
    
    	// Get high scores
    	String highScoresList ="";

      	if ( m_hallOfFame != null ) {
      	  
        	int listIndex = 0;
        
        	// Only list 0 is shown. Each stored name is read as a date in DDMMYYYY form and must
        	// be at least eight characters long.
        	for ( int s = 0; s < m_hallOfFame.getListSize(); ++s ) {

        		String format = Local.getText( Local.QTJ_GAME_DATE_FORM );
        		String datetxt = m_hallOfFame.getName( listIndex, s );            
            				
        		String DD = datetxt.substring(0,2);
        		String MM = datetxt.substring(2,4);
        		String YY = datetxt.substring(4,8);
        		
        		String date = new String( format );
        		if( date.indexOf("DD") != -1) {
        			date = Local.replace( date, "DD", DD);
        		}
        		if( date.indexOf("MM") != -1) {
        			date = Local.replace( date, "MM", MM);
        		}
        		// The YYYY placeholder receives all four year characters.
        		if( date.indexOf("YYYY") != -1) {
        			date = Local.replace( date, "YYYY", YY);
        		}
        		
      			highScoresList += date;
      			highScoresList += " - ";
      			highScoresList += StreetRaceGameMode.getInstance().getFormattedScore( m_hallOfFame.getScore( listIndex, s ) );
      			highScoresList += "\n";
        	}
        }
    	
      	m_form.append( highScoresList );
      	
      	m_previousDisplayable = previousDisplayable;
      	Display.getDisplay( m_midlet ).setCurrent( m_form );
  	}
    
  	public void setHallOfFame( HallOfFame hallOfFame) {
    	m_hallOfFame = hallOfFame;
  	}
    
  	/**
  	 * Starts the menu mode.
  	 */
  	public void startMode() 
  	{
  		updateCommandState();
  		
    	// m_splash is 0 while the title shows, 1 after a key press, and 2 once the menu has
    	// opened.
    	if ( m_splash == 0) {
      		try {
        		m_titleImage = Image.createImage( "/title.png" );
        		setFullScreenMode( true );
        		Display.getDisplay( m_midlet ).setCurrent( this );
      		}
      		catch ( Exception ignored) {
      		}

      		Sounds.playTitle();

      		m_splashStartTime = System.currentTimeMillis();
    	}
    	else {
      		openMenuRequest();
    	}
    
    	// Reset so the MIDlet loop does not act again on the previous choice.
    	m_playGame = NO;
  	}
    
    /**
     * Main loop 
     */
  	public void execute() 
  	{
    	try {
      		// The splash ends on a key press or 3000 ms after startMode.
      		if ( m_splash == 1 || ( m_splash == 0 && ( m_splashStartTime + 3000 < System.currentTimeMillis() ) ) ) {
        		m_splash = 2;
        		openMenuRequest();
      		}

      		// Repaints only while this canvas is shown. serviceRepaints makes the paint finish
      		// within this step.
      		if( Display.getDisplay( m_midlet ).getCurrent() == this ) {
        		repaint();
        		serviceRepaints();
      		}

      		// yield thread to improve responsiveness
      		Thread.yield();
    	}
    	catch (Exception e ) {    	  
    	}
  	}

  	private void drawSplash( Graphics graphics ) {
    	if ( m_titleImage == null ) {
      		return;
    	}

    	final int screenWidth  = getWidth();
    	final int screenHeight = getHeight();

    	// the title is laid out in a centered 128x160 area
    	int titleWidth  = 128;
    	int titleHeight = 160;
    	// Example: on a 176x208 screen the title area starts at (24,24), and a 128x128 image is
    	// drawn at (24,40).
    	int titleX = (screenWidth - titleWidth)/2;
    	int titleY = (screenHeight - titleHeight)/2;

    	int imageWidth = m_titleImage.getWidth();
    	int imageHeight = m_titleImage.getHeight();
    	int imageX = titleX + (titleWidth - imageWidth)/2;
    	int imageY = titleY + (titleHeight - imageHeight)/2;
    	graphics.drawImage( m_titleImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
  	}

  	private void rebuildCommandList() {
    	int index = m_commandList.getSelectedIndex();
    
    	while ( m_commandList.size() > 0 ) {
			m_commandList.delete(0);
		}

    	for ( int i = 0; i < m_commands.size(); ++i ) {
      		String label = ((Command)m_commands.elementAt(i)).getLabel();
      		m_commandList.append( label, null );
    	}
    
    	// Restores the row that was selected before the rebuild.
    	if(index != -1) {
      		m_commandList.setSelectedIndex( index, true );
    	}
  	}

  	/**
   	 * Open menu when backkey is pressed.
   	 */
  	public void openMenuRequest() {
    	// Skipping the rebuild while the list is already on screen keeps the current selection.
    	if( Display.getDisplay( m_midlet ).getCurrent() == m_commandList ) {
      		return;
    	}
    
    	// update command states for parent canvas commands
    	updateCommandState();
    	rebuildCommandList();
    	Display.getDisplay( m_midlet ).setCurrent( m_commandList );
  	}
    
  	/**
   	 * Gets the target Midlet's state.
   	 * 
   	 * @return The target Midlet's state.
   	 */
  	public int modeFinished() {
    	return m_playGame;
  	}
    
  	/**
   	 * Method called to end mode.
   	 */
	public void endMode() {
    	Sounds.stopTitle();
  	}
}
