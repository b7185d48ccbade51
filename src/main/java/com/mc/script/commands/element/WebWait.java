/*
 * Stores the settings of a WebWait command: checkpoint, comment, timeout and failure handling,
 * return code, and result and error reporting. It moves them to and from a DataNode under fixed
 * keys. At most one HelperWebWait is held, and it may be null. The helper is created on demand,
 * loaded from a single child node, and saved only when present. containsVariable and
 * renameVariable cover the fail and result messages and, when it exists, the helper.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class WebWait extends ElementInstance 
{
	/**
	 * Shared by all instances and handed out directly by getVisisbleFields, so changes to its
	 * contents affect every WebWait.
	 */
	public static String [] s_visibleFields = new String [] { "CheckPoint", "Comment", "ResultMessage"};

	boolean m_isCheckPoint = true;
	String m_comment = "";
	int m_timeout = 30;
	boolean m_failOnTimeout = true;
	String m_failMessage = "";
	String m_scriptReturnCode = "Failure";
	boolean m_isReturnCodeGlobal = true;
	String m_resultMessage = "";
	String m_errorType = "";
	String m_mainCategory = "";
	int m_errorCodeValue = 0;
	String m_subCategory = "";

	/**
	 * Null means no helper: containsVariable, renameVariable and toDataNode skip it, and
	 * fromDataNode sets it back to null when the node has no helper child.
	 */
	HelperWebWait m_helperWebWait = null;

	/**
	 * When parseXMLData is true the inherited fromScriptElement runs at once; otherwise the
	 * declared defaults stay until set or loaded.
	 */
	public WebWait ( ScriptElement scriptElement, boolean parseXMLData ) 
	{
		super ( scriptElement );
		if ( parseXMLData ) {
			fromScriptElement ();
		}
	}

	public boolean supportsChildren () {
		return false;
	}

	public boolean supportsReturn () {
		return false;
	}

	/**
	 * True only when isSnapshotDisabled() is false and the stored flag is true; toDataNode still
	 * saves the raw flag.
	 */
	public boolean getCheckPoint () {
		return !isSnapshotDisabled () && m_isCheckPoint;
	}

	public void setCheckPoint ( boolean newValue ) {
		m_isCheckPoint = newValue;
	}

	public String getComment () {
		return m_comment;
	}

	public void setComment ( String newValue ) {
		m_comment = newValue;
	}

	public int getTimeout () {
		return m_timeout;
	}

	public void setTimeout ( int newValue ) {
		m_timeout = newValue;
	}

	public boolean getFailOnTimeout () {
		return m_failOnTimeout;
	}

	public void setFailOnTimeout ( boolean newValue ) {
		m_failOnTimeout = newValue;
	}

	public String getFailMessage () {
		return m_failMessage;
	}

	public void setFailMessage ( String newValue ) {
		m_failMessage = newValue;
	}

	public String getScriptReturnCode () {
		return m_scriptReturnCode;
	}

	public void setScriptReturnCode ( String newValue ) {
		m_scriptReturnCode = newValue;
	}

	public boolean getIsReturnCodeGlobal () {
		return m_isReturnCodeGlobal;
	}

	public void setIsReturnCodeGlobal ( boolean newValue ) {
		m_isReturnCodeGlobal = newValue;
	}

	public String getResultMessage () {
		return m_resultMessage;
	}

	public void setResultMessage ( String newValue ) {
		m_resultMessage = newValue;
	}

	public String getErrorType () {
		return m_errorType;
	}

	public void setErrorType ( String newValue ) {
		m_errorType = newValue;
	}

	public String getMainCategory () {
		return m_mainCategory;
	}

	public void setMainCategory ( String newValue ) {
		m_mainCategory = newValue;
	}

	public int getErrorCodeValue () {
		return m_errorCodeValue;
	}

	public void setErrorCodeValue ( int newValue ) {
		m_errorCodeValue = newValue;
	}

	public String getSubCategory () {
		return m_subCategory;
	}

	public void setSubCategory ( String newValue ) {
		m_subCategory = newValue;
	}

	/**
	 * May return null; callers that need an object should use getAlwaysHelperWebWait.
	 */
	public HelperWebWait getHelperWebWait () {
		return m_helperWebWait;
	}

	/**
	 * Creates and keeps a helper on the first call and returns that same object afterwards, so it
	 * never returns null.
	 */
	public HelperWebWait getAlwaysHelperWebWait () {
		if ( m_helperWebWait == null ) {
			m_helperWebWait = new HelperWebWait ();
		}
		return m_helperWebWait;
	}

	public void setHelperWebWait ( HelperWebWait helper ) {
		m_helperWebWait = helper;
	}

	/**
	 * Checks the fail message, then the result message, then the helper if there is one, and
	 * returns at the first hit.
	 */
	public boolean containsVariable ( String variable ) {
		VariableUtil varUtil = new VariableUtil ( m_failMessage );
		if ( varUtil.contains ( variable )) {
			return true;
		}
		varUtil = new VariableUtil ( m_resultMessage );
		if ( varUtil.contains ( variable )) {
			return true;
		}
		if ( m_helperWebWait != null && m_helperWebWait.containsVariable(variable)) {
			return true;
		}
		return false;
	}


	/**
	 * Renames in both messages and forwards to the helper only when one exists, matching the
	 * fields containsVariable searches.
	 */
	public void renameVariable ( String variable, String replace ) {
		VariableUtil varUtil = new VariableUtil ( m_failMessage );
		m_failMessage = varUtil.rename ( variable, replace );
		varUtil = new VariableUtil ( m_resultMessage );
		m_resultMessage = varUtil.rename ( variable, replace );
		if ( m_helperWebWait != null ) {
			m_helperWebWait.renameVariable(variable, replace);
		}
	}

	public BranchObject [] getElementBranches () {
		return new BranchObject [] {  };
	}

	public void fromDataNode ( DataNode dataNode ) {
		fromDataNode ( dataNode, false );
	}

	/**
	 * Keys read here must match those toDataNode writes for a save and reload to give back the
	 * same values.
	 */
	public void fromDataNode ( DataNode dataNode, boolean recursive ) {
		m_id = dataNode.getInt ( "ID" );
		m_desc = dataNode.get ( "desc" );
		m_xPos = dataNode.getInt ( "X" );
		m_yPos = dataNode.getInt ( "Y" );

		m_isCheckPoint = dataNode.getBool ( "CheckPoint" );
		m_comment =  dataNode.getString ( "Comment" );
		m_timeout = dataNode.getInt ( "Timeout" );
		m_failOnTimeout = dataNode.getBool ( "FailOnTimeout" );
		m_failMessage = dataNode.getString ( "FailMessage" );
		m_scriptReturnCode = dataNode.getString ( "ScriptReturnCode" );
		m_isReturnCodeGlobal = dataNode.getBool ( "IsReturnCodeGlobal" );
		m_resultMessage = dataNode.getString ( "ResultMessage" );
		m_errorType = dataNode.getString ( "ErrorType" );
		m_mainCategory = dataNode.getString ( "MainCategory" );
		m_errorCodeValue = dataNode.getInt ( "ErrorCodeValue" );
		m_subCategory = dataNode.getString ( "SubCategory" );

		// An existing helper is reused and reloaded in place; a missing child clears it, so a load
		// fully replaces any earlier helper state.
		DataNode helpHelperWebWait = dataNode.findChild ( "helper", "HelperWebWait" );
		if ( helpHelperWebWait != null )  {
			getAlwaysHelperWebWait ();
			m_helperWebWait.fromDataNode ( helpHelperWebWait, recursive );
		} else {
			m_helperWebWait = null;
		}
	}

	public DataNode toDataNode ( boolean recursive ) {
		DataNode dataNode = new DataNode ( "command" );
		dataNode.setName ( "WebWait" );
		return toDataNode ( dataNode, recursive );
	}

	public DataNode toDataNode ( DataNode dataNode, boolean recursive ) {
		dataNode.putInt ( "ID", m_id );
		dataNode.put ( "desc", m_desc );
		dataNode.putInt ( "X", m_xPos );
		dataNode.putInt ( "Y", m_yPos );

		dataNode.putBool ( "CheckPoint", m_isCheckPoint );
		dataNode.putString ( "Comment", m_comment );
		dataNode.putInt ( "Timeout", m_timeout );
		dataNode.putBool ( "FailOnTimeout", m_failOnTimeout );
		dataNode.putString ( "FailMessage", m_failMessage );
		dataNode.putString ( "ScriptReturnCode", m_scriptReturnCode );
		dataNode.putBool ( "IsReturnCodeGlobal", m_isReturnCodeGlobal );
		dataNode.putString ( "ResultMessage", m_resultMessage );
		dataNode.putString ( "ErrorType", m_errorType );
		dataNode.putString ( "MainCategory", m_mainCategory );
		dataNode.putInt ( "ErrorCodeValue", m_errorCodeValue );
		dataNode.putString ( "SubCategory", m_subCategory );

		// Adding a child only when a helper exists lets fromDataNode restore the null state on
		// reload.
		if ( m_helperWebWait != null ) {
			dataNode.addChild ( m_helperWebWait.toDataNode(recursive) );
		}

		return dataNode;
	}

	public String [] getVisisbleFields () {
		return s_visibleFields;
	}

}
