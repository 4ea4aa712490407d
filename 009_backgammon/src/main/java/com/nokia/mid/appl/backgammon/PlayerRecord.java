/*
 * Holds a player's type, name, title, note and four numbers. Empty strings are stored as null and
 * the getters hand back "" for null, so callers never receive null text; only level, rank and
 * flags change after construction.
 */
package com.nokia.mid.appl.backgammon;

/**
 * This record contains information about
 * a player: type, name, title, note and
 * a few numbers.
 */

class PlayerRecord
{
	private byte type;
	private String name, title, note;
	private int level, score, rank, flags;
	
	/**
	 * Numbers are taken as level, rank, score, flags, not in the order the fields are declared, so
	 * callers must pass them in this order.
	 */
	public PlayerRecord (byte type,
	 String name, String title, String note,
	 int level, int rank, int score, int flags)
	{
		this.type = type;
		// A null argument also stays null, so both "" and null read back as "".
		this.name = "".equals (name) ? null : name;
		this.title = "".equals (title) ? null : title;
		this.note = "".equals (note) ? null : note;
		this.level = level;
		this.rank = rank;
		this.score = score;
		this.flags = flags;
	}
	
	/**
	 * Sets new level
	 */
	public void setLevel (int level)
	{
		this.level = level;
	}
	
	/**
	 * Sets new rank
	 */
	public void setRank (int rank)
	{
		this.rank = rank;
	}
	
	public byte getType()
	{
		return type;
	}

	public String getName()
	{
		return name == null ? "" : name;
	}
	
	public String getTitle()
	{
		return title == null ? "" : title;
	}

	public String getNote()
	{
		return note == null ? "" : note;
	}
	
	public int getLevel()
	{
		return level;
	}

	public int getRank()
	{
		return rank;
	}

	public int getScore()
	{
		return score;
	}

	public int getFlags()
	{
		return flags;
	}
	
	public void setFlags (int flags)
	{
		this.flags = flags;
	}
}
