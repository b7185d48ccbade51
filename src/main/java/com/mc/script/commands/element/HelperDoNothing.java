/*
 * HelperDoNothing is an empty helper. It has no state, ignores any node it is loaded from, and
 * saves itself as a bare helper node named HelperDoNothing, so a save and load has nothing to
 * restore.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.script.commands.branch.BranchObject;

public class HelperDoNothing extends ElementHelper
{
    public static String s_visibleFields[] = {};


    public boolean supportsChildren()
    {   return false;   }
    public boolean supportsReturn()
    {   return false;   }

    /**
     * Holds no strings, so no variable can be found or renamed here.
     */
    public boolean containsVariable(String variable)
    {
        return false;
    }
    public void renameVariable(String variable, String replace)
    {
    }
    public BranchObject getElementBranches()[]
    {
        return new BranchObject[0];
    }

    public void fromDataNode(DataNode dataNode)
    {
        fromDataNode(dataNode, false);
    }
	/**
	 * Does nothing, because there is no field to fill.
	 */
	public void fromDataNode(DataNode dataNode, boolean recursive)
    {
    }

    public DataNode toDataNode(boolean recursive)
    {
        DataNode dataNode = new DataNode("helper");
        dataNode.setName("HelperDoNothing");
        return toDataNode(dataNode, recursive);
    }
    /**
     * Adds no keys and returns the node as it was passed in.
     */
    public DataNode toDataNode(DataNode dataNode, boolean recursive)
    {
        return dataNode;
    }
    public String[] getVisisbleFields()
    {
        return s_visibleFields;
    }
}
