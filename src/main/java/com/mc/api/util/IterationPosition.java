/*
 * Marks a position by a loop iteration name instead of a line number. The line number is fixed at
 * 0, and toString, hashCode and equals depend only on the name.
 */
package com.mc.api.util;

public class IterationPosition extends Position {

	
	private final String m_iterationName;
	
	public IterationPosition(final String iterationName)
	{
		super(0);
		
		m_iterationName = iterationName;
	}
	
	public String getIterationName()
	{
		return m_iterationName;
	}
	
	/**
	 * @see com.mc.api.util.Position#toString()
	 */
	@Override
	public String toString()
	{
		return m_iterationName;
	}
	
	/**
	 * @see com.mc.api.util.Position#hashCode()
	 */
	@Override
	public int hashCode()
	{
		return hash(m_iterationName);
	}
	
	/**
	 * @see com.mc.api.util.Position#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Two objects are equal only when both are IterationPosition instances with equal names,
		// compared using the inherited helpers.
		if (obj instanceof IterationPosition)
		{
			return equals(m_iterationName, ((IterationPosition)obj).m_iterationName);
		}
		else
		{
			return false;
		}
	}
}
