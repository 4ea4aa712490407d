/*
 * Title screen built on HighScoreCanvas. It draws a centred title image, starts the shared
 * background music, and shows the menu after 5000 ms of frames or on any key press. As command
 * listener, it drives a level list, an info form and the exit command. It reports a choice to
 * GameMIDlet by calling setResumeGame and then setting selectionMade, which the worker polls
 * through isSelectionMade; begin clears that flag for each new visit.
 */
package com.nokia.mid.appl.disco;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public class TitleCanvas extends HighScoreCanvas {

	private boolean active = true;
	private Image titleImage;
	private Form infoForm;
	
	private boolean selectionMade;
	private Displayable previousScreen;
	private int menuMode;
	private int idleTicks = 0;
	/**
	 * Shared by every instance and created when the class is initialized, so the music thread
	 * starts only once.
	 */
	static MusicPlayer music = new MusicPlayer();
	private List levelList;
	private int selectedLevel = 0;
	
    public int getSelectedLevel() {
        return this.selectedLevel;
    }
	/**
	 * With menuMode 1, set by the start command, this opens a list of levels 1 to settings[0] + 1.
	 * Otherwise, as for the option command, it passes false to setResumeGame, since menuMode is
	 * not 1 in this branch, and signals a selection at once.
	 */
	private void openLevelList() {
        if (this.menuMode == 1) {
            this.menuMode = 0;
            // Picking an entry of the implicit list fires the select command directly.
            this.levelList = new List(TextResources.getText(111), List.IMPLICIT);
            this.levelList.setFitPolicy(Choice.TEXT_WRAP_ON);
            int i = 0;
            while (i <= settings[0]) {
                this.levelList.append(TextResources.format(41, new String[]{"" + (i + 1)}), null);
                i++;
            }
            this.levelList.addCommand(this.okCommand);
            this.levelList.setCommandListener(this);
            Display d = Display.getDisplay(this.midlet);
            // Remembered so that OK on the list can return to this screen.
            this.previousScreen = d.getCurrent();
            d.setCurrent(this.levelList);
        } else {
            this.midlet.setResumeGame(this.menuMode == 1);
            this.selectionMade = true;
            this.menuMode = 0;
        }
    }
	
    /**
     * Every command goes to HighScoreCanvas.commandAction first and is then handled here. On the
     * level list, OK goes back to the earlier screen and resets selectedLevel to 0, while any
     * other command, such as the implicit select, records the picked index and starts a new game.
     * Either way, the list is detached and dropped.
     */
    public synchronized void commandAction(Command c, Displayable d) {
        super.commandAction(c, d);
        if (d == this.levelList) {
            Display dis = Display.getDisplay(this.midlet);
            if (c == this.okCommand) {
                this.selectedLevel = 0;
                if (this.previousScreen != null) {
                    dis.setCurrent(this.previousScreen);
                } else {
                    dis.setCurrent(this);
                }
                this.previousScreen = null;
            } else {
                this.selectedLevel = this.levelList.getSelectedIndex();
            }
            this.levelList.removeCommand(this.okCommand);
            this.levelList.setCommandListener(null);
            this.levelList = null;
            if (c != this.okCommand) {
                // The worker opens the game on selectionMade, so the level's action is set first.
                this.midlet.setResumeGame(true);
                this.selectionMade = true;
            }
        } else if (c == this.exitCommand) {
            this.midlet.requestQuit();
        } else if (d == this.infoForm && c == this.okCommand) {
            Display dis = Display.getDisplay(this.midlet);
            // Returning from the info form to this canvas stops the timed menu from appearing
            // later.
            if (this.previousScreen == this) {
                this.idleTicks = 100000;
            }
            dis.setCurrent(this.previousScreen);
            this.previousScreen = null;
            // The form is emptied so the next scores or info view starts blank.
            while (this.infoForm.size() > 0) {
                this.infoForm.delete(0);
            }
        } else if (c == this.startCommand) {
            this.menuMode = 1;
            openLevelList();
        } else if (c == this.optionCommand) {
            this.menuMode = 2;
            openLevelList();
        } else if (c == this.scoresCommand) {
            this.infoForm.setTitle(TextResources.getText(40));
            this.infoForm.append(TextResources.getText(0));
            Display dis = Display.getDisplay(this.midlet);
            this.previousScreen = dis.getCurrent();
            dis.setCurrent(this.infoForm);
        } else if (c == this.helpCommand) {
            showInfo(Display.getDisplay(this.midlet).getCurrent());
        }
    }
	
	private void showInfo(Displayable d) {
		StringItem si;
		String s;
		this.infoForm.setTitle(TextResources.getText(30));
		if (names != null) {
			// Three rows, each labelled with text 41 and the rank and showing scores[i][0]; they
			// are added only when names is set.
			for (int i = 0; i < 3; i++) {
				s = TextResources.format(41, new String[]{new StringBuffer().append(" ").append(i + 1).toString()});
				si = new StringItem(s, new StringBuffer().append("").append(scores[i][0]).toString());
				this.infoForm.append(si);
			}
		}
		this.previousScreen = d;
		Display.getDisplay(this.midlet).setCurrent(this.infoForm);
	}

	public void initialize() throws Exception {
		super.initialize();
		// Music starts on the first initialize. If the title image fails to load, drawTitle simply
		// has nothing to draw.
		music.playCurrent();
		try {
			this.titleImage = Image.createImage("/title.png");
		} catch (Exception e) {
		}
		this.softKeyVisible = false;
		this.infoForm = new Form("");
		this.infoForm.addCommand(this.okCommand);
		this.infoForm.setCommandListener(this);
	}

	public void begin() {
		// Clearing selectionMade matters, because the worker would otherwise see the old selection
		// and switch to the game again.
		menuMode = 0;
		selectionMade = false;
		DeviceControl.setLights(0, 100);
		super.begin();
	}


	public void onFrame(int time, int frameCount) {
		try {
			this.idleTicks += time;
			// Fires once, on the frame where the running total reaches 5000 ms. A total already
			// above 5000, such as 100000, disables it.
			if (this.idleTicks >= 5000 && this.idleTicks - time < 5000) {
				showMenu(0);
			}
			// Outside menu modes 1 and 2, each frame sleeps 10 ms.
			switch (menuMode) {
			case 1:
			case 2:
                break;
			default:
				Thread.sleep(10);
				break;
			}
		} catch (Exception ex) {
		}
	}

	public void drawGame(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		drawTitle(g);
	}

	private void drawTitle(Graphics g) {
		if (this.titleImage == null) {
			return;
		}
		// The image is centred inside a 128 by 128 area that is itself centred on the screen. On a
		// 176 by 208 screen with a 100 by 80 image, the area starts at (24, 40) and the image is
		// drawn at (38, 64).
		int tileX = (getWidth() - 128) / 2;
		int tileY = (getHeight() - 128) / 2;
		int x = tileX + (128 - this.titleImage.getWidth()) / 2;
		int y = tileY + (128 - this.titleImage.getHeight()) / 2;
		g.drawImage(this.titleImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void onKeyPressed(int keyCode, int action) {
		showMenu(0);
	}

	public void stop() {
		super.stop();
		// After stop, the timed menu cannot fire, and with the image released only the black
		// background is drawn until initialize loads the image again.
		idleTicks = 100000;
		titleImage = null;
	}

	public boolean isSelectionMade() {
		return selectionMade;
	}
}
