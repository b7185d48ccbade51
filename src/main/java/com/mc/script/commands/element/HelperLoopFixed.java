/*
 * Holds the settings of a fixed-count loop element and moves them to and from a DataNode. The
 * iteration count is kept two ways, as an int and as a string. toDataNode(boolean) makes a new
 * "helper" node named after the class and passes it to toDataNode(DataNode, boolean), which writes
 * both keys. fromDataNode reads the same two keys back. The element has no children, branches or
 * variables, so those queries return fixed empty answers.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.script.commands.branch.BranchObject;

public class HelperLoopFixed extends ElementHelper
{
    public static String[] s_visibleFields = new String[]{};

    int m_iterationCount = 0;
    /**
     * The string form starts at "1" while the int starts at 0. Each setter changes only its own
     * field, so the two can disagree, and each is saved and loaded under its own key.
     */
    String m_iterationCountString = "1";

    public boolean supportsChildren() { return false; } 
    public boolean supportsReturn() { return false; } 

    // BEGIN: Get/Set methods

    public int getIterationCount() { return m_iterationCount; } 
    public void setIterationCount(int newValue) { m_iterationCount = newValue; }

    public String getIterationCountString() { return m_iterationCountString; }
    public void setIterationCountString(String newValue) { m_iterationCountString = newValue; }

    // END, Get/Set methods

    public boolean containsVariable(String variable)
    {
        return false;
    }

    public void renameVariable(String variable, String replace)
    {
    }

    public BranchObject[] getElementBranches()
    {
        // A new zero-length array on each call, not null, so callers can loop over the result
        // without a null check.
        BranchObject[] empty = new BranchObject[0];
        return empty;
    }

    // Convert from a data node - populate my member vars
    @Override
    public void fromDataNode(DataNode dataNode)
    {
        final boolean RECURSIVE = false;
        fromDataNode(dataNode, RECURSIVE);
    }

    @Override
    public void fromDataNode(DataNode dataNode, boolean recursive)
    {

        m_iterationCount = dataNode.getInt("IterationCount");
        m_iterationCountString = dataNode.getString("IterationCountString");
    }

    // Package up as a DataNode - Use new root
    @Override
    public DataNode toDataNode(boolean recursive)
    {
        DataNode dataNode = new DataNode("helper");
        dataNode.setName("HelperLoopFixed");
        return toDataNode(dataNode, recursive);
    }

    // Package up as a DataNode
    @Override
    public DataNode toDataNode(DataNode dataNode, boolean recursive)
    {
        dataNode.putInt("IterationCount", m_iterationCount);
        dataNode.putString("IterationCountString", m_iterationCountString);
        return dataNode;
    }

    // Return the list of visible fields
    @Override
    public String[] getVisisbleFields()
    {
        return s_visibleFields;
    }
} // End, Class
