/*
 * Holds the settings of a script command that sends keys, and copies them to and from a DataNode
 * tree. Plain attributes are read and written one key at a time. Up to three single helper objects
 * and an ordered list of key-record helpers are stored as child nodes tagged "helper" and rebuilt
 * on load. The variable lookup and rename methods cover the same two strings and the same helpers.
 * Defaults in the field declarations hold only until fromDataNode or fromScriptElement overwrites
 * them.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class SendKeys extends ElementInstance {

	/**
	 * Shared static array that getVisisbleFields hands out as it is, so any change a caller makes
	 * to it shows for every instance.
	 */
	public static String [] s_visibleFields = {
		"HoldTime", "DelayTime", "CheckPoint",
		"Comment",
	};
	
	// attributes
	boolean m_useRecorded = true;
	boolean m_nowaitForKeys = false;
	boolean m_useWaitImage = false;
	int m_totalWait = 200;
	int m_holdTime = 200;
	int m_delayTime = 500;
	String m_vkeyString = "";
	String m_keyMode = "Alpha";
	boolean m_sendOnlyTouchDown = false;
	double m_timeout = 30;
	boolean m_failOnTimeout = true;
	String m_failMessage = "";
	String m_errorType = "";
	String m_mainCategory = "";
	int m_errorCodeValue = 0;
	String m_subCategory = "";
	boolean m_isCheckPoint = false;
	String m_comment = "";
	
	// helpers;
	HelperWaitImage m_helperWaitImage = null;
	HelperWaitState m_helperWaitState = null;
	/**
	 * Starts as an empty array rather than null, so the loops over it in containsVariable,
	 * renameVariable and toDataNode need no null check; its order is the order of the helper child
	 * nodes.
	 */
	HelperKeyRecordTime[] m_helperKey = new HelperKeyRecordTime[0];
	HelperResource m_helperResource = null;
	
	public SendKeys(ScriptElement scriptElement,
			boolean parseXMLData) {
		super(scriptElement);
		// When parseXMLData is false the field defaults stand; otherwise the inherited
		// fromScriptElement runs after the superclass has taken the script element.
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
	public boolean getUseRecorded() {
		return m_useRecorded;
	}

	public void setUseRecorded(boolean newValue) {
		m_useRecorded = newValue;
	}

	public boolean getNoWaitForKeyPresses() {
		return m_nowaitForKeys;
	}

	public void setNoWaitForKeyPresses(boolean newValue) {
		m_nowaitForKeys = newValue;
	}

	public boolean getUseWaitImage() {
		return m_useWaitImage;
	}

	public void setUseWaitImage(boolean newValue) {
		m_useWaitImage = newValue;
	}

	public int getTotalWait() {
		return m_totalWait;
	}

	public void setTotalWait(int newValue) {
		m_totalWait = newValue;
	}

	public int getHoldTime() {
		return m_holdTime;
	}

	public void setHoldTime(int newValue) {
		m_holdTime = newValue;
	}

	public int getDelayTime() {
		return m_delayTime;
	}

	public void setDelayTime(int newValue) {
		m_delayTime = newValue;
	}
	
	public String getVkeyString() {
		return m_vkeyString;
	}

	public void setVkeyString(String newValue) {
		m_vkeyString = newValue;
	}

	public String getKeyMode() {
		return m_keyMode;
	}

	public void setKeyMode(String newValue) {
		m_keyMode = newValue;
	}

	public boolean getSendOnlyTouchDown() {
		return m_sendOnlyTouchDown;
	}

	public void setSendOnlyTouchDown(boolean newValue) {
		m_sendOnlyTouchDown = newValue;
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

	public String getFailMessage() {
		return m_failMessage;
	}

	public void setFailMessage(String newValue) {
		m_failMessage = newValue;
	}

	public String getErrorType() {
		return m_errorType;
	}

	public void setErrorType(String newValue) {
		m_errorType = newValue;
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

	public boolean getCheckPoint() {
		// Reports the stored flag only while snapshots are enabled. setCheckPoint and toDataNode
		// use the raw field, so a saved CheckPoint of true survives even while
		// isSnapshotDisabled() returns true.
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
	
	
	// helpers setters and getters
	public HelperWaitImage getHelperWaitImage() {
		return m_helperWaitImage;
	}

	/**
	 * Creates the helper on first use and returns the same instance afterwards. fromDataNode
	 * relies on this to get a non-null object to load into, and it reuses one that already exists.
	 */
	public HelperWaitImage getAlwaysHelperWaitImage() {
		if(m_helperWaitImage == null) {
			m_helperWaitImage = new HelperWaitImage();
		}
		return m_helperWaitImage;
	}

	public void setHelperWaitImage(HelperWaitImage helper) {
		m_helperWaitImage = helper;
	}
	
	public HelperWaitState getHelperWaitState() {
		return m_helperWaitState;
	}

	public HelperWaitState getAlwaysHelperWaitState() {
		if(m_helperWaitState == null) {
			m_helperWaitState = new HelperWaitState();
		}
		return m_helperWaitState;
	}

	public void setHelperWaitState(HelperWaitState helper) {
		m_helperWaitState = helper;
	}
	
	/**
	 * Grows the array by one, copying the old entries in order and placing the new empty helper
	 * last; for example, a length of 2 becomes 3 with the new object at index 2. The caller fills
	 * in the returned object.
	 */
	public HelperKeyRecordTime growHelperKeyRecordTime() {
		HelperKeyRecordTime newObj = new HelperKeyRecordTime();
		HelperKeyRecordTime[] oldArray = m_helperKey;
		m_helperKey = new HelperKeyRecordTime[m_helperKey.length + 1];
		for(int i=0;i<oldArray.length;i++) {
			m_helperKey[i] = oldArray[i];
		}
		m_helperKey[oldArray.length] = newObj;
		return newObj;
	}
	
	/**
	 * Builds an array one shorter and copies every entry except the one that is the same object as
	 * oldVar, compared by reference and not by equals. Entries after it shift down by one, so
	 * removing B from [A, B, C] gives [A, C].
	 */
	public void removeHelperKeyRecordTime(HelperKeyRecordTime oldVar) {
		HelperKeyRecordTime[] oldArray = m_helperKey;
		m_helperKey = new HelperKeyRecordTime[oldArray.length - 1];
		boolean foundVar = false;
		for(int i=0;i<oldArray.length;i++) {
			if(oldArray[i] == oldVar) {
				foundVar = true;
			} else if(foundVar) {
				m_helperKey[i-1] = oldArray[i];
			} else {
				m_helperKey[i] = oldArray[i];
			}
		}		
	}
	
	/**
	 * Returns the live internal array, not a copy. Grow and remove replace it with a new array, so
	 * a reference a caller holds goes stale after either call.
	 */
	public HelperKeyRecordTime[] getHelperKeyRecordTime() {
		return m_helperKey;
	}
	
	public void resetHelperKeyRecordTime() {
		m_helperKey = new HelperKeyRecordTime[0];
	}
	
	public HelperResource getHelperResource() {
		return m_helperResource;
	}

	public HelperResource getAlwaysHelperResource() {
		if(m_helperResource == null) {
			m_helperResource = new HelperResource();
		}
		return m_helperResource;
	}

	public void setHelperResource(HelperResource helper) {
		m_helperResource = helper;
	}
	
	/**
	 * Checks VkeyString and FailMessage through VariableUtil, then each helper that is present,
	 * and returns at the first hit. Other text fields such as Comment and ErrorType are not
	 * searched.
	 */
	public boolean containsVariable(String variable) {
		VariableUtil varUtil;
		varUtil = new VariableUtil(m_vkeyString);
		if(varUtil.contains(variable)) return true;
		varUtil = new VariableUtil(m_failMessage);
		if(varUtil.contains(variable)) return true;
		if(m_helperWaitImage != null) {
			if(m_helperWaitImage.containsVariable(variable)) return true;
		}
		if(m_helperWaitState != null) {
			if(m_helperWaitState.containsVariable(variable)) return true;
		}
		for(int iHelperKeyRecordTime=0;iHelperKeyRecordTime<m_helperKey.length;iHelperKeyRecordTime++) {
			if(m_helperKey[iHelperKeyRecordTime].containsVariable(variable)) return true;
		}
		if(m_helperResource != null) {
			if(m_helperResource.containsVariable(variable)) return true;
		}
		return false;
	}
	
	/**
	 * Rewrites the same two strings and the same helpers that containsVariable searches, and
	 * stores the renamed strings back into the fields.
	 */
	public void renameVariable(String variable, String replace) {
		VariableUtil varUtil;
		varUtil = new VariableUtil(m_vkeyString);
		m_vkeyString = varUtil.rename(variable, replace);
		varUtil = new VariableUtil(m_failMessage);
		m_failMessage = varUtil.rename(variable, replace);
		if(m_helperWaitImage != null) {
			m_helperWaitImage.renameVariable(variable,replace);
		}
		if(m_helperWaitState != null) {
			m_helperWaitState.renameVariable(variable,replace);
		}
		for(int iHelperKeyRecordTime=0;iHelperKeyRecordTime<m_helperKey.length;iHelperKeyRecordTime++) {
			m_helperKey[iHelperKeyRecordTime].renameVariable(variable,replace);
		}
		if(m_helperResource != null) {
			m_helperResource.renameVariable(variable,replace);
		}
	}
	
	@Override
	public BranchObject[] getElementBranches() {
		return new BranchObject[] {
		};
	}	
	
	// flat file
	public void fromDataNode(DataNode dataNode) {
		// Loads without recursion; recursive is only passed on to the helpers' own fromDataNode.
		fromDataNode(dataNode,false);
	}
	
	public void fromDataNode(DataNode dataNode,boolean recursive) {
		// Every key read here must match the key written by toDataNode(DataNode, boolean), or a
		// saved value will not come back on load.
		m_id = dataNode.getInt("ID");
		m_desc = dataNode.get("desc");
		m_xPos = dataNode.getInt("X");
		m_yPos = dataNode.getInt("Y");
		m_useRecorded = dataNode.getBool("UseRecorded");
		m_nowaitForKeys = dataNode.getBool("NoWaitForKeyPresses");
		m_useWaitImage = dataNode.getBool("UseWaitImage");
		m_totalWait = dataNode.getInt("TotalWait");
		m_holdTime = dataNode.getInt("HoldTime");
		m_delayTime = dataNode.getInt("DelayTime");
		m_vkeyString = dataNode.getString("VkeyString");
		m_keyMode = dataNode.getString("KeyMode");
		m_sendOnlyTouchDown = dataNode.getBool("SendOnlyTouchDown");
		m_timeout = dataNode.getDouble("Timeout");
		m_failOnTimeout = dataNode.getBool("FailOnTimeout");
		m_failMessage = dataNode.getString("FailMessage");
		m_errorType = dataNode.getString("ErrorType");
		m_mainCategory = dataNode.getString("MainCategory");
		m_errorCodeValue = dataNode.getInt("ErrorCodeValue");
		m_subCategory = dataNode.getString("SubCategory");
		m_isCheckPoint = dataNode.getBool("CheckPoint");
		m_comment = dataNode.getString("Comment");
		// A helper present in the node is loaded into the existing or newly created object. When
		// the child is absent the helper is cleared, so state from an earlier load does not
		// linger.
		DataNode helpHelperWaitImage = dataNode.findChild("helper", "HelperWaitImage"); 
		if(helpHelperWaitImage != null) {
			this.getAlwaysHelperWaitImage();
			m_helperWaitImage.fromDataNode(helpHelperWaitImage,recursive);
		} else {
			m_helperWaitImage = null;
		}
		DataNode helpHelperWaitState = dataNode.findChild("helper", "HelperWaitState"); 
		if(helpHelperWaitState != null) {
			this.getAlwaysHelperWaitState();
			m_helperWaitState.fromDataNode(helpHelperWaitState,recursive);
		} else {
			m_helperWaitState = null;
		}
		// Clears the list first; otherwise loading into an object that already holds key records
		// would append the new records after the old ones.
		resetHelperKeyRecordTime();
		DataNode[] helpHelperKeyRecordTime = dataNode.findChildren("helper", "HelperKeyRecordTime"); 
		for(int iHelperKeyRecordTime=0;iHelperKeyRecordTime<helpHelperKeyRecordTime.length;iHelperKeyRecordTime++) {
			// Each child node, in the order findChildren returns them, gets its own new helper
			// appended to the array.
			HelperKeyRecordTime newObj = growHelperKeyRecordTime();
			newObj.fromDataNode(helpHelperKeyRecordTime[iHelperKeyRecordTime],recursive);
		}
		DataNode helpHelperResource = dataNode.findChild("helper", "HelperResource"); 
		if(helpHelperResource != null) {
			this.getAlwaysHelperResource();
			m_helperResource.fromDataNode(helpHelperResource,recursive);
		} else {
			m_helperResource = null;
		}
	}

	public DataNode toDataNode(boolean recursive) {
		// Builds a fresh "command" node named "SendKeys" and lets the two-argument overload fill
		// it; that overload can also write into a node the caller supplies.
		DataNode dataNode = new DataNode("command");
		dataNode.setName("SendKeys");
		return toDataNode(dataNode,recursive);
	}


	public DataNode toDataNode(DataNode dataNode,boolean recursive) {
		dataNode.putInt("ID",m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X",m_xPos);
		dataNode.putInt("Y",m_yPos);
		dataNode.putBool("UseRecorded",m_useRecorded);
		dataNode.putBool("NoWaitForKeyPresses",m_nowaitForKeys);
		dataNode.putBool("UseWaitImage",m_useWaitImage);
		dataNode.putInt("TotalWait",m_totalWait);
		dataNode.putInt("HoldTime",m_holdTime);
		dataNode.putInt("DelayTime",m_delayTime);
		dataNode.putString("VkeyString",m_vkeyString);
		dataNode.putString("KeyMode",m_keyMode);
		dataNode.putBool("SendOnlyTouchDown",m_sendOnlyTouchDown);
		dataNode.putDouble("Timeout",m_timeout);
		dataNode.putBool("FailOnTimeout",m_failOnTimeout);
		dataNode.putString("FailMessage",m_failMessage);
		dataNode.putString("ErrorType",m_errorType);
		dataNode.putString("MainCategory",m_mainCategory);
		dataNode.putInt("ErrorCodeValue",m_errorCodeValue);
		dataNode.putString("SubCategory",m_subCategory);
		dataNode.putBool("CheckPoint",m_isCheckPoint);
		dataNode.putString("Comment",m_comment);
		// Helpers are added as child nodes only when set, in the fixed order wait image, wait
		// state, key records, resource.
		if(m_helperWaitImage != null) {
			dataNode.addChild(m_helperWaitImage.toDataNode(recursive));
		}
		if(m_helperWaitState != null) {
			dataNode.addChild(m_helperWaitState.toDataNode(recursive));
		}
		for(int iHelperKeyRecordTime=0;iHelperKeyRecordTime<m_helperKey.length;iHelperKeyRecordTime++) {
			dataNode.addChild(m_helperKey[iHelperKeyRecordTime].toDataNode(recursive));
		}
		if(m_helperResource != null) {
			dataNode.addChild(m_helperResource.toDataNode(recursive));
		}
		return dataNode;
	}


	public String[] getVisisbleFields() {
		return s_visibleFields;
	}
    
}
