/*
 * Models a script element that stores an application name, a checkpoint flag and a comment, with
 * no branches and no return support. The app name is serialized under AppName but is not in the
 * visible field list.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class LaunchApp extends ElementInstance {
	
	static public String[] s_visibleFields =  {	"CheckPoint", 
	                                         	"Comment" };

	//Element Members;
	String m_appName = "";
	/**
	 * Starts true here, unlike the other two elements, so a new LaunchApp is a checkpoint unless
	 * snapshots are disabled, the flag is cleared or a load overwrites it.
	 */
	boolean m_isCheckPoint = true;
	String m_comment = "";
	
	public LaunchApp(ScriptElement scriptElement, boolean parseXMLData) {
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
		return false;
	}
	
	//Basic getters/setters
	public String getAppName() 						{return m_appName;}
	public void setAppName(String newValue) 		{m_appName = newValue;}
	/**
	 * Reads false whenever snapshots are disabled, whatever value was stored.
	 */
	public boolean getCheckPoint() 					{return !isSnapshotDisabled()?m_isCheckPoint:false;}
	public void setCheckPoint(boolean newValue) 	{m_isCheckPoint = newValue;}
	public String getComment() 						{return m_comment;}
	public void setComment(String newValue) 		{m_comment = newValue;}

	//Variable renaming
	public boolean containsVariable(String variable) {return false;} 
	/**
	 * Variable renames have no effect, and the app name is not searched.
	 */
	public void renameVariable(String variable, String replace) {}

	//Branch stuff
	public BranchObject[] getElementBranches() {
		return new BranchObject[0];
	}
	
	//I/O
	@Override
	public void fromDataNode(DataNode dataNode) {
		fromDataNode(dataNode, false);
	}

	@Override
	public void fromDataNode(DataNode dataNode, boolean recursive) {
		// Reads back exactly the keys toDataNode writes, so a save followed by a load keeps the
		// app name even though it is not a visible field.
		m_id = dataNode.getInt("ID");
		m_desc = dataNode.get("desc");
		m_xPos = dataNode.getInt("X");
		m_yPos = dataNode.getInt("Y");

		//Attributes
		m_appName = dataNode.getString("AppName");
		m_isCheckPoint = dataNode.getBool("CheckPoint");
		m_comment = dataNode.getString("Comment");
	}

	@Override
	public DataNode toDataNode(boolean recursive) {
		DataNode dataNode = new DataNode("command");
		dataNode.setName("LaunchApp");
		return toDataNode(dataNode, recursive);
	}
	
	/**
	 * The recursive flag is unused because there are no child nodes to write.
	 */
	public DataNode toDataNode(DataNode dataNode, boolean recursive) {
		dataNode.putInt("ID", m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X", m_xPos);
		dataNode.putInt("Y", m_yPos);
		
		//Attributes
		dataNode.putString("AppName", m_appName);
		dataNode.putBool("CheckPoint", m_isCheckPoint);
		dataNode.putString("Comment", m_comment);
		return dataNode;
	}
	
	@Override
	public String[] getVisisbleFields() {
		return s_visibleFields;
	}
}
