/*
 * Models a wait element that owns an ordered array of branches, one per awaited condition (image,
 * text, audio, state, web) plus a timeout branch. It also holds settings for the timeout length,
 * the timeout branch name, a fail message, a checkpoint flag and a comment. The array is filled
 * from a ScriptElement's branches in the constructor, or from a DataNode tree in fromDataNode, and
 * each branch's own position is used as its array index. The grow, remove and move methods edit
 * the array and keep branch positions in step with it. toDataNode writes the settings back and,
 * when recursive, each branch as a child node.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.obmodel.ScriptBranch;
import com.mc.obmodel.ScriptElement;
import com.mc.script.IBranchLink;
import com.mc.script.IElementLink;
import com.mc.script.commands.branch.BranchObject;
import com.mc.script.commands.branch.BranchTimeout;
import com.mc.script.commands.branch.BranchWaitAudio;
import com.mc.script.commands.branch.BranchWaitImage;
import com.mc.script.commands.branch.BranchWaitState;
import com.mc.script.commands.branch.BranchWaitText;
import com.mc.script.commands.branch.BranchWaitWeb;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class WaitEvent extends ElementInstance
{
	/**
	 * Field names returned by getVisisbleFields; each one matches a key that toDataNode writes and
	 * fromDataNode reads.
	 */
	public static String[] s_visibleFields =
	{
		"IncludeTimeoutBranch",
		"Timeout",
		"TimeoutBranchName",
		"FailMessage",
		"CheckPoint",
		"Comment"
	};

	boolean m_includeTimeout = true;
	double m_timeout = 30;
	String m_timeoutBranchName = "Timeout";
	String m_failMessage = "Timed out waiting for text or images.";
	boolean m_isCheckPoint = true;
	String m_comment = "";
	/**
	 * Branches indexed by their position, starting empty. Each add or remove swaps in a new array,
	 * so a caller still holding the array from getElementBranches keeps the old contents. Slots
	 * can be null where no branch claimed a position.
	 */
	BranchObject[] m_childBranches = new BranchObject[0];

	public WaitEvent(ScriptElement scriptElement,
					boolean parseXMLData)
	{
		super(scriptElement);

		// With no ScriptElement the branch array stays empty; otherwise it is sized to the
		// element's branch count before any branch is built.
		if (scriptElement != null)
		{
			ScriptBranch[] branches = scriptElement.getScriptBranchs();
			m_childBranches = new BranchObject[branches.length];
			for (int iBranch = 0; iBranch < branches.length; iBranch++)
			{
				// Each branch goes to the index its own position reports, not to its place in the
				// ScriptBranch list. For example, three branches with positions 2, 0 and 1 end up
				// at indexes 2, 0 and 1. A position at or past the array length is dropped, and a
				// type matching none of the six names leaves its slot null.
				if (branches[iBranch].getType().equals("BranchWaitImage"))
				{
					BranchWaitImage newBranch = new BranchWaitImage(this, branches[iBranch], parseXMLData);
					if (newBranch.getPosition() < m_childBranches.length)
						m_childBranches[newBranch.getPosition()] = newBranch;
				}
				if (branches[iBranch].getType().equals("BranchWaitText"))
				{
					BranchWaitText newBranch = new BranchWaitText(this, branches[iBranch], parseXMLData);
					if (newBranch.getPosition() < m_childBranches.length)
						m_childBranches[newBranch.getPosition()] = newBranch;
				}
				if (branches[iBranch].getType().equals("BranchWaitAudio"))
				{
					BranchWaitAudio newBranch = new BranchWaitAudio(this, branches[iBranch], parseXMLData);
					if (newBranch.getPosition() < m_childBranches.length)
						m_childBranches[newBranch.getPosition()] = newBranch;
				}
				if (branches[iBranch].getType().equals("BranchWaitState"))
				{
					BranchWaitState newBranch = new BranchWaitState(this, branches[iBranch], parseXMLData);
					if (newBranch.getPosition() < m_childBranches.length)
						m_childBranches[newBranch.getPosition()] = newBranch;
				}
				if (branches[iBranch].getType().equals("BranchWaitWeb"))
				{
					BranchWaitWeb newBranch = new BranchWaitWeb(this, branches[iBranch], parseXMLData);
					if (newBranch.getPosition() < m_childBranches.length)
						m_childBranches[newBranch.getPosition()] = newBranch;
				}
				if (branches[iBranch].getType().equals("BranchTimeout"))
				{
					BranchTimeout newBranch = new BranchTimeout(this, branches[iBranch], parseXMLData);
					if (newBranch.getPosition() < m_childBranches.length)
						m_childBranches[newBranch.getPosition()] = newBranch;
				}
			}
		}
		// Runs only after the branch array is built, and only when parseXMLData is set; otherwise
		// the field defaults above stay.
		if (parseXMLData)
			fromScriptElement();
	}

	public boolean supportsChildren()
	{
		return true;
	}
	public boolean supportsReturn()
	{
		return false;
	}

	public boolean getIncludeTimeoutBranch()
	{
		return (m_includeTimeout);
	}

	public void setIncludeTimeoutBranch(boolean newValue)
	{
		m_includeTimeout = newValue;
	}

	public double getTimeout()
	{
		return (m_timeout);
	}

	public void setTimeout(double newValue)
	{
		m_timeout = newValue;
	}

	public String getTimeoutBranchName()
	{
		return (m_timeoutBranchName);
	}

	public void setTimeoutBranchName(String newValue)
	{
		m_timeoutBranchName = newValue;
	}

	public String getFailMessage()
	{
		return (m_failMessage);
	}

	public void setFailMessage(String newValue)
	{
		m_failMessage = newValue;
	}

	/**
	 * Reports false whenever snapshots are disabled, whatever value is stored; toDataNode still
	 * writes the stored flag, so saving keeps it.
	 */
	public boolean getCheckPoint()
	{
		return(!isSnapshotDisabled() && m_isCheckPoint);
	}

	public void setCheckPoint(boolean newValue)
	{
		m_isCheckPoint = newValue;
	}

	public String getComment()
	{
		return (m_comment);
	}

	public void setComment(String newValue)
	{
		m_comment = newValue;
	}

	/**
	 * Each grow method builds a branch of its type with the given name and appends it through
	 * growBranches, which assigns its position.
	 */
	public BranchWaitImage growBranchWaitImage(String branchName)
	{
		BranchWaitImage newBranch = new BranchWaitImage(this, "BranchWaitImage", branchName);
		growBranches(newBranch);
		return (newBranch);
	}

	public BranchWaitText growBranchWaitText(String branchName)
	{
		BranchWaitText newBranch = new BranchWaitText(this, "BranchWaitText", branchName);
		growBranches(newBranch);
		return (newBranch);
	}

	public BranchWaitAudio growBranchWaitAudio(String branchName)
	{
		BranchWaitAudio newBranch = new BranchWaitAudio(this, "BranchWaitAudio", branchName);
		growBranches(newBranch);
		return (newBranch);
	}

	public BranchWaitState growBranchWaitState(String branchName)
	{
		BranchWaitState newBranch = new BranchWaitState(this, "BranchWaitState", branchName);
		growBranches(newBranch);
		return (newBranch);
	}

	public BranchWaitWeb growBranchWaitWeb(String branchName)
	{
		BranchWaitWeb newBranch = new BranchWaitWeb(this, "BranchWaitWeb", branchName);
		growBranches(newBranch);
		return (newBranch);
	}

	/**
	 * Returns the first BranchTimeout in array order. If there is none, it appends a new one named
	 * with the literal "Timeout" rather than m_timeoutBranchName, so a later call finds and
	 * returns that same branch.
	 */
	public BranchTimeout getAlwaysBranchTimeout()
	{
		BranchTimeout returnBranch = null;
		for (int iBranch = 0; iBranch < m_childBranches.length; iBranch++)
		{
			if (m_childBranches[iBranch] instanceof BranchTimeout)
			{
				returnBranch = (BranchTimeout) m_childBranches[iBranch];
				break;
			}
		}
		if (returnBranch == null)
		{
			returnBranch = new BranchTimeout(this, "BranchTimeout", "Timeout");
			growBranches(returnBranch);
		}
		return (returnBranch);
	}

	/**
	 * Copies the array into one that is a slot larger, puts the new branch last and sets its
	 * position to that index. With three branches, the new one lands at index 3 with position 3.
	 */
	private void growBranches(BranchObject newBranch)
	{
		BranchObject[] oldArray = m_childBranches;
		m_childBranches = new BranchObject[oldArray.length + 1];
		for (int i = 0; i < oldArray.length; i++)
			m_childBranches[i] = oldArray[i];
		m_childBranches[oldArray.length] = newBranch;
		newBranch.setPosition(oldArray.length);
	}

	/**
	 * Builds an array one shorter. Entries before the removed branch are copied unchanged, and
	 * later entries shift down by one with their positions renumbered to match. Removing index 1
	 * of four moves the old indexes 2 and 3 to 1 and 2.
	 */
	public void removeBranch(BranchObject oldBranch)
	{
		BranchObject[] oldArray = m_childBranches;
		m_childBranches = new BranchObject[oldArray.length -1];
		boolean foundBranch = false;
		for (int i = 0; i < oldArray.length; i++)
		{
			if (oldArray[i] == oldBranch)
				foundBranch = true;
			else if (foundBranch)
			{
				m_childBranches[i -1] = oldArray[i];
				m_childBranches[i -1].setPosition(i -1);
			}
			else if (i < m_childBranches.length)
				m_childBranches[i] = oldArray[i];
		}
		// The backing ScriptBranch, when there is one, is deleted only after the array has been
		// rebuilt.
		if (oldBranch.getScriptBranch() != null)
			oldBranch.getScriptBranch().delete();
	}

	/**
	 * Swaps the branch with the entry at the next higher index and trades their positions too. The
	 * loop stops one short of the end, so calling this on the last branch, or on one not in the
	 * array, changes nothing.
	 */
	public void moveBranchUp(BranchObject upBranch)
	{
		for (int i = 0; i < m_childBranches.length -1; i++)
		{
			if (m_childBranches[i] == upBranch)
			{
				BranchObject swapBranch = m_childBranches[i +1];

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
	 * Mirror of moveBranchUp that swaps with the entry at the next lower index; the loop starts at
	 * 1, so the first branch stays where it is.
	 */
	public void moveBranchDown(BranchObject downBranch)
	{
		for (int i = 1; i < m_childBranches.length; i++)
		{
			if (m_childBranches[i] == downBranch)
			{
				BranchObject swapBranch = m_childBranches[i -1];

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
	 * Re-points nested element links from the branch called oldName to the branch called newName,
	 * first collecting every link whose branch name equals oldName. The walk follows next links to
	 * the end of a chain, then jumps to the saved sibling and advances the saved sibling one step.
	 * So it visits the nested chain, then the chain of its next sibling, then that sibling's next
	 * sibling, and so on.
	 */
	public void renameBranch(String newName,
								String oldName)
	{
		ArrayList<IElementLink> elements = new ArrayList<IElementLink>();
		IElementLink elementLink = getNestedLink();
		IElementLink siblingLink = null;

		if (elementLink != null)
			siblingLink = elementLink.getNextSiblingLink();

		while (elementLink != null)
		{
			if (elementLink.getBranchName().equals(oldName))
				elements.add(elementLink);

			if (elementLink.getNextLink() != null)
				elementLink = elementLink.getNextLink();
			else
			{
				elementLink = siblingLink;
				if (siblingLink != null)
					siblingLink = siblingLink.getNextSiblingLink();
			}
		}
		// Null slots and branches without a ScriptBranch or name are skipped. If no branch is
		// named newName, the collected links keep their old branch.
		IBranchLink[] allBranches = getElementBranches();
		for (IBranchLink branch : allBranches)
		{
			if (branch != null &&
				branch.getScriptBranch() != null &&
				branch.getScriptBranch().getName() != null &&
				branch.getScriptBranch().getName().equals(newName))
			{
				for (IElementLink element : elements)
				{
					element.setBranch(branch.getScriptBranch());
					element.setBranchName(newName);
				}
			}
		}
	}

	/**
	 * Only the fail message is searched; the other string fields are not.
	 */
	public boolean containsVariable(String variable)
	{
		VariableUtil varUtil = new VariableUtil(m_failMessage);
		if (varUtil.contains(variable))
			return (true);
		return (false);
	}

	/**
	 * Replaces m_failMessage with the text VariableUtil.rename returns; no other field is touched.
	 */
	public void renameVariable(String variable,
								String replace)
	{
		VariableUtil varUtil = new VariableUtil(m_failMessage);
		m_failMessage = varUtil.rename(variable, replace);
	}

	/**
	 * Returns the live array, not a copy, so a write to a slot changes this element; it may hold
	 * null slots.
	 */
	public BranchObject[] getElementBranches()
	{
		return(this.m_childBranches);
	}

	public void fromDataNode(DataNode dataNode)
	{
		fromDataNode(dataNode, false);
	}

	/**
	 * Reads the element settings, then rebuilds the branch list from child nodes tagged "branch",
	 * one pass per branch type. Recursive is passed on to each branch.
	 */
	public void fromDataNode(DataNode dataNode,
							boolean recursive)
	{
		m_id = dataNode.getInt("ID");
		m_desc = dataNode.get("desc");
		m_xPos = dataNode.getInt("X");
		m_yPos = dataNode.getInt("Y");
		m_includeTimeout = dataNode.getBool("IncludeTimeoutBranch");
		m_timeout = dataNode.getDouble("Timeout");
		m_timeoutBranchName = dataNode.getString("TimeoutBranchName");
		m_failMessage = dataNode.getString("FailMessage");
		m_isCheckPoint = dataNode.getBool("CheckPoint");
		m_comment = dataNode.getString("Comment");

		List<BranchObject> branches = new LinkedList<BranchObject>();
		BranchWaitImage newWaitImageBranch;
		DataNode[] branchBranchWaitImage = dataNode.findChildren("branch", "BranchWaitImage");
		for (DataNode branch : branchBranchWaitImage)
		{
			// The branch is made without a ScriptBranch and takes its position from its own node.
			newWaitImageBranch = new BranchWaitImage(this, null, false);
			newWaitImageBranch.fromDataNode(branch, recursive);
			// Pads with nulls until the position is a valid index. A text branch at position 2
			// read into an empty list grows it to [null, null, text]. A later branch with the same
			// position replaces the earlier one.
			while (newWaitImageBranch.getPosition() >= branches.size())
				branches.add(branches.size(), null);
			branches.set(newWaitImageBranch.getPosition(), newWaitImageBranch);
		}
		BranchWaitText newWaitTextBranch;
		DataNode[] branchBranchWaitText = dataNode.findChildren("branch", "BranchWaitText");
		for (DataNode branch : branchBranchWaitText)
		{
			newWaitTextBranch = new BranchWaitText(this, null, false);
			newWaitTextBranch.fromDataNode(branch, recursive);
			while (newWaitTextBranch.getPosition() >= branches.size())
				branches.add(branches.size(), null);
			branches.set(newWaitTextBranch.getPosition(), newWaitTextBranch);
		}
		BranchWaitAudio newWaitAudioBranch;
		DataNode[] branchBranchWaitAudio = dataNode.findChildren("branch", "BranchWaitAudio");
		for (DataNode branch : branchBranchWaitAudio)
		{
			newWaitAudioBranch = new BranchWaitAudio(this, null, false);
			newWaitAudioBranch.fromDataNode(branch, recursive);
			while (newWaitAudioBranch.getPosition() >= branches.size())
				branches.add(branches.size(), null);
			branches.set(newWaitAudioBranch.getPosition(), newWaitAudioBranch);
		}
		BranchWaitState newWaitStateBranch;
		DataNode[] branchBranchWaitState = dataNode.findChildren("branch", "BranchWaitState");
		for (DataNode branch : branchBranchWaitState)
		{
			newWaitStateBranch = new BranchWaitState(this, null, false);
			newWaitStateBranch.fromDataNode(branch, recursive);
			while (newWaitStateBranch.getPosition() >= branches.size())
				branches.add(branches.size(), null);
			branches.set(newWaitStateBranch.getPosition(), newWaitStateBranch);
		}
		BranchWaitWeb newWaitWebBranch;
		DataNode[] branchBranchWaitWeb = dataNode.findChildren("branch", "BranchWaitWeb");
		for (DataNode branch : branchBranchWaitWeb)
		{
			newWaitWebBranch = new BranchWaitWeb(this, null, false);
			newWaitWebBranch.fromDataNode(branch, recursive);
			while (newWaitWebBranch.getPosition() >= branches.size())
				branches.add(branches.size(), null);
			branches.set(newWaitWebBranch.getPosition(), newWaitWebBranch);
		}
		BranchTimeout newTimeoutBranch;
		DataNode[] branchBranchTimeout = dataNode.findChildren("branch", "BranchTimeout");
		for (DataNode branch : branchBranchTimeout)
		{
			newTimeoutBranch = new BranchTimeout(this, null, false);
			newTimeoutBranch.fromDataNode(branch, recursive);
			while (newTimeoutBranch.getPosition() >= branches.size())
				branches.add(branches.size(), null);
			branches.set(newTimeoutBranch.getPosition(), newTimeoutBranch);
		}
		// Any position left unfilled stays null in the final array, and the previous branches are
		// simply replaced.
		m_childBranches = branches.toArray(new BranchObject[0]);
	}

	/**
	 * Wraps the fields in a new node tagged "command" and named "WaitEvent".
	 */
	public DataNode toDataNode(boolean recursive)
	{
		DataNode dataNode = new DataNode("command");
		dataNode.setName("WaitEvent");
		return (toDataNode(dataNode, recursive));
	}

	public DataNode toDataNode(DataNode dataNode,
								boolean recursive)
	{
		dataNode.putInt("ID", m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X", m_xPos);
		dataNode.putInt("Y", m_yPos);
		dataNode.putBool("IncludeTimeoutBranch", m_includeTimeout);
		dataNode.putDouble("Timeout", m_timeout);
		dataNode.putString("TimeoutBranchName", m_timeoutBranchName);
		dataNode.putString("FailMessage", m_failMessage);
		dataNode.putBool("CheckPoint", m_isCheckPoint);
		dataNode.putString("Comment", m_comment);

		// Branches are written only on a recursive save, each as a child built with the same flag;
		// a non-recursive node carries the settings alone.
		if (recursive)
		{
			for (BranchObject branch : m_childBranches)
				dataNode.addChild(branch.toDataNode(recursive));
		}
		return (dataNode);
	}

	public String[] getVisisbleFields()
	{
		return (s_visibleFields);
	}
}
