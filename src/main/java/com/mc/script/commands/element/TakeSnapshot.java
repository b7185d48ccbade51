/*
 * Holds the settings of a script element with no children, return value, branches or variables. It
 * carries capture settings (a capture type, an audio flag, an interval and a duration) alongside
 * the checkpoint flag and comment. fromDataNode and toDataNode move all of these through a
 * DataNode under matching keys.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class TakeSnapshot extends ElementInstance
{
	/**
	 * Only CheckPoint and Comment are editor-visible; the capture settings are not in this shared
	 * array.
	 */
	public static String[] s_visibleFields = new String[] { "CheckPoint", "Comment" };

	public TakeSnapshot(ScriptElement scriptElement, boolean parseXMLData)
	{
		super(scriptElement);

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

	boolean m_isCheckPoint = false;

	@Override
	public boolean getCheckPoint()
	{
		// True only when the stored flag is set and snapshots are enabled; the raw flag is what
		// gets saved.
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

	/**
	 * Exposed as getCaptureType/setCaptureType and saved under the key CaptureType; the default is
	 * LAST_IMAGE.
	 */
	String m_proofType = "LAST_IMAGE";

	public String getCaptureType()
	{
		return m_proofType;
	}

	public void setCaptureType(String newValue)
	{
		m_proofType = newValue;
	}

	boolean m_includeAudio = false;

	public boolean getIncludeAudio()
	{
		return m_includeAudio;
	}

	public void setIncludeAudio(boolean newValue)
	{
		m_includeAudio = newValue;
	}

	/**
	 * The defaults are 2 for the interval and 30 for the duration; the setters accept any int,
	 * including zero or negative values.
	 */
	int m_interval = 2;

	public int getInterval()
	{
		return m_interval;
	}

	public void setInterval(int newValue)
	{
		m_interval = newValue;
	}

	int m_duration = 30;

	public int getDuration()
	{
		return m_duration;
	}

	public void setDuration(int newValue)
	{
		m_duration = newValue;
	}

	@Override
	public boolean containsVariable(String variable)
	{
		// No setting refers to a variable, so lookups miss and renames are no-ops.
		return false;
	}

	@Override
	public void renameVariable(String variable, String replace)
	{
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

		m_isCheckPoint = dataNode.getBool("CheckPoint");
		m_comment = dataNode.getString("Comment");

		// The capture settings are read after the common fields and must use the same keys as
		// toDataNode, e.g. CaptureType for m_proofType.
		m_proofType = dataNode.getString("CaptureType");
		m_includeAudio = dataNode.getBool("IncludeAudio");
		m_interval = dataNode.getInt("Interval");
		m_duration = dataNode.getInt("Duration");
	}

	@Override
	public DataNode toDataNode(boolean recursive)
	{
		DataNode dataNode = new DataNode("command");
		// The command node name is the simple class name.
		dataNode.setName(TakeSnapshot.class.getSimpleName());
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
		dataNode.putString("CaptureType", m_proofType);
		dataNode.putBool("IncludeAudio", m_includeAudio);
		dataNode.putInt("Interval", m_interval);
		dataNode.putInt("Duration", m_duration);

		return dataNode;
	}

	@Override
	public String[] getVisisbleFields()
	{
		return s_visibleFields;
	}
}
