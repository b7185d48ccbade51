/*
 * A branch whose state-wait settings are held by a HelperWaitState. The helper reads and writes
 * its data directly on the branch node, which then gets category "branch" and name
 * BranchWaitState.
 */
package com.mc.script.commands.branch;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptBranch;
import com.mc.script.commands.element.ElementInstance;
import com.mc.script.commands.element.HelperWaitState;

public class BranchWaitState extends BranchObject
{
    protected static final String XML_BRANCH = "branch";
    protected static final String XML_TYPE = "BranchWaitState";
    private HelperWaitState m_helperWaitState;

    public BranchWaitState(ElementInstance parent, String branchType, String branchName)
    {
        super(parent, branchType, branchName);
        m_helperWaitState = new HelperWaitState();
    }

    public BranchWaitState(ElementInstance parent, ScriptBranch scriptBranch, boolean parseXMLData)
    {
        super(parent, scriptBranch);
        if (parseXMLData)
        {
            fromScriptBranch();
        }
        // Supplies a default helper when nothing was parsed, the XML was null or parsing failed
        // before a helper was created.
        if (m_helperWaitState == null)
        {
            m_helperWaitState = new HelperWaitState();
        }
    }

    public HelperWaitState getHelperWaitState()
    {
        return m_helperWaitState;
    }

    @Override
    protected void fromDataNodeInternal(DataNode captureNode)
    {
        // A new helper on each load stops earlier settings from carrying over.
        m_helperWaitState = new HelperWaitState();
        m_helperWaitState.fromDataNode(captureNode);
    }

    @Override
    protected DataNode toDataNode(DataNode waitStateNode)
    {
        // The helper writes onto the same node that already holds Name, Type and Position.
        m_helperWaitState.toDataNode(waitStateNode);

        waitStateNode.setCategory(XML_BRANCH);
        waitStateNode.setName(XML_TYPE);
        return waitStateNode;
    }
}
