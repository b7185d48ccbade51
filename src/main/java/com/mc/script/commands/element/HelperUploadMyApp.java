/*
 * Stores the settings of an application upload element as three strings: name, type and version.
 * The strings are copied to and from a DataNode under matching keys. toDataNode(boolean) builds a
 * new "helper" node named after the class and fills it through toDataNode(DataNode, boolean), and
 * fromDataNode reads the same keys back. The element has no children, branches or variables.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.script.commands.branch.BranchObject;

public class HelperUploadMyApp extends ElementHelper
{
    public static String[] s_visibleFields = new String[]{};

    /**
     * Starts as null, while the type and version start empty. Until the name is set or loaded,
     * toDataNode passes null to putString for "ApplicationName".
     */
    String m_applicationName = null;
    String m_applicationType = "";
    String m_applicationVersion = "";

    public boolean supportsChildren() { return false; } 
    public boolean supportsReturn() { return false; } 

    // BEGIN: Get/Set methods

    public String getApplicationName() { return m_applicationName; }
    public void setApplicationName(String newValue) { m_applicationName = newValue; }

    public String getApplicationType() { return m_applicationType; }
    public void setApplicationType(String newValue) { m_applicationType = newValue; }

    public String getApplicationVersion() { return m_applicationVersion; }
    public void setApplicationVersion(String newValue) { m_applicationVersion = newValue; }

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
        // A new zero-length array each call, never null, so callers can loop over it directly.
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
        // Reads all three keys and replaces the defaults. The key strings must change together
        // with those in toDataNode.
        m_applicationName = dataNode.getString("ApplicationName");
        m_applicationType = dataNode.getString("ApplicationType");
        m_applicationVersion = dataNode.getString("ApplicationVersion");
    }

    // Package up as a DataNode - Use new root
    @Override
    public DataNode toDataNode(boolean recursive)
    {
        // A fresh root named after the class, so the caller gets a standalone node.
        DataNode dataNode = new DataNode("helper");
        dataNode.setName("HelperUploadMyApp");
        return toDataNode(dataNode, recursive);
    }

    // Package up as a DataNode
    @Override
    public DataNode toDataNode(DataNode dataNode, boolean recursive)
    {
        dataNode.putString("ApplicationName", m_applicationName);
        dataNode.putString("ApplicationType", m_applicationType);
        dataNode.putString("ApplicationVersion", m_applicationVersion);
        return dataNode;
    }

    // Return the list of visible fields
    @Override
    public String[] getVisisbleFields()
    {
        return s_visibleFields;
    }
} // End, Class
