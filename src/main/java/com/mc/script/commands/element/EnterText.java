/*
 * Stores the settings of a script element named EnterText: the text and target object, focus and
 * clearing options, scroll codes, timeout handling, error classification, result and fail
 * messages, checkpoint and comment. State is loaded either by the inherited fromScriptElement at
 * construction or by fromDataNode, and toDataNode writes every field back under the same keys, so
 * the two form a round trip. Only the result and fail messages take part in variable search and
 * rename. The element reports no children, no return and no branches.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.device.commands.service.OnDeviceScroll;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class EnterText extends ElementInstance {

	// Global Field definition:
	public static String[] s_visibleFields = {"UseDescription","ClickToFocus","ClearTextFirst","ClearSecureField","CheckPoint","Comment"};
	
	// Field Default Init:
	String m_textToEnter = "";
	/**
	 * These defaults hold only until fromDataNode overwrites every field, or for good when the
	 * constructor is given parseXMLData false.
	 */
	boolean m_useDescription = false;
	/**
	 * Click-to-focus is the one option flag here that starts true.
	 */
	boolean m_clickToFocus = true;
	String m_deviceObjectId = "";
	boolean m_shouldClearFirst = false;
	boolean m_isPasswordField = false;
	boolean m_isClearSecureField = false;
	String m_deviceXMLString = "";
	/**
	 * Scroll settings are kept as the intVal codes of the OnDeviceScroll enums, starting at no
	 * direction and small size, so they serialize with putInt and getInt.
	 */
	int m_scrollDirection = OnDeviceScroll.ScrollDirection.NONE.intVal;
	int m_scrollSize = OnDeviceScroll.ScrollSize.SMALL.intVal;
	double m_timeout = 30.0;
	boolean m_failOnTimeout = true;
	String m_mainCategory = "";
	int m_errorCodeValue = 0;
	String m_subCategory = "";
	String m_errorType = "";
	/**
	 * The return code starts as the text Failure rather than empty.
	 */
	String m_scriptReturnCode = "Failure";
	String m_resultMessage = "";
	String m_failMessage = "";
	/**
	 * Unlike Continue and ExecuteAction, the checkpoint flag starts true here.
	 */
	boolean m_isCheckPoint = true;
	String m_comment = "";

    /**
     * fromScriptElement is called here, after super returns, because Java runs the field
     * initializers above only once super completes; loading from inside super would have its
     * values replaced by these defaults.
     */
    public EnterText(ScriptElement scriptElement, boolean parseXMLData) {
        super(scriptElement);
        if (parseXMLData) {
            fromScriptElement();
        }
    }

    // Interface impl

    @Override
    public boolean supportsChildren() {
        return false;
    }

    @Override
    public boolean supportsReturn() {
        return false;
    }

    // Element wrapper.
	public String getTextToEnter(){return m_textToEnter;}
	public void setTextToEnter( String newValue ){m_textToEnter = newValue;}
	public boolean getUseDescription(){return m_useDescription;}
	public void setUseDescription( boolean newValue ){m_useDescription = newValue;}
	public boolean getClickToFocus(){return m_clickToFocus;}
	public void setClickToFocus( boolean newValue ){m_clickToFocus = newValue;}
	public String getDeviceObjectId(){return m_deviceObjectId;}
	public void setDeviceObjectId( String newValue ){m_deviceObjectId = newValue;}
	public boolean getClearTextFirst(){return m_shouldClearFirst;}
	public void setClearTextFirst( boolean newValue ){m_shouldClearFirst = newValue;}
	/**
	 * The odd accessor casing matches the isPasswordField key used in both fromDataNode and
	 * toDataNode.
	 */
	public boolean getisPasswordField(){return m_isPasswordField;}
	public void setisPasswordField( boolean newValue ){m_isPasswordField = newValue;}
	public boolean getClearSecureField(){return m_isClearSecureField;}
	public void setClearSecureField( boolean newValue ){m_isClearSecureField = newValue;}
	public String getDeviceXMLString(){return m_deviceXMLString;}
	public void setDeviceXMLString( String newValue ){m_deviceXMLString = newValue;}
	public int getScrollDirection(){return m_scrollDirection;}
	public void setScrollDirection( int newValue ){m_scrollDirection = newValue;}
	public int getScrollSize(){return m_scrollSize;}
	public void setScrollSize( int newValue ){m_scrollSize = newValue;}
	public double getTimeout(){return m_timeout;}
	public void setTimeout( double newValue ){m_timeout = newValue;}
	public boolean getFailOnTimeout(){return m_failOnTimeout;}
	public void setFailOnTimeout( boolean newValue ){m_failOnTimeout = newValue;}
	public String getMainCategory(){return m_mainCategory;}
	public void setMainCategory( String newValue ){m_mainCategory = newValue;}
	public int getErrorCodeValue(){return m_errorCodeValue;}
	public void setErrorCodeValue( int newValue ){m_errorCodeValue = newValue;}
	public String getSubCategory(){return m_subCategory;}
	public void setSubCategory( String newValue ){m_subCategory = newValue;}
	public String getErrorType(){return m_errorType;}
	public void setErrorType( String newValue ){m_errorType = newValue;}
	public String getScriptReturnCode(){return m_scriptReturnCode;}
	public void setScriptReturnCode( String newValue ){m_scriptReturnCode = newValue;}
	public String getResultMessage(){return m_resultMessage;}
	public void setResultMessage( String newValue ){m_resultMessage = newValue;}
	public String getFailMessage(){return m_failMessage;}
	public void setFailMessage( String newValue ){m_failMessage = newValue;}
	/**
	 * Returns false whenever isSnapshotDisabled() is true, whatever the stored flag; toDataNode
	 * still writes the stored flag.
	 */
	public boolean getCheckPoint(){return !isSnapshotDisabled() && m_isCheckPoint;}
	public void setCheckPoint( boolean newValue ){m_isCheckPoint = newValue;}
	public String getComment(){return m_comment;}
	public void setComment( String newValue ){m_comment = newValue;}

    @Override
    public boolean containsVariable(String variable) {
		// Searches the result message, then the fail message, returning true at the first hit;
		// TextToEnter, Comment and the other strings are never searched.
		VariableUtil varUtil = new VariableUtil( m_resultMessage );
		if( varUtil.contains( variable ) ) return true;
		varUtil = new VariableUtil( m_failMessage );
		if( varUtil.contains( variable ) ) return true;
        return false;
    }
    
    @Override
    public void renameVariable(String variable, String replace) {
		// Each message is rewritten through VariableUtil.rename and the result replaces the stored
		// string; TextToEnter and the other fields stay as they are.
		VariableUtil varUtil = new VariableUtil( m_resultMessage );
		m_resultMessage = varUtil.rename( variable, replace );
		varUtil = new VariableUtil( m_failMessage );
		m_failMessage = varUtil.rename( variable, replace );
    }

    @Override
    public BranchObject[] getElementBranches() {
        return new BranchObject[0];
    }

    // Init

    public void fromDataNode(DataNode dataNode) {
        fromDataNode(dataNode, false);
    }

    /**
     * Reads every field, including the many absent from s_visibleFields; each key must match the
     * one toDataNode writes for a save and load to round-trip.
     */
    public void fromDataNode(DataNode dataNode, boolean recursive) {
    	m_id = dataNode.getInt( "ID" );
    	m_desc = dataNode.get( "desc" );
    	m_xPos = dataNode.getInt( "X" );
    	m_yPos = dataNode.getInt( "Y" );
    	m_textToEnter = dataNode.getString(  "TextToEnter" );
    	m_useDescription = dataNode.getBool(  "UseDescription" );
    	m_clickToFocus = dataNode.getBool(  "ClickToFocus" );
    	m_deviceObjectId = dataNode.getString(  "DeviceObjectId" );
    	m_shouldClearFirst = dataNode.getBool(  "ClearTextFirst" );
    	m_isPasswordField = dataNode.getBool(  "isPasswordField" );
    	m_isClearSecureField = dataNode.getBool(  "ClearSecureField" );
    	m_deviceXMLString = dataNode.getString(  "DeviceXMLString" );
    	m_scrollDirection = dataNode.getInt(  "ScrollDirection" );
    	m_scrollSize = dataNode.getInt(  "ScrollSize" );
    	m_timeout = dataNode.getDouble(  "Timeout" );
    	m_failOnTimeout = dataNode.getBool(  "FailOnTimeout" );
    	m_mainCategory = dataNode.getString(  "MainCategory" );
    	m_errorCodeValue = dataNode.getInt(  "ErrorCodeValue" );
    	m_subCategory = dataNode.getString(  "SubCategory" );
    	m_errorType = dataNode.getString(  "ErrorType" );
    	m_scriptReturnCode = dataNode.getString(  "ScriptReturnCode" );
    	m_resultMessage = dataNode.getString(  "ResultMessage" );
    	m_failMessage = dataNode.getString(  "FailMessage" );
    	m_isCheckPoint = dataNode.getBool( "CheckPoint" );
    	m_comment = dataNode.getString( "Comment" );
    }

    /**
     * Creates a fresh "command" node named EnterText and delegates to the overload below to fill
     * it.
     */
    public DataNode toDataNode(boolean recursive) {
        DataNode dataNode = new DataNode("command");
        dataNode.setName( "EnterText" );
        return toDataNode(dataNode, recursive);
    }

    /**
     * Writes the same keys fromDataNode reads, in the same order; passing in an existing node lets
     * a caller add these attributes to it.
     */
    public DataNode toDataNode(DataNode dataNode, boolean recursive) {
    	dataNode.putInt( "ID", m_id );
    	dataNode.put( "desc", m_desc );
    	dataNode.putInt( "X", m_xPos );
    	dataNode.putInt( "Y", m_yPos );
    	dataNode.putString(  "TextToEnter", m_textToEnter );
    	dataNode.putBool(  "UseDescription", m_useDescription );
    	dataNode.putBool(  "ClickToFocus", m_clickToFocus );
    	dataNode.putString(  "DeviceObjectId", m_deviceObjectId );
    	dataNode.putBool(  "ClearTextFirst", m_shouldClearFirst );
    	dataNode.putBool(  "isPasswordField", m_isPasswordField );
    	dataNode.putBool(  "ClearSecureField", m_isClearSecureField );
    	dataNode.putString(  "DeviceXMLString", m_deviceXMLString );
    	dataNode.putInt(  "ScrollDirection", m_scrollDirection );
    	dataNode.putInt(  "ScrollSize", m_scrollSize );
    	dataNode.putDouble(  "Timeout", m_timeout );
    	dataNode.putBool(  "FailOnTimeout", m_failOnTimeout );
    	dataNode.putString(  "MainCategory", m_mainCategory );
    	dataNode.putInt(  "ErrorCodeValue", m_errorCodeValue );
    	dataNode.putString(  "SubCategory", m_subCategory );
    	dataNode.putString(  "ErrorType", m_errorType );
    	dataNode.putString(  "ScriptReturnCode", m_scriptReturnCode );
    	dataNode.putString(  "ResultMessage", m_resultMessage );
    	dataNode.putString(  "FailMessage", m_failMessage );
    	dataNode.putBool( "CheckPoint", m_isCheckPoint );
    	dataNode.putString( "Comment", m_comment );
        return dataNode;
    }

    /**
     * Returns the shared static array itself, not a copy, so changing an entry changes it for
     * every EnterText.
     */
    public String[] getVisisbleFields(){
    	return s_visibleFields;
    }
    
}
