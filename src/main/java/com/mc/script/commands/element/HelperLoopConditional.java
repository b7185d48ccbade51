/*
 * Stores a loop limit, both as an int and as a string, plus an ordered list of HelperExpression
 * sub-helpers. The list grows and shrinks by replacing its array. fromDataNode clears the list,
 * then grows it once for each child node, and toDataNode writes the children back in the same
 * order. Variable checks and renames are handed to each expression in turn.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.script.commands.branch.BranchObject;

public class HelperLoopConditional extends ElementHelper
{
	static public String[] s_visibleFields = new String[] { // NO_UCD
	};

	/**
	 * Both forms of the limit are saved and loaded independently; neither is derived from the
	 * other here.
	 */
	int m_maxLoopCount = 0;										// property: MaxLoopCount
	String m_maxLoopCountString = "5";							// property: MaxLoopCountString	
	/**
	 * Never null: it starts empty and is replaced on every change, never resized in place.
	 */
	HelperExpression[] m_helperExpression = new HelperExpression[0];	// subelements: type: HelperExpression

	public HelperLoopConditional()
	{
	}
	
	public boolean supportsChildren()
	{
		return false;
	}
	
	public boolean supportsReturn()
	{
		return false;
	}
	
	public int getMaxLoopCount()
	{
		return m_maxLoopCount;
	}
	
	public void setMaxLoopCount(int newValue)
	{
		m_maxLoopCount=newValue;
	}
	
	public String getMaxLoopCountString()
	{
		return m_maxLoopCountString;
	}
	
	public void setMaxLoopCountString(String newValue)
	{
		m_maxLoopCountString=newValue;
	}
	
	/**
	 * Copies the array into one a slot longer and puts a new, empty expression in the last slot,
	 * returning it for the caller to fill. Each call costs a full copy, so loading 3 expressions
	 * copies 0, then 1, then 2 elements.
	 */
	public HelperExpression growHelperExpression()
	{
		HelperExpression newObj = new HelperExpression();
		HelperExpression[] oldArray = m_helperExpression;
		m_helperExpression = new HelperExpression[ m_helperExpression.length + 1];
		for (int i=0; i<oldArray.length; i++)
		{
			m_helperExpression[i] = oldArray[i];
		}

		// Remember new object in the last slot of the grown array
		m_helperExpression[oldArray.length] = newObj;

		return newObj;
	}
	
	/**
	 * Matches by reference (==), not equals. Entries before the match keep their index and those
	 * after it shift left by one: removing b from [a, b, c] copies a to 0, skips b, and puts c at
	 * 1.
	 */
	public void removeHelperExpression(HelperExpression oldVar)
	{
		HelperExpression[] oldArray = m_helperExpression;
		
		// New array with 1 less element  
		m_helperExpression = new HelperExpression[oldArray.length-1];
		
		boolean foundVar=false;
		for (int i=0; i<oldArray.length; i++)
		{
			if (oldArray[i]==oldVar)
			{ // Skip this value - indicate found
				foundVar=true;
			} else
			{
				if (foundVar)
				{ // Shift over by 1 if we have found oldVar
					m_helperExpression[i-1] = oldArray[i];
				} else
				{ // Copy directly until we find oldVar
					m_helperExpression[i] = oldArray[i];
				}
			}
		}
	}
	
	/**
	 * Returns the live array. A later grow or remove swaps in a new array, so a caller holding the
	 * old reference will not see the change.
	 */
	public HelperExpression[] getHelperExpression()
	{
		return m_helperExpression;
	}
	
	public void resetHelperExpression()
	{
		m_helperExpression = new HelperExpression[0];
	}
	
	/**
	 * Only the expressions are checked; MaxLoopCountString is not scanned.
	 */
	public boolean containsVariable( String variable )
	{
		for (int i=0; i<m_helperExpression.length; i++)
		{
			if (m_helperExpression[i].containsVariable(variable))
				return true;
		}
		return false;
	}
	
	public void renameVariable( String variable, String replace )
	{
		for (int i=0; i<m_helperExpression.length; i++)
		{
			m_helperExpression[i].renameVariable(variable, replace);
		}
	}
	
	public BranchObject[] getElementBranches() {
		return new BranchObject[0];
	}
	
	@Override
	public void fromDataNode(DataNode dataNode)
	{
		fromDataNode(dataNode, false);
	}
	
	@Override
	public void fromDataNode(DataNode dataNode, boolean recursive)
	{
		// Attributes

		m_maxLoopCount=dataNode.getInt("MaxLoopCount");
		m_maxLoopCountString=dataNode.getString("MaxLoopCountString");

		// Compound Object(s)

		resetHelperExpression();
		// The list was reset just before this, so reloading replaces the list rather than
		// appending to it; expressions are grown in node order and each receives the recursive
		// flag.
		DataNode[] helperExpressionNodes = dataNode.findChildren("helper", "HelperExpression");
		for (int i=0; i<helperExpressionNodes.length; i++) {
			HelperExpression newObj = growHelperExpression();
			newObj.fromDataNode(helperExpressionNodes[i], recursive);
		}

	}
	
	@Override
	public DataNode toDataNode(boolean recursive)
	{
		DataNode dataNode = new DataNode("helper");
		dataNode.setName("HelperLoopConditional");
		return toDataNode(dataNode, recursive);
	}
	
	@Override
	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
		// Attributes

		dataNode.putInt("MaxLoopCount", m_maxLoopCount);
		dataNode.putString("MaxLoopCountString", m_maxLoopCountString);

		// Compound Object(s)

		for (int i=0; i<m_helperExpression.length; i++)
		{
			// Children follow the attributes in array order, which fromDataNode reproduces on
			// load.
			dataNode.addChild( m_helperExpression[i].toDataNode(recursive) );
		}
		return dataNode;
	}
	
	@Override
	public String[] getVisisbleFields()
	{
		return s_visibleFields;
	}
}
