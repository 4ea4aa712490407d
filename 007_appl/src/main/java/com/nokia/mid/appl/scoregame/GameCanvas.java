package com.nokia.mid.appl.scoregame;

import com.nokia.mid.appl.np.np;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

// Written for this build from its callers (np, MainMenu, InfoForm, RefreshTask): the game screen.
// A well of 6 columns by 13 rows (grid[column][row], row 0 at the top; 0 empty, 1-4 a colour).
// The player's piece is three cells on top of each other, taken from the player's stock of three
// pieces (stock[0][piece][cell], top cell first; slots[0][piece] is 1 until the piece is played,
// selection[0] is the piece in play, position its column and top row). Three or more cells of one
// colour in a row or a column flash (blocks[row][0] and [1]: bit masks of the row's cells in a
// row run and in a column run) and vanish; the cells above fall. Each such clearing by the player
// scores 10 a cell times the level and costs the rival a life; once the player's three pieces are
// played, the rival drops one of its own (stock[1], slots[1], selection[1]) into the emptiest
// column. A rival without lives is beaten (haveBeat): the next level starts on an empty well. A
// piece that finds no room at the top costs the player a life and empties the well; with no lives
// left the game is over and its score goes into the high scores.
public class GameCanvas extends Canvas implements CommandListener {
	// states: 0 start, 1 menu, 11 to 13 a game (np saves a game in states 11 to 74), 75 game over
	private static final int TITLE = 0, MENU = 1, PLAY = 11, CLEAR_PLAYER = 12, CLEAR_RIVAL = 13, OVER = 75;
	private static final int COLUMNS = 6, ROWS = 13;
	private static final int[] COLOURS = { 0x000000, 0xE02020, 0x20C020, 0x3060FF, 0xF0D020 };

	public boolean paused = false;
	public int state = TITLE;
	public int savedState = 0;
	public int resumeFlag = 0;
	public int gameState = 0; // 1 while a game read from the record store waits for Continue
	public int score = 0;
	public int level = 1;
	public int[] position = new int[2];
	public int[][] grid = new int[COLUMNS][ROWS];
	public int[][][] stock = new int[2][3][3];
	public int[] selection = new int[2];
	public int[][] slots = new int[2][3];
	public int[][] blocks = new int[ROWS][2];
	public int enemyLives = 0;
	public boolean haveBeat = false;
	public int playerLives = 0;

	private np midlet = null;
	private MainMenu menu = null;
	private AlertPlayer sound = new AlertPlayer();
	private Timer timer = null;
	private Random random = new Random();
	private int ticks = 0;
	private Command backCommand = new Command(LocaleStrings.getString(2), Command.BACK, 1);

	public GameCanvas(np midlet_) {
		midlet = midlet_;
		menu = new MainMenu(LocaleStrings.getString(0), List.IMPLICIT, midlet, this);
		sound.enable();
		addCommand(backCommand);
		setCommandListener(this);
	}
	//=========================================================================
	// GAME - called by np and MainMenu
	//=========================================================================
	public boolean isGameInProgress() {
		return state > 10 && state < 75;
	}

	public void resetGame() {
		grid = new int[COLUMNS][ROWS];
		blocks = new int[ROWS][2];
		score = 0;
		level = 1;
		playerLives = 3;
		enemyLives = 3;
		haveBeat = false;
		resumeFlag = 0;
		gameState = 0;
		fill(0);
		fill(1);
		newPiece();
		state = PLAY;
		sound.playTone(1, 0);
	}

	public void resumeGame() {
		// a game read from the record store goes on in the state it was saved in
		if (!isGameInProgress())
			state = savedState;
		gameState = 0;
	}

	// Saves the game (np writes it with the high scores); a finished game's score enters the table.
	public void saveGame(boolean finished) {
		if (finished) {
			for (int i = 0; i < 5; i++) {
				if (score > midlet.scores[i]) {
					for (int j = 4; j > i; j--) {
						midlet.scores[j] = midlet.scores[j - 1];
						midlet.levels[j] = midlet.levels[j - 1];
						midlet.entries[j] = midlet.entries[j - 1];
					}
					midlet.scores[i] = score;
					midlet.levels[i] = level;
					midlet.entries[i] = new String[] { midlet.getYear(), midlet.getMonth(), midlet.getDay() };
					break;
				}
			}
		}
		midlet.openStore("score");
		midlet.saveScores();
		midlet.closeStore();
	}

	public String gridToString() {
		StringBuffer s = new StringBuffer();
		for (int c = 0; c < COLUMNS; c++)
			for (int r = 0; r < ROWS; r++)
				s.append(grid[c][r]).append('}');
		return s.toString();
	}

