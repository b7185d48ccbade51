/*
 * A branch with no fields beyond name, type and position; its serialized node is renamed to
 * BranchTestcaseFailure.
 */
package com.mc.script.commands.branch;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptBranch;
import com.mc.script.commands.element.ElementInstance;

public class BranchTestcaseFailure extends BranchObject
{
    protected static final String XML_TYPE = "BranchTestcaseFailure";

    public BranchTestcaseFailure(ElementInstance parent, String branchType, String branchName)
    {
        super(parent, branchType, branchName);
    }

    /**
     * With parseXMLData set, the component's stored XML is loaded after the base constructor has
     * copied the name, type and position.
     */
    public BranchTestcaseFailure(ElementInstance parent, ScriptBranch scriptBranch, boolean parseXMLData)
    {
        super(parent, scriptBranch);
        if (parseXMLData)
        {
            fromScriptBranch();
        }
    }

    @Override
    protected void fromDataNodeInternal(DataNode captureNode)
    {
        // nothing to do
    }

    @Override
    protected DataNode toDataNode(DataNode captureNode)
    {
        // Replaces the node name "branch" given by the base class.
        captureNode.setName(XML_TYPE);
        return captureNode;
    }
}
