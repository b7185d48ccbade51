/*
 * A branch whose web-wait settings are held by a HelperWebWait. The helper reads and writes its
 * data directly on the branch node, which then gets category "branch" and name BranchWebWait.
 */
package com.mc.script.commands.branch;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptBranch;
import com.mc.script.commands.element.ElementInstance;
import com.mc.script.commands.element.HelperWebWait;

public class BranchWaitWeb extends BranchObject
{

    protected static final String XML_BRANCH = "branch";
    /**
     * The node name is BranchWebWait, in a different word order from the class name.
     */
    protected static final String XML_TYPE = "BranchWebWait";
    private HelperWebWait m_helperWebWait;

    public BranchWaitWeb(ElementInstance parent, String branchType, String branchName)
    {
        super(parent, branchType, branchName);
        m_helperWebWait = new HelperWebWait();
    }

    public BranchWaitWeb(ElementInstance parent, ScriptBranch branch, boolean parseXMLData)
    {
        super(parent, branch);
        if (parseXMLData)
        {
            fromScriptBranch();
        }
        // Supplies a default helper when nothing was parsed, the XML was null or parsing failed
        // before a helper was created.
        if (m_helperWebWait == null)
        {
            m_helperWebWait = new HelperWebWait();
        }
    }

    public HelperWebWait getHelperWaitWeb()
    {
        return m_helperWebWait;
    }

    @Override
    protected void fromDataNodeInternal(DataNode captureNode)
    {
        // A new helper on each load stops earlier settings from carrying over.
        m_helperWebWait = new HelperWebWait();
        m_helperWebWait.fromDataNode(captureNode);
    }

    @Override
    protected DataNode toDataNode(DataNode dataNode)
    {
        m_helperWebWait.toDataNode(dataNode);

        dataNode.setCategory(XML_BRANCH);
        dataNode.setName(XML_TYPE);
        return dataNode;
    }
}
