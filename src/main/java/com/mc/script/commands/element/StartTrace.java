/*
 * Holds the settings of a script element that has no children, no return value and no branches. It
 * stores a variable name, a variable type, the name of the active variable helper, a checkpoint
 * flag, a comment and an optional hardcoded-value helper. State comes either from the script
 * element at construction or from a DataNode through fromDataNode. toDataNode writes the same keys
 * back, so the reader and the writer must be changed together.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class StartTrace extends ElementInstance
{
	/**
	 * Editor-visible property names, returned unchanged by getVisisbleFields, so all instances
	 * share this one array; the variable and helper fields are not listed.
	 */
	public static String[] s_visibleFields = new String[] { "CheckPoint", "Comment" };

	public StartTrace(ScriptElement scriptElement, boolean parseXMLData)
	{
		super(scriptElement);

		// Field initializers have already run once super returns, so values parsed here are not
		// overwritten by the defaults below; with parseXMLData false those defaults stay in place.
		if (parseXMLData)
			fromScriptElement();
	}

	@Override
	public boolean supportsChildren()
	{
		return false;
	}

	@Override
	public boolean supportsReturn()
	{
		return false;
	}

	String m_variableName = null;

	public String getVariableName()
	{
		return m_variableName;
	}

	public void setVariableName(String newValue)
	{
		m_variableName = newValue;
	}

	String m_variableType = null;

	public String getVariableType()
	{
		return m_variableType;
	}

	public void setVariableType(String newValue)
	{
		m_variableType = newValue;
	}

	/**
	 * Defaults to the helper class name; fromDataNode replaces it with whatever the stored
	 * ActiveVariableHelper entry yields.
	 */
	String m_activeVariableHelper = "HelperHardcodedValue";

	public String getActiveVariableHelper()
	{
		return m_activeVariableHelper;
	}

	public void setActiveVariableHelper(String newValue)
	{
		m_activeVariableHelper = newValue;
	}

	boolean m_isCheckPoint = false;

	@Override
	public boolean getCheckPoint()
	{
		// True only when the stored flag is set and snapshots are not disabled, e.g. flag true
		// with snapshots disabled gives false; toDataNode writes the raw flag, so the setting is
		// kept while snapshots are off.
		return !isSnapshotDisabled() && m_isCheckPoint;
	}

	@Override
	public void setCheckPoint(boolean newValue)
	{
		m_isCheckPoint = newValue;
	}

	String m_comment = "";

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

	HelperHardcodedValue m_helperHardcodedValue = null;

	public HelperHardcodedValue getHelperHardcodedValue()
	{
		return m_helperHardcodedValue;
	}

	/**
	 * Creates the helper on the first call and returns that same instance afterwards; fromDataNode
	 * relies on this to have an object to load into.
	 */
	public HelperHardcodedValue getAlwaysHelperHardcodedValue()
	{
		if (m_helperHardcodedValue == null)
			m_helperHardcodedValue = new HelperHardcodedValue();
		return m_helperHardcodedValue;
	}

	public void setHelperHardcodedValue(HelperHardcodedValue helper)
	{
		m_helperHardcodedValue = helper;
	}

	@Override
	public boolean containsVariable(String variable)
	{
		// Only the hardcoded-value helper is searched, so with no helper the answer is false.
		if (m_helperHardcodedValue != null && m_helperHardcodedValue.containsVariable(variable))
			return true;

		return false;
	}

	@Override
	public void renameVariable(String variable, String replace)
	{
		// Exact, case-sensitive match on the stored name; a null variable skips this step but is
		// still passed on to the helper.
		if (variable != null && variable.equals(m_variableName))
			m_variableName = replace;
		if (m_helperHardcodedValue != null)
			m_helperHardcodedValue.renameVariable(variable, replace);
	}

	@Override
	public BranchObject[] getElementBranches()
	{
		return new BranchObject[0]; // no branches
	}

	// ------------- I/O ------------- //
	@Override
	public void fromDataNode(DataNode dataNode)
	{
		fromDataNode(dataNode, false);
	}

	@Override
	public void fromDataNode(DataNode dataNode, boolean recursive)
	{
		m_id = dataNode.getInt("ID");
		m_desc = dataNode.get("desc");
		m_xPos = dataNode.getInt("X");
		m_yPos = dataNode.getInt("Y");

		m_variableName = dataNode.getString("VariableName");
		m_variableType = dataNode.getString("VariableType");
		m_activeVariableHelper = dataNode.getString("ActiveVariableHelper");
		m_isCheckPoint = dataNode.getBool("CheckPoint");
		m_comment = dataNode.getString("Comment");

		// If a helper child exists it is loaded into a new or reused helper; if not, any helper
		// held from before is dropped so the element matches the node.
		DataNode helpHelperHardcodedValue = dataNode.findChild("helper", "HelperHardcodedValue");
		if (helpHelperHardcodedValue != null)
		{
			getAlwaysHelperHardcodedValue();
			m_helperHardcodedValue.fromDataNode(helpHelperHardcodedValue, recursive);
		}
		else
			m_helperHardcodedValue = null;
	}

	@Override
	public DataNode toDataNode(boolean recursive)
	{
		DataNode dataNode = new DataNode("command");
		dataNode.setName(StartTrace.class.getSimpleName());
		// Tags the node as a command named after this class, then fills it through the shared
		// writer below.
		return toDataNode(dataNode, recursive);
	}

	/**
	 * Writes each persisted field under the keys fromDataNode reads; recursive only reaches the
	 * helper child. The helper is added only when present, which lets fromDataNode clear it on
	 * reload.
	 */
	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
		dataNode.putInt("ID", m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X", m_xPos);
		dataNode.putInt("Y", m_yPos);
		dataNode.putString("VariableName", m_variableName);
		dataNode.putString("VariableType", m_variableType);
		dataNode.putString("ActiveVariableHelper", m_activeVariableHelper);
		dataNode.putBool("CheckPoint", m_isCheckPoint);
		dataNode.putString("Comment", m_comment);

		if (m_helperHardcodedValue != null)
			dataNode.addChild(m_helperHardcodedValue.toDataNode(recursive));

		return dataNode;
	}

	@Override
	public String[] getVisisbleFields()
	{
		return s_visibleFields;
	}
}
