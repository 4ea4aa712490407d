/*
 * Holds a label, a size and a value, plus a MoveSearcher built from the value and size; the grid
 * is made only from the values present when rebuildGrid runs, so rebuildGrid must be called again
 * after setValue.
 */
package com.nokia.mid.appl.chess;

public class MenuItem 
{
	private String label;
	private int value;
	private int size;
	private boolean explicitValue;
	public MoveSearcher grid;
	
	/**
	 * Without a value argument, value stays 0 and explicitValue is false, so the grid is built
	 * from 0 and size.
	 */
	public MenuItem(String label, int size)
	{
		this.label = label;
		this.size = size;
		explicitValue = false;
		this.rebuildGrid();
	}
	
	public MenuItem(String label, int size, int value)
	{
		this.label = label;
		this.size = size;
		this.value = value;
		explicitValue = true;
		this.rebuildGrid();
	}
	
	public int getSize()
	{
		return size;
	}

	public boolean isExplicitValue()
	{
		return explicitValue;
	}

	public void setValue(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
	
	/**
	 * Replaces grid with a new MoveSearcher each call; anything holding the old grid keeps the old
	 * one.
	 */
	public void rebuildGrid()
	{
		grid = new MoveSearcher(this.value, this.getSize());
	}

}
