/*
 * A branch whose image-wait settings are held by a HelperWaitImage. The helper reads and writes
 * its data directly on the branch node, which then gets category "branch" and name
 * BranchWaitImage.
 */
package com.mc.script.commands.branch;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptBranch;
import com.mc.script.commands.element.ElementInstance;
import com.mc.script.commands.element.HelperWaitImage;

public class BranchWaitImage extends BranchObject
{
    protected static final String XML_BRANCH = "branch";
    protected static final String XML_TYPE = "BranchWaitImage";
    private HelperWaitImage m_helperWaitImage;

    public BranchWaitImage(ElementInstance parent, String branchType, String branchName)
    {
        super(parent, branchType, branchName);
        m_helperWaitImage = new HelperWaitImage();
    }

    public BranchWaitImage(ElementInstance parent, ScriptBranch scriptBranch, boolean parseXMLData)
    {
        super(parent, scriptBranch);
        if (parseXMLData)
        {
            fromScriptBranch();
        }
        // Supplies a default helper when nothing was parsed, the XML was null or parsing failed
        // before a helper was created.
        if (m_helperWaitImage == null)
        {
            m_helperWaitImage = new HelperWaitImage();
        }
    }

    public HelperWaitImage getHelperWaitImage()
    {
        return m_helperWaitImage;
    }

    /**
     * Replaces the helper without re-serializing; the component's XML changes only when
     * toScriptBranch next runs.
     */
    public void setHelperWaitImage(HelperWaitImage helperWaitImage)
    {
        m_helperWaitImage = helperWaitImage;
    }

    @Override
    protected void fromDataNodeInternal(DataNode captureNode)
    {
        // A new helper on each load stops earlier settings from carrying over.
        m_helperWaitImage = new HelperWaitImage();
        m_helperWaitImage.fromDataNode(captureNode);
    }

    @Override
    protected DataNode toDataNode(DataNode waitImageNode)
    {
        m_helperWaitImage.toDataNode(waitImageNode);

        waitImageNode.setCategory(XML_BRANCH);
        waitImageNode.setName(XML_TYPE);

        return waitImageNode;
    }
}
