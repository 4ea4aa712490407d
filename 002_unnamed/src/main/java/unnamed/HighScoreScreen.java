/*
 * Draws a title screen and uses one shared Form to show either help text or a score list,
 * switching the display between itself and that form through commands. commandAction routes each
 * command. For the form, it remembers which screen to return to; for the yes and no commands, it
 * hands the choice to the midlet's endGame. tick adds up elapsed time to trigger setMode(0) once,
 * starts the menu music on the first tick, and sleeps briefly when no choice is pending. onHide
 * stops the music and sets the timer past the threshold.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public class HighScoreScreen extends ScreenBase {
	
	private ScoreStore records;
	private boolean drawTitle = true;
	private Image titleImage;
	private Form form;
	private ScoreListener listener;
	private boolean firstFrame = true;
	private boolean actionDone;
	private Displayable previousScreen;
	private int pendingChoice;
	private int timer = 0;
	/**
	 * Static, so every instance shares one player. Playback starts in tick and stops in onHide.
	 */
	static MusicPlayer musicPlayer = new MusicPlayer();
	
	public void setListener(ScoreListener listener) {
		this.listener = listener;
	}

	/**
	 * Passes true to endGame only for choice 1 (yes). It then clears the pending choice, so tick
	 * goes back to sleeping between ticks.
	 */
	private void applyChoice() {
		midlet.endGame(pendingChoice == 1);
		actionDone = true;
		pendingChoice = 0;
	}
	
	public void resetTimer() {
		// Setting the timer far above tick's 3000 threshold stops the crossing test there from
		// succeeding.
		timer = 100000; 
	}

	public synchronized void commandAction(Command command, Displayable displayable) {
		super.commandAction(command, displayable);

		if (command == backCommand) {
			midlet.requestExit();
		} else if (displayable == form && command == returnCommand) {
			Display display = Display.getDisplay(midlet);
			// When the form returns to this screen, the timer is set past the threshold so the
			// one-time mode switch does not fire after the return.
			if (previousScreen == this) {
				timer = 100000;
			}
			display.setCurrent(previousScreen);
			previousScreen = null;
			// Emptying the form lets help text or score rows be appended fresh the next time it is
			// shown.
			while(form.size() > 0){
				form.delete(0);
			}
		} else if (command == yesCommand) {
			pendingChoice = 1;
			applyChoice();
		} else if (command == noCommand) {
			pendingChoice = 2;
			applyChoice();
		} else if (command == helpCommand) {
			form.setTitle(TextTable.getText(10));
			// The key codes for the game actions are turned into key names. These names are
			// substituted into text 0 in the order left, right, up, down, fire.
			int[] commandKeyCodes = { getKeyCode(Canvas.LEFT),
									getKeyCode(Canvas.RIGHT),
									getKeyCode(Canvas.UP),
									getKeyCode(Canvas.DOWN),
									getKeyCode(Canvas.FIRE) };
			String helpString = TextTable.getText(0,
					new String[] { getKeyName(commandKeyCodes[0]),
									getKeyName(commandKeyCodes[1]),
									getKeyName(commandKeyCodes[2]),
									getKeyName(commandKeyCodes[3]),
									getKeyName(commandKeyCodes[4]) });
			form.append(helpString);
			Display display = Display.getDisplay(midlet);
			// Remembered so the return command can bring this screen back.
			previousScreen = display.getCurrent();
			display.setCurrent(form);
		} else if (command == recordsCommand) {
			showRecords(Display.getDisplay(midlet).getCurrent());
		}
	}
	
	/**
	 * Lists every row for difficulty 0 only. Each row is labelled with its stored name,
	 * reformatted through text 4, and shows the score as its value.
	 */
	private void showRecords(Displayable d) {	
		form.setTitle(TextTable.getText(8));
		if (records != null) {
			int difficulty = 0;
			for (int row = 0; row < records.getCount(); row++) {
				String dateFormat = TextTable.getText(4);
				String recordName = " ";
				try {
					// The name is read as an eight-character string split into parts 0-2, 2-4 and
					// 4-8. If the name is shorter, substring throws and the raw name stays as the
					// label, because recordName was assigned before the split.
					recordName = records.getNameAt(difficulty, row);
					String dd = records.getNameAt(difficulty, row).substring(0, 2);
					String mm = records.getNameAt(difficulty, row).substring(2, 4);
					String yyyy = records.getNameAt(difficulty, row).substring(4, 8);
					// Only the first occurrence of each marker is replaced. A template without a
					// marker simply leaves out that part.
					recordName = new String(dateFormat);
					int markerIndex;
					if ((markerIndex = recordName.indexOf("DD")) != -1) {
						recordName = new StringBuffer().append(recordName.substring(0, markerIndex)).append(dd)
								.append(recordName.substring(markerIndex + 2)).toString();
					}
					if ((markerIndex = recordName.indexOf("MM")) != -1) {
						recordName = new StringBuffer().append(recordName.substring(0, markerIndex)).append(mm)
								.append(recordName.substring(markerIndex + 2)).toString();
					}
					if ((markerIndex = recordName.indexOf("YYYY")) != -1) {
						recordName = new StringBuffer().append(recordName.substring(0, markerIndex)).append(yyyy)
								.append(recordName.substring(markerIndex + 4)).toString();
					}
				} catch (StringIndexOutOfBoundsException ex) { }
				StringItem item;
				item = new StringItem(recordName, "" + records.getScoreAt(difficulty, row));
				form.append(item);
			}
		}
		previousScreen = d;
		Display.getDisplay(midlet).setCurrent(form);
	}

	public void initForm(Object param) throws Exception {
		super.initForm(param);

		// The form carries only the return command and reports back to this screen's
		// commandAction.
		form = new Form("");
		form.addCommand(returnCommand);
		form.setCommandListener(this);
	}

	public void setRecords(ScoreStore records) {
		this.records = records;
	}

	public void onEnter() {
		try {
			// A missing title image is tolerated; drawTitle then draws nothing.
			titleImage = Image.createImage("/title.png");
		} catch (Exception ex) {
		}

		pendingChoice = 0;
		actionDone = false;
		drawTitle = true;
		super.onEnter();
	}

	public void resetTimerQuietly() {
		timer = 100000;
	}

	public void tick(int elapsed, int keyData) {
		try {
			// setMode(0) runs once, on the tick where timer reaches 3000; the 100000 set
			// elsewhere keeps it from running.
			timer += elapsed;
			if (timer >= 3000) {
				if (timer - elapsed < 3000){
					setMode(0);
				}
			}
			// Music starts on the first tick after construction or after onHide has reset
			// firstFrame.
			if (firstFrame) {
				firstFrame = false;
				musicPlayer.playMenuTrack();
			}
			// With no pending choice, each tick sleeps 10 ms. Interruptions and any other
			// exceptions are swallowed.
			switch (pendingChoice) {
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

	public void drawScreen(Graphics g) {
		// Background and title are painted only once after showNotify or onEnter sets drawTitle;
		// later calls draw nothing. The background is black on colour displays and white
		// otherwise.
		if (drawTitle) {
			if (Display.getDisplay(midlet).isColor()) {
				g.setColor(0, 0, 0);
			} else {
				g.setColor(255, 255, 255);
			}
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
		}

		if (drawTitle) {
			drawTitle = false;
			drawTitle(g);
		}
	}

	private void drawTitle(Graphics g) {
		if (titleImage == null) return;
		// Centres the image inside a 128 by 160 area, which is itself centred on the canvas. On a
		// 176 by 208 canvas with a 100 by 40 image, x = 24 + 14 = 38 and y = 24 + 60 = 84.
		int x = ((this.getWidth() - 128) / 2) + (128 - titleImage.getWidth()) / 2;
		int y = ((this.getHeight() - 160) / 2) + (160 - titleImage.getHeight()) / 2;
		
		g.drawImage(titleImage, x, y, Graphics.LEFT | Graphics.TOP);
	}
	
	public void onPointerPressed(int x, int y) {
		setMode(0);
	}

	public void showNotify() {
		super.showNotify();
		drawTitle = true;
	}

	public void onHide() {
		super.onHide();
		musicPlayer.stopMusic();
		firstFrame = true;
		// Sets the timer past the threshold and drops the image, which onEnter loads again.
		timer = 100000;
		titleImage = null;
	}
	
	public boolean isActionDone() {
		return actionDone;
	}
}
