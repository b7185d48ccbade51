/*
 * Stores the settings of a PickData command (a device object reference and its XML, picker wheel
 * values, timeout handling, error classification and result and fail messages) and copies them to
 * and from a DataNode. The constructor either keeps the field defaults or, when parseXMLData is
 * true, fills them through the inherited fromScriptElement. fromDataNode and toDataNode use the
 * same key names, so a node written by one reads back into the same values through the other. Only
 * the result and fail messages take part in variable lookup and renaming.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

//=============================================================================

public class PickData extends ElementInstance
{
	/**
	 * Names returned by getVisisbleFields; this single static array is handed to every caller and
	 * shared by every instance, so changing its contents changes it for all of them.
	 */
	public static String[] s_visibleFields = { "CheckPoint", "Comment" };

	/**
	 * The defaults below hold only for objects that have not yet been loaded; fromDataNode assigns
	 * every one of these fields from the node.
	 */
	String m_deviceObjectId = "";
	String m_deviceXMLString = "";
	String m_pickerWheelValues = "";
	double m_timeout = 30.0;
	boolean m_failOnTimeout = true;
	String m_mainCategory = "";
	int m_errorCodeValue = 0;
	String m_subCategory = "";
	String m_errorType = "";
	/**
	 * Starts as "Failure" rather than empty, so a command that is never given a value stores
	 * "Failure" under ScriptReturnCode.
	 */
	String m_scriptReturnCode = "Failure";
	String m_resultMessage = "";
	String m_failMessage = "";
	/**
	 * Raw stored flag; getCheckPoint also requires snapshots to be enabled, while toDataNode saves
	 * this value unchanged.
	 */
	boolean m_isCheckPoint = true;
	String m_comment = "";

//-----------------------------------------------------------------------------

	public PickData(ScriptElement scriptElement, boolean parseXMLData)
	{
		// Java runs the superclass constructor first and this class's field initializers next, so
		// the defaults are already in place when fromScriptElement runs.
		super(scriptElement);

		// When false the object keeps the defaults, for example m_timeout 30.0 and m_failOnTimeout
		// true, until a setter or fromDataNode changes them.
		if (parseXMLData)
			fromScriptElement();
	}

//-----------------------------------------------------------------------------

	@Override
	public boolean supportsChildren()
	{
		return false;
	}

//-----------------------------------------------------------------------------

	@Override
	public boolean supportsReturn()
	{
		return false;
	}

//-----------------------------------------------------------------------------

	@Override
	public String[] getVisisbleFields()
	{
		return s_visibleFields;
	}

//-----------------------------------------------------------------------------

	public String getDeviceObjectId()
	{
		return m_deviceObjectId;
	}

	public void setDeviceObjectId(String newValue)
	{
		m_deviceObjectId = newValue;
	}

//-----------------------------------------------------------------------------

	public String getDeviceXMLString()
	{
		return m_deviceXMLString;
	}

	public void setDeviceXMLString(String newValue)
	{
		m_deviceXMLString = newValue;
	}

//-----------------------------------------------------------------------------

	public String getPickerWheelValues()
	{
		return m_pickerWheelValues;
	}

	public void setPickerWheelValues(String newValue)
	{
		m_pickerWheelValues = newValue;
	}

//-----------------------------------------------------------------------------

	public double getTimeout()
	{
		return m_timeout;
	}

	public void setTimeout(double newValue)
	{
		m_timeout = newValue;
	}

//-----------------------------------------------------------------------------

	public boolean getFailOnTimeout()
	{
		return m_failOnTimeout;
	}

	public void setFailOnTimeout(boolean newValue)
	{
		m_failOnTimeout = newValue;
	}

//-----------------------------------------------------------------------------

	public String getMainCategory()
	{
		return m_mainCategory;
	}

	public void setMainCategory(String newValue)
	{
		m_mainCategory = newValue;
	}

//-----------------------------------------------------------------------------

	public int getErrorCodeValue()
	{
		return m_errorCodeValue;
	}

	public void setErrorCodeValue(int newValue)
	{
		m_errorCodeValue = newValue;
	}

//-----------------------------------------------------------------------------

	public String getSubCategory()
	{
		return m_subCategory;
	}

	public void setSubCategory(String newValue)
	{
		m_subCategory = newValue;
	}

//-----------------------------------------------------------------------------

	public String getErrorType()
	{
		return m_errorType;
	}

	public void setErrorType(String newValue)
	{
		m_errorType = newValue;
	}

//-----------------------------------------------------------------------------

	public String getScriptReturnCode()
	{
		return m_scriptReturnCode;
	}

	public void setScriptReturnCode(String newValue)
	{
		m_scriptReturnCode = newValue;
	}

//-----------------------------------------------------------------------------

	public String getResultMessage()
	{
		return m_resultMessage;
	}

	public void setResultMessage(String newValue)
	{
		m_resultMessage = newValue;
	}

