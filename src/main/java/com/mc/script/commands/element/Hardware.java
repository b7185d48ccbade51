/*
 * Hardware is a script command element that holds six device settings, a checkpoint flag and a
 * comment, with get and set access to each. It has a flat DataNode mapping with no child nodes.
 * toDataNode writes the shared ID, desc and position keys and then one key per field, and
 * fromDataNode reads the same keys back. It takes part in no variable searches or renames and
 * reports no branches or children.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class Hardware extends ElementInstance
{
    /**
     * The field names returned by getVisisbleFields. Every caller gets this same static array, not
     * a copy.
     */
    public static String s_visibleFields[] = {"CheckPoint", "Comment"};

    int          m_extensionNum         = 0;
    int          m_selectedSimCardId    = 0;
    /**
     * Starts as true, unlike the other flags; fromDataNode replaces it with the stored value.
     */
    boolean      m_connectSwitch        = true;
    int          m_orientationState     = 0;
    String       m_sendString           = "";
    boolean      m_enableFlip           = false;
    boolean      m_isCheckPoint         = false;
    String       m_comment              = "";

	/**
	 * Runs the inherited fromScriptElement only when parseXMLData is true; otherwise the
	 * initializers above stay in place.
	 */
	public Hardware(ScriptElement scriptElement, boolean parseXMLData)
	{
		super(scriptElement);
		if(parseXMLData)
		    fromScriptElement();
	}

    public boolean supportsChildren()
    {   return false;   }
    public boolean supportsReturn()
    {   return false;   }

    public int getExtensionNum()
    {   return m_extensionNum;  }
    public void setExtensionNum(int newValue)
    {   m_extensionNum = newValue;    }
    public int getSelectedSimCardId()
    {   return m_selectedSimCardId;  }
    public void setSelectedSimCardId(int newValue)
    {   m_selectedSimCardId = newValue;    }
    public boolean getConnectSwitch()
    {   return m_connectSwitch;  }
    public void setConnectSwitch(boolean newValue)
    {   m_connectSwitch = newValue;    }
    public int getOrientationState()
    {   return m_orientationState;  }
    public void setOrientationState(int newValue)
    {   m_orientationState = newValue;    }
    public String getSendString()
    {   return m_sendString;  }
    public void setSendString(String newValue)
    {   m_sendString = newValue;    }
    public boolean getEnableFlip()
    {   return m_enableFlip;  }
    public void setEnableFlip(boolean newValue)
    {   m_enableFlip = newValue;    }
    /**
     * Stays false while snapshots are disabled globally, whatever was set. toDataNode still saves
     * the raw flag.
     */
    public boolean getCheckPoint()
    {   return(!ElementInstance.isSnapshotDisabled() && m_isCheckPoint);      }
    public void setCheckPoint(boolean newValue)
    {   m_isCheckPoint = newValue;    }
    public String getComment()
    {   return m_comment;  }
    public void setComment(String newValue)
    {   m_comment = newValue;    }

    /**
     * Always false, so text in the send string is never matched against a variable name, and
     * renameVariable leaves that text unchanged.
     */
    public boolean containsVariable(String variable)
    {
        return false;
    }
    public void renameVariable(String variable, String replace)
    {
    }
    /**
     * Returns an empty array, not null, because this element has no outgoing branches.
     */
    public BranchObject getElementBranches()[]
    {
        return new BranchObject[0];
    }

    public void fromDataNode(DataNode dataNode)
    {
        fromDataNode(dataNode, false);
    }
	/**
	 * Overwrites every field from the node. The recursive flag has no effect here because there
	 * are no child nodes to pass it to.
	 */
	public void fromDataNode(DataNode dataNode, boolean recursive)
    {
        m_id = dataNode.getInt("ID");
        m_desc = dataNode.get("desc");
        m_xPos = dataNode.getInt("X");
        m_yPos = dataNode.getInt("Y");
        m_extensionNum = dataNode.getInt("ExtensionNum");
        m_selectedSimCardId = dataNode.getInt("SelectedSimCardId");
        m_connectSwitch = dataNode.getBool("ConnectSwitch");
        m_orientationState = dataNode.getInt("OrientationState");
        m_sendString = dataNode.getString("SendString");
        m_enableFlip = dataNode.getBool("EnableFlip");
        m_isCheckPoint = dataNode.getBool("CheckPoint");
        m_comment = dataNode.getString("Comment");
    }

    /**
     * Creates a command node named Hardware and fills it through the two-argument overload.
     */
    public DataNode toDataNode(boolean recursive)
    {
        DataNode dataNode = new DataNode("command");
        dataNode.setName("Hardware");
        return toDataNode(dataNode, recursive);
    }
    public DataNode toDataNode(DataNode dataNode, boolean recursive)
    {
        dataNode.putInt("ID", m_id);
        dataNode.put("desc", m_desc);
        dataNode.putInt("X", m_xPos);
        dataNode.putInt("Y", m_yPos);

        dataNode.putInt("ExtensionNum", m_extensionNum);
        dataNode.putInt("SelectedSimCardId", m_selectedSimCardId);
        dataNode.putBool("ConnectSwitch", m_connectSwitch);
        dataNode.putInt("OrientationState", m_orientationState);
        dataNode.putString("SendString", m_sendString);
        dataNode.putBool("EnableFlip", m_enableFlip);
        dataNode.putBool("CheckPoint", m_isCheckPoint);
        dataNode.putString("Comment", m_comment);
        return dataNode;
    }
    public String[] getVisisbleFields()
    {
        return s_visibleFields;
    }
}
