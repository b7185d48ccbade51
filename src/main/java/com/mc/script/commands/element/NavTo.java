/*
 * A script command element that stores key-entry and wait settings (hold and delay times, key
 * string and mode, timeout, loop count, check point), optional helper objects and an ordered array
 * of child branches. Its branches come from a ScriptElement in the constructor. Values and helpers
 * are read from a DataNode tree in fromDataNode and written back in toDataNode under the same
 * keys, so the two stay symmetric. The grow, remove and move methods keep each branch's array
 * index equal to its stored position. Variable lookup and rename walk the two string fields first
 * and then each present helper.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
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

public class NavTo extends ElementInstance{

	// class variables
	public static String[] s_visibleFields = new String[] {
		"HoldTime",
		"DelayTime",
		"CheckPoint",
		"Comment",
	};

	// member variables
	boolean 										m_useRecorded;
	/**
	 * Saved under the key "WaitType", not "UseWaitType"; the getter and setter are also named
	 * getWaitType and setWaitType.
	 */
	int 												m_useWaitType;
	int 												m_holdTime;
	int 												m_delayTime;
	String 											m_vkeyString;
	String 											m_keyMode;
	double 											m_timeout;
	boolean 										m_failOnTimeout;
	String 											m_failMessage;
	int 												m_loopCount;
	boolean 										m_isCheckPoint;
	String 											m_comment;
	HelperWaitImage 						m_helperWaitImage;
	HelperWaitState 						m_helperWaitState;
	HelperWaitText 							m_helperWaitText;
	HelperWaitObjectBase 				m_helperWaitObjectBase;
	/**
	 * Never null. It starts empty and is replaced by a copy one longer on each grow, or one
	 * shorter on each remove.
	 */
	HelperKeyRecordTime []			m_helperKey;
	HelperResource 							m_helperResource;
	/**
	 * Index i should hold the branch whose position is i. Slots can be null when the source data
	 * skips a position or has a branch type other than default or failure.
	 */
	BranchObject []							m_childBranches;

	// constructers
	public NavTo(ScriptElement scriptElement, boolean parseXMLData) {
		super(scriptElement);

		// initialize members
		m_useRecorded = true;
		m_useWaitType = 0;
		m_holdTime = 200;
		m_delayTime = 500;
		m_vkeyString = "";
		m_keyMode = "Alpha";
		m_timeout = 5.0;
		m_failOnTimeout = true;
		m_failMessage = "";
		m_loopCount = 5;
		m_isCheckPoint = true;
		m_comment = "";
		m_helperWaitImage = null;
		m_helperWaitState = null;
		m_helperWaitText = null;
		m_helperWaitObjectBase = null;
		m_helperKey = new HelperKeyRecordTime[0];
		m_helperResource = null;
		m_childBranches = new BranchObject[0];

		// With a null script element no branches are built, so the array stays empty until a
		// getAlways… call adds one.
		if (scriptElement != null) {
			ScriptBranch[] branches = scriptElement.getScriptBranchs();
			// Sized to the number of script branches, but each branch is placed by its own
			// position rather than by loop order. A branch whose position is at or past the array
			// length is dropped, leaving its slot null.
			m_childBranches = new BranchObject[branches.length];
			for (int iBranch = 0; iBranch < branches.length; iBranch++) {
				if (branches[iBranch].getType().equals("BranchDefault")) {
					BranchDefault newBranch = new BranchDefault(this, branches[iBranch], parseXMLData);
					if (newBranch.getPosition() < m_childBranches.length) {
						m_childBranches[newBranch.getPosition()] = newBranch;
					}
				}
				if (branches[iBranch].getType().equals("BranchFailure")) {
					BranchFailure newBranch = new BranchFailure(this, branches[iBranch], parseXMLData);
					if (newBranch.getPosition() < m_childBranches.length) {
						m_childBranches[newBranch.getPosition()] = newBranch;
					}
				}
			}
		}
		// Runs last, after the defaults and branches above are set.
		if (parseXMLData) {
			this.fromScriptElement();
		}
	}

	public boolean supportsChildren() {
		return true;
	}
	public boolean supportsReturn() {
		return false;
	}

	// standard getter / setter for - UseRecorded
	public boolean getUseRecorded() {
		return m_useRecorded;
	}
	public void setUseRecorded(boolean newValue) {
		m_useRecorded = newValue;
	}

	// standard getter / setter for - UseWaitType
	public int getWaitType() {
		return m_useWaitType;
	}
	public void setWaitType(int newValue) {
		m_useWaitType = newValue;
	}

	// standard getter / setter for - HoldTime
	public int getHoldTime() {
		return m_holdTime;
	}
	public void setHoldTime(int newValue) {
		m_holdTime = newValue;
	}

	// standard getter / setter for - DelayTime
	public int getDelayTime() {
		return m_delayTime;
	}
	public void setDelayTime(int newValue) {
		m_delayTime = newValue;
	}

	// standard getter / setter for - VkeyString
	public String getVkeyString() {
		return m_vkeyString;
	}
	public void setVkeyString(String newValue) {
		m_vkeyString = newValue;
	}

	// standard getter / setter for - KeyMode
	public String getKeyMode() {
		return m_keyMode;
	}
	public void setKeyMode(String newValue) {
		m_keyMode = newValue;
	}

	// standard getter / setter for - Timeout
	public double getTimeout() {
		return m_timeout;
	}
	public void setTimeout(double newValue) {
		m_timeout = newValue;
	}

	// standard getter / setter for - FailOnTimeout
	public boolean getFailOnTimeout() {
		return m_failOnTimeout;
	}
	public void setFailOnTimeout(boolean newValue) {
		m_failOnTimeout = newValue;
	}

	// standard getter / setter for - FailMessage
	public String getFailMessage() {
		return m_failMessage;
	}
	public void setFailMessage(String newValue) {
		m_failMessage = newValue;
	}

	// standard getter / setter for - LoopCount
	public int getLoopCount() {
		return m_loopCount;
	}
	public void setLoopCount(int newValue) {
		m_loopCount = newValue;
	}

	// standard getter / setter for - CheckPoint
	public boolean getCheckPoint() {
		// Reports false whenever snapshots are disabled, whatever was stored. toDataNode writes
		// the raw flag, so the user's setting is still saved.
		return !isSnapshotDisabled() && m_isCheckPoint;
	}
	public void setCheckPoint(boolean newValue) {
		m_isCheckPoint = newValue;
	}

	// standard getter / setter for - Comment
	public String getComment() {
		return m_comment;
	}
	public void setComment(String newValue) {
		m_comment = newValue;
	}

	// standard getter / setter for - HelperWaitImage
	public HelperWaitImage getHelperWaitImage() {
		return m_helperWaitImage;
	}
	/**
	 * Lazily creates an empty helper so callers, and fromDataNode, can fill it without a null
	 * check. The plain getter still returns null until then.
	 */
	public HelperWaitImage getAlwaysHelperWaitImage() {
		if (m_helperWaitImage == null) {
			m_helperWaitImage = new HelperWaitImage();
		}
		return m_helperWaitImage;
	}
	public void setHelperWaitImage(HelperWaitImage helper) {
		m_helperWaitImage = helper;
	}

	// standard getter / setter for - HelperWaitState
	public HelperWaitState getHelperWaitState() {
		return m_helperWaitState;
	}
	public HelperWaitState getAlwaysHelperWaitState() {
		if (m_helperWaitState == null) {
			m_helperWaitState = new HelperWaitState();
		}
		return m_helperWaitState;
	}
	public void setHelperWaitState(HelperWaitState helper) {
		m_helperWaitState = helper;
	}

	// standard getter / setter for - HelperWaitText
	public HelperWaitText getHelperWaitText() {
		return m_helperWaitText;
	}
	public HelperWaitText getAlwaysHelperWaitText() {
		if (m_helperWaitText == null) {
			m_helperWaitText = new HelperWaitText();
		}
		return m_helperWaitText;
	}
	public void setHelperWaitText(HelperWaitText helper) {
		m_helperWaitText = helper;
	}

	// standard getter / setter for - HelperWaitObjectBase
	public HelperWaitObjectBase getHelperWaitObjectBase() {
		return m_helperWaitObjectBase;
	}
	public HelperWaitObjectBase getAlwaysHelperWaitObjectBase() {
		if (m_helperWaitObjectBase == null) {
			m_helperWaitObjectBase = new HelperWaitObjectBase();
		}
		return m_helperWaitObjectBase;
	}
	public void setHelperWaitObjectBase(HelperWaitObjectBase helper) {
		m_helperWaitObjectBase = helper;
	}

	// standard getter / setter for - HelperKeyRecordTime
	public HelperKeyRecordTime growHelperKeyRecordTime() {
		// make a new object
		HelperKeyRecordTime newObj = new HelperKeyRecordTime();

		// grow the array
		HelperKeyRecordTime[] oldArray = m_helperKey;
		// Appends the new helper after copying the existing ones, so earlier helpers keep their
		// indices. It returns the new object for the caller to fill, as fromDataNode does.
		m_helperKey = new HelperKeyRecordTime[m_helperKey.length+1];
		for (int i = 0; i < oldArray.length; i++) {
			m_helperKey[i] = oldArray[i];
		}
		m_helperKey[oldArray.length] = newObj;
		return newObj;
	}
	/**
	 * The helper is matched by identity, not equals. Precondition: oldVar must be in the array,
	 * because the new array is always exactly one shorter.
	 */
	public void removeHelperKeyRecordTime(HelperKeyRecordTime oldVar) {
		// copy the array contents
		HelperKeyRecordTime[] oldArray = m_helperKey;
		m_helperKey = new HelperKeyRecordTime[oldArray.length-1];
		boolean foundVar = false;
		for (int i = 0; i < oldArray.length; i++) {
			if (oldArray[i] == oldVar) {
				foundVar = true;
			}
			else {
				// Helpers after the removed one shift down one slot to close the gap.
				if (foundVar) {
					m_helperKey[i-1] = oldArray[i];
				}
				else {
					m_helperKey[i] = oldArray[i];
				}
			}
		}
	}
	public HelperKeyRecordTime [] getHelperKeyRecordTime() {
		return m_helperKey;
	}
	public void resetHelperKeyRecordTime() {
		m_helperKey = new HelperKeyRecordTime[0];
	}

	// standard getter / setter for - HelperResource
	public HelperResource getHelperResource() {
		return m_helperResource;
	}
	public HelperResource getAlwaysHelperResource() {
		if (m_helperResource == null) {
			m_helperResource = new HelperResource();
		}
		return m_helperResource;
	}
	public void setHelperResource(HelperResource helper) {
		m_helperResource = helper;
	}

	// standard getter / setter for - BranchDefault
	public BranchDefault getAlwaysBranchDefault() {
		BranchDefault returnBranch = null;
		for (int iBranch = 0; iBranch < m_childBranches.length; iBranch++) {
			if (m_childBranches[iBranch] instanceof BranchDefault) {
				returnBranch = (BranchDefault) m_childBranches[iBranch];
				break;
			}
		}
		if (returnBranch == null) {
			returnBranch = new BranchDefault(this, "BranchDefault", "Success");
			growBranches(returnBranch);
		}
		return returnBranch;
	}
	// standard getter / setter for - BranchFailure
	public BranchFailure getAlwaysBranchFailure() {
		BranchFailure returnBranch = null;
		for (int iBranch = 0; iBranch < m_childBranches.length; iBranch++) {
			if (m_childBranches[iBranch] instanceof BranchFailure) {
				returnBranch = (BranchFailure) m_childBranches[iBranch];
				break;
			}
		}
		if (returnBranch == null) {
			returnBranch = new BranchFailure(this, "BranchFailure", "Failure");
			growBranches(returnBranch);
		}
		return returnBranch;
	}
	/**
	 * Appends at the end and sets the branch's position to its new index. This keeps the index and
	 * position invariant for a freshly created branch.
	 */
	private void growBranches(BranchObject newBranch) {
		// grow the array
		BranchObject[] oldArray = m_childBranches;
		m_childBranches = new BranchObject [m_childBranches.length+1];
		for (int i = 0; i < oldArray.length; i++) {
			m_childBranches[i] = oldArray[i];
		}
		m_childBranches[oldArray.length] = newBranch;
		// set the branch position
		newBranch.setPosition(oldArray.length);
	}
	/**
	 * Matched by identity, and the branch must be in the array because the result is one shorter.
	 * Branches after it shift down and are renumbered: removing index 1 from [A0,B1,C2] gives
	 * [A0,C1]. The underlying script branch is deleted too.
	 */
	public void removeBranch(BranchObject oldBranch) {
		// copy the array contents
		BranchObject[] oldArray = m_childBranches;
		m_childBranches = new BranchObject[oldArray.length-1];
		boolean foundBranch = false;
		for (int i = 0; i < oldArray.length; i++) {
			if (oldArray[i] == oldBranch) {
				foundBranch = true;
			}
			else {
				if (foundBranch) {
					m_childBranches[i-1] = oldArray[i];
					m_childBranches[i-1].setPosition(i-1);
				}
				else {
					// Keeps the copy inside the shrunk array.
					if (i < m_childBranches.length) {
						m_childBranches[i] = oldArray[i];
					}
				}
			}
		}

		// delete the underlying script branch
		if (oldBranch.getScriptBranch() != null) {
			oldBranch.getScriptBranch().delete();
		}
	}
	/**
	 * "Up" swaps the branch with the one at the next higher index and exchanges their positions.
	 * For [A0,B1,C2], moving A gives [B0,A1,C2]. The last branch has no higher neighbour, so the
	 * call does nothing.
	 */
	public void moveBranchUp(BranchObject upBranch) {
		for (int i = 0; i < m_childBranches.length-1; i++) {
			if (m_childBranches[i] == upBranch) {
				// swap the branch
				BranchObject swapBranch = m_childBranches[i+1];

				// reset the position of the two branches
				int oldPosition = upBranch.getPosition();
				upBranch.setPosition(swapBranch.getPosition());
				swapBranch.setPosition(oldPosition);

				// swap the branches in the array
				m_childBranches[i] = swapBranch;
				m_childBranches[i+1] = upBranch;
				break;
			}
		}
	}
	/**
	 * Swaps the branch with the one at the next lower index, and the first branch is left unmoved.
	 * For [A0,B1,C2], moving C gives [A0,C1,B2].
	 */
	public void moveBranchDown(BranchObject downBranch) {
		for (int i = 1; i < m_childBranches.length; i++) {
			if (m_childBranches[i] == downBranch) {
				// swap the branch
				BranchObject swapBranch = m_childBranches[i-1];

				// reset the position of the two branches
				int oldPosition = downBranch.getPosition();
				downBranch.setPosition(swapBranch.getPosition());
				swapBranch.setPosition(oldPosition);

				// swap the branches in the array
				m_childBranches[i] = swapBranch;
				m_childBranches[i-1] = downBranch;
				break;
			}
		}
	}
	/**
	 * Moves every nested element that is attached to the branch named oldName onto the branch
	 * named newName. It first collects the elements and only then reassigns them, so changing
	 * branch names cannot affect the walk.
	 */
	public void renameBranch(String newName, String oldName) {
		// loop through the sub-commands
		ArrayList<IElementLink> elements = new ArrayList<IElementLink>();
		IElementLink elementLink = getNestedLink();
		IElementLink siblingLink = null;
		if (elementLink != null) {
			siblingLink = elementLink.getNextSiblingLink();
		}
		// The walk follows each element's next-link chain to its end. It then jumps to the next
		// sibling of the first nested link and follows that chain in turn.
		while (elementLink != null) {
			// is the element on the right branch
			if (elementLink.getBranchName().equals(oldName))  {
				elements.add(elementLink);
			}

			// get the next element to process
			if (elementLink.getNextLink() != null) {
				elementLink = elementLink.getNextLink();
			}
			else {
				elementLink = siblingLink;
				if (siblingLink != null) {
					siblingLink = siblingLink.getNextSiblingLink();
				}
			}
		}

		// update all the elements
		IBranchLink [] allBranches = getElementBranches();
		// The branch must already carry newName. If several branches carry it, each matching one
		// is applied in turn, so the elements end on the last match.
		for (IBranchLink branch : allBranches) {
			if ((branch != null) &&
				(branch.getScriptBranch() != null) &&
				(branch.getScriptBranch().getName() != null) &&
				(branch.getScriptBranch().getName().equals(newName))) {
				for (IElementLink element : elements) {
					element.setBranch(branch.getScriptBranch());
					element.setBranchName(newName);
				}
			}
		}
	}
	/**
	 * Checks the key string, then the failure message, then each present helper in field order,
	 * and returns at the first hit. Null helpers are skipped. The helper-key loop assumes no entry
	 * in the array is null.
	 */
	public boolean containsVariable(String variable) {
		// member variables
		VariableUtil varUtil = new VariableUtil(m_vkeyString);
		if (varUtil.contains(variable)) {
			return true;
		}
		varUtil = new VariableUtil(m_failMessage);
		if (varUtil.contains(variable)) {
			return true;
		}

		// helper - HelperWaitImage
		if ((m_helperWaitImage != null) && (m_helperWaitImage.containsVariable(variable))) {
			return true;
		}
		// helper - HelperWaitState
		if ((m_helperWaitState != null) && (m_helperWaitState.containsVariable(variable))) {
			return true;
		}
		// helper - HelperWaitText
		if ((m_helperWaitText != null) && (m_helperWaitText.containsVariable(variable))) {
			return true;
		}
		// helper - HelperWaitObjectBase
		if ((m_helperWaitObjectBase != null) && (m_helperWaitObjectBase.containsVariable(variable))) {
			return true;
		}
		// helper - HelperKeyRecordTime
		for (int iHelperKeyRecordTime = 0; iHelperKeyRecordTime < m_helperKey.length; iHelperKeyRecordTime++) {
			if (m_helperKey[iHelperKeyRecordTime].containsVariable(variable)) {
				return true;
			}
		}
		// helper - HelperResource
		if ((m_helperResource != null) && (m_helperResource.containsVariable(variable))) {
			return true;
		}
		return false;
	}
	/**
	 * Unlike containsVariable, this does not stop early: the rename is applied to both strings and
	 * every present helper.
	 */
	public void renameVariable(String variable, String replace) {
		// member variables
		VariableUtil varUtil = new VariableUtil(m_vkeyString);
		m_vkeyString = varUtil.rename(variable, replace);
		varUtil = new VariableUtil(m_failMessage);
		m_failMessage = varUtil.rename(variable, replace);

		// helper - HelperWaitImage
		if (m_helperWaitImage != null) {
			m_helperWaitImage.renameVariable(variable, replace);
		}
		// helper - HelperWaitState
		if (m_helperWaitState != null) {
			m_helperWaitState.renameVariable(variable, replace);
		}
		// helper - HelperWaitText
		if (m_helperWaitText != null) {
			m_helperWaitText.renameVariable(variable, replace);
		}
		// helper - HelperWaitObjectBase
		if (m_helperWaitObjectBase != null) {
			m_helperWaitObjectBase.renameVariable(variable, replace);
		}
		// helper - HelperKeyRecordTime
		for (int iHelperKeyRecordTime = 0; iHelperKeyRecordTime < m_helperKey.length; iHelperKeyRecordTime++) {
			m_helperKey[iHelperKeyRecordTime].renameVariable(variable, replace);
		}
		// helper - HelperResource
		if (m_helperResource != null) {
			m_helperResource.renameVariable(variable, replace);
		}
	}
	public BranchObject[] getElementBranches() {
		return m_childBranches;
	}

	/**
	 * Non-recursive by default. The recursive flag is passed down to each helper and branch read.
	 */
	public void fromDataNode(DataNode dataNode) {
		fromDataNode(dataNode, false);
	}
	/**
	 * Overwrites every member from the node, so keys missing from the node take whatever the
	 * DataNode getters return, not the constructor defaults.
	 */
	public void fromDataNode(DataNode dataNode, boolean recursive) {
		// member variables
		m_id = dataNode.getInt("ID");
		m_desc = dataNode.get("desc");
		m_xPos = dataNode.getInt("X");
		m_yPos = dataNode.getInt("Y");
		m_useRecorded = dataNode.getBool("UseRecorded");
		m_useWaitType = dataNode.getInt("WaitType");
		m_holdTime = dataNode.getInt("HoldTime");
		m_delayTime = dataNode.getInt("DelayTime");
		m_vkeyString = dataNode.getString("VkeyString");
		m_keyMode = dataNode.getString("KeyMode");
		m_timeout = dataNode.getDouble("Timeout");
		m_failOnTimeout = dataNode.getBool("FailOnTimeout");
		m_failMessage = dataNode.getString("FailMessage");
		m_loopCount = dataNode.getInt("LoopCount");
		m_isCheckPoint = dataNode.getBool("CheckPoint");
		m_comment = dataNode.getString("Comment");

		// helper - HelperWaitImage
		DataNode helpHelperWaitImage = dataNode.findChild("helper", "HelperWaitImage");
		if (helpHelperWaitImage != null) {
			// Reuses an existing helper or creates one, then fills it. A helper with no child node
			// is set to null, so a stale helper does not survive a reload.
			getAlwaysHelperWaitImage();
			m_helperWaitImage.fromDataNode(helpHelperWaitImage, recursive);
		}
		else {
			m_helperWaitImage = null;
		}

		// helper - HelperWaitState
		DataNode helpHelperWaitState = dataNode.findChild("helper", "HelperWaitState");
		if (helpHelperWaitState != null) {
			getAlwaysHelperWaitState();
			m_helperWaitState.fromDataNode(helpHelperWaitState, recursive);
		}
		else {
			m_helperWaitState = null;
		}

		// helper - HelperWaitText
		DataNode helpHelperWaitText = dataNode.findChild("helper", "HelperWaitText");
		if (helpHelperWaitText != null) {
			getAlwaysHelperWaitText();
			m_helperWaitText.fromDataNode(helpHelperWaitText, recursive);
		}
		else {
			m_helperWaitText = null;
		}

		// helper - HelperWaitObjectBase
		DataNode helpHelperWaitObjectBase = dataNode.findChild("helper", "HelperWaitObjectBase");
		if (helpHelperWaitObjectBase != null) {
			getAlwaysHelperWaitObjectBase();
			m_helperWaitObjectBase.fromDataNode(helpHelperWaitObjectBase, recursive);
		}
		else {
			m_helperWaitObjectBase = null;
		}

		// helper - HelperKeyRecordTime
		resetHelperKeyRecordTime();
		DataNode [] helpHelperKeyRecordTime = dataNode.findChildren("helper", "HelperKeyRecordTime");
		for (int iHelperKeyRecordTime = 0; iHelperKeyRecordTime < helpHelperKeyRecordTime.length; iHelperKeyRecordTime++) {
			HelperKeyRecordTime newObj = growHelperKeyRecordTime();
			newObj.fromDataNode(helpHelperKeyRecordTime[iHelperKeyRecordTime], recursive);
		}

		// helper - HelperResource
		DataNode helpHelperResource = dataNode.findChild("helper", "HelperResource");
		if (helpHelperResource != null) {
			getAlwaysHelperResource();
			m_helperResource.fromDataNode(helpHelperResource, recursive);
		}
		else {
			m_helperResource = null;
		}


		// branch - BranchDefault & BranchFailure
		List<BranchObject> branches = new LinkedList<BranchObject>();
		DataNode [] branchBranchDefault = dataNode.findChildren("branch", "BranchDefault");
		for (DataNode branch : branchBranchDefault) {
			BranchDefault newBranch = new BranchDefault(this, null, false);
			newBranch.fromDataNode(branch, recursive);
			// Pads the list with nulls until the branch's position is a valid index. For example,
			// a default branch at position 2 in an empty list gives [null,null,D].
			while (newBranch.getPosition() >= branches.size()) {
				branches.add(branches.size(), null);
			}
			// Failure branches are placed after all default ones, so at a shared position a
			// failure branch replaces a default branch. Positions never filled stay null in the
			// final array.
			branches.set(newBranch.getPosition(), newBranch);
		}
		DataNode [] branchBranchFailure = dataNode.findChildren("branch", "BranchFailure");
		for (DataNode branch : branchBranchFailure) {
			BranchFailure newBranch = new BranchFailure(this, null, false);
			newBranch.fromDataNode(branch, recursive);
			while (newBranch.getPosition() >= branches.size()) {
				branches.add(branches.size(), null);
			}
			branches.set(newBranch.getPosition(), newBranch);
		}
		// Replaces the branch array entirely. It may be longer than the number of branches when
		// positions have gaps.
		m_childBranches = branches.toArray(new BranchObject[0]);
	}

	public DataNode toDataNode(boolean recursive) {
		DataNode dataNode = new DataNode("command");
		// Creates a "command" node named "NavTo" and fills it using the same keys that
		// fromDataNode reads.
		dataNode.setName("NavTo");
		return toDataNode(dataNode, recursive);
	}
	public DataNode toDataNode(DataNode dataNode, boolean recursive) {
		// member variables
		dataNode.putInt("ID", m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X", m_xPos);
		dataNode.putInt("Y", m_yPos);
		dataNode.putBool("UseRecorded", m_useRecorded);
		dataNode.putInt("WaitType", m_useWaitType);
		dataNode.putInt("HoldTime", m_holdTime);
		dataNode.putInt("DelayTime", m_delayTime);
		dataNode.putString("VkeyString", m_vkeyString);
		dataNode.putString("KeyMode", m_keyMode);
		dataNode.putDouble("Timeout", m_timeout);
		dataNode.putBool("FailOnTimeout", m_failOnTimeout);
		dataNode.putString("FailMessage", m_failMessage);
		dataNode.putInt("LoopCount", m_loopCount);
		// The raw stored flag is written, not getCheckPoint, so disabling snapshots does not lose
		// the setting.
		dataNode.putBool("CheckPoint", m_isCheckPoint);
		dataNode.putString("Comment", m_comment);

		// helper - HelperWaitImage
		if (m_helperWaitImage != null) {
			dataNode.addChild(m_helperWaitImage.toDataNode(recursive));
		}

		// helper - HelperWaitState
		if (m_helperWaitState != null) {
			dataNode.addChild(m_helperWaitState.toDataNode(recursive));
		}

		// helper - HelperWaitText
		if (m_helperWaitText != null) {
			dataNode.addChild(m_helperWaitText.toDataNode(recursive));
		}

		// helper - HelperWaitObjectBase
		if (m_helperWaitObjectBase != null) {
			dataNode.addChild(m_helperWaitObjectBase.toDataNode(recursive));
		}

		// helper - HelperKeyRecordTime
		for (int iHelperKeyRecordTime = 0; iHelperKeyRecordTime < m_helperKey.length; iHelperKeyRecordTime++) {
			dataNode.addChild(m_helperKey[iHelperKeyRecordTime].toDataNode(recursive));
		}

		// helper - HelperResource
		if (m_helperResource != null) {
			dataNode.addChild(m_helperResource.toDataNode(recursive));
		}

		// sub-branches
		if (recursive)
		{
			// branch - BranchDefault & BranchFailure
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
