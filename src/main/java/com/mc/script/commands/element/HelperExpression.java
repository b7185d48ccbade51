/*
 * HelperExpression stores one variable name and value pair; HelperCondition keeps an array of
 * these as its children. It maps the pair to a helper node named HelperExpression under two
 * matching keys. Only the value string takes part in variable searches and renames, each done with
 * a new VariableUtil over that string.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.script.commands.branch.BranchObject;

public class HelperExpression extends ElementHelper
{
    public static String s_visibleFields[] = {};

    String          m_variableName         = "";
    String          m_variableValue        = "";

    public boolean supportsChildren()
    {   return false;   }
    public boolean supportsReturn()
    {   return false;   }

    public String getVariableName()
    {   return m_variableName;  }
    public void setVariableName(String newValue)
    {   m_variableName = newValue;    }
    public String getVariableValue()
    {   return m_variableValue;  }
    public void setVariableValue(String newValue)
    {   m_variableValue = newValue;    }

    /**
     * The name field is not checked, so a variable that appears only as the name is not reported.
     */
    public boolean containsVariable(String variable)
    {
    	VariableUtil varUtil = new VariableUtil(m_variableValue);
        if(varUtil.contains(variable))
            return true;
        return false;
    }
    /**
     * Replaces the value with the result of VariableUtil's rename; the name is left as it was.
     */
    public void renameVariable(String variable, String replace)
    {
    	VariableUtil varUtil = new VariableUtil(m_variableValue);
        m_variableValue = varUtil.rename(variable, replace);
    }
    public BranchObject getElementBranches()[]
    {
        return new BranchObject[0];
    }

    public void fromDataNode(DataNode dataNode)
    {
        fromDataNode(dataNode, false);
    }
	/**
	 * Reads the same two keys that toDataNode writes. The recursive flag is unused because there
	 * are no children.
	 */
	public void fromDataNode(DataNode dataNode, boolean recursive)
    {
        m_variableName = dataNode.getString("VariableName");
        m_variableValue = dataNode.getString("VariableValue");
    }

    public DataNode toDataNode(boolean recursive)
    {
        DataNode dataNode = new DataNode("helper");
        dataNode.setName("HelperExpression");
        return toDataNode(dataNode, recursive);
    }
    public DataNode toDataNode(DataNode dataNode, boolean recursive)
    {
        dataNode.putString("VariableName", m_variableName);
        dataNode.putString("VariableValue", m_variableValue);
        return dataNode;
    }
    public String[] getVisisbleFields()
    {
        return s_visibleFields;
    }
}
