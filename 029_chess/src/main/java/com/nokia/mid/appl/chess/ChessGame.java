/*
 * Runs one chess game over a board and a captured-piece list that are both static, so each new
 * instance wipes the previous position and registers itself as GameData.gameBoard. Each
 * constructor fills the board from a different source: the start position, save-record bytes, a
 * PuzzleLoader, a LevelFactory level or GameData.pendingData. All but the level constructor then
 * call updateGameState, which derives turn from ply parity, reports check or mate, and either
 * starts a computer search or enables input. A move normally passes through validateMove, makeMove
 * and advanceTurn and returns to updateGameState; in puzzle mode makeMove only compares the move
 * with the loader's expected one. Positions are serialised one byte per square by encodeBoard and
 * decodeBoard, framed as 100-byte save records or 68-byte network messages, and the last ten
 * positions are kept for revertToHistory.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.networking.SmsTransport;
import com.nokia.mid.appl.chess.pieces.Bishop;
import com.nokia.mid.appl.chess.pieces.King;
import com.nokia.mid.appl.chess.pieces.Knight;
import com.nokia.mid.appl.chess.pieces.Pawn;
import com.nokia.mid.appl.chess.pieces.Piece;
import com.nokia.mid.appl.chess.pieces.Queen;
import com.nokia.mid.appl.chess.pieces.Rook;
import java.util.Random;

/**
 * Main game controller that manages the chess game state,
 * per-player AI, load reading and save writing functions.
 */
public class ChessGame {
    /**
     * Side to move, 0 or 1; updateGameState resets it from ply parity, and the network modes flip
     * it by hand around sends.
     */
    private int turn;
    /**
     * Half-move counter whose parity decides turn and checkedSide; updateGameState wraps it to 0
     * at 256.
     */
    private int ply;

    /**
     * Sliding window of the six most recent values given to pushPosition, oldest first, compared
     * as a whole by checkRepetition.
     */
    private int[] recentPositions = new int[6];

    /**
     * Square of a pawn waiting for its promotion choice, set by makeMove and read by
     * advancePromotion and promotePawn.
     */
    private int promoCol;
    private int promoRow;

    /**
     * Origin square of the last non-puzzle move; undoMove puts movingPiece back there when a
     * promotion was pending.
     */
    private int lastCol;
    private int lastRow;

    /**
     * Up to ten snapshots, each taken before a completed move: boardHistory holds encodeBoard
     * output, pieceHistory holds the captured pieces laid out square by square, and historySize
     * counts the filled slots.
     */
    private byte[][] boardHistory = new byte[10][64];
    private byte[][] pieceHistory = new byte[10][32];

    private int historySize;
    /**
     * After updateGameState this is the opposite of turn, and it is the side passed to the grid's
     * check tests.
     */
    private int checkedSide;
    /**
     * In modes 4 and 5, updateGameState blocks input whenever turn equals this value.
     */
    private int humanSide;

    /**
     * Sent as byte 1 of the network data, and read by syncTurn in mode 5.
     */
    public boolean drawOffered = false;

    /**
     * Set while a pawn has reached the last row but the promotion is not yet confirmed; undoMove
     * uses it to reset that pawn's kind.
     */
    private boolean promotionPending = false;

    /**
     * Whether the latest move took a piece; every network send forwards it.
     */
    private boolean captured = false;
    /**
     * Set by checkEnPassant as a side effect of validation, read by makeMove, and cleared by
     * updateGameState.
     */
    private boolean enPassant;

    /**
     * Byte 3 of the network data; loadFromMidlet flips humanSide when this byte arrives set.
     */
    public boolean moveSent = false;

    /**
     * Static so other code can reach the players. getSize() gives the side each one plays,
     * isExplicitValue() marks a computer-driven side, and whitePlayer.grid performs the check and
     * mate tests.
     */
    public static MenuItem blackPlayer;
    public static MenuItem whitePlayer;

    private LevelFactory loader;
    public GameState savedGame;

    /**
     * Shared by every instance; at the start, row 0 holds blackPlayer's back rank and row 7 holds
     * whitePlayer's.
     */
    public static Piece[][] board = new Piece[8][8];
    /**
     * Captured pieces, packed from index 0, with null marking the end of the list.
     */
    public static Piece[] capturedPieces = new Piece[32];

    public GameCanvas canvas;

    /**
     * Puzzle source, assigned only by the puzzle constructor and restoreState; every method that
     * reads it depends on one of those two paths having run.
     */
    private PuzzleLoader setup;

    /**
     * Assigned only by the restore and puzzle constructors; newRandomGame draws from it.
     */
    private Random random;

    /**
     * Shallow copy of board taken at the start of makeMove; undoMove and promotePawn read it.
     */
    Piece[][] savedBoard;
    Piece movingPiece;

    /**
     * Wall-clock time recorded at the last updateGameState.
     */
    private long turnStartMillis;

    private SoundPlayer soundPlayer = new SoundPlayer();

    /**
     * Mode code. startGame saves mode 0 to the "singleplayer" store, 1 to "twoplayer" and 3 to
     * "puzzle", and stores modes 4 and 5 as "sms" and "bt"; the level constructor uses mode 2.
     */
    public static int gameMode;

    /**
     * Starts a game from the initial position. initGame must run first, because it creates canvas
     * and clears the static board that setupStartPosition then fills.
     */
    public ChessGame(MenuItem white, MenuItem black, int mode) {
        whitePlayer = white;
        blackPlayer = black;
        gameMode = mode;

        initGame();
        setupStartPosition();

        GameData.midlet.setScreen(canvas);
        canvas.setShowMoves(true);
        canvas.setShowTargets(true);

        updateGameState();
    }

    /**
     * Restores a game from a save record in the buildSaveData layout; restoreState also sets ply,
     * blackPlayer's value, setup and capturedPieces.
     */
    public ChessGame(MenuItem white, MenuItem black, int mode, byte[] data) {
        whitePlayer = white;
        blackPlayer = black;
        gameMode = mode;

        initGame();
        random = new Random();
        board = restoreState(data);
        blackPlayer.rebuildGrid();
        GameData.midlet.setScreen(canvas);
        canvas.setShowMoves(true);
        canvas.setShowTargets(true);
        // updateGameState also zeroes the static elapsedTime, so the restored value is read first.
        long restoredTime = GameCanvas.elapsedTime;
        updateGameState();
        canvas.timeOffset = restoredTime;
    }

    /**
     * Starts puzzle mode 3 with the board the loader produces.
     */
    public ChessGame(MenuItem white, MenuItem black, PuzzleLoader loader) {
        whitePlayer = white;
        blackPlayer = black;
        gameMode = 3;
        setup = loader;

        // random is created here because newRandomGame later draws from it.
        random = new Random();
        initGame();
        board = setup.load();
        GameData.midlet.setScreen(canvas);
        canvas.setShowMoves(true);
        canvas.setShowTargets(true);

        updateGameState();
    }

