/*
 * Runs the video poker screen as a state machine held in the static state field. paint draws the
 * sliding menu, the GameState screen or a resume prompt according to that state, and keyReleased
 * sends keys to the menu logic or to the GameState. drawMenu moves the menu by easing menuOffset
 * over several frames and changes state itself when a slide ends. The sound flag and cash are kept
 * in this SettingsStore instance, and saveState also writes the credits to slot 253 of the common
 * SettingsStore. Hiding the canvas switches to the resume prompt, and the next key goes straight
 * back to play.
 */
package com.nokia.mid.appl.casino.videopoker;

import com.nokia.mid.appl.casino.common.CasinoMIDlet;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public class VideoPokerCanvas extends FullCanvas implements CommandListener {

    // menu and game states
    private static final int kStateMenu2 = 1;
    private static final int kStateGame = 2;
    private static final int kStateChangeToPlaying = 3;
    private static final int kStateChangeToMenu = 4;
    private static final int kStateWaitingForAnyKeyAfterIntro = 6;
    private static final int kStateQuitting = 7;

    /**
     * Starting in kStateChangeToPlaying means the first frames slide the menu away and enter the
     * game without stopping on the menu.
     */
    private static int state = kStateChangeToPlaying;
    private static CardSlots game;
    private static GameState gameScreen;
    public static CasinoMIDlet midlet;
    private static int menuOffset = 208;
    private static Form form;
    public static SettingsStore settings;
    private static int selectedIndex = 0;
    private static String[] menuItems;
    /**
     * While this is non-null it takes every key in the menu state.
     */
    private static ScrollList popup;
    private static int frameCount;
    public static List menuList = null;
    
    public static boolean soundOn;
    public static int cash;
    
    private int pulseStep = 0;
    private boolean pulseUp = true;
    private static final int[] pulseLevels = {0,  25, 50, 75};
    
    public static final byte[] encodedMessage1={(byte)2,(byte)74,(byte)58,(byte)64,(byte)4,(byte)0,(byte)9,(byte)36,(byte)86,(byte)-120,(byte)53,(byte)64,(byte)0};
    public static final byte[] encodedMessage2={(byte)2,(byte)74,(byte)58,(byte)64,(byte)4,(byte)0,(byte)15,(byte)28,(byte)-126,(byte)52,(byte)43,(byte)66,(byte)-44,(byte)47,(byte)67,(byte)52,(byte)0};
    public static final byte[] encodedMessage3={(byte)2,(byte)74,(byte)58,(byte)64,(byte)4,(byte)0,(byte)9,(byte)36,(byte)-126,(byte)116,(byte)45,(byte)64,(byte)0};
    public static final byte[] encodedMessage4={(byte)2,(byte)74,(byte)58,(byte)64,(byte)4,(byte)0,(byte)11,(byte)36,(byte)-125,(byte)-108,(byte)81,(byte)-86,(byte)0,(byte)0};
    public static final byte[] encodedMessage5={(byte)2,(byte)74,(byte)58,(byte)64,(byte)4,(byte)0,(byte)11,(byte)36,(byte)-93,(byte)84,(byte)65,(byte)-86,(byte)0,(byte)0};
    public static final byte[] encodedMessage6={(byte)2,(byte)74,(byte)58,(byte)64,(byte)4,(byte)0,(byte)51,(byte)36,(byte)-93,(byte)84,(byte)65,(byte)-86,(byte)16,(byte)-126,(byte)-115,(byte)81,(byte)6,(byte)-88,(byte)66,(byte)10,(byte)53,(byte)68,(byte)26,(byte)-95,(byte)8,(byte)40,(byte)-43,(byte)16,(byte)106,(byte)-124,(byte)32,(byte)-93,(byte)84,(byte)65,(byte)-86,(byte)0,(byte)0};
    public static final byte[] encodedMessage7={(byte)2,(byte)74,(byte)58,(byte)64,(byte)4,(byte)0,(byte)91,(byte)36,(byte)-126,(byte)116,(byte)81,(byte)90,(byte)16,(byte)-126,(byte)9,(byte)-47,(byte)69,(byte)104,(byte)66,(byte)8,(byte)39,(byte)69,(byte)21,(byte)-95,(byte)8,(byte)32,(byte)-99,(byte)20,(byte)86,(byte)-124,(byte)32,(byte)-126,(byte)116,(byte)81,(byte)90,(byte)16,(byte)-126,(byte)9,(byte)-47,(byte)69,(byte)104,(byte)66,(byte)8,(byte)39,(byte)69,(byte)21,(byte)-95,(byte)8,(byte)32,(byte)-99,(byte)20,(byte)86,(byte)-124,(byte)32,(byte)-126,(byte)116,(byte)81,(byte)90,(byte)0,(byte)0};
    
    
    
    public VideoPokerCanvas(CasinoMIDlet midlet)
    {
        this.midlet = midlet;
        frameCount = 0;
        game = new CardSlots();
        gameScreen = new GameState(this);
        
        
        settings = new SettingsStore(new String[]{"sound","cash"});;
        
        
        // Any nonzero stored sound value counts as on.
        if (settings.getInt("sound") == 0)
            soundOn = false;
        else
            soundOn = true;
        
        // The next assignment replaces this value with the one in the common store's slot 253, so
        // that slot decides whether the menu offers "Resume game".
        cash = settings.getInt("cash");
        
        
        
        // 253 is the shared store slot holding the cash
        cash = com.nokia.mid.appl.casino.common.SettingsStore.getSetting((short) 253);
        
        // buildMenu2 reads cash, so it has to run after cash is loaded.
        buildMenu2();
        CardRenderer pr = new CardRenderer();
        state=kStateChangeToPlaying;
    }
  
    public void saveState()
    {
        // When GameState.state is 3, the current bet count is taken off the credits before they
        // are stored.
        if (GameState.state == 3)
        {
            com.nokia.mid.appl.casino.common.SettingsStore.putSetting((short) 253, gameScreen.getCredits() - GameState.bet.getBetCount());
        }
        else
        {
            com.nokia.mid.appl.casino.common.SettingsStore.putSetting((short) 253, gameScreen.getCredits());
        }
        // The putSetting calls above take effect in storage only through this save.
        com.nokia.mid.appl.casino.common.SettingsStore.save();
    }
    
    // render loop
    public void paint(Graphics g)
    {
        // Any exception in a frame is caught and dropped, so paint never throws and the rest of
        // that frame is not drawn.
        try {
        
        // Sets the display backlight to full level on every frame.
        DeviceControl.setLights(0,100);
        {
            frameCount++;
            CardRenderer.setGraphics(g);
            // All three menu states draw through drawMenu, which also advances the slides.
            if((state == kStateMenu2) || (state == kStateChangeToPlaying) || (state == kStateChangeToMenu)){
                drawMenu();
                if (popup != null)
                    popup.paint();
            }
            
            else if (state == kStateGame)
            {
                gameScreen.update();
                gameScreen.render();
            }
            
            else if (state == kStateWaitingForAnyKeyAfterIntro) {
                 g.setClip(0,0,getWidth(),getHeight());
                 Font tf=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
                 g.setColor(0, 0, 0);
                 g.setClip(0,0,this.getWidth(),this.getHeight());
                 g.fillRect(0,0,this.getWidth(),this.getHeight());
                 g.setFont(tf);
                 g.setColor(255,255,255);
                 // The three lines sit 11 pixels apart and are centred on the screen's middle row.
                 g.drawString("PRESS",this.getWidth()/2,this.getHeight()/2-11,Graphics.TOP | Graphics.HCENTER);
                 g.drawString("ANY KEY",this.getWidth()/2,this.getHeight()/2,Graphics.TOP | Graphics.HCENTER);
                 g.drawString("TO RESUME",this.getWidth()/2,this.getHeight()/2+11,Graphics.TOP | Graphics.HCENTER);
             }
        }
        } catch(Exception e) {}
    }
    
    // ----------
    // Actual Rendering methods
    // ----------

    public void drawMenu(){
        
        System.out.println("menu() ");
        
        CardRenderer.drawImageAt(0,menuOffset,0);
        System.out.println("?????" );
        // The overlay shows for 4 frames out of every 8, which makes it blink.
        if(((frameCount%8) < 4)){
            CardRenderer.drawImageAt(11,menuOffset+3,10);
        }
        if((cash!=0)&& (state!=kStateChangeToPlaying)){
        } 
        
        if(state==kStateMenu2){
            int yPos = 53;
            int iMenuSpacing = 16;
            
            // Each frame halves the distance to 200. After a slide in from kStateChangeToMenu the
            // offset stops at 199, because (200 - 199)/2 is 0.
            int delta = (200 - menuOffset)/2;
            menuOffset +=delta;
            
            // The highlight frame uses the same 16-pixel row pitch as the text and sits 2 pixels
            // above the selected row.
            CardRenderer.drawCellFrame(13,yPos -2 + selectedIndex*iMenuSpacing,18,0,0);
            CardRenderer.getGraphics().setColor(0,0,0);
            for (int i = 0; i < menuItems.length; i++) {
                if  (i == selectedIndex) {
                    
                    // The colour is called for once per menu frame, so the pulse speed follows the
                    // repaint rate.
                    int color = nextPulseColor();
                    
                    CardRenderer.getGraphics().setColor(color,color,color);
                    CardRenderer.drawTextPlain(menuItems[i],32,yPos);
                    CardRenderer.getGraphics().setColor(0,0,0);
                } else {
                    CardRenderer.drawTextPlain(menuItems[i],32,yPos);
                }
                yPos+=iMenuSpacing;
            }
            
            CardRenderer.drawTextPlain("Select",1,309);
            
        }else if(state == kStateChangeToPlaying ){
            System.out.println("kStateChangeToPlaying");
            // Integer division truncates toward zero. Starting from 208 the offset goes 104, 52,
            // 26, 13, 6, 3, 1, 0, and at 0 the test (-1 - 0)/2 gives 0, so play starts after 8
            // frames.
            int delta = (-1 - menuOffset)/2;
            menuOffset +=delta;
            if((-1 - menuOffset)/2 ==0){
                menuOffset=0;
                
                state = kStateGame;
            }
        }else if(state == kStateChangeToMenu ){
            
            int delta = (200 - menuOffset)/2;
            menuOffset +=delta;
            // Starting from 0 the offset goes 100, 150, 175, 187, 193, 196, 198, 199, and at 199
            // the half-distance is 0, so the state switches to kStateMenu2.
            if((200 - menuOffset)/2==0){
                state=kStateMenu2;
            }
            
        }
    }
    
    public void setState(int newState) {
        
        // Setting the current state again does nothing, so saveState and stopGame run only on the
        // change into quitting.
        if (state == newState) {
            return;
        }
        // The credits are stored before the midlet stops the game.
        if (newState == kStateQuitting) {
            saveState();
            midlet.stopGame();
        }
        state = newState;
        
    }
    
    /**
     * The state is not changed here. The midlet's initGameManager decides what happens next.
     */
    static public void returnToMenu2() {
        System.out.println("returnToMenu()");
        selectedIndex = 0;
        // The live credits are written under "cash" in this instance's store, not to slot 253.
        cash = GameState.bet.credits;
        settings.setInt("cash",cash);
        settings.save();
        
        midlet.initGameManager();
    }
    
    private static void buildMenu2() {
        System.out.println("buildMenu()");
        // game hasn't been started, no cash
        if (cash != 0) {
            // "Resume game" is listed only when cash is nonzero, which moves the sound entry from
            // index 2 to index 3.
            menuItems = new String[]{"New game","Resume game","Instructions","Sound on","About","Quit"};
            if (soundOn)
                menuItems[3]="Sound on";
            else
                menuItems[3]="Sound off";
        } else {
            menuItems = new String[]{"New game","Instructions","Sound on","About","Quit"};
            if (soundOn)
                menuItems[2]="Sound on";
            else
                menuItems[2]="Sound off";
        }
    }
    
    
    public void keyReleased(int keyCode) {
        
        if (state == kStateMenu2) {
            // A key while the popup is open only scrolls it. The popup closes once scrollDown
            // returns false, and that key does nothing else.
            if (popup != null) {
                if (!popup.scrollDown())
                    popup = null;
                return ;
            }
            
            // The selection wraps at both ends. With 5 items, down from 4 goes to 0 and up from 0
            // goes to 4.
            if(keyCode == KEY_DOWN_ARROW){
                selectedIndex++;
                if(selectedIndex >= (menuItems.length)){
                    selectedIndex = 0;
                }
            } else if(keyCode == KEY_UP_ARROW){
                selectedIndex--;
                if(selectedIndex <= -1){
                    selectedIndex = menuItems.length-1;
                }
            }
            
            // Entries are matched by their label text, so both sound labels have to be checked,
            // and any renamed label also has to change here and in buildMenu2.
            if(keyCode == KEY_SOFTKEY1 || keyCode == KEY_SOFTKEY3){
                
                if ((menuItems[selectedIndex].compareTo("Sound on")==0) || (menuItems[selectedIndex].compareTo("Sound off")==0) ) {
                    soundOn = !soundOn;
                    if( soundOn )
                        settings.setInt("sound",1);
                    else
                        settings.setInt("sound",0);
                    
                    settings.save();
                    if (soundOn)
                        menuItems[selectedIndex]="Sound on";
                    else
                        menuItems[selectedIndex]="Sound off";
                }else
                    
                    if(menuItems[selectedIndex].compareTo("New game")==0)
                    {
                        // A fresh GameState replaces the previous one before the slide into play.
                        gameScreen = new GameState(this);
                        state = kStateChangeToPlaying;
                    }
                    else
                        if (menuItems[selectedIndex].compareTo("Resume game")==0)
                        {
                            // Resuming copies the saved cash back into the bet credits.
                            GameState.bet.credits = cash;
                            state = kStateChangeToPlaying;
                        }
                        else if (menuItems[selectedIndex].compareTo("Quit") == 0) {
                            midlet.quit();
                        }
                        
                        else if (menuItems[selectedIndex].compareTo("Instructions") == 0) {
                        }
                    
            }
            
        }
        else if (state == kStateGame) {
            // During play every key goes to the GameState.
            gameScreen.handleKey(keyCode);
            
        }
        else if (state == kStateWaitingForAnyKeyAfterIntro) {
            // Play resumes with no slide, and menuOffset is left as it was.
            state = kStateGame;
        }
        
    }
    
    private int nextPulseColor() {
        
        // The level moves up and down between the ends and repeats each end once. From the start
        // the values are 25, 50, 75, 75, 50, 25, 0, 0, 25 and so on.
        if (pulseUp) {
            pulseStep++;
            if (pulseStep >= pulseLevels.length) {
                pulseStep = pulseLevels.length -1;
                pulseUp = false;
            }
        } else {
            pulseStep--;
            if (pulseStep < 0) {
                pulseStep = 0;
                pulseUp = true;
            }
        }
        return pulseLevels[pulseStep];
    }
    
    
    
    /**
     * Showing the canvas keeps the state it was in: the slide into play that the constructor set,
     * or the resume prompt that hideNotify set.
     */
    protected void showNotify() {
        System.out.println("showNotify");
    }
    
    protected void hideNotify (){
        // Hiding the canvas for any reason, even in the menu, sets the resume prompt.
        state = kStateWaitingForAnyKeyAfterIntro;
    }
    
    public void commandAction(Command command, Displayable displayable) {
        System.out.println("commandAction");
        // Any command puts this canvas back on display and returns to the menu.
        CasinoMIDlet.setDisplay(this);
        state = kStateMenu2;
        form = null;
    }
    
    
}
