/*
 * Holds the settings of a recording script element: capture type, frame rate, video type and
 * whether audio is included, along with a checkpoint flag and a comment. It has no helper
 * sub-objects and no field treated as holding variables, so variable search always answers false
 * and rename does nothing. Properties move to and from a DataNode through matching keys in
 * fromDataNode and toDataNode.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class StartRecording extends ElementInstance
{
    public static String[] s_visibleFields = new String[]
        {
            "CheckPoint",
            "Comment"
        };

    boolean m_isCheckPoint = false;
    String m_comment = "";
    /**
     * These defaults apply only when no data is parsed: capture type VIDEO, frame rate 25, video
     * type MPEG and no audio. fromDataNode replaces all four.
     */
    String m_captureType = "VIDEO";
    int m_frameRate = 25;
    String m_videoType = "MPEG";
    boolean m_includeAudio = false;

    public StartRecording(ScriptElement scriptElement, boolean parseXMLData)
    {
        super(scriptElement);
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

    public boolean getCheckPoint()
    {
        // While snapshots are disabled, this returns false regardless of the stored flag, which
        // toDataNode writes as set.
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

    public String getCaptureType()
    {
        return(m_captureType);
    }

    public void setCaptureType(String newValue)
    {
        m_captureType = newValue;
    }

    public int getFrameRate()
    {
        return(m_frameRate);
    }

    public void setFrameRate(int newValue)
    {
        m_frameRate = newValue;
    }

    public String getVideoType()
    {
        return(m_videoType);
    }

    public void setVideoType(String newValue)
    {
        m_videoType = newValue;
    }

    public boolean getIncludeAudio()
    {
        return m_includeAudio;
    }

    public void setIncludeAudio(boolean newValue)
    {
        m_includeAudio = newValue;
    }

    /**
     * No stored field is treated as holding variable references, so this returns false for any
     * input, including null.
     */
    public boolean containsVariable(String variable)
    {
        return false;
    }

    /**
     * Does nothing for any arguments, since no field here is searched for variables.
     */
    public void renameVariable(String variable, String replace)
    {
    }

    public BranchObject[] getElementBranches()
    {
        // Returns an empty array rather than null, so callers can iterate the branches without a
        // null check.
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
        m_isCheckPoint = dataNode.getBool("CheckPoint");
        m_comment = dataNode.getString("Comment");
        m_captureType = dataNode.getString("CaptureType");
        // The frame rate is read as an int and written back with putInt, keeping the type the same
        // in both directions.
        m_frameRate = dataNode.getInt("FrameRate");
        m_videoType = dataNode.getString("VideoType");
        m_includeAudio = dataNode.getBool("IncludeAudio");
    }

    public DataNode toDataNode(boolean recursive)
    {
        DataNode dataNode = new DataNode("command");
        dataNode.setName("StartRecording");
        return toDataNode(dataNode, recursive);
    }

    public DataNode toDataNode(DataNode dataNode, boolean recursive)
    {
        dataNode.putInt("ID", m_id);
        dataNode.put("desc", m_desc);
        dataNode.putInt("X", m_xPos);
        dataNode.putInt("Y", m_yPos);
        dataNode.putBool("CheckPoint", m_isCheckPoint);
        dataNode.putString("Comment", m_comment);
        dataNode.putString("CaptureType", m_captureType);
        dataNode.putInt("FrameRate", m_frameRate);
        dataNode.putString("VideoType", m_videoType);
        dataNode.putBool("IncludeAudio", m_includeAudio);

        return dataNode;
    }

    public String[] getVisisbleFields()
    {
        return s_visibleFields;
    }
}
