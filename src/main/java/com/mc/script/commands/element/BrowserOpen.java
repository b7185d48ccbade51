/*
 * Holds the settings of a script step that opens a browser at a URL, with flags for clearing the
 * cache, closing all browser sessions and opening with a web agent, plus the check-point flag and
 * a comment. Values come either from the wrapped ScriptElement at construction or from a DataNode
 * through fromDataNode. toDataNode writes them back under the same keys, so a save followed by a
 * reload returns the same values. The step reports no children, no return value, no branches and
 * no variable references.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class BrowserOpen extends ElementInstance {
	/**
	 * These names match DataNode keys written by toDataNode. The array is static, shared by every
	 * instance, and getVisisbleFields hands out this same array rather than a copy.
	 */
	public static String[] s_visibleFields = new String[] {"OpenWithWebAgent", "CheckPoint", "Comment"};

	String m_url = "";
	boolean m_clearCache = false;
	boolean m_closeAllBrowserSessions = false;
	boolean m_OpenWithWebAgent = false;
	boolean m_isCheckPoint = false;
	String m_comment = "";

	/**
	 * When parseXMLData is false, the fields keep the defaults declared above until a setter or
	 * fromDataNode fills them.
	 */
	public BrowserOpen(ScriptElement scriptElement, boolean parseXMLData) {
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

	public String getURL() {
		return m_url;
	}

	public void setURL(String newValue) {
		m_url = newValue;
	}

	public boolean getClearCache() {
		return m_clearCache;
	}

	public void setClearCache(boolean newValue) {
		m_clearCache = newValue;
	}

	public boolean getCloseAllBrowserSessions() {
		return m_closeAllBrowserSessions;
	}

	public void setCloseAllBrowserSessions(boolean newValue) {
		m_closeAllBrowserSessions = newValue;
	}

	public boolean getOpenWithWebAgent() {
		return m_OpenWithWebAgent;
	}

	public void setOpenWithWebAgent(boolean newValue) {
		m_OpenWithWebAgent = newValue;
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
		m_url = dataNode.getString("URL");
		m_clearCache = dataNode.getBool("ClearCache");
		m_closeAllBrowserSessions = dataNode.getBool("CloseAllBrowserSessions");
		m_OpenWithWebAgent = dataNode.getBool("OpenWithWebAgent");
		m_isCheckPoint = dataNode.getBool("CheckPoint");
		m_comment = dataNode.getString("Comment");
	}

	@Override
	public DataNode toDataNode(boolean recursive) {
		DataNode dataNode = new DataNode("command");
		dataNode.setName("BrowserOpen");

		return toDataNode(dataNode, recursive);
	}

	public DataNode toDataNode(DataNode dataNode, boolean recursive) {
		dataNode.putInt("ID", m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X", m_xPos);
		dataNode.putInt("Y", m_yPos);
		dataNode.putString("URL", m_url);
		dataNode.putBool("ClearCache", m_clearCache);
		dataNode.putBool("CloseAllBrowserSessions", m_closeAllBrowserSessions);
		dataNode.putBool("OpenWithWebAgent", m_OpenWithWebAgent);
		dataNode.putBool("CheckPoint", m_isCheckPoint);
		dataNode.putString("Comment", m_comment);

		return dataNode;
	}

	@Override
	public String[] getVisisbleFields() {
		return s_visibleFields;
	}
}
