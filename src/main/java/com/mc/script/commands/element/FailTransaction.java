/*
 * Holds the settings of a FailTransaction script command and converts them to and from a DataNode
 * named FailTransaction. The constructor can fill the fields through the inherited
 * fromScriptElement. fromDataNode and toDataNode use the same keys, so a node written by one loads
 * back through the other. The element has no children, no return value, no branches and no
 * variable references, so variable renames leave it unchanged.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class FailTransaction extends ElementInstance {
	/**
	 * Field names reported by getVisisbleFields. TransactionID, TransactionGroupID and Action are
	 * persisted but are not listed here.
	 */
	static public String s_visibleFields[] ={"TransactionPath","ErrorCodeNotes", "CheckPoint", "Comment"};
	int m_transactionID = 0;
	String m_transactionPath = "";
	int m_transactionGoupID = 0;
	/**
	 * Action is 1 until a script element or DataNode supplies another value.
	 */
	int m_action = 1;
	String m_errorCodeNotes = "";
	boolean m_isCheckPoint = true;
	String m_comment = "";

	/**
	 * Field initializers run before this body, so values loaded by fromScriptElement replace the
	 * defaults above. When parseXMLData is false, the defaults are kept.
	 */
	public FailTransaction(ScriptElement scriptElement, boolean parseXMLData) {
		super(scriptElement);
		if(parseXMLData)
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

	public int getTransactionID() {
		return m_transactionID;
	}

	public void setTransactionID(int newValue) {
		m_transactionID = newValue;
	}

	public String getTransactionPath() {
		return m_transactionPath;
	}

	public void setTransactionPath(String newValue) {
		m_transactionPath = newValue;
	}

	public int getTransactionGroupID() {
		return m_transactionGoupID;
	}

	public void setTransactionGroupID(int newValue) {
		m_transactionGoupID = newValue;
	}

	public int getAction() {
		return m_action;
	}

	public void setAction(int newValue) {
		m_action = newValue;
	}

	public String getErrorCodeNotes() {
		return m_errorCodeNotes;
	}

	public void setErrorCodeNotes(String newValue) {
		m_errorCodeNotes = newValue;
	}

	public boolean getCheckPoint(){
		return m_isCheckPoint;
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
	public void fromDataNode(DataNode dataNode){
		this.fromDataNode(dataNode, false);
	}
	
	@Override
	public void fromDataNode(DataNode dataNode, boolean recursive) {
		// Reads the same keys that toDataNode writes. The recursive flag is ignored because this
		// element has no children to load.
		m_id = dataNode.getInt("ID");
		m_desc = dataNode.get("desc");
		m_xPos = dataNode.getInt("X");
		m_yPos = dataNode.getInt("Y");

		m_transactionID = dataNode.getInt("TransactionID");
		m_transactionPath = dataNode.getString("TransactionPath");
		m_transactionGoupID = dataNode.getInt("TransactionGroupID");
		m_action = dataNode.getInt("Action");
		m_errorCodeNotes = dataNode.getString("ErrorCodeNotes");
		m_isCheckPoint = dataNode.getBool("CheckPoint");
		m_comment = dataNode.getString("Comment");
	}

	@Override
	public DataNode toDataNode(boolean recursive) {
		// Wraps the fields in a node of type command named FailTransaction. The overload below
		// does the filling, so it can also be given a node the caller already has.
		DataNode dataNode = new DataNode("command");
		dataNode.setName("FailTransaction");
		
		return this.toDataNode(dataNode, recursive);
	}

	public DataNode toDataNode(DataNode dataNode, boolean recursive) {
		dataNode.putInt("ID", m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X", m_xPos);
		dataNode.putInt("Y", m_yPos);

		dataNode.putInt("TransactionID", m_transactionID);
		dataNode.putString("TransactionPath", m_transactionPath);
		dataNode.putInt("TransactionGroupID", m_transactionGoupID);
		dataNode.putInt("Action", m_action);
		dataNode.putString("ErrorCodeNotes", m_errorCodeNotes);
		dataNode.putBool("CheckPoint", m_isCheckPoint);
		dataNode.putString("Comment", m_comment);
		
		return dataNode;
	}

	@Override
	public String [] getVisisbleFields()
	{
		// Returns the shared static array itself, so every instance reports the same list.
		return s_visibleFields;
	}
}
