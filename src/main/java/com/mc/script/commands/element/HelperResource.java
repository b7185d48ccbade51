/*
 * Stores a resource setting as an enabled flag, a type string, a bundle name and a bundle id, and
 * copies the four values to and from a DataNode. toDataNode(boolean) builds a new "helper" node
 * named after the class and fills it through toDataNode(DataNode, boolean). fromDataNode reads the
 * same keys back, so the key strings in the two methods must stay paired. The element has no
 * children, branches or variables.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.script.commands.branch.BranchObject;

public class HelperResource extends ElementHelper
{
    public static String[] s_visibleFields = new String[]{};

    boolean m_isResourceEnabled = false;
    String m_resourceType = "";
    String m_resourceBundleName = "";
    /**
     * Starts at -1, unlike the other fields, which start false or empty. A check for an id that
     * was never set would compare with -1, not 0.
     */
    int m_resourceBundleId = -1;

    public boolean supportsChildren() { return false; } 
    public boolean supportsReturn() { return false; } 

    // BEGIN: Get/Set methods

    public boolean getIsResourceEnabled() { return m_isResourceEnabled; } 
    public void setIsResourceEnabled(boolean newValue) { m_isResourceEnabled = newValue; } 

    public String getResourceType() { return m_resourceType; } 
    public void setResourceType(String newValue) { m_resourceType = newValue; } 

    public String getResourceBundleName() { return m_resourceBundleName; } 
    public void setResourceBundleName(String newValue) { m_resourceBundleName = newValue; } 

    public int getResourceBundleId() { return m_resourceBundleId; } 
    public void setResourceBundleId(int newValue) { m_resourceBundleId = newValue; }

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
        // A new zero-length array each call, not null, so callers can iterate the result directly.
        BranchObject[] empty = new BranchObject[0];
        return empty;
    }

    // Convert from a data node - populate my member vars
    @Override
    public void fromDataNode(DataNode dataNode)
    {
        final boolean RECURSIVE = false;
        // The one-argument load always delegates with recursion off, so both overloads share one
        // list of keys.
        fromDataNode(dataNode, RECURSIVE);
    }

    @Override
    public void fromDataNode(DataNode dataNode, boolean recursive)
    {
        // Reads all four keys and replaces the defaults, including the -1 bundle id. The key
        // strings must change together with those in toDataNode.
        m_isResourceEnabled = dataNode.getBool("IsResourceEnabled");
        m_resourceType = dataNode.getString("ResourceType");
        m_resourceBundleName = dataNode.getString("ResourceBundleName");
        m_resourceBundleId = dataNode.getInt("ResourceBundleId");
    }

    // Package up as a DataNode - Use new root
    @Override
    public DataNode toDataNode(boolean recursive)
    {
        // A fresh root for a standalone node. Callers that already hold a node use the
        // two-argument form, which writes only the fields.
        DataNode dataNode = new DataNode("helper");
        dataNode.setName("HelperResource");
        return toDataNode(dataNode, recursive);
    }

    // Package up as a DataNode
    @Override
    public DataNode toDataNode(DataNode dataNode, boolean recursive)
    {
        dataNode.putBool("IsResourceEnabled", m_isResourceEnabled);
        dataNode.putString("ResourceType", m_resourceType);
        dataNode.putString("ResourceBundleName", m_resourceBundleName);
        dataNode.putInt("ResourceBundleId", m_resourceBundleId);
        return dataNode;
    }

    // Return the list of visible fields
    @Override
    public String[] getVisisbleFields()
    {
        return s_visibleFields;
    }
} // End, Class
