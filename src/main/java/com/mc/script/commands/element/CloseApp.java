/*
 * Holds the settings of a script step that closes an app by name, together with the check-point
 * flag and a comment. Values come from the wrapped ScriptElement at construction or from a
 * DataNode. toDataNode writes these three fields, plus ID, desc and position, back under matching
 * keys. The step reports no children, no return value, no branches and no variable references.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class CloseApp extends ElementInstance {

	public static String[] s_visibleFields = new String[] {"CheckPoint", "Comment"};

	String m_appName = "";
	/**
	 * Defaults to true. getCheckPoint still reports false while snapshots are disabled, but the
	 * stored value is what gets saved.
	 */
	boolean m_isCheckPoint = true;
	String m_comment = "";

	public CloseApp(ScriptElement scriptElement, boolean parseXMLData) {
		super(scriptElement);

		if(parseXMLData) {
			fromScriptElement();
		}
	}

	@Override
	public boolean supportsChildren() {
		return false;
	}

	@Override
	public boolean supportsReturn() {
		return false;
	}

	public String getAppName() {
		return m_appName;
	}
	public void setAppName(String newValue) {
		m_appName = newValue;
	}

	@Override
	public boolean getCheckPoint() { return ElementInstance.isSnapshotDisabled() ? false : m_isCheckPoint; }

	@Override
	public void setCheckPoint(boolean newValue) { m_isCheckPoint = newValue; }

	@Override
	public String getComment() { return m_comment; }

	@Override
	public void setComment(String newValue) { m_comment = newValue; }

	@Override
	public boolean containsVariable(String variable) {
		// The app name is not searched, so no variable is ever reported, and renameVariable below
		// leaves every field as it is.
		return false;
	}

	@Override
	public void renameVariable(String variable, String replace) {
	}

	@Override
	public BranchObject[] getElementBranches() {
		return new BranchObject[0];
	}

	@Override
	public void fromDataNode(DataNode dataNode) {
		fromDataNode(dataNode, false);
	}

	@Override
	public void fromDataNode(DataNode dataNode, boolean recursive) {
		m_id = dataNode.getInt("ID");
		m_desc = dataNode.get("desc");
		m_xPos = dataNode.getInt("X");
		m_yPos = dataNode.getInt("Y");
		m_appName = dataNode.getString("AppName");
		m_isCheckPoint = dataNode.getBool("CheckPoint");
		m_comment = dataNode.getString("Comment");
	}

	@Override
	public DataNode toDataNode(boolean recursive) {
		// The node name CloseApp is set here; the two-argument overload only adds the field
		// values.
		DataNode dataNode = new DataNode("command");
		dataNode.setName("CloseApp");

		return toDataNode(dataNode, recursive);
	}

	public DataNode toDataNode(DataNode dataNode, boolean recursive) {
		dataNode.putInt("ID", m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X", m_xPos);
		dataNode.putInt("Y", m_yPos);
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
