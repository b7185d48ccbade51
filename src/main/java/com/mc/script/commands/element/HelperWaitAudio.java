/*
 * Holds the settings of an audio wait and writes them to and reads them from a "helper" DataNode
 * named "HelperWaitAudio". The settings are the audio type, a detect threshold, an upload id, raw
 * audio text, audio format parameters, a DTMF tone sequence with minimum and maximum waits, and an
 * optional nested HelperResource. Each scalar setting becomes a keyed value on the node. The
 * resource, when present, becomes a child node that fromDataNode later finds by type and name.
 * Variable searches and renames go only to that resource, so the scalar strings are never
 * inspected.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.script.commands.branch.BranchObject;

public class HelperWaitAudio extends ElementHelper
{
	public static String[] s_visibleFields = new String[] { };

	// wait configuration
	int m_audioType = 0;
	int m_minimumAudioDetectThreshold = 0;
	int m_uploadID = 0;

	String m_rawAudioData = "";

	int m_audioHeaderId = 0;
	int m_audioVersion = 0;
	/**
	 * Unlike the other strings, the format starts as null rather than empty, and that null is what
	 * toDataNode writes for a new instance.
	 */
	String m_audioFormat = null;
	String m_audioEncoding = "";
	/**
	 * Sample rate and frame rate are floats but are stored with putDouble and cast back to float
	 * on load; for example 8000.0f widens to 8000.0 and narrows back to 8000.0f unchanged.
	 */
	float m_sampleRate = 0f;
	int m_sampleSizeInBits = 0;
	int m_channels = 0;
	int m_frameSize = 0;
	float m_frameRate = 0f;
	boolean m_isBigEndian = false;
	String m_DTMFToneSequence = "";
	int m_minimumDTMFToneWait = 0;
	int m_maximumDTMFToneWait = 0;

	/**
	 * Stays null until it is set, loaded from a child node or created by getAlwaysHelperResource;
	 * while it is null no child node is written and variable searches find nothing.
	 */
	HelperResource m_helperResource = null;

	public HelperWaitAudio()
	{
	}

	public boolean supportsChildren()
	{
		return false;
	}

	public boolean supportsReturn()
	{
		return false;
	}

	public int getAudioType()
	{
		return m_audioType;
	}
	public void setAudioType(int newValue)
	{
		m_audioType = newValue;
	}

	public int getMinimumAudioDetectThreshold()
	{
		return m_minimumAudioDetectThreshold;
	}
	public void setMinimumAudioDetectThreshold(int newValue)
	{
		m_minimumAudioDetectThreshold = newValue;
	}

	public int getUploadID()
	{
		return m_uploadID;
	}
	public void setUploadID(int newValue)
	{
		m_uploadID = newValue;
	}

	public String getRawAudioData()
	{
		return m_rawAudioData;
	}
	public void setRawAudioData(String newValue)
	{
		m_rawAudioData = newValue;
	}

	public int getAudioHeaderId()
	{
		return m_audioHeaderId;
	}
	public void setAudioHeaderId(int newValue)
	{
		m_audioHeaderId = newValue;
	}

	public int getAudioVersion()
	{
		return m_audioVersion;
	}
	public void setAudioVersion(int newValue)
	{
		m_audioVersion = newValue;
	}

	public String getAudioFormat()
	{
		return m_audioFormat;
	}
	public void setAudioFormat(String newValue)
	{
		m_audioFormat = newValue;
	}

	public String getAudioEncoding()
	{
		return m_audioEncoding;
	}
	public void setAudioEncoding(String newValue)
	{
		m_audioEncoding = newValue;
	}

	public float getSampleRate()
	{
		return m_sampleRate;
	}
	public void setSampleRate(float newValue)
	{
		m_sampleRate = newValue;
	}

	public int getSampleSizeInBits()
	{
		return m_sampleSizeInBits;
	}
	public void setSampleSizeInBits(int newValue)
	{
		m_sampleSizeInBits = newValue;
	}

	public int getChannels()
	{
		return m_channels;
	}
	public void setChannels(int newValue)
	{
		m_channels = newValue;
	}

	public int getFrameSize()
	{
		return m_frameSize;
	}
	public void setFrameSize(int newValue)
	{
		m_frameSize = newValue;
	}

	public float getFrameRate()
	{
		return m_frameRate;
	}
	public void setFrameRate(float newValue)
	{
		m_frameRate = newValue;
	}

	public boolean getIsBigEndian()
	{
		return m_isBigEndian;
	}
	public void setIsBigEndian(boolean newValue)
	{
		m_isBigEndian = newValue;
	}

	public String getDTMFToneSequence()
	{
		return m_DTMFToneSequence;
	}
	public void setDTMFToneSequence(String newValue)
	{
		m_DTMFToneSequence = newValue;
	}

	public int getMinimumDTMFToneWait()
	{
		return m_minimumDTMFToneWait;
	}
	public void setMinimumDTMFToneWait(int newValue)
	{
		m_minimumDTMFToneWait = newValue;
	}

	public int getMaximumDTMFToneWait()
	{
		return m_maximumDTMFToneWait;
	}
	public void setMaximumDTMFToneWait(int newValue)
	{
		m_maximumDTMFToneWait = newValue;
	}

	public HelperResource getHelperResource()
	{
		return m_helperResource;
	}
	/**
	 * Creates the resource on first use, so unlike getHelperResource it never returns null. A side
	 * effect is that the next toDataNode call will write a HelperResource child.
	 */
	public HelperResource getAlwaysHelperResource()
	{
		if (m_helperResource == null)
			m_helperResource = new HelperResource();

		return m_helperResource;
	}
	public void setHelperResource(HelperResource helper)
	{
		m_helperResource = helper;
	}

	/**
	 * Only the resource is searched; the DTMF sequence, raw audio text and format strings are not
	 * checked for variables.
	 */
	public boolean containsVariable(String variable)
	{
		if (m_helperResource != null)
		{
			if (m_helperResource.containsVariable(variable))
				return true;
		}

		return false;
	}
	/**
	 * Does nothing when there is no resource, and never changes this element's own string fields.
	 */
	public void renameVariable(String variable, String replace)
	{
		if (m_helperResource != null)
		{
			m_helperResource.renameVariable(variable, replace);
		}
	}

	public BranchObject[] getElementBranches()
	{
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
		// Every scalar key is read whatever the value of recursive; the flag is only passed on to
		// the nested resource.
		m_audioType = dataNode.getInt("AudioType");
		m_minimumAudioDetectThreshold = dataNode.getInt("MinimumAudioDetectThreshold");
		m_uploadID = dataNode.getInt("UploadID");

		m_rawAudioData = dataNode.getString("RawAudioData");

		m_audioHeaderId = dataNode.getInt("AudioHeaderId");
		m_audioVersion = dataNode.getInt("AudioVersion");
		m_audioFormat = dataNode.getString("AudioFormat");
		m_audioEncoding = dataNode.getString("AudioEncoding");
		// The stored double is narrowed to float here, the reverse of the widening done by
		// putDouble in toDataNode.
		m_sampleRate = (float) dataNode.getDouble("SampleRate");
		m_sampleSizeInBits = dataNode.getInt("SampleSizeInBits");
		m_channels = dataNode.getInt("Channels");
		m_frameSize = dataNode.getInt("FrameSize");
		m_frameRate = (float) dataNode.getDouble("FrameRate");
		m_isBigEndian = dataNode.getBool("IsBigEndian");
		m_DTMFToneSequence = dataNode.getString("DTMFToneSequence");
		m_minimumDTMFToneWait = dataNode.getInt("MinimumDTMFToneWait");
		m_maximumDTMFToneWait = dataNode.getInt("MaximumDTMFToneWait");

		// Looks up the nested resource by node type "helper" and name "HelperResource", the type
		// and name that a resource's own toDataNode is expected to produce for the child added
		// below.
		DataNode helpHelperResource = dataNode.findChild("helper", "HelperResource");
		if (helpHelperResource != null)
		{
			// Reuses the current resource object if there is one and otherwise creates it, then
			// loads the child's data into it.
			getAlwaysHelperResource();
			m_helperResource.fromDataNode(helpHelperResource, recursive);
		}
		else
		{
			// Clearing the resource when no child exists means that reloading an existing instance
			// drops a stale resource instead of keeping it.
			m_helperResource = null;
		}
	}

	/**
	 * Exports the element data to a DataNode.
	 */
	@Override
	public DataNode toDataNode(boolean recursive)
	{
		DataNode dataNode = new DataNode("helper");
		dataNode.setName("HelperWaitAudio");
		return this.toDataNode(dataNode, recursive);
	}
	@Override
	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
		// Writes the same keys in the same order that fromDataNode reads, so every field survives
		// a save and reload.
		dataNode.putInt("AudioType", m_audioType);
		dataNode.putInt("MinimumAudioDetectThreshold", m_minimumAudioDetectThreshold);
		dataNode.putInt("UploadID", m_uploadID);

		dataNode.putString("RawAudioData", m_rawAudioData);

		dataNode.putInt("AudioHeaderId", m_audioHeaderId);
		dataNode.putInt("AudioVersion", m_audioVersion);
		dataNode.putString("AudioFormat", m_audioFormat);
		dataNode.putString("AudioEncoding", m_audioEncoding);
		dataNode.putDouble("SampleRate", m_sampleRate);
		dataNode.putInt("SampleSizeInBits", m_sampleSizeInBits);
		dataNode.putInt("Channels", m_channels);
		dataNode.putInt("FrameSize", m_frameSize);
		dataNode.putDouble("FrameRate", m_frameRate);
		dataNode.putBool("IsBigEndian", m_isBigEndian);
		dataNode.putString("DTMFToneSequence", m_DTMFToneSequence);
		dataNode.putInt("MinimumDTMFToneWait", m_minimumDTMFToneWait);
		dataNode.putInt("MaximumDTMFToneWait", m_maximumDTMFToneWait);

		// The child is added only when a resource exists, which pairs with the null reset in
		// fromDataNode when no child is found.
		if (m_helperResource != null)
			dataNode.addChild(m_helperResource.toDataNode(recursive));

		return dataNode;
	}

	/**
	 * Gets an array of strings containing field names in the order they should appear.
	 */
	@Override
	public String[] getVisisbleFields()
	{
		// Returns the same shared static empty array on every call.
		return s_visibleFields;
	}
}
