package com.nokia.mid.appl.miki;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game. Miki walks five mazes: he collects the coins (eleven a level, 55 in all, which are the
 * score), takes the key, opens the cage with it and leaves by the transporter, which works once the
 * cage is open. The Lord chases him one tile a step and costs a life when he catches him. Taking
 * all coins of a level gives a life. The game is over when the last life is lost or the last
 * level is left. Reaching a level saves it as saveData {1, level} in "AppData"; selected option 1
 * starts from there.
 */
public class Game extends GameScreen {

	/** '#' wall, 'c' coin, 'k' key, 'C' cage, 'T' transporter, 'M' Miki's start, 'L' the Lord's. */
	private static final String[][] LEVELS = {
		{ "###########", "#Mcck.CT..#", "#.#.#.#.#.#", "#c.......c#", "#.##.#.##.#", "#c...c...c#",
		  "#.##.#.##.#", "#c.......c#", "#.#.#.#.#.#", "#....c....#", "#c.......L#", "###########" },
		{ "###########", "#M..c#c..k#", "#.##.#.##.#", "#c#.....#c#", "#.#.###.#.#", "#c..#T#..c#",
		  "#.#.#C#.#.#", "#c#.....#c#", "#.##.#.##.#", "#c...L...c#", "#....c....#", "###########" },
		{ "###########", "#M.c...c..#", "#.#######.#", "#c...k...c#", "####.#.####", "#c.......c#",
		  "#.###C###.#", "#c..#T#..c#", "#.#.###.#.#", "#c.......c#", "#L...c....#", "###########" },
		{ "###########", "#c...#...c#", "#.#.#k#.#.#", "#c#.....#c#", "#...##T##.#", "#c#..#C#..#",
		  "#.#...c...#", "#M..#.#..c#", "##.##.##.##", "#c...L...c#", "#c..#.#..c#", "###########" },
		{ "###########", "#M.c.#.c.k#", "#.#..#..#.#", "#c.#.c.#.c#", "#.#.....#.#", "#c..#C#..c#",
		  "##..#T#..##", "#c...#...c#", "#.#.....#.#", "#c.......L#", "#....c....#", "###########" } };

	private static final int COLUMNS = 11, ROWS = 12, HEADER = 16;
	private static final int[] STEPS = { 1, -1, COLUMNS, -COLUMNS };
	/** Milliseconds the end message shows, and before the Lord sets off. */
	private static final int MESSAGE_TIME = 2000, LORD_WAIT = 1000;

	private final String levelLabel = Strings.get(3), livesLabel = Strings.get(5);
	private char[][] map;
	private int level, score, lives, coinsLeft, selectedOption;
	private int mikiX, mikiY, startX, startY, lordX, lordY, lordStartX, lordStartY;
	/** totalTime of the Lord's next step, and of the game's end (-1 while it runs). */
	private int lordTime, endTime = -1;
	private boolean hasKey, cageOpen, chasing, over = true;
	private String message;

	public void setSelectedOption(int option) {
		selectedOption = option;
	}

	/** True while a started game can continue. */
	public boolean isSoundOn() {
		return !over;
	}

	public boolean isOver() {
		return over;
	}

	public int getScore() {
		return score;
	}

	/** Starts a game from the first level, or from the saved one when option 1 was chosen. */
	public synchronized void start() {
		super.start();
		int first = 0;
		if (selectedOption == 1 && saveData.length > 1 && saveData[1] < LEVELS.length) {
			first = saveData[1];
		}
		score = 0;
		lives = 3;
		endTime = -1;
		message = null;
		over = false;
		loadLevel(first);
		if (first == 0) {
			SoundManager.playIntro();
		} else {
			SoundManager.playGameStart();
		}
	}

	private void loadLevel(int n) {
		level = n;
		map = new char[ROWS][];
		coinsLeft = 0;
		for (int y = 0; y < ROWS; y++) {
			map[y] = LEVELS[n][y].toCharArray();
			for (int x = 0; x < COLUMNS; x++) {
				if (map[y][x] == 'M') {
					startX = x;
					startY = y;
					map[y][x] = '.';
				} else if (map[y][x] == 'L') {
					lordStartX = x;
					lordStartY = y;
					map[y][x] = '.';
				} else if (map[y][x] == 'c') {
					coinsLeft++;
				}
			}
		}
		hasKey = false;
		cageOpen = false;
		toStart();
	}

	/** Miki and the Lord go back to their starts; the Lord waits a moment. */
	private void toStart() {
		mikiX = startX;
		mikiY = startY;
		lordX = lordStartX;
		lordY = lordStartY;
		chasing = false;
		lordTime = totalTime + LORD_WAIT;
	}

	public void onFrame(int fps, int totalTime) {
		synchronized (this) {
			if (endTime >= 0) {
				over = totalTime >= endTime;
			}
			while (endTime < 0 && totalTime >= lordTime) {
				if (!chasing) {
					chasing = true;
					SoundManager.playEffect(1);
				}
				stepLord();
				lordTime += 350 - 40 * level;
				catchMiki();
			}
		}
		try {
			// As on the title, a short sleep slows the shared loop.
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}
	}

