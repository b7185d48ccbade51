/*
 * Keeps the settings of a loop script command (fixed count, maximum count, expression and dataset
 * flags, checkpoint, comment), its helper expressions and its child loop branches, and converts
 * them to and from DataNode trees. Child branches live in m_childBranches, where each index is
 * meant to equal the branch's own position, so every method that adds, removes or reorders a
 * branch also calls setPosition. Helper expressions sit in a separate array that is grown and
 * shrunk by copying.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptBranch;
import com.mc.obmodel.ScriptElement;
import com.mc.script.IBranchLink;
import com.mc.script.IElementLink;
import com.mc.script.commands.branch.BranchLoop;
import com.mc.script.commands.branch.BranchObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Loop extends ElementInstance
{
	/**
	 * The branch array is sized to every script branch, but only BranchLoop entries are created,
	 * each stored at the slot its getPosition reports; a position at or past the array length is
	 * dropped, and slots of other branch types stay null. With a null scriptElement the array
	 * stays empty.
	 */
	public Loop(ScriptElement scriptElement, boolean parseXMLData)
	{
		super(scriptElement);
		if (scriptElement != null)
		{
			ScriptBranch[] branches = scriptElement.getScriptBranchs();
			m_childBranches = new BranchObject[branches.length];
			for (int iBranch = 0; iBranch < branches.length; iBranch++)
			{
				if (branches[iBranch].getType().equals("BranchLoop"))
				{
					BranchLoop newBranch = new BranchLoop(this, branches[iBranch], parseXMLData);
					if (newBranch.getPosition() < m_childBranches.length)
					{
						m_childBranches[newBranch.getPosition()] = newBranch;
					}
				}
			}
		}
		if (parseXMLData)
		{
			fromScriptElement();
		}
	}

	public boolean supportsChildren()
	{
		return true;
	}

	public boolean supportsReturn()
	{
		return false;
	}

	public boolean getLoopFixedCount()
	{
		return m_loopFixedCount;
	}

	public void setLoopFixedCount(boolean newValue)
	{
		m_loopFixedCount = newValue;
	}

	public int getLoopCount()
	{
		return m_loopCount;
	}

	public void setLoopCount(int newValue)
	{
		m_loopCount = newValue;
	}

	public boolean getMaxLoopEnabled()
	{
		return m_maxLoopEnabled;
	}

	public void setMaxLoopEnabled(boolean newValue)
	{
		m_maxLoopEnabled = newValue;
	}

	public int getMaxLoopCount()
	{
		return m_maxLoopCount;
	}

	public void setMaxLoopCount(int newValue)
	{
		m_maxLoopCount = newValue;
	}

	public boolean getLoopExpression()
	{
		return m_loopExpression;
	}

	public void setLoopExpression(boolean newValue)
	{
		m_loopExpression = newValue;
	}

	public boolean getisDataSet()
	{
		return m_isDataSet;
	}

	public void setisDataSet(boolean newValue)
	{
		m_isDataSet = newValue;
	}

	public boolean getCheckPoint()
	{
		// Returns false whenever ElementInstance.isSnapshotDisabled() is true, even if the stored
		// flag is set; setCheckPoint and toDataNode use the raw field.
		return ((ElementInstance.isSnapshotDisabled() == false) && m_isCheckPoint);
	}

	public void setCheckPoint(boolean newValue)
	{
		m_isCheckPoint = newValue;
	}

	public String getComment()
	{
		return m_comment;
	}

	public void setComment(String newValue)
	{
		m_comment = newValue;
	}

	/**
	 * Copies into an array one longer and returns the new object so the caller can fill it in; for
	 * example, a length of 2 becomes 3 with the new object at index 2.
	 */
	public HelperExpression growHelperExpression()
	{
		HelperExpression newObj = new HelperExpression();
		HelperExpression[] oldArray = m_helperExpression;
		m_helperExpression = new HelperExpression[m_helperExpression.length + 1];
		for (int i = 0; i < oldArray.length; i++)
		{
			m_helperExpression[i] = oldArray[i];
		}
		m_helperExpression[oldArray.length] = newObj;
		return newObj;
	}

	/**
	 * Expects oldVar to be present, matched by identity rather than equals; entries before it keep
	 * their index and entries after it move down one, so removing b from [a, b, c] gives [a, c].
	 */
	public void removeHelperExpression(HelperExpression oldVar)
	{
		HelperExpression[] oldArray = m_helperExpression;
		m_helperExpression = new HelperExpression[oldArray.length - 1];
		boolean foundVar = false;
		for (int i = 0; i < oldArray.length; i++)
		{
			if (oldArray[i] == oldVar)
			{
				foundVar = true;
			}
			else if (foundVar)
			{
				m_helperExpression[i - 1] = oldArray[i];
			}
			else
			{
				m_helperExpression[i] = oldArray[i];
			}
		}
	}

	/**
	 * Returns the internal array itself; a later grow, remove or reset assigns a new array and
	 * leaves the caller holding the old one.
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
	 * Returns the first BranchLoop in array order, skipping null slots because instanceof is false
	 * for null; only when none exists is one created and appended, so later calls find it.
	 */
	public BranchLoop getAlwaysBranchLoop()
	{
		BranchLoop returnBranch = null;
		for (int iBranch = 0; iBranch < m_childBranches.length; iBranch++)
		{
			if (m_childBranches[iBranch] instanceof BranchLoop)
			{
				returnBranch = (BranchLoop) m_childBranches[iBranch];
				break;
			}
		}
		if (returnBranch == null)
		{
			returnBranch = new BranchLoop(this, "BranchLoop", "Loop");
			growBranches(returnBranch);
		}
		return returnBranch;
	}

	/**
	 * Setting the position to the new index keeps position and index in step.
	 */
	private void growBranches(BranchObject newBranch)
	{
		BranchObject[] oldArray = m_childBranches;
		m_childBranches = new BranchObject[oldArray.length + 1];
		for (int i = 0; i < oldArray.length; i++)
		{
			m_childBranches[i] = oldArray[i];
		}
		m_childBranches[oldArray.length] = newBranch;
		newBranch.setPosition(oldArray.length);
	}

	/**
	 * Branches after the removed one shift down one slot and are renumbered to their new index;
	 * earlier ones are copied only while they fit the shorter array. For example, removing B from
	 * [A, B, C] leaves [A, C] with C at position 1. The removed branch's ScriptBranch, if any, is
	 * deleted afterwards.
	 */
	public void removeBranch(BranchObject oldBranch)
	{
		BranchObject[] oldArray = m_childBranches;
		m_childBranches = new BranchObject[oldArray.length - 1];
		boolean foundBranch = false;
		for (int i = 0; i < oldArray.length; i++)
		{
			if (oldArray[i] == oldBranch)
			{
				foundBranch = true;
			}
			else if (foundBranch)
			{
				m_childBranches[i - 1] = oldArray[i];
				m_childBranches[i - 1].setPosition(i - 1);
			}
			else
			{
				if (i < m_childBranches.length)
				{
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
	 * Swaps with the entry at the next higher index and exchanges their positions; a branch at the
	 * last index, or not in the array, stays put.
	 */
	public void moveBranchUp(BranchObject upBranch)
	{
		for (int i = 0; i < m_childBranches.length - 1; i++)
		{
			if (m_childBranches[i] == upBranch)
			{
				BranchObject swapBranch = m_childBranches[i + 1];
				int oldPosition = upBranch.getPosition();
				upBranch.setPosition(swapBranch.getPosition());
				swapBranch.setPosition(oldPosition);
				m_childBranches[i] = swapBranch;
				m_childBranches[i + 1] = upBranch;
				break;
			}
		}
	}

	/**
	 * Swaps with the entry at the next lower index, so the branch at index 0 does not move.
	 */
	public void moveBranchDown(BranchObject downBranch)
	{
		for (int i = 1; i < m_childBranches.length; i++)
		{
			if (m_childBranches[i] == downBranch)
			{
				BranchObject swapBranch = m_childBranches[i - 1];
				int oldPosition = downBranch.getPosition();
				downBranch.setPosition(swapBranch.getPosition());
				swapBranch.setPosition(oldPosition);
				m_childBranches[i] = swapBranch;
				m_childBranches[i - 1] = downBranch;
				break;
			}
		}
	}

	/**
	 * Collects nested links whose branch name equals oldName by walking each chain of next links
	 * and then moving to the next sibling of the first nested link; every link must have a
	 * non-null branch name. Those links are then pointed at the child branch whose ScriptBranch is
	 * already named newName, so the branch must be renamed before this call.
	 */
	public void renameBranch(String newName, String oldName)
	{
		ArrayList<IElementLink> elements = new ArrayList<IElementLink>();
		IElementLink elementLink = getNestedLink();
		IElementLink siblingLink = null;
		if (elementLink != null)
		{
			siblingLink = elementLink.getNextSiblingLink();
		}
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
				elementLink = siblingLink;
				if (siblingLink != null)
				{
					siblingLink = siblingLink.getNextSiblingLink();
				}
			}
		}
		IBranchLink[] allBranches = getElementBranches();
		for (IBranchLink branch : allBranches)
		{
			if (branch != null)
			{
				if (branch.getScriptBranch() != null)
				{
					if (branch.getScriptBranch().getName() != null)
					{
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
		}
	}

	/**
	 * Stops at the first helper expression that reports the variable; with none it returns false.
	 */
	public boolean containsVariable(String variable)
	{
		for (int iHelperExpression = 0; iHelperExpression < m_helperExpression.length; iHelperExpression++)
		{
			if (m_helperExpression[iHelperExpression].containsVariable(variable))
			{
				return true;
			}
		}
		return false;
	}

	public void renameVariable(String variable, String replace)
	{
		for (int iHelperExpression = 0; iHelperExpression < m_helperExpression.length; iHelperExpression++)
		{
			m_helperExpression[iHelperExpression].renameVariable(variable, replace);
		}
	}

	public BranchObject[] getElementBranches()
	{
		return m_childBranches;
	}

	public void fromDataNode(DataNode dataNode)
	{
		fromDataNode(dataNode, false);
	}

	/**
	 * Helper expressions are reset first so reloading does not add to those already present. Each
	 * BranchLoop child goes to its own position with null padding, so positions 0 and 2 give [b0,
	 * null, b2], and a duplicate position keeps the later branch. The result replaces
	 * m_childBranches outright.
	 */
	public void fromDataNode(DataNode dataNode, boolean recursive)
	{
		m_id = dataNode.getInt("ID");
		m_desc = dataNode.get("desc");
		m_xPos = dataNode.getInt("X");
		m_yPos = dataNode.getInt("Y");
		m_loopFixedCount = dataNode.getBool("LoopFixedCount");
		m_loopCount = dataNode.getInt("LoopCount");
		m_maxLoopEnabled = dataNode.getBool("MaxLoopEnabled");
		m_maxLoopCount = dataNode.getInt("MaxLoopCount");
		m_loopExpression = dataNode.getBool("LoopExpression");
		m_isDataSet = dataNode.getBool("isDataSet");
		m_isCheckPoint = dataNode.getBool("CheckPoint");
		m_comment = dataNode.getString("Comment");

		resetHelperExpression();
		DataNode[] helpHelperExpression = dataNode.findChildren("helper", "HelperExpression");
		for (int iHelperExpression = 0; iHelperExpression < helpHelperExpression.length; iHelperExpression++)
		{
			HelperExpression newObj = growHelperExpression();
			newObj.fromDataNode(helpHelperExpression[iHelperExpression], recursive);
		}

		List<BranchObject> branches = new LinkedList<BranchObject>();
		DataNode[] branchBranchLoop = dataNode.findChildren("branch", "BranchLoop");
		for (DataNode branch : branchBranchLoop)
		{
			BranchLoop newBranch = new BranchLoop(this, null, false);
			newBranch.fromDataNode(branch, recursive);
			while (newBranch.getPosition() >= branches.size())
			{
				branches.add(branches.size(), null);
			}
			branches.set(newBranch.getPosition(), newBranch);
		}
		m_childBranches = branches.toArray(new BranchObject[0]);
	}

	public DataNode toDataNode(boolean recursive)
	{
		DataNode dataNode = new DataNode("command");
		dataNode.setName("Loop");
		return toDataNode(dataNode, recursive);
	}

	/**
	 * Helper expressions are always written as children, while branches are added only when
	 * recursive is true; the keys match those read by fromDataNode.
	 */
	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
		dataNode.putInt("ID", m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X", m_xPos);
		dataNode.putInt("Y", m_yPos);
		dataNode.putBool("LoopFixedCount", m_loopFixedCount);
		dataNode.putInt("LoopCount", m_loopCount);
		dataNode.putBool("MaxLoopEnabled", m_maxLoopEnabled);
		dataNode.putInt("MaxLoopCount", m_maxLoopCount);
		dataNode.putBool("LoopExpression", m_loopExpression);
		dataNode.putBool("isDataSet", m_isDataSet);
		dataNode.putBool("CheckPoint", m_isCheckPoint);
		dataNode.putString("Comment", m_comment);

		for (int iHelperExpression = 0; iHelperExpression < m_helperExpression.length; iHelperExpression++)
		{
			dataNode.addChild(m_helperExpression[iHelperExpression].toDataNode(recursive));
		}
		if (recursive)
		{
			for (BranchObject branch : m_childBranches)
			{
				dataNode.addChild(branch.toDataNode(recursive));
			}
		}
		return dataNode;
	}

	public String[] getVisisbleFields()
	{
		return s_visibleFields;
	}

	/**
	 * Names returned by getVisisbleFields; each matches a key used by fromDataNode and toDataNode.
	 */
	public static String[] s_visibleFields = { "LoopFixedCount", "LoopCount", "MaxLoopEnabled", "MaxLoopCount",
			"LoopExpression", "isDataSet", "CheckPoint", "Comment" };
	// attributes
	boolean m_loopFixedCount = true;
	int m_loopCount = 5;
	boolean m_maxLoopEnabled = false;
	int m_maxLoopCount = 1;
	boolean m_loopExpression = false;
	boolean m_isDataSet = false;
	boolean m_isCheckPoint = false;
	String m_comment = "";

	// subfields
	HelperExpression[] m_helperExpression = new HelperExpression[0];
	/**
	 * Slots may be null where positions left gaps or non-loop branches were skipped.
	 */
	BranchObject[] m_childBranches = new BranchObject[0];
}
