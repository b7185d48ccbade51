/*
 * Stores the settings of a PlayAudio command (checkpoint flag, tone options such as DTMF, key
 * mode, tone duration and sequence, caching and run-next) plus an optional HelperPlayAudio, and
 * copies them to and from a DataNode. The helper stays null until getAlwaysHelperPlayAudio,
 * setHelperPlayAudio or fromDataNode supplies one, and each method here that uses it checks for
 * null first. Variable lookup and renaming are handed entirely to the helper, so without one the
 * command reports no variables. When saving, the helper is written as a child node; when loading,
 * that child is looked up by type and name to restore it.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

//=============================================================================

public class PlayAudio extends ElementInstance
{
	public static String[] s_visibleFields = { "CheckPoint", "Comment" };

	/**
	 * These defaults apply only until fromDataNode, which assigns every scalar field below from
	 * the node.
	 */
	boolean m_isCheckPoint = false;
	boolean m_isDTMF = false;
	boolean m_isNumeric = false;
	String m_keyMode = "Numeric";
	boolean m_cacheAudio = false;
	int m_toneDuration = 0;
	String m_toneSequence = "";
	String m_comment = "";
	boolean m_runNextCommand = false;

	/**
	 * Null means the command carries no helper data; in that case no helper child is saved and
	 * containsVariable returns false.
	 */
	HelperPlayAudio m_helperPlayAudio = null;

//-----------------------------------------------------------------------------

	public PlayAudio(ScriptElement scriptElement, boolean parseXMLData)
	{
		super(scriptElement);

		if (parseXMLData)
			fromScriptElement();
	}

//-----------------------------------------------------------------------------

	@Override
	public boolean supportsChildren()
	{
		return false;
	}

//-----------------------------------------------------------------------------

	@Override
	public boolean supportsReturn()
	{
		return false;
	}

//-----------------------------------------------------------------------------

	@Override
	public boolean getCheckPoint()
	{
		// Returns false whenever snapshots are disabled, whatever m_isCheckPoint holds; the stored
		// flag itself is not changed.
		return (!isSnapshotDisabled() && m_isCheckPoint);
	}

	@Override
	public void setCheckPoint(boolean newValue)
	{
		m_isCheckPoint = newValue;
	}

//-----------------------------------------------------------------------------

	public boolean getIsDTMF()
	{
		return m_isDTMF;
	}

	public void setIsDTMF(boolean newValue)
	{
		m_isDTMF = newValue;
	}

//-----------------------------------------------------------------------------

	public boolean getIsNumeric()
	{
		return m_isNumeric;
	}

	public void setIsNumeric(boolean newValue)
	{
		m_isNumeric = newValue;
	}

//-----------------------------------------------------------------------------

	public String getKeyMode()
	{
		return m_keyMode;
	}

	public void setKeyMode(String newValue)
	{
		m_keyMode = newValue;
	}

//-----------------------------------------------------------------------------

	public boolean getCacheAudio()
	{
		return m_cacheAudio;
	}

	public void setCacheAudio(boolean newValue)
	{
		m_cacheAudio = newValue;
	}

//-----------------------------------------------------------------------------

	public int getToneDuration()
	{
		return m_toneDuration;
	}

	public void setToneDuration(int newValue)
	{
		m_toneDuration = newValue;
	}

//-----------------------------------------------------------------------------

	public String getToneSequence()
	{
		return m_toneSequence;
	}

	public void setToneSequence(String newValue)
	{
		m_toneSequence = newValue;
	}

//-----------------------------------------------------------------------------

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

//-----------------------------------------------------------------------------

	public boolean getRunNextCommand()
	{
		return m_runNextCommand;
	}

	public void setRunNextCommand(boolean newValue)
	{
		m_runNextCommand = newValue;
	}

//-----------------------------------------------------------------------------

	public HelperPlayAudio getHelperPlayAudio()
	{
		// May return null; callers that need an instance should use getAlwaysHelperPlayAudio
		// instead.
		return m_helperPlayAudio;
	}

	public HelperPlayAudio getAlwaysHelperPlayAudio()
	{
		// Creates the helper on the first call and keeps it, so every later call returns the same
		// instance.
		if (m_helperPlayAudio == null)
			m_helperPlayAudio = new HelperPlayAudio();

		return m_helperPlayAudio;
	}

	public void setHelperPlayAudio(HelperPlayAudio helper)
	{
		m_helperPlayAudio = helper;
	}

