/*
 * A branch whose wait settings are held by a HelperWaitAudio. The helper reads and writes its data
 * directly on the branch node, which then gets category "branch" and name BranchWaitAudio.
 */
package com.mc.script.commands.branch;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptBranch;
import com.mc.script.commands.element.ElementInstance;
import com.mc.script.commands.element.HelperWaitAudio;

public class BranchWaitAudio extends BranchObject
{
    protected static final String XML_BRANCH = "branch";
    protected static final String XML_TYPE = "BranchWaitAudio";
    private HelperWaitAudio m_helperWaitAudio;

    public BranchWaitAudio(ElementInstance parent, String branchType, String branchName)
    {
        super(parent, branchType, branchName);
        m_helperWaitAudio = new HelperWaitAudio();
    }

    public BranchWaitAudio(ElementInstance parent, ScriptBranch scriptBranch, boolean parseXMLData)
    {
        super(parent, scriptBranch);
        if (parseXMLData)
        {
            fromScriptBranch();
        }
        // Supplies a default helper when no XML was parsed, the stored XML was null or parsing
        // failed before the helper existed. After construction the getter therefore returns a
        // helper.
        if (m_helperWaitAudio == null)
        {
            m_helperWaitAudio = new HelperWaitAudio();
        }
    }

    public HelperWaitAudio getHelperWaitAudio()
    {
        return m_helperWaitAudio;
    }

    @Override
    protected void fromDataNodeInternal(DataNode captureNode)
    {
        // A fresh helper on every load means no settings from an earlier load are kept.
        m_helperWaitAudio = new HelperWaitAudio();
        m_helperWaitAudio.fromDataNode(captureNode);
    }

    @Override
    protected DataNode toDataNode(DataNode waitAudioNode)
    {
        // The helper writes onto the same node that already holds Name, Type and Position.
        m_helperWaitAudio.toDataNode(waitAudioNode);

        waitAudioNode.setCategory(XML_BRANCH);
        waitAudioNode.setName(XML_TYPE);
        return waitAudioNode;
    }
}
