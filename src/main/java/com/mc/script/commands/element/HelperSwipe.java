/*
 * Stores a swipe element as start and end X/Y, a duration, and a separate last-found X/Y, and
 * copies these seven ints to and from a DataNode. toDataNode(boolean) builds a new "helper" node
 * named after the class and fills it through toDataNode(DataNode, boolean). fromDataNode reads the
 * same keys back, so the key strings in the two methods must stay paired. The element has no
 * children, branches or variables.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.script.commands.branch.BranchObject;

public class HelperSwipe extends ElementHelper
{
    /**
     * "Duration" matches the getDuration/setDuration pair and the saved key for m_duration.
     */
    public static String[] s_visibleFields = new String[]{"Duration"};

    int m_startX = 0;
    int m_startY = 0;
    int m_endX = 0;
    int m_endY = 0;
    /**
     * 200 until it is set or loaded. Loading replaces it with the stored "Duration" value.
     */
    int m_duration = 200;

    /**
     * Separate from the start and end points. Setting or loading one group leaves the other as it
     * was, and both are saved.
     */
    int m_lastFoundX = 0;
    int m_lastFoundY = 0;

    public boolean supportsChildren() { return false; } 
    public boolean supportsReturn() { return false; } 

    // BEGIN: Get/Set methods

    public int getStartX() { return m_startX; } 
    public void setStartX(int newValue) { m_startX = newValue; }

    public int getStartY() { return m_startY; } 
    public void setStartY(int newValue) { m_startY = newValue; }

    public int getEndX() { return m_endX; } 
    public void setEndX(int newValue) { m_endX = newValue; }

    public int getEndY() { return m_endY; } 
    public void setEndY(int newValue) { m_endY = newValue; }

    public int getDuration() { return m_duration; } 
    public void setDuration(int newValue) { m_duration = newValue; }

    public int getLastFoundX() { return m_lastFoundX; } 
    public void setLastFoundX(int newValue) { m_lastFoundX = newValue; }

    public int getLastFoundY() { return m_lastFoundY; } 
    public void setLastFoundY(int newValue) { m_lastFoundY = newValue; }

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
        // Returns a new zero-length array each call, never null.
        BranchObject[] empty = new BranchObject[0];
        return empty;
    }

    // Convert from a data node - populate my member vars
    @Override
    public void fromDataNode(DataNode dataNode)
    {
        final boolean RECURSIVE = false;
        // The one-argument load delegates with recursion off, so both overloads read one list of
        // keys.
        fromDataNode(dataNode, RECURSIVE);
    }

    @Override
    public void fromDataNode(DataNode dataNode, boolean recursive)
    {
        // Assigns all seven fields from the node, so no default survives a load.
        m_startX = dataNode.getInt("StartX");
        m_startY = dataNode.getInt("StartY");
        m_endX = dataNode.getInt("EndX");
        m_endY = dataNode.getInt("EndY");
        m_duration = dataNode.getInt("Duration");

        m_lastFoundX = dataNode.getInt("LastFoundX");
        m_lastFoundY = dataNode.getInt("LastFoundY");
    }

    // Package up as a DataNode - Use new root
    @Override
    public DataNode toDataNode(boolean recursive)
    {
        // A fresh root named after the class, so the caller gets a standalone node.
        DataNode dataNode = new DataNode("helper");
        dataNode.setName("HelperSwipe");
        return toDataNode(dataNode, recursive);
    }

    // Package up as a DataNode
    @Override
    public DataNode toDataNode(DataNode dataNode, boolean recursive)
    {
        dataNode.putInt("StartX", m_startX);
        dataNode.putInt("StartY", m_startY);
        dataNode.putInt("EndX", m_endX);
        dataNode.putInt("EndY", m_endY);
        dataNode.putInt("Duration", m_duration);

        dataNode.putInt("LastFoundX", m_lastFoundX);
        dataNode.putInt("LastFoundY", m_lastFoundY);
        return dataNode;
    }

    // Return the list of visible fields
    @Override
    public String[] getVisisbleFields()
    {
        // Returns the shared static array itself, not a copy.
        return s_visibleFields;
    }
} // End, Class
