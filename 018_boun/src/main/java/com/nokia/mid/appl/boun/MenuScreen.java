/*
 * Runs the main menu and the form screens around a GameCanvas, and keeps progress in a record
 * store. The constructor loads the unlocked level count and high score, then shows the canvas with
 * its timer running. buildMenu swaps to an icon List and stops the timer, and resumeGame swaps
 * back and restarts it. commandAction routes List picks by comparing the chosen label's text, so
 * all labels must differ. The state field is 2 after construction, 1 after resumeGame, 3 on the
 * result screen and 4 for a moment while a new game starts.
 */
package com.nokia.mid.appl.boun;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class MenuScreen
    implements CommandListener
{

    public MenuScreen(Bounce m)
    {
        state = 2;
        menuLabels = new String[MENU_COUNT];
        icons = new Image[6];
        midlet = m;
        // loadRecords runs first so that unlockedLevels and highScore hold their stored values
        // before the canvas is created.
        loadRecords();
        canvas = new GameCanvas(this, 1);
        canvas.setFullScreenMode(true);
        canvas.startTimer();
        display = Display.getDisplay(midlet);
        display.setCurrent(canvas);
        // Labels are indexed by MENU_* and must be set before buildMenu, which pairs menuLabels[i]
        // with icons[i].
        menuLabels[MENU_CONTINUE] = Localizer.getString(8);
        menuLabels[MENU_NEW_GAME] = Localizer.getString(16);
        menuLabels[MENU_HIGH_SCORE] = Localizer.getString(12);
        menuLabels[MENU_HELP] = Localizer.getString(13);
        menuLabels[MENU_ABOUT] = "About";
        menuLabels[MENU_EXIT] = Localizer.getString(9);
    }

    /**
     * Copies the 16x16 tile whose top-left corner is (x,y) into a mutable image, and
     * Image.createImage(tmp) then returns an immutable copy. On failure it prints the coordinates
     * and returns null, which List.append takes as no icon.
     */
    public Image cropIcon(Image im, int x, int y)
    {
        try
        {
            Image tmp = Image.createImage(16, 16);
            Graphics g = tmp.getGraphics();
            g.drawRegion(im, x, y, 16, 16, Sprite.TRANS_NONE, 0, 0, 0);
            System.out.println((new StringBuffer()).append(x).append(" ").append(y).toString());
            return Image.createImage(tmp);
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("error ").append(x).append(" ").append(y).toString());
        }
        return null;
    }

    public void buildMenu()
    {
        try
        {
            Image im = Image.createImage("/icons/coloricons.png");
            // The sheet holds six tiles along its top row at 16-pixel steps, one per menu entry in
            // MENU_* order.
            icons[0] = cropIcon(im, 0, 0);
            icons[1] = cropIcon(im, 16, 0);
            icons[2] = cropIcon(im, 32, 0);
            icons[3] = cropIcon(im, 48, 0);
            icons[4] = cropIcon(im, 64, 0);
            icons[5] = cropIcon(im, 80, 0);
            System.gc();
            menuList = new List(Localizer.getString(10), List.IMPLICIT);
            if(cmdBack == null)
                cmdBack = new Command(Localizer.getString(6), Command.BACK, 1);
            // Continue appears only while in play (state 1) or once more than one level is
            // unlocked. When it is hidden, every List position shifts by one, which is why
            // commandAction matches by label text and not by index.
            if(state == 1 || unlockedLevels > 1)
                menuList.append(menuLabels[0], icons[0]);
            for(int i = 1; i < menuLabels.length; i++)
                menuList.append(menuLabels[i], icons[i]);

            menuList.setCommandListener(this);
            if(canvas.pendingIndex != -1)
            {
                canvas.pendingIndex = -1;
                canvas.pendingItem = null;
            }
            menuList.setSelectedIndex(selectedIndex, true);
            // The game timer stops while the menu covers the canvas, and resumeGame restarts it.
            canvas.stopTimer();
            display.setCurrent(menuList);
        }
        catch(Exception e)
        {
            System.out.println("Error gen menu");
        }
    }

    public void resumeGame(boolean canResume, int level)
    {
        display.setCurrent(canvas);
        // Only with canResume true does the canvas start a level. Otherwise play carries on where
        // it was. Setting state to 1 makes the next menu offer Continue.
        if(canResume)
            canvas.startLevel(level);
        canvas.startTimer();
        state = 1;
    }

    public void showHighScore()
    {
        form = new Form(Localizer.getString(12));
        form.append(String.valueOf(highScore));
        form.addCommand(cmdBack);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public void showHelp()
    {
        form = new Form(Localizer.getString(13));
        form.append(Localizer.getString(0));
        form.append(Localizer.getString(1));
        form.append(Localizer.getString(2));
        form.append(Localizer.getString(3));
        form.append(Localizer.getString(4));
        form.append(Localizer.getString(5));
        form.addCommand(cmdBack);
        form.setCommandListener(this);
        display.setCurrent(form);
        form = null;
    }

    public void showAbout()
    {
        form = new Form("About");
        form.append("Game Bounce (Acme vendor) was ported from Acme mobile by porter42 (c) 2005 [XYZ]. porter42@mail.example");
        form.addCommand(cmdBack);
        form.setCommandListener(this);
        display.setCurrent(form);
        form = null;
    }

    public void showResult()
    {
        // State 3 makes a later Continue restart at canvas.levelNumber.
        state = 3;
        canvas.stopTimer();
        if(cmdContinue == null)
            cmdContinue = new Command(Localizer.getString(19), Command.OK, 1);
        form = new Form(Localizer.getString(11));
        form.append(Localizer.getString(11));
        form.append("\n\n");
        // The new-record line is shown only when isNewRecord is set. New Game clears that flag.
        if(isNewRecord)
        {
            form.append(Localizer.getString(17));
            form.append("\n\n");
        }
        form.append(String.valueOf(lastScore));
        form.addCommand(cmdContinue);
        form.setCommandListener(this);
        display.setCurrent(form);
        form = null;
    }

    public void showStats()
    {
        canvas.stopTimer();
        if(cmdOk == null)
            cmdOk = new Command(Localizer.getString(8), Command.OK, 1);
        form = new Form("");
        form.append(canvas.levelCounter);
        form.append("\n\n");
        form.append((new StringBuffer()).append("").append(lastScore).append("\n").toString());
        form.addCommand(cmdOk);
        form.setCommandListener(this);
        display.setCurrent(form);
        form = null;
    }

    public void commandAction(Command c, Displayable d)
    {
        if(c == List.SELECT_COMMAND)
        {
            String s = menuList.getString(menuList.getSelectedIndex());
            selectedIndex = menuList.getSelectedIndex();
            if(s.equals(menuLabels[MENU_CONTINUE]))
            {
                boolean canResume = CANNOT_RESUME;
                int dummy = 0;
                // Outside play, Continue starts a level: canvas.levelNumber after the result
                // screen (state 3), otherwise the highest unlocked level, so unlockedLevels 4
                // starts level 4. In play, resumeGame(false, 0) just shows the canvas again.
                if(state != 1)
                {
                    canResume = CAN_RESUME;
                    if(state == 3)
                        dummy = canvas.levelNumber;
                    else
                        dummy = unlockedLevels;
                }
                resumeGame(canResume, dummy);
            } else
            if(s.equals(menuLabels[MENU_NEW_GAME]))
            {
                // New Game does nothing while state is 4. Otherwise it clears the record flag and
                // starts level 1.
                if(state != 4)
                {
                    state = 4;
                    isNewRecord = false;
                    resumeGame(CAN_RESUME, 1);
                }
            } else
            if(s.equals(menuLabels[MENU_HIGH_SCORE]))
                showHighScore();
            else
            if(s.equals(menuLabels[MENU_HELP]))
                showHelp();
            else
            if(s.equals(menuLabels[MENU_ABOUT]))
                showAbout();
            else
            if(s.equals(menuLabels[MENU_EXIT]))
                if(display.getCurrent() == menuList)
                {
                    // Exit ends the MIDlet only when the menu List is on screen. From any other
                    // screen it rebuilds the menu instead.
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                } else
                {
                    buildMenu();
                }
        } else
        if(c == cmdBack || c == cmdContinue)
        {
            // Back and Continue follow the same rule, so from a form they lead back to the menu.
            if(display.getCurrent() == menuList)
            {
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
            } else
            {
                buildMenu();
            }
        } else
        if(c == cmdOk)
            resumeGame(CANNOT_RESUME, 0);
    }

    public void loadRecords()
    {
        byte dummy[] = new byte[1];
        byte data[] = new byte[8];
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("bounceRMS", true);
            // A store that does not hold exactly two records gets two defaults appended: one zero
            // byte for unlocked levels and eight zero score digits. In a new store these get IDs 1
            // and 2, which the reads below depend on.
            if(rs.getNumRecords() != 2)
            {
                rs.addRecord(dummy, 0, dummy.length);
                rs.addRecord(data, 0, data.length);
            }
            byte levels[] = rs.getRecord(1);
            byte res[] = rs.getRecord(2);
            // levels[0] is a signed byte, so counts above 127 read back as negative.
            unlockedLevels = levels[0];
            // record 2 holds the high score as eight decimal digits, most significant first
            for(int i = 0; i < 8; i++)
            {
                int factor = 0;
                switch(i)
                {
                case 0:
                    factor = 10000000;
                    break;

                case 1:
                    factor = 1000000;
                    break;

                case 2:
                    factor = 100000;
                    break;

                case 3:
                    factor = 10000;
                    break;

                case 4:
                    factor = 1000;
                    break;

                case 5:
                    factor = 100;
                    break;

                case 6:
                    factor = 10;
                    break;

                case 7:
                    factor = 1;
                    break;
                }
                // Adds into highScore, which is 0 on a fresh object. The digits 0,0,0,0,1,2,3,4
                // give 1234.
                highScore += res[i] * factor;
            }

        }
        catch(Exception exception)
        {
            // On any failure the fields keep what was read so far, and the finally block still
            // closes the store.
            return;
        }
        finally
        {
            if(rs != null)
                try
                {
                    rs.closeRecordStore();
                }
                catch(Exception e) { }
        }
    }

    /**
     * Overwrites record 1 with unlockedLevels as one byte, or record 2 with highScore as eight
     * decimal digits, so both records must already exist. Any other index leaves data null,
     * data.length throws, and the catch skips the write.
     */
    public void saveRecord(int index)
    {
        byte data[] = null;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("bounceRMS", true);
            if(index == 1)
            {
                data = new byte[1];
                data[0] = (byte)unlockedLevels;
            } else
            if(index == 2)
            {
                data = new byte[8];
                for(int i = 0; i < 8; i++)
                {
                    int factor = 1;
                    switch(i)
                    {
                    case 0:
                        factor = 10000000;
                        break;

                    case 1:
                        factor = 1000000;
                        break;

                    case 2:
                        factor = 100000;
                        break;

                    case 3:
                        factor = 10000;
                        break;

                    case 4:
                        factor = 1000;
                        break;

                    case 5:
                        factor = 100;
                        break;

                    case 6:
                        factor = 10;
                        break;

                    case 7:
                        factor = 1;
                        break;
                    }
                    // Takes one digit per position, so 1234 gives 0 for i 0 to 3 and then 1, 2, 3,
                    // 4. Only the last eight digits are kept, so a score over 99,999,999 loses its
                    // leading digits.
                    data[i] = (byte)((highScore / factor) % 10);
                }

            }
            rs.setRecord(index, data, 0, data.length);
        }
        catch(Exception exception) { }
        finally
        {
            if(rs != null)
                try
                {
                    rs.closeRecordStore();
                }
                catch(Exception e) { }
        }
    }

    /**
     * loadRecords and saveRecord use the literal rather than this constant, so a rename must
     * change all three.
     */
    public static final String RMS_STORE_NAME = "bounceRMS";
    public static final int STATE_NEW_GAME = 1;
    public static final int STATE_RESUME = 2;
    private static final int STATE_INIT = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_OVER = 4;
    private static boolean CAN_RESUME = true;
    private static boolean CANNOT_RESUME = false;
    private static final boolean ENABLED = true;
    public Bounce midlet;
    public Display display;
    public GameCanvas canvas;
    public int state;
    /**
     * Stored as one byte in record 1.
     */
    public int unlockedLevels;
    /**
     * Stored as eight decimal digits in record 2.
     */
    public int highScore;
    public boolean isNewRecord;
    public int lastScore;
    private Command cmdContinue;
    private Command cmdBack;
    private Command cmdOk;
    private List menuList;
    private Form form;
    private int selectedIndex;
    private static int MENU_CONTINUE = 0;
    private static int MENU_NEW_GAME = 1;
    private static int MENU_HIGH_SCORE = 2;
    private static int MENU_HELP = 3;
    private static int MENU_ABOUT = 4;
    private static int MENU_EXIT = 5;
    private static int MENU_COUNT = 6;
    private String menuLabels[];
    private Image icons[];
}
