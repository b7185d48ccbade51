/*
 * Stores the settings of the ClickText script step: the text or object to click, offsets, hold
 * time, scrolling, an index into matches, a timeout and a margin. These are followed by the values
 * used when the step fails, such as category, error code, return code and messages. Values come
 * from the wrapped ScriptElement at construction or from a DataNode through fromDataNode.
 * toDataNode writes every field back under the same key, so save and reload keep all of them. Only
 * the result and fail messages are searched for variables and rewritten on rename.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.device.commands.service.OnDeviceScroll;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class ClickText extends ElementInstance {

	/**
	 * These names are the DataNode keys toDataNode uses for the same fields. The array is static
	 * and shared by all instances.
	 */
	public static String[] s_visibleFields = new String[] {"UseDescription", "HoldTime", "MarginPercent", "CheckPoint", "Comment"};

	String m_textToClick = "";
	boolean m_useDescription = false;
	String m_objectToClick = "";
	int m_xOffset = 0;
	int m_yOffset = 0;
	/**
	 * Defaults to 50. Like the other ints here, it is copied exactly as read from the node with
	 * getInt.
	 */
	int m_holdTime = 50;
	/**
	 * Scroll direction and size are kept as the int values of the OnDeviceScroll enums, starting
	 * at NONE and SMALL. fromDataNode copies whatever int it reads without checking it against the
	 * enums.
	 */
	int m_scrollDirection = OnDeviceScroll.ScrollDirection.NONE.intVal;
	int m_scrollSize = OnDeviceScroll.ScrollSize.SMALL.intVal;
	String m_deviceXMLString = "";
	/**
	 * The numeric index and its string form are stored and saved separately; neither is derived
	 * from the other here.
	 */
	int m_textIndex = 1;
	String m_textIndexString = "";
	/**
	 * Saved and read back as a double through putDouble and getDouble, so fractional values such
	 * as 2.5 survive a round trip.
	 */
	double m_timeout = 30.0;
	boolean m_failOnTimeout = true;
	/**
	 * Defaults to -1 and is saved and restored as a plain int. It is one of the fields listed as
	 * visible.
	 */
	int m_marginPercent = -1;

	String m_mainCategory = "";
	int m_errorCodeValue = 0;
	String m_subCategory = "";
	String m_errorType = "";
	/**
	 * The failure fields start empty or zero, except the return code, which defaults to Failure.
	 */
	String m_scriptReturnCode = "Failure";
	String m_resultMessage = "";
	String m_failMessage = "";
	/**
	 * Starts true here, unlike BrowserOpen. getCheckPoint still reports false while snapshots are
	 * disabled.
	 */
	boolean m_isCheckPoint = true;
	String m_comment = "";

	public ClickText(ScriptElement scriptElement, boolean parseXMLData) {
		super(scriptElement);

		if(parseXMLData) {
			// The ScriptElement is parsed only when parseXMLData is true; otherwise the defaults
			// declared above stay in place.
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

	public String getTextToClick() { return m_textToClick; }
	public void setTextToClick(String newValue) { m_textToClick = newValue; }

	public boolean getUseDescription() { return m_useDescription; }
	public void setUseDescription(boolean newValue) { m_useDescription = newValue; }

	public String getObjectToClick() { return m_objectToClick; }
	public void setObjectToClick(String newValue) { m_objectToClick = newValue; }

	public int getXOffset() { return m_xOffset; }
	public void setXOffset(int newValue) { m_xOffset = newValue; }

	public int getYOffset() { return m_yOffset; }
	public void setYOffset(int newValue) { m_yOffset = newValue; }

	public int getHoldTime() { return m_holdTime; }
	public void setHoldTime(int newValue) { m_holdTime = newValue; }

	public int getScrollDirection() { return m_scrollDirection; }
	public void setScrollDirection(int newValue) { m_scrollDirection = newValue; }

	public int getScrollSize() { return m_scrollSize; }
	public void setScrollSize(int newValue) { m_scrollSize = newValue; }

	public String getDeviceXMLString() { return m_deviceXMLString; }
	public void setDeviceXMLString(String newValue) { m_deviceXMLString = newValue; }

	public int getTextIndex() { return m_textIndex; }
	public void setTextIndex(int newValue) { m_textIndex = newValue; }

	public String getTextIndexString() { return m_textIndexString; }
	public void setTextIndexString(String newValue) { m_textIndexString = newValue; }

	public double getTimeout() { return m_timeout; }
	public void setTimeout(double newValue) { m_timeout = newValue; }

	public boolean getFailOnTimeout() { return m_failOnTimeout; }
	public void setFailOnTimeout(boolean newValue) { m_failOnTimeout = newValue; }

	public int getMarginPercent() { return m_marginPercent; }
	public void setMarginPercent(int newValue) { m_marginPercent = newValue; }

	//for failure results
	public String getMainCategory() { return m_mainCategory; }
	public void setMainCategory(String newValue) { m_mainCategory = newValue; }

	public int getErrorCodeValue() { return m_errorCodeValue; }
	public void setErrorCodeValue(int newValue) { m_errorCodeValue = newValue; }

	public String getSubCategory() { return m_subCategory; }
	public void setSubCategory(String newValue) { m_subCategory = newValue; }

	public String getErrorType() { return m_errorType; }
	public void setErrorType(String newValue) { m_errorType = newValue; }

	public String getScriptReturnCode() { return m_scriptReturnCode; }
	public void setScriptReturnCode(String newValue) { m_scriptReturnCode = newValue; }

	public String getResultMessage() { return m_resultMessage; }
	public void setResultMessage(String newValue) { m_resultMessage = newValue; }

	public String getFailMessage() { return m_failMessage; }
	public void setFailMessage(String newValue) { m_failMessage = newValue; }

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
		// Each message is parsed by its own VariableUtil. The result message is checked first, and
		// a match there returns at once.
		VariableUtil varUtil = new VariableUtil(m_resultMessage);
		if(varUtil.contains(variable)) {
			return true;
		}
		varUtil = new VariableUtil(m_failMessage);
		if(varUtil.contains(variable)) {
			return true;
		}
		return false;
	}

	@Override
	public void renameVariable(String variable, String replace) {
		VariableUtil varUtil = new VariableUtil(m_resultMessage);
		// Java strings are immutable, so the text returned by rename must be stored back into the
		// field. The same is done for the fail message next.
		m_resultMessage = varUtil.rename(variable, replace);
		varUtil = new VariableUtil(m_failMessage);
		m_failMessage = varUtil.rename(variable, replace);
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
		// desc is read with the plain get and saved with put, while the other text fields use
		// getString and putString.
		m_desc = dataNode.get("desc");
		m_xPos = dataNode.getInt("X");
		m_yPos = dataNode.getInt("Y");
		m_textToClick = dataNode.getString("TextToClick");
		m_useDescription =  dataNode.getBool("UseDescription");
		m_objectToClick = dataNode.getString("ObjectToClick");
		m_xOffset = dataNode.getInt("XOffset");
		m_yOffset = dataNode.getInt("YOffset");
		m_holdTime = dataNode.getInt("HoldTime");
		m_scrollDirection = dataNode.getInt("ScrollDirection");
		m_scrollSize = dataNode.getInt("ScrollSize");
		m_deviceXMLString = dataNode.getString("DeviceXMLString");
		m_textIndex = dataNode.getInt("TextIndex");
		m_textIndexString = dataNode.getString("TextIndexString");
		m_timeout = dataNode.getDouble("Timeout");
		m_failOnTimeout = dataNode.getBool("FailOnTimeout");
		m_marginPercent = dataNode.getInt("MarginPercent");

		m_mainCategory = dataNode.getString("MainCategory");
		m_errorCodeValue = dataNode.getInt("ErrorCodeValue");
		m_subCategory = dataNode.getString("SubCategory");
		m_errorType = dataNode.getString("ErrorType");
		m_scriptReturnCode = dataNode.getString("ScriptReturnCode");
		m_resultMessage = dataNode.getString("ResultMessage");
		m_failMessage = dataNode.getString("FailMessage");
		m_isCheckPoint = dataNode.getBool("CheckPoint");
		m_comment = dataNode.getString("Comment");
	}

	@Override
	public DataNode toDataNode(boolean recursive) {
		DataNode dataNode = new DataNode("command");
		dataNode.setName("ClickText");

		return toDataNode(dataNode, recursive);
	}

	/**
	 * Public so a caller can fill a node it created itself. Each key written here is read back by
	 * fromDataNode, so one save and load restores every field.
	 */
	public DataNode toDataNode(DataNode dataNode, boolean recursive) {
		dataNode.putInt("ID", m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X", m_xPos);
		dataNode.putInt("Y", m_yPos);
		dataNode.putString("TextToClick", m_textToClick);
		dataNode.putBool("UseDescription", m_useDescription);
		dataNode.putString("ObjectToClick", m_objectToClick);
		dataNode.putInt("XOffset", m_xOffset);
		dataNode.putInt("YOffset", m_yOffset);
		dataNode.putInt("HoldTime", m_holdTime);
		dataNode.putInt("ScrollDirection", m_scrollDirection);
		dataNode.putInt("ScrollSize", m_scrollSize);
		dataNode.putString("DeviceXMLString", m_deviceXMLString);
		dataNode.putInt("TextIndex", m_textIndex);
		dataNode.putString("TextIndexString", m_textIndexString);
		dataNode.putDouble("Timeout", m_timeout);
		dataNode.putBool("FailOnTimeout", m_failOnTimeout);
		dataNode.putInt("MarginPercent", m_marginPercent);

		dataNode.putString("MainCategory", m_mainCategory);
		dataNode.putInt("ErrorCodeValue", m_errorCodeValue);
		dataNode.putString("SubCategory", m_subCategory);
		dataNode.putString("ErrorType", m_errorType);
		dataNode.putString("ScriptReturnCode", m_scriptReturnCode);
		dataNode.putString("ResultMessage", m_resultMessage);
		dataNode.putString("FailMessage", m_failMessage);
		dataNode.putBool("CheckPoint", m_isCheckPoint);
		dataNode.putString("Comment", m_comment);

		return dataNode;
	}

	@Override
	public String[] getVisisbleFields() {
		// Returns the shared static array itself, not a copy.
		return s_visibleFields;
	}
}
