/*
 * Holds the settings of a waiting script element. These are a timeout value with a flag for
 * failing when it elapses, error category, code and type fields, a fail message, up to six
 * optional wait helpers of different kinds, and the name of an active helper class. The values
 * move to and from a DataNode through the paired fromDataNode and toDataNode methods, which use
 * matching keys and represent each helper as an optional child node. Variable lookups and renames
 * cover the fail message and every helper that is present. The active helper is recorded only as a
 * string, and nothing here ties that name to the helper fields.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class SimpleWaitEvent extends ElementInstance
{
    /**
     * Only CheckPoint and Comment are offered for display, although toDataNode writes thirteen
     * scalar properties. The timeout, error fields and helpers have only their accessors.
     */
    public static String[] s_visibleFields = new String[]
        {
            "CheckPoint",
            "Comment"
        };

    /**
     * A class name kept as plain text. It is saved and loaded like the other strings and is not
     * checked against which helper fields are set.
     */
    String m_activeHelperClassName = "";
    /**
     * These defaults stand when the element is built without parsing data: timeout 30, fail on
     * timeout, and checkpoint on. The other two element types in this package default their
     * checkpoint to off.
     */
    double m_timeout = 30;
    boolean m_failOnTimeout = true;
    boolean m_isCheckPoint = true;
    String m_comment = "";
    String m_mainCategory = "";
    int m_errorCodeValue = 0;
    String m_errorType = "";
    String m_failMessage = "";
    /**
     * Each helper is null until created by its getAlways accessor, by a setter or by fromDataNode.
     * More than one can be non-null at once, and every present one is searched, renamed and saved.
     */
    HelperWaitImage m_helperWaitImage = null;
    HelperWaitText m_helperWaitText = null;
    HelperWaitState m_helperWaitState = null;
    HelperWebWait m_helperWebWait = null;
    HelperWaitAudio m_helperWaitAudio = null;
    HelperWaitObjectBase m_helperWaitObjectBase = null;

    public SimpleWaitEvent(ScriptElement scriptElement, boolean parseXMLData)
    {
        super(scriptElement);
        if (parseXMLData)
        {
            // Runs after the field defaults are assigned, so any values that fromScriptElement
            // loads replace them.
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

    public String getActiveHelperClassName()
    {
        return(m_activeHelperClassName);
    }

    public void setActiveHelperClassName(String newValue)
    {
        m_activeHelperClassName = newValue;
    }

    public double getTimeout()
    {
        return(m_timeout);
    }

    public void setTimeout(double newValue)
    {
        m_timeout = newValue;
    }

    public boolean getFailOnTimeout()
    {
        return m_failOnTimeout;
    }

    public void setFailOnTimeout(boolean newValue)
    {
        m_failOnTimeout = newValue;
    }

    public boolean getCheckPoint()
    {
        // Reports false while snapshots are disabled, even though the default here is true.
        // toDataNode still writes the stored flag unchanged.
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

    public String getMainCategory()
    {
        return(m_mainCategory);
    }

    public void setMainCategory(String newValue)
    {
        m_mainCategory = newValue;
    }

    public int getErrorCodeValue()
    {
        return(m_errorCodeValue);
    }

    public void setErrorCodeValue(int newValue)
    {
        m_errorCodeValue = newValue;
    }

    public String getErrorType()
    {
        return(m_errorType);
    }

    public void setErrorType(String newValue)
    {
        m_errorType = newValue;
    }

    public String getFailMessage()
    {
        return(m_failMessage);
    }

    public void setFailMessage(String newValue)
    {
        m_failMessage = newValue;
    }

    public HelperWaitImage getHelperWaitImage()
    {
        return m_helperWaitImage;
    }

    /**
     * Creates an empty helper only when none is held. Repeated calls return that same object, so
     * callers may configure it in place.
     */
    public HelperWaitImage getAlwaysHelperWaitImage()
    {
        if (m_helperWaitImage == null)
        {
            m_helperWaitImage = new HelperWaitImage();
        }

        return m_helperWaitImage;
    }
    
    public void setHelperWaitImage(HelperWaitImage helper)
    {
        m_helperWaitImage = helper;
    }

    public HelperWaitText getHelperWaitText()
    {
        return m_helperWaitText;
    }

    public HelperWaitText getAlwaysHelperWaitText()
    {
        if (m_helperWaitText == null)
        {
            m_helperWaitText = new HelperWaitText();
        }

        return m_helperWaitText;
    }
    
    public void setHelperWaitText(HelperWaitText helper)
    {
        m_helperWaitText = helper;
    }

    public HelperWaitState getHelperWaitState()
    {
        return m_helperWaitState;
    }

    public HelperWaitState getAlwaysHelperWaitState()
    {
        if (m_helperWaitState == null)
        {
            m_helperWaitState = new HelperWaitState();
        }

        return m_helperWaitState;
    }
    
    public void setHelperWaitState(HelperWaitState helper)
    {
        m_helperWaitState = helper;
    }

    public HelperWebWait getHelperWebWait()
    {
        return m_helperWebWait;
    }

    public HelperWebWait getAlwaysHelperWebWait()
    {
        if (m_helperWebWait == null)
        {
            m_helperWebWait = new HelperWebWait();
        }

        return m_helperWebWait;
    }
    
    public void setHelperWebWait(HelperWebWait helper)
    {
        m_helperWebWait = helper;
    }

    public HelperWaitAudio getHelperWaitAudio()
    {
        return m_helperWaitAudio;
    }

    public HelperWaitAudio getAlwaysHelperWaitAudio()
    {
        if (m_helperWaitAudio == null)
        {
            m_helperWaitAudio = new HelperWaitAudio();
        }

        return m_helperWaitAudio;
    }
    
    public void setHelperWaitAudio(HelperWaitAudio helper)
    {
        m_helperWaitAudio = helper;
    }

    public HelperWaitObjectBase getHelperWaitObjectBase()
    {
        return m_helperWaitObjectBase;
    }

    public HelperWaitObjectBase getAlwaysHelperWaitObjectBase()
    {
        if (m_helperWaitObjectBase == null)
        {
            m_helperWaitObjectBase = new HelperWaitObjectBase();
        }

        return m_helperWaitObjectBase;
    }
    
    public void setHelperWaitObjectBase(HelperWaitObjectBase helper)
    {
        m_helperWaitObjectBase = helper;
    }

    /**
     * Among the text fields, only the fail message is searched; the comment, category and error
     * type are not. Helpers are tried in the order image, text, state, web, audio, object base,
     * and the first hit returns true.
     */
    public boolean containsVariable(String variable)
    {
        VariableUtil varUtil = new VariableUtil(m_failMessage);
        if (varUtil.contains(variable))
        {
            return true;
        }
        if ((m_helperWaitImage != null) && m_helperWaitImage.containsVariable(variable))
        {
            return true;
        }
        if ((m_helperWaitText != null) && m_helperWaitText.containsVariable(variable))
        {
            return true;
        }
        if ((m_helperWaitState != null) && m_helperWaitState.containsVariable(variable))
        {
            return true;
        }
        if ((m_helperWebWait != null) && m_helperWebWait.containsVariable(variable))
        {
            return true;
        }
        if ((m_helperWaitAudio != null) && m_helperWaitAudio.containsVariable(variable))
        {
            return true;
        }
        if ((m_helperWaitObjectBase != null) && m_helperWaitObjectBase.containsVariable(variable))
        {
            return true;
        }

        return false;
    }

    public void renameVariable(String variable, String replace)
    {
        // Unlike containsVariable, this visits every present helper without stopping early, so a
        // name used in several of them is renamed in each. The fail message is replaced by the
        // result of VariableUtil.rename.
        VariableUtil varUtil = new VariableUtil(m_failMessage);
        m_failMessage = varUtil.rename(variable, replace);
        if (m_helperWaitImage != null)
        {
            m_helperWaitImage.renameVariable(variable, replace);
        }
        if (m_helperWaitText != null)
        {
            m_helperWaitText.renameVariable(variable, replace);
        }
        if (m_helperWaitState != null)
        {
            m_helperWaitState.renameVariable(variable, replace);
        }
        if (m_helperWebWait != null)
        {
            m_helperWebWait.renameVariable(variable, replace);
        }
        if (m_helperWaitAudio != null)
        {
            m_helperWaitAudio.renameVariable(variable, replace);
        }
        if (m_helperWaitObjectBase != null)
        {
            m_helperWaitObjectBase.renameVariable(variable, replace);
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
        m_activeHelperClassName = dataNode.getString("ActiveHelperClassName");
        // Every scalar is overwritten from the node, reading the timeout as a double and the error
        // code as an int. Values set earlier through setters are therefore replaced by whatever
        // the node supplies.
        m_timeout = dataNode.getDouble("Timeout");
        m_failOnTimeout = dataNode.getBool("FailOnTimeout");
        m_isCheckPoint = dataNode.getBool("CheckPoint");
        m_comment = dataNode.getString("Comment");
        m_mainCategory = dataNode.getString("MainCategory");
        m_errorCodeValue = dataNode.getInt("ErrorCodeValue");
        m_errorType = dataNode.getString("ErrorType");
        m_failMessage = dataNode.getString("FailMessage");
        // Six lookups follow the same pattern. A child keyed by "helper" and the helper class name
        // is loaded into a reused or newly created helper, and an absent child clears the field to
        // null.
        DataNode helpHelperWaitImage = dataNode.findChild("helper", "HelperWaitImage");
        if (helpHelperWaitImage != null)
        {
            getAlwaysHelperWaitImage();
            m_helperWaitImage.fromDataNode(helpHelperWaitImage, recursive);
        }
        else
        {
            m_helperWaitImage = null;
        }

        DataNode helpHelperWaitText = dataNode.findChild("helper", "HelperWaitText");
        if (helpHelperWaitText != null)
        {
            getAlwaysHelperWaitText();
            m_helperWaitText.fromDataNode(helpHelperWaitText, recursive);
        }
        else
        {
            m_helperWaitText = null;
        }

        DataNode helpHelperWaitState = dataNode.findChild("helper", "HelperWaitState");
        if (helpHelperWaitState != null)
        {
            getAlwaysHelperWaitState();
            m_helperWaitState.fromDataNode(helpHelperWaitState, recursive);
        }
        else
        {
            m_helperWaitState = null;
        }

        DataNode helpHelperWebWait = dataNode.findChild("helper", "HelperWebWait");
        if (helpHelperWebWait != null)
        {
            getAlwaysHelperWebWait();
            m_helperWebWait.fromDataNode(helpHelperWebWait, recursive);
        }
        else
        {
            m_helperWebWait = null;
        }

        DataNode helpHelperWaitAudio = dataNode.findChild("helper", "HelperWaitAudio");
        if (helpHelperWaitAudio != null)
        {
            getAlwaysHelperWaitAudio();
            m_helperWaitAudio.fromDataNode(helpHelperWaitAudio, recursive);
        }
        else
        {
            m_helperWaitAudio = null;
        }

        DataNode helpHelperWaitObjectBase = dataNode.findChild("helper", "HelperWaitObjectBase");
        if (helpHelperWaitObjectBase != null)
        {
            getAlwaysHelperWaitObjectBase();
            m_helperWaitObjectBase.fromDataNode(helpHelperWaitObjectBase, recursive);
        }
        else
        {
            m_helperWaitObjectBase = null;
        }
    }

    public DataNode toDataNode(boolean recursive)
    {
        // The node has type "command" and is labelled SimpleWaitEvent, the same name passed to
        // findChild-free lookups of this element's own node type elsewhere being unknown here.
        DataNode dataNode = new DataNode("command");
        dataNode.setName("SimpleWaitEvent");
        return toDataNode(dataNode, recursive);
    }

    public DataNode toDataNode(DataNode dataNode, boolean recursive)
    {
        dataNode.putInt("ID", m_id);
        dataNode.put("desc", m_desc);
        dataNode.putInt("X", m_xPos);
        dataNode.putInt("Y", m_yPos);
        dataNode.putString("ActiveHelperClassName", m_activeHelperClassName);
        // The timeout is written with putDouble to match getDouble on load. Changing the type on
        // one side, or any key string, would stop a saved node from reloading the same values.
        dataNode.putDouble("Timeout", m_timeout);
        dataNode.putBool("FailOnTimeout", m_failOnTimeout);
        dataNode.putBool("CheckPoint", m_isCheckPoint);
        dataNode.putString("Comment", m_comment);
        dataNode.putString("MainCategory", m_mainCategory);
        dataNode.putInt("ErrorCodeValue", m_errorCodeValue);
        dataNode.putString("ErrorType", m_errorType);
        dataNode.putString("FailMessage", m_failMessage);
        // Helper children are appended in the same fixed order that containsVariable uses. Only
        // present helpers are written, so a reload leaves the absent ones null.
        if (m_helperWaitImage != null)
        {
            dataNode.addChild(m_helperWaitImage.toDataNode(recursive));
        }
        if (m_helperWaitText != null)
        {
            dataNode.addChild(m_helperWaitText.toDataNode(recursive));
        }
        if (m_helperWaitState != null)
        {
            dataNode.addChild(m_helperWaitState.toDataNode(recursive));
        }
        if (m_helperWebWait != null)
        {
            dataNode.addChild(m_helperWebWait.toDataNode(recursive));
        }
        if (m_helperWaitAudio != null)
        {
            dataNode.addChild(m_helperWaitAudio.toDataNode(recursive));
        }
        if (m_helperWaitObjectBase != null)
        {
            dataNode.addChild(m_helperWaitObjectBase.toDataNode(recursive));
        }

        return dataNode;
    }

    /**
     * Returns the same static list for every instance.
     */
    public String[] getVisisbleFields()
    {
        return s_visibleFields;
    }
}
