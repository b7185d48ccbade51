/*
 * Models a browser-close script element with a clear-cache flag, a checkpoint flag and a comment.
 * It has no child branches, so it reports none. fromDataNode and toDataNode read and write the
 * same keys, and neither uses the recursive flag.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class BrowserClose extends ElementInstance {

	/**
	 * ClearCache is saved and loaded but not listed here, so only CheckPoint and Comment are among
	 * the editable names.
	 */
	public static String[] s_visibleFields = { 
			"CheckPoint",
			"Comment", };
	
	boolean m_clearCache = false;
	boolean m_isCheckPoint = false;
	String m_comment = ""; 

	public BrowserClose(ScriptElement scriptElement, boolean parseXMLData) {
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

	public boolean getClearCache() {
		return m_clearCache;
	}
	public void setClearCache(boolean newValue) {
		m_clearCache = newValue;
	}	
	
	public boolean getCheckPoint() {
		// False whenever snapshots are disabled globally, even if the stored flag is true; the raw
		// flag is what gets serialized.
		return (!ElementInstance.isSnapshotDisabled() && m_isCheckPoint);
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
	 * Search variable references within this element
	 * 
	 * @param variable
	 *            variable being searched
	 * @return true if variable found
	 */
	public boolean containsVariable(String variable) {
		// No field is searched, so this is false for any variable, and renameVariable below
		// changes nothing.
		return false;
	}

	/**
	 * Rename variables within this element
	 * 
	 * @param variable
	 *            variable being searched
	 * @param replace
	 *            variable to replace found instance with
	 */
	public void renameVariable(String variable, String replace) {
	}

	public BranchObject[] getElementBranches() {
		// Returns a new empty array on every call, since this element has no branches.
		return new BranchObject[0];
	}

	public void fromDataNode(DataNode dataNode) {
		fromDataNode(dataNode, false);
	}

	public void fromDataNode(DataNode dataNode, boolean recursive) {
		// get element specific attributes
		m_id = dataNode.getInt("ID");
		m_desc = dataNode.get("desc");
		m_xPos = dataNode.getInt("X");
		m_yPos = dataNode.getInt("Y");
		m_clearCache = dataNode.getBool("ClearCache");
		m_isCheckPoint = dataNode.getBool("CheckPoint");
		m_comment = dataNode.getString("Comment");
	}

	public DataNode toDataNode(boolean recursive) {
		DataNode dataNode = new DataNode("command");
		dataNode.setName("BrowserClose");
		return toDataNode(dataNode, recursive);
	}

	/**
	 * Writes flat attributes only; recursive has no effect because this element has no children.
	 */
	public DataNode toDataNode(DataNode dataNode, boolean recursive) {
		// save element specific attributes
		dataNode.putInt("ID", m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X", m_xPos);
		dataNode.putInt("Y", m_yPos);
		dataNode.putBool("ClearCache", m_clearCache);
		dataNode.putBool("CheckPoint", m_isCheckPoint);
		dataNode.putString("Comment", m_comment);

		return dataNode;
	}

	public String[] getVisisbleFields() {
		return s_visibleFields;
	}
}
