/*
 * Models a script element that chooses among condition branches and a default branch, and holds a
 * default branch name, a failure message, a checkpoint flag and a comment. Branches are built from
 * a ScriptElement's branches in the constructor or from DataNode children in fromDataNode, and
 * each sits at the array index equal to its position. growBranchCondition and
 * getAlwaysBranchDefault append branches, removeBranch and the move methods keep indices and
 * positions matched, and renameBranch reattaches nested elements by branch name. The failure
 * message is the only field searched and rewritten for variable names, through VariableUtil.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.obmodel.ScriptBranch;
import com.mc.obmodel.ScriptElement;
import com.mc.script.IBranchLink;
import com.mc.script.IElementLink;
import com.mc.script.commands.branch.BranchCondition;
import com.mc.script.commands.branch.BranchDefault;
import com.mc.script.commands.branch.BranchObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Script element with condition branches and a default branch
 * 
 */
public class Branch extends ElementInstance {

	/**
	 * Only CheckPoint and Comment are listed; DefaultBranchName and FailMessage are serialized by
	 * toDataNode but are not among these names.
	 */
	public static String[] s_visibleFields = { "CheckPoint",
			"Comment", };
	
	/**
	 * Starts as Timeout and is replaced by the DefaultBranchName value in fromDataNode; apart from
	 * its accessors and serialization, nothing in this class reads it.
	 */
	String m_defaultBranchName = "Timeout";
	/**
	 * May contain variable references; containsVariable and renameVariable scan and rewrite this
	 * field.
	 */
	String m_failMessage = "Variables do not match any branch condition.";
	/**
	 * Defaults to false, unlike AdvancedWaitEvent. getCheckPoint also requires snapshots to be
	 * enabled globally.
	 */
	boolean m_isCheckPoint = false;
	String m_comment = ""; 

	/**
	 * Index i holds the branch whose getPosition() is i. Null slots can occur when positions leave
	 * gaps or a ScriptBranch has some other type.
	 */
	BranchObject[] m_childBranches = new BranchObject[0];

	public Branch(ScriptElement scriptElement, boolean parseXMLData) {
		super(scriptElement);

		// if constructed with a script element, create branches
		if (scriptElement != null) {
			ScriptBranch[] branches = scriptElement.getScriptBranchs();
			// Sized to the ScriptBranch count; each condition or default branch is placed by its
			// stored position, not by its order in the source array.
			m_childBranches = new BranchObject[branches.length];
			for (int iBranch = 0; iBranch < branches.length; iBranch++) {
				if (branches[iBranch].getType().equals("BranchCondition")) {
					BranchCondition newBranch = new BranchCondition(
							this, branches[iBranch], parseXMLData);
					// Branches positioned at or past the array length are dropped, and slots that
					// no branch claims stay null.
					if (newBranch.getPosition() < m_childBranches.length) {
						m_childBranches[newBranch.getPosition()] = newBranch;
					}
				}
				if (branches[iBranch].getType().equals("BranchDefault")) {
					BranchDefault newBranch = new BranchDefault(this,
							branches[iBranch], parseXMLData);
					if (newBranch.getPosition() < m_childBranches.length) {
						m_childBranches[newBranch.getPosition()] = newBranch;
					}
				}
			}
		}
		if (parseXMLData) {
			// Element attributes are parsed only after the branch array is filled.
			fromScriptElement();
		}
	}

	public boolean supportsChildren() {
		return true;
	}

	public boolean supportsReturn() {
		return false;
	}

	public String getDefaultBranchName() {
		return m_defaultBranchName;
	}
	public void setDefaultBranchName(String newValue) {
		m_defaultBranchName = newValue;
	}	
	
	public String getFailMessage() {
		return m_failMessage;
	}
	public void setFailMessage(String newValue) {
		m_failMessage = newValue;
	}	
	
	public boolean getCheckPoint() {
		// Returns false whenever snapshots are disabled globally, whatever the stored flag;
		// toDataNode still writes the raw flag.
		return (!ElementInstance.isSnapshotDisabled() && m_isCheckPoint);
	}
	public void setCheckPoint(boolean newValue) {
		m_isCheckPoint = newValue;
	}	
	
	public String getComment() {
		return m_comment;
	}
	public void setComment(String newValue) {
		m_comment = newValue;
	}		
		
