/*
 * Stores a touch element as a location X/Y, a hold time, and a separate last-found X/Y, and copies
 * these five ints to and from a DataNode under matching keys. toDataNode(boolean) creates a
 * "helper" node named after the class and fills it through toDataNode(DataNode, boolean).
 * fromDataNode reads the same keys back. The element has no children, branches or variables, so
 * those queries return fixed empty answers.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.script.commands.branch.BranchObject;

public class HelperRegularTouch extends ElementHelper
{
    /**
     * "HoldTime" matches the getHoldTime/setHoldTime pair and the saved key, not the field
     * m_duration that holds the value.
     */
    public static String[] s_visibleFields = new String[]{"HoldTime"};

    int m_locationX = 0;
    int m_locationY = 0;
    /**
     * Saved and loaded under "HoldTime"; it is 200 until it is set or loaded.
     */
    int m_duration = 200;

    /**
     * Kept apart from the location: each pair has its own setters and keys, and loading or setting
     * one pair leaves the other as it was.
     */
    int m_lastFoundX = 0;
    int m_lastFoundY = 0;

    public boolean supportsChildren() { return false; } 
    public boolean supportsReturn() { return false; } 

    // BEGIN: Get/Set methods

    public int getLocationX() { return m_locationX; } 
    public void setLocationX(int newValue) { m_locationX = newValue; }

    public int getLocationY() { return m_locationY; } 
    public void setLocationY(int newValue) { m_locationY = newValue; }

    public int getHoldTime() { return m_duration; } 
    public void setHoldTime(int newValue) { m_duration = newValue; }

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
        m_locationX = dataNode.getInt("LocationX");
        m_locationY = dataNode.getInt("LocationY");
        // The "HoldTime" key fills m_duration, so the saved name and the field name differ.
        m_duration = dataNode.getInt("HoldTime");

        m_lastFoundX = dataNode.getInt("LastFoundX");
        m_lastFoundY = dataNode.getInt("LastFoundY");
    }

    // Package up as a DataNode - Use new root
    @Override
    public DataNode toDataNode(boolean recursive)
    {
        // Makes a new root and names it after the class; the two-argument form then writes only
        // the fields.
        DataNode dataNode = new DataNode("helper");
        dataNode.setName("HelperRegularTouch");
        return toDataNode(dataNode, recursive);
    }

    // Package up as a DataNode
    @Override
    public DataNode toDataNode(DataNode dataNode, boolean recursive)
    {
        dataNode.putInt("LocationX", m_locationX);
        dataNode.putInt("LocationY", m_locationY);
        dataNode.putInt("HoldTime", m_duration);

        dataNode.putInt("LastFoundX", m_lastFoundX);
        dataNode.putInt("LastFoundY", m_lastFoundY);
        return dataNode;
    }

    // Return the list of visible fields
    @Override
    public String[] getVisisbleFields()
    {
        // Returns the shared static array itself, so a caller that changed its contents would
        // change it for every instance.
        return s_visibleFields;
    }
} // End, Class
