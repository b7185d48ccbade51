package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptBranch;
import com.mc.obmodel.ScriptElement;
import com.mc.script.IBranchLink;
import com.mc.script.IElementLink;
import com.mc.script.commands.branch.BranchDefault;
import com.mc.script.commands.branch.BranchFailure;
import com.mc.script.commands.branch.BranchObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

//+doc
//+objname	ExecuteTestcase
//+objdesc	class that represent an ExecuteTestcase
//+field	id		long	read and write	yes	no	unique id
//+field	desc	String	read and write	no	no	description
//+field	position	long	read and write	no	no	displayed x position
//+field	y		int	read and write	no	no	displayed y position
//+field	Path	String	read and write	no	no	Path to the Testcase
//+field	Comment	String	read and write	no	no	comment
//+field	CheckPoint	boolean	read and write	no	no	force a save point after the step
//+field	m_helperScriptParam[]	HelperScriptParam	read and write	no	no	helper script parameters
//+field	position	long	read and write	no	no	displayed x position
//+field	y		int	read and write	no	no	displayed y position
//+field	Name	String	read and write	no	no	variable name
//+field	Value	String	read and write	no	no	value to import into variable m_name
//+field	m_childBranches[]	BranchObject	read and write	no	no	child branches
//+field	position	long	read and write	no	no	displayed x position
//+field	y		int	read and write	no	no	displayed y position
//-doc
public class ExecuteTestcase extends ElementInstance 
{
	// static definition
	public static String s_visibleFields[] = 
        { "Comment", "CheckPoint" };

    // class members
	String m_path = null;
	String m_comment = "";
    boolean m_isCheckPoint = false;
	/**
	 * Starts as an empty array rather than null, so the loops and growHelperScriptParam work
	 * before any parameter exists.
	 */
	HelperScriptParam m_helperScriptParam[] = new HelperScriptParam[0]; 
	BranchObject[] m_childBranches = new BranchObject[0];     
	
	/**
	 * The branch array is sized to the number of script branches, and each branch goes into the
	 * slot given by its own position. A position past the end is dropped and leaves a null slot,
	 * and so does a branch of any other type. Example: positions 0 and 2 give a length-2 array
	 * with slot 1 null.
	 */
	public ExecuteTestcase(ScriptElement scriptElement, boolean parseXMLData)
	{
		super(scriptElement);
		if (scriptElement != null)
		{
			ScriptBranch[] branches = scriptElement.getScriptBranchs();
			m_childBranches = new BranchObject[branches.length];
			for (int iBranch = 0; iBranch < branches.length; iBranch++)
			{
				if (branches[iBranch].getType().equals("BranchDefault"))
				{
					BranchDefault newBranch = new BranchDefault(this, branches[iBranch], parseXMLData);
					if (newBranch.getPosition() < m_childBranches.length)
						m_childBranches[newBranch.getPosition()] = newBranch;
				}
				if (branches[iBranch].getType().equals("BranchFailure"))
				{
					BranchFailure newBranch = new BranchFailure(this, branches[iBranch], parseXMLData);
					if (newBranch.getPosition() < m_childBranches.length)
						m_childBranches[newBranch.getPosition()] = newBranch;
				}
			}
		}		
		if (parseXMLData)
			fromScriptElement();
	}
	
	// get the list of visible fields for this command
	public String[] getVisisbleFields()
	{
		return s_visibleFields;
	}
	
	public boolean supportsChildren()
	{
		return true;
	}
	public boolean supportsReturn()
	{
		return false;
	}
	
	public String getPath()
	{
		return m_path;
	}
	public void setPath(String newValue)
	{
		m_path = newValue;
	}

    public String getComment()
	{
        return m_comment;
	}
	public void setComment(String newValue)
	{
        m_comment = newValue;
	}
    public boolean getCheckPoint()
    {
        return !isSnapshotDisabled() && m_isCheckPoint;
    }
    public void setCheckPoint(boolean newValue)
    {
        m_isCheckPoint = newValue;
    }
    
