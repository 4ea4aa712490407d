/*
 * Builds the fixed set of puzzles, one per kind and variant pair. getPuzzle maps the pair to a
 * private builder, and each builder fills a fresh 8 by 8 Piece array, sets the move count and
 * limit, and records the same pair with setKindAndVariant so Puzzle.activate and Puzzle.navigate
 * branch on it. Kind 6 has only variant 0, while kinds 0 to 5 and 7 have variants 0 and 1. Every
 * builder calls markSolved, so isSolved is true on every returned puzzle. Nothing is shared
 * between calls, since each call makes a new Puzzle and board.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.pieces.Bishop;
import com.nokia.mid.appl.chess.pieces.King;
import com.nokia.mid.appl.chess.pieces.Knight;
import com.nokia.mid.appl.chess.pieces.Pawn;
import com.nokia.mid.appl.chess.pieces.Piece;
import com.nokia.mid.appl.chess.pieces.Queen;
import com.nokia.mid.appl.chess.pieces.Rook;

public class PuzzleFactory {
	public PuzzleFactory() {
	}

	// Returns the puzzle for the given kind and variant, or null if there is none.
	public Puzzle getPuzzle(int kind, int variant) {

		// Stays null when kind is outside 0 to 7 or the variant has no case, for example
		// getPuzzle(6, 1).
		Puzzle puzzle = null;

		if (kind == 0) {

			switch (variant) {
				case 0:
					puzzle = buildPuzzle00();
					break;
				case 1:
					puzzle = buildPuzzle01();
					break;
			}

		} else if (kind == 2) {

			switch (variant) {
				case 0:
					puzzle = buildPuzzle20();
					break;
				case 1:
					puzzle = buildPuzzle21();
					break;
			}

		} else if (kind == 5) {

			switch (variant) {
				case 0:
					puzzle = buildPuzzle50();
					break;
				case 1:
					puzzle = buildPuzzle51();
					break;
			}

		} else if (kind == 3) {

			switch (variant) {
				case 0:
					puzzle = buildPuzzle30();
					break;
				case 1:
					puzzle = buildPuzzle31();
					break;
			}

		} else if (kind == 4) {

			switch (variant) {
				case 0:
					puzzle = buildPuzzle40();
					break;
				case 1:
					puzzle = buildPuzzle41();
					break;
			}

		} else if (kind == 1) {

			switch (variant) {
				case 0:
					puzzle = buildPuzzle10();
					break;
				case 1:
					puzzle = buildPuzzle11();
					break;
			}

		} else if (kind == 6) {

			switch (variant) {
				case 0:
					puzzle = buildPuzzle60();
					break;
			}

		} else if (kind == 7) {

			switch (variant) {
				case 0:
					puzzle = buildPuzzle70();
					break;
				case 1:
					puzzle = buildPuzzle71();
					break;
			}

		}

		return puzzle;
	}

	/**
	 * A single Pawn(0) at [6][3]. Moves 6 and limit 3 appear only here and in buildPuzzle01; every
	 * other builder uses a limit of 4.
	 */
	private Puzzle buildPuzzle00() {

		final Puzzle puzzle;
		final Pawn pawn;
		final Piece[][] s = new Piece[8][8];

		puzzle = new Puzzle(Strings.get(73));

		pawn = new Pawn(0);
		s[6][3] = pawn;

		puzzle.setBoard(s);
		puzzle.setMoves(6);
		puzzle.setLimit(3);
		puzzle.setKindAndVariant(0, 0);

		// Marked undoable but not hint-shown, the pattern of most variant 0 builders.
		puzzle.markUndoable();
		puzzle.markSolved();
		return puzzle;
	}

	/**
	 * Adds three Pawn(1) pieces around the same Pawn(0) at [6][3] used by buildPuzzle00, and flags
	 * hint-shown instead of undoable.
	 */
	private Puzzle buildPuzzle01() {
		final Puzzle puzzle;
		final Piece[][] s = new Piece[8][8];

		puzzle = new Puzzle(Strings.get(19));

		s[4][5] = new Pawn(1);
		s[5][2] = new Pawn(1);
		s[5][3] = new Pawn(1);
		s[6][3] = new Pawn(0);

		puzzle.setBoard(s);
		puzzle.setMoves(6);
		puzzle.setLimit(3);
		puzzle.setKindAndVariant(0, 1);

		puzzle.markHintShown();
		puzzle.markSolved();
		return puzzle;
	}

	/**
	 * King(0) alone at [4][4]; the only variant 0 builder that marks both undoable and hint-shown.
	 */
	private Puzzle buildPuzzle20() {
		final Puzzle puzzle;
		final Piece[][] s = new Piece[8][8];

		puzzle = new Puzzle(Strings.get(71));

		s[4][4] = new King(0);

		puzzle.setBoard(s);
		puzzle.setMoves(4);
		puzzle.setLimit(4);
		puzzle.setKindAndVariant(2, 0);

		puzzle.markUndoable();
		puzzle.markHintShown();
		puzzle.markSolved();
		return puzzle;
	}

	/**
	 * Three Pawn(1) pieces around the King(0) on the same [4][4] square as buildPuzzle20, with the
	 * same flags.
	 */
	private Puzzle buildPuzzle21() {
		final Puzzle puzzle;
		final Piece[][] s = new Piece[8][8];

		puzzle = new Puzzle(Strings.get(17));

		s[3][3] = new Pawn(1);
		s[4][5] = new Pawn(1);
		s[3][6] = new Pawn(1);

		s[4][4] = new King(0);

		puzzle.setBoard(s);
		puzzle.setMoves(4);
		puzzle.setLimit(4);
		puzzle.setKindAndVariant(2, 1);

		puzzle.markUndoable();
		puzzle.markHintShown();
		puzzle.markSolved();
		return puzzle;
	}

	/**
	 * Queen(0) at [4][4] beside a Pawn(0) at [4][2]; buildPuzzle10 uses the same two squares with
	 * a Rook.
	 */
	private Puzzle buildPuzzle50() {
		final Puzzle puzzle;
		final Piece[][] s = new Piece[8][8];

		puzzle = new Puzzle(Strings.get(74));

		s[4][2] = new Pawn(0);
		s[4][4] = new Queen(0);

		puzzle.setBoard(s);
		puzzle.setMoves(4);
		puzzle.setLimit(4);
		puzzle.setKindAndVariant(5, 0);

		puzzle.markUndoable();
		puzzle.markSolved();
		return puzzle;
	}

	/**
	 * Five Pawn(1) pieces around the Queen(0). Like the variant 1 builders of kinds 0, 1, 3 and 4,
	 * it flags hint-shown but not undoable.
	 */
	private Puzzle buildPuzzle51() {
		final Puzzle puzzle;
		final Piece[][] s = new Piece[8][8];

		puzzle = new Puzzle(Strings.get(20));

		s[2][2] = new Pawn(1);
		s[1][4] = new Pawn(1);
		s[5][5] = new Pawn(1);
		s[3][5] = new Pawn(1);
		s[2][6] = new Pawn(1);

		s[4][4] = new Queen(0);

		puzzle.setBoard(s);
		puzzle.setMoves(4);
		puzzle.setLimit(4);
		puzzle.setKindAndVariant(5, 1);

		puzzle.markHintShown();
		puzzle.markSolved();
		return puzzle;
	}

	/**
	 * Knight(0) at [4][4] between a Pawn(1) at [3][4] and a Pawn(0) at [5][4].
	 */
	private Puzzle buildPuzzle30() {
		final Puzzle puzzle;
		final Piece[][] s = new Piece[8][8];

		puzzle = new Puzzle(Strings.get(72));

		s[3][4] = new Pawn(1);
		s[5][4] = new Pawn(0);
		s[4][4] = new Knight(0);

		puzzle.setBoard(s);
		puzzle.setMoves(4);
		puzzle.setLimit(4);
		puzzle.setKindAndVariant(3, 0);

		puzzle.markUndoable();
		puzzle.markSolved();
		return puzzle;
	}

	private Puzzle buildPuzzle31() {
		final Puzzle puzzle;
		final Piece[][] s = new Piece[8][8];

		puzzle = new Puzzle(Strings.get(18));

		s[2][5] = new Pawn(1);
		s[2][4] = new Pawn(1);
		s[5][6] = new Pawn(1);

		s[4][4] = new Knight(0);

		puzzle.setBoard(s);
		puzzle.setMoves(4);
		puzzle.setLimit(4);
		puzzle.setKindAndVariant(3, 1);

		puzzle.markHintShown();
		puzzle.markSolved();
		return puzzle;
	}

	/**
	 * Same layout as buildPuzzle50 with a Rook(0) in place of the Queen(0).
	 */
	private Puzzle buildPuzzle10() {
		final Puzzle puzzle;
		final Piece[][] s = new Piece[8][8];

		puzzle = new Puzzle(Strings.get(75));

		s[4][2] = new Pawn(0);
		s[4][4] = new Rook(0);

		puzzle.setBoard(s);
		puzzle.setMoves(4);
		puzzle.setLimit(4);
		puzzle.setKindAndVariant(1, 0);

		puzzle.markUndoable();
		puzzle.markSolved();
		return puzzle;
	}

	private Puzzle buildPuzzle11() {
		final Puzzle puzzle;
		final Piece[][] s = new Piece[8][8];

		puzzle = new Puzzle(Strings.get(21));

		s[4][0] = new Pawn(1);
		s[0][4] = new Pawn(1);
		s[2][4] = new Pawn(1);

		s[4][4] = new Rook(0);

		puzzle.setBoard(s);
		puzzle.setMoves(4);
		puzzle.setLimit(4);
		puzzle.setKindAndVariant(1, 1);

		puzzle.markHintShown();
		puzzle.markSolved();
		return puzzle;
	}

	/**
	 * Bishop(0) at [4][4] with a Pawn(0) at [6][2].
	 */
	private Puzzle buildPuzzle40() {
		final Puzzle puzzle;
		final Piece[][] s = new Piece[8][8];

		puzzle = new Puzzle(Strings.get(70));

		s[6][2] = new Pawn(0);
		s[4][4] = new Bishop(0);

		puzzle.setBoard(s);
		puzzle.setMoves(4);
		puzzle.setLimit(4);
		puzzle.setKindAndVariant(4, 0);

		puzzle.markUndoable();
		puzzle.markSolved();
		return puzzle;
	}

	/**
	 * Three Pawn(1) pieces on the same diagonal as the Bishop(0): [0][0], [3][3] and [6][6].
	 */
	private Puzzle buildPuzzle41() {
		final Puzzle puzzle;
		final Piece[][] s = new Piece[8][8];

		puzzle = new Puzzle(Strings.get(16));

		s[6][6] = new Pawn(1);
		s[3][3] = new Pawn(1);
		s[0][0] = new Pawn(1);

		s[4][4] = new Bishop(0);

		puzzle.setBoard(s);
		puzzle.setMoves(4);
		puzzle.setLimit(4);
		puzzle.setKindAndVariant(4, 1);

		puzzle.markHintShown();
		puzzle.markSolved();
		return puzzle;
	}

	/**
	 * Fills first-index rows 0 and 7 with non-pawn pieces and rows 1 and 6 with pawns, but three
	 * pawns stand elsewhere: Pawn(1) at [3][3] and [2][7], and Pawn(0) at [3][4]. Non-pawn pieces
	 * get setSide 0 in columns 0 to 2 and 1 in columns 4 to 7. Column 3 differs, with 0 on row 0
	 * and 1 on row 7. Pawns get no setSide call.
	 */
	private Puzzle buildPuzzle60() {
		final Puzzle puzzle;
		final Piece[][] s = new Piece[8][8];

		puzzle = new Puzzle(Strings.get(87));

		s[0][0] = new Rook(1);
		s[0][0].setSide(0);
		s[0][1] = new Knight(1);
		s[0][1].setSide(0);
		s[0][2] = new Bishop(1);
		s[0][2].setSide(0);
		s[0][3] = new Queen(1);
		s[0][3].setSide(0);
		s[0][4] = new King(1);
		s[0][4].setSide(1);
		s[0][5] = new Bishop(1);
		s[0][5].setSide(1);
		s[0][6] = new Knight(1);
		s[0][6].setSide(1);
		s[0][7] = new Rook(1);
		s[0][7].setSide(1);
		s[1][0] = new Pawn(1);
		s[1][1] = new Pawn(1);
		s[1][2] = new Pawn(1);
		s[3][3] = new Pawn(1);
		// The only piece any builder marks with setJustMoved(true): the Pawn(1) at [3][3], next to
		// the Pawn(0) at [3][4].
		s[3][3].setJustMoved(true);
		s[1][4] = new Pawn(1);
		s[1][5] = new Pawn(1);
		s[1][6] = new Pawn(1);
		s[2][7] = new Pawn(1);

		s[7][0] = new Rook(0);
		s[7][0].setSide(0);
		s[7][1] = new Knight(0);
		s[7][1].setSide(0);
		s[7][2] = new Bishop(0);
		s[7][2].setSide(0);
		s[7][3] = new Queen(0);
		s[7][3].setSide(1);
		s[7][4] = new King(0);
		s[7][4].setSide(1);
		s[7][5] = new Bishop(0);
		s[7][5].setSide(1);
		s[7][6] = new Knight(0);
		s[7][6].setSide(1);
		s[7][7] = new Rook(0);
		s[7][7].setSide(1);
		s[6][0] = new Pawn(0);
		s[6][1] = new Pawn(0);
		s[6][2] = new Pawn(0);
		s[6][3] = new Pawn(0);
		s[3][4] = new Pawn(0);
		s[6][5] = new Pawn(0);
		s[6][6] = new Pawn(0);
		s[6][7] = new Pawn(0);

		puzzle.setBoard(s);
		// Moves 3 appears only in this builder.
		puzzle.setMoves(3);
		puzzle.setLimit(4);
		puzzle.setKindAndVariant(6, 0);

		puzzle.markHintShown();
		puzzle.markSolved();
		return puzzle;
	}

	/**
	 * Two Rook(0) pieces and a King(0) on first index 0, with setSide 0 for column 0 and 1 for
	 * columns 4 and 7; moves is 0 here and in buildPuzzle71.
	 */
	private Puzzle buildPuzzle70() {
		final Puzzle puzzle;
		final Piece[][] s = new Piece[8][8];

		puzzle = new Puzzle(Strings.get(26));

		s[0][0] = new Rook(0);
		s[0][0].setSide(0);
		s[0][4] = new King(0);
		s[0][4].setSide(1);
		s[0][7] = new Rook(0);
		s[0][7].setSide(1);

		puzzle.setBoard(s);
		puzzle.setMoves(0);
		puzzle.setLimit(4);
		puzzle.setKindAndVariant(7, 0);

		puzzle.markUndoable();

		puzzle.markSolved();
		return puzzle;
	}

	/**
	 * The same three pieces as buildPuzzle70, plus a Knight(0) at [0][2] with side 0 and a
	 * Queen(1) at [5][6] with side 1. Unlike buildPuzzle70, it also flags hint-shown.
	 */
	private Puzzle buildPuzzle71() {
		final Puzzle puzzle;
		final Piece[][] s = new Piece[8][8];

		puzzle = new Puzzle(Strings.get(23));

		s[0][0] = new Rook(0);
		s[0][0].setSide(0);
		s[0][2] = new Knight(0);
		s[0][2].setSide(0);
		s[0][4] = new King(0);
		s[0][4].setSide(1);
		s[0][7] = new Rook(0);
		s[0][7].setSide(1);

		s[5][6] = new Queen(1);
		s[5][6].setSide(1);


		puzzle.setBoard(s);
		puzzle.setMoves(0);
		puzzle.setLimit(4);
		puzzle.setKindAndVariant(7, 1);

		puzzle.markUndoable();
		puzzle.markHintShown();

		puzzle.markSolved();
		return puzzle;
	}
}