//-----------------------------------------------------------------------------

	public String getFailMessage()
	{
		return m_failMessage;
	}

	public void setFailMessage(String newValue)
	{
		m_failMessage = newValue;
	}

//-----------------------------------------------------------------------------

	@Override
	public boolean getCheckPoint()
	{
		// Both conditions must hold: with m_isCheckPoint true but snapshots disabled this returns
		// false, and because the stored flag is left untouched, enabling snapshots again makes it
		// return true.
		return (!isSnapshotDisabled() && m_isCheckPoint);
	}

	@Override
	public void setCheckPoint(boolean newValue)
	{
		m_isCheckPoint = newValue;
	}

//-----------------------------------------------------------------------------

	@Override
	public String getComment()
	{
		return m_comment;
	}

	@Override
	public void setComment(String newValue)
	{
		m_comment = newValue;
	}

//-----------------------------------------------------------------------------

	@Override
	public boolean containsVariable(String variable)
	{
		// Checks the result message first and returns as soon as it matches; the fail message is
		// parsed only when the result message has no match.
		VariableUtil varUtil = new VariableUtil(m_resultMessage);

		if (varUtil.contains(variable))
			return true;

		varUtil = new VariableUtil(m_failMessage);

		if (varUtil.contains(variable))
			return true;

		return false;
	}

//-----------------------------------------------------------------------------

	@Override
	public void renameVariable(String variable, String replace)
	{
		// Rewrites both messages, each through its own VariableUtil built from the current text,
		// and stores the returned strings in place of the old ones.
		VariableUtil varUtil = new VariableUtil(m_resultMessage);

		m_resultMessage = varUtil.rename(variable, replace);

		varUtil = new VariableUtil(m_failMessage);

		m_failMessage = varUtil.rename(variable, replace);
	}

//-----------------------------------------------------------------------------

	@Override
	public BranchObject[] getElementBranches()
	{
		// Returns a new empty array rather than null, so callers can iterate the branches without
		// a null check.
		return new BranchObject[0];
	}

//-----------------------------------------------------------------------------

	@Override
	public void fromDataNode(DataNode dataNode)
	{
		fromDataNode(dataNode, false);
	}

//-----------------------------------------------------------------------------

	@Override
	public void fromDataNode(DataNode dataNode, boolean recursive)
	{
		// Every field is overwritten from the node under the same names toDataNode writes; a new
		// field has to be added here and in toDataNode under one shared key, or it is lost on
		// reload.
		m_id = dataNode.getInt("ID");
		m_desc = dataNode.get("desc");
		m_xPos = dataNode.getInt("X");
		m_yPos = dataNode.getInt("Y");
		m_deviceObjectId = dataNode.getString("DeviceObjectId");
		m_deviceXMLString = dataNode.getString("DeviceXMLString");
		m_pickerWheelValues = dataNode.getString("PickerWheelValues");
		m_timeout = dataNode.getDouble("Timeout");
		m_failOnTimeout = dataNode.getBool("FailOnTimeout");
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

//-----------------------------------------------------------------------------

	@Override
	public DataNode toDataNode(boolean recursive)
	{
		// Creates a new node of type "command" named after this class, then fills it through the
		// two-argument overload, which callers can also use to fill a node they supply.
		DataNode dataNode = new DataNode("command");

		dataNode.setName("PickData");

		return toDataNode(dataNode, recursive);
	}

//-----------------------------------------------------------------------------

	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
		dataNode.putInt("ID", m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X", m_xPos);
		dataNode.putInt("Y", m_yPos);
		dataNode.putString("DeviceObjectId", m_deviceObjectId);
		dataNode.putString("DeviceXMLString", m_deviceXMLString);
		dataNode.putString("PickerWheelValues", m_pickerWheelValues);
		dataNode.putDouble("Timeout", m_timeout);
		dataNode.putBool("FailOnTimeout", m_failOnTimeout);
		dataNode.putString("MainCategory", m_mainCategory);
		dataNode.putInt("ErrorCodeValue", m_errorCodeValue);
		dataNode.putString("SubCategory", m_subCategory);
		dataNode.putString("ErrorType", m_errorType);
		dataNode.putString("ScriptReturnCode", m_scriptReturnCode);
		dataNode.putString("ResultMessage", m_resultMessage);
		dataNode.putString("FailMessage", m_failMessage);
		// Saves the raw m_isCheckPoint rather than getCheckPoint, so a disabled snapshot setting
		// does not clear the stored flag.
		dataNode.putBool("CheckPoint", m_isCheckPoint);
		dataNode.putString("Comment", m_comment);

		// Returns the same node it was given, now holding all fields, so the one-argument overload
		// can return it directly.
		return dataNode;
	}

//-----------------------------------------------------------------------------

}

//=============================================================================
