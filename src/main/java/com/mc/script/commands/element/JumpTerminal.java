/*
 * Models a script element with no branches that stores a jump type, an element ID, a checkpoint
 * flag and a comment. fromDataNode and toDataNode read and write these under matching keys,
 * alongside the common ID, description and X/Y values. Unlike the other two element kinds here, it
 * reports that it supports return.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class JumpTerminal extends ElementInstance {
	
	static public String[] s_visibleFields =  {	"JumpType", 
	                                         	"ElementID", 
	                                         	"CheckPoint", 
	                                         	"Comment" };

	//Element Members;
	int m_jumpType = 0;
	int m_elementID = 0;
	boolean m_isCheckPoint = false;
	String m_comment = "";
	
	public JumpTerminal(ScriptElement scriptElement, boolean parseXMLData) {
		super(scriptElement);
		if (parseXMLData)
			fromScriptElement();
	}
	
	@Override
	public boolean supportsChildren() {
		return false;
	}
	
	@Override
	public boolean supportsReturn() {
		return true;
	}
	
	//Basic getters/setters
	public int getJumpType() 					{return m_jumpType;}
	public void setJumpType(int newValue) 		{m_jumpType = newValue;}
	public int getElementID() 					{return m_elementID;}
	public void setElementID(int newValue) 		{m_elementID = newValue;}
	/**
	 * Masked to false whenever snapshots are disabled; the stored flag is kept and is still
	 * serialized as it is.
	 */
	public boolean getCheckPoint() 				{return !isSnapshotDisabled()?m_isCheckPoint:false;}
	public void setCheckPoint(boolean newValue) {m_isCheckPoint = newValue;}
	public String getComment() 					{return m_comment;}
	public void setComment(String newValue) 	{m_comment = newValue;}

	//Variable renaming
	public boolean containsVariable(String variable) {return false;} 
	/**
	 * No variables are tracked, so renames leave the element unchanged.
	 */
	public void renameVariable(String variable, String replace) {}

	//Branch stuff
	public BranchObject[] getElementBranches() {
		// Always empty, because this element holds no branches to hand out.
		return new BranchObject[0];
	}
	
	//I/O
	@Override
	public void fromDataNode(DataNode dataNode) {
		// Delegates with recursive set to false, which changes nothing here since there is nothing
		// nested to load.
		fromDataNode(dataNode, false);
	}

	@Override
	public void fromDataNode(DataNode dataNode, boolean recursive) {
		// Jump type and element ID are stored exactly as read, with no range check or lookup of
		// the ID.
		m_id = dataNode.getInt("ID");
		m_desc = dataNode.get("desc");
		m_xPos = dataNode.getInt("X");
		m_yPos = dataNode.getInt("Y");

		//Attributes
		m_jumpType = dataNode.getInt("JumpType");
		m_elementID = dataNode.getInt("ElementID");
		m_isCheckPoint = dataNode.getBool("CheckPoint");
		m_comment = dataNode.getString("Comment");
	}

	@Override
	public DataNode toDataNode(boolean recursive) {
		DataNode dataNode = new DataNode("command");
		dataNode.setName("JumpTerminal");
		return toDataNode(dataNode, recursive);
	}
	
	/**
	 * The recursive flag is unused because nothing nested is written.
	 */
	public DataNode toDataNode(DataNode dataNode, boolean recursive) {
		dataNode.putInt("ID", m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X", m_xPos);
		dataNode.putInt("Y", m_yPos);
		
		//Attributes
		dataNode.putInt("JumpType", m_jumpType);
		dataNode.putInt("ElementID", m_elementID);
		dataNode.putBool("CheckPoint", m_isCheckPoint);
		dataNode.putString("Comment", m_comment);
		return dataNode;
	}
	
	@Override
	public String[] getVisisbleFields() {
		return s_visibleFields;
	}
}
