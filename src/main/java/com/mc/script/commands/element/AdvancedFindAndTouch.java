/*
 * Holds the settings of a script step that combines a find helper with a touch helper. It keeps
 * the names of the active find and touch helpers, a timeout, failure and error classification
 * fields, a return code and messages. It also keeps up to five helper objects: wait image, wait
 * state, wait text, regular touch and swipe. Each helper stays null until a getAlways... accessor
 * or fromDataNode creates it. Only non-null helpers are searched for variables, renamed, or
 * written out as child nodes. fromDataNode finds each helper child by tag "helper" and class name,
 * so a helper missing from the node becomes null.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class AdvancedFindAndTouch extends ElementInstance
{
	/**
	 * Lists only CheckPoint and Comment, although toDataNode writes many more keys plus helper
	 * children.
	 */
	public static String[] s_visibleFields = new String[] {						
		"CheckPoint",
		"Comment"
	};
	
	// properties		
	String m_activeFindHelper = "HelperWaitImage";
	/**
	 * The active helper names are plain strings saved and loaded as is; nothing in this class
	 * links them to which helper fields are non-null.
	 */
	String m_activeTouchHelper = "HelperRegularTouch";
	
	/**
	 * The timeout is a double here and goes through putDouble and getDouble.
	 */
	double m_timeout = 30;
	boolean m_failOnTimeout = true;
	String m_mainCategory = "";
	int m_errorCodeValue = 0;
	String m_subCategory = "";
	String m_errorType = "";
	boolean m_isCheckPoint = true;
	String m_comment = "";
	String m_scriptReturnCode = "Failure";
	String m_resultMessage = "";
	/**
	 * m_failMessage and m_resultMessage are the only own string fields searched and renamed for
	 * variables; the names and category strings are not.
	 */
	String m_failMessage = "";
	
	// state
	HelperWaitImage m_helperWaitImage = null;	
	/**
	 * A null helper means that helper is absent: containsVariable, renameVariable and toDataNode
	 * skip it rather than create it.
	 */
	HelperWaitState m_helperWaitState = null;
	HelperWaitText m_helperWaitText = null;
	HelperRegularTouch m_helperRegularTouch = null;
	HelperSwipe m_helperSwipe = null;
	
	public AdvancedFindAndTouch(ScriptElement scriptElement, boolean parseXMLData) {
		super( scriptElement );		
		if ( parseXMLData ) { fromScriptElement(); }
	}

	@Override
	public boolean supportsChildren() { return false; }

	@Override
	public boolean supportsReturn() { return false; }
	
	public String getActiveFindHelper() {
		return m_activeFindHelper;
	}

	public void setActiveFindHelper(String newValue) {		
		m_activeFindHelper = newValue;
	}
	
	public String getActiveTouchHelper() {
		return m_activeTouchHelper;
	}

	public void setActiveTouchHelper(String newValue) {		
		m_activeTouchHelper = newValue;
	}
	
	public double getTimeout() {
		return m_timeout;
	}

	public void setTimeout(double newValue) {		
		m_timeout = newValue;
	}

	public boolean getFailOnTimeout() {
		return m_failOnTimeout;
	}

	public void setFailOnTimeout(boolean newValue) {
		m_failOnTimeout = newValue;
	}	
		
	public String getMainCategory() {
		return m_mainCategory;
	}

	public void setMainCategory(String newValue) {		
		m_mainCategory = newValue;
	}
	
	public int getErrorCodeValue() {
		return m_errorCodeValue;
	}

	public void setErrorCodeValue(int newValue) {		
		m_errorCodeValue = newValue;
	}

	public String getSubCategory() {
		return m_subCategory;
	}

	public void setSubCategory(String newValue) {		
		m_subCategory = newValue;
	}
	
	public String getErrorType() {
		return m_errorType;
	}

	public void setErrorType(String newValue) {		
		m_errorType = newValue;
	}
	
	/**
	 * When FailOnTimeout is true the stored flag is returned as is; only when it is false can
	 * isSnapshotDisabled() force false. Example: with m_isCheckPoint true and snapshots disabled,
	 * the result is true if failOnTimeout is true and false if it is false.
	 */
	@Override
	public boolean getCheckPoint() {
		if ( getFailOnTimeout() ) {
			return m_isCheckPoint;
		} else {
			if ( isSnapshotDisabled() ) { return false; }
			return m_isCheckPoint;
		}
	}

	@Override
	public void setCheckPoint(boolean newValue) {
		m_isCheckPoint = newValue;
	}
	
	@Override
	public String getComment() {
		return m_comment;
	}

	@Override
	public void setComment(String newValue) {		
		m_comment = newValue;
	}
	
	public String getScriptReturnCode() {
		return m_scriptReturnCode;
	}

	public void setScriptReturnCode(String newValue) {		
		m_scriptReturnCode = newValue;
	}
	
	public String getResultMessage() {
		return m_resultMessage;
	}

	public void setResultMessage(String newValue) {		
		m_resultMessage = newValue;
	}
	
	public String getFailMessage() {
		return m_failMessage;
	}

	public void setFailMessage(String newValue) {		
		m_failMessage = newValue;
	}
	            
	/**
	 * Plain getter that may return null; use getAlwaysHelperWaitImage when a helper must exist.
	 */
	public HelperWaitImage getHelperWaitImage() {
		return m_helperWaitImage;
	}

	/**
	 * Creates and stores a default helper on first call, so the plain getter, containsVariable and
	 * toDataNode see it afterwards. Later calls return the same instance.
	 */
	public HelperWaitImage getAlwaysHelperWaitImage() {
		if (m_helperWaitImage == null) { m_helperWaitImage = new HelperWaitImage(); }
		return m_helperWaitImage;
	}
	
	/**
	 * Passing null removes the helper from variable search, rename and serialization.
	 */
	public void setHelperWaitImage(HelperWaitImage helper) {
		this.m_helperWaitImage = helper;
	}
	
	public HelperWaitState getHelperWaitState() {
		return m_helperWaitState;
	}

	/**
	 * Same lazy-create pattern as getAlwaysHelperWaitImage, for the wait-state helper.
	 */
	public HelperWaitState getAlwaysHelperWaitState() {
		if (m_helperWaitState == null) { m_helperWaitState = new HelperWaitState(); }
		return m_helperWaitState;
	}

	public void setHelperWaitState(HelperWaitState helper) {
		this.m_helperWaitState = helper;
	}
	
	public HelperWaitText getHelperWaitText() {
		return m_helperWaitText;
	}
	
	/**
	 * Same lazy-create pattern, for the wait-text helper.
	 */
	public HelperWaitText getAlwaysHelperWaitText() {
		if (m_helperWaitText == null) { m_helperWaitText = new HelperWaitText(); }
		return m_helperWaitText;	
	}
	
	public void setHelperWaitText(HelperWaitText helper) {
		this.m_helperWaitText = helper;
	}
	
	public HelperRegularTouch getHelperRegularTouch() {
		return m_helperRegularTouch;
	}
	
	/**
	 * Same lazy-create pattern, for the regular-touch helper.
	 */
	public HelperRegularTouch getAlwaysHelperRegularTouch() {
		if (m_helperRegularTouch == null) { m_helperRegularTouch = new HelperRegularTouch(); }
		return m_helperRegularTouch;
	}
	
	public void setHelperRegularTouch(HelperRegularTouch helper) {
		this.m_helperRegularTouch = helper;
	}
	
	public HelperSwipe getHelperSwipe() {
		return m_helperSwipe;
	}
	
	/**
	 * Same lazy-create pattern, for the swipe helper.
	 */
	public HelperSwipe getAlwaysHelperSwipe() {
		if (m_helperSwipe == null) { m_helperSwipe = new HelperSwipe(); }
		return m_helperSwipe;
	}
	
	public void setHelperSwipe(HelperSwipe helper) {
		this.m_helperSwipe = helper;
	}
	
	/**
	 * Checks the result message, then the fail message, then each non-null helper in the order
	 * image, state, text, touch, swipe. It returns true at the first hit.
	 */
	@Override
	public boolean containsVariable(String variable) {										
		
		VariableUtil varUtil = new VariableUtil(m_resultMessage);		
		if (varUtil.contains(variable))
			return true;
		
		varUtil = new VariableUtil(m_failMessage);		
		if (varUtil.contains(variable))
			return true;
		
		if (m_helperWaitImage != null && m_helperWaitImage.containsVariable(variable)) {
			return true;
		}
		
		if (m_helperWaitState != null && m_helperWaitState.containsVariable(variable))
			return true;
		
		if (m_helperWaitText != null && m_helperWaitText.containsVariable(variable)) {
			return true;
		}
		
		if (m_helperRegularTouch != null && m_helperRegularTouch.containsVariable(variable)) {
			return true;
		}
		
		if (m_helperSwipe != null && m_helperSwipe.containsVariable(variable)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Renames in both message strings and then in every non-null helper. Null helpers are skipped
	 * rather than created, so a rename never adds a helper.
	 */
	@Override
	public void renameVariable(String variable, String replace) {
		VariableUtil varUtil = new VariableUtil(m_resultMessage);		
		m_resultMessage = varUtil.rename(variable, replace);
		
		varUtil = new VariableUtil(m_failMessage);		
		m_failMessage = varUtil.rename(variable, replace);
		
		if (m_helperWaitImage != null)
			m_helperWaitImage.renameVariable(variable, replace);
		
		if (m_helperWaitState != null)
			m_helperWaitState.renameVariable(variable, replace);
		
		if (m_helperWaitText != null)
			m_helperWaitText.renameVariable(variable, replace);
		
		if (m_helperRegularTouch != null)
			m_helperRegularTouch.renameVariable(variable, replace);
		
		if (m_helperSwipe != null)
			m_helperSwipe.renameVariable(variable, replace);			
	}

	/**
	 * Returns an empty array, so this element adds no outgoing branches.
	 */
	@Override
	public BranchObject[] getElementBranches() {
		return new BranchObject[] {
				
		};
	}
	
	/**
	 * Delegates with recursive false, which is then passed to each helper's fromDataNode.
	 */
	@Override
	public void fromDataNode(DataNode dataNode) {		
		fromDataNode(dataNode, false);		
	}
	
	/**
	 * Replaces every scalar field, then rebuilds the helper set from the node. A helper child that
	 * is found is loaded into an existing or a newly created helper, and a helper that is not
	 * found is set to null. Helpers from earlier state therefore do not survive a reload.
	 */
	@Override
	public void fromDataNode(DataNode dataNode, boolean recursive) {				
		m_id = dataNode.getInt("ID");
		m_desc = dataNode.get("desc");
		m_xPos = dataNode.getInt("X");
		m_yPos = dataNode.getInt("Y");
		
		m_activeFindHelper = dataNode.getString("ActiveFindHelper");
		m_activeTouchHelper = dataNode.getString("ActiveTouchHelper");
		
		m_timeout = dataNode.getDouble("Timeout");				
		m_failOnTimeout = dataNode.getBool("FailOnTimeout");
		m_mainCategory = dataNode.getString("MainCategory");
		m_errorCodeValue = dataNode.getInt("ErrorCodeValue");		
		m_subCategory = dataNode.getString("SubCategory");		
		m_errorType = dataNode.getString("ErrorType");
		
		m_isCheckPoint = dataNode.getBool("CheckPoint");		
		m_comment = dataNode.getString("Comment");
		
		m_scriptReturnCode = dataNode.getString("ScriptReturnCode");
		m_resultMessage = dataNode.getString("ResultMessage");
		m_failMessage = dataNode.getString("FailMessage");		
		
		DataNode helpHelperWaitImage = dataNode.findChild("helper", "HelperWaitImage");
		if ( helpHelperWaitImage != null ) {
			// Called for its side effect of creating m_helperWaitImage when it is null; without it
			// the next line would dereference null on a first load. The same step guards each
			// helper below.
			getAlwaysHelperWaitImage();
			m_helperWaitImage.fromDataNode(helpHelperWaitImage, recursive); 
		} else {
			m_helperWaitImage = null;
		}
			
		DataNode helpHelperWaitState = dataNode.findChild("helper", "HelperWaitState");
		if ( helpHelperWaitState != null ) {
			getAlwaysHelperWaitState();
			m_helperWaitState.fromDataNode(helpHelperWaitState, recursive); 
		} else {
			m_helperWaitState = null;
		}
		
		DataNode helpHelperWaitText = dataNode.findChild("helper", "HelperWaitText");
		if ( helpHelperWaitText != null ) {
			getAlwaysHelperWaitText();
			m_helperWaitText.fromDataNode(helpHelperWaitText, recursive); 
		} else {
			m_helperWaitText = null;
		}
		
		DataNode helpHelperRegularTouch = dataNode.findChild("helper", "HelperRegularTouch");
		if ( helpHelperRegularTouch != null ) {
			getAlwaysHelperRegularTouch();
			m_helperRegularTouch.fromDataNode(helpHelperRegularTouch, recursive); 
		} else {
			m_helperRegularTouch = null;
		}
		
		DataNode helpHelperSwipe = dataNode.findChild("helper", "HelperSwipe");
		if ( helpHelperSwipe != null ) {
			getAlwaysHelperSwipe();
			m_helperSwipe.fromDataNode(helpHelperSwipe, recursive); 
		} else {
			m_helperSwipe = null;
		} 			
	}

	/**
	 * The tag "command" and the name "AdvancedFindAndTouch" mark the element type on the node; the
	 * overload below fills in the values.
	 */
	@Override
	public DataNode toDataNode(boolean recursive) {
		
		DataNode dataNode = new DataNode("command");
		dataNode.setName("AdvancedFindAndTouch");
		
		return toDataNode(dataNode, recursive);
	}
	
	/**
	 * Writes the scalars, then appends one child per non-null helper, passing recursive through.
	 * fromDataNode looks helpers up by tag "helper" and class name, so each helper's node must
	 * carry those for a round trip.
	 */
	public DataNode toDataNode(DataNode dataNode, boolean recursive) {
		
		dataNode.putInt("ID", m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X", m_xPos);
		dataNode.putInt("Y", m_yPos);
		
		dataNode.putString("ActiveFindHelper", m_activeFindHelper);
		dataNode.putString("ActiveTouchHelper", m_activeTouchHelper);
		
		dataNode.putDouble("Timeout", m_timeout);
		dataNode.putBool("FailOnTimeout", m_failOnTimeout);		
		dataNode.putString("MainCategory", m_mainCategory);
		dataNode.putInt("ErrorCodeValue", m_errorCodeValue);
		dataNode.putString("SubCategory", m_subCategory);
		dataNode.putString("ErrorType", m_errorType);
		
		dataNode.putBool("CheckPoint", m_isCheckPoint);		
		dataNode.putString("Comment", m_comment);		
		
		dataNode.putString("ScriptReturnCode", m_scriptReturnCode);
		dataNode.putString("ResultMessage", m_resultMessage);
		dataNode.putString("FailMessage", m_failMessage);
		
		if (m_helperWaitImage != null) {
			dataNode.addChild(m_helperWaitImage.toDataNode(recursive));
		}
		
		if (m_helperWaitState != null) {
			dataNode.addChild(m_helperWaitState.toDataNode(recursive));
		}
		
		if (m_helperWaitText != null) {
			dataNode.addChild(m_helperWaitText.toDataNode(recursive));
		}
		
		if (m_helperRegularTouch != null) {
			dataNode.addChild(m_helperRegularTouch.toDataNode(recursive));
		}
		
		if (m_helperSwipe != null) {
			dataNode.addChild(m_helperSwipe.toDataNode(recursive));
		}
		
		return dataNode;
	}
	
	/**
	 * Returns the shared static array itself, so changing an entry changes it for every instance.
	 */
	@Override
	public String[] getVisisbleFields() {
		return s_visibleFields;
	}
	
}
