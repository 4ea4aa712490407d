/*
 * Lets the user step a level up and down, draws it as filled bars, and on select starts either a
 * game at that level (mode 0) or a random puzzle from the given category (mode 1). The level field
 * is shared by paint, keyPressed and the bounds in decrementLevel and incrementLevel; every key
 * press ends in repaint, so the bars follow each change.
 */
package com.nokia.mid.appl.chess.gui;

import com.nokia.mid.appl.chess.MainMenuScreen;
import com.nokia.mid.appl.chess.PuzzleLoader;
import com.nokia.mid.appl.chess.MenuSlot;
import com.nokia.mid.appl.chess.GameStorage;
import com.nokia.mid.appl.chess.MainMenu2;
import com.nokia.mid.appl.chess.Board;
import com.nokia.mid.appl.chess.Strings;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Difficulty picker drawn as rising bars: six in mode 0, two in mode 1. barX sets where each group
 * starts. The level runs from 0 to 5 (0 to 1 in mode 1).
 */
public class LevelBarCanvas extends Canvas {

    private Image background;
    private int mode, category, level, barX;
    private Random random;

    public LevelBarCanvas(int selectedMode, int category) {
        mode = selectedMode;
        this.category = category;
        level = 0;
        random = new Random();
        this.setFullScreenMode(true);
        background = GameStorage.menuBackground;
        if (mode == 0) {
            // barX is the left edge of bar 0 with a 12 px step per bar, so mode 0 spans x 68 to
            // 136 and mode 1 spans 92 to 112. Any other mode leaves barX at 0 and paint draws no
            // bars.
            barX = 68;
        } else if (mode == 1) {
            barX = 92;
        }
    }

    protected void paint(Graphics g) {
        Font boldFont = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_LARGE);
        Font smallFont = Font.getFont(0, Font.STYLE_BOLD, 0);
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(boldFont);
        g.setColor(0xd5c453);
        g.drawString(Strings.get(92), 103,
                4, Graphics.HCENTER | Graphics.TOP);
        g.setFont(smallFont);
        g.setColor(0xd5c453);
        g.drawString(Strings.get(109), 104,
                206,
                Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString(Strings.get(3), 204,
                206,
                Graphics.RIGHT | Graphics.BOTTOM);
        if (mode == 0) {
            for (int i = 0; i < 6; i++) {
                g.setColor(0);
                // Bar i is 8 px wide and 20 + 8i tall with its bottom at y 140, and this black
                // copy sits 2 px right and down as a shadow; for i = 5 the height is 60, the top
                // 80 and x 128.
                g.fillRect(i * 12 + barX + 2, 140 - (20 + i * 8) + 2, 8, 20 + i * 8);
                // Bars up to and including the level are filled, so level 0 still lights one bar.
                if (i <= level) {
                    g.setColor(0xd5c453);
                    g.fillRect(i * 12 + barX, 140 - (20 + i * 8), 8, 20 + i * 8);
                }
            }
        } else if (mode == 1) {
            for (int i = 0; i < 2; i++) {
                g.setColor(0);
                g.fillRect(i * 12 + barX + 2, 140 - (20 + i * 8) + 2, 8, 20 + i * 8);
                if (i <= level) {
                    g.setColor(0xd5c453);
                    g.fillRect(i * 12 + barX, 140 - (20 + i * 8), 8, 20 + i * 8);
                }
            }
        }
    }

    protected void keyPressed(int keyCode) {
        // -3 and -2 lower the level, -4 and -1 raise it, -6 or -5 starts play and -7 returns to
        // the menu for the current mode.
        if (keyCode == -3) {
            decrementLevel();
        } else if (keyCode == -4) {
            incrementLevel();
        } else if (keyCode == -2) {
            decrementLevel();
        } else if (keyCode == -1) {
            incrementLevel();
        } else if (keyCode == -6 || keyCode == -5) {
            if (mode == 0) {
                // Mode 0 passes the level in the second MenuSlot; mode 1 below passes 0 there and
                // hands the level to PuzzleLoader instead.
                Board b = new Board(new MenuSlot("", 0), new MenuSlot("", 1, level), 0);
            } else if (mode == 1) {
                PuzzleLoader puzzleLoader = new PuzzleLoader(category, level);
                puzzleLoader.loadHeader();
                if (category == 0) {
                    if (level == 0) {
                        // Math.abs of nextInt modulo n gives an index from 0 to n - 1; level 0
                        // draws from the level-1 count and level 1 from the rest. With countMode0
                        // 10 and countLevel1Mode0 4, level 1 picks from 0 to 5. A count of zero
                        // makes the modulo throw ArithmeticException.
                        puzzleLoader.setPuzzleIndex(Math.abs(random.nextInt() % puzzleLoader.countLevel1Mode0));
                    } else {
                        puzzleLoader.setPuzzleIndex(Math.abs(random.nextInt() % (puzzleLoader.countMode0 - puzzleLoader.countLevel1Mode0)));
                    }
                } else if (category == 1) {
                    if (level == 0) {
                        puzzleLoader.setPuzzleIndex(Math.abs(random.nextInt() % puzzleLoader.countLevel1Mode1));
                    } else {
                        puzzleLoader.setPuzzleIndex(Math.abs(random.nextInt() % (puzzleLoader.countMode1 - puzzleLoader.countLevel1Mode1)));
                    }
                } else if (category == 2) {
                    if (level == 0) {
                        puzzleLoader.setPuzzleIndex(Math.abs(random.nextInt() % puzzleLoader.countLevel1Mode2));
                    } else {
                        puzzleLoader.setPuzzleIndex(Math.abs(random.nextInt() % (puzzleLoader.countMode2 - puzzleLoader.countLevel1Mode2)));
                    }
                } else if (category == 3) {
                    if (level == 0) {
                        puzzleLoader.setPuzzleIndex(Math.abs(random.nextInt() % puzzleLoader.countLevel1Mode3));
                    } else {
                        puzzleLoader.setPuzzleIndex(Math.abs(random.nextInt() % (puzzleLoader.countMode3 - puzzleLoader.countLevel1Mode3)));
                    }
                }
                Board b = new Board(new MenuSlot("", 0), new MenuSlot("", 1, 0), puzzleLoader);
            }
        } else if (keyCode == -7) {
            if (mode == 0) {
                GameStorage.midlet.showScreen(new MainMenuScreen());
            } else if (mode == 1) {
                GameStorage.midlet.showScreen(new MainMenu2());
            }
        }
        // Runs after every key, including keys that have already switched to another screen.
        repaint();
    }

    private void decrementLevel() {
        if (level > 0) {
            level--;
        }
    }

    private void incrementLevel() {
        // The upper bound matches the bar count: 1 for the two bars of mode 1, 5 for the six bars
        // otherwise.
        if (level < (mode == 1 ? 1 : 5)) {
            level++;
        }
    }
}