	/**
	 * Builds a new array one longer and appends a fresh parameter, which the caller then fills in.
	 * An array obtained earlier from getHelperScriptParam keeps the old contents.
	 */
	public HelperScriptParam growHelperScriptParam()
	{
		HelperScriptParam newObj = new HelperScriptParam();
		HelperScriptParam oldArray[] = m_helperScriptParam;
		m_helperScriptParam = new HelperScriptParam[m_helperScriptParam.length + 1];
		for (int i = 0; i < oldArray.length; i++)
		{
			m_helperScriptParam[i] = oldArray[i];
		}
		m_helperScriptParam[oldArray.length] = newObj;
		return newObj;
	} 

	/**
	 * Matches by reference. The remaining parameters keep their order, and those after the removed
	 * one move down a slot. Example: [a, b, c] minus b gives [a, c].
	 */
	public void removeHelperScriptParam(HelperScriptParam oldVar)
	{
		HelperScriptParam oldArray[] = m_helperScriptParam;		
		m_helperScriptParam = new HelperScriptParam[oldArray.length - 1];
		boolean foundVar = false;
		for (int i = 0; i < oldArray.length; i++)
		{
			if (oldArray[i] == oldVar)
				foundVar = true;
			else
			{
				if (foundVar)
					m_helperScriptParam[i - 1] = oldArray[i];
				else
					m_helperScriptParam[i] = oldArray[i];
			}
		}	
	}
	
	/**
	 * Returns the live array, so writing into its slots changes this element.
	 */
	public HelperScriptParam[] getHelperScriptParam()
	{
		return m_helperScriptParam;
	}
	
	public void resetHelperScriptParam()
	{
		m_helperScriptParam = new HelperScriptParam[0];
	}
	
	//methods for handling branches
	public BranchDefault getAlwaysBranchDefault()
	{
		BranchDefault returnBranch = null;
		//search for branchDefault
		for (int iBranch = 0; iBranch < m_childBranches.length; iBranch++)
		{
			if (m_childBranches[iBranch] instanceof BranchDefault)
			{
				returnBranch = (BranchDefault) m_childBranches[iBranch];
				break;
			}
		}
		// if no default found, create it
		if (returnBranch == null)
		{
			returnBranch = new BranchDefault(this, "BranchDefault", "Success");
			growBranches(returnBranch);
		}
		return returnBranch;
	}

	/**
	 * Returns the first BranchFailure in slot order. If none exists, one is built with
	 * "BranchFailure" and "Failure" and appended, so the result is never null.
	 */
	public BranchFailure getAlwaysBranchFailure()
	{
		BranchFailure returnBranch = null;
		//search for branchFailure
		for (int iBranch = 0; iBranch < m_childBranches.length; iBranch++)
		{
			if (m_childBranches[iBranch] instanceof BranchFailure)
			{
				returnBranch = (BranchFailure) m_childBranches[iBranch];
				break;
			}
		}
		// if no failure found, create it
		if (returnBranch == null)
		{
			returnBranch = new BranchFailure(this, "BranchFailure", "Failure");
			growBranches(returnBranch);
		}
		return returnBranch;
	}

	/**
	 * Keeps each branch's position equal to its index. With 2 branches, the new one lands at index
	 * 2 with position 2.
	 */
	private void growBranches(BranchObject newBranch)
	{
		BranchObject oldArray[] = m_childBranches;
		m_childBranches = new BranchObject[oldArray.length + 1];
		for (int i = 0; i < oldArray.length; i++)
		{
			m_childBranches[i] = oldArray[i];
		}
		m_childBranches[oldArray.length] = newBranch;
		newBranch.setPosition(oldArray.length);
	}
	
