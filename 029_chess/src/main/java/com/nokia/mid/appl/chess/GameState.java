/*
 * Holds a board of pieces, a name, a column and row, three flags that can only be set to true, and
 * a pending choice made of a type and an action. setMove records the choice, and select or
 * deselect then act on it by constructing a ChessGame or switching screens through the shared
 * MIDlet. Calls must follow the order setMove, then select or deselect.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.pieces.Piece;

public class GameState
{
	/**
	 * Not set by the constructor; getBoard returns null until setBoard is called.
	 */
	private Piece[][] board;
	private String name;
	private int col;
	private int row;
	private int type;
	private int action;
	
	private boolean finished;
	private boolean moved;
	private boolean checked;
	private boolean castled;
	
	public GameState(String name)
	{
		this.name = name;
		finished = false;
		moved = false;
		checked = false;
		castled = false;
	}
	
	public Piece[][] getBoard()
	{
		return board;
	}

	public void setBoard(Piece[][] board)
	{
		this.board = board;
	}

	public String getName()
	{
		return name;
	}

	public int getCol()
	{
		return col;
	}

	public void setCol(int col)
	{
		this.col = col;
	}

	public int getRow()
	{
		return row;
	}

	public void setRow(int row)
	{
		this.row = row;
	}

	public void markMoved()
	{
		moved = true;
	}
	
	public void markChecked()
	{
		checked = true;
	}

	public void markCastled()
	{
		castled = true;
	}
	
	public boolean isFinished()
	{
		return finished;
	}

	public boolean hasMoved()
	{
		return moved;
	}

	public boolean isChecked()
	{
		return checked;
	}
	
	public boolean isCastled()
	{
		return castled;
	}
	
	/**
	 * Must come before select or deselect; until it runs, type and action are both 0, so select
	 * would construct ChessGame(0, 1).
	 */
	public void setMove(int type, int action)
	{
		this.type = type;
		this.action = action;
	}
	
	/**
	 * For types 0 to 5 and 7, action 0 constructs ChessGame(type, 1); action 1 opens GameModeMenu
	 * for types 0 to 5 and DifficultyMenu for type 7. Type 6 handles only action 0, which opens
	 * DifficultyMenu. Any other type or action does nothing, and the constructed ChessGame is not
	 * kept here.
	 */
	public void select()
	{
		if (type == 0)
		{
			switch (action)
			{
				case 0:
					new ChessGame(0, 1);
					break;
					
				case 1:
					GameData.midlet.setScreen(new GameModeMenu());
					break;
			}
		}
		else if (type == 2)
		{
			switch (action)
			{
				case 0:
					new ChessGame(2, 1);
					break;
					
				case 1:
					GameData.midlet.setScreen(new GameModeMenu());
					break;
			}
		}
		else if (type == 5)
		{
			switch (action)
			{
				case 0:
					new ChessGame(5, 1);
					break;
					
				case 1:
					GameData.midlet.setScreen(new GameModeMenu());
					break;
			}
		}
		else if (type == 1)
		{
			switch (action)
			{
				case 0:
					new ChessGame(1, 1);
					break;
					
				case 1:
					GameData.midlet.setScreen(new GameModeMenu());
					break;
			}
		}
		else if (type == 4)
		{
			switch (action)
			{
				case 0:
					new ChessGame(4, 1);
					break;
					
				case 1:
					GameData.midlet.setScreen(new GameModeMenu());
					break;
			}
		}
		else if (type == 3)
		{
			switch (action)
			{
				case 0:
					new ChessGame(3, 1);
					break;
					
				case 1:
					GameData.midlet.setScreen(new GameModeMenu());
					break;
			}
		}
		else if (type == 6)
		{
			switch (action)
			{
				case 0:
					GameData.midlet.setScreen(new DifficultyMenu());
					break;
			}
		}
		else if (type == 7)
		{
			switch (action)
			{
				case 0:
					new ChessGame(7, 1);
					break;
					
				case 1:
					GameData.midlet.setScreen(new DifficultyMenu());
					break;
			}
		}

	}
	
	/**
	 * For types 0 to 7, action 0 opens GameSetupForm with the type passed as both arguments; for
	 * every type except 6, action 1 constructs ChessGame(type, 0). For example, setMove(3, 1)
	 * followed by deselect builds ChessGame(3, 0), while select would build ChessGame(3, 1).
	 */
	public void deselect()
	{
		if (type == 0)
		{
			switch (action)
			{
				case 0:
					GameData.midlet.setScreen(new GameSetupForm(0, 0));
					break;
					
				case 1:
					new ChessGame(0, 0);
					break;
			}
		}
		else if (type == 2)
		{
			switch (action)
			{
				case 0:
					GameData.midlet.setScreen(new GameSetupForm(2, 2));
					break;
					
				case 1:
					new ChessGame(2, 0);
					break;
			}
		}
		else if (type == 5)
		{
			switch (action)
			{
				case 0:
					GameData.midlet.setScreen(new GameSetupForm(5, 5));
					break;
					
				case 1:
					new ChessGame(5, 0);
					break;
			}
		}
		else if (type == 1)
		{
			switch (action)
			{
				case 0:
					GameData.midlet.setScreen(new GameSetupForm(1, 1));
					break;
					
				case 1:
					new ChessGame(1, 0);
					break;
			}
		}
		else if (type == 4)
		{
			switch (action)
			{
				case 0:
					GameData.midlet.setScreen(new GameSetupForm(4, 4));
					break;
					
				case 1:
					new ChessGame(4, 0);
					break;
			}
		}
		else if (type == 3)
		{
			switch (action)
			{
				case 0:
					GameData.midlet.setScreen(new GameSetupForm(3, 3));
					break;
					
				case 1:
					new ChessGame(3, 0);
					break;
			}
		}
		else if (type == 6)
		{
			switch (action)
			{
				case 0:
					GameData.midlet.setScreen(new GameSetupForm(6, 6));
					break;
			}
		}
		else if (type == 7)
		{
			switch (action)
			{
				case 0:
					GameData.midlet.setScreen(new GameSetupForm(7, 7));
					break;
					
				case 1:
					new ChessGame(7, 0);
					break;
			}
		}

	}

}