    /**
     * Shows a LevelFactory level in mode 2. turn and checkedSide are fixed directly, and instead
     * of calling updateGameState the constructor configures the canvas from the level's flags,
     * computes its move lists once, and disables input.
     */
    public ChessGame(int levelIndex, int variant) {
        whitePlayer = new MenuItem("", 0);
        blackPlayer = new MenuItem("", 1);
        turn = 0;
        checkedSide = 1;
        gameMode = 2;

        loader = new LevelFactory();
        savedGame = loader.createLevel(levelIndex, variant);

        initGame();
        GameData.midlet.setScreen(canvas);
        board = savedGame.getBoard();

        canvas.selectCell(savedGame.getCol(), savedGame.getRow());
        canvas.setShowMoves(savedGame.isCastled());
        canvas.setShowTargets(savedGame.isChecked());
        canvas.hideTimer();
        canvas.setTheme(savedGame.getName());
        canvas.disableInput();

        if (savedGame.isFinished()) {
            canvas.showFooter();
        }
        if (savedGame.hasMoved()) {
            canvas.showTopHint();
        }

        canvas.computeCaptureMoves();
        canvas.computeLegalMoves();
        canvas.repaint();
    }

    /**
     * Starts a new game or resumes one from GameData.pendingData; showBoard decides whether the
     * canvas becomes the current screen.
     */
    public ChessGame(MenuItem white, MenuItem black, int mode, boolean newGame, boolean showBoard, boolean enablePawn) {
        whitePlayer = white;
        blackPlayer = black;
        gameMode = mode;

        initGame();

        if (newGame) {
            setupStartPosition();
            if (mode == 5) {
                // In mode 5 the fresh position is sent at once, with vibrationEnabled raised only
                // for that send.
                GameData.vibrationEnabled = true;
                GameData.game.sendPayload(buildNetworkData(), captured);
                GameData.vibrationEnabled = false;
            }
        } else {
            loadFromMidlet();
            // The vibration or sound choice depends on GameData flags; hintsEnabled is consumed,
            // because it is reset right afterwards.
            if (GameData.hintsEnabled) {
                GameData.vibrationEnabled = true;
            } else if (GameData.boardSize == 1 || GameData.boardSize == 5) {
                soundPlayer.playMove();
            } else if (GameData.boardSize == 8) {
                soundPlayer.playCapture();
            }

            GameData.hintsEnabled = false;
            // Raising gameOver makes the next buildNetworkData send the opposite of turn once and
            // then clear the flag.
            if (mode == 5 && GameData.game.getMode() == 1 && GameData.isOnline) {
                GameData.gameOver = true;
                GameData.game.sendPayload(buildNetworkData(), captured);
                GameData.vibrationEnabled = false;
                GameData.isOnline = false;
            }
        }

        if (showBoard) {
            GameData.midlet.setScreen(canvas);
            canvas.setShowMoves(true);
            canvas.setShowTargets(true);
            if (mode == 4) {
                canvas.hideTimer();
            }
        }

        updateGameState();
    }