	public String stockToString() {
		StringBuffer s = new StringBuffer();
		for (int p = 0; p < 2; p++)
			for (int k = 0; k < 3; k++)
				for (int i = 0; i < 3; i++)
					s.append(stock[p][k][i]).append('}');
		return s.toString();
	}
	//=========================================================================
	// REFRESH - timer tick (RefreshTask, every 100 ms while shown)
	//=========================================================================
	public synchronized void refresh() {
		if (paused)
			return;
		ticks++;
		if (state == TITLE && ticks > 20) {
			showMenu();
		} else if (state == PLAY && !haveBeat && ticks >= Math.max(2, 10 - level)) {
			ticks = 0;
			if (free(position[0], position[1] + 1))
				position[1]++;
			else
				landPiece();
		} else if ((state == CLEAR_PLAYER || state == CLEAR_RIVAL) && ticks >= 5) {
			clearMatches();
		}
		repaint();
	}

	protected void showNotify() {
		ticks = 0;
		timer = new Timer();
		timer.schedule(new RefreshTask(this), 100, 100);
	}

	protected void hideNotify() {
		if (timer != null)
			timer.cancel();
		timer = null;
	}

	public void commandAction(Command c, Displayable d) {
		showMenu();
	}

	protected synchronized void keyPressed(int keyCode) {
		if (state < PLAY || state == OVER) {
			showMenu();
			return;
		}
		if (state != PLAY)
			return;
		if (haveBeat) { // the next level starts on a key
			haveBeat = false;
			return;
		}
		int action = getGameAction(keyCode);
		int[] piece = stock[0][selection[0]];
		if (action == LEFT && free(position[0] - 1, position[1])) {
			position[0]--;
		} else if (action == RIGHT && free(position[0] + 1, position[1])) {
			position[0]++;
		} else if (action == UP) { // the colours turn round, the bottom one to the top
			int bottom = piece[2];
			piece[2] = piece[1];
			piece[1] = piece[0];
			piece[0] = bottom;
		} else if (action == DOWN) {
			while (free(position[0], position[1] + 1))
				position[1]++;
			landPiece();
		} else if (action == FIRE) { // the next piece of the stock not yet played takes its place
			for (int k = 1; k < 3; k++) {
				if (slots[0][(selection[0] + k) % 3] == 1) {
					selection[0] = (selection[0] + k) % 3;
					break;
				}
			}
		}
		repaint();
	}
	//=========================================================================
	// RULES
	//=========================================================================
	private void showMenu() {
		if (state == TITLE) {
			state = MENU;
			gameState = resumeFlag;
		}
		menu.show(midlet, this);
		midlet.setScreen(menu);
	}

	// true when the three cells of a piece with its top at (column, row) are in the well and empty
	private boolean free(int column, int row) {
		if (column < 0 || column >= COLUMNS || row < 0 || row + 3 > ROWS)
			return false;
		return grid[column][row] == 0 && grid[column][row + 1] == 0 && grid[column][row + 2] == 0;
	}

	private void fill(int side) {
		for (int k = 0; k < 3; k++) {
			for (int i = 0; i < 3; i++)
				stock[side][k][i] = 1 + random.nextInt(4);
			slots[side][k] = 1;
		}
		selection[side] = 0;
	}

	private void landPiece() {
		for (int i = 0; i < 3; i++)
			grid[position[0]][position[1] + i] = stock[0][selection[0]][i];
		slots[0][selection[0]] = 0;
		settle(CLEAR_PLAYER, 0);
	}

	// After a drop: the runs flash, or the next turn comes
	private void settle(int clearing, int side) {
		ticks = 0;
		if (findMatches())
			state = clearing;
		else
			nextTurn(side);
	}

	private boolean findMatches() {
		boolean found = false;
		for (int r = 0; r < ROWS; r++)
			for (int c = 0; c < COLUMNS; c++) {
				int v = grid[c][r];
				if (v == 0)
					continue;
				if (c + 2 < COLUMNS && grid[c + 1][r] == v && grid[c + 2][r] == v) {
					blocks[r][0] |= 7 << c;
					found = true;
				}
				if (r + 2 < ROWS && grid[c][r + 1] == v && grid[c][r + 2] == v) {
					blocks[r][1] |= 1 << c;
					blocks[r + 1][1] |= 1 << c;
					blocks[r + 2][1] |= 1 << c;
					found = true;
				}
			}
		return found;
	}

