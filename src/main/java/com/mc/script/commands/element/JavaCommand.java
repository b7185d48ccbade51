/*
 * Models a script element holding a code string, a validity flag, a checkpoint flag and a comment,
 * plus an ordered array of wait branches of four kinds (image, text, audio, state). Branches come
 * either from the backing ScriptElement in the constructor or from a DataNode in fromDataNode. In
 * both paths each branch lands at the array index given by its own position. The grow, remove and
 * move methods update branch positions along with the array, and renameBranch relinks nested
 * element links to a renamed branch. toDataNode writes the same keys fromDataNode reads, adding
 * branches as child nodes only when recursive.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptBranch;
import com.mc.obmodel.ScriptElement;
import com.mc.script.IBranchLink;
import com.mc.script.IElementLink;
import com.mc.script.commands.branch.BranchObject;
import com.mc.script.commands.branch.BranchWaitAudio;
import com.mc.script.commands.branch.BranchWaitImage;
import com.mc.script.commands.branch.BranchWaitState;
import com.mc.script.commands.branch.BranchWaitText;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class JavaCommand extends ElementInstance {
	
	/**
	 * Field names shown for this element, matching the attribute keys used by fromDataNode and
	 * toDataNode; being static, the one array is shared by every instance.
	 */
	static public String[] s_visibleFields =  {	"Code",
	                                         	"Valid", 
	                                         	"CheckPoint", 
	                                         	"Comment" };

	//Element Members;
	String m_code = "";
	boolean m_valid = false;
	/**
	 * Raw stored flag: getCheckPoint masks it when snapshots are disabled, but toDataNode writes
	 * it unmasked.
	 */
	boolean m_isCheckPoint = false;
	String m_comment = "";
	
	//Branch list
	BranchObject[]					m_childBranches = new BranchObject[0];
	
	public JavaCommand(ScriptElement scriptElement, boolean parseXMLData) {
		super(scriptElement);
		if (scriptElement != null) {

			//Build the child branch list from the script element's branches, placed by position
			ScriptBranch[] branches = scriptElement.getScriptBranchs();
			// Sized to the number of script branches, and each branch goes to the slot named by
			// its own position. A slot stays null if no branch claims it or if a branch's type
			// matches none of the four below, and a branch whose position is at or past the length
			// is dropped. Example: three branches at positions 0, 1 and 5 fill slots 0 and 1,
			// leave slot 2 null and drop the third.
			m_childBranches = new BranchObject[branches.length];		
			for (int iBranch = 0; iBranch < branches.length; iBranch++) {
				if (branches[iBranch].getType().equals("BranchWaitImage")) {
					BranchWaitImage newBranch = new BranchWaitImage(this, branches[iBranch], parseXMLData);
					if (newBranch.getPosition() < m_childBranches.length) 
						m_childBranches[newBranch.getPosition()] = newBranch;
				}
				if (branches[iBranch].getType().equals("BranchWaitText")) {
					BranchWaitText newBranch = new BranchWaitText(this, branches[iBranch], parseXMLData);
					if (newBranch.getPosition() < m_childBranches.length) 
						m_childBranches[newBranch.getPosition()] = newBranch;
				}
				if (branches[iBranch].getType().equals("BranchWaitAudio")) {
					BranchWaitAudio newBranch = new BranchWaitAudio(this, branches[iBranch], parseXMLData);
					if (newBranch.getPosition() < m_childBranches.length) 
						m_childBranches[newBranch.getPosition()] = newBranch;
				}
				if (branches[iBranch].getType().equals("BranchWaitState")) {
					BranchWaitState newBranch = new BranchWaitState(this, branches[iBranch], parseXMLData);
					if (newBranch.getPosition() < m_childBranches.length) 
						m_childBranches[newBranch.getPosition()] = newBranch;
				}
			}
		}
		// Runs after the branch array is built.
		if (parseXMLData)
			fromScriptElement();
	}
	
	@Override
	public boolean supportsChildren() {
		return false;
	}
	
	@Override
	public boolean supportsReturn() {
		return false;
	}
	
	//Basic getters/setters
	public String getCode() 					{return m_code;}
	public void setCode(String newValue) 		{m_code = newValue;}
	public boolean getValid() 					{return m_valid;}
	public void setValid(boolean newValue) 		{m_valid = newValue;}
	/**
	 * Returns false whenever snapshots are disabled, regardless of the stored flag; the setter
	 * still stores the value, so it shows again if isSnapshotDisabled later returns false.
	 */
	public boolean getCheckPoint() 				{return !isSnapshotDisabled()?m_isCheckPoint:false;}
	public void setCheckPoint(boolean newValue) {m_isCheckPoint = newValue;}
	public String getComment() 					{return m_comment;}
	public void setComment(String newValue) 	{m_comment = newValue;}

	//Branch manipulation
	public BranchWaitImage growBranchWaitImage(String branchName) {
		// Builds a branch from its type name and the given name, then appends it as the last
		// branch; the other three grow methods follow the same pattern.
		BranchWaitImage newBranch = new BranchWaitImage(this, "BranchWaitImage", branchName);
		growBranches(newBranch);
		return newBranch;
	}
	public BranchWaitText growBranchWaitText(String branchName) {
		BranchWaitText newBranch = new BranchWaitText(this, "BranchWaitText", branchName);
		growBranches(newBranch);
		return newBranch;
	}
	public BranchWaitAudio growBranchWaitAudio(String branchName) {
		BranchWaitAudio newBranch = new BranchWaitAudio(this, "BranchWaitAudio", branchName);
		growBranches(newBranch);
		return newBranch;
	}
	public BranchWaitState growBranchWaitState(String branchName) {
		BranchWaitState newBranch = new BranchWaitState(this, "BranchWaitState", branchName);
		growBranches(newBranch);
		return newBranch;
	}
	/**
	 * Replaces the array with one a slot longer, so a reference taken earlier from getUtilBranches
	 * does not see the new branch. Example: with 3 branches the new one goes to index 3 and gets
	 * position 3.
	 */
	private void growBranches(BranchObject newBranch) {
		BranchObject[] oldArray = m_childBranches;
		m_childBranches = new BranchObject[oldArray.length + 1];
		for (int i=0; i < oldArray.length; i++)
			m_childBranches[i] = oldArray[i];
		m_childBranches[oldArray.length] = newBranch;
		newBranch.setPosition(oldArray.length);
	}
	/**
	 * Builds an array one slot shorter. Branches before the removed one keep their slots and
	 * positions, while later ones shift down a slot and are renumbered: removing B from [A, B, C]
	 * gives [A, C] with C at position 1. The backing script branch is deleted afterwards if there
	 * is one.
	 */
	public void removeBranch(BranchObject oldBranch) {
		BranchObject[] oldArray = m_childBranches;
		m_childBranches = new BranchObject[oldArray.length - 1];
		boolean foundBranch = false;
		for (int i=0; i < oldArray.length; i++) {
			if (oldArray[i] == oldBranch) {				
				foundBranch = true;
			} else if (foundBranch) {
				m_childBranches[i - 1] = oldArray[i];
				m_childBranches[i - 1].setPosition(i - 1);
			} else {
				// Keeps the copy inside the shorter array when the last old slot is reached
				// without a match.
				if (i < m_childBranches.length)
					m_childBranches[i] = oldArray[i];
			}
		}
		if (oldBranch.getScriptBranch() != null)
			oldBranch.getScriptBranch().delete();
	}
	/**
	 * Swaps the branch with the one at the next higher index and exchanges their position values;
	 * a branch in the last slot, or one not in the array, leaves everything unchanged.
	 */
	public void moveBranchUp(BranchObject upBranch) {
		for (int i=0; i<m_childBranches.length-1; i++) {
			if (m_childBranches[i] == upBranch) {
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
	 * Swaps the branch with the one at the next lower index and exchanges positions; a branch in
	 * the first slot, or one not in the array, changes nothing.
	 */
	public void moveBranchDown(BranchObject downBranch) {
		for (int i=1; i<m_childBranches.length; i++) {
			if (m_childBranches[i] == downBranch) {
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
	 * Works in two passes: first collect each element link whose branch name equals oldName, then
	 * point them at a branch whose script branch is named newName. If no branch has that name
	 * nothing is relinked; if several do, the collected links end up on the last one in array
	 * order.
	 */
	public void renameBranch(String newName, String oldName) {
		ArrayList<IElementLink> elements = new ArrayList<IElementLink>();
		IElementLink elementLink = getNestedLink();
		IElementLink siblingLink = null;
		// The walk follows next links from the nested link, and when a chain ends it jumps to the
		// pending sibling and advances the sibling pointer, so it covers the nested link's chain
		// and each following sibling's chain.
		if (elementLink != null)
			siblingLink = elementLink.getNextSiblingLink();
		while (elementLink != null) {
			if (elementLink.getBranchName().equals(oldName)) {
				elements.add(elementLink);
			}
			if (elementLink.getNextLink() != null) {
				elementLink = elementLink.getNextLink();
			} else {
				elementLink = siblingLink;
				if (siblingLink != null)
					siblingLink = siblingLink.getNextSiblingLink();
			}
		}

		//Now find the new branches and relink the elements
		IBranchLink[] allBranches = getUtilBranches();
		// Null entries and branches without a named script branch are skipped.
		for (IBranchLink branch: allBranches) {
			if ((branch != null) && (branch.getScriptBranch() != null) && 
				(branch.getScriptBranch().getName() != null) && 
				(branch.getScriptBranch().getName().equals(newName))) {
				for (IElementLink element: elements) {
					element.setBranch(branch.getScriptBranch());
					element.setBranchName(newName);
				}
			}
		}
	}

	//Variable renaming
	public boolean containsVariable(String variable) {return false;} 
	/**
	 * The element reports no variables and ignores renames, so variable renames never alter the
	 * code text.
	 */
	public void renameVariable(String variable, String replace) {}

	//Branch stuff
	public BranchObject[] getElementBranches() {
		// Always empty; this element's branches are returned only by getUtilBranches.
		return new BranchObject[0];
	}
	public BranchObject[] getUtilBranches() {
		// Returns the live array, not a copy; grow and remove replace it, so a held reference goes
		// stale after those calls.
		return m_childBranches;
	}
	
	//I/O
	@Override
	public void fromDataNode(DataNode dataNode) {
		// The single-argument load is non-recursive.
		fromDataNode(dataNode, false);
	}

	@Override
	public void fromDataNode(DataNode dataNode, boolean recursive) {
		// Overwrites every field from the node, and the checkpoint flag is read raw.
		m_id = dataNode.getInt("ID");
		m_desc = dataNode.get("desc");
		m_xPos = dataNode.getInt("X");
		m_yPos = dataNode.getInt("Y");

		//Attributes
		m_code = dataNode.getString("Code");
		m_valid = dataNode.getBool("Valid");
		m_isCheckPoint = dataNode.getBool("CheckPoint");
		m_comment = dataNode.getString("Comment");
		
		//Branches
		List<BranchObject> branches = new LinkedList<BranchObject>();
		
		//BranchWaitImage
		DataNode[] branchBranchWaitImage = dataNode.findChildren("branch", "BranchWaitImage"); 
		// Each branch is placed at its own position, padding the list with nulls until that index
		// exists. Example: a first branch at position 2 adds nulls at 0, 1 and 2, then fills slot
		// 2, leaving 0 and 1 null unless later branches claim them. The four kinds are read in
		// fixed order, so a later kind overwrites an earlier one that shares a position.
		for (DataNode branch : branchBranchWaitImage) {
			BranchWaitImage newBranch = new BranchWaitImage(this, null, false);
			// Branches are read whether or not recursive is set; the flag is only passed on to
			// each branch.
			newBranch.fromDataNode(branch, recursive);
			while (newBranch.getPosition() >= branches.size()) {
				branches.add(branches.size(), null);
			}
			branches.set(newBranch.getPosition(), newBranch);
		}

		//BranchWaitText
		DataNode[] branchBranchWaitText = dataNode.findChildren("branch", "BranchWaitText"); 
		for (DataNode branch : branchBranchWaitText) {
			BranchWaitText newBranch = new BranchWaitText(this, null, false);
			newBranch.fromDataNode(branch, recursive);
			while (newBranch.getPosition() >= branches.size()) {
				branches.add(branches.size(), null);
			}
			branches.set(newBranch.getPosition(), newBranch);
		}

		//BranchWaitAudio
		DataNode[] branchBranchWaitAudio = dataNode.findChildren("branch", "BranchWaitAudio"); 
		for (DataNode branch : branchBranchWaitAudio) {
			BranchWaitAudio newBranch = new BranchWaitAudio(this, null, false);
			newBranch.fromDataNode(branch, recursive);
			while (newBranch.getPosition() >= branches.size()) {
				branches.add(branches.size(), null);
			}
			branches.set(newBranch.getPosition(), newBranch);
		}

		//BranchWaitState
		DataNode[] branchBranchWaitState = dataNode.findChildren("branch", "BranchWaitState"); 
		for (DataNode branch : branchBranchWaitState) {
			BranchWaitState newBranch = new BranchWaitState(this, null, false);
			newBranch.fromDataNode(branch, recursive);
			while (newBranch.getPosition() >= branches.size()) {
				branches.add(branches.size(), null);
			}
			branches.set(newBranch.getPosition(), newBranch);
		}

		//Put it into the array list
		m_childBranches = branches.toArray(new BranchObject[0]);
	}

	@Override
	public DataNode toDataNode(boolean recursive) {
		// Creates a command node named JavaCommand before the shared writer fills it.
		DataNode dataNode = new DataNode("command");
		dataNode.setName("JavaCommand");
		return toDataNode(dataNode, recursive);
	}
	
	/**
	 * Public so a caller can supply its own node; writes the raw checkpoint flag, not the masked
	 * getCheckPoint value.
	 */
	public DataNode toDataNode(DataNode dataNode, boolean recursive) {
		dataNode.putInt("ID", m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X", m_xPos);
		dataNode.putInt("Y", m_yPos);
		
		//Attributes
		dataNode.putString("Code", m_code);
		dataNode.putBool("Valid", m_valid);
		dataNode.putBool("CheckPoint", m_isCheckPoint);
		dataNode.putString("Comment", m_comment);
		
		//Branches
		if (recursive) {
			// Branches are written as child nodes only in recursive mode, in array order;
			// fromDataNode places them back by their stored positions, not by this order.
			for (BranchObject branch : m_childBranches) {
				dataNode.addChild(branch.toDataNode(recursive));
			}
		}
		return dataNode;
	}
	
	@Override
	public String[] getVisisbleFields() {
		// Returns the shared static array itself.
		return s_visibleFields;
	}
}
