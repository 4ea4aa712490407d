/*
 * Shows a list of entries fetched by a background thread. The constructor shows a one-blank-entry
 * placeholder and starts run, which once a second calls sendJoin and, when that succeeds,
 * sendLogin for the list. The running flag is shared with keyPressed: the loop ends when a
 * non-blank list arrives or when the user selects or leaves, and only then is the fetched list set
 * on the canvas.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.MenuListCanvas;

public class GameListScreen extends MenuListCanvas implements Runnable
{
    String[] items2 = null;
    
    private boolean running = true;
    private Thread loaderThread;
    public static int lastSelected = 0;
    
    public GameListScreen()
    {
        if (items2 == null)
            items2 = new String[] {""};
        loaderThread = new Thread(this);
        loaderThread.start();
        setItems(items2);
        setTitle("");
        loadBackground("/menuback.png");
        showBackAction = true;
        showLevelHint = true;
        setSelectedIndex(0);
        repaint();
    }
    
    private int itemCount = 0;
    
    public void run()
    {
        GameStorage.optionsHolder = new NetworkThread(2);
        
        while (running)
        {
            if (GameStorage.optionsHolder.serverLink.sendJoin())
            {
                items2 = GameStorage.optionsHolder.serverLink.sendLogin();
                if (items2 != null && items2.length != 0 && !"".equals(items2[0]))
                {
                    showLeftAction = true;
                    running = false;
                    if (itemCount != items2.length) // changed item count
                        setSelectedIndex(0);
                    itemCount = items2.length;

                    if (itemCount < 0)
                        itemCount = 0;

                }
                else
                {
                    showLeftAction = false;
                    itemCount = 0;
                    // A failed or blank reply discards the link and builds a fresh
                    // NetworkThread(2) for the next attempt a second later.
                    GameStorage.optionsHolder = new NetworkThread(2);
                }
            }

            try
            {
                // sleep is static, so this pauses the thread running the loop, which is
                // loaderThread; an interruption is swallowed and polling goes on.
                loaderThread.sleep(1000);
            }
            catch (Exception e)
            {
            }
        }
        setItems(items2);
        repaint();
    }
    
    protected void keyPressed(int keys)
    {
        if (keys == -1)
        {
            moveUp();
            lastSelected = getSelectedIndex();
        }
        else if (keys == -2)
        {
            moveDown();
            lastSelected = getSelectedIndex();
        }
        else if (keys == -5)
        {
            // Selecting does nothing until a non-blank list has arrived; the chosen index becomes
            // GameStorage.mode, with a negative index clamped to 0.
            if (items2 != null && items2.length != 0 && !"".equals(items2[0]))
            {
                running = false;
                GameStorage.mode = getSelectedIndex();
                if (GameStorage.mode < 0) GameStorage.mode = 0;
                GameStorage.midlet.setScreen(new PlayerNameScreen());
            }
        }
        else if (keys == -7)
        {
            running = false;
            GameStorage.midlet.setScreen(new MainMenu3());
        }
        repaint();
    }
}
