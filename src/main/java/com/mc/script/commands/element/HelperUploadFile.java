/*
 * Stores the settings of a file upload element: a file location, an application type, and two
 * signing flags. fromDataNode and toDataNode copy these four values under matching keys.
 * toDataNode(boolean) first builds a new "helper" node named after the class. The element has no
 * children, branches or variables, so those queries return fixed empty answers.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.script.commands.branch.BranchObject;

public class HelperUploadFile extends ElementHelper
{
    public static String[] s_visibleFields = new String[]{};

    /**
     * Starts as null, while m_applicationType starts empty. Until it is set or loaded, toDataNode
     * passes null to putString for "FileLocation".
     */
    String m_fileLocation = null;
    String m_applicationType = "";
    /**
     * The two signing flags are independent booleans; nothing here stops both from being true.
     */
    boolean m_signApp = false;
    boolean m_signEnableApp = false;

    public boolean supportsChildren() { return false; } 
    public boolean supportsReturn() { return false; } 

    // BEGIN: Get/Set methods

    public String getFileLocation() { return m_fileLocation; }
    public void setFileLocation(String newValue) { m_fileLocation = newValue; }

    public String getApplicationType() { return m_applicationType; }
    public void setApplicationType(String newValue) { m_applicationType = newValue; }

    /**
     * The accessor names continue with a lowercase "sign". The saved keys "signApplication" and
     * "signAndEnableApplication" follow these names, not the fields m_signApp and m_signEnableApp.
     */
    public boolean getsignApplication() { return m_signApp; }
    public void setsignApplication(boolean newValue) { m_signApp = newValue; }

    public boolean getsignAndEnableApplication() { return m_signEnableApp; }
    public void setsignAndEnableApplication(boolean newValue) { m_signEnableApp = newValue; }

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
        // A new empty array each call rather than null.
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
        m_fileLocation = dataNode.getString("FileLocation");
        m_applicationType = dataNode.getString("ApplicationType");
        // The key strings here must match those in toDataNode exactly, including the lowercase
        // "sign" at the start.
        m_signApp = dataNode.getBool("signApplication");
        m_signEnableApp = dataNode.getBool("signAndEnableApplication");
    }

    // Package up as a DataNode - Use new root
    @Override
    public DataNode toDataNode(boolean recursive)
    {
        // Builds a standalone root named after the class; the two-argument form then writes the
        // four keys into it.
        DataNode dataNode = new DataNode("helper");
        dataNode.setName("HelperUploadFile");
        return toDataNode(dataNode, recursive);
    }

    // Package up as a DataNode
    @Override
    public DataNode toDataNode(DataNode dataNode, boolean recursive)
    {
        dataNode.putString("FileLocation", m_fileLocation);
        dataNode.putString("ApplicationType", m_applicationType);
        dataNode.putBool("signApplication", m_signApp);
        dataNode.putBool("signAndEnableApplication", m_signEnableApp);
        return dataNode;
    }

    // Return the list of visible fields
    @Override
    public String[] getVisisbleFields()
    {
        return s_visibleFields;
    }
} // End, Class
