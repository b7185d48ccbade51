/*
 * Holds the settings of a variable element and writes them to and reads them from a DataNode of
 * type "helper" named "HelperVariable". The settings are a variable name, four boolean flags, a
 * boolean choice and three texts (numeric, text and color). containsVariable and renameVariable
 * work only on those three texts, each through a fresh VariableUtil, so the variable name itself
 * is never matched or renamed by them. The element reports no children, no return value and no
 * branches, and its list of visible fields is empty.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.script.commands.branch.BranchObject;

public class HelperVariable extends ElementHelper
{
	public static String[] s_visibleFields = new String[] { };

	/**
	 * Starts empty and is written under the key "VariableName"; fromDataNode overwrites this and
	 * every other field, so these defaults apply only to a newly built instance.
	 */
	String m_variableName = "";

	/**
	 * All four flags start true and are stored under keys of the same name without the prefix, for
	 * example m_numericValue under "NumericValue".
	 */
	boolean m_booleanValue = true;
	boolean m_numericValue = true;
	boolean m_colorValue = true;
	boolean m_textValue = true;

	boolean m_booleanTrue = true;
	/**
	 * The three texts start as empty strings rather than null, so a new instance hands non-null
	 * text to VariableUtil in containsVariable and renameVariable.
	 */
	String m_numericText = "";
	String m_textText = "";
	String m_colorText = "";

	public boolean supportsChildren()
	{
		return false;
	}

	public boolean supportsReturn()
	{
		return false;
	}

	public String getVariableName()
	{
		return m_variableName;
	}
	public void setVariableName(String newValue)
	{
		m_variableName = newValue;
	}

	public boolean getBooleanValue()
	{
		return m_booleanValue;
	}
	public void setBooleanValue(boolean newValue)
	{
		m_booleanValue = newValue;
	}

	public boolean getNumericValue()
	{
		return m_numericValue;
	}
	public void setNumericValue(boolean newValue)
	{
		m_numericValue = newValue;
	}

	public boolean getColorValue()
	{
		return m_colorValue;
	}
	public void setColorValue(boolean newValue)
	{
		m_colorValue = newValue;
	}

	public boolean getTextValue()
	{
		return m_textValue;
	}
	public void setTextValue(boolean newValue)
	{
		m_textValue = newValue;
	}

	public boolean getBooleanTrue()
	{
		return m_booleanTrue;
	}
	public void setBooleanTrue(boolean newValue)
	{
		m_booleanTrue = newValue;
	}

	public String getNumericText()
	{
		return m_numericText;
	}
	public void setNumericText(String newValue)
	{
		m_numericText = newValue;
	}

	public String getTextText()
	{
		return m_textText;
	}
	public void setTextText(String newValue)
	{
		m_textText = newValue;
	}

	public String getColorText()
	{
		return m_colorText;
	}
	public void setColorText(String newValue)
	{
		m_colorText = newValue;
	}

	/**
	 * Checks the numeric, text and color texts in that order and returns true at the first match,
	 * so later texts are not wrapped once one matches.
	 */
	public boolean containsVariable(String variable)
	{
		VariableUtil varUtil = new VariableUtil(m_numericText);
		if (varUtil.contains(variable))
			return true;

		varUtil = new VariableUtil(m_textText);
		if (varUtil.contains(variable))
			return true;

		varUtil = new VariableUtil(m_colorText);
		if (varUtil.contains(variable))
			return true;

		return false;
	}
	/**
	 * Rewrites all three texts in the same order whether or not they contain the variable; each
	 * field is replaced by whatever rename returns.
	 */
	public void renameVariable(String variable, String replace)
	{
		VariableUtil varUtil = new VariableUtil(m_numericText);
		m_numericText = varUtil.rename(variable, replace);

		varUtil = new VariableUtil(m_textText);
		m_textText = varUtil.rename(variable, replace);

		varUtil = new VariableUtil(m_colorText);
		m_colorText = varUtil.rename(variable, replace);
	}

	public BranchObject[] getElementBranches()
	{
		// Returns an empty array rather than null, so callers can loop over the result without a
		// null check.
		return new BranchObject[0];
	}

	/**
	 * Imports the element data from the DataNode.
	 */
	@Override
	public void fromDataNode(DataNode dataNode)
	{
		this.fromDataNode(dataNode, false);
	}
	@Override
	public void fromDataNode(DataNode dataNode, boolean recursive)
	{
		// The keys read here must match the ones written in toDataNode for a save and reload to
		// keep every value; the recursive flag is not used because there are no nested nodes.
		m_variableName = dataNode.getString("VariableName");
		m_booleanValue = dataNode.getBool("BooleanValue");
		m_numericValue = dataNode.getBool("NumericValue");
		m_colorValue = dataNode.getBool("ColorValue");
		m_textValue = dataNode.getBool("TextValue");

		m_booleanTrue = dataNode.getBool("BooleanTrue");
		m_numericText = dataNode.getString("NumericText");
		m_textText = dataNode.getString("TextText");
		m_colorText = dataNode.getString("ColorText");
	}

	/**
	 * Exports the element data to a DataNode.
	 */
	@Override
	public DataNode toDataNode(boolean recursive)
	{
		// The type "helper" and the class name together identify the node, the same pair that
		// HelperWaitAudio passes to findChild to locate a nested helper.
		DataNode dataNode = new DataNode("helper");
		dataNode.setName("HelperVariable");
		return this.toDataNode(dataNode, recursive);
	}
	@Override
	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
		dataNode.putString("VariableName", m_variableName);
		dataNode.putBool("BooleanValue", m_booleanValue);
		dataNode.putBool("NumericValue", m_numericValue);
		dataNode.putBool("ColorValue", m_colorValue);
		dataNode.putBool("TextValue", m_textValue);

		dataNode.putBool("BooleanTrue", m_booleanTrue);
		dataNode.putString("NumericText", m_numericText);
		dataNode.putString("TextText", m_textText);
		dataNode.putString("ColorText", m_colorText);

		return dataNode;
	}

	/**
	 * Gets an array of strings containing field names in the order they should appear.
	 */
	@Override
	public String[] getVisisbleFields()
	{
		return s_visibleFields;
	}
}
