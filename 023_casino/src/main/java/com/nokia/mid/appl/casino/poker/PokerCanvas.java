/*
 * A full-screen canvas that hosts the poker game. The constructor builds GameUtil and
 * CardRenderer, then calls setState(8), which restores saved opponents and leaves the canvas in
 * state 3. In state 3, paint runs PokerGame.update each frame and keyPressed passes keys to
 * PokerGame; every other state ignores both. If update throws, the game is cleared and the midlet
 * schedules a new one.
 */
package com.nokia.mid.appl.casino.poker;

import com.nokia.mid.appl.casino.common.CasinoMIDlet;
import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.SettingsStore;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that runs the poker table and stores the players between sessions.
 */
public final class PokerCanvas extends FullCanvas implements CommandListener
{

    public static CasinoMIDlet midlet;
    public static int state;
    /**
     * Limits the backlight call to once a second.
     */
    private long lastLightMillis = 0L;

    public PokerCanvas(CasinoMIDlet casinomidlet)
    {
        super();
        midlet = casinomidlet;
        new GameUtil(getWidth(), getHeight());
        new CardRenderer();
        // Stays null until paint supplies a Graphics.
        CardRenderer.graphics = null;
        setState(8);
    }

    public final void paint(Graphics g)
    {
        long millis = System.currentTimeMillis();
        if ((millis - lastLightMillis) > 1000L)
        {
            lastLightMillis = millis;
            // Turns light 0 to full level, so the backlight stays on while frames are drawn.
            DeviceControl.setLights(0, 100);
        }
        // PokerGame draws through this static field, so it must be set before update runs.
        CardRenderer.graphics = g;
        switch (state)
        {
        case 4: // '\004'
        default:
            return;

        case 3: // '\003'
            try
            {
                PokerGame.update();
                return;
            }
            catch (Exception exception)
            {
                System.out.println("Fatal Error: Restarting application");
                System.out.println(exception.getMessage());
                exception.printStackTrace();
            }
            // Reached only when update throws, because a normal update returns.
            CasinoMIDlet.clearGame();
            midlet.scheduleGame();
            break;
        }
    }

    public final void commandAction(Command command, Displayable displayable)
    {
    }

    /**
     * Saves the opponents in seats 1 to 4. Keys 1 to 4 hold face ids and keys 5 to 8 hold banks,
     * and an empty seat is stored as -1 in both. Key 9 holds the opening player: the last winning
     * opponent's seat (1 to 4), or 0 if none won.
     */
    public static void saveGame()
    {
        SettingsStore.setValue((short) 253, PokerGame.players[0].bank);
        int i = 0;
        int j = 0;
        while (j < 4)
        {
            Player2 player = PokerGame.players[j + 1];
            short tmp = (short) (1 + j);
            short tmp1 = (short) (5 + j);
			System.out.println("SAVING PLAYER FACE ID: " + tmp);
			if(player == null)
			{
				System.out.println("SAVING " + tmp + "AS -1");
				SettingsStore.setValue(tmp, -1);
				SettingsStore.setValue(tmp1, -1);
				System.out.println("yee ha");
				
			}
			else
			{
				System.out.println("SAVING " + tmp + "AS blah");
				short tmp2 = tmp;
				short faceId = player.faceId;
				SettingsStore.setValue(tmp2, faceId);
				
				short tmp3;
				int payout;
				// In game state 6 the current bank is saved; otherwise the bankAtHandStart
				// snapshot from resetHand is saved.
				if(PokerGame.gameState == 6)
				{
					tmp3 = tmp1;
					payout = player.bank;
				}
				else
				{
					tmp3 = tmp1;
					payout = player.bankAtHandStart;
				}
				SettingsStore.setValue(tmp3, payout);
				
				// This flags the seat's key in SettingsStore.toggles, the array loadGame2 clears
				// for indexes 0 to 4 when there is no save.
				SettingsStore.toggles[tmp] = true;
				if (player.winner)
					i = j + 1;
			}
			System.out.println("dana rules");
			j++;
        }
        SettingsStore.setValue((short) 9, i);
        SettingsStore.save();
        SettingsStore.dirty = true;
    }

    /**
     * Whether key 9 exists decides if a save is present. startGame always runs first, so the
     * players array exists before any seat is filled. Each seat is restored with setPlayer(face -
     * 7); for example, face 12 with bank 300 gives id 5. A face or bank of 0 or less empties the
     * seat, which covers the -1 written for empty seats.
     */
    private void loadGame2()
    {
        boolean flag = SettingsStore.hasValue((short) 9);
		System.out.println("loadGame()");
        if (!flag)
        {
			System.out.println("no record, sukkah");
            SettingsStore.dirty = false;
            for (int i = 0; i < 5; i++)
                SettingsStore.toggles[i] = false;

        }
        startGame();
        if (!flag)
        {
            return;
        }
        // The taken-id list is emptied because setPlayer appends each restored id to it.
        Player2.initPlayers();
        PokerGame.startPlayer = SettingsStore.getValue((short) 9);
        for (int j = 0; j < 4; j++)
        {
            short tmp = (short) (1 + j);
            short tmp1 = (short) (5 + j);
            short faceID = (short) SettingsStore.getValue(tmp);
            int bankID = SettingsStore.getValue(tmp1);
            Player2 player = PokerGame.players[j + 1];
			
			System.out.println("Load Game face_id(" + tmp + "): " + faceID + " bank_id(" + tmp1 + "): " + bankID);
            if (faceID > 0 && bankID > 0)
            {
				System.out.println("PLAYER ID INSIDE INIT IF: " + faceID + " BANK: " + bankID);
                player.setPlayer((short) (faceID - 7));
                player.bank = bankID;
                player.bankAtHandStart = bankID;
            } else
            {
				System.out.println("PLAYER ID INSIDE INIT ELSE: " + faceID);
                PokerGame.players[j + 1] = null;
            }
			System.out.println("whatever!: " + j);
		}
		System.out.println("whatever: " + Player2.playerIds.size());
        for (int k = 0; k < 5; k++)
		{
			System.out.println("LEE'S CHECK: " + PokerGame.players[k]);
		}

    }

    /**
     * State 8 loads the game and then recurses to state 3, and state 4 is turned into 3, so
     * neither 8 nor 4 stays set through this method.
     */
    private void setState(int stateId)
    {
        if (stateId == 8)
            loadGame2();
        if (stateId == 4)
            stateId = 3;
        state = stateId;
        if (stateId == 8)
            setState(3);
    }

    private void startGame()
    {
        CardRenderer.releaseImages();
        // Must come before new Player2, whose constructor reads payouts[stakeLevel].
        PokerGame.stakeLevel = 0;
        Player2 player = new Player2();
        new PokerGame(this, player);
    }

    public final void keyPressed(int i)
    {
        switch (state)
        {
        case 8: // '\b'
        case 4: // '\004'
        default:
            return;

        case 3: // '\003'
            PokerGame.keyPressed(i);
            return;
        }
    }
	
}
