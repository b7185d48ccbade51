/*
 * Holds the settings of a script command that sends an SMS text, optionally tied to an application
 * id, and copies them to and from a DataNode with no helper children.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class SendSMS extends ElementInstance {

	public static String [] s_visibleFields = {
		"CheckPoint",
		"Comment",
	};
	
	// attributes
	int m_applicationId = -1;
	String m_textSms = "";
	boolean m_isApplication = false;
	boolean m_isCheckPoint = false;
	String m_comment = "";
	
	public SendSMS(ScriptElement scriptElement,
			boolean parseXMLData) {
		super(scriptElement);
		if(parseXMLData) {
			fromScriptElement();
		}
	}

	
	// children and return
	public boolean supportsChildren() {
		return false;
	}
	
	public boolean supportsReturn() {
		return false;
	}
	
	
	// Attribute setters and getters
	public int getapplicationId() {
		// Accessor names follow the lowercase DataNode keys applicationId, textSMS and application
		// rather than the field names.
		return m_applicationId;
	}

	public void setapplicationId(int newValue) {
		m_applicationId = newValue;
	}

	public String gettextSMS() {
		return m_textSms;
	}

	public void settextSMS(String newValue) {
		m_textSms = newValue;
	}

	public boolean getapplication() {
		return m_isApplication;
	}

	public void setapplication(boolean newValue) {
		m_isApplication = newValue;
	}

	public boolean getCheckPoint() {
		// True only when the stored flag is set and snapshots are not disabled; toDataNode writes
		// the raw flag.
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
	 * Always false, and renameVariable does nothing, so the SMS text is never searched or
	 * rewritten when variables are renamed.
	 */
	public boolean containsVariable(String variable) {
		return false;
	}
	
	public void renameVariable(String variable, String replace) {
	}
	
	@Override
	public BranchObject[] getElementBranches() {
		return new BranchObject[] {
		};
	}	
	
	// flat file
	public void fromDataNode(DataNode dataNode) {
		fromDataNode(dataNode,false);
	}
	
	public void fromDataNode(DataNode dataNode,boolean recursive) {
		// Keys here must match those written by toDataNode(DataNode, boolean) exactly, including
		// their lowercase spelling.
		m_id = dataNode.getInt("ID");
		m_desc = dataNode.get("desc");
		m_xPos = dataNode.getInt("X");
		m_yPos = dataNode.getInt("Y");
		m_applicationId = dataNode.getInt("applicationId");
		m_textSms = dataNode.getString("textSMS");
		m_isApplication = dataNode.getBool("application");
		m_isCheckPoint = dataNode.getBool("CheckPoint");
		m_comment = dataNode.getString("Comment");
	}

	public DataNode toDataNode(boolean recursive) {
		// Builds a "command" node named "SendSMS" and fills it through the two-argument overload.
		DataNode dataNode = new DataNode("command");
		dataNode.setName("SendSMS");
		return toDataNode(dataNode,recursive);
	}


	public DataNode toDataNode(DataNode dataNode,boolean recursive) {
		dataNode.putInt("ID",m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X",m_xPos);
		dataNode.putInt("Y",m_yPos);
		dataNode.putInt("applicationId",m_applicationId);
		dataNode.putString("textSMS",m_textSms);
		dataNode.putBool("application",m_isApplication);
		dataNode.putBool("CheckPoint",m_isCheckPoint);
		dataNode.putString("Comment",m_comment);
		return dataNode;
	}


	public String[] getVisisbleFields() {
		return s_visibleFields;
	}
    
}