	private void clearMatches() {
		int cells = 0;
		for (int r = 0; r < ROWS; r++) {
			for (int c = 0; c < COLUMNS; c++)
				if (((blocks[r][0] | blocks[r][1]) & (1 << c)) != 0) {
					grid[c][r] = 0;
					cells++;
				}
			blocks[r][0] = 0;
			blocks[r][1] = 0;
		}
		for (int c = 0; c < COLUMNS; c++) // the cells above fall
			for (int r = ROWS - 1, to = ROWS - 1; r >= 0; r--)
				if (grid[c][r] != 0) {
					int v = grid[c][r];
					grid[c][r] = 0;
					grid[c][to--] = v;
				}
		int side = state == CLEAR_PLAYER ? 0 : 1;
		if (side == 0) {
			score += cells * 10 * level;
			enemyLives--;
			sound.playTone(2, 2);
		}
		settle(state, side);
	}

	private void nextTurn(int side) {
		state = PLAY;
		if (enemyLives <= 0) { // the rival is beaten: the next level on an empty well
			haveBeat = true;
			level++;
			enemyLives = level + 2;
			grid = new int[COLUMNS][ROWS];
			fill(0);
			sound.playTone(3, 5);
		} else if (side == 0 && slots[0][0] + slots[0][1] + slots[0][2] == 0) {
			fill(0);
			if (rivalDrops()) {
				settle(CLEAR_RIVAL, 1);
				return;
			}
		}
		newPiece();
	}

	// The rival's piece goes into the column with the most room; false when none has room
	private boolean rivalDrops() {
		int column = 0, room = 0;
		for (int c = 0; c < COLUMNS; c++) {
			int r = 0;
			while (r < ROWS && grid[c][r] == 0)
				r++;
			if (r > room) {
				room = r;
				column = c;
			}
		}
		if (room < 3)
			return false;
		int k = selection[1];
		for (int i = 0; i < 3; i++)
			grid[column][room - 3 + i] = stock[1][k][i];
		slots[1][k] = 0;
		selection[1] = (k + 1) % 3;
		if (selection[1] == 0)
			fill(1);
		return true;
	}

	private void newPiece() {
		selection[0] = slots[0][0] == 1 ? 0 : slots[0][1] == 1 ? 1 : 2;
		position[0] = 2;
		position[1] = 0;
		if (!free(2, 0)) { // no room at the top: a life is lost
			sound.vibrate();
			playerLives--;
			if (playerLives <= 0) {
				state = OVER;
				resumeFlag = 0;
				saveGame(true);
				sound.playTone(3, 4);
			} else {
				grid = new int[COLUMNS][ROWS];
			}
		}
	}
	//=========================================================================
	// PAINT
	//=========================================================================
	protected void paint(Graphics g) {
		int w = getWidth(), h = getHeight();
		int cell = Math.min(8, (h - 2) / ROWS);
		g.setColor(0x000000);
		g.fillRect(0, 0, w, h);
		g.setColor(0xFFFFFF);
		if (state < PLAY) {
			g.drawString(LocaleStrings.getString(0), w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
			return;
		}
		g.drawRect(1, 0, COLUMNS * cell + 1, ROWS * cell + 1);
		for (int c = 0; c < COLUMNS; c++)
			for (int r = 0; r < ROWS; r++) {
				boolean flashing = ((blocks[r][0] | blocks[r][1]) & (1 << c)) != 0;
				drawCell(g, flashing && ticks % 2 == 0 ? 0xFFFFFF : COLOURS[grid[c][r]], 2 + c * cell, 1 + r * cell, cell);
			}
		if (state == PLAY && !haveBeat)
			for (int i = 0; i < 3; i++)
				drawCell(g, COLOURS[stock[0][selection[0]][i]], 2 + position[0] * cell, 1 + (position[1] + i) * cell, cell);
		int x = COLUMNS * cell + 8;
		g.setColor(0xFFFFFF);
		g.drawString(Integer.toString(score), x, 0, Graphics.TOP | Graphics.LEFT);
		g.drawString(Integer.toString(level), x, 14, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < playerLives; i++)
			drawCell(g, 0x20C020, x + i * 6, 30, 5);
		for (int i = 0; i < enemyLives; i++)
			drawCell(g, 0xE02020, x + i * 6, 38, 5);
		// the pieces of the stock still to play
		for (int k = 0, n = 0; k < 3; k++)
			if (slots[0][k] == 1 && k != selection[0]) {
				for (int i = 0; i < 3; i++)
					drawCell(g, COLOURS[stock[0][k][i]], x + n * 8, 48 + i * 6, 6);
				n++;
			}
		g.setColor(0xFFFFFF);
		if (state == OVER)
			g.drawString(LocaleStrings.getString(6), w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
		else if (haveBeat)
			g.drawString(LocaleStrings.getFormattedString(12, new String[] { Integer.toString(level) }), w / 2, h / 2,
					Graphics.HCENTER | Graphics.BASELINE);
	}

	private static void drawCell(Graphics g, int colour, int x, int y, int size) {
		if (colour == 0)
			return;
		g.setColor(colour);
		g.fillRect(x, y, size - 1, size - 1);
	}
}