	/**
	 * Add new branch
	 * 
	 * @return branch being added
	 */
	public BranchCondition growBranchCondition(String branchName) {
		BranchCondition newBranch = new BranchCondition(this,
				"BranchCondition", branchName);
		// The new condition branch is appended and gets position equal to the previous branch
		// count, e.g. 3 when three branches exist.
		growBranches(newBranch);
		return newBranch;
	}


	/**
	 * Returns the first BranchDefault in array order. If there is none, it creates one named
	 * Default and appends it, so a repeated call returns that same branch.
	 */
	public BranchDefault getAlwaysBranchDefault() {
		BranchDefault returnBranch = null;
		for (int iBranch = 0; iBranch < m_childBranches.length; iBranch++) {
			if (m_childBranches[iBranch] instanceof BranchDefault) {
				returnBranch = (BranchDefault)m_childBranches[iBranch];
				break;
			}
		}
		if (returnBranch == null) {
			returnBranch = new BranchDefault(this,
					"BranchDefault", "Default");
			growBranches(returnBranch);
		}
		return returnBranch;
	}	
	
	/**
	 * Copies into an array one entry longer, appends the branch and sets its position to the old
	 * length, keeping index and position equal.
	 */
	private void growBranches(BranchObject newBranch) {
		BranchObject[] oldArray = m_childBranches;
		m_childBranches = new BranchObject[oldArray.length + 1];
		for (int i = 0; i < oldArray.length; i++) {
			m_childBranches[i] = oldArray[i];
		}
		m_childBranches[oldArray.length] = newBranch;
		newBranch.setPosition(oldArray.length);
	}

	/**
	 * oldBranch must be a current entry, matched by reference; the array shrinks by one. Later
	 * entries shift down and are renumbered, so removing b from [a, b, c] gives [a, c] with c at
	 * position 1.
	 */
	public void removeBranch(BranchObject oldBranch) {
		BranchObject[] oldArray = m_childBranches;
		m_childBranches = new BranchObject[oldArray.length - 1];
		boolean foundBranch = false;
		for (int i = 0; i < oldArray.length; i++) {
			if (oldArray[i] == oldBranch) {
				foundBranch = true;
			} else if (foundBranch) {
				m_childBranches[i - 1] = oldArray[i];
				m_childBranches[i - 1].setPosition(i - 1);
			} else {
				if (i < m_childBranches.length) {
					m_childBranches[i] = oldArray[i];
				}
			}
		}
		// The backing ScriptBranch is deleted only when getScriptBranch() is non-null.
		if (oldBranch.getScriptBranch() != null) {
			oldBranch.getScriptBranch().delete();
		}
	}

