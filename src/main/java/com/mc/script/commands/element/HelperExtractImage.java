/*
 * HelperExtractImage keeps three settings, a capture type, an interval and a duration, and maps
 * them to a helper node under matching keys. It holds no variable text, so searches and renames
 * find nothing. It has no branches or children.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.script.commands.branch.BranchObject;

public class HelperExtractImage extends ElementHelper
{
    public static String s_visibleFields[] = {};

    /**
     * This field backs getCaptureType and setCaptureType and is saved under the CaptureType key.
     */
    String          m_proofType            = "LAST_IMAGE";
    /**
     * These defaults apply only until fromDataNode replaces them with the node's values; no range
     * is checked here.
     */
    int             m_interval             = 2;
    int             m_duration             = 30;

    public boolean supportsChildren()
    {   return false;   }
    public boolean supportsReturn()
    {   return false;   }

    public String getCaptureType()
    {   return m_proofType;  }
    public void setCaptureType(String newValue)
    {   m_proofType = newValue;    }
    public int getInterval()
    {   return m_interval;  }
    public void setInterval(int newValue)
    {   m_interval = newValue;    }
    public int getDuration()
    {   return m_duration;  }
    public void setDuration(int newValue)
    {   m_duration = newValue;    }

    public boolean containsVariable(String variable)
    {
        return false;
    }
    public void renameVariable(String variable, String replace)
    {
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
	 * Reads back the three keys that toDataNode writes. The recursive flag is unused because there
	 * are no child nodes.
	 */
	public void fromDataNode(DataNode dataNode, boolean recursive)
    {
        m_proofType = dataNode.getString("CaptureType");
        m_interval = dataNode.getInt("Interval");
        m_duration = dataNode.getInt("Duration");
    }

    public DataNode toDataNode(boolean recursive)
    {
        DataNode dataNode = new DataNode("helper");
        dataNode.setName("HelperExtractImage");
        return toDataNode(dataNode, recursive);
    }
    /**
     * Writes the same keys that fromDataNode reads, so the settings round-trip unchanged.
     */
    public DataNode toDataNode(DataNode dataNode, boolean recursive)
    {
        dataNode.putString("CaptureType", m_proofType);
        dataNode.putInt("Interval", m_interval);
        dataNode.putInt("Duration", m_duration);
        return dataNode;
    }
    public String[] getVisisbleFields()
    {
        return s_visibleFields;
    }
}