	/**
	 * Matches by reference. Branches after the removed one shift down and are renumbered to their
	 * new index, and earlier ones keep their positions. Example: [d0, f1, x2] minus f1 gives [d0,
	 * x1]. The backing script branch is deleted afterwards if there is one.
	 */
	public void removeBranch(BranchObject oldBranch)
	{
		BranchObject oldArray[] = m_childBranches;		
		m_childBranches = new BranchObject[oldArray.length - 1];
		boolean foundBranch = false;
		for (int i = 0; i < oldArray.length; i++)
		{
			if (oldArray[i] == oldBranch)
				foundBranch = true;
			else
			{
				if (foundBranch)
				{
					m_childBranches[i - 1] = oldArray[i];
					m_childBranches[i - 1].setPosition(i - 1);
				}
				else
				{
					if (i < m_childBranches.length)
					m_childBranches[i] = oldArray[i];
				}
			}
		}	
		
		if (oldBranch.getScriptBranch() != null)
        {
	       	oldBranch.getScriptBranch().delete();
        }
	}
	
	/**
	 * Swaps the branch with the one at the next higher index, exchanging both array slots and
	 * positions. The last branch, or one not in the array, is left unchanged.
	 */
	public void moveBranchUp(BranchObject upBranch)
	{
		for (int i = 0; i < m_childBranches.length - 1; i++)
		{
			if (m_childBranches[i] == upBranch)
			{
				// swap the positions and array slots of the 2 branches
				BranchObject swapBranch = m_childBranches[i+1];
				int oldPosition = upBranch.getPosition();
				upBranch.setPosition(swapBranch.getPosition());
				swapBranch.setPosition(oldPosition);
				m_childBranches[i] = swapBranch;
				m_childBranches[i+1] = upBranch;		
				break;
			}
		}
	}

	/**
	 * Swaps the branch with the one at the next lower index, exchanging both slots and positions.
	 * The first branch, or one not in the array, is left unchanged.
	 */
	public void moveBranchDown(BranchObject downBranch)
	{
		for (int i = 1; i < m_childBranches.length; i++)
		{
			if (m_childBranches[i] == downBranch)
			{
				// swap the positions and array slots of the 2 branches
				BranchObject swapBranch = m_childBranches[i-1];
				int oldPosition = downBranch.getPosition();
				downBranch.setPosition(swapBranch.getPosition());
				swapBranch.setPosition(oldPosition);
				m_childBranches[i] = swapBranch;
				m_childBranches[i-1] = downBranch;		
				break;
			}
		}
	}
	
	/**
	 * Collects the nested links whose branch name equals oldName. Each chain is followed through
	 * getNextLink, and when a chain ends the walk continues with the next sibling of the first
	 * nested link. The collected links are then rebound only to a child branch whose script branch
	 * already carries newName. If no branch has that name, nothing changes.
	 */
	public void renameBranch(String newName, String oldName)
	{
		//build a list with all nested elem with BranchName oldName
		ArrayList<IElementLink> elements = new ArrayList<IElementLink>();
		IElementLink elementLink = getNestedLink();
		IElementLink siblingLink = null;
		if (elementLink != null)
			siblingLink = elementLink.getNextSiblingLink();
		while (elementLink != null)
		{
			if (elementLink.getBranchName().equals(oldName))
			{
				elements.add(elementLink);
			}
			if (elementLink.getNextLink() != null)
			{
				elementLink = elementLink.getNextLink();
			}
			else
			{
				// if siblings, put in elementLink and get the sibling of the next
				elementLink = siblingLink;
				if (siblingLink != null)
					siblingLink = siblingLink.getNextSiblingLink();
			}
		}
		
		//rename all elem in the list
		IBranchLink[] allBranches = getElementBranches();
		for (IBranchLink branch : allBranches)
		{
			if (branch != null)
			{
			if (branch.getScriptBranch() != null)
			if (branch.getScriptBranch().getName() != null)
				if (branch.getScriptBranch().getName().equals(newName))
				{
					for (IElementLink element : elements)
					{
						element.setBranch(branch.getScriptBranch());
						element.setBranchName(newName);
					}
				}
			}
		}
	}
	
    public boolean containsVariable(String variable)
    {
		//HelperScriptParam
		for (int iHelperScriptParam = 0; iHelperScriptParam < m_helperScriptParam.length; iHelperScriptParam++)
		{
            if (m_helperScriptParam[iHelperScriptParam].containsVariable(variable))
			    return true;
		}
		return false;
	}
    