    /**
     * Returns 0 for an empty square, 2 for a piece of the side to move, and 1 for any other piece.
     */
    public int squareStatus(int row, int col) {
        if (board[row][col] != null) {
            if (getTurn() == board[row][col].getSide()) {
                return 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Classifies a move of the piece on the origin square, which must not be null. It returns 0
     * for an en-passant capture or for an empty target whose checkPath returns 0, and 1 for any
     * other empty target. It returns 4 when the piece's own validateMove returns 4 against an
     * enemy, 5 for other enemy targets, and 3 when the target holds a piece of the side to move.
     */
    public int validateMove(int fromRow, int fromCol, int toRow, int toCol) {
        if (board[fromRow][fromCol].getKind() == 0) {
            // A pawn is first tried as en passant; any other result falls through to the normal
            // tests, so checkEnPassant's 1 is never returned from here.
            int ep = checkEnPassant(fromRow, fromCol, toRow, toCol);
            if (ep == 0) return ep;
        }
        if (board[toRow][toCol] == null) {
            return board[fromRow][fromCol].checkPath(fromRow, fromCol, toRow, toCol) == 0 ? 0 : 1;
        }
        if (board[toRow][toCol].getSide() != getTurn()) {
            return board[fromRow][fromCol].validateMove(fromRow, fromCol, toRow, toCol) == 4 ? 4 : 5;
        }
        return 3;
    }

    /**
     * Builds a fresh board from 64 codes in row-major order at index row * 8 + col; for example,
     * row 2, column 3 reads byte 19. Only the first 64 bytes are read.
     */
    public Piece[][] decodeBoard(byte[] data) {
        Piece[][] newBoard = new Piece[8][8];
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                newBoard[row][col] = decodePiece(data[row * 8 + col]);
            }
        }
        return newBoard;
    }

    /**
     * Writes one byte per square: 0 for an empty square, otherwise encodePiece plus 1 for side 1.
     * Example: a side-1 rook whose getColumn() is 0 and whose flag is unset gives 50 + 3 + 1 = 54,
     * which decodePiece turns back into Rook(1) with column 0.
     */
    public static byte[] encodeBoard(Piece[][] pieces) {
        byte[] encoded = new byte[64];
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                int kindCode = 0;
                if (pieces[row][col] == null) {
                    encoded[row * 8 + col] = 0;
                } else {
                    kindCode = encodePiece(pieces[row][col]);
                    if (pieces[row][col].getSide() == 1) {
                        kindCode++;
                    }
                }
                encoded[row * 8 + col] = (byte) kindCode;
            }
        }
        return encoded;
    }

    /**
     * Persists the current game unless the canvas is in a computer turn. Modes 0, 1 and 3
     * overwrite record 1 of their store, or append the record when the store is empty. Modes 4 and
     * 5 place network data in GameData.pendingData before calling saveEntry, and mode 2 saves
     * nothing.
     */
    public void startGame() {
        if (!canvas.computerTurn) {
            switch (gameMode) {
                case 0:
                    if (GameData.storeHasRecords("singleplayer")) {
                        GameData.updateRecord(buildSaveData(), 1, "singleplayer");
                    } else {
                        GameData.appendRecord(buildSaveData(), "singleplayer");
                    }
                    break;
                case 1:
                    if (GameData.storeHasRecords("twoplayer")) {
                        GameData.updateRecord(buildSaveData(), 1, "twoplayer");
                    } else {
                        GameData.appendRecord(buildSaveData(), "twoplayer");
                    }
                    break;
                case 4:
                    GameData.pendingData = buildNetworkData();
                    GameData.saveEntry("sms");
                    break;
                case 5:
                    GameData.pendingData = buildNetworkData();
                    GameData.saveEntry("bt");
                    break;
                case 3:
                    if (GameData.storeHasRecords("puzzle")) {
                        GameData.updateRecord(buildSaveData(), 1, "puzzle");
                    } else {
                        GameData.appendRecord(buildSaveData(), "puzzle");
                    }
                    break;
            }
        }
    }

    /**
     * Builds a new puzzle game with the same mode and side as the current setup but a random
     * puzzle index. Math.abs of nextInt() % n stays in 0..n-1; for example, nextInt() = -17 with n
     * = 5 gives -2 and then 2. For side 0 the range is one header count; otherwise it is the
     * difference of two counts. The new instance takes over through initGame and the screen
     * switch, and its reference is not kept.
     */
    public void newRandomGame() {
        int mode = setup.getMode();
        int piecemode = setup.getSide();

        PuzzleLoader newLoader = new PuzzleLoader(mode, piecemode);
        newLoader.readHeader();

        if (mode == 0) {
            if (piecemode == 0) {
                newLoader.setPuzzleIndex(Math.abs(random.nextInt() % newLoader.fifthGroupCount));
            } else {
                newLoader.setPuzzleIndex(Math.abs(random.nextInt() % (newLoader.firstGroupCount - newLoader.fifthGroupCount)));
            }
        } else if (mode == 1) {
            if (piecemode == 0) {
                newLoader.setPuzzleIndex(Math.abs(random.nextInt() % newLoader.sixthGroupCount));
            } else {
                newLoader.setPuzzleIndex(Math.abs(random.nextInt() % (newLoader.secondGroupCount - newLoader.sixthGroupCount)));
            }
        } else if (mode == 2) {
            if (piecemode == 0) {
                newLoader.setPuzzleIndex(Math.abs(random.nextInt() % newLoader.seventhGroupCount));
            } else {
                newLoader.setPuzzleIndex(Math.abs(random.nextInt() % (newLoader.thirdGroupCount - newLoader.seventhGroupCount)));
            }
        } else if (mode == 3) {
            if (piecemode == 0) {
                newLoader.setPuzzleIndex(Math.abs(random.nextInt() % newLoader.eighthGroupCount));
            } else {
                newLoader.setPuzzleIndex(Math.abs(random.nextInt() % (newLoader.fourthGroupCount - newLoader.eighthGroupCount)));
            }
        }

        new ChessGame(new MenuItem("", 0), new MenuItem("", 1, 0), newLoader);
    }

    /**
     * Appends a piece at the first null slot of capturedPieces, which keeps the list packed from
     * index 0. In mode 0 it also bumps GameData.resignations and rewrites the statistics store by
     * loading, deleting and saving it.
     */
    public static void addCapturedPiece(Piece piece) {
        if (gameMode == 0) {
            GameData.loadStatistics();
            GameData.resignations++;
            GameData.deleteStore("sstatistics");
            GameData.saveStatistics();
        }
        int j = 0;
        while (capturedPieces[j] != null) {
            j++;
        }
        capturedPieces[j] = piece;
    }

    /**
     * Replaces the board with the puzzle loader's converted board, so setup must already be set.
     */
    public void reloadBoard() {
        board = setup.getConvertedBoard();
    }

    /**
     * Builds the 100-byte save record: byte 0 is ply, byte 1 is blackPlayer's value, and bytes 2
     * and 3 are setup's mode and side (0 when there is no loader). Bytes 4 to 67 hold the board as
     * encodeBoard writes it, and bytes 68 to 99 hold the 32 captured-piece codes. restoreState
     * reads the same layout.
     */
    private byte[] buildSaveData() {
        byte[] data = new byte[100];
        byte[] boardData = encodeBoard(board);
        byte[] pieceCodes = new byte[32];

        data[0] = (byte) ply;
        data[1] = (byte) blackPlayer.getValue();
        if (setup != null) {
            data[2] = (byte) setup.getMode();
            data[3] = (byte) setup.getSide();
        } else {
            data[2] = 0;
            data[3] = 0;
        }

        for (int i = 0; i < boardData.length; i++) {
            data[i + 4] = boardData[i];
        }

        for (int i = 0; i < capturedPieces.length; i++) {
            // Captured pieces use the same codes as board squares, including the +1 for side 1; an
            // empty slot gives 0.
            pieceCodes[i] = encodePiece(capturedPieces[i]);

            if (capturedPieces[i] != null) {
                if (capturedPieces[i].getSide() == 1) {
                    pieceCodes[i]++;
                }
            }
        }

        for (int i = 0; i < capturedPieces.length; i++) {
            data[i + 4 + 64] = pieceCodes[i];
        }

        return data;
    }

    /**
     * Inverse of buildSaveData. It always restores ply, blackPlayer's value and a new PuzzleLoader
     * from bytes 0 to 3. In mode 3 the board then comes from that loader and capturedPieces stay
     * as initGame cleared them; otherwise bytes 4 to 67 give the board and bytes 68 to 99 the
     * captured pieces.
     */
    private Piece[][] restoreState(byte[] data) {
        // Only the first 64 entries are filled, and only those are read by decodeBoard.
        byte[] boardData = new byte[66];

        ply = data[0];
        blackPlayer.setValue(data[1]);
        setup = new PuzzleLoader(data[2], data[3]);
        if (gameMode == 3) {
            return setup.load();
        }
        for (int i = 0; i < 64; i++) {
            boardData[i] = data[i + 4];
        }
        for (int i = 0; i < 32; i++) {
            capturedPieces[i] = decodePiece(data[i + 4 + 64]);
        }
        return decodeBoard(boardData);
    }

    /**
     * Returns 0 and sets enPassant when a pawn on row 3 (row 4 for the other side) steps one row
     * diagonally beside an adjacent piece whose hasMoved() is set; returns 1 otherwise. The side
     * equal to whitePlayer.getSize() moves toward row 0, the other toward row 7. The flag stays
     * set until updateGameState clears it,
     * and makeMove uses it to remove the passed piece.
     */
    private int checkEnPassant(int fromRow, int fromCol, int toRow, int toCol) {
        if (whitePlayer.getSize() == board[fromRow][fromCol].getSide()) {
            if (fromRow == 3 && fromRow == toRow + 1) {
                // toCol is compared before the neighbour square is read, so for any on-board
                // target a pawn on column 0 or 7 never indexes off the board.
                if (toCol == fromCol - 1 && board[fromRow][fromCol - 1] != null) {
                    if (board[fromRow][fromCol - 1].hasMoved()) {
                        enPassant = true;
                        return 0;
                    }
                }
                if (toCol == fromCol + 1 && board[fromRow][fromCol + 1] != null) {
                    if (board[fromRow][fromCol + 1].hasMoved()) {
                        enPassant = true;
                        return 0;
                    }
                }

            }
        } else {
            if (fromRow == 4 && fromRow == toRow - 1) {
                if (toCol == fromCol - 1 && board[fromRow][fromCol - 1] != null) {
                    if (board[fromRow][fromCol - 1].hasMoved()) {
                        enPassant = true;
                        return 0;
                    }
                }
                if (toCol == fromCol + 1 && board[fromRow][fromCol + 1] != null) {
                    if (board[fromRow][fromCol + 1].hasMoved()) {
                        enPassant = true;
                        return 0;
                    }
                }
            }
        }
        return 1;
    }

    /**
     * Inverse of encodePiece. Codes of 50 and above lose 50 and get column 0, while lower codes
     * get column 1; the local named side is what setColumn receives, and the odd or even code
     * picks constructor side 0 or 1. Codes 13 to 18 also restore the pawn's moved flag, or the
     * enPassantable flag of a king or rook. Code 0 and unknown codes give null; for example, 14
     * gives Pawn(1) with column 1 and moved set.
     */
    public Piece decodePiece(byte code) {

        byte side = 0;
        if (code < 50) {
            side = 1;
        } else {
            code -= 50;
        }

        switch (code) {
            case 0:
                return null;
            case 1:
                Piece whitePawn = new Pawn(0);
                whitePawn.setColumn(side);
                return whitePawn;
            case 2:
                Piece blackPawn = new Pawn(1);
                blackPawn.setColumn(side);
                return blackPawn;
            case 3:
                Piece whiteRook = new Rook(0);
                whiteRook.setColumn(side);
                return whiteRook;
            case 4:
                Piece blackRook = new Rook(1);
                blackRook.setColumn(side);
                return blackRook;
            case 5:
                Piece whiteKnight = new Knight(0);
                whiteKnight.setColumn(side);
                return whiteKnight;
            case 6:
                Piece blackKnight = new Knight(1);
                blackKnight.setColumn(side);
                return blackKnight;
            case 7:
                Piece whiteBishop = new Bishop(0);
                whiteBishop.setColumn(side);
                return whiteBishop;
            case 8:
                Piece blackBishop = new Bishop(1);
                blackBishop.setColumn(side);
                return blackBishop;
            case 9:
                Piece whiteQueen = new Queen(0);
                whiteQueen.setColumn(side);
                return whiteQueen;
            case 10:
                Piece blackQueen = new Queen(1);
                blackQueen.setColumn(side);
                return blackQueen;
            case 11:
                Piece whiteKing = new King(0);
                whiteKing.setColumn(side);
                return whiteKing;
            case 12:
                Piece blackKing = new King(1);
                blackKing.setColumn(side);
                return blackKing;
            case 13:
                Piece whitePawnMoved = new Pawn(0);
                whitePawnMoved.setColumn(side);
                whitePawnMoved.setMoved(true);
                return whitePawnMoved;
            case 14:
                Piece blackPawnMoved = new Pawn(1);
                blackPawnMoved.setColumn(side);
                blackPawnMoved.setMoved(true);
                return blackPawnMoved;
            case 15:
                Piece whiteKingMoved = new King(0);
                whiteKingMoved.setColumn(side);
                whiteKingMoved.setEnPassantable(true);
                return whiteKingMoved;
            case 16:
                Piece blackKingMoved = new King(1);
                blackKingMoved.setColumn(side);
                blackKingMoved.setEnPassantable(true);
                return blackKingMoved;
            case 17:
                Piece whiteRookMoved = new Rook(0);
                whiteRookMoved.setColumn(side);
                whiteRookMoved.setEnPassantable(true);
                return whiteRookMoved;
            case 18:
                Piece blackRookMoved = new Rook(1);
                blackRookMoved.setColumn(side);
                blackRookMoved.setEnPassantable(true);
                return blackRookMoved;
            default:
                return null;
        }
    }

    /**
     * Maps a piece to its base code, adding 50 when getColumn() is 0: pawn 1 (13 once hasMoved),
     * knight 5, bishop 7, rook 3 (17 when enPassantable), queen 9, king 11 (15 when
     * enPassantable). Kinds 0, 1, 2, 3, 4 and 6 match the classes decodePiece builds for those
     * codes. Side is not included, so callers add 1 for side 1. Any other kind gives 0 with no
     * offset.
     */
    private static byte encodePiece(Piece p) {
        if (p == null) {
            return 0;
        }
        int offset = 0;
        if (p.getColumn() == 0) {
            offset = 50;
        }
        switch (p.getKind()) {
            case 6: {
                return p.isEnPassantable() ? (byte) (offset + 15) : (byte) (offset + 11);
            }

            case 3: {
                return p.isEnPassantable() ? (byte) (offset + 17) : (byte) (offset + 3);
            }

            case 2: {
                return (byte) (offset + 7);
            }
            case 0: {
                return p.hasMoved() ? (byte) (13 + offset) : (byte) (1 + offset);
            }

            case 1: {
                return (byte) (5 + offset);
            }

            case 4: {
                return (byte) (9 + offset);
            }
        }
        return 0;
    }

    /**
     * Reloads the current puzzle index into a fresh loader and a new game with the same players;
     * outside mode 3 it only reads the index.
     */
    public void restartWithSetup() {
        int currentSetup = setup.getPuzzleIndex();
        if (gameMode == 3) {
            int mode = setup.getMode();
            int pieceMode = setup.getSide();
            PuzzleLoader loader = new PuzzleLoader(mode, pieceMode);
            loader.readHeader();
            loader.setPuzzleIndex(currentSetup);
            new ChessGame(whitePlayer, blackPlayer, loader);
        }
    }

    /**
     * Applies a move that validateMove has already classified. Puzzle mode only checks the move
     * against the loader's script. Other modes check king safety on a trial board, then handle
     * promotion, en passant, castling, captures and the turn change, and send the position in the
     * network modes.
     */
    public void makeMove(int fromRow, int fromCol, int toRow, int toCol) {
        promotionPending = false;
        // copyBoard copies references only, so savedBoard shares Piece objects with board and sees
        // any later flag or kind changes on them.
        savedBoard = copyBoard(board);

        // Puzzle moves are judged rather than played through: the board changes, but no capture is
        // recorded and advanceTurn is not called. A match shows message 94 and sets turn to 1, a
        // miss shows 90 and sets turn to 0, and input stops either way.
        if (gameMode == 3) {
            if (board[toRow][toCol] == null) {
                soundPlayer.playMove();
                captured = false;
            } else {
                soundPlayer.playCapture();
                captured = true;
            }

            if (setup.getMode() == 0) {
                Move next = setup.nextPosition();
                if (fromRow == next.getFromRow() && fromCol == next.getFromCol() && toRow == next.getToRow() && toCol == next.getToCol()) {
                    canvas.setTheme(Localizer.getString(94));
                    canvas.disableInput();
                    canvas.hideTimer();
                    canvas.beginComputerTurn();
                    turn = 1;
                    canvas.repaint();
                } else {
                    canvas.setTheme(Localizer.getString(90));
                    canvas.disableInput();
                    canvas.hideTimer();
                    canvas.beginComputerTurn();
                    turn = 0;
                    canvas.repaint();
                }
                board[toRow][toCol] = board[fromRow][fromCol];
                board[fromRow][fromCol] = null;
                return;
            }
            // Mode 1 puzzles take two steps. The first correct move at ply 0 is played at once and
            // ply goes to 1. The parameters are then replaced by the loader's extra move, which
            // the shared lines below play as the reply. A correct move at any later ply ends the
            // puzzle with message 94.
            if (setup.getMode() == 1) {
                Move next = setup.nextPosition();
                if (fromRow == next.getFromRow() && fromCol == next.getFromCol() && toRow == next.getToRow() && toCol == next.getToCol()) {
                    if (ply == 0) {
                        board[toRow][toCol] = board[fromRow][fromCol];
                        board[fromRow][fromCol] = null;
                        ply++;
                        next = setup.getExtraPosition();
                        fromRow = next.getFromRow();
                        fromCol = next.getFromCol();
                        toRow = next.getToRow();
                        toCol = next.getToCol();
                    } else {
                        canvas.setTheme(Localizer.getString(94));
                        canvas.disableInput();
                        canvas.hideTimer();
                        canvas.beginComputerTurn();
                        turn = 1;
                        canvas.repaint();
                    }
                } else {
                    canvas.setTheme(Localizer.getString(90));
                    canvas.disableInput();
                    canvas.hideTimer();
                    canvas.beginComputerTurn();
                    turn = 0;
                    canvas.repaint();
                }
                board[toRow][toCol] = board[fromRow][fromCol];
                board[fromRow][fromCol] = null;
                return;
            }
            if (setup.getMode() == 2) {
                Move next = setup.nextPosition();
                if (fromRow == next.getFromRow() && fromCol == next.getFromCol() && toRow == next.getToRow() && toCol == next.getToCol()) {
                    canvas.setTheme(Localizer.getString(94));
                    canvas.disableInput();
                    canvas.hideTimer();
                    canvas.beginComputerTurn();
                    turn = 1;
                    canvas.repaint();
                } else {
                    canvas.setTheme(Localizer.getString(90));
                    canvas.disableInput();
                    canvas.hideTimer();
                    canvas.beginComputerTurn();
                    turn = 0;
                    canvas.repaint();
                }
                board[toRow][toCol] = board[fromRow][fromCol];
                board[fromRow][fromCol] = null;
                return;
            }
            if (setup.getMode() == 3) {
                Move next = setup.nextPosition();
                if (fromRow == next.getFromRow() && fromCol == next.getFromCol() && toRow == next.getToRow() && toCol == next.getToCol()) {
                    canvas.setTheme(Localizer.getString(94));
                    canvas.disableInput();
                    canvas.hideTimer();
                    canvas.beginComputerTurn();
                    turn = 1;
                    canvas.repaint();
                } else {
                    canvas.setTheme(Localizer.getString(90));
                    canvas.disableInput();
                    canvas.hideTimer();
                    canvas.beginComputerTurn();
                    turn = 0;
                    canvas.repaint();
                }
                board[toRow][toCol] = board[fromRow][fromCol];
                board[fromRow][fromCol] = null;
                return;
            }
        } else {
            // The move is tried on a copy first; if the grid reports checkedSide's king attacked
            // there, message 25 is shown and board is left untouched.
            Piece[][] testBoard = copyBoard(board);
            movingPiece = board[fromRow][fromCol];
            lastCol = fromCol;
            lastRow = fromRow;

            testBoard[toRow][toCol] = board[fromRow][fromCol];
            testBoard[fromRow][fromCol] = null;

            if (whitePlayer.grid.isKingAttacked(testBoard, checkedSide)) {
                canvas.setTheme(Localizer.getString(25));
                return;
            }

            // A pawn reaching row 0 or 7 is moved and its kind set to 4, so the player can cycle
            // choices with advancePromotion. The turn stays with the mover until promotePawn
            // confirms, and no history snapshot is taken on this path.
            if (board[fromRow][fromCol].getKind() == 0 && (toRow == 0 || toRow == 7)) {
                if (board[toRow][toCol] == null) {
                    soundPlayer.playMove();
                    captured = false;
                } else {
                    soundPlayer.playCapture();
                    captured = true;
                }
                promotionPending = true;
                board[toRow][toCol] = board[fromRow][fromCol];
                board[fromRow][fromCol] = null;
                promoRow = toRow;
                promoCol = toCol;
                board[promoRow][promoCol].setKind(4);
                canvas.setTheme(Localizer.getString(106));
                canvas.showStatus();
                return;
            }

            // The snapshot is taken before the board changes, so revertToHistory returns to the
            // position before this move.
            recordHistory();

            // The passed pawn sits beside the origin, on fromRow at the target column, not on the
            // target square.
            if (enPassant) {
                soundPlayer.playCapture();
                captured = true;
                addCapturedPiece(board[fromRow][toCol]);
                board[fromRow][toCol] = null;
            }

            // Castling is recognised as a two-column king move, and the rook from column 0 or 7
            // jumps next to the king's origin. For example, a king moving from column 4 to 2
            // brings the column-0 rook to column 3.
            if (board[fromRow][fromCol].getKind() == 6) {
                if (toCol == fromCol - 2) {
                    board[fromRow][fromCol - 1] = board[fromRow][0];
                    board[fromRow][0] = null;
                } else if (toCol == fromCol + 2) {
                    board[fromRow][fromCol + 1] = board[fromRow][7];
                    board[fromRow][7] = null;
                }
            }

            // Every pawn's moved flag is cleared before the mover's flag is set, so only a pawn
            // that has just advanced two rows can be taken en passant next turn.
            clearEnPassant();

            if (board[fromRow][fromCol].getKind() == 0 && (fromRow == toRow + 2 || fromRow == toRow - 2)) {
                board[fromRow][fromCol].setMoved(true);
            }

            // Marks the mover with the flag that encodePiece stores for kings and rooks as codes
            // 15 to 18.
            board[fromRow][fromCol].setEnPassantable(true);
            // The captured piece is logged before the target square is overwritten.
            if (board[toRow][toCol] != null) {
                addCapturedPiece(board[toRow][toCol]);
            }

            if (board[toRow][toCol] == null) {
                soundPlayer.playMove();
                captured = false;
            } else {
                soundPlayer.playCapture();
                captured = true;
            }

            board[toRow][toCol] = board[fromRow][fromCol];
            board[fromRow][fromCol] = null;

            // advanceTurn increments ply and runs updateGameState, which recomputes turn and may
            // start the computer's search.
            advanceTurn();
            canvas.repaint();

            // Mode 4 sends by SMS to GameData.smsNumber, creating the transport once and
            // readdressing it afterwards; byte 3 of the message is forced to 0 whatever moveSent
            // holds.
            if (gameMode == 4) {
                moveSent = true;
                if (GameData.engine.socketConnection == null) {
                    GameData.engine.socketConnection = new SmsTransport(new StringBuffer().append("").append(GameData.smsNumber).toString(), 0);
                } else {
                    GameData.engine.socketConnection.setAddress(new StringBuffer().append("").append(GameData.smsNumber).toString());
                }
                byte[] data = buildNetworkData();
                data[3] = 0;
                GameData.engine.sendGameMessage(data, captured);
            } else if (gameMode == 5) {
                GameData.game.sendPayload(buildNetworkData(), captured);
            }

            // In the network modes turn is flipped after the send, so the message carries the new
            // side to move while this device's turn field holds the mover's side again;
            // updateCursor then uses that value.
            if (gameMode == 4 || gameMode == 5) {
                if (turn == 0) {
                    turn = 1;
                } else {
                    turn = 0;
                }
            }
            updateCursor();
        }
    }

    /**
     * Puts back the board saved at the start of the last makeMove and steps ply back through
     * undoTurn. Because the saved copy shares Piece objects, a pawn set to kind 4 for promotion is
     * the same object that gets restored, so its kind is reset to 0 here.
     */
    public void undoMove() {
        moveSent = false;
        board = copyBoard(savedBoard);
        if (promotionPending) {
            board[lastRow][lastCol] = movingPiece;
            board[lastRow][lastCol].setKind(0);
        }
        undoTurn();
    }

    /**
     * Builds the 68-byte network message: byte 0 is ply, byte 1 is drawOffered, byte 2 is turn,
     * byte 3 is moveSent, and bytes 4 to 67 hold the board. Captured pieces are not included;
     * loadFromMidlet reads this layout.
     */
    public byte[] buildNetworkData() {
        byte[] newData = new byte[68];
        byte[] boardData = encodeBoard(board);

        newData[0] = (byte) ply;

        if (!drawOffered) {
            newData[1] = 0;
        } else {
            newData[1] = 1;
        }

        // In mode 5 a raised GameData.gameOver makes byte 2 the opposite side (turn 0 is sent as
        // 1), and the flag is cleared so that only one message is affected.
        if (gameMode == 5) {
            if (!GameData.gameOver) {
                newData[2] = (byte) turn;
            } else {
                GameData.gameOver = false;
                if (turn == 0) {
                    newData[2] = 1;
                } else {
                    newData[2] = 0;
                }
            }
        } else {
            newData[2] = (byte) turn;
        }

        if (!moveSent) {
            newData[3] = 0;
        } else {
            newData[3] = 1;
        }

        for (int i = 0; i < boardData.length; i++) {
            newData[i + 4] = boardData[i];
        }
        return newData;
    }

    /**
     * Flips turn, sends the position in mode 4 with the flipped turn, then flips it back. turn
     * ends unchanged, and only the message shows the other side to move.
     */
    public void passTurn() {
        if (turn == 0) {
            turn = 1;
        } else {
            turn = 0;
        }
        if (gameMode == 4) {
            if (GameData.engine.socketConnection == null) {
                GameData.engine.socketConnection = new SmsTransport(new StringBuffer().append("").append(GameData.smsNumber).toString(), 0);
            } else {
                GameData.engine.socketConnection.setAddress(new StringBuffer().append("").append(GameData.smsNumber).toString());
            }
            byte[] data = buildNetworkData();
            data[3] = 0;
            GameData.engine.sendGameMessage(data, captured);
        }
        if (turn == 0) {
            turn = 1;
        } else {
            turn = 0;
        }
    }

    /**
     * Shows message 33, then disables input and hides the timer.
     */
    public void showInfo() {
        canvas.setTheme(Localizer.getString(33));
        canvas.disableInput();
        canvas.hideTimer();
    }

    /**
     * Sets drawOffered, which travels in byte 1 of the network data and is read by syncTurn, then
     * shows message 79 with input disabled.
     */
    public void offerDraw() {
        drawOffered = true;
        canvas.setTheme(Localizer.getString(79));
        canvas.disableInput();
        canvas.hideTimer();
        canvas.beginComputerTurn();
        canvas.repaint();
    }

    /**
     * Reads a network message from GameData.pendingData in the buildNetworkData layout and derives
     * humanSide. In mode 5 humanSide is the opposite of the stored turn; otherwise it is 1 for
     * even ply and 0 for odd. A set byte 3 then flips it: mode 4 with ply 3 and byte 3 = 1 gives
     * 0, then 1.
     */
    private void loadFromMidlet() {
        byte[] boardData = new byte[64];

        ply = GameData.pendingData[0];
        turn = GameData.pendingData[2];

        if (gameMode == 5) {
            if (turn == 0) {
                humanSide = 1;
            } else {
                humanSide = 0;
            }
        } else if (ply % 2 == 0) {
            humanSide = 1;
        } else {
            humanSide = 0;
        }

        if (GameData.pendingData[3] == 0) {
            moveSent = false;
        } else {
            moveSent = true;
            if (humanSide == 0) {
                humanSide = 1;
            } else {
                humanSide = 0;
            }
        }

        for (int i = 0; i < 64; i++) {
            boardData[i] = GameData.pendingData[i + 4];
        }

        board = decodeBoard(boardData);
    }

    /**
     * Clears the moved flag on every pawn; makeMove and promotePawn call this before a new two-row
     * step can set the flag again.
     */
    public void clearEnPassant() {
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                if ((board[row][col] != null) && (board[row][col].getKind() == 0)) {
                    board[row][col].setMoved(false);
                }
            }
        }
    }

    /**
     * Counts the half-move and refreshes the game state. In mode 0 it first adds the turn's
     * elapsed whole seconds to longestStreak when turn is 0, or to currentStreak otherwise (12500
     * ms adds 12). It also increments checkmates, and each change is persisted by loading,
     * deleting and saving the statistics store. turn still holds the side that just moved until
     * updateGameState recomputes it.
     */
    public void advanceTurn() {
        ply++;

        if (gameMode == 0) {
            GameData.loadStatistics();
            if (turn == 0) {
                GameData.longestStreak += (int) (GameCanvas.elapsedTime / 1000L);
            } else {
                GameData.currentStreak += (int) (GameCanvas.elapsedTime / 1000L);
            }
            GameData.deleteStore("sstatistics");
            GameData.saveStatistics();

            GameData.loadStatistics();
            GameData.checkmates++;
            GameData.deleteStore("sstatistics");
            GameData.saveStatistics();
        }
        updateGameState();
    }

    /**
     * Steps ply back by one and lets updateGameState recompute turn and check status.
     */
    public void undoTurn() {
        ply--;
        updateGameState();
    }

    public int getTurn() {
        return turn;
    }

    public void setTurn(int _turn) {
        turn = _turn;
    }

    public int getCheckedSide() {
        return checkedSide;
    }

    public int getGameMode() {
        return gameMode;
    }

    /**
     * Returns false when no history snapshot exists, or when it is blackPlayer's side to move and
     * that side is computer-driven according to isExplicitValue.
     */
    public boolean canUndo() {
        if (historySize == 0) {
            return false;
        } else if (turn == blackPlayer.getSize() && blackPlayer.isExplicitValue()) {
            return false;
        }
        return true;
    }

    /**
     * Restores the newest history snapshot and removes it, so historySize must be above 0, which
     * canUndo checks. capturedPieces is rebuilt from the snapshot's square layout, where
     * recordHistory put captured piece n on square n, so three captures sit on the first three
     * squares of row 0. With a computer-driven blackPlayer, ply drops by two to cover the reply as
     * well; otherwise it drops by one.
     */
    public void revertToHistory() {
        Piece[][] oldPieces;
        int i = 0;

        oldPieces = decodeBoard(pieceHistory[historySize - 1]);

        // The canvas selection is cleared before the board is swapped.
        canvas.pieceSelected = false;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                if (i < 32) {
                    if (oldPieces[row][col] != null) {
                        capturedPieces[i] = oldPieces[row][col];
                        i++;
                    } else {
                        capturedPieces[i] = null;
                        i++;
                    }
                }
            }
        }

        if (blackPlayer.isExplicitValue()) {
            board = decodeBoard(boardHistory[historySize - 1]);
            Piece[][] old = decodeBoard(pieceHistory[historySize - 1]);

            i = 0;
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    if (old[row][col] != null) {
                        capturedPieces[i] = old[row][col];
                        i++;
                    }
                }
            }
            historySize--;
            ply -= 2;
            updateGameState();
        } else {
            board = decodeBoard(boardHistory[historySize - 1]);
            historySize--;
            ply--;
            updateGameState();
        }
    }

    /**
     * Shifts the window left and stores the new value last, dropping the oldest; pushing 7 onto
     * [1,2,3,4,5,6] gives [2,3,4,5,6,7].
     */
    public void pushPosition(int _pos) {
        for (int i = 0; i < recentPositions.length - 1; i++) {
            recentPositions[i] = recentPositions[i + 1];
        }
        recentPositions[recentPositions.length - 1] = _pos;
    }

    /**
     * Compares the window with three fixed sequences from GameData and returns 2, 3 or 1 for
     * encodedCodeB, encodedCodeC or encodedCodeA, checked in that order; it returns 0 when no
     * sequence matches all six entries.
     */
    public int checkRepetition() {
        if (equalHistory(recentPositions, GameData.encodedCodeB)) {
            return 2;
        }
        if (equalHistory(recentPositions, GameData.encodedCodeC)) {
            return 3;
        }
        if (equalHistory(recentPositions, GameData.encodedCodeA)) {
            return 1;
        }
        return 0;
    }

    /**
     * Changes the piece on a square by stepping its code, and an empty square gets Pawn(0). A
     * piece whose code is below 10, which needs getColumn() other than 0, is decoded from its code
     * plus 1, or plus 2 for side 1. For example, a side-0 pawn with code 1 becomes code 2, which
     * is Pawn(1) with column 1. Any other piece is replaced by Pawn(0).
     */
    public void cyclePiece(int row, int col) {
        if (board[row][col] == null) {
            board[row][col] = new Pawn(0);
        } else {
            if (encodePiece(board[row][col]) < 10) {
                byte typeCode = encodePiece(board[row][col]);
                if (board[row][col].getSide() == 1) {
                    typeCode += 2;
                } else {
                    typeCode++;
                }
                board[row][col] = decodePiece(typeCode);
            } else {
                board[row][col] = new Pawn(0);
            }
        }
    }

    /**
     * Cycles the pending promotion kind 4 → 1 → 2 → 3 → 4; promotePawn turns these kinds into
     * queen, knight, bishop and rook.
     */
    public void advancePromotion() {
        if (board[promoRow][promoCol].getKind() == 4) {
            board[promoRow][promoCol].setKind(1);
        } else {
            int currentType = board[promoRow][promoCol].getKind();
            currentType++;
            board[promoRow][promoCol].setKind(currentType);
        }
    }

    /**
     * Confirms the promotion by replacing the pawn with a new piece of the chosen kind for turn,
     * which is still the mover because advanceTurn has not yet run. It then logs any piece taken
     * on that square, clears the pawn flags, advances the turn, and sends the position in the
     * network modes.
     */
    public void promotePawn() {
        switch (board[promoRow][promoCol].getKind()) {
            case 1:
                board[promoRow][promoCol] = new Knight(turn);
                break;
            case 2:
                board[promoRow][promoCol] = new Bishop(turn);
                break;
            case 3:
                board[promoRow][promoCol] = new Rook(turn);
                break;
            case 4:
                board[promoRow][promoCol] = new Queen(turn);
                break;
        }

        // savedBoard still holds the piece that stood on the promotion square before the move.
        if (savedBoard[promoRow][promoCol] != null) {
            addCapturedPiece(savedBoard[promoRow][promoCol]);
        }

        clearEnPassant();
        advanceTurn();

        if (gameMode == 4) {
            moveSent = true;
            if (GameData.engine.socketConnection == null) {
                GameData.engine.socketConnection = new SmsTransport(new StringBuffer().append("").append(GameData.smsNumber).toString(), 0);
            } else {
                GameData.engine.socketConnection.setAddress(new StringBuffer().append("").append(GameData.smsNumber).toString());
            }
            byte[] data = buildNetworkData();
            data[3] = 0;
            GameData.engine.sendGameMessage(data, captured);
        } else if (gameMode == 5) {
            GameData.game.sendPayload(buildNetworkData(), captured);
        }
    }

    /**
     * Moves a piece directly, with no validation, capture logging, history or turn change.
     */
    public void movePiece(int fromRow, int fromCol, int toRow, int toCol) {
        board[toRow][toCol] = board[fromRow][fromCol];
        board[fromRow][fromCol] = null;
    }

    public void clearSquare(int row, int col) {
        board[row][col] = null;
    }

    /**
     * Returns a new 8x8 array that holds the same Piece references; the pieces themselves are not
     * copied.
     */
    public static Piece[][] copyBoard(Piece[][] pieces) {
        Piece[][] copy = new Piece[8][8];
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                copy[row][col] = pieces[row][col];
            }
        }
        return copy;
    }

    public long getTurnStart() {
        return turnStartMillis;
    }

    /**
     * Compares the first six entries, which is the length of recentPositions, whatever the arrays'
     * own lengths are, so second must have at least six entries.
     */
    private boolean equalHistory(int[] first, int[] second) {
        for (int i = 0; i < recentPositions.length; i++) {
            if (first[i] != second[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shared setup that every constructor runs before it uses canvas. It creates the canvas,
     * zeroes ply, empties the static board and captured list, resets turn except in mode 5, and
     * makes this instance GameData.gameBoard.
     */
    private void initGame() {
        GameData.soundEnabled = false;
        canvas = new GameCanvas(this);
        ply = 0;
        clearBoard();
        for (int i = 0; i < capturedPieces.length; i++) {
            capturedPieces[i] = null;
        }
        if (gameMode != 5) {
            turn = 0;
        }
        GameData.gameBoard = this;
    }

    /**
     * Adds a snapshot of the board and the captured pieces. Below ten entries historySize grows;
     * at ten, the entries shift down one place, dropping the oldest, and the newest fills slot 9.
     * Captured pieces are laid on consecutive squares from [0][0] of a scratch board and encoded,
     * and placement stops at the first empty slot.
     */
    private void recordHistory() {
        Piece[][] oldPieces = new Piece[8][8];
        int i = 0;

        if (historySize != boardHistory.length) {
            historySize++;
        } else {
            for (int j = 0; j < historySize - 1; j++) {
                if (boardHistory[j] != null) {
                    boardHistory[j] = boardHistory[j + 1];
                }
                if (pieceHistory[j] != null) {
                    pieceHistory[j] = pieceHistory[j + 1];
                }
            }
        }

        boardHistory[historySize - 1] = encodeBoard(board);
        i = 0;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                if (capturedPieces[i] != null) {
                    oldPieces[row][col] = capturedPieces[i];
                    i++;
                }
            }
        }
        pieceHistory[historySize - 1] = encodeBoard(oldPieces);
    }

    /**
     * Fills the initial position with blackPlayer's side on rows 0 and 1 and whitePlayer's side on
     * rows 6 and 7. The setColumn values decide encodePiece's +50 offset when they are 0, and
     * pawns get no setColumn call; humanSide is set to 1.
     */
    private void setupStartPosition() {
        board[0][0] = new Rook(blackPlayer.getSize());
        board[0][0].setColumn(0);
        board[0][1] = new Knight(blackPlayer.getSize());
        board[0][1].setColumn(0);
        board[0][2] = new Bishop(blackPlayer.getSize());
        board[0][2].setColumn(0);
        board[0][3] = new Queen(blackPlayer.getSize());
        board[0][3].setColumn(0);
        board[0][4] = new King(blackPlayer.getSize());
        board[0][4].setColumn(1);
        board[0][5] = new Bishop(blackPlayer.getSize());
        board[0][5].setColumn(1);
        board[0][6] = new Knight(blackPlayer.getSize());
        board[0][6].setColumn(1);
        board[0][7] = new Rook(blackPlayer.getSize());
        board[0][7].setColumn(1);
        board[1][0] = new Pawn(blackPlayer.getSize());
        board[1][1] = new Pawn(blackPlayer.getSize());
        board[1][2] = new Pawn(blackPlayer.getSize());
        board[1][3] = new Pawn(blackPlayer.getSize());
        board[1][4] = new Pawn(blackPlayer.getSize());
        board[1][5] = new Pawn(blackPlayer.getSize());
        board[1][6] = new Pawn(blackPlayer.getSize());
        board[1][7] = new Pawn(blackPlayer.getSize());
        board[7][0] = new Rook(whitePlayer.getSize());
        board[7][0].setColumn(0);
        board[7][1] = new Knight(whitePlayer.getSize());
        board[7][1].setColumn(0);
        board[7][2] = new Bishop(whitePlayer.getSize());
        board[7][2].setColumn(0);
        board[7][3] = new Queen(whitePlayer.getSize());
        board[7][3].setColumn(1);
        board[7][4] = new King(whitePlayer.getSize());
        board[7][4].setColumn(1);
        board[7][5] = new Bishop(whitePlayer.getSize());
        board[7][5].setColumn(1);
        board[7][6] = new Knight(whitePlayer.getSize());
        board[7][6].setColumn(1);
        board[7][7] = new Rook(whitePlayer.getSize());
        board[7][7].setColumn(1);
        board[6][0] = new Pawn(whitePlayer.getSize());
        board[6][1] = new Pawn(whitePlayer.getSize());
        board[6][2] = new Pawn(whitePlayer.getSize());
        board[6][3] = new Pawn(whitePlayer.getSize());
        board[6][4] = new Pawn(whitePlayer.getSize());
        board[6][5] = new Pawn(whitePlayer.getSize());
        board[6][6] = new Pawn(whitePlayer.getSize());
        board[6][7] = new Pawn(whitePlayer.getSize());
        humanSide = 1;
    }

    private void clearBoard() {
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                board[i][j] = null;
            }
        }
    }

    /**
     * Sets turn from ply parity, 0 for even. In mode 5 with a draw offered, it flips turn whenever
     * turn differs from humanSide, so turn ends equal to humanSide.
     */
    public void syncTurn() {
        if (ply % 2 == 0) {
            turn = 0;
        } else {
            turn = 1;
        }
        if (gameMode == 5) {
            if (drawOffered) {
                if (humanSide != turn) {
                    if (turn == 0) {
                        turn = 1;
                    } else {
                        turn = 0;
                    }
                }
            }
        }
    }

    /**
     * Central refresh after any change to ply. It resets the en-passant flag and the canvas time
     * offset and derives turn and checkedSide from parity. A mate (message 26) or a true
     * isCheckmate result (message 119) stops it there; check shows message 25 and continues.
     * Otherwise it hands the move to a computer search or to player input.
     */
    private void updateGameState() {
        canvas.timeOffset = 0L;
        enPassant = false;
        // Wrapping at 256 keeps the parity, since 256 is even.
        if (ply == 256) {
            ply = 0;
        }

        turnStartMillis = System.currentTimeMillis();

        // Even ply means side 0 moves and side 1 is the side tested; ply 5 gives turn 1 and
        // checkedSide 0.
        if (ply % 2 == 0) {
            turn = 0;
            checkedSide = 1;
        } else {
            turn = 1;
            checkedSide = 0;
        }

        updateCursor();

        if (whitePlayer.grid.isKingAttacked(board, checkedSide)) {
            if (whitePlayer.grid.isCheckmateOnBoard(board, turn, checkedSide)) {
                // In mode 0 a mate updates the statistics according to turn, always adds a loss,
                // and deletes the single-player save store.
                if (gameMode == 0) {
                    GameData.loadStatistics();
                    if (getTurn() == 0) {
                        GameData.wins++;
                        GameData.currentStreak += (int) (GameCanvas.elapsedTime / 1000L);
                    } else {
                        GameData.gamesPlayed++;
                        GameData.longestStreak += (int) (GameCanvas.elapsedTime / 1000L);
                    }
                    GameData.losses++;
                    GameData.deleteStore("sstatistics");
                    GameData.deleteStore("singleplayer");
                    GameData.saveStatistics();
                }
                canvas.setTheme(Localizer.getString(26));
                canvas.disableInput();
                canvas.hideTimer();
                canvas.beginComputerTurn();
                canvas.repaint();
                return;
            } else {
                canvas.setTheme(Localizer.getString(25));
                canvas.repaint();
            }
        } else {
            if (gameMode != 4 && gameMode != 5) {
                canvas.showTimer();
            }
            canvas.setTheme("");
        }

        // A second grid test runs even when there is no check; a true result ends play with
        // message 119 and, in mode 0, a recorded loss and a deleted save.
        if (whitePlayer.grid.isCheckmate(board, turn, checkedSide)) {
            if (gameMode == 0) {
                GameData.losses++;
                GameData.deleteStore("sstatistics");
                GameData.saveStatistics();

                GameData.deleteStore("singleplayer");
            }
            canvas.setTheme(Localizer.getString(119));
            canvas.disableInput();
            canvas.hideTimer();
            canvas.beginComputerTurn();
            canvas.repaint();
            return;
        }

        canvas.elapsedTime = 0L;

        // The side to move is matched against whitePlayer's side first. A computer-driven player
        // gets input disabled and startSearch(ply); a human gets the 136 or 7 prompt and input
        // enabled.
        if (getTurn() == whitePlayer.getSize()) {
            if (whitePlayer.isExplicitValue()) { //computer
                canvas.disableInput();
                whitePlayer.grid.startSearch(ply);
            } else {
                if (getTurn() == 0) {
                    canvas.setTheme(Localizer.getString(136));
                } else {
                    canvas.setTheme(Localizer.getString(7));
                }
                canvas.enableInput();
            }
        } else {
            if (blackPlayer.isExplicitValue()) { //computer
                canvas.disableInput();
                blackPlayer.grid.startSearch(ply);
                if (getTurn() == 0) {
                    canvas.setTheme(Localizer.getString(136));
                } else {
                    canvas.setTheme(Localizer.getString(7));
                }
            } else {
                if (getTurn() == 0) {
                    canvas.setTheme(Localizer.getString(136));
                } else {
                    canvas.setTheme(Localizer.getString(7));
                }
                canvas.enableInput();
            }
        }
        // The network modes never show the timer, and they block input while turn equals
        // humanSide.
        if (gameMode == 4 || gameMode == 5) {
            canvas.hideTimer();
            if (turn == humanSide) {
                canvas.disableInput();
            }
        }
    }

    /**
     * Places the cursor at (4, 4) for side 0 and at (3, 3) for side 1.
     */
    private void updateCursor() {
        if (turn == 0) {
            canvas.setCursor(4, 4);
        } else {
            canvas.setCursor(3, 3);
        }
    }
}
