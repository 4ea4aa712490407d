/*
 * Full-screen canvas base that turns raw key codes into a 20-slot key table and then into
 * GameCanvas action bits. It also supplies shared helpers for timing, random numbers, image
 * loading, outlined text, text-box commands and vibration. keyPressed and keyReleased feed
 * setKeyState; buildKeyMask reads the table, and newKeysMask compares the result with the previous
 * call's mask. initialize must run before randomNonNegative or vibrate, because it creates the
 * generator and fetches the Display.
 */
package com.nokia.mid.appl.rally3d;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

abstract class GameCanvasBase extends GameCanvas implements CommandListener
{
    TheMidlet midlet;

    Display display;
    Font font;
    int fontHeight;
    Font smallFont;
    int smallFontHeight;

    int screenWidth;
    int screenHeight;
    /**
     * Static and shared by all instances; null until initialize runs.
     */
    private static Random rng;

    long timerStart;
    long timerNow;
    // key indices: 0-9 digit keys, 12/13 soft keys, 14 left, 15 right, 16 up, 17 down, 18 fire
    boolean[] keys = new boolean[ 20 ];
    /**
     * Mask from the previous saveKeyMask or newKeysMask call, used to spot new presses.
     */
    private int lastKeyMask;

    long frameStart;
    long timerPeriod;
    int tickCount;

    TextBox textBox;
    Command okCommand;
    Command cancelCommand;
    /**
     * Set to 1 by the OK command and to -1 by cancel; other commands leave it unchanged.
     */
    int commandResult;

    /**
     * Flags for drawText that may be combined with |.
     */
    static final int DRAW_SHADOW = 0x01;
    static final int DRAW_OUTLINE = 0x02;
    static final int FONT_CENTER = 0x04;
    static final int FONT_RIGHT = 0x08;

    public GameCanvasBase( TheMidlet midlet )
    {
        // false keeps key events flowing to keyPressed and keyReleased instead of suppressing
        // them.
        super( false );
        this.setFullScreenMode( true );
        this.midlet = midlet;
    }

    void initialize()
    {
        screenWidth = getWidth();
        screenHeight = getHeight();
        rng = new Random();
        resetTimer( 10 );
        display = Display.getDisplay( midlet );
    }

    static void sleepMillis( int millis )
    {
        try
        {
            Thread.sleep( millis );
        }
        catch( InterruptedException exception )
        {
        }
    }

    static long nowMillis()
    {
        return System.currentTimeMillis();
    }

    final int buildKeyMask()
    {
        int mask = 0;

        // Digit keys act as a pad, and the corner digits set two directions each: 1 gives UP and
        // LEFT, 9 gives RIGHT and DOWN.
        if( keys[ 1 ] || keys[ 2 ] || keys[ 3 ] || keys[ 16 ] )
        {
            mask = UP_PRESSED;
        }
        if( keys[ 1 ] || keys[ 4 ] || keys[ 7 ] || keys[ 14 ] )
        {
            mask |= LEFT_PRESSED;
        }
        if( keys[ 3 ] || keys[ 6 ] || keys[ 9 ] || keys[ 15 ] )
        {
            mask |= RIGHT_PRESSED;
        }
        if( keys[ 7 ] || keys[ 8 ] || keys[ 9 ] || keys[ 17 ] )
        {
            mask |= DOWN_PRESSED;
        }
        if( keys[ 5 ] || keys[ 10 ] || keys[ 12 ] || keys[ 18 ] )
        {
            mask |= FIRE_PRESSED;
        }

        if( keys[ 0 ] )
        {
            mask |= GAME_B_PRESSED;
        }

        if( keys[ 11 ] || keys[ 13 ] || keys[ 19 ] )
        {
            mask |= GAME_A_PRESSED;
        }

        return mask;
    }

    private void setKeyState( int keyCode, boolean state )
    {
        boolean changedKeyCode = false;
        switch( keyCode )
        {
            case '1':
                keys[ 1 ] = state;
                break;
            case '3':
                keys[ 3 ] = state;
                break;
            case '7':
                keys[ 7 ] = state;
                break;
            case '9':
                keys[ 9 ] = state;
                break;
            case '0':
                keys[ 0 ] = state;
                break;
            case '6':
                keys[ 6 ] = state;
                break;
            case '4':
                keys[ 4 ] = state;
                break;
            case '2':
                keys[ 2 ] = state;
                break;
            case '8':
                keys[ 8 ] = state;
                break;
            case '5':
                keys[ 5 ] = state;
                // 5 and the left soft key skip the game-action lookup, so each sets only its own
                // slot.
                changedKeyCode = true;
                break;
            case -6:
            case 6:
                keys[ 12 ] = state;
                changedKeyCode = true;
                break;
            case 7:
            case -7:
                // Returns at once, so the right soft key also never reaches the game-action
                // lookup.
                keys[ 13 ] = state;
                return;
        }
        if( !changedKeyCode )
        {
            // A digit stored above may also set a direction slot here if the device maps that key
            // to a game action.
            switch( getGameAction( keyCode ) )
            {
                case UP:
                    keys[ 16 ] = state;
                    break;
                case LEFT:
                    keys[ 14 ] = state;
                    break;
                case RIGHT:
                    keys[ 15 ] = state;
                    break;
                case DOWN:
                    keys[ 17 ] = state;
                    break;
                case FIRE:
                    keys[ 18 ] = state;
                    break;
            }
        }
    }

