/*
 * Holds one named script parameter: its name, its value as a string, and three flags for boolean,
 * numeric and text. It reports and renames variables by handing the value string to VariableUtil,
 * and the name is not searched. fromDataNode and toDataNode copy the five fields under matching
 * keys. toDataNode(boolean) creates a "helper" root named after the class before filling it.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.script.commands.branch.BranchObject;

public class HelperScriptParam extends ElementHelper
{
    public static String[] s_visibleFields = new String[]{};

    String m_variableName = "";
    String m_variableValue = "";
    /**
     * The three type flags are separate booleans. Nothing here keeps them exclusive, so any mix,
     * including all false, can be set and saved.
     */
    boolean m_isBoolean = false;
    boolean m_isNumeric = false;
    boolean m_isText = false;

    public boolean supportsChildren() { return false; } 
    public boolean supportsReturn() { return false; } 

    // BEGIN: Get/Set methods
    public String getName() { return m_variableName; } 
    public void setName(String newValue) { m_variableName = newValue; } 

    public String getValue() { return m_variableValue; } 
    public void setValue(String newValue) { m_variableValue = newValue; } 

    public boolean getIsBoolean() { return m_isBoolean; }
    public void setIsBoolean(boolean newValue) { m_isBoolean = newValue; }

    public boolean getIsNumeric() { return m_isNumeric; }
    public void setIsNumeric(boolean newValue) { m_isNumeric = newValue; }

    public boolean getIsText() { return m_isText; }
    public void setIsText(boolean newValue) { m_isText = newValue; }
    // END, Get/Set methods

    public boolean containsVariable(String variable)
    {
        // Builds a VariableUtil over the value only, so a variable that appears only in the
        // parameter's name is not reported.
        VariableUtil varUtil = new VariableUtil(m_variableValue);
        if (varUtil.contains(variable))
        {
            return true;
        }
        return false;
    }

    public void renameVariable(String variable, String replace)
    {
        // Replaces m_variableValue with the string that rename returns, building a new
        // VariableUtil from the current value first. The name field is left unchanged.
        VariableUtil varUtil = new VariableUtil(m_variableValue);
        m_variableValue = varUtil.rename(variable, replace);
    }

    public BranchObject[] getElementBranches()
    {
        // A new empty array each call rather than null; the parameter has no branches.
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
        // The "Name" and "Value" keys fill m_variableName and m_variableValue, following
        // getName/getValue rather than the field names.
        m_variableName = dataNode.getString("Name");
        m_variableValue = dataNode.getString("Value");
        m_isBoolean = dataNode.getBool("IsBoolean");
        m_isNumeric = dataNode.getBool("IsNumeric");
        m_isText = dataNode.getBool("IsText");
    }

    // Package up as a DataNode - Use new root
    @Override
    public DataNode toDataNode(boolean recursive)
    {
        // Makes a standalone root named after the class; the two-argument form writes the five
        // keys into it.
        DataNode dataNode = new DataNode("helper");
        dataNode.setName("HelperScriptParam");
        return toDataNode(dataNode, recursive);
    }

    // Package up as a DataNode
    @Override
    public DataNode toDataNode(DataNode dataNode, boolean recursive)
    {
        // The keys must stay the same as those read in fromDataNode for a saved parameter to load
        // back unchanged.
        dataNode.putString("Name", m_variableName);
        dataNode.putString("Value", m_variableValue);
        dataNode.putBool("IsBoolean", m_isBoolean);
        dataNode.putBool("IsNumeric", m_isNumeric);
        dataNode.putBool("IsText", m_isText);
        return dataNode;
    }

    // Return the list of visible fields
    @Override
    public String[] getVisisbleFields()
    {
        return s_visibleFields;
    }
} // End, Class
