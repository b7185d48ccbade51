/*
 * A branch that carries a timeout value, stored as a Timeout attribute on a node named
 * BranchTimeout.
 */
package com.mc.script.commands.branch;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptBranch;
import com.mc.script.commands.element.ElementInstance;

public class BranchTimeout extends BranchObject
{

    protected static final String XML_BRANCH = "branch";
    protected static final String XML_TYPE = "BranchTimeout";
    /**
     * Field initializers run after the base constructor returns. So when the second constructor
     * parses XML, the stored Timeout replaces this default of 30.
     */
    protected int m_timeout = 30;

    public BranchTimeout(ElementInstance parent, String branchType, String branchName)
    {
        super(parent, branchType, branchName);
    }

    public BranchTimeout(ElementInstance parent, ScriptBranch scriptBranch, boolean parseXMLData)
    {
        super(parent, scriptBranch);
        if (parseXMLData)
        {
            fromScriptBranch();
        }
    }

    @Override
    public boolean getIsConditional()
    {
        return true;
    }

    /**
     * Unlike setName, this does not call toScriptBranch, so the component's XML changes only on
     * the next toScriptBranch call.
     */
    public void setTimeout(int timeout)
    {
        m_timeout = timeout;
    }

    public int getTimeout()
    {
        return m_timeout;
    }

    @Override
    protected void fromDataNodeInternal(DataNode captureNode)
    {
        m_timeout = captureNode.getInt("Timeout");
    }

    @Override
    protected DataNode toDataNode(DataNode captureNode)
    {
        captureNode.setName(XML_TYPE);
        captureNode.putInt("Timeout", m_timeout);
        return captureNode;
    }
}
