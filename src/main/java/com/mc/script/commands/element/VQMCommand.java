/*
 * Holds the settings of a VQM measurement control element as plain fields and moves them to and
 * from a DataNode. The constructor can fill the fields at once through the inherited
 * fromScriptElement. After that, values change through the setters or fromDataNode and are written
 * back by toDataNode, which uses the same keys the loader reads. The element has no children, no
 * return, no branches and no variable references.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

/**
 *  VQM Measurement Control Element command class
 */
public class VQMCommand extends ElementInstance {

    /**
     * Each entry matches a DataNode key used by fromDataNode and toDataNode, while the common keys
     * ID, desc, X and Y are left out. The array is public and mutable, and getVisisbleFields hands
     * out this same instance.
     */
    public static String[] s_visibleFields = {
    	"KpiGroupName", "KpiGroupID", "Action", "FrameRate", 
    	"AudioFlag", "SaveVideo", "File", "Filename", 
    	"SecondsToStore", "CheckPoint", "Comment"};

    // members
    String  m_kpiGroupName = "";
    int     m_kpiGroupID = 0;
    /**
     * Starts at 1 while every other numeric setting starts at 0; fromDataNode replaces it with
     * whatever the node holds.
     */
    int     m_action = 1;
    int     m_frameRate = 0;
    boolean m_isaudio = false;
    boolean m_savevideo = false;
    String  m_fileoutput = "";
    String  m_filename = "";
    int     m_secondsToStore = 0;
    boolean m_isCheckPoint       = false;
    String  m_comment       = "";   

    /**
     * Constructor
     */
    public VQMCommand (ScriptElement scriptElement, boolean parseXMLData) {
        super(scriptElement);

        // With false, the fields keep their declared defaults until a setter or fromDataNode
        // changes them.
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

    public String getKpiGroupName() {
        return m_kpiGroupName;
    }

    public void setKpiGroupName(String newValue) {
        m_kpiGroupName = newValue;
    }

    public int getKpiGroupID() {
        return m_kpiGroupID;
    }

    public void setKpiGroupID(int newValue) {
        m_kpiGroupID = newValue;
    }

    public int getAction() {
        return m_action;
    }

    public void setAction(int newValue) {
        m_action = newValue;
    }

    public int getFrameRate() {
        return m_frameRate;
    }

    public void setFrameRate(int newValue) {
        m_frameRate = newValue;
    }

    public boolean getAudioFlag() {
        return m_isaudio;
    }

    public void setAudioFlag(boolean newValue) {
        m_isaudio = newValue;
    }

    public boolean getSaveVideo() {
        return m_savevideo;
    }

    public void setSaveVideo(boolean newValue) {
        m_savevideo = newValue;
    }

    public String getFile() {
        return m_fileoutput;
    }

    public void setFile(String newValue) {
        m_fileoutput = newValue;
    }

    public String getFilename() {
        return m_filename;
    }

    public void setFilename(String newValue) {
        m_filename = newValue;
    }
    
    public int getSecondsToStore() {
        return m_secondsToStore;
    }

    public void setSecondsToStore(int newValue) {
        m_secondsToStore = newValue;
    }
    
    public boolean getCheckPoint() {
        // The stored flag is reported only while the inherited snapshot setting is not disabled.
        // toDataNode still saves the raw m_isCheckPoint, so disabling snapshots does not erase the
        // saved choice.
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
    
    /**
     * No field of this element is searched for variables, so this always answers false and
     * renameVariable changes nothing.
     */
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
        // Passes recursive as false, which the two-argument form does not read anyway, since the
        // element has no children.
        fromDataNode(dataNode, false);
    }


    /**
     * Setup this action based on settings in a DataNode object
     */
    public void fromDataNode(DataNode dataNode, boolean recursive){
        // Every field is overwritten, including the inherited ID, description and position, so a
        // key the node lacks yields whatever its getter returns for it, not the field's previous
        // value.
        m_id         = dataNode.getInt("ID");
        m_desc       = dataNode.get("desc");
        m_xPos         = dataNode.getInt("X");
        m_yPos         = dataNode.getInt("Y");
        m_kpiGroupName = dataNode.getString("KpiGroupName");
        m_kpiGroupID = dataNode.getInt("KpiGroupID");
        m_action = dataNode.getInt("Action");
        m_frameRate = dataNode.getInt("FrameRate");
        m_isaudio = dataNode.getBool("AudioFlag");		
        m_savevideo = dataNode.getBool("SaveVideo");	
        m_fileoutput = dataNode.getString("File");				
        m_filename = dataNode.getString("Filename");	
        m_secondsToStore = dataNode.getInt("SecondsToStore");
        m_isCheckPoint  = dataNode.getBool("CheckPoint");
        m_comment  = dataNode.getString("Comment");
    }

    public DataNode toDataNode(boolean recursive) {
        // The tag command and the name VQMCommand are set only here, so a caller passing its own
        // node to the two-argument form must set them itself.
        DataNode dataNode = new DataNode("command");
        dataNode.setName("VQMCommand");
        return toDataNode(dataNode, recursive);
    }

    /**
     * Return a DataNode that can be used to save this object
     * @param dataNode - pre initialized DataNode object to work with
     */
    public DataNode toDataNode(DataNode dataNode, boolean recursive){
        // Keys are written in the same order fromDataNode reads them, so a save followed by a load
        // restores each field.
        dataNode.putInt("ID", m_id);
        dataNode.put("desc", m_desc);
        dataNode.putInt("X", m_xPos);
        dataNode.putInt("Y", m_yPos);
        dataNode.putString("KpiGroupName",m_kpiGroupName);
        dataNode.putInt("KpiGroupID", m_kpiGroupID);
        dataNode.putInt("Action", m_action);
        dataNode.putInt("FrameRate", m_frameRate);
        dataNode.putBool("AudioFlag", m_isaudio);
        dataNode.putBool("SaveVideo", m_savevideo);
        dataNode.putString("File", m_fileoutput);		
        dataNode.putString("Filename", m_filename);
        dataNode.putInt("SecondsToStore", m_secondsToStore);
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
