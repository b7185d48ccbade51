/*
 * Stores the settings of a WebForm command and moves them to and from a DataNode under fixed
 * string keys. It holds how the target element is picked (page, selection mode, type, XPath,
 * attribute, index and contains options), the form id, name and action, and the submit flag. It
 * also holds timeout and failure handling, the return code, and result and error reporting. Plain
 * getters and setters expose each field. A growable array of HelperFormElement objects is saved as
 * child nodes and rebuilt from them. containsVariable and renameVariable search and rewrite the
 * two message fields, then hand the same call to every helper.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class WebForm extends ElementInstance 
{
	/**
	 * Shared by every instance and handed out directly by getVisisbleFields, so a change to its
	 * contents shows up for all WebForm objects.
	 */
	public static String [] s_visibleFields = new String [] { "CheckPoint", "Comment", "ResultMessage"};

	String m_selectedPage = "";
	String m_elementBy = "";

	boolean m_isTypeCustom = false;
	String m_typeValue = "";
	
	String m_xpathReceived = "";
	
	boolean m_isTagSelected = false;
	String m_selectedAttr = "";
	boolean m_isAttribValueCustom = false;
	String m_AttrValue = "";
	
	boolean m_isIndexSelected = false;
	String m_indexValue = "";
	
	boolean m_isContainsSelected = false;
	String m_containsValue = "";

	String m_formID = "";
	String m_name = "";
	String m_action = "";
	
	boolean m_submitForm = false;
	
	/**
	 * Unlike the other string fields this starts as null, and it stays null until setDomID or
	 * fromDataNode assigns it; toDataNode passes on whatever value it holds.
	 */
	String m_domID = null;
	
	String m_pageDomXML = "";
	String m_extractedData = "";
	boolean m_captureFullWebPage = false;
	/**
	 * Raw flag as stored and serialized; getCheckPoint combines it with isSnapshotDisabled, so the
	 * value read back can differ from the one set.
	 */
	boolean m_isCheckPoint = true;
	String m_comment = "";
	
	/**
	 * The default of 30 lasts only until fromDataNode overwrites it with the stored Timeout value.
	 */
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
	 * Starts empty and is swapped for a new array on every grow or remove, so an array obtained
	 * earlier from getHelperFormElement keeps the old contents.
	 */
	HelperFormElement [] m_helperFormElement = new HelperFormElement [0];

	/**
	 * When parseXMLData is true the inherited fromScriptElement is called at once; otherwise every
	 * field keeps its declared default until set or loaded.
	 */
	public WebForm ( ScriptElement scriptElement, boolean parseXMLData ) 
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

	public String getSelectedPage () {
		return m_selectedPage;
	}

	public void setSelectedPage ( String newValue ) {
		m_selectedPage = newValue;
	}
	
	public String getSelectElementBy () {
		return m_elementBy;
	}

	public void setSelectElementBy ( String newValue ) {
		m_elementBy = newValue;
	}
	
	public boolean getIsTypeCustom () {
		return m_isTypeCustom;
	}

	public void setIsTypeCustom ( boolean newValue ) {
		m_isTypeCustom = newValue;
	}
	
	public String getTypeValue () {
		return m_typeValue;
	}

	public void setTypeValue ( String newValue ) {
		m_typeValue = newValue;
	}
	
	public String getXPathReceived () {
		return m_xpathReceived;
	}
	
	public void setXPathReceived ( String newValue ) {
		m_xpathReceived = newValue;
	}
	
	/**
	 * Reads m_isTagSelected; the same field is saved and loaded under the key IsAttributeSelected.
	 */
	public boolean getIsAttributeSelected () {
		return m_isTagSelected;
	}

	public void setIsAttributeSelected ( boolean newValue ) {
		m_isTagSelected = newValue;
	}
	
	public String getSelectedAttribute () {
		return m_selectedAttr;
	}

	public void setSelectedAttribute ( String newValue ) {
		m_selectedAttr = newValue;
	}
	
	public boolean getIsAttributeValueCustom () {
		return m_isAttribValueCustom;
	}

	public void setIsAttributeValueCustom ( boolean newValue ) {
		m_isAttribValueCustom = newValue;
	}
	
	public String getAttributeValue () {
		return m_AttrValue;
	}

	public void setAttributeValue ( String newValue ) {
		m_AttrValue = newValue;
	}
	
	public boolean getIsIndexSelected () {
		return m_isIndexSelected;
	}

	public void setIsIndexSelected ( boolean newValue ) {
		m_isIndexSelected = newValue;
	}
	
	public String getIndexValue () {
		return m_indexValue;
	}

	public void setIndexValue ( String newValue ) {
		m_indexValue = newValue;
	}
	
	public boolean getIsContainsSelected () {
		return m_isContainsSelected;
	}

	public void setIsContainsSelected ( boolean newValue ) {
		m_isContainsSelected = newValue;
	}
	
	public String getContainsValue () {
		return m_containsValue;
	}

	public void setContainsValue ( String newValue ) {
		m_containsValue = newValue;
	}

	public String getFormID () {
		return m_formID;
	}
	
	public void setFormID ( String newValue ) {
		m_formID = newValue;
	}	
	
	public String getFormName () {
		return m_name;
	}
	
	public void setFormName ( String newValue ) {
		m_name = newValue;
	}

	public String getFormAction () {
		return m_action;
	}
	
	public void setFormAction ( String newValue ) {
		m_action = newValue;
	}
	
	public boolean getSubmitForm () {
		return m_submitForm;
	}


	public void setSubmitForm ( boolean newValue ) {
		m_submitForm = newValue;
	}
	
	public String getDomID () {
		return m_domID;
	}

	public void setDomID ( String newValue ) {
		m_domID = newValue;
	}

	
	public String getDom () {
		return m_pageDomXML;
	}

	public void setDom ( String newValue ) {
		m_pageDomXML = newValue;
	}

	public String getExtractedData () {
		return m_extractedData;
	}

	public void setExtractedData ( String newValue ) {
		m_extractedData = newValue;
	}

	public boolean getCaptureProof () {
		return m_captureFullWebPage;
	}

	public void setCaptureProof ( boolean newValue ) {
		m_captureFullWebPage = newValue;
	}

	/**
	 * True only when isSnapshotDisabled() is false and the stored flag is true; a stored true with
	 * snapshots disabled reads as false here, while toDataNode still saves true.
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
	 * Copies the array into one that is longer by one and puts a fresh helper in the last slot, so
	 * with two helpers the new one lands at index 2 and the length becomes 3. The new object is
	 * returned so the caller can fill it in, as fromDataNode does; each call copies the whole
	 * array.
	 */
	public HelperFormElement growHelperFormElement () {
		HelperFormElement newObj = new HelperFormElement ();
		HelperFormElement [] oldArray = m_helperFormElement;
		m_helperFormElement = new HelperFormElement [ m_helperFormElement.length + 1 ];
		for ( int i = 0; i < oldArray.length; i++ ) {
			m_helperFormElement[i] = oldArray [i];
		}
		m_helperFormElement [ oldArray.length] = newObj;
		return newObj;
	}

	/**
	 * Matches by reference, not by equals, and shifts every element after the match one slot to
	 * the left, so removing b from [a, b, c] gives [a, c].
	 */
	public void removeHelperFormElement ( HelperFormElement oldVar ) {
		HelperFormElement [] oldArray = m_helperFormElement;
		m_helperFormElement = new HelperFormElement [ oldArray.length - 1 ];
		boolean foundVar = false;
		for ( int i = 0; i < oldArray.length; i++ ) {
			if ( oldArray [i] == oldVar ) {
				foundVar = true;
			} else if ( foundVar ) {
				m_helperFormElement [i-1] = oldArray [i];
			} else {
				m_helperFormElement [i] = oldArray [i];
			}
		}
	}

	/**
	 * Returns the internal array itself, so writing into its slots changes this object's helpers.
	 */
	public HelperFormElement [] getHelperFormElement () {
		return m_helperFormElement;
	}

	public void resetHelperFormElement () {
		m_helperFormElement = new HelperFormElement [ 0 ];
	}

	/**
	 * Checks the fail message, then the result message, then each helper in array order, and
	 * returns at the first hit; with no helpers only the two messages are checked.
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

		for ( int iHelperFormElement = 0; iHelperFormElement < m_helperFormElement.length; iHelperFormElement++ ) {
			if ( m_helperFormElement[iHelperFormElement].containsVariable(variable)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Rewrites the same two messages and every helper that containsVariable searches; a field
	 * added to one of these methods needs adding to the other so searches and renames stay in
	 * step.
	 */
	public void renameVariable ( String variable, String replace ) {
		VariableUtil varUtil = new VariableUtil ( m_failMessage );
		m_failMessage = varUtil.rename ( variable, replace );
		varUtil = new VariableUtil ( m_resultMessage );
		m_resultMessage = varUtil.rename ( variable, replace );

		for ( int iHelperFormElement = 0; iHelperFormElement < m_helperFormElement.length; iHelperFormElement++ ) {
			m_helperFormElement[iHelperFormElement].renameVariable(variable, replace);
		}
	}

	/**
	 * Returns a new empty array on each call, so this command exposes no branches.
	 */
	public BranchObject [] getElementBranches () {
		return new BranchObject [] {  };
	}

	/**
	 * Loads without recursion by passing false to the two-argument form.
	 */
	public void fromDataNode ( DataNode dataNode ) {
		fromDataNode ( dataNode, false );
	}

	public void fromDataNode ( DataNode dataNode, boolean recursive ) {
		// Every key read here must match the key toDataNode writes for the same field, or a save
		// followed by a load will not give back the same values.
		m_id = dataNode.getInt ( "ID" );
		m_desc = dataNode.get ( "desc" );
		m_xPos = dataNode.getInt ( "X" );
		m_yPos = dataNode.getInt ( "Y" );

		m_selectedPage = dataNode.getString ( "SelectedPage" );
		m_elementBy = dataNode.getString ( "SelectElementBy" );

		m_isTypeCustom = dataNode.getBool ( "IsTypeCustom" );
		m_typeValue = dataNode.getString ( "TypeValue" );

		m_xpathReceived = dataNode.getString ( "XPathReceived" );

		m_isTagSelected = dataNode.getBool ( "IsAttributeSelected" );
		m_selectedAttr = dataNode.getString ( "SelectedAttribute" );
		m_isAttribValueCustom = dataNode.getBool ( "IsAttributeValueCustom" );
		m_AttrValue = dataNode.getString ( "AttributeValue" );

		m_isIndexSelected = dataNode.getBool ( "IsIndexSelected" );
		m_indexValue = dataNode.getString ( "IndexValue" );

		m_isContainsSelected = dataNode.getBool ( "IsContainsSelected" );
		m_containsValue = dataNode.getString ( "ContainsValue" );

		m_formID = dataNode.getString ( "FormID" );
		m_name = dataNode.getString ( "FormName" );
		m_action = dataNode.getString ( "FormAction" );

		m_submitForm = dataNode.getBool ( "SubmitForm" );
		
		m_domID = dataNode.getString ( "DomID" );
		
		m_pageDomXML = dataNode.getString ( "Dom" );
		m_extractedData = dataNode.getString ( "ExtractedData" );
		m_captureFullWebPage = dataNode.getBool ( "CaptureProof" );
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

		// Clearing first makes a load replace the helpers instead of adding to the ones already
		// held; without it, loading the same node twice would double them.
		resetHelperFormElement ();
		DataNode [] helpHelperFormElement = dataNode.findChildren ( "helper", "HelperFormElement" );
		// Helpers are built in the order findChildren returns them, each one through
		// growHelperFormElement, and the recursive flag is handed down to each.
		for ( int iHelperFormElement = 0; iHelperFormElement < helpHelperFormElement.length; iHelperFormElement++ ) {
			HelperFormElement newObj = growHelperFormElement ();
			newObj.fromDataNode ( helpHelperFormElement [ iHelperFormElement ], recursive );
		}
	}

	/**
	 * Creates a fresh node of type command, names it WebForm, and fills it through the
	 * two-argument overload.
	 */
	public DataNode toDataNode ( boolean recursive ) {
		DataNode dataNode = new DataNode ( "command" );
		dataNode.setName ( "WebForm" );
		return toDataNode ( dataNode, recursive );
	}

	public DataNode toDataNode ( DataNode dataNode, boolean recursive ) {
		dataNode.putInt ( "ID", m_id );
		dataNode.put ( "desc", m_desc );
		dataNode.putInt ( "X", m_xPos );
		dataNode.putInt ( "Y", m_yPos );

		dataNode.putString ( "SelectedPage", m_selectedPage );
		dataNode.putString ( "SelectElementBy", m_elementBy );

		dataNode.putBool ( "IsTypeCustom", m_isTypeCustom );
		dataNode.putString ( "TypeValue", m_typeValue );

		dataNode.putString ( "XPathReceived", m_xpathReceived );

		dataNode.putBool ( "IsAttributeSelected", m_isTagSelected );
		dataNode.putString ( "SelectedAttribute", m_selectedAttr );
		dataNode.putBool ( "IsAttributeValueCustom", m_isAttribValueCustom );
		dataNode.putString ( "AttributeValue", m_AttrValue );

		dataNode.putBool ( "IsIndexSelected", m_isIndexSelected );
		dataNode.putString ( "IndexValue", m_indexValue );

		dataNode.putBool ( "IsContainsSelected", m_isContainsSelected );
		dataNode.putString ( "ContainsValue", m_containsValue );

		dataNode.putString ( "FormID", m_formID );
		dataNode.putString ( "FormName", m_name );
		dataNode.putString ( "FormAction", m_action );

		dataNode.putBool ( "SubmitForm", m_submitForm );

		dataNode.putString ( "DomID", m_domID );
		
		dataNode.putString ( "Dom", m_pageDomXML );
		dataNode.putString ( "ExtractedData", m_extractedData );
		dataNode.putBool ( "CaptureProof", m_captureFullWebPage );
		// Writes the raw flag rather than getCheckPoint(), so a disabled snapshot setting does not
		// change what is saved.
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

		// Each helper is added as a child node in array order, with the recursive flag passed
		// down.
		for ( int iHelperFormElement = 0; iHelperFormElement < m_helperFormElement.length; iHelperFormElement++ ) {
			dataNode.addChild ( m_helperFormElement[iHelperFormElement].toDataNode (recursive) );
		}

		return dataNode;
	}

	/**
	 * Returns the shared static array itself, not a copy.
	 */
	public String [] getVisisbleFields () {
		return s_visibleFields;
	}

}