	/**
	 * Move branch up
	 */
	public void moveBranchUp(BranchObject upBranch) {
		// Swaps with the entry at the next higher index and exchanges position values; the last
		// entry, or a branch not found, leaves the array unchanged.
		for (int i = 0; i < m_childBranches.length - 1; i++) {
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

	public void moveBranchDown(BranchObject downBranch) {
		// Swaps with the entry at the next lower index, so the first entry never moves.
		for (int i = 1; i < m_childBranches.length; i++) {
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
	 * Reassign nested elements from the branch named oldName to the branch
	 * named newName
	 * 
	 * @param newName
	 *            name of the target branch
	 * @param oldName
	 *            branch name the elements currently refer to
	 */
	public void renameBranch(String newName, String oldName) {
		// build a list of elements from all children
		ArrayList<IElementLink> elements = new ArrayList<IElementLink>();
		// Traverses the chain from the first nested link via getNextLink, then each following
		// sibling of that first link and its own chain, collecting the elements whose branch name
		// equals oldName.
		IElementLink elementLink = getNestedLink();
		IElementLink siblingLink = null;
		if (elementLink != null) {
			siblingLink = elementLink.getNextSiblingLink();
		}
		while (elementLink != null) {
			if (elementLink.getBranchName().equals(oldName)) {
				elements.add(elementLink);
			}
			if (elementLink.getNextLink() != null) {
				elementLink = elementLink.getNextLink();
			} else {
				// Once a chain ends, the walk continues at the saved sibling, and the saved
				// pointer moves on to the sibling after it.
				elementLink = siblingLink;
				if (siblingLink != null) {
					siblingLink = siblingLink.getNextSiblingLink();
				}
			}
		}

		// attach the collected elements to the branch named newName
		IBranchLink[] allBranches = getElementBranches();
		// Collected elements are bound to each branch whose ScriptBranch name equals newName; with
		// no match nothing changes, and with several matches the last one in array order wins.
		for (IBranchLink branch : allBranches) {
			if (branch != null && branch.getScriptBranch() != null
					&& branch.getScriptBranch().getName() != null
					&& branch.getScriptBranch().getName().equals(newName)) {
				for (IElementLink element : elements) {
					element.setBranch(branch.getScriptBranch());
					element.setBranchName(newName);
				}
			}
		}
	}

	/**
	 * Search variable references within this element
	 * 
	 * @param variable
	 *            variable being searched
	 * @return true if variable found
	 */
	public boolean containsVariable(String variable) {
		// Wraps the failure message in a VariableUtil and reports whether it references the
		// variable; no other field is checked.
		VariableUtil varUtil = new VariableUtil(m_failMessage);
		if (varUtil.contains(variable)) {
			return true;
		}
		return false;
	}

	/**
	 * Rename variables within this element
	 * 
	 * @param variable
	 *            variable being searched
	 * @param replace
	 *            variable to replace found instance with
	 */
	public void renameVariable(String variable, String replace) {
		VariableUtil varUtil = new VariableUtil(m_failMessage);
		// The failure message is reassigned on every call with the text that VariableUtil.rename
		// returns.
		m_failMessage = varUtil.rename(variable, replace);
	}

	public BranchObject[] getElementBranches() {
		return m_childBranches;
	}

	public void fromDataNode(DataNode dataNode) {
		fromDataNode(dataNode, false);
	}

	public void fromDataNode(DataNode dataNode, boolean recursive) {
		// get element specific attributes
		m_id = dataNode.getInt("ID");
		m_desc = dataNode.get("desc");
		m_xPos = dataNode.getInt("X");
		m_yPos = dataNode.getInt("Y");
		// Default branch name and failure message are restored from the stored values, replacing
		// the field defaults.
		m_defaultBranchName = dataNode.getString("DefaultBranchName");
		m_failMessage = dataNode.getString("FailMessage");		
		m_isCheckPoint = dataNode.getBool("CheckPoint");
		m_comment = dataNode.getString("Comment");		

		// get branches
		List<BranchObject> branches = new LinkedList<BranchObject>();

		// get BranchCondition
		DataNode[] branchBranchCondition = dataNode.findChildren("branch",
				"BranchCondition");
		for (DataNode branch : branchBranchCondition) {
			BranchCondition newBranch = new BranchCondition(this, null
					,false);
			newBranch.fromDataNode(branch, recursive);
			// Pads the list with nulls up to the branch's position and then sets it there; a
			// branch at position 1 read first gives [null, b1].
			while (newBranch.getPosition() >= branches.size()) {
				branches.add(branches.size(), null);
			}
			branches.set(newBranch.getPosition(), newBranch);
		}

		// get BranchDefault
		DataNode[] branchBranchDefault = dataNode.findChildren(
				"branch", "BranchDefault");
		// Default branches are placed after condition branches, so one sharing a position replaces
		// the condition branch there.
		for (DataNode branch : branchBranchDefault) {
			BranchDefault newBranch = new BranchDefault(this,
					null,false);
			newBranch.fromDataNode(branch, recursive);
			while (newBranch.getPosition() >= branches.size()) {
				branches.add(branches.size(), null);
			}
			branches.set(newBranch.getPosition(), newBranch);
		}
		// Replaces the whole array, including any branches built by the constructor.
		m_childBranches = branches.toArray(new BranchObject[0]);
	}

	public DataNode toDataNode(boolean recursive) {
		DataNode dataNode = new DataNode("command");
		dataNode.setName("Branch");
		return toDataNode(dataNode, recursive);
	}

	public DataNode toDataNode(DataNode dataNode, boolean recursive) {
		// save element specific attributes
		dataNode.putInt("ID", m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X", m_xPos);
		dataNode.putInt("Y", m_yPos);
		dataNode.putString("DefaultBranchName", m_defaultBranchName);
		dataNode.putString("FailMessage", m_failMessage);
		dataNode.putBool("CheckPoint", m_isCheckPoint);
		dataNode.putString("Comment", m_comment);		

		// save branches
		if (recursive) {
			// Child branch nodes are added only when recursive is true.
			for (BranchObject branch : m_childBranches) {
				dataNode.addChild(branch.toDataNode(recursive));
			}
		}
		return dataNode;
	}

	public String[] getVisisbleFields() {
		return s_visibleFields;
	}
}
