/*
 * A stateless helper with no fields. Reading ignores the node, and writing yields an empty node
 * tagged helper and named HelperWaitWeb.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.script.commands.branch.BranchObject;

public class HelperWaitWeb extends ElementHelper
{

    public static String[] s_visibleFields = new String[]{
    };

    public HelperWaitWeb() {
    }


    public boolean supportsChildren() { return false; }
    public boolean supportsReturn() { return false; }


    public BranchObject[] getElementBranches() {
        return new BranchObject[0];
    }

    @Override
    public void fromDataNode(DataNode dataNode) {
        fromDataNode(dataNode, false);
    }

    @Override
    public void fromDataNode(DataNode dataNode, boolean recursive) {

    }

    @Override
    public DataNode toDataNode(boolean recursive) {
        DataNode dataNode = new DataNode("helper");
        dataNode.setName("HelperWaitWeb");
        return toDataNode(dataNode,recursive);
    }

    @Override
    public DataNode toDataNode(DataNode dataNode, boolean recursive) {
        // Returns the supplied node untouched, so writing into an existing node adds nothing to
        // it.
        return dataNode;
    }

    /**
     * With no stored text, there are no variables to find or rename.
     */
    public boolean containsVariable(String variable) {
        return false;
    }

    public void renameVariable(String variable, String replace) {

    }

    @Override
    public String[] getVisisbleFields() { return s_visibleFields ; }
}
