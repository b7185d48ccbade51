/*
 * Wraps a stored script element so that graph code can walk it and lay it out through the
 * IElementLink contract. The constructor builds one branch link per stored branch and places each
 * by the branch's own position. Position and slot pass straight through to the wrapped element.
 * The link, traversal, extent and sort fields live only on this object, and callers wire the
 * previous, next, nested, parent and sibling links from outside. toDataNode rebuilds a DataNode
 * from the element's XML, and compareTo orders elements top to bottom, then left to right.
 */
package com.mc.script;

import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.obmodel.ScriptBranch;
import com.mc.obmodel.ScriptElement;
import com.mc.test.script.ScriptBranchComponent;
import com.mc.test.script.ScriptComponent;

public class ScriptElementGen implements IElementLink 
{
	protected ScriptGen 				m_scriptGen;
	protected ScriptElement				m_scriptElement;
	protected IBranchLink[]				m_branchLinks;
	protected int		                m_sortIndex;
	protected ScriptElementGen        	m_previousElement = null;
	protected ScriptElementGen        	m_nextElement = null;
	protected ScriptElementGen         	m_nestedElement = null;
	protected ScriptElementGen        	m_parentElement = null;
	protected ScriptElementGen        	m_previousSibling = null;
	protected ScriptElementGen        	m_nextSibling = null;

	protected boolean					m_traversed = false;
	protected int						m_maxXExtent = 0;
	protected int						m_maxYExtent = 0;
	
	ScriptBranch						m_scriptBranch;
	
	/**
	 * -1 marks an element that has not yet been given a traversal index.
	 */
	int 								m_traversalIndex = -1;
	
	//##########################################################
	public ScriptElementGen(ScriptGen scriptGen, ScriptElement scriptElement)
	{
		m_scriptGen = scriptGen;
		m_scriptElement = scriptElement;	
		ScriptBranch[] branches = m_scriptElement.getScriptBranchs();
		// The array has one slot per stored branch, but slots are filled by branch position, not
		// by list order.
		m_branchLinks = new IBranchLink[branches.length];
		for (int iBranch = 0; iBranch < branches.length; iBranch++)
		{
			ScriptBranch branch = branches[iBranch];
			// A branch whose position is not below the branch count is dropped and leaves its slot
			// null, and when two branches share a position only the later one survives. For
			// example, two branches at positions 0 and 2 fill slot 0 and leave slot 1 null.
			if (branch.getBranchPosition() < m_branchLinks.length)
			{
				m_branchLinks[branch.getBranchPosition()] = new ScriptBranchGen(branch);
			}
		}		
	}

	//##########################################################
	public void cleanup()
	{

	}

	//##########################################################
	//##########################################################
	public ScriptComponent getScriptElement()
	{
		// Builds a new wrapper on each call, so two calls give distinct objects over the same
		// element.
		return new ScriptComponent(m_scriptElement);
	}
	
	public boolean supportsReturn() 
	{
		// Only the "Success" and "Fail" commands report return support, and the match is exact and
		// case-sensitive.
		if (m_scriptElement.getScriptCommandID().equals("Success") || 
			m_scriptElement.getScriptCommandID().equals("Fail"))
		{
			return true;
		}
		return false;
	}

	public boolean supportsChildren()
	{
		// Only these four command IDs report that they may hold nested child elements.
		if (m_scriptElement.getScriptCommandID().equals("WaitEvent") ||
			m_scriptElement.getScriptCommandID().equals("Loop") ||
			m_scriptElement.getScriptCommandID().equals("Branch") ||
			m_scriptElement.getScriptCommandID().equals("NavTo") )
		{
			return true;
		}
		return false;
	}
	
	public int getSlotIndex()
	{
		return m_scriptElement.getSlotNum();
	}

	public int getSortIndex()
	{
		return m_sortIndex;	
	}
	
	public void setSortIndex(int sortIndex)
	{
		m_sortIndex = sortIndex;
	}

	public int getStartDevice()
	{
		return m_scriptElement.getStartPhoneNum();
	}
	
	public int getXPos()
	{
		// Position is read from and written to the wrapped element, so a move is kept with the
		// element itself rather than on this wrapper.
		return m_scriptElement.getXPos();
	}

	public void setXPos(int xPos)
	{
		m_scriptElement.setXPos(xPos);
	}

	public int getYPos()
	{
		return m_scriptElement.getYPos();
	}

	public void setYPos(int yPos)
	{
		m_scriptElement.setYPos(yPos);
	}

	//## Graph Enumeration properties
	public void setTraversed(boolean traversed)
	{
		m_traversed = traversed;
	}