//-----------------------------------------------------------------------------

	@Override
	public String[] getVisisbleFields()
	{
		return s_visibleFields;
	}

//-----------------------------------------------------------------------------

	@Override
	public boolean containsVariable(String variable)
	{
		// Only the helper is searched; none of the scalar fields, including the tone sequence, are
		// checked for variables.
		if (m_helperPlayAudio != null)
		{
			if (m_helperPlayAudio.containsVariable(variable))
				return true;
		}

		return false;
	}

//-----------------------------------------------------------------------------

	@Override
	public void renameVariable(String variable, String replace)
	{
		// Does nothing when there is no helper, in the same way that containsVariable returns
		// false.
		if (m_helperPlayAudio != null)
			m_helperPlayAudio.renameVariable(variable, replace);
	}

//-----------------------------------------------------------------------------

	@Override
	public BranchObject[] getElementBranches()
	{
		return new BranchObject[0];
	}

//-----------------------------------------------------------------------------

	@Override
	public void fromDataNode(DataNode dataNode)
	{
		fromDataNode(dataNode, false);
	}

//-----------------------------------------------------------------------------

	@Override
	public void fromDataNode(DataNode dataNode, boolean recursive)
	{
		m_id = dataNode.getInt("ID");
		m_desc = dataNode.get("desc");
		m_xPos = dataNode.getInt("X");
		m_yPos = dataNode.getInt("Y");
		m_isCheckPoint = dataNode.getBool("CheckPoint");
		m_isDTMF = dataNode.getBool("IsDTMF");
		m_isNumeric = dataNode.getBool("IsNumeric");
		m_keyMode = dataNode.getString("KeyMode");
		m_cacheAudio = dataNode.getBool("CacheAudio");
		m_toneDuration = dataNode.getInt("ToneDuration");
		m_toneSequence = dataNode.getString("ToneSequence");
		m_comment = dataNode.getString("Comment");
		m_runNextCommand = dataNode.getBool("RunNextCommand");

		// The helper is stored as a child node, and reloading depends on that child having type
		// "helper" and name "HelperPlayAudio".
		DataNode helpHelperPlayAudio = dataNode.findChild("helper", "HelperPlayAudio");

		// When the node has no helper child, any existing helper is dropped, so after loading the
		// helper always reflects the node.
		if (helpHelperPlayAudio != null)
		{
			// Reuses an existing helper instead of replacing it, and passes the recursive flag on
			// to it.
			getAlwaysHelperPlayAudio();

			m_helperPlayAudio.fromDataNode(helpHelperPlayAudio, recursive);
		}
		else
			m_helperPlayAudio = null;
	}

//-----------------------------------------------------------------------------

	@Override
	public DataNode toDataNode(boolean recursive)
	{
		// Creates a new node of type "command" named after this class, filled by the overload
		// below.
		DataNode dataNode = new DataNode("command");

		dataNode.setName("PlayAudio");

		return toDataNode(dataNode, recursive);
	}

//-----------------------------------------------------------------------------

	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
		dataNode.putInt("ID", m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X", m_xPos);
		dataNode.putInt("Y", m_yPos);
		dataNode.putBool("CheckPoint", m_isCheckPoint);
		dataNode.putBool("IsDTMF", m_isDTMF);
		dataNode.putBool("IsNumeric", m_isNumeric);
		dataNode.putString("KeyMode", m_keyMode);
		dataNode.putBool("CacheAudio", m_cacheAudio);
		dataNode.putInt("ToneDuration", m_toneDuration);
		dataNode.putString("ToneSequence", m_toneSequence);
		dataNode.putString("Comment", m_comment);
		dataNode.putBool("RunNextCommand", m_runNextCommand);

		// The helper child is added only when a helper exists, which is why fromDataNode treats a
		// missing child as no helper.
		if (m_helperPlayAudio != null)
			dataNode.addChild(m_helperPlayAudio.toDataNode(recursive));

		return dataNode;
	}

//-----------------------------------------------------------------------------

}

//=============================================================================
