/*
 * Drives the LCDUI menu screens as a state machine keyed by the short constants at the end of the
 * class. setState builds a fresh List or Form for the new state, and showCurrent displays it with
 * this object as the command listener. commandAction then routes each command by the current state
 * to a handler, which calls setState again or a CasinoMIDlet method that starts, resumes, pauses
 * or exits a game. SettingsStore keys 252, 253 and 254 are read and written here; CasinoCanvas's
 * HUD reads keys 253 and 254. Selected indices of three lists are remembered, so reopening a list
 * restores its selection.
 */
package com.nokia.mid.appl.casino.common;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class MenuController implements CommandListener
{
    /**
     * These must be set before the static block at the bottom builds the commands from them.
     * Static initializers run in textual order, so these lines come first. commandAction compares
     * command labels by reference against these strings.
     */
    private static final String labelExit = com.nokia.mid.appl.casino.Messages.get(164);
    private static final String labelContinue = com.nokia.mid.appl.casino.Messages.get(162);
    private static final String labelBack = com.nokia.mid.appl.casino.Messages.get(161);
    private static final String labelYes = com.nokia.mid.appl.casino.Messages.get(169);
    private static final String labelClose = com.nokia.mid.appl.casino.Messages.get(166);
    private static final String labelSelect = com.nokia.mid.appl.casino.Messages.get(168);
    /**
     * All six commands are assigned in the static block below.
     */
    public static final Command cmdBack;
    public static final Command cmdExit;
    public static final Command cmdContinue;
    public static final Command cmdYes;
    public static final Command cmdClose;
    public static final Command cmdSelect;
    com.nokia.mid.appl.casino.common.CasinoMIDlet midlet;
    public short state;
    public List list;
    public Form form;
    /**
     * -1 means no remembered selection. A value of 0 or more is applied with setSelectedIndex when
     * the list is rebuilt.
     */
    private int mainSelection = -1;
    private int gameSelection = -1;
    private int settingsSelection = -1;

    public MenuController(com.nokia.mid.appl.casino.common.CasinoMIDlet midlet)
    {
        list = null;
        form = null;
        // -1 matches no state constant, so the constructor's setState(MAINMENU_STATE) is not
        // skipped by the same-state check.
        state = -1;
        
        this.midlet = midlet;
        
        setState(MAINMENU_STATE);
    }

    public final void setState(short _state)
    {
        // Asking for the current state returns without rebuilding the screen.
        if (state == _state)
            return;
        // Both are cleared so showCurrent, which prefers form over list, shows only the screen
        // built for the new state.
        list = null;
        form = null;
        state = _state;
        if (state == MAINMENU_STATE) {
            showMainMenu();
        }else if (state == SETTINGS_STATE) {
            showSettingsMenu();
        }else if (state == GAME_OPTIONS_STATE) {
            showOptionsList();
        }else if (state == HIGHSCORES_STATE) {
            showScoreForm();
        }else if (state == HELP_SCREEN_STATE) {
            showHelpList();
        }else if (state == RESUMEGAME_CONFIRM) {
            showInfoForm();
        }else if (state == CONTINUEGAME_CONFIRM) {
            showResumeForm();
        }else if (state == EXIT_QUERY_STATE) {
            // This state exits at once; no query screen is built.
            midlet.exit();
        }else if (state == ZWEI_HELPFUL) {
            showMessageForm(com.nokia.mid.appl.casino.Messages.get(74), com.nokia.mid.appl.casino.Messages.get(135));
        }else if (state == ACE_DOWN) {
            showMessageForm(com.nokia.mid.appl.casino.Messages.get(66),  com.nokia.mid.appl.casino.Messages.get(134));
        }else if (state == BLACKJACKTIP) {
            showMessageForm(com.nokia.mid.appl.casino.Messages.get(68), com.nokia.mid.appl.casino.Messages.get(137));
        }else if (state == DOUBLEDOWNTIP) {
            showMessageForm(com.nokia.mid.appl.casino.Messages.get(51), com.nokia.mid.appl.casino.Messages.get(133));
        }else if (state == POKERSTRATEGIE) {
            showMessageForm(com.nokia.mid.appl.casino.Messages.get(139), com.nokia.mid.appl.casino.Messages.get(138));
        }else if (state == BUSTED_GAME) {
            showMessageForm(com.nokia.mid.appl.casino.Messages.get(22), com.nokia.mid.appl.casino.Messages.get(132));
        }else{
            // Unlisted states such as RUN_GAME only record the state. list and form stay null, so
            // nothing is shown.
            return;
        }
    }

    /**
     * Sets state directly, skipping setState's same-state check. commandAction's GAMEQUIT_CONFIRM
     * branch handles the Yes or Close answer.
     */
    public final void showQuitConfirm()
    {
        list = null;
        form = null;
        state = GAMEQUIT_CONFIRM;
        if (com.nokia.mid.appl.casino.common.CasinoMIDlet.gameName == "poker" || com.nokia.mid.appl.casino.common.CasinoMIDlet.gameName == "holdem" || com.nokia.mid.appl.casino.common.CasinoMIDlet.gameName == "tournament")
            this.showConfirmDialog(com.nokia.mid.appl.casino.Messages.get(34), com.nokia.mid.appl.casino.Messages.get(80));
        else
            this.showConfirmDialog(com.nokia.mid.appl.casino.Messages.get(34), com.nokia.mid.appl.casino.Messages.get(80));
    }

    public final void showCurrent()
    {
        // Sets light 0 to level 100 each time a screen is shown.
        DeviceControl.setLights(0, 100);
        if (form != null)
        {
            form.setCommandListener(this);
            com.nokia.mid.appl.casino.common.CasinoMIDlet.showScreen(form);
        } else
        if (list != null)
        {
            list.setCommandListener(this);
            com.nokia.mid.appl.casino.common.CasinoMIDlet.showScreen(list);
        }
    }

    private void showScoreForm()
    {
        int highscore = SettingsStore.getValue( (short) 252);
        form = new Form(com.nokia.mid.appl.casino.Messages.get(63));
        // A stored value of zero or less shows message 90 instead of a score line.
        if (highscore <= 0)
            form.append(new StringItem("", com.nokia.mid.appl.casino.Messages.get(90))); 
        else
            form.append(new StringItem("",  com.nokia.mid.appl.casino.Messages.get(61) + ":\n ** " + highscore +  " **"));
        form.addCommand(cmdBack);
        showCurrent();
    }

    private void showOptionsList()
    {
        // Type 3 is Choice.IMPLICIT, so picking an entry fires the select command set below.
        list = new List(com.nokia.mid.appl.casino.Messages.get(128), 3);
        list.append(com.nokia.mid.appl.casino.Messages.get(75), null);
        // Message 114 is formatted with each tip title. Entry order must match
        // handleOption_select: index 0 is ZWEI_HELPFUL, and indices 1 to 5 are ACE_DOWN,
        // BLACKJACKTIP, DOUBLEDOWNTIP, POKERSTRATEGIE and BUSTED_GAME.
        list.append(com.nokia.mid.appl.casino.Messages.get(114, new String[] { com.nokia.mid.appl.casino.Messages.get(67) }), null);
        list.append(com.nokia.mid.appl.casino.Messages.get(114, new String[] { com.nokia.mid.appl.casino.Messages.get(129) }), null);
        list.append(com.nokia.mid.appl.casino.Messages.get(114, new String[] { com.nokia.mid.appl.casino.Messages.get(52) }), null);
        list.append(com.nokia.mid.appl.casino.Messages.get(114, new String[] {  com.nokia.mid.appl.casino.Messages.get(140) }), null);
        list.append(com.nokia.mid.appl.casino.Messages.get(114, new String[] {  com.nokia.mid.appl.casino.Messages.get(23) }), null);
        list.addCommand(cmdBack);
        list.setSelectCommand(cmdSelect);
        if (gameSelection > -1)
            list.setSelectedIndex(gameSelection, true);
        showCurrent();
    }

    private void handleOption_select()
    {
        if (list != null)
            gameSelection = list.getSelectedIndex();
        // Index 5, or any index not matched above, falls through to BUSTED_GAME.
        if (list.getSelectedIndex() == 0)
            setState(ZWEI_HELPFUL);
        else
        if (list.getSelectedIndex() == 1)
            setState(ACE_DOWN);
        else
        if (list.getSelectedIndex() == 2)
            setState(BLACKJACKTIP);
        else
        if (list.getSelectedIndex() == 3)
            setState(DOUBLEDOWNTIP);
        else
        if (list.getSelectedIndex() == 4)
            setState(POKERSTRATEGIE);
        else
            setState(BUSTED_GAME);
    }

    private void showMainMenu()
    {
        list = new List(com.nokia.mid.appl.casino.Messages.get(128), 3);
        // This test must stay identical to extraItem in handleMainMenu_select, otherwise the entry
        // indices there shift by one.
        if ( SettingsStore.hasValue((short)254) && SettingsStore.hasValue( (short)253 )  && SettingsStore.getValue( (short)253 ) > 0)
            list.append(com.nokia.mid.appl.casino.Messages.get(35), null);
        list.append(com.nokia.mid.appl.casino.Messages.get(84), null);
        list.append(com.nokia.mid.appl.casino.Messages.get(63), null);
        list.append(com.nokia.mid.appl.casino.Messages.get(165), null);
        list.addCommand(cmdExit);
        list.setSelectCommand(cmdSelect);
        if (mainSelection > -1)
            list.setSelectedIndex(mainSelection, true);
        showCurrent();
    }

    private void handleMainMenu_select()
    {
        if (list != null)
            mainSelection = list.getSelectedIndex();
        // a saved game adds a leading "resume" entry
        boolean extraItem = (SettingsStore.hasValue((short)254) && SettingsStore.hasValue( (short)253 )  && SettingsStore.getValue( (short)253 ) > 0) ? true : false;
        // index counts entries as the tests run. Because index++ executes even when a test fails,
        // with the extra entry index is already 1 at the next test.
        int index = 0;
        if (extraItem)
            if (list.getSelectedIndex() == index++)
            {
                // RUN_GAME builds no screen in setState; the state is only recorded before the
                // MIDlet takes over.
                setState(RUN_GAME);
                midlet.startMenuFallback();
                midlet.scheduleGame();
                return;
            }
        // With the extra entry: 1 opens RESUMEGAME_CONFIRM, 2 opens HIGHSCORES and 3 opens
        // GAME_OPTIONS. Without it: 0 opens HELP_SCREEN_STATE, 1 opens HIGHSCORES and anything
        // else opens GAME_OPTIONS.
        if (list.getSelectedIndex() == index++)
        {
            MenuController menucontrolle;
            short showstate;
            if (!extraItem)
            {
                menucontrolle = this;
                showstate = HELP_SCREEN_STATE;
            } else
            {
                menucontrolle = this;
                showstate = RESUMEGAME_CONFIRM;
            }
            menucontrolle.setState(showstate);
        } else
        if (list.getSelectedIndex() == index++)
            setState(HIGHSCORES_STATE);
        else
            setState(GAME_OPTIONS_STATE);
    }

    private void showHelpList()
    {
        list = new List(com.nokia.mid.appl.casino.Messages.get(33), 3);
        // Assets are loaded before createFrameImage is called in the loop.
        GraphicsAssets.loadAll();
        Font help = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Builds 20 entries, indices 0 to 19, each with frame i + 7, the same offset startNewGame
        // stores and CasinoCanvas subtracts.
        for (int i = 0; i <= 19; i++)
        {
            list.append(com.nokia.mid.appl.casino.common.UiStrings.cardNames[i], GraphicsAssets.createFrameImage(i + 7));
            list.setFont(i, help);
        }
        list.addCommand(cmdBack);
        list.setSelectCommand(cmdSelect);
        showCurrent();
    }

    private void startNewGame()
    {
        // Keeps key 252 across reset(), defaulting to 5000 if it was never stored.
        int oldhighscore = !SettingsStore.hasValue( (short) 252 ) ? 5000 : SettingsStore.getValue((short) 252);
        SettingsStore.reset();
        SettingsStore.setValue((short) 252,oldhighscore);
        // Stores the chosen index plus 7; for example, the third entry (index 2) stores 9.
        com.nokia.mid.appl.casino.common.SettingsStore.setValue((short) 254,
        list.getSelectedIndex() + 7);
        
        com.nokia.mid.appl.casino.common.SettingsStore.setValue((short) 253,
        5000);
        // Saved before the settings list opens, so the main menu's resume test can see keys 253
        // and 254.
        com.nokia.mid.appl.casino.common.SettingsStore.save();
        
        setState(SETTINGS_STATE);
    }

    private void showInfoForm()
    {
        form = new Form(com.nokia.mid.appl.casino.Messages.get(85));
        form.append(new StringItem("",  com.nokia.mid.appl.casino.Messages.get(136)));
        form.addCommand(cmdYes);
        form.addCommand(cmdClose);
        showCurrent();
    }

    private void showResumeForm()
    {
        form = new Form(com.nokia.mid.appl.casino.Messages.get(85));
         // This text is a literal, not taken from Messages.
         form.append(new StringItem("", "hit any key to resume"));
        form.addCommand(cmdContinue);
        showCurrent();
    }

    private void showConfirmDialog(String title, String text)
    {
        form = new Form(title);
        form.append(new StringItem("", text));
        form.addCommand(cmdYes);
        form.addCommand(cmdClose);
        showCurrent();
    }

    private void showMessageForm(String title, String text)
    {
        form = new Form(title);
        form.append(new StringItem("", text));
        form.addCommand(cmdBack);
        showCurrent();
    }

    private void showSettingsMenu()
    {
        // Entry order must match handleSettings_select's index tests.
        list = new List(com.nokia.mid.appl.casino.Messages.get(128), 3);
        list.append( com.nokia.mid.appl.casino.Messages.get(67), null);
        list.append( com.nokia.mid.appl.casino.Messages.get(69), null);
        list.append( com.nokia.mid.appl.casino.Messages.get(52), null);
        list.append( com.nokia.mid.appl.casino.Messages.get(140), null);
        list.append( com.nokia.mid.appl.casino.Messages.get(23), null);
        list.addCommand(cmdBack);
        list.setSelectCommand(cmdSelect);
        if (settingsSelection > -1)
            list.setSelectedIndex(settingsSelection, true);
        showCurrent();
    }

    private void handleSettings_select()
    {
        if (list != null)
            settingsSelection = list.getSelectedIndex();
        // 0 starts holdem, 1 tournament, 2 poker, 3 blackjack (the only branch without a sound),
        // and anything else starts the default game.
        if (list.getSelectedIndex() == 0)
        {
            midlet.startHoldem();
            SoundPlayer.getInstance().playSound(0);
        } else
        if (list.getSelectedIndex() == 1)
        {
            midlet.startTournament();
            SoundPlayer.getInstance().playSound(0);
        } else
        if (list.getSelectedIndex() == 2)
        {
            midlet.startPoker();
            SoundPlayer.getInstance().playSound(0);
        }else 
        if (list.getSelectedIndex() == 3)
        {
            midlet.startBlackjack();
        } else
        {
            midlet.startDefaultGame();
            SoundPlayer.getInstance().playSound(0);
        }
        // Runs after every branch.
        midlet.scheduleGame();
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        Command battle = null;
        
        // The Exit label is checked first, in any state.
        if ((battle = command).getLabel() == labelExit)
        {
            setState(EXIT_QUERY_STATE);
            return;
        }
        // Among the constants here, only the tip states 65 to 70 have bit 0x40 set (for example 67
        // is 0x43). Back from any tip form therefore returns to the options list, not the main
        // menu.
        if ((state & 0x40) == 64 && battle.getLabel() == labelBack)
        {
            setState(GAME_OPTIONS_STATE);
            return;
        }
        if (state == EXIT_QUERY_STATE)
        {
            if (battle.getLabel() == labelYes)
            {
                midlet.exit();
            } else
            {
                setState(MAINMENU_STATE);
            }
        } else
        if (state == GAMEQUIT_CONFIRM)
        {
            System.out.println("GAMEQUIT_CONFIRM");
            if (battle.getLabel() == labelYes)
            {
                CasinoMIDlet.pauseCurrentGame();
                // A value of zero or less goes to the main menu, which also hides its resume entry
                // in that case; otherwise the settings list opens.
                if (SettingsStore.getValue( (short) 253) <= 0)
                    setState(MAINMENU_STATE);
                else
                    setState(SETTINGS_STATE);
            } else
                midlet.resumeGame();
        } else
        if (state == MAINMENU_STATE)
            handleMainMenu_select();
        else
        if (state == SETTINGS_STATE)
        {
            if (battle.getLabel() == labelBack)
                setState(MAINMENU_STATE);
            else
                handleSettings_select();
        } else
        if (state == GAME_OPTIONS_STATE)
        {
            if (battle.getLabel() == labelBack)
                setState(MAINMENU_STATE);
            else
                handleOption_select();
        } else
        if (state == HIGHSCORES_STATE)
        {
            // Any command leaves the score form.
            setState(MAINMENU_STATE);
        } else
        if (state == HELP_SCREEN_STATE)
        {
            // Any non-Back command, that is selecting a card, starts a new game with that card.
            if (battle.getLabel() == labelBack)
                setState(MAINMENU_STATE);
            else
                startNewGame();
        } else
        if (state == RESUMEGAME_CONFIRM)
        {
            // Only the Yes or Continue label moves on; Close returns to the main menu.
            if (battle.getLabel() != labelContinue && battle.getLabel() != labelYes)
            {
                setState(MAINMENU_STATE);
            } else
            {
                // Forgetting the old settings choice means setSelectedIndex is not applied when
                // the settings list is next built.
                settingsSelection = -1;
                setState(HELP_SCREEN_STATE);
            }
        } else
        {
            // Only CONTINUEGAME_CONFIRM is left to handle; commands in any other state, such as
            // RUN_GAME, are ignored.
            if (state != CONTINUEGAME_CONFIRM)
                return;
            midlet.resumeGame();
        }
    }

    static 
    {
        // Command types are LCDUI constants: 2 is BACK, 4 is OK and 6 is STOP. The third argument
        // is the priority.
        cmdBack = new Command(labelBack, 2, 0);
        cmdExit = new Command(labelExit, 6, 2);
        cmdContinue = new Command(labelContinue, 4, 1);
        cmdYes = new Command(labelYes, 4, 1);
        cmdClose = new Command(labelClose, 2, 0);
        cmdSelect = new Command(labelSelect, 4, 0);
    }

    public static final short CONTINUEGAME_CONFIRM = 6;
    public static final short GAMEQUIT_CONFIRM = 52;
    public static final short RESUMEGAME_CONFIRM = 50;
    public static final short EXIT_QUERY_STATE = 51;
    public static final short HELP_SCREEN_STATE = 3;
    public static final short HIGHSCORES_STATE = 5;
    public static final short GAME_OPTIONS_STATE = 4;
    public static final short SETTINGS_STATE = 1;
    public static final short MAINMENU_STATE = 0;
    public static final short RUN_GAME = 7;
    public static final short ZWEI_HELPFUL = 65;
    public static final short ACE_DOWN = 66;
    public static final short BLACKJACKTIP = 67;
    public static final short BUSTED_GAME = 68;
    public static final short DOUBLEDOWNTIP = 69;
    public static final short POKERSTRATEGIE = 70;
}