	public boolean getTraversed()
	{
		// Set and cleared by graph enumeration code to mark nodes already visited in a walk.
		return m_traversed;
	}

	//## Construction support properties
	public void setAddInProgress(boolean addInProgress)
	{

	}
	
	public boolean getAddInProgress()
	{
		// Add-in-progress state is not kept here: the setter ignores its argument and this getter
		// always reports false.
		return false;
	}

	//## Return properties
	public void setValidReturn(boolean validReturn)
	{

	}
	
	public boolean getValidReturn()
	{
		// Always true, and setValidReturn ignores its argument.
		return true;
	}

	//## Links
	public void setPreviousLink(IElementLink prevNode)
	{
		// The cast means a link passed to this or any other link setter must be a ScriptElementGen
		// or null; any other IElementLink throws ClassCastException.
		m_previousElement = (ScriptElementGen)prevNode;
	}

	public IElementLink getPreviousLink()
	{
		return m_previousElement;
	}

	public void setNextLink(IElementLink nextNode)
	{
		m_nextElement = (ScriptElementGen)nextNode;
	}

	public IElementLink getNextLink()
	{
		return m_nextElement;
	}

	public void setReturnLink(IElementLink returnNode)
	{

	}
	
	public IElementLink getReturnLink()
	{
		// Return links and branch names are not stored, so their getters always return null.
		return null;
	}
	
	public void setBranchName(String branchName)
	{

	}

	public String getBranchName()
	{
		return null;
	}

	public void setNestedLink(IElementLink nestedNode)
	{
		m_nestedElement = (ScriptElementGen)nestedNode;
	}

	public IElementLink getNestedLink()
	{
		return m_nestedElement;
	}

	public void setParentLink(IElementLink parentNode)
	{
		m_parentElement = (ScriptElementGen)parentNode;
	}

	public IElementLink getParentLink()
	{
		return m_parentElement;
	}

	public void setPreviousSiblingLink(IElementLink siblingNode)
	{
		m_previousSibling = (ScriptElementGen)siblingNode;
	}

	public IElementLink getPreviousSiblingLink()
	{
		return m_previousSibling;
	}

	public void setNextSiblingLink(IElementLink siblingNode)
	{
		m_nextSibling = (ScriptElementGen)siblingNode;
	}

	public IElementLink getNextSiblingLink()
	{
		return m_nextSibling;
	}

	public void setMaxXExtent(int maxXExtent)
	{
		m_maxXExtent = maxXExtent;
	}

	public int getMaxXExtent()
	{
		return m_maxXExtent;
	}

	public void setMaxYExtent(int maxYExtent)
	{
		m_maxYExtent = maxYExtent;
	}

	public int getMaxYExtent()
	{
		return m_maxYExtent;
	}

	public IBranchLink[] getElementBranches()
	{
		return m_branchLinks;
	}

	public DataNode toDataNode()
	{
		DataNode returnNode = null;
		
		try
		{
			// Any exception while reading or parsing the XML, or while setting the name, is logged
			// and swallowed, and the method then returns null, so callers must check the result.
			String xmlData = m_scriptElement.getXmlData();		

			returnNode = DataNode.fromXML(xmlData);
			// The node takes the element's name, whatever name the parsed XML gave it.
			returnNode.setName(m_scriptElement.getName()) ;
		}
		catch(Exception ex)
		{
			Log.error("ScriptElementGen, Error: " + ex);
			ex.printStackTrace();
		}
		
		return returnNode;
		
	}

	//## Comparable Interface
	public int compareTo(Object obj) 
	{
		IElementLink element = (IElementLink)obj;
		// Y decides the order and X only breaks ties. For example, an element at (10, 5) against
		// one at (3, 5) gives 10 - 3 = 7, a positive result, so it sorts after; the argument must
		// implement IElementLink or the cast throws.
		if (getYPos() == element.getYPos())
		{
			return getXPos() - element.getXPos();
		}
		else
		{
			return getYPos() - element.getYPos();
		}

	}



	//-----------------------------------------------------------
	public void setBranch(ScriptBranchComponent branchObject) 
	{
		// Keeps only the underlying ScriptBranch. getBranch wraps it again in a fresh component on
		// each call, and until setBranch runs the wrapped branch is null.
		m_scriptBranch = branchObject.getScriptBranch();
	}

	//-----------------------------------------------------------
	public ScriptBranchComponent getBranch() 
	{
		return new ScriptBranchComponent(m_scriptBranch);
	}


	//-----------------------------------------------------------
	public void setTraversalIndex(int index) 
	{
		m_traversalIndex = index;
	}

	//-----------------------------------------------------------
	public int getTraversalIndex() 
	{
		return m_traversalIndex;		
	}

}