	public void renameVariable(String variable, String replace)
	{
		//HelperScriptParam
		for (int iHelperScriptParam = 0; iHelperScriptParam < m_helperScriptParam.length; iHelperScriptParam++)
		{
			m_helperScriptParam[iHelperScriptParam].renameVariable(variable, replace);
		}
	}
	
    public BranchObject[] getElementBranches()
	{
	    return m_childBranches;
	}
    
	//	instantiate from a DataNode
	public void fromDataNode(DataNode dataNode)
	{
		fromDataNode(dataNode, false);
	}
	
	/**
	 * Replaces the parameters and branches completely. Branches are placed at their stored
	 * position, and the list is padded with nulls so gaps stay null. Failure branches are read
	 * after default ones, so on a shared position the failure branch wins. Example: default at 0
	 * and failure at 2 give [default, null, failure].
	 */
	public void fromDataNode(DataNode dataNode, boolean recursive)
	{
		m_id = dataNode.getInt("ID");
		m_desc = dataNode.get("desc");
		m_xPos = dataNode.getInt("X");
		m_yPos = dataNode.getInt("Y");
		m_path = dataNode.getString("Path");
        m_comment = dataNode.getString("Comment");
        m_isCheckPoint = dataNode.getBool("CheckPoint");
	
		// Clearing first stops repeated reads from appending duplicate parameters.
		resetHelperScriptParam();
		DataNode helpHelperScriptParam[] = dataNode.findChildren("helper","HelperScriptParam");
		for (int iHelperScriptParam = 0; iHelperScriptParam < helpHelperScriptParam.length; iHelperScriptParam++)
		{
			HelperScriptParam newObj = growHelperScriptParam();
			newObj.fromDataNode(helpHelperScriptParam[iHelperScriptParam], recursive);
		}
		
		// branches
		List<BranchObject> branches = new LinkedList<BranchObject>();

        DataNode[] branchBranchDefault = dataNode.findChildren("branch","BranchDefault");
        for (DataNode branch : branchBranchDefault)
		{
			BranchDefault newBranch = new BranchDefault(this, null, false);
			newBranch.fromDataNode(branch, recursive);
			// extend list to fit if necessary
			while(newBranch.getPosition() >= branches.size())
			{
				branches.add(branches.size(), null);
			}
			branches.set(newBranch.getPosition(), newBranch);
		}
		DataNode[] branchBranchFailure = dataNode.findChildren("branch","BranchFailure");
        for (DataNode branch : branchBranchFailure)
		{
			BranchFailure newBranch = new BranchFailure(this, null, false);
			newBranch.fromDataNode(branch, recursive);
			// extend list to fit if necessary
			while(newBranch.getPosition() >= branches.size())
			{
				branches.add(branches.size(), null);
			}
			branches.set(newBranch.getPosition(), newBranch);
		}

		m_childBranches = branches.toArray(new BranchObject[0]);
	}
	
	//	generate a DataNode from this command
	public DataNode toDataNode(boolean recursive)
	{
		DataNode dataNode = new DataNode("command");
		// The node name records the element type, so it must stay "ExecuteTestcase".
		dataNode.setName("ExecuteTestcase");
		return toDataNode(dataNode, recursive);
	}
	
	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
		dataNode.putInt("ID", m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X", m_xPos);
		dataNode.putInt("Y", m_yPos);
		dataNode.putString("Path", m_path);
        dataNode.putString("Comment", m_comment);
        dataNode.putBool("CheckPoint", m_isCheckPoint);
	
		for(int iHelperScriptParam = 0; iHelperScriptParam < m_helperScriptParam.length; iHelperScriptParam++)
		{
			dataNode.addChild(m_helperScriptParam[iHelperScriptParam].toDataNode(recursive));
		}
		
		// Parameters are always written, but branches only when recursive is set. Reading back a
		// non-recursive node therefore yields no branches.
		if (recursive)	
        {
            for(BranchObject branch : m_childBranches)
            {
            	dataNode.addChild(branch.toDataNode(recursive));
            }
        }
		return dataNode;
	}
}
