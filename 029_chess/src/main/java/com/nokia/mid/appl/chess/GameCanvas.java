/*
 * Draws the chess board, pieces, cursor, selection and move markers, a top status line with a
 * running clock, an in-game menu and a captured-pieces popup on a full-screen 208-pixel canvas. It
 * also turns raw key presses into cursor moves, piece selection and moves on the shared ChessGame.
 * keyPressed sets the flags menuOpen, pieceSelected, statusShown, popupOpen and computerTurn, and
 * paint reads the same flags to decide which layers to draw. A thread started from the constructor
 * repaints once a second so the clock advances. Menu entries live in GameData.pendingMessages and
 * are dispatched by comparing the chosen text with localized strings.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.SplashCanvas;
import com.nokia.mid.appl.chess.pieces.Piece;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Milliseconds added to the system clock before drawTimer subtracts the game's turn start, so
     * the displayed time can be shifted from outside.
     */
    public long timeOffset;
    public boolean computerTurn;
    public boolean pieceSelected;
    public boolean inputEnabled;
    /**
     * Static and rewritten by drawTimer on every paint with the milliseconds since
     * game.getTurnStart(), so it is only as fresh as the last repaint.
     */
    public static long elapsedTime;

    /**
     * hasMoved and turnEnded are set by the string-100 menu action. In the computer-turn branch of
     * keyPressed they decide whether setTurn, syncTurn or neither runs before the splash screen
     * opens.
     */
    private boolean hasMoved = false;
    private boolean turnEnded = false;

    private int screenSize;
    private int boardX;
    private int boardY;
    private int cursorRow;
    private int cursorCol;
    private int selectedRow;
    private int selectedCol;
    private int cellSize;
    private int menuIndex;
    private int viewState;
    private int moveResult;
    private int phase;
    /**
     * Either 0 or minus the small font height. paint sets it while the bottom bar is shown on turn
     * 1, which shifts the board image, pieces and cursor up; the right soft key resets it to 0.
     */
    private int statusOffset;
    /**
     * Fill colour behind the board and the top band. setTheme changes it only when the name
     * matches string 136 (white) or string 7 (black); otherwise it keeps its value, which starts
     * as 0 (black).
     */
    private int themeColor;

    private ChessGame game;
    private SoundPlayer selector;
    private Thread thread;
    private String statusText;

    private boolean menuOpen;
    private boolean statusShown;
    private boolean timerVisible;
    private boolean showTargets;
    private boolean showMoves;
    private boolean showFooter;
    private boolean showTopHint;
    private boolean popupOpen;
    /**
     * Makes the computer-turn branch of keyPressed act only once. After that branch has opened a
     * splash screen or swallowed a key, later keys reach normal handling.
     */
    private boolean moveMade;

    /**
     * Filled by computeLegalMoves and computeCaptureMoves when a piece is picked up with the
     * select key. drawMoveMarkers reads them whenever pieceSelected is set.
     */
    private Move[] legalMoves;
    private Move[] captureMoves;

    public GameCanvas(ChessGame g) {
        selector = new SoundPlayer();
        game = g;
        initialize();
    }

    /**
     * Unlike select-key handling, this does not recompute legalMoves or captureMoves, so markers
     * drawn afterwards come from their current contents.
     */
    public void selectCell(int r, int c) {
        selectedRow = r;
        selectedCol = c;
        pieceSelected = true;
    }

    /**
     * Called with the selected piece's name, so that name becomes the status text. phase is set to
     * 3 on every call.
     */
    public void setTheme(String themeName) {
        statusText = themeName;
        if (themeName.compareTo(Localizer.getString(136)) == 0) {
            themeColor = 0xFFFFFF;
        } else if (themeName.compareTo(Localizer.getString(7)) == 0) {
            themeColor = 0x000000;
        }
        phase = 3;
    }

    public void disableInput() {
        inputEnabled = false;
    }

    public void enableInput() {
        inputEnabled = true;
    }

    public void showTimer() {
        timerVisible = true;
    }

    public void hideTimer() {
        timerVisible = false;
    }

    /**
     * While the bottom bar is up, arrow and select keys are ignored. The left soft key calls
     * advancePromotion, and the right soft key calls promotePawn and hides the bar.
     */
    public void showStatus() {
        statusShown = true;
        repaint();
    }

    /**
     * Nothing is drawn while GameData.soundEnabled is set.
     */
    protected void paint(Graphics g) {
        if (GameData.soundEnabled) {
            return;
        }
        // Lifts the board by one small-font line when the bottom bar is shown on turn 1. The value
        // stays until the right soft key clears statusShown.
        if (statusShown && game.getTurn() == 1) {
            statusOffset = -Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        }
        // Layers are drawn in this order: board, cursor, selection and markers, clock, bottom bar,
        // menu, mode-2 footer, then the popup on top. The board layers are skipped while the menu
        // is open because drawMenu paints its own background image.
        switch (viewState) {
            case 0:
                if (!menuOpen) {
                    drawBoard(g);
                }
                if (!menuOpen && inputEnabled) {
                    drawCursor(g);
                }
                if (!menuOpen && pieceSelected) {
                    drawSelection(g);
                    drawMoveMarkers(g);
                }
                if (!menuOpen) {
                    drawTimer(g);
                }
                if (statusShown) {
                    drawBottomBar(g);
                }
                if (menuOpen) {
                    drawMenu(g);
                }
                if (game.gameMode == 2) {
                    drawFooter(g);
                }
                if (popupOpen) {
                    drawCapturedPieces(g);
                }
                return;
            default:
                return;
        }
    }

    // raw key codes: -1..-4 arrows, -5 select, -6 left soft key, -7 right soft key
    protected void keyPressed(int keyCode) {
        // The same flag that blanks paint also drops every key.
        if (GameData.soundEnabled) {
            return;
        }
        // While the captured-pieces popup is open, only the right soft key does anything, and it
        // closes the popup.
        if (popupOpen && keyCode == -7) {
            popupOpen = false;
            return;
        } else if (popupOpen) {
            return;
        }
        // Mode 2 hands the select and left soft keys to savedGame.select and the right soft key to
        // deselect. It ignores every other key, so the board cursor does not move in that mode.
        if (game.gameMode == 2) {
            if (keyCode == -5 || keyCode == -6) {
                game.savedGame.select();
                return;
            } else if (keyCode == -7) {
                game.savedGame.deselect();
                return;
            } else {
                return;
            }
        }
        // In mode 3 during the computer's turn, a key acts on the status text. Strings 94 and 117
        // start a new random game and 130 restarts with the setup; any other text becomes 130, so
        // the next press restarts. moveMade is set first so the splash branch below is skipped,
        // and the key then continues into normal handling.
        if (computerTurn && game.gameMode == 3) {
            moveMade = true;
            if (statusText.compareTo(Localizer.getString(94)) == 0) {
                game.newRandomGame();
            } else if (statusText.compareTo(Localizer.getString(130)) == 0) {
                game.restartWithSetup();
            } else if (statusText.compareTo(Localizer.getString(117)) == 0) {
                game.newRandomGame();
            } else {
                statusText = Localizer.getString(130);
            }
        }
        // Unless the status text is 119 or 117, this settles the turn value, opens SplashCanvas(2)
        // on turn 0 or SplashCanvas(1) on turn 1, and swallows the key. moveMade then keeps it
        // from repeating.
        if (computerTurn && !moveMade) {
            if (statusText.compareTo(Localizer.getString(119)) == 0 || statusText == Localizer.getString(117)) {
                moveMade = true;
                return;
            }
            // In mode 0 before hasMoved is set, the turn is written back as 0 or 1, so any value
            // other than 0 becomes 1. Otherwise syncTurn runs only while turnEnded is clear.
            if (!hasMoved && game.gameMode == 0) {
                if (game.getTurn() == 0) {
                    game.setTurn(0);
                } else {
                    game.setTurn(1);
                }
            } else if (!turnEnded) {
                game.syncTurn();
            }
            if (game.getTurn() == 0) {
                GameData.midlet.setScreen(new SplashCanvas(2));
            } else if (game.getTurn() == 1) {
                GameData.midlet.setScreen(new SplashCanvas(1));
            }
            moveMade = true;
            return;
        }
        // Arrows do nothing while the bottom bar is up. With the menu open, up and left both
        // select the previous entry and down and right select the next, wrapping at the ends;
        // otherwise they move the cursor.
        if (keyCode == -1) {
            if (statusShown) {
                return;
            }
            if (menuOpen) {
                menuUp();
            } else if (inputEnabled) {
                moveCursorUp();
            }
        } else if (keyCode == -2) {
            if (statusShown) {
                return;
            }
            if (menuOpen) {
                menuDown();
            } else if (inputEnabled) {
                moveCursorDown();
            }
        } else if (keyCode == -3) {
            if (statusShown) {
                return;
            }
            if (menuOpen) {
                menuUp();
            } else if (inputEnabled) {
                moveCursorLeft();
            }
        } else if (keyCode == -4) {
            if (statusShown) {
                return;
            }
            if (menuOpen) {
                menuDown();
            } else if (inputEnabled) {
                moveCursorRight();
            }
        } else if (keyCode == -6) {
            // The left soft key does nothing while the status text equals string 33. Otherwise it
            // activates a menu entry, advances a promotion, or builds and opens the menu.
            if (statusText.compareTo(Localizer.getString(33)) == 0) {
                return;
            }
            if (menuOpen) {
                activateMenuItem(keyCode);
            } else if (statusShown) {
                game.advancePromotion();
                repaint();
            } else {
                // The menu is rebuilt in GameData.pendingMessages on each open. Its entries depend
                // on mode, on undo being possible, and on whose turn it is. menuIndex is reset
                // first so it stays inside the new, possibly shorter, array.
                menuIndex = 0;
                // In modes 0 and 1, entry 133 (revertToHistory) is offered only when canUndo()
                // holds and it is the player's turn. Entry 125 (the captured-pieces popup) is
                // always offered, and entry 100 only on the player's turn.
                if (game.gameMode == 0 || game.gameMode == 1) {
                    if (game.canUndo()) {
                        if (!computerTurn) {
                            GameData.pendingMessages = new String[]{Localizer.getString(133), Localizer.getString(125), Localizer.getString(100)};
                        } else {
                            GameData.pendingMessages = new String[]{Localizer.getString(125)};
                        }
                    } else if (!computerTurn) {
                        GameData.pendingMessages = new String[]{Localizer.getString(125), Localizer.getString(100)};
                    } else {
                        GameData.pendingMessages = new String[]{Localizer.getString(125)};
                    }
                    menuOpen = true;
                } else if (game.gameMode == 3) {
                    if (!computerTurn) {
                        GameData.pendingMessages = new String[]{Localizer.getString(110)};
                        menuOpen = true;
                        repaint();
                        return;
                    }
                    GameData.pendingMessages = new String[]{Localizer.getString(130)};
                    repaint();
                    return;
                } else if (game.gameMode == 5 && !computerTurn) {
                    GameData.pendingMessages = new String[]{Localizer.getString(100)};
                    menuOpen = true;
                    repaint();
                    return;
                } else if (game.gameMode == 4 && game.moveSent) {
                    GameData.pendingMessages = new String[]{Localizer.getString(99)};
                    menuOpen = true;
                }
            }
        } else if (keyCode == -7) {
            // The right soft key backs out one level at a time. It drops the selection, else
            // closes the menu, else confirms promotion and hides the bottom bar, else calls
            // startGame and leaves for MainMenu2, stopping GameData.game first in mode 5.
            if (pieceSelected) {
                pieceSelected = false;
            } else if (menuOpen) {
                menuOpen = false;
            } else if (statusShown) {
                game.promotePawn();
                statusShown = false;
                statusOffset = 0;
                repaint();
            } else {
                if (game.gameMode == 4 || game.gameMode == 5) {
                    if (game.gameMode == 5) {
                        GameData.game.stop();
                    }
                    game.startGame();
                } else {
                    game.startGame();
                }
                if (game.gameMode == 0) {
                }
                GameData.midlet.setScreen(new MainMenu2());
            }
        } else if (keyCode == -5) {
            if (statusShown) {
                return;
            }
            if (menuOpen) {
                activateMenuItem(keyCode);
            } else if (pieceSelected && inputEnabled) {
                // validateMove codes 0 and 4 both make the move and clear the selection. Codes 1,
                // 5 and 6 keep the piece selected and put a message in the status line; any other
                // code changes nothing.
                int result = game.validateMove(selectedRow, selectedCol, cursorRow, cursorCol);
                if (result == 0) {
                    game.makeMove(selectedRow, selectedCol, cursorRow, cursorCol);
                    pieceSelected = false;
                } else if (result == 1) {
                    statusText = Localizer.getString(49);
                } else if (result == 4) {
                    game.makeMove(selectedRow, selectedCol, cursorRow, cursorCol);
                    pieceSelected = false;
                } else if (result == 5) {
                    statusText = Localizer.getString(48);
                } else if (result == 6) {
                    statusText = Localizer.getString(9);
                }
            } else if (inputEnabled && game.squareStatus(cursorRow, cursorCol) == 2) {
                selector.playSelect();
                selectedRow = cursorRow;
                selectedCol = cursorCol;
                setTheme(game.board[selectedRow][selectedCol].getName());
                pieceSelected = true;
                computeCaptureMoves();
                computeLegalMoves();
            }
        } else {
            // Any other key code is handled only in mode 0, where pushPosition receives it.
            // checkRepetition's result then chooses the action: 1 calls cyclePiece and 3 calls
            // clearSquare on the cursor square when nothing is selected, and 2 calls movePiece
            // from the selection to the cursor when something is.
            if (game.getGameMode() != 0) {
                return;
            }
            game.pushPosition(keyCode);
            moveResult = game.checkRepetition();
            switch (moveResult) {
                case 1:
                    if (!pieceSelected) {
                        game.cyclePiece(cursorRow, cursorCol);
                    }
                    break;
                case 2:
                    if (pieceSelected) {
                        game.movePiece(selectedRow, selectedCol, cursorRow, cursorCol);
                        pieceSelected = false;
                    }
                    break;
                case 3:
                    if (!pieceSelected) {
                        game.clearSquare(cursorRow, cursorCol);
                        break;
                    }
                    break;
            }
        }
        repaint();
    }

    /**
     * Repaints once a second with no exit, which is what advances the clock. Exceptions from sleep
     * are ignored.
     */
    public void run() {
        while (true) {
            repaint();
            try {
                thread.sleep(1000L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Hides the cursor, selection and markers, and routes the next key into the computer-turn
     * branch of keyPressed.
     */
    public void beginComputerTurn() {
        computerTurn = true;
    }

    public void setCursor(int r, int c) {
        cursorRow = r;
        cursorCol = c;
    }

    public void setShowTargets(boolean t) {
        showTargets = t;
    }

    public void setShowMoves(boolean m) {
        showMoves = m;
    }

    public void showFooter() {
        showFooter = true;
    }

    public void showTopHint() {
        showTopHint = true;
    }

    /**
     * Keeps each getAttacks move only if, after it is applied to a copy of the board,
     * MoveSearcher.isKingAttacked is false for game.getCheckedSide(). For example, 5 attacks of
     * which 2 expose the king leave a 3-element captureMoves.
     */
    public void computeCaptureMoves() {
        Piece piece = game.board[selectedRow][selectedCol];
        Move[] rawMoves = piece.getAttacks(game.board, selectedRow, selectedCol);
        if (rawMoves.length == 0) {
            captureMoves = new Move[0];
            return;
        }
        Move[] valid = new Move[rawMoves.length];
        int count = 0;
        // keep only moves that do not leave the own king attacked
        for (int i = 0; i < rawMoves.length; i++) {
            Piece[][] copy = ChessGame.copyBoard(game.board);
            ChessGame.whitePlayer.grid.applyMove(copy, rawMoves[i], game.getTurn());
            if (!MoveSearcher.isKingAttacked(copy, game.getCheckedSide())) {
                valid[count] = rawMoves[i];
                count++;
            }
        }
        if (count == 0) {
            captureMoves = new Move[0];
            return;
        }
        // count is at least 1 here, so the do-while copies indices count-1 down to 0 and stops
        // without going negative.
        captureMoves = new Move[count];
        do {
            count--;
            captureMoves[count] = valid[count];
        } while (count != 0);
    }

    /**
     * Applies the same king-safety filter as computeCaptureMoves, but to getMoves. The result
     * feeds the markers drawn while showMoves is on.
     */
    public void computeLegalMoves() {
        Piece piece = game.board[selectedRow][selectedCol];
        Move[] rawMoves = piece.getMoves(game.board, selectedRow, selectedCol);
        if (rawMoves.length == 0) {
            legalMoves = new Move[0];
            return;
        }
        Move[] valid = new Move[rawMoves.length];
        int count = 0;
        // keep only moves that do not leave the own king attacked
        for (int i = 0; i < rawMoves.length; i++) {
            Piece[][] copy = ChessGame.copyBoard(game.board);
            ChessGame.whitePlayer.grid.applyMove(copy, rawMoves[i], game.getTurn());
            if (!MoveSearcher.isKingAttacked(copy, game.getCheckedSide())) {
                valid[count] = rawMoves[i];
                count++;
            }
        }
        if (count == 0) {
            legalMoves = new Move[0];
            return;
        }
        legalMoves = new Move[count];
        do {
            count--;
            legalMoves[count] = valid[count];
        } while (count != 0);
    }

    /**
     * Acts on the entry under menuIndex by comparing its text with localized strings, so entries
     * must equal Localizer output exactly. An entry that matches none of the strings does nothing.
     */
    private void activateMenuItem(int keyCode) {
        if (GameData.pendingMessages[menuIndex].compareTo(Localizer.getString(133)) == 0) {
            game.revertToHistory();
            menuOpen = false;
        } else if (GameData.pendingMessages[menuIndex].compareTo(Localizer.getString(45)) == 0) {
            game.startGame();
            GameData.midlet.setScreen(new MainMenu2());
        } else if (GameData.pendingMessages[menuIndex].compareTo(Localizer.getString(100)) == 0) {
            // Entry 100 removes the "singleplayer" store. In mode 0 it adds one to both wins and
            // losses and rewrites "sstatistics"; in mode 5 it sets drawOffered and sends the
            // game's network data.
            GameData.deleteStore("singleplayer");
            if (game.gameMode == 0) {
                GameData.wins = GameData.wins + 1;
                GameData.losses = GameData.losses + 1;
                GameData.deleteStore("sstatistics");
                GameData.saveStatistics();
            }
            if (game.gameMode == 5) {
                game.drawOffered = true;
                byte[] data = game.buildNetworkData();
                GameData.game.sendPayload(data, false);
            }
            if (inputEnabled) {
                hasMoved = true;
            }
            turnEnded = true;
            disableInput();
            hideTimer();
            beginComputerTurn();
            menuOpen = false;
            statusText = Localizer.getString(101);
            repaint();
            // The recursive call enters keyPressed's computer-turn branch with moveMade still
            // clear. Because turnEnded is now set, syncTurn is skipped, and a splash screen for
            // the side to move opens unless the status text matches 119 or 117.
            keyPressed(keyCode);
        } else if (GameData.pendingMessages[menuIndex].compareTo(Localizer.getString(125)) == 0) {
            popupOpen = true;
        } else if (GameData.pendingMessages[menuIndex].compareTo(Localizer.getString(110)) == 0) {
            // Entry 110 reloads the board, hands the turn to the computer and sets status text
            // 117. The next key press therefore reaches newRandomGame through the mode-3 branch of
            // keyPressed.
            game.reloadBoard();
            disableInput();
            hideTimer();
            beginComputerTurn();
            menuOpen = false;
            statusText = Localizer.getString(117);
            repaint();
        } else if (GameData.pendingMessages[menuIndex].compareTo(Localizer.getString(130)) == 0) {
            game.restartWithSetup();
        } else if (GameData.pendingMessages[menuIndex].compareTo(Localizer.getString(99)) == 0) {
            game.passTurn();
        }
    }

    /**
     * The layout is fixed for a 208 by 208 screen: 22-pixel cells put the 176-pixel board at x 16
     * to 192 and y 30 to 206. The repaint thread is started last, after the fields that paint
     * reads have been set.
     */
    private void initialize() {
        menuIndex = 0;
        pieceSelected = false;
        showTopHint = false;
        showFooter = true;
        menuOpen = false;
        inputEnabled = true;
        statusShown = false;
        timerVisible = true;
        popupOpen = false;
        moveMade = false;
        setFullScreenMode(true);
        statusText = "";
        screenSize = 208;
        cellSize = 22;
        int gridSize = cellSize * 8;
        boardX = 16;
        boardY = 30;
        statusOffset = 0;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Fills the screen with themeColor and draws the board image shifted by statusOffset. It then
     * refills the top 27-pixel band, still in themeColor, and draws each piece at its cell corner:
     * row 0 col 0 at (16, 30) and row 7 col 7 at (170, 184), each moved down by statusOffset.
     */
    private void drawBoard(Graphics g) {
        g.setColor(themeColor);
        g.fillRect(0, 0, 208, 208);
        g.drawImage(GameData.boardImage, 0, 0 + statusOffset, Graphics.TOP | Graphics.LEFT);
        g.fillRect(0, 0, 208, 27);
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                if (game.board[r][c] != null) {
                    if (game.board[r][c].getSide() == 1) {
                        g.setColor(0);
                    } else {
                        g.setColor(0xFFFFFF);
                    }
                    g.drawImage(pieceImage(game.board[r][c], 0), (c * cellSize) + boardX, (r * cellSize) + boardY + statusOffset, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Lays captured pieces out eight per row from the top-left corner of the screen, without the
     * board offset. It stops at the first null slot, so captured pieces must sit at the front of
     * game.capturedPieces with no gaps.
     */
    private void drawCapturedPieces(Graphics g) {
        int idx = 0;
        int k = 1;
        g.setColor(0x777777);
        g.fillRect(0, 0, 208, 208);
        g.setColor(0xFFFFFF);
        g.drawString(Localizer.getString(3), 208, 208, Graphics.BOTTOM | Graphics.RIGHT);
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                if (game.capturedPieces[idx] != null) {
                    g.drawImage(pieceImage(game.capturedPieces[idx], 0), c * cellSize, r * cellSize, Graphics.TOP | Graphics.LEFT);
                    idx++;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Picks an index in GameData.pieceImages from the piece's kind and side. For kinds 1 to 3,
     * whether getColumn() is 0 also chooses between two images; for example, kind 2, side 1,
     * column 0 gives index 10. Kinds not listed, such as 5, return null.
     */
    private Image pieceImage(Piece p, int weather) {
        Image pic = null;
        switch (p.getKind()) {
            case 0:
                if (p.getSide() == 0) {
                    pic = GameData.pieceImages[0];
                    break;
                } else {
                    pic = GameData.pieceImages[1];
                    break;
                }
            case 1:
                if (p.getSide() == 0) {
                    if (p.getColumn() == 0) {
                        pic = GameData.pieceImages[12];
                        break;
                    } else {
                        pic = GameData.pieceImages[13];
                        break;
                    }
                } else if (p.getColumn() == 0) {
                    pic = GameData.pieceImages[14];
                    break;
                } else {
                    pic = GameData.pieceImages[15];
                    break;
                }
            case 2:
                if (p.getSide() == 0) {
                    if (p.getColumn() == 0) {
                        pic = GameData.pieceImages[8];
                        break;
                    } else {
                        pic = GameData.pieceImages[9];
                        break;
                    }
                } else if (p.getColumn() == 0) {
                    pic = GameData.pieceImages[10];
                    break;
                } else {
                    pic = GameData.pieceImages[11];
                    break;
                }
            case 3:
                if (p.getSide() == 0) {
                    if (p.getColumn() == 0) {
                        pic = GameData.pieceImages[4];
                        break;
                    } else {
                        pic = GameData.pieceImages[5];
                        break;
                    }
                } else if (p.getColumn() == 0) {
                    pic = GameData.pieceImages[6];
                    break;
                } else {
                    pic = GameData.pieceImages[7];
                    break;
                }
            case 4:
                if (p.getSide() == 0) {
                    pic = GameData.pieceImages[16];
                    break;
                } else {
                    pic = GameData.pieceImages[17];
                    break;
                }
            case 6:
                if (p.getSide() == 0) {
                    pic = GameData.pieceImages[2];
                    break;
                } else {
                    pic = GameData.pieceImages[3];
                    break;
                }
        }
        return pic;
    }

    /**
     * Each marker is drawn 8 pixels into its target cell and does not use statusOffset. A target
     * at row 2, col 3 draws at (90, 82).
     */
    private void drawMoveMarkers(Graphics g) {
        if (!computerTurn) {
            if (showMoves) {
                for (int i = 0; i < legalMoves.length; i++) {
                    g.drawImage(GameData.possibleImage, (legalMoves[i].getToCol() * cellSize) + boardX + 8, (legalMoves[i].getToRow() * cellSize) + boardY + 8, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (showTargets) {
                for (int i = 0; i < captureMoves.length; i++) {
                    g.drawImage(GameData.possibleImage, (captureMoves[i].getToCol() * cellSize) + boardX + 8, (captureMoves[i].getToRow() * cellSize) + boardY + 8, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * The frame starts one pixel above and to the left of the cell, so it surrounds the cell.
     */
    private void drawSelection(Graphics g) {
        if (!computerTurn) {
            g.drawImage(GameData.selectedImage, (selectedCol * cellSize) + boardX - 1, (selectedRow * cellSize) + boardY - 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Uses the same one-pixel outset as the selection frame and moves with statusOffset like the
     * board.
     */
    private void drawCursor(Graphics g) {
        if (!computerTurn) {
            g.drawImage(GameData.cursorImage, (cursorCol * cellSize) + boardX - 1, (cursorRow * cellSize) + boardY - 1 + statusOffset, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawFooter(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0);
        g.fillRect(0, 208 - g.getFont().getHeight(), 208, g.getFont().getHeight());
        g.setColor(0xFFFFFF);
        if (showTopHint) {
            g.drawString(Localizer.getString(78), 104, 208, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (showFooter) {
            g.drawString(Localizer.getString(3), 208, 208, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * When the bottom bar is up, the top band is filled white on turn 0 and black otherwise.
     * Status and clock text are grey either way, with the status text centred on y 13, the middle
     * of the 27-pixel band.
     */
    private void drawTimer(Graphics g) {
        Font statusFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font clockFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        long[] timeParts = new long[4];
        if (statusShown) {
            if (game.getTurn() == 0) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0);
            }
            g.fillRect(0, 0, 208, 27);
        }
        if (game.getTurn() == 0) {
            g.setColor(0x777777);
        } else {
            g.setColor(0x777777);
        }
        g.setFont(statusFont);
        if (statusText != "") {
            g.drawString(statusText, 8, 13 - statusFont.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
        // For an elapsed time of 754300 ms, the loops give 1 ten-minute, 2 minutes, 3 ten-seconds
        // and 4 seconds, which draw as 12:34.
        long ms = System.currentTimeMillis() + timeOffset;
        elapsedTime = ms - game.getTurnStart();
        long time = elapsedTime;
        // split into minute and second digits, whole hours are dropped
        for (; time > 3600000; time -= 3600000) {
        }
        for (; time / 600000 > 0; time -= 600000) {
            timeParts[3] = timeParts[3] + 1;
        }
        for (; time / 60000 > 0; time -= 60000) {
            timeParts[2] = timeParts[2] + 1;
        }
        for (; time / 10000 > 0; time -= 10000) {
            timeParts[1] = timeParts[1] + 1;
        }
        timeParts[0] = time / 1000;
        // The clock is right-aligned at x 200 and is not drawn in modes 4 and 5, although
        // elapsedTime is still updated.
        if (timerVisible) {
            g.setFont(clockFont);
            if (game.gameMode != 4 && game.gameMode != 5) {
                g.drawString(timeParts[3] + "" + timeParts[2] + ":" + timeParts[1] + "" + timeParts[0], 200, 13 - clockFont.getHeight() / 2, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /**
     * The heading is drawn twice, first in black one pixel down and to the right and then in
     * colour, which gives a shadow. Entries start at y 10 plus the heading height and are one
     * medium-font line apart; the entry at menuIndex is drawn bold in another colour.
     */
    private void drawMenu(Graphics g) {
        Font head = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font bigb = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font smb = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.drawImage(GameData.menuBackImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(head);
        g.setColor(0);
        g.drawString(Localizer.getString(80), 104, 5, Graphics.TOP | Graphics.HCENTER);
        g.setColor(4354741);
        g.drawString(Localizer.getString(80), 103, 4, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0);
        g.setFont(smb);
        g.drawString(Localizer.getString(3), 204, 206, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawString(Localizer.getString(105), 104, 206, Graphics.BOTTOM | Graphics.HCENTER);
        g.setFont(small);
        g.setColor(0);
        for (int i = 0; i < GameData.pendingMessages.length; i++) {
            if (i == menuIndex) {
                g.setFont(bigb);
                g.setColor(23775);
                g.drawString(GameData.pendingMessages[i], 10, i * small.getHeight() + 10 + head.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.setFont(small);
            } else {
                g.setColor(0);
                g.drawString(GameData.pendingMessages[i], 10, i * small.getHeight() + 10 + head.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws a black strip one small-font line high across the bottom, with string 122 at the left
     * edge and string 105 at the right.
     */
    private void drawBottomBar(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0);
        g.fillRect(0, 208 - g.getFont().getHeight(), 208, g.getFont().getHeight());
        g.setColor(0xFFFFFF);
        g.drawString(Localizer.getString(122), 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(Localizer.getString(105), 208, 208, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Cursor moves stop at 0 and 7 on each axis instead of wrapping.
     */
    private void moveCursorUp() {
        if (cursorRow > 0) {
            cursorRow--;
        }
    }

    private void moveCursorDown() {
        if (cursorRow < 7) {
            cursorRow++;
        }
    }

    private void moveCursorLeft() {
        if (cursorCol > 0) {
            cursorCol--;
        }
    }

    private void moveCursorRight() {
        if (cursorCol < 7) {
            cursorCol++;
        }
    }

    /**
     * Menu moves wrap: with three entries, moving down from index 2 gives 0 and moving up from 0
     * gives 2.
     */
    private void menuDown() {
        if (menuIndex < GameData.pendingMessages.length - 1) {
            menuIndex++;
        } else {
            menuIndex = 0;
        }
    }

    private void menuUp() {
        if (menuIndex > 0) {
            menuIndex--;
        } else {
            menuIndex = GameData.pendingMessages.length - 1;
        }
    }
}
