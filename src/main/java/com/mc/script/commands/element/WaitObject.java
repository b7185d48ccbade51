package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

/**
 * This class holds all settings for an element of type WaitObject
 */
public class WaitObject extends ElementInstance
{
    /** Visible fields */
    public static String[] s_visibleFields = {"Comment","CheckPoint"};

    /// Comment : Comment for this element
    String m_comment="";
    /// CheckPoint : Whether this element is a checkpoint
    boolean m_isCheckPoint=true;
    /// Helper Objects
    HelperWaitObject m_helperWaitObject = null;

    /** Constructor of WaitObject
     * @param scriptElement Parent script element
     * @param parseXMLData Whether to take data from file
     */
    public WaitObject(ScriptElement scriptElement,boolean parseXMLData)
    {
        super(scriptElement);
        /// Reads all required member data
        if (parseXMLData) {
            // Fields are read from the file only when requested; otherwise the defaults above
            // stand, so a new element has an empty comment and is a checkpoint.
            fromScriptElement();
        }
    }
    /** Does this element support children */
    public boolean supportsChildren() {return false;}
    /** Does this element support returning */
    public boolean supportsReturn() {return false;}
    /** Getter functions */
    /// Comment : Comment for this element
    public String getComment(){return m_comment;}
    public void setComment(String newValue){m_comment = newValue;}
    /// CheckPoint : Whether this element is a checkpoint
    public boolean getCheckPoint(){return (!isSnapshotDisabled() && m_isCheckPoint);}
    /**
     * Stores the raw flag. getCheckPoint still reports false while snapshots are disabled, and it
     * is this raw flag that toDataNode saves.
     */
    public void setCheckPoint(boolean newValue){m_isCheckPoint=newValue;}
    /// Helper Objects
    public HelperWaitObject getHelperWaitObject(){return m_helperWaitObject;}
    /**
     * Creates the helper on first use, so this never returns null, unlike getHelperWaitObject.
     */
    public HelperWaitObject getAlwaysHelperWaitObject()
    {
        if (m_helperWaitObject==null) {
            m_helperWaitObject = new HelperWaitObject();
        }
        return m_helperWaitObject;
    }
    public void setHelperWaitObject(HelperWaitObject helper)
    {
        m_helperWaitObject = helper;
    }
    /** Checks if a variable is in use */
    public boolean containsVariable(String variable)
    {
        // Variables are held only in the helper, so without one nothing is in use.
        if (m_helperWaitObject != null) {
            if (m_helperWaitObject.containsVariable(variable)) {
                return true;
            }
        }
        return false;
    }
    /** Renames a variable */
    public void renameVariable(String variable,String replace)
    {
        if (m_helperWaitObject != null) {
            m_helperWaitObject.renameVariable(variable,replace);
        }
    }
    /** This element has no branches of it's own */
    public BranchObject[] getElementBranches() {return new BranchObject[0];}
    /** Converts to/from DataNode */
    public void fromDataNode(DataNode dataNode) {fromDataNode(dataNode,false);}
    public void fromDataNode(DataNode dataNode,boolean recursive)
    {
        m_id = dataNode.getInt("ID");
        m_desc = dataNode.get("desc");
        m_xPos = dataNode.getInt("X");
        m_yPos = dataNode.getInt("Y");

        m_comment = dataNode.getString("Comment");
        m_isCheckPoint = dataNode.getBool("CheckPoint");

        // An existing helper instance is reused and loaded in place. If the node has no helper
        // child, the old helper is dropped so its settings do not survive the load.
        DataNode helpHelperWaitObject = dataNode.findChild("helper","HelperWaitObject");
        if (helpHelperWaitObject != null) {
            getAlwaysHelperWaitObject();
            m_helperWaitObject.fromDataNode(helpHelperWaitObject,recursive);
        } else {
            m_helperWaitObject = null;
        }
    }
    public DataNode toDataNode(boolean recursive)
    {
        DataNode dataNode = new DataNode("command");
        dataNode.setName("WaitObject");
        return toDataNode(dataNode,recursive);
    }
    public DataNode toDataNode(DataNode dataNode,boolean recursive)
    {
        dataNode.putInt("ID",m_id);
        dataNode.put("desc",m_desc);
        dataNode.putInt("X",m_xPos);
        dataNode.putInt("Y",m_yPos);

        dataNode.putString("Comment",m_comment);
        // Saves the raw flag rather than getCheckPoint, so disabling snapshots does not erase the
        // stored setting.
        dataNode.putBool("CheckPoint",m_isCheckPoint);

        // Written only when present, matching the read side, which leaves the helper null when no
        // child is found.
        if (m_helperWaitObject != null) {
            dataNode.addChild(m_helperWaitObject.toDataNode(recursive));
        }
        return dataNode;
    }

    /** Visible fields for parent class */
    public String[] getVisisbleFields(){return s_visibleFields;}
}