    final void clearKeyStates()
    {
        for( int index = 0; index < keys.length; index++ )
        {
            keys[ index ] = false;
        }
    }

    public void keyPressed( int keyCode )
    {
        setKeyState( keyCode, true );
    }

    public void keyReleased( int keyCode )
    {
        setKeyState( keyCode, false );
    }

    final void saveKeyMask()
    {
        lastKeyMask = buildKeyMask();
    }

    /**
     * Reports the current mask only when no key was down on the previous call, then stores the
     * current mask. Example: previous 0 with UP now gives UP; UP still held next time gives 0;
     * pressing FIRE while UP is held also gives 0, because the previous mask was not zero.
     */
    final int newKeysMask()
    {
        int newKeys = 0;
        int mask = buildKeyMask();

        if( lastKeyMask == 0 )
        {
            newKeys = mask;
        }
        lastKeyMask = mask;

        return newKeys;
    }

    /**
     * Stores the divisor as timerPeriod and restarts the tick count from the current time;
     * initialize uses 10.
     */
    final void resetTimer( int divisor )
    {
        timerPeriod = divisor;
        tickCount = 0;
        frameStart = System.currentTimeMillis();
    }

    static int randomNonNegative()
    {
        int value;

        value = rng.nextInt();
        if( value < 0 )
        {
            value = -value;
        }
        return value;
    }

    static Image loadImage( String name )
    {
        Image image;
        try
        {
            image = Image.createImage( name );
        }
        catch( IOException ioe )
        {
            System.out.println( "ErrorLoading: " + name + " reason: " + ioe );
            // On a load failure the error is printed and a 1x1 image is returned, so callers
            // always get an Image.
            image = Image.createImage( 1, 1 );
        }
        return image;
    }

    final int drawText( Graphics graphics, int x, int y, String text, int color, int flags )
    {
        int textX = x;

        if( ( flags & FONT_CENTER ) != 0 )
        {
            // Uses the current font of the graphics object, and x shifts the centred position; for
            // example, screen 176, text 40 wide and x 0 give (176 - 40) / 2 = 68.
            textX = ( screenWidth - graphics.getFont().stringWidth( text ) ) / 2 + x;
        }
        if( ( flags & FONT_RIGHT ) != 0 )
        {
            // Checked after centring, so FONT_RIGHT wins when both flags are set; x is a margin
            // from the right edge, for example 176 - 40 - 2 - 1 = 133 for x 2.
            textX = screenWidth - graphics.getFont().stringWidth( text ) - x - 1;
        }
        if( ( flags & ( DRAW_SHADOW | DRAW_OUTLINE ) ) != 0 )
        {
            graphics.setColor( 0x00000000 );
            // The outline draws black copies at seven neighbouring offsets, and the shadow copy at
            // (+1, +1) below completes all eight.
            if( ( flags & DRAW_OUTLINE ) != 0 )
            {
                graphics.drawString( text, textX - 1, y - 1, Graphics.TOP | Graphics.LEFT );
                graphics.drawString( text, textX, y - 1, Graphics.TOP | Graphics.LEFT );
                graphics.drawString( text, textX + 1, y - 1, Graphics.TOP | Graphics.LEFT );
                graphics.drawString( text, textX - 1, y, Graphics.TOP | Graphics.LEFT );
                graphics.drawString( text, textX + 1, y, Graphics.TOP | Graphics.LEFT );
                graphics.drawString( text, textX - 1, y + 1, Graphics.TOP | Graphics.LEFT );
                graphics.drawString( text, textX, y + 1, Graphics.TOP | Graphics.LEFT );
            }
            graphics.drawString( text, textX + 1, y + 1, Graphics.TOP | Graphics.LEFT );
        }
        // Drawn last in the requested colour so the text sits over the black copies.
        graphics.setColor( color );
        graphics.drawString( text, textX, y, Graphics.TOP | Graphics.LEFT );
        return 1;
    }


    public void commandAction( Command command, Displayable display )
    {
        if( command == okCommand )
        {
            commandResult = 1;
        }
        if( command == cancelCommand )
        {
            commandResult = -1;
        }
    }


    final void vibrate( int duration )
    {
        display.vibrate( duration );
    }
}
