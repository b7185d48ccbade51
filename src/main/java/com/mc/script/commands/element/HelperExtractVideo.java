/*
 * Stores capture settings (duration, capture type, frame rate, video type, an audio flag and an
 * image interval) and copies them to and from a flat DataNode with no child nodes. None of these
 * properties is treated as a script variable, so the variable hooks do nothing.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.script.commands.branch.BranchObject;

public class HelperExtractVideo extends ElementHelper
{
	static public String[] s_visibleFields = new String[] { // NO_UCD
	};

	/**
	 * The defaults 60, "VIDEO", 25, "MPEG", false and 4 hold only until fromDataNode, which
	 * overwrites all six fields from the node.
	 */
	int m_duration = 60;						// property: CaptureDuration					
	String m_captureType = "VIDEO";				// property: CaptureType
	int m_frameRate = 25;						// property: FrameRate
	String m_videoType = "MPEG";				// property: VideoType
	boolean m_includeAudio = false;				// property: IncludeAudio - Capture Audio
	int m_imageInterval = 4;					// property: ImageInterval

	public HelperExtractVideo()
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
	
	public int getCaptureDuration()
	{
		return m_duration;
	}
	
	public void setCaptureDuration(int newValue)
	{
		m_duration=newValue;
	}
	
	public String getCaptureType()
	{
		return m_captureType;
	}
	
	public void setCaptureType(String newValue)
	{
		m_captureType=newValue;
	}
	
	public int getFrameRate()
	{
		return m_frameRate;
	}
	
	public void setFrameRate(int newValue)
	{
		m_frameRate=newValue;
	}
	
	public String getVideoType()
	{
		return m_videoType;
	}
	
	public void setVideoType(String newValue)
	{
		m_videoType=newValue;
	}
	
	public boolean getIncludeAudio()
	{
		return m_includeAudio;
	}
	
	public void setIncludeAudio(boolean newValue)
	{
		m_includeAudio=newValue;
	}
	
	public int getImageInterval()
	{
		return m_imageInterval;
	}
	
	public void setImageInterval(int newValue)
	{
		m_imageInterval=newValue;
	}
	
	/**
	 * Always false, because none of the six properties is scanned for variable references.
	 */
	public boolean containsVariable( String variable )
	{
		return false;
	}
	
	/**
	 * Nothing to rename, matching containsVariable.
	 */
	public void renameVariable( String variable, String replace )
	{
	}
	
	public BranchObject[] getElementBranches() {
		return new BranchObject[0];
	}
	
	@Override
	public void fromDataNode(DataNode dataNode)
	{
		fromDataNode(dataNode, false);
	}
	
	/**
	 * The recursive flag is ignored because there are no sub-helpers to load; the keys match those
	 * toDataNode writes.
	 */
	@Override
	public void fromDataNode(DataNode dataNode, boolean recursive)
	{
		// Attributes

		m_duration=dataNode.getInt("CaptureDuration");
		m_captureType=dataNode.getString("CaptureType");
		m_frameRate=dataNode.getInt("FrameRate");
		m_videoType=dataNode.getString("VideoType");
		m_includeAudio=dataNode.getBool("IncludeAudio");
		m_imageInterval=dataNode.getInt("ImageInterval");
	}
	
	@Override
	public DataNode toDataNode(boolean recursive)
	{
		// Tagged "helper" and named after the class, the same pattern the other helpers use for
		// their nodes.
		DataNode dataNode = new DataNode("helper");
		dataNode.setName("HelperExtractVideo");
		return toDataNode(dataNode, recursive);
	}
	
	/**
	 * Writes the six keys into the node it is given and returns that node, so the one-argument
	 * overload can pass the result straight back.
	 */
	@Override
	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
		// Attributes

		dataNode.putInt("CaptureDuration", m_duration);
		dataNode.putString("CaptureType", m_captureType);
		dataNode.putInt("FrameRate", m_frameRate);
		dataNode.putString("VideoType", m_videoType);
		dataNode.putBool("IncludeAudio", m_includeAudio);
		dataNode.putInt("ImageInterval", m_imageInterval);

		return dataNode;
	}
	
	@Override
	public String[] getVisisbleFields()
	{
		return s_visibleFields;
	}
}
