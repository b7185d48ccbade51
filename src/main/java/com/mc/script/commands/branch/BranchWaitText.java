/*
 * A branch whose text-wait settings are held by a HelperWaitText. The helper reads and writes its
 * data directly on the branch node, which then gets category "branch" and name BranchWaitText.
 */
package com.mc.script.commands.branch;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptBranch;
import com.mc.script.commands.element.ElementInstance;
import com.mc.script.commands.element.HelperWaitText;

public class BranchWaitText extends BranchObject
{
    protected static final String XML_BRANCH = "branch";
    protected static final String XML_TYPE = "BranchWaitText";
    private HelperWaitText m_helperWaitText;

    public BranchWaitText(ElementInstance parent, String branchType, String branchName)
    {
        super(parent, branchType, branchName);
        m_helperWaitText = new HelperWaitText();
    }

    public BranchWaitText(ElementInstance parent, ScriptBranch scriptBranch, boolean parseXMLData)
    {
        super(parent, scriptBranch);
        if (parseXMLData)
        {
            fromScriptBranch();
        }
        // Supplies a default helper when nothing was parsed, the XML was null or parsing failed
        // before a helper was created.
        if (m_helperWaitText == null)
        {
            m_helperWaitText = new HelperWaitText();
        }
    }

    public HelperWaitText getHelperWaitText()
    {
        return m_helperWaitText;
    }

    @Override
    protected void fromDataNodeInternal(DataNode captureNode)
    {
        // A new helper on each load stops earlier settings from carrying over.
        m_helperWaitText = new HelperWaitText();
        m_helperWaitText.fromDataNode(captureNode);
    }

    @Override
    protected DataNode toDataNode(DataNode waitTextNode)
    {
        // The helper writes onto the same node that already holds Name, Type and Position.
        m_helperWaitText.toDataNode(waitTextNode);

        waitTextNode.setCategory(XML_BRANCH);
        waitTextNode.setName(XML_TYPE);
        return waitTextNode;
    }
}
