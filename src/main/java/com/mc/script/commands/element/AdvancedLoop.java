/*
 * Models a loop command element of a script. It holds the name of the active loop helper, a
 * checkpoint flag, a comment, up to three optional helper objects (fixed, conditional, dataset)
 * and an array of loop branches. Branches come either from the backing ScriptElement in the
 * constructor or from a DataNode in fromDataNode, and both paths put each BranchLoop at the array
 * index given by its stored position. The branch-management methods update stored positions
 * together with array slots. toDataNode writes the same keys that fromDataNode reads.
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

public class AdvancedLoop extends ElementInstance {

    /**
     * Field names handed out by getVisisbleFields; the array is static and returned directly, so
     * every instance shares the same object.
     */
    public static String s_visibleFields[] = {
        "CheckPoint",
        "Comment",
    };

    /**
     * Names the helper meant to drive the loop; this class only stores and serializes it, and the
     * three helper fields below may all be non-null at once.
     */
    String m_activeLoopHelper = "HelperLoopFixed";
    boolean m_isCheckPoint = false;
    String m_comment = "";

    HelperLoopFixed m_helperLoopFixed = null;
    HelperLoopConditional m_helperLoopConditional = null;
    HelperLoopDataset m_helperLoopDataset = null;

    /**
     * Branch slots indexed by branch position; a slot stays null when no branch has that position,
     * and getElementBranches returns this array itself.
     */
    BranchObject[] m_childBranches = new BranchObject[0];


    // region Construction

    public AdvancedLoop(ScriptElement scriptElement, boolean parseXMLData) {
        super(scriptElement);

        // With a backing element the array gets one slot per script branch, but only BranchLoop
        // entries are built, so other types leave null slots. A branch whose position is not below
        // the branch count is dropped rather than stored: three script branches with a loop at
        // position 5 give an array of three nulls.
        if (scriptElement != null) {
            ScriptBranch[] branches = scriptElement.getScriptBranchs();
            m_childBranches = new BranchObject[branches.length];
            for (int iBranch = 0; iBranch < branches.length; iBranch++) {
                if (branches[iBranch].getType().equals("BranchLoop")) {
                    BranchLoop newBranch = new BranchLoop(this, branches[iBranch], parseXMLData);
                    if (newBranch.getPosition() < m_childBranches.length) {
                        m_childBranches[newBranch.getPosition()] = newBranch;
                    }
                }
            }
        }

        // Without parseXMLData the field defaults above stay in place and only the branch array is
        // filled.
        if (parseXMLData) {
            fromScriptElement();
        }
    }

    @Override
    public boolean supportsChildren() {
        return true;
    }

    @Override
    public boolean supportsReturn() {
        return false;
    }

    // endregion


    // region Getters/Setters

    public String getActiveLoopHelper() {
        return m_activeLoopHelper;
    }

    public void setActiveLoopHelper(String newValue) {
        m_activeLoopHelper = newValue;
    }

    @Override
    public boolean getCheckPoint() {
        // Reports a checkpoint only when snapshots are not disabled, so a stored true can still
        // read as false; setCheckPoint writes the raw flag either way.
        return !isSnapshotDisabled() && m_isCheckPoint;
    }

    @Override
    public void setCheckPoint(boolean newValue) {
        m_isCheckPoint = newValue;
    }

    @Override
    public String getComment() {
        return m_comment;
    }

    @Override
    public void setComment(String newValue) {
        m_comment = newValue;
    }

    public HelperLoopFixed getHelperLoopFixed() {
        return m_helperLoopFixed;
    }
    /**
     * Creates the fixed helper on first call and returns the same instance afterwards, whereas
     * getHelperLoopFixed may return null.
     */
    public HelperLoopFixed getAlwaysHelperLoopFixed() {
        if (m_helperLoopFixed == null) {
            m_helperLoopFixed = new HelperLoopFixed();
        }
        return m_helperLoopFixed;
    }
    public void setHelperLoopFixed(HelperLoopFixed helper) {
        m_helperLoopFixed = helper;
    }

    public HelperLoopConditional getHelperLoopConditional() {
        return m_helperLoopConditional;
    }
    /**
     * Same lazy creation as getAlwaysHelperLoopFixed, for the conditional helper.
     */
    public HelperLoopConditional getAlwaysHelperLoopConditional() {
        if (m_helperLoopConditional == null) {
            m_helperLoopConditional = new HelperLoopConditional();
        }
        return m_helperLoopConditional;
    }
    public void setHelperLoopConditional(HelperLoopConditional helper) {
        m_helperLoopConditional = helper;
    }

    public HelperLoopDataset getHelperLoopDataset() {
        return m_helperLoopDataset;
    }
    /**
     * Same lazy creation, for the dataset helper.
     */
    public HelperLoopDataset getAlwaysHelperLoopDataset() {
        if (m_helperLoopDataset == null) {
            m_helperLoopDataset = new HelperLoopDataset();
        }
        return m_helperLoopDataset;
    }
    public void setHelperLoopDataset(HelperLoopDataset helper) {
        m_helperLoopDataset = helper;
    }

    // endregion

    // region Branch management

    public BranchLoop getAlwaysBranchLoop() {
        // Returns the first BranchLoop in the array. If there is none, it builds one with the
        // arguments "BranchLoop" and "Loop" and appends it, so later calls find and reuse that
        // branch.
        BranchLoop returnBranch = null;
        for (int iBranch = 0; iBranch < m_childBranches.length; iBranch++) {
            if (m_childBranches[iBranch] instanceof BranchLoop) {
                returnBranch = (BranchLoop)m_childBranches[iBranch];
                break;
            }
        }
        if (returnBranch == null) {
            returnBranch = new BranchLoop(this, "BranchLoop", "Loop");
            growBranches(returnBranch);
        }
        return returnBranch;
    }

    /**
     * Copies into an array one slot longer and puts the new branch last, with its position set to
     * that index; with two existing branches the new one lands at index 2 with position 2.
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
     * Shrinks the array by one. Entries before the removed branch keep their index and position,
     * and entries after it shift down with their position reset: removing B from [A, B, C] gives
     * [A, C] with C at position 1. The removed branch's script branch, if it has one, is then
     * deleted.
     */
    public void removeBranch(BranchObject oldBranch) {
        BranchObject[] oldArray = m_childBranches;
        m_childBranches = new BranchObject[oldArray.length - 1];
        boolean foundBranch = false;
        for (int i = 0; i < oldArray.length; i++) {
            if (oldArray[i] == oldBranch) {
                foundBranch = true;
            }
            else if (foundBranch) {
                m_childBranches[i - 1] = oldArray[i];
                m_childBranches[i - 1].setPosition(i - 1);
            }
            else if (i < m_childBranches.length) {
                m_childBranches[i] = oldArray[i];
            }
        }
        if (oldBranch.getScriptBranch() != null) {
            oldBranch.getScriptBranch().delete();
        }
    }

    /**
     * Swaps the given branch with the entry right after it, exchanging both array slots and stored
     * positions; a branch that is already last, or is not in the array, changes nothing.
     */
    public void moveBranchUp(BranchObject upBranch) {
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

    /**
     * Mirror of moveBranchUp: swaps with the entry right before it, and the first entry or an
     * absent branch changes nothing.
     */
    public void moveBranchDown(BranchObject downBranch) {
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
     * Moves linked elements from the branch named oldName to the branch named newName. Because the
     * target is looked up by newName, the branch must already carry its new name; if no branch
     * matches, no element changes.
     */
    public void renameBranch(String newName, String oldName) {
        ArrayList<IElementLink> elements = new ArrayList<IElementLink>();

        IElementLink elementLink = getNestedLink();
        IElementLink siblingLink = null;
        if (elementLink != null) {
            siblingLink = elementLink.getNextSiblingLink();
        }
        // Follows each chain by getNextLink and, at the end of a chain, jumps to the next sibling
        // of the starting nested link, collecting every element whose branch name equals oldName.
        while (elementLink != null) {
            if (elementLink.getBranchName().equals(oldName)) {
                elements.add(elementLink);
            }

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

        IBranchLink[] allBranches = getElementBranches();
        // Null branches and script branches without a name are skipped; a match rebinds every
        // collected element to that script branch and records the new name.
        for (IBranchLink branch : allBranches) {
            if (branch != null
                    && branch.getScriptBranch() != null
                    && branch.getScriptBranch().getName() != null
                    && branch.getScriptBranch().getName().equals(newName)) {
                for (IElementLink element : elements) {
                    element.setBranch(branch.getScriptBranch());
                    element.setBranchName(newName);
                }
            }
        }
    }

    // endregion

    // region Inherited Overrides

    @Override
    public boolean containsVariable(String variable) {
        // True as soon as any present helper references the variable; absent helpers are skipped
        // whichever one is active.
        if (m_helperLoopFixed != null && m_helperLoopFixed.containsVariable(variable)) return true;
        if (m_helperLoopConditional != null && m_helperLoopConditional.containsVariable(variable)) return true;
        if (m_helperLoopDataset != null && m_helperLoopDataset.containsVariable(variable)) return true;
        return false;
    }

    @Override
    public void renameVariable(String variable, String replace) {
        // The rename reaches every present helper, not only the active one.
        if (m_helperLoopFixed != null) m_helperLoopFixed.renameVariable(variable, replace);
        if (m_helperLoopConditional != null) m_helperLoopConditional.renameVariable(variable, replace);
        if (m_helperLoopDataset != null) m_helperLoopDataset.renameVariable(variable, replace);
    }

    @Override
    public BranchObject[] getElementBranches() {
        return m_childBranches;
    }

    @Override
    public void fromDataNode(DataNode dataNode) {
        fromDataNode(dataNode, false);
    }

    @Override
    public void fromDataNode(DataNode dataNode, boolean recursive) {
        m_id = dataNode.getInt("ID");
        m_desc = dataNode.get("desc");
        m_xPos = dataNode.getInt("X");
        m_yPos = dataNode.getInt("Y");

        m_activeLoopHelper = dataNode.getString("ActiveLoopHelper");
        m_isCheckPoint = dataNode.getBool("CheckPoint");
        m_comment = dataNode.getString("Comment");

        // After loading, a helper exists only if its child node is present. getAlways reuses an
        // existing instance before loading into it, and a missing child clears the field.
        DataNode helpHelperLoopFixed = dataNode.findChild("helper", "HelperLoopFixed");
        if (helpHelperLoopFixed != null) {
            getAlwaysHelperLoopFixed();
            m_helperLoopFixed.fromDataNode(helpHelperLoopFixed, recursive);
        }
        else {
            m_helperLoopFixed = null;
        }

        DataNode helpHelperLoopConditional = dataNode.findChild("helper", "HelperLoopConditional");
        if (helpHelperLoopConditional != null) {
            getAlwaysHelperLoopConditional();
            m_helperLoopConditional.fromDataNode(helpHelperLoopConditional, recursive);
        }
        else {
            m_helperLoopConditional = null;
        }

        DataNode helpHelperLoopDataset = dataNode.findChild("helper", "HelperLoopDataset");
        if (helpHelperLoopDataset != null) {
            getAlwaysHelperLoopDataset();
            m_helperLoopDataset.fromDataNode(helpHelperLoopDataset, recursive);
        }
        else {
            m_helperLoopDataset = null;
        }

        // Places each branch at its stored position and pads the list with nulls as needed: loops
        // at positions 2 then 0 give [loop0, null, loop2]. The result replaces the earlier branch
        // array entirely.
        List<BranchObject> branches = new LinkedList<BranchObject>();
        DataNode[] branchBranchLoop = dataNode.findChildren("branch", "BranchLoop");
        for (DataNode branch : branchBranchLoop) {
            BranchLoop newBranch = new BranchLoop(this, (ScriptBranch)null, false);
            newBranch.fromDataNode(branch, recursive);
            while (newBranch.getPosition() >= branches.size()) {
                branches.add(branches.size(), null);
            }
            branches.set(newBranch.getPosition(), newBranch);
        }
        m_childBranches = branches.toArray(new BranchObject[0]);
    }

    @Override
    public DataNode toDataNode(boolean recursive) {
        // Creates the command node named AdvancedLoop and fills it through the overload below.
        DataNode dataNode = new DataNode("command");
        dataNode.setName("AdvancedLoop");
        return toDataNode(dataNode, recursive);
    }
    /**
     * Present helpers are always written, but branches only when recursive, so a non-recursive
     * node loaded back through fromDataNode gives an element with no branches.
     */
    public DataNode toDataNode(DataNode dataNode, boolean recursive) {
        dataNode.putInt("ID", m_id);
        dataNode.put("desc", m_desc);
        dataNode.putInt("X", m_xPos);
        dataNode.putInt("Y", m_yPos);

        dataNode.putString("ActiveLoopHelper", m_activeLoopHelper);
        dataNode.putBool("CheckPoint", m_isCheckPoint);
        dataNode.putString("Comment", m_comment);

        if (m_helperLoopFixed != null) {
            dataNode.addChild(m_helperLoopFixed.toDataNode(recursive));
        }
        if (m_helperLoopConditional != null) {
            dataNode.addChild(m_helperLoopConditional.toDataNode(recursive));
        }
        if (m_helperLoopDataset != null) {
            dataNode.addChild(m_helperLoopDataset.toDataNode(recursive));
        }

        if (recursive) {
            for (BranchObject branch : m_childBranches) {
                dataNode.addChild(branch.toDataNode(recursive));
            }
        }

        return dataNode;
    }

    // endregion

    @Override
    public String[] getVisisbleFields() {
        return s_visibleFields;
    }
}
