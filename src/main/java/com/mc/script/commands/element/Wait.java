/*
 * Stores a wait script element made of an integer timeout, a checkpoint flag and a comment, and
 * copies them to and from a DataNode under Timeout, CheckPoint and Comment beside the inherited
 * ID, desc, X and Y. It has no children, branches or variables.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class Wait extends ElementInstance {

    /**
     * Only Comment is listed, although Timeout and CheckPoint are also loaded and saved by the
     * DataNode methods.
     */
    public static String[] s_visibleFields = {"Comment"};

    // members
    int m_timeout     = 30;
    /**
     * Starts false; fromDataNode and toDataNode carry it under the key CheckPoint.
     */
    boolean m_isCheckPoint       = false;
    String m_comment       = "";

    /**
     * Constructor
     */
    public Wait(ScriptElement scriptElement, boolean parseXMLData) {
        super(scriptElement);

        if (parseXMLData) {
            fromScriptElement();
        }
    }

    public boolean supportsChildren() {
        return false;
    }

    public boolean supportsReturn() {
        return false;
    }

    public int getTimeout() {
        return m_timeout;
    }

    public void setTimeout(int newValue) {
        m_timeout = newValue;
    }


    public boolean getCheckPoint() {
        // True only when the flag is set and the inherited snapshot setting is not disabled;
        // toDataNode saves the flag unfiltered.
        return !isSnapshotDisabled() && m_isCheckPoint;
    }

    public void setCheckPoint(boolean newValue) {
        m_isCheckPoint = newValue;
    }

    public String getComment() {
        return m_comment;
    }

    public void setComment(String newValue) {
        m_comment = newValue;
    }

    public boolean containsVariable(String variable){
        return false;
    }

    public void renameVariable(String variable, String replace){
        // nothing to rename

    }

    public BranchObject[] getElementBranches(){
        return new BranchObject[0];
    }

    /**
     * Setup this action based on settings in a DataNode object
     */
    public void fromDataNode(DataNode dataNode){
        fromDataNode(dataNode, false);
    }


    /**
     * Setup this action based on settings in a DataNode object
     */
    public void fromDataNode(DataNode dataNode, boolean recursive){
        // Every field, inherited ones included, is replaced from the node, and Timeout is read as
        // an int to match putInt in toDataNode; recursive is ignored because there are no
        // children.
        m_id       = dataNode.getInt("ID");
        m_desc     = dataNode.get("desc");
        m_xPos     = dataNode.getInt("X");
        m_yPos     = dataNode.getInt("Y");
        m_timeout  = dataNode.getInt("Timeout");
        m_isCheckPoint  = dataNode.getBool("CheckPoint");
        m_comment  = dataNode.getString("Comment");

    }

    public DataNode toDataNode(boolean recursive) {
        DataNode dataNode = new DataNode("command");
        // The tag command and name Wait mark the node; the two-argument overload only adds values.
        dataNode.setName("Wait");
        return toDataNode(dataNode, recursive);
    }


    /**
     * Return a DataNode that can be used to save this object
     * @param dataNode - pre initialized DataNode object to work with
     */
    public DataNode toDataNode(DataNode dataNode, boolean recursive){
        dataNode.putInt("ID", m_id);
        dataNode.put("desc", m_desc);
        dataNode.putInt("X", m_xPos);
        dataNode.putInt("Y", m_yPos);
        dataNode.putInt("Timeout", m_timeout);
        dataNode.putBool("CheckPoint", m_isCheckPoint);
        dataNode.putString("Comment", m_comment);

        return dataNode;
    }



    /**
     * Return visible fields
     */
    public String[] getVisisbleFields(){
        return s_visibleFields;
    }
}
