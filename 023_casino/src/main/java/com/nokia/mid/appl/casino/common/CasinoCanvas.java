/*
 * Full-screen canvas that runs a small state machine on the MIDLET_STATE_* constants. START moves
 * straight to LOADING. LOADING draws a splash image until about 22 paints have passed or a key is
 * pressed, then enters MAIN_MENU, where midlet.initController() is called. Each paint first stores
 * its Graphics in BlackjackRenderer.graphics so that the static drawing helpers draw onto it. In
 * GAME_PLAY the canvas draws a HUD from SettingsStore keys 254 and 253 and maps the two soft keys
 * to MenuController states.
 */
package com.nokia.mid.appl.casino.common;

import com.nokia.mid.appl.casino.blackjack.BlackjackRenderer;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CasinoCanvas extends FullCanvas implements CommandListener
{
    /**
     * Static, so every canvas shares it and each constructor overwrites it; setState needs it set
     * before entering MAIN_MENU.
     */
    private static com.nokia.mid.appl.casino.common.CasinoMIDlet midlet;
    int             state          = 0;
    /**
     * Counts paints spent in LOADING; setState(MIDLET_STATE_LOADING) resets it to 0.
     */
    int             frameCounter   = 0;

    public CasinoCanvas( com.nokia.mid.appl.casino.common.CasinoMIDlet midlet)
    {
      super();

      this.midlet = midlet;

      // create main renderer
      new BlackjackRenderer();

      // create proper view sized util
      new com.nokia.mid.appl.casino.common.GameUtil( getWidth(), getHeight() );

      // create 240x320 sized util
      new com.nokia.mid.appl.casino.common.GameUtil(240, 320);

    
      // The first paint promotes START to LOADING.
      setState(MIDLET_STATE_START);
    }
    
    public CasinoCanvas(com.nokia.mid.appl.casino.common.CasinoMIDlet midlet, int state)
    {
      super();

      this.midlet = midlet;


     // create main renderer
     new BlackjackRenderer();

     // create proper view sized util
     new GameUtil( getWidth(), getHeight() );

    
     // If the given state is MAIN_MENU, midlet.initController() runs here, before any paint.
     setState(state);    
    }
        
    public final void paint(Graphics g) {
        try {

            BlackjackRenderer.graphics = g;
           
            // These are separate ifs, not else-ifs, so after START becomes LOADING the LOADING
            // branch below runs in this same paint.
            if (state ==  MIDLET_STATE_START) {
              System.out.println("LOADING ");
              setState(MIDLET_STATE_LOADING);
            }

            if (state == MIDLET_STATE_LOADING) {
              tickLoading();
            }
            
            if (state == MIDLET_STATE_GAME_PLAY) {
              drawHud();
            }
            
        } catch (Exception e) {
            // Any exception, such as a bad card index in drawHud, is only printed, and the frame
            // keeps whatever was drawn before it.
            System.out.println("-- paint error --------------------");
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }
    
    private void drawHud() {
      int prevColor = BlackjackRenderer.graphics.getColor();
      
      BlackjackRenderer.graphics.setColor(0xffffff);
      BlackjackRenderer.graphics.fillRect(0,0,getWidth(), getHeight());
      
      // The previous colour is restored right after the white fill, so drawFrame is called with
      // the caller's colour.
      BlackjackRenderer.graphics.setColor(prevColor);
      
      // draw the current card
      BlackjackRenderer.drawFrame(5, 5, SettingsStore.getValue( (short) 254 ),
      1, 0);
     
      BlackjackRenderer.resetClip();
      
      // draw the card name
      BlackjackRenderer.graphics.setFont(Font.getFont(
       Font.FACE_SYSTEM,
       Font.STYLE_PLAIN,
       Font.SIZE_LARGE));
 
       BlackjackRenderer.graphics.setColor(0,0,0x000000);
       
      // Key 254 holds a card index plus 7 (startNewGame stores the selected index + 7), so value 7
      // reads cardNames[0]. A value below 7 or past the array throws, which paint catches.
      String cardName = com.nokia.mid.appl.casino.common.UiStrings.cardNames[SettingsStore.getValue( (short) 254 ) - 7];
      BlackjackRenderer.graphics.drawString(cardName, 40, 14, Graphics.TOP | Graphics.LEFT); 
       
      String next_card_credits;
      int next_card_price = SettingsStore.getValue( (short) 253 );
      
      // large amounts are shown in thousands
     if (next_card_price >= 100000) {
        // Integer division truncates, so 123456 shows as "123k", while 99999 stays "99999".
        next_card_credits = (next_card_price /  1000) +  "k";
     }
      else next_card_credits = next_card_price + "";
      
     String   next_card_str = 
     com.nokia.mid.appl.casino.Messages.get(14, new String[] { next_card_credits }) ;
      
      BlackjackRenderer.graphics.drawString(next_card_str, 5, 40, Graphics.TOP | Graphics.LEFT);

      
      BlackjackRenderer.graphics.setFont(Font.getFont(
       Font.FACE_SYSTEM,
       Font.STYLE_PLAIN,
       Font.SIZE_LARGE));
       
      // Message ids 162 and 161 are the same labels MenuController gives its Continue and Back
      // commands; they are drawn here as on-screen soft key captions.
      BlackjackRenderer.graphics.drawString(com.nokia.mid.appl.casino.Messages.get(162), getWidth()/2 - 3, getHeight() - 14 - 10, Graphics.TOP | Graphics.HCENTER);

    
      BlackjackRenderer.graphics.setFont(Font.getFont(
      Font.FACE_SYSTEM,
      Font.STYLE_PLAIN,
      Font.SIZE_MEDIUM));
      
      BlackjackRenderer.graphics.drawString(com.nokia.mid.appl.casino.Messages.get(161), getWidth(), getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
      
    }
    
    
    private void tickLoading() {
      // The post-increment compares the old value. After a reset to 0, calls with old values 0 to
      // 20 stay in LOADING, and the 22nd call (old value 21) switches. The image below is still
      // drawn on that call.
      if (  frameCounter++ > 20 )  {     
        setState(MIDLET_STATE_MAIN_MENU);
      }
      BlackjackRenderer.resetClip();
      
      BlackjackRenderer.drawImage( 0, 0, 40, 0);
    }
    
    /**
     * No commands are handled here; input arrives through keyPressed.
     */
    public final void commandAction(Command c, Displayable s){
    }
    
    private void setState(int p_state) {
      // Side effects run before state is assigned: LOADING restarts the frame count, and MAIN_MENU
      // starts the menu controller.
      if ( p_state == MIDLET_STATE_LOADING )
        frameCounter = 0;
      else
      if ( p_state == MIDLET_STATE_MAIN_MENU )
        midlet.initController();

      
      state = p_state;
      
    }
    
    public final void keyPressed(int i)
    {
      // Any key ends loading early.
      if (state == MIDLET_STATE_LOADING) {
        setState(MIDLET_STATE_MAIN_MENU);
        return;
      }
      
      if (state == MIDLET_STATE_GAME_PLAY) {
        // Other keys are ignored, and so are all keys in START and MAIN_MENU.
        switch (i) {
          case KEY_CODE_BACK:
          com.nokia.mid.appl.casino.common.CasinoMIDlet.controller.setState(com.nokia.mid.appl.casino.common.MenuController.MAINMENU_STATE);
          break;
          case KEY_CODE_NEXT:
          com.nokia.mid.appl.casino.common.CasinoMIDlet.controller.setState(com.nokia.mid.appl.casino.common.MenuController.SETTINGS_STATE);
          break;
        }
      }

    }

    public static final int MIDLET_STATE_LOADING = 1;    
    public static final int MIDLET_STATE_START = 0;
    public static final int MIDLET_STATE_GAME_PLAY = 3;
    public static final int MIDLET_STATE_MAIN_MENU = 2;
    public static final int KEY_CODE_BACK = -7; // leftSoftKey
    public static final int KEY_CODE_NEXT = -5; // rightSoftKey
    
}