	/** One step along a shortest way to Miki over the open tiles (not walls, not a closed cage). */
	private void stepLord() {
		int[] distance = new int[ROWS * COLUMNS], queue = new int[ROWS * COLUMNS];
		int head = 0, tail = 0;
		queue[tail++] = mikiY * COLUMNS + mikiX;
		distance[queue[0]] = 1;
		while (head < tail) {
			int at = queue[head++];
			for (int d = 0; d < STEPS.length; d++) {
				int next = at + STEPS[d];
				char c = map[next / COLUMNS][next % COLUMNS];
				if (distance[next] == 0 && c != '#' && c != 'C') {
					distance[next] = distance[at] + 1;
					queue[tail++] = next;
				}
			}
		}
		int here = lordY * COLUMNS + lordX, best = here;
		for (int d = 0; d < STEPS.length; d++) {
			if (distance[here + STEPS[d]] != 0 && distance[here + STEPS[d]] < distance[best]) {
				best = here + STEPS[d];
			}
		}
		lordX = best % COLUMNS;
		lordY = best / COLUMNS;
	}

	private void catchMiki() {
		if (lordX != mikiX || lordY != mikiY) {
			return;
		}
		SoundManager.playEffect(2);
		if (--lives == 0) {
			end(6);
			SoundManager.playGameOver();
		} else {
			toStart();
		}
	}

	/** Shows the message of this id; the game is over when its time has passed. */
	private void end(int text) {
		message = Strings.get(text);
		endTime = totalTime + MESSAGE_TIME;
	}

	public void onKeyDown(int keyCode, int gameAction) {
		switch (gameAction) {
			case UP:
				move(0, -1);
				break;
			case DOWN:
				move(0, 1);
				break;
			case LEFT:
				move(-1, 0);
				break;
			case RIGHT:
				move(1, 0);
				break;
		}
	}

	public void onKeyRepeat(int keyCode, int gameAction) {
		onKeyDown(keyCode, gameAction);
	}

	private synchronized void move(int sx, int sy) {
		if (over || endTime >= 0) {
			return;
		}
		int x = mikiX + sx, y = mikiY + sy;
		char c = map[y][x];
		if (c == '#') {
			return;
		}
		if (c == 'C') {
			// The cage opens with the key; without it, it is a wall.
			if (hasKey) {
				map[y][x] = '.';
				cageOpen = true;
				SoundManager.playEffect(0);
			}
			return;
		}
		mikiX = x;
		mikiY = y;
		if (c == 'c') {
			map[y][x] = '.';
			score++;
			SoundManager.playCoin();
			if (--coinsLeft == 0) {
				lives++;
				SoundManager.playBonus();
			}
		} else if (c == 'k') {
			map[y][x] = '.';
			hasKey = true;
			SoundManager.playKey();
		} else if (c == 'T' && cageOpen) {
			SoundManager.playTransport();
			if (level + 1 == LEVELS.length) {
				end(12);
				SoundManager.playGameEnd();
			} else {
				loadLevel(level + 1);
				saveData = new byte[] { 1, (byte) level };
				saveScores();
			}
			return;
		}
		catchMiki();
	}

	public synchronized void paintContent(Graphics g) {
		int w = getWidth(), h = getHeight();
		int tile = Math.min(w / COLUMNS, (h - HEADER) / ROWS);
		int left = (w - tile * COLUMNS) / 2, top = HEADER + (h - HEADER - tile * ROWS) / 2;
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0xFFFFFF);
		g.drawString(levelLabel + " " + (level + 1), 2, 1, Graphics.LEFT | Graphics.TOP);
		g.drawString(score + "/55", w / 2, 1, Graphics.HCENTER | Graphics.TOP);
		g.drawString(livesLabel + " " + lives, w - 2, 1, Graphics.RIGHT | Graphics.TOP);
		for (int y = 0; y < ROWS; y++) {
			for (int x = 0; x < COLUMNS; x++) {
				int px = left + x * tile, py = top + y * tile;
				switch (map[y][x]) {
					case '#':
						g.setColor(0x806040);
						g.fillRect(px, py, tile, tile);
						break;
					case 'c':
						g.setColor(0xFFD000);
						g.fillArc(px + 4, py + 4, tile - 8, tile - 8, 0, 360);
						break;
					case 'k':
						g.setColor(0x00C0FF);
						g.fillRect(px + 3, py + 6, tile - 6, tile - 12);
						break;
					case 'C':
						g.setColor(0xC0C0C0);
						for (int bar = 2; bar < tile; bar += 4) {
							g.drawLine(px + bar, py + 1, px + bar, py + tile - 2);
						}
						break;
					case 'T':
						g.setColor(0xFF00FF);
						if (cageOpen) {
							g.fillRect(px + 1, py + 1, tile - 2, tile - 2);
						} else {
							g.drawRect(px + 1, py + 1, tile - 3, tile - 3);
						}
						break;
				}
			}
		}
		g.setColor(0x30FF30);
		g.fillRect(left + mikiX * tile + 2, top + mikiY * tile + 2, tile - 4, tile - 4);
		g.setColor(0xFF3030);
		g.fillRect(left + lordX * tile + 2, top + lordY * tile + 2, tile - 4, tile - 4);
		if (message != null) {
			g.setColor(0xFFFFFF);
			g.drawString(message, w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
		}
	}
}
