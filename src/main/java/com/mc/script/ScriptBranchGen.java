/*
 * Wraps a ScriptBranch as an IBranchLink that reports itself conditional and has no root child.
 * toDataNode parses the branch's XML and labels it with category "branch" and the branch type as
 * its name; any failure is logged and null is returned.
 */
package com.mc.script;

import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.obmodel.ScriptBranch;
import com.mc.test.script.ScriptBranchComponent;

public class ScriptBranchGen
    implements IBranchLink {
    protected ScriptBranch m_scriptBranch;

    public ScriptBranchGen(ScriptBranch scriptBranch) {
        m_scriptBranch = scriptBranch;
    }

    public boolean getIsConditional() {
        return true;
    }

    public IElementLink getRootChild() {
    	return null;
    }

    public ScriptBranchComponent getScriptBranch() {
        // Each call builds a new ScriptBranchComponent around the same wrapped branch.
        return new ScriptBranchComponent(m_scriptBranch);
    }

    public DataNode toDataNode() {
		DataNode returnNode = null;
        try {
            String xmlData = m_scriptBranch.getXmlData();
            returnNode = DataNode.fromXML(xmlData);
			returnNode.setCategory("branch");
			returnNode.setName(m_scriptBranch.getType());
        } catch (Exception ex) {
            Log.error("ScriptBranchGen, Error: " + ex);
            ex.printStackTrace();
        }
        return returnNode;
    }
}
