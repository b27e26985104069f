/*
 * Keeps one mine-field cell's state in plain fields and shows it on the Button through its
 * background drawable and its enabled flag. The marks (isFlagged, isQuestionMarked) and the look
 * are set by separate calls, so a caller that marks a cell must also pick the matching icon.
 * setDefaults puts a cell back to covered and tappable. OpenBlock gives it the opened look, takes
 * away taps, and shows its count as text when the count is above zero.
 */
package com.telvilio.minefinder;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;

/**
 * One cell of the mine field: whether it holds a mine, its count of neighbouring mines and its
 * marks, shown as its look and, once opened, its count as text.
 */
public class Block extends Button
{
	/**
	 * Set to false only by OpenBlock and back to true by setDefaults; the tests read it to tell
	 * which cells a tap opened.
	 */
	private boolean isCovered;
	private boolean isFlagged;
	private boolean isQuestionMarked;
	boolean isMined;
	int numberOfMinesInSurrounding;
	// 1 for a mine, 0 otherwise; written by MineFinder.setMines for its log lines
	int cronymine;

	public Block(Context context)
	{
		super(context);
	}

	public void setDefaults()
	{
		isCovered = true;
		isMined = false;
		isFlagged = false;
		isQuestionMarked = false;
		numberOfMinesInSurrounding = 0;

		setTextColor(Color.BLACK);
		// Passing true here gives the covered look on a cell that takes taps again.
		setBlockAsDisabled(true);
	}

	public void setNearMineNumber()
	{
		setText(Integer.toString(numberOfMinesInSurrounding));
	}

	// true: the covered look on an enabled cell; false: the opened look on a cell that takes no taps
	public void setBlockAsDisabled(boolean enabled)
	{
		setIcon(enabled ? R.drawable.block_covered : R.drawable.block_opened, enabled);
	}

	public void OpenBlock()
	{
		isCovered = false;
		setBlockAsDisabled(false);

		// A cell with no mines around gets no text, so an opened empty cell stays blank; the tests
		// expect "" for such cells.
		if (numberOfMinesInSurrounding > 0)
			setNearMineNumber();
	}

	public void setFlagIcon(boolean enabled)
	{
		setIcon(R.drawable.block_flag, enabled);
	}

	public void setQuestionMarkIcon(boolean enabled)
	{
		setIcon(R.drawable.block_question, enabled);
	}

	public void setMineIcon(boolean enabled)
	{
		setIcon(R.drawable.block_mine, enabled);
	}

	public void clearAllIcons()
	{
		// Passes the cell's present enabled state back in, so clearing a mark changes only the
		// look.
		setIcon(R.drawable.block_covered, isEnabled());
	}

	// The tapped mine's own look, apart from the other mines shown when a game is lost
	public void triggerMine()
	{
		setIcon(R.drawable.block_mine_triggered, false);
	}

	/**
	 * Every look change goes through here, so the background and whether the cell takes taps
	 * always change together.
	 */
	private void setIcon(int drawable, boolean enabled)
	{
		setBackgroundResource(drawable);
		setEnabled(enabled);
	}

	public void plantMine()
	{
		isMined = true;
	}

	public boolean hasMine()
	{
		return isMined;
	}

	public boolean isCovered()
	{
		return isCovered;
	}

	public void setNumberOfMinesInSurrounding(int number)
	{
		numberOfMinesInSurrounding = number;
	}

	public int getNumberOfMinesInSorrounding()
	{
		return numberOfMinesInSurrounding;
	}

	public boolean isFlagged()
	{
		return isFlagged;
	}

	public void setFlagged(boolean flagged)
	{
		isFlagged = flagged;
	}

	public boolean isQuestionMarked()
	{
		return isQuestionMarked;
	}

	public void setQuestionMarked(boolean questionMarked)
	{
		isQuestionMarked = questionMarked;
	}
}
