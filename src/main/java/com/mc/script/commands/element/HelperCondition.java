/*
 * HelperCondition is a helper that describes a condition. It holds a variable name and value,
 * three mode flags, an advanced expression string and an ordered array of HelperExpression
 * children. The array is always exactly full and is rebuilt on each add or remove. fromDataNode
 * clears it before refilling it from helper child nodes. Variable searches and renames cover the
 * value, the advanced expression and every child expression, each through VariableUtil.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.script.commands.branch.BranchObject;

public class HelperCondition extends ElementHelper
{
    public static String s_visibleFields[] = {};

    /**
     * The three mode flags are stored independently; nothing in this class keeps them mutually
     * exclusive.
     */
    boolean         m_singleValue          = true;
    String          m_variableName         = "";
    String          m_variableValue        = "";
    boolean         m_multipleValue        = false;
    boolean         m_advancedValue        = false;
    String          m_advancedExpression   = "";
    /**
     * Starts as an empty array, and the code shown never sets it to null, so the loops over it
     * need no null check.
     */
    HelperExpression m_helperExpression[]  = new HelperExpression[0];

    public boolean supportsChildren()
    {   return false;   }
    public boolean supportsReturn()
    {   return false;   }

    public boolean getSingleValue()
    {   return m_singleValue;  }
    public void setSingleValue(boolean newValue)
    {   m_singleValue = newValue;    }
    public String getVariableName()
    {   return m_variableName;  }
    public void setVariableName(String newValue)
    {   m_variableName = newValue;    }
    public String getVariableValue()
    {   return m_variableValue;  }
    public void setVariableValue(String newValue)
    {   m_variableValue = newValue;    }
    public boolean getMultipleValue()
    {   return m_multipleValue;  }
    public void setMultipleValue(boolean newValue)
    {   m_multipleValue = newValue;    }
    public boolean getAdvancedValue()
    {   return m_advancedValue;  }
    public void setAdvancedValue(boolean newValue)
    {   m_advancedValue = newValue;    }
    public String getAdvancedExpression()
    {   return m_advancedExpression;  }
    public void setAdvancedExpression(String newValue)
    {   m_advancedExpression = newValue;    }

    /**
     * Appends a blank expression by copying into an array one slot longer, then returns it for the
     * caller to fill. Example: with two entries, the new array has length 3 and the new object
     * sits at index 2.
     */
    public HelperExpression growHelperExpression()
    {
        HelperExpression newObj = new HelperExpression();
        HelperExpression oldArray[] = m_helperExpression;
        m_helperExpression = new HelperExpression[m_helperExpression.length + 1];
        for(int i = 0; i < oldArray.length; i++)
        {
            m_helperExpression[i] = oldArray[i];
        }

        m_helperExpression[oldArray.length] = newObj;
        return newObj;
    }
    /**
     * Matches by identity (==), not equals, and expects oldVar to be in the array. Entries before
     * the match keep their index and later ones move down one. Example: removing b from [a, b, c]
     * copies a to 0, skips b and puts c at 1.
     */
    public void removeHelperExpression(HelperExpression oldVar)
    {
        HelperExpression oldArray[] = m_helperExpression;
        m_helperExpression = new HelperExpression[oldArray.length - 1];

        boolean foundVar = false;
        for(int i = 0; i < oldArray.length; i++)
        {
            if(oldArray[i] == oldVar)
            {   foundVar = true;   }
            else if(foundVar)
            {   m_helperExpression[i - 1] = oldArray[i];   }
            else
            {   m_helperExpression[i] = oldArray[i];   }
        }
    }
    /**
     * Returns the live array, so changing its slots changes this helper.
     */
    public HelperExpression[] getHelperExpression()
    {   return m_helperExpression;  }
    public void resetHelperExpression()
    {   m_helperExpression = new HelperExpression[0];  }

    /**
     * Stops at the first hit. It checks the value string, then the advanced expression, then each
     * child in order. The variable name itself is not searched.
     */
    public boolean containsVariable(String variable)
    {
    	VariableUtil varUtil = new VariableUtil(m_variableValue);
        if(varUtil.contains(variable))
            return true;
    	varUtil = new VariableUtil(m_advancedExpression);
        if(varUtil.contains(variable))
            return true;
        for(int iHelperExpression = 0; iHelperExpression < m_helperExpression.length; iHelperExpression++)
        {
            if(m_helperExpression[iHelperExpression].containsVariable(variable))
                return true;
        }
        return false;
    }
    /**
     * Renames in the same places that containsVariable searches, replacing each string with the
     * result from VariableUtil.
     */
    public void renameVariable(String variable, String replace)
    {
    	VariableUtil varUtil = new VariableUtil(m_variableValue);
        m_variableValue = varUtil.rename(variable, replace);
    	varUtil = new VariableUtil(m_advancedExpression);
        m_advancedExpression = varUtil.rename(variable, replace);
        for(int iHelperExpression = 0; iHelperExpression < m_helperExpression.length; iHelperExpression++)
        {
        	m_helperExpression[iHelperExpression].renameVariable(variable, replace);
        }
    }
    public BranchObject getElementBranches()[]
    {
        return new BranchObject[0];
    }

    public void fromDataNode(DataNode dataNode)
    {
        fromDataNode(dataNode, false);
    }
	public void fromDataNode(DataNode dataNode, boolean recursive)
    {
        m_singleValue = dataNode.getBool("SingleValue");
        m_variableName = dataNode.getString("VariableName");
        m_variableValue = dataNode.getString("VariableValue");
        m_multipleValue = dataNode.getBool("MultipleValue");
        m_advancedValue = dataNode.getBool("AdvancedValue");
        m_advancedExpression = dataNode.getString("AdvancedExpression");

        // Clearing first keeps a reload from adding to entries left from an earlier load.
        resetHelperExpression();
        DataNode helpHelperExpression[] = dataNode.findChildren("helper", "HelperExpression");
        for(int iHelperExpression = 0; iHelperExpression < helpHelperExpression.length; iHelperExpression++)
        {
            // growHelperExpression appends the child before it is filled, so children keep the
            // order in which findChildren returns them.
            HelperExpression newObj = growHelperExpression();
            newObj.fromDataNode(helpHelperExpression[iHelperExpression], recursive);
        }
    }

    public DataNode toDataNode(boolean recursive)
    {
        DataNode dataNode = new DataNode("helper");
        dataNode.setName("HelperCondition");
        return toDataNode(dataNode, recursive);
    }
    public DataNode toDataNode(DataNode dataNode, boolean recursive)
    {
        dataNode.putBool("SingleValue", m_singleValue);
        dataNode.putString("VariableName", m_variableName);
        dataNode.putString("VariableValue", m_variableValue);
        dataNode.putBool("MultipleValue", m_multipleValue);
        dataNode.putBool("AdvancedValue", m_advancedValue);
        dataNode.putString("AdvancedExpression", m_advancedExpression);

        // Writes the children after the scalar keys, in array order.
        for(int iHelperExpression = 0; iHelperExpression < m_helperExpression.length; iHelperExpression++)
            dataNode.addChild(m_helperExpression[iHelperExpression].toDataNode(recursive));
        return dataNode;
    }
    public String[] getVisisbleFields()
    {
        return s_visibleFields;
    }
}
