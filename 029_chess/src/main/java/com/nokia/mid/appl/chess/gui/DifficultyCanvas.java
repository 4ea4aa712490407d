/*
 * Full-screen level picker, drawn as a row of rising bars with a title and two soft-key labels
 * over the shared menu background. Mode 0 offers six levels and starts a ChessGame at the chosen
 * level. Mode 1 offers two levels and starts a puzzle game with a random puzzle from a
 * PuzzleLoader built for the given variant and level. Key presses move the level within its
 * bounds, start the game, or go back to MainMenu or SettingsMenu. Every key press ends in a
 * repaint.
 */
package com.nokia.mid.appl.chess.gui;

import com.nokia.mid.appl.chess.ChessGame;
import com.nokia.mid.appl.chess.GameData;
import com.nokia.mid.appl.chess.Localizer;
import com.nokia.mid.appl.chess.MainMenu;
import com.nokia.mid.appl.chess.MenuItem;
import com.nokia.mid.appl.chess.PuzzleLoader;
import com.nokia.mid.appl.chess.SettingsMenu;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DifficultyCanvas extends Canvas {
    private int mode;
    private int variant;
    private int level;
    private Image backgroundImage;
    /**
     * Left edge of the first bar, set so the group sits near the 104-pixel centre line: six bars
     * span 68 pixels (68 to 136), and two span 20 (92 to 112). Any other mode leaves it at 0, and
     * paint draws no bars.
     */
    private int barOffsetX;
    private Random random;

    public DifficultyCanvas(int mode, int variant) {
        this.mode = mode;
        this.variant = variant;
        this.level = 0;
        this.random = new Random();
        this.setFullScreenMode(true);
        this.backgroundImage = GameData.menuBackImage;
        if (mode == 0) {
            this.barOffsetX = 68;
        } else if (mode == 1) {
            this.barOffsetX = 92;
        }

    }

    protected void paint(Graphics graphics) {
        Font tf = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_LARGE);
        Font ebf = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_MEDIUM);
        graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(tf);
        graphics.setColor(0);
        graphics.drawString(
                Localizer.getString(89),
                104,
                5,
                Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0x4272b5);
        // Anchor 17 equals TOP|HCENTER. Drawing the blue copy 1 pixel up and left of the black one
        // leaves the black showing as a shadow.
        graphics.drawString(Localizer.getString(89), 103, 4, Graphics.TOP | 17);

        graphics.setFont(ebf);
        graphics.setColor(0);
        graphics.drawString(
                Localizer.getString(105),
                104,
                206,
                Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString(Localizer.getString(3), 204, 206,
                Graphics.BOTTOM | Graphics.RIGHT);
        int i;
        if (this.mode == 0) {
            for (i = 0; i < 6; ++i) {
                graphics.setColor(0);
                // Bar i is 20+8i pixels tall. Its black shadow has its bottom at 142, and the blue
                // bar has its bottom at 140 and sits 2 pixels further left; e.g. i=5 gives a
                // 60-pixel bar whose shadow top is at 82.
                graphics.fillRect(i * 12 + this.barOffsetX + 2, 142 - (20 + i * 8), 8, 20 + i * 8);
                // Every bar up to and including level is filled, so level 0 still shows one blue
                // bar.
                if (i <= this.level) {
                    graphics.setColor(0x4272b5);
                    graphics.fillRect(i * 12 + this.barOffsetX, 140 - (20 + i * 8), 8, 20 + i * 8);
                }
            }
        } else if (this.mode == 1) {
            // Level ranges 0-1 here, one value per bar.
            for (i = 0; i < 2; ++i) {
                graphics.setColor(0);
                graphics.fillRect(i * 12 + this.barOffsetX + 2, 142 - (20 + i * 8), 8, 20 + i * 8);
                if (i <= this.level) {
                    graphics.setColor(0x4272b5);
                    graphics.fillRect(i * 12 + this.barOffsetX, 140 - (20 + i * 8), 8, 20 + i * 8);
                }
            }
        }

    }

    protected void keyPressed(int keyCode) {
        // -1..-4 are the navigation keys, -6/-5 left soft key and select, -7 right soft key
        if (keyCode == -3) {
            this.decrementLevel();
        } else if (keyCode == -4) {
            this.incrementLevel();
        } else if (keyCode == -2) {
            this.decrementLevel();
        } else if (keyCode == -1) {
            this.incrementLevel();
        } else if (keyCode == -6 || keyCode == -5) {
            if (this.mode == 0) {
                new ChessGame(new MenuItem("", 0), new MenuItem("", 1,
                        this.level), 0);
            } else if (this.mode == 1) {
                PuzzleLoader puzzleLoader = new PuzzleLoader(variant, level);
                puzzleLoader.readHeader();
                if (variant == 0) {
                    if (level == 0) {
                        // Math.abs of nextInt modulo a count gives an index in 0..count-1. Level 0
                        // draws from the variant's fifth-to-eighth group count, and level 1 from
                        // its first-to-fourth count minus that one; e.g. counts 30 and 10 give an
                        // index in 0..19. The counts are used only after readHeader has run.
                        puzzleLoader.setPuzzleIndex(Math.abs(random.nextInt() % puzzleLoader.fifthGroupCount));
                    } else {
                        puzzleLoader.setPuzzleIndex(Math.abs(random.nextInt() % (puzzleLoader.firstGroupCount - puzzleLoader.fifthGroupCount)));
                    }
                } else if (variant == 1) {
                    if (level == 0) {
                        puzzleLoader.setPuzzleIndex(Math.abs(random.nextInt() % puzzleLoader.sixthGroupCount));
                    } else {
                        puzzleLoader.setPuzzleIndex(Math.abs(random.nextInt() % (puzzleLoader.secondGroupCount - puzzleLoader.sixthGroupCount)));
                    }
                } else if (variant == 2) {
                    if (level == 0) {
                        puzzleLoader.setPuzzleIndex(Math.abs(random.nextInt() % puzzleLoader.seventhGroupCount));
                    } else {
                        puzzleLoader.setPuzzleIndex(Math.abs(random.nextInt() % (puzzleLoader.thirdGroupCount - puzzleLoader.seventhGroupCount)));
                    }
                } else if (variant == 3) {
                    if (level == 0) {
                        puzzleLoader.setPuzzleIndex(Math.abs(random.nextInt() % puzzleLoader.eighthGroupCount));
                    } else {
                        puzzleLoader.setPuzzleIndex(Math.abs(random.nextInt() % (puzzleLoader.fourthGroupCount - puzzleLoader.eighthGroupCount)));
                    }
                }

                // Puzzle games pass 0 in the second MenuItem whatever level was chosen; the level
                // reaches only the loader.
                new ChessGame(new MenuItem("", 0),
                        new MenuItem("", 1, 0), puzzleLoader);
            }
        } else if (keyCode == -7) {
            if (this.mode == 0) {
                GameData.midlet.setScreen(new MainMenu());
            } else if (this.mode == 1) {
                GameData.midlet.setScreen(new SettingsMenu());
            }
        }

        this.repaint();
    }

    private void decrementLevel() {
        if (this.level > 0) {
            --this.level;
        }

    }

    private void incrementLevel() {
        // The upper bound is 1 in mode 1 and 5 otherwise, matching the number of bars paint draws.
        if (this.level < (this.mode == 1 ? 1 : 5)) {
            ++this.level;
        }

    }
}
