/*
 * Records an element's position as a line number and parses text into a line position, an x/y pair
 * or an iteration name. fromString removes optional surrounding brackets, splits the text on
 * commas and keeps the fields that parse as integers.
 */
package com.mc.api.util;

import com.mc.api.common.ObjectBase;

import java.util.LinkedList;
import java.util.List;

public class Position extends ObjectBase
{
	public static Position fromString(String position)
	{
		Position p = new Position(0);
		if (position != null && !position.isEmpty())
		{
			if (position.startsWith("[") && position.endsWith("]"))
				position = position.substring(1, position.length() - 1);

			String[] strs = position.split(",");
			List<Integer> indices = new LinkedList<Integer>();
			for (String str : strs)
			{
				try
				{
					indices.add(Integer.parseInt(str));
				}
				catch (NumberFormatException e)
				{
					/*
					 * Ignore, just assuming that we're dealing with loop
					 * iterations here and not indices.
					 */
				}
			}
			if (indices.size() > 1)
				p = new XYPosition(indices.get(0), indices.get(1));
			else if (indices.size() == 1)
				p = new Position(indices.get(0));
			else
				p = new IterationPosition(position);
		}
		return p;
	}

	/**
	 * The line number of the element
	 */
	private final int lineNumber;

	public Position(final int lineNumber)
	{
		this.lineNumber = lineNumber;
	}

	public int getLineNumber()
	{
		return lineNumber;
	}

	@Override
	public String toString()
	{
		return Integer.toString(lineNumber);
	}

	@Override
	public int hashCode()
	{
		return lineNumber;
	}

	@Override
	public boolean equals(Object obj)
	{
		// The exact class must match, so a Position never equals a subclass instance that has the
		// same line number.
		if (obj != null && obj.getClass() == getClass())
		{
			return ((Position) obj).lineNumber == lineNumber;
		}
		else
		{
			return false;
		}
	}
}
