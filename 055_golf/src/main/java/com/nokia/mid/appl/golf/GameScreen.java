/*
 * Full-screen canvas that passes key presses, releases and repeats, and show and hide events, to
 * the game object, and paints either the intro image or the game frame with an overlay on top.
 */
package com.nokia.mid.appl.golf;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends FullCanvas {

    public GameScreen( NGameMidlet g )
    {
        game = g;
    }

    protected void keyPressed( int i )
    {
        game.handleKeyPressed(i);
    }

    protected void keyReleased( int i )
    {
        game.handleKeyReleased(i);
    }

    protected void keyRepeated( int i )
    {
        game.handleKeyRepeated(i);
    }

    protected void paint( Graphics g )
    {
        if ( game.introImage != null ) {
            g.drawImage(game.introImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        else {
            // The origin is moved to the screen centre, so drawFrame draws in centre-relative
            // coordinates; the intro image is drawn without this shift.
            g.translate( NGameMidlet.screenWidth/2, NGameMidlet.screenHeight/2 );
            game.drawFrame(g);
        }
        // The overlay is painted over either view whenever freezeState is non-zero.
        if ( NGameMidlet.freezeState != 0 ) {
            game.paintOverlay(g);
        }
    }

    protected void hideNotify()
    {
        game.onHideNotify();
    }

    protected void showNotify()
    {
        game.onShowNotify();
    }

    /**
     * Static and set by each constructor, so the most recently built screen's game serves every
     * instance.
     */
    public static NGameMidlet game;

}
