/*
 * Holds the settings of a script element that carries a variable name and a value string, with
 * optional HelperVariable and HelperResource sub-objects. Its properties move to and from DataNode
 * form through the paired fromDataNode and toDataNode methods, which use the same key names in
 * both directions, so a save followed by a load restores the same values. Variable searches and
 * renames start at the value text and then pass to whichever helpers are non-null. The checkpoint
 * flag is stored as set but is reported false while snapshots are disabled on ElementInstance.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class SetVariable extends ElementInstance
{
    /**
     * Names of the properties offered for display, which are a subset of what toDataNode writes:
     * id, desc, position and the helpers are left out.
     */
    public static String[] s_visibleFields = new String[]
        {
            "VariableName",
            "VariableValue",
            "CheckPoint",
            "Comment"
        };

    String m_variableName = "";
    String m_variableValue = "";
    boolean m_isCheckPoint = false;
    String m_comment = "";
    /**
     * Both helpers are optional, and null means absent. Every method here that calls into a helper
     * either checks it for null first or creates it through its getAlways accessor.
     */
    HelperVariable m_helperVariable = null;
    HelperResource m_helperResource = null;

    public SetVariable(ScriptElement scriptElement, boolean parseXMLData)
    {
        super(scriptElement);
        // Field initializers have already run when this body executes, so fromScriptElement
        // overwrites the defaults above; with parseXMLData false, the defaults remain.
        if (parseXMLData)
        {
            fromScriptElement();
        }
    }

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
        return(m_variableName);
    }

    public void setVariableName(String newValue)
    {
        m_variableName = newValue;
    }

    public String getVariableValue()
    {
        return(m_variableValue);
    }

    public void setVariableValue(String newValue)
    {
        m_variableValue = newValue;
    }

    public boolean getCheckPoint()
    {
        // Returns false whenever snapshots are disabled, whatever was set. The raw flag is kept
        // and still written by toDataNode. For example, a flag set to true reads false while
        // snapshots are disabled and true again once they are enabled.
        return !ElementInstance.isSnapshotDisabled() && m_isCheckPoint;
    }

    public void setCheckPoint(boolean newValue)
    {
        m_isCheckPoint = newValue;
    }

    public String getComment()
    {
        return(m_comment);
    }

    public void setComment(String newValue)
    {
        m_comment = newValue;
    }

    public HelperVariable getHelperVariable()
    {
        return m_helperVariable;
    }

    /**
     * Lazily creates an empty helper on first use, so the result is never null, and later calls
     * return that same instance.
     */
    public HelperVariable getAlwaysHelperVariable()
    {
        if (m_helperVariable == null)
        {
            m_helperVariable = new HelperVariable();
        }

        return m_helperVariable;
    }
    
    public void setHelperVariable(HelperVariable helper)
    {
        m_helperVariable = helper;
    }

    public HelperResource getHelperResource()
    {
        return m_helperResource;
    }

    public HelperResource getAlwaysHelperResource()
    {
        if (m_helperResource == null)
        {
            m_helperResource = new HelperResource();
        }

        return m_helperResource;
    }
    
    public void setHelperResource(HelperResource helper)
    {
        m_helperResource = helper;
    }

    /**
     * Checks the value text first, then each present helper, and stops at the first match. The
     * variable name field itself is not searched here.
     */
    public boolean containsVariable(String variable)
    {
        VariableUtil varUtil = new VariableUtil(m_variableValue);
        if (varUtil.contains(variable))
        {
            return true;
        }
        if ((m_helperVariable != null) && m_helperVariable.containsVariable(variable))
        {
            return true;
        }
        if ((m_helperResource != null) && m_helperResource.containsVariable(variable))
        {
            return true;
        }

        return false;
    }

    public void renameVariable(String variable, String replace)
    {
        // The name field is replaced only when the whole name equals the target exactly
        // (case-sensitive), and a null target skips this check. The value text is always passed to
        // VariableUtil.rename and replaced by its result.
        if (variable != null && variable.equals(m_variableName))
            m_variableName = replace;
        VariableUtil varUtil = new VariableUtil(m_variableValue);
        m_variableValue = varUtil.rename(variable, replace);
        if (m_helperVariable != null)
        {
            m_helperVariable.renameVariable(variable, replace);
        }
        if (m_helperResource != null)
        {
            m_helperResource.renameVariable(variable, replace);
        }
    }

    public BranchObject[] getElementBranches()
    {
        return new BranchObject[0];
    }

    public void fromDataNode(DataNode dataNode)
    {
        fromDataNode(dataNode, false);
    }

    public void fromDataNode(DataNode dataNode, boolean recursive)
    {
        m_id = dataNode.getInt("ID");
        m_desc = dataNode.get("desc");
        m_xPos = dataNode.getInt("X");
        m_yPos = dataNode.getInt("Y");
        m_variableName = dataNode.getString("VariableName");
        m_variableValue = dataNode.getString("VariableValue");
        m_isCheckPoint = dataNode.getBool("CheckPoint");
        m_comment = dataNode.getString("Comment");
        // An existing helper is reused and reloaded in place. When the node has no such child, the
        // helper is cleared, so a helper from an earlier load or from a setter does not survive.
        DataNode helpHelperVariable = dataNode.findChild("helper", "HelperVariable");
        if (helpHelperVariable != null)
        {
            getAlwaysHelperVariable();
            m_helperVariable.fromDataNode(helpHelperVariable, recursive);
        }
        else
        {
            m_helperVariable = null;
        }

        DataNode helpHelperResource = dataNode.findChild("helper", "HelperResource");
        if (helpHelperResource != null)
        {
            getAlwaysHelperResource();
            m_helperResource.fromDataNode(helpHelperResource, recursive);
        }
        else
        {
            m_helperResource = null;
        }
    }

    public DataNode toDataNode(boolean recursive)
    {
        // Builds a node of type "command" labelled with this class's name, then fills it through
        // the overload below.
        DataNode dataNode = new DataNode("command");
        dataNode.setName("SetVariable");
        return toDataNode(dataNode, recursive);
    }

    public DataNode toDataNode(DataNode dataNode, boolean recursive)
    {
        dataNode.putInt("ID", m_id);
        dataNode.put("desc", m_desc);
        dataNode.putInt("X", m_xPos);
        dataNode.putInt("Y", m_yPos);
        dataNode.putString("VariableName", m_variableName);
        dataNode.putString("VariableValue", m_variableValue);
        dataNode.putBool("CheckPoint", m_isCheckPoint);
        dataNode.putString("Comment", m_comment);
        // Helpers are appended as children only when present, which matches fromDataNode treating
        // a missing child as no helper.
        if (m_helperVariable != null)
        {
            dataNode.addChild(m_helperVariable.toDataNode(recursive));
        }
        if (m_helperResource != null)
        {
            dataNode.addChild(m_helperResource.toDataNode(recursive));
        }

        return dataNode;
    }

    public String[] getVisisbleFields()
    {
        return s_visibleFields;
    }
}
