/*
 * Holds one puzzle's board, title, move count, limit and flags, plus a kind and variant pair that
 * decides where it leads. Builders set the board, counts and pair through setters after
 * construction. activate and navigate then branch on the pair, either constructing a Board with
 * the kind and a second argument or showing another screen; both do nothing for a pair they do not
 * list.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.pieces.Piece;

public class Puzzle {

	/**
	 * Null until setBoard is called; the array passed in is stored, not copied.
	 */
	private Piece[][] board;
	private String title;
	private int limit;
	private int moves;
	private boolean hasHint;
	private boolean solved;
	private boolean hintShown;
	private boolean undoable;

	/**
	 * Both 0 until setKindAndVariant, so an unset puzzle behaves as kind 0 variant 0 in activate
	 * and navigate.
	 */
	private int kind;
	private int variant;


	/**
	 * Only the title is set here; moves and limit start at 0 and every flag starts false.
	 */
	public Puzzle(String titleParam) {
		this.title = titleParam;
		this.hasHint = false;
		this.solved = false;
		this.hintShown = false;
		this.undoable = false;
	}

	public Piece[][] getBoard() {
		return this.board;
	}

	public void setBoard(Piece[][] s) {
		this.board = s;
	}

	public String getTitle() {
		return this.title;
	}

	public int getMoves() {
		return this.moves;
	}

	public void setMoves(int moves) {
		this.moves = moves;
	}

	public int getLimit() {
		return this.limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void markSolved() {
		this.solved = true;
	}

	public void markHintShown() {
		this.hintShown = true;
	}

	public void markUndoable() {
		this.undoable = true;
	}

	public boolean hasHint() {
		return this.hasHint;
	}

	public boolean isSolved() {
		return this.solved;
	}

	public boolean isHintShown() {
		return this.hintShown;
	}

	public boolean isUndoable() {
		return this.undoable;
	}

	public void setKindAndVariant(int kind, int variant) {
		this.kind = kind;
		this.variant = variant;
	}

	/**
	 * For kinds 0 to 5 and 7, variant 0 constructs Board(kind, 1) and variant 1 shows a level
	 * menu, LevelMenu2 except for kind 7, which shows LevelMenu; kind 6 variant 0 also shows
	 * LevelMenu. The new Board is not kept, so any effect it has happens in its constructor. For
	 * example kind 3 variant 0 gives new Board(3, 1).
	 */
	public void activate() {

		if (kind == 0) {

			switch (variant) {
				case 0:
					new Board(0, 1);
					break;
				case 1:
					GameStorage.midlet.showScreen(new LevelMenu2());
					break;
			}

		} else if (kind == 2) {

			switch (variant) {
				case 0:
					new Board(2, 1);
					break;
				case 1:
					GameStorage.midlet.showScreen(new LevelMenu2());
					break;
			}

		} else if (kind == 5) {

			switch (variant) {
				case 0:
					new Board(5, 1);
					break;
				case 1:
					GameStorage.midlet.showScreen(new LevelMenu2());
					break;
			}


		} else if (kind == 1) {

			switch (variant) {
				case 0:
					new Board(1, 1);
					break;
				case 1:
					GameStorage.midlet.showScreen(new LevelMenu2());
					break;
			}


		} else if (kind == 4) {

			switch (variant) {
				case 0:
					new Board(4, 1);
					break;
				case 1:
					GameStorage.midlet.showScreen(new LevelMenu2());
					break;
			}


		} else if (kind == 3) {
			switch (variant) {
				case 0:
					new Board(3, 1);
					break;
				case 1:
					GameStorage.midlet.showScreen(new LevelMenu2());
					break;
			}


		} else if (kind == 6) {
			switch (variant) {
				case 0:
					GameStorage.midlet.showScreen(new LevelMenu());
					break;
			}


		} else if (kind == 7) {
			switch (variant) {
				case 0:
					new Board(7, 1);
					break;
				case 1:
					GameStorage.midlet.showScreen(new LevelMenu());
					break;
			}


		}


	}

	/**
	 * Same branching as activate with different targets: variant 0 shows ModeForm(kind, kind) for
	 * every kind 0 to 7, and variant 1 constructs Board(kind, 0), so kind 4 variant 1 gives new
	 * Board(4, 0). Kind 6 has no variant 1 case.
	 */
	public void navigate() {
		if (kind == 0) {

			switch (variant) {
				case 0:
					GameStorage.midlet.showScreen(new ModeForm(0, 0));
					break;
				case 1:
					new Board(0, 0);
					break;
			}


		} else if (kind == 2) {

			switch (variant) {
				case 0:
					GameStorage.midlet.showScreen(new ModeForm(2, 2));
					break;
				case 1:
					new Board(2, 0);
					break;
			}


		} else if (kind == 5) {

			switch (variant) {
				case 0:
					GameStorage.midlet.showScreen(new ModeForm(5, 5));
					break;
				case 1:
					new Board(5, 0);
					break;
			}


		} else if (kind == 1) {

			switch (variant) {
				case 0:
					GameStorage.midlet.showScreen(new ModeForm(1, 1));
					break;
				case 1:
					new Board(1, 0);
					break;
			}


		} else if (kind == 4) {

			switch (variant) {
				case 0:
					GameStorage.midlet.showScreen(new ModeForm(4, 4));
					break;
				case 1:
					new Board(4, 0);
					break;
			}


		} else if (kind == 3) {
			switch (variant) {
				case 0:
					GameStorage.midlet.showScreen(new ModeForm(3, 3));
					break;
				case 1:
					new Board(3, 0);
					break;
			}


		} else if (kind == 6) {
			switch (variant) {
				case 0:
					GameStorage.midlet.showScreen(new ModeForm(6, 6));
					break;
			}


		} else if (kind == 7) {
			switch (variant) {
				case 0:
					GameStorage.midlet.showScreen(new ModeForm(7, 7));
					break;
				case 1:
					new Board(7, 0);
					break;
			}


		}

	}
}
