/*
 * Shows a title and description for one game kind and offers Start and Back commands. The
 * constructor derives both texts from kind and variant through updateTitle and addDescription, and
 * commandAction either starts a ChessGame or navigates back. Every branch acts only when variant
 * equals kind, as in the (7, 7) and (6, 6) pairs DifficultyMenu passes. Any other pair leaves the
 * title empty, appends nothing and makes Start do nothing.
 */
package com.nokia.mid.appl.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class GameSetupForm extends Form implements CommandListener {

    /**
     * Labelled with string 141. commandAction tells it apart from backCommand by identity.
     */
    private Command startCommand;
    private Command backCommand;

    /**
     * Taken from the second constructor argument. It must equal kind for any title, text or game
     * start to happen.
     */
    private int variant;
    /**
     * Selects the game, with 0 to 7 recognised. Kinds 6 and 7 also make Back lead to
     * DifficultyMenu instead of GameModeMenu.
     */
    private int kind;

    /**
     * The title starts empty because super must run before kind and variant are stored, and
     * updateTitle replaces it once they are.
     */
    public GameSetupForm(int kind, int highlighted) {
        super("");
        this.variant = highlighted;
        this.kind = kind;
        // updateTitle and addDescription both read kind and variant, so they must run after both
        // fields are assigned.
        updateTitle();
        addDescription();
        startCommand = new Command(Localizer.getString(141), Command.SCREEN, 0);
        backCommand = new Command(Localizer.getString(139), Command.BACK, 0);
        this.addCommand(backCommand);
        this.addCommand(startCommand);
        // The form handles its own commands, so commandAction sees only backCommand and
        // startCommand.
        this.setCommandListener(this);
    }

    /**
     * Start passes kind as the first ChessGame argument and 0 as the second. For example, kind 4
     * with variant 4 builds new ChessGame(4, 0). The new object is neither stored nor set as a
     * screen here.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            // DifficultyMenu is what creates kinds 6 and 7, so Back returns there. Every other
            // kind returns to GameModeMenu.
            if (kind != 6 && kind != 7) {
                GameData.midlet.setScreen(new GameModeMenu());
            } else {
                GameData.midlet.setScreen(new DifficultyMenu());
            }
        } else if (command == startCommand) {
            if (kind == 0) {
                switch (variant) {
                    case 0:
                        new ChessGame(0, 0);
                        break;
                }
            } else if (kind == 2) {
                switch (variant) {
                    case 2:
                        new ChessGame(2, 0);
                        break;
                }
            } else if (kind == 5) {
                switch (variant) {
                    case 5:
                        new ChessGame(5, 0);
                        break;
                }
            } else if (kind == 1) {
                switch (variant) {
                    case 1:
                        new ChessGame(1, 0);
                        break;
                }
            } else if (kind == 4) {
                switch (variant) {
                    case 4:
                        new ChessGame(4, 0);
                        break;

                }
            } else if (kind == 3) {
                switch (variant) {
                    case 3:
                        new ChessGame(3, 0);
                        break;
                }
            } else if (kind == 6) {
                switch (variant) {
                    case 6:
                        new ChessGame(6, 0);
                        break;
                }
            } else if (kind == 7) {
                switch (variant) {
                    case 7:
                        new ChessGame(7, 0);
                        break;
                }
            }
        }
    }

    /**
     * Maps each kind to its localized title, for example kind 1 to string 103. An unrecognised
     * kind, or a variant that differs from it, keeps the empty title given to super.
     */
    private void updateTitle() {
        if (kind == 0) {
            switch (variant) {
                case 0:
                    this.setTitle(Localizer.getString(87));
                    break;
            }
        } else if (kind == 2) {
            switch (variant) {
                case 2:
                    this.setTitle(Localizer.getString(59));
                    break;
            }
        } else if (kind == 5) {
            switch (variant) {
                case 5:
                    this.setTitle(Localizer.getString(97));
                    break;

            }
        } else if (kind == 1) {
            switch (variant) {
                case 1:
                    this.setTitle(Localizer.getString(103));
                    break;

            }
        } else if (kind == 4) {
            switch (variant) {
                case 4:
                    this.setTitle(Localizer.getString(5));
                    break;
            }
        } else if (kind == 3) {
            switch (variant) {
                case 3:
                    this.setTitle(Localizer.getString(62));
                    break;
            }
        } else if (kind == 6) {
            switch (variant) {
                case 6:
                    this.setTitle(Localizer.getString(82));
                    break;
            }
        } else if (kind == 7) {
            switch (variant) {
                case 7:
                    this.setTitle(Localizer.getString(22));
                    break;
            }
        }
    }

    /**
     * Appends the kind's description as one string item, for example string 83 for kind 6. Each
     * description's string number is its title's number plus one (87 and 88, 5 and 6, 22 and 23).
     */
    private void addDescription() {
        if (kind == 0) {
            switch (variant) {
                case 0:
                    this.append(Localizer.getString(88));
                    break;
            }
        } else if (kind == 2) {
            switch (variant) {
                case 2:
                    this.append(Localizer.getString(60));
                    break;
            }
        } else if (kind == 5) {
            switch (variant) {
                case 5:
                    this.append(Localizer.getString(98));
                    break;
            }
        } else if (kind == 1) {
            switch (variant) {
                case 1:
                    this.append(Localizer.getString(104));
                    break;
            }
        } else if (kind == 4) {
            switch (variant) {
                case 4:
                    this.append(Localizer.getString(6));
                    break;
            }
        } else if (kind == 3) {
            switch (variant) {
                case 3:
                    this.append(Localizer.getString(63));
                    break;
            }
        } else if (kind == 7) {
            switch (variant) {
                case 7:
                    this.append(Localizer.getString(23));
                    break;
            }
        } else if (kind == 6) {
            switch (variant) {
                case 6:
                    this.append(Localizer.getString(83));
                    break;
            }
        }
    }
}
