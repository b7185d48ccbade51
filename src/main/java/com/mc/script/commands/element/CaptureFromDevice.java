/*
 * Holds the settings of a script step that captures from a device: the name of the active capture
 * helper, a capture target, a variable name, the check-point flag and a comment, plus an optional
 * image helper and an optional video helper. Each helper stays null until it is loaded or
 * requested through its getAlways accessor. Only helpers that exist are written as child nodes, so
 * after a save and reload a missing helper stays missing. Variable lookups and renames are passed
 * on to whichever helpers exist.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class CaptureFromDevice extends ElementInstance {
	public static String[] s_visibleFields = new String[] {"CheckPoint", "Comment"};

	/**
	 * Starts out naming the image helper, using the same string under which fromDataNode looks up
	 * the image helper's child node.
	 */
	String m_activeCaptureHelper = "HelperExtractImage";
	String m_captureTarget = "PROOF";
	String m_variableName = "";
	boolean m_isCheckPoint = false;
	String m_comment = "";

	/**
	 * Both helpers stay null until fromDataNode finds a matching child or a getAlways accessor
	 * creates one, so the plain getters can return null.
	 */
	HelperExtractImage m_helperExtractImage = null;
	HelperExtractVideo m_helperExtractVideo = null;

	public CaptureFromDevice(ScriptElement scriptElement, boolean parseXMLData) {
		super(scriptElement);

		if(parseXMLData) {
			fromScriptElement();
		}
	}

	@Override
	public boolean supportsChildren() {
		return false;
	}

	@Override
	public boolean supportsReturn() {
		return false;
	}

	public String getActiveCaptureHelper() { return m_activeCaptureHelper; }
	public void setActiveCaptureHelper(String newValue) { m_activeCaptureHelper = newValue; }

	public String getCaptureTarget() { return m_captureTarget; }
	public void setCaptureTarget(String newValue) { m_captureTarget = newValue; }

	public String getVariableName() { return m_variableName; }
	public void setVariableName(String newValue) { m_variableName = newValue; }

	@Override
	public boolean getCheckPoint() { return ElementInstance.isSnapshotDisabled() ? false : m_isCheckPoint; }
	@Override
	public void setCheckPoint(boolean newValue) { m_isCheckPoint = newValue; }

	@Override
	public String getComment() { return m_comment; }
	@Override
	public void setComment(String newValue) { m_comment = newValue; }

	public HelperExtractImage getHelperExtractImage() {
		return m_helperExtractImage;
	}
	/**
	 * Creates an empty helper on the first call and returns that same instance afterwards, so
	 * later changes land in the object that toDataNode saves.
	 */
	public HelperExtractImage getAlwaysHelperExtractImage() {
		if(m_helperExtractImage == null) {
			m_helperExtractImage = new HelperExtractImage();
		}
		return m_helperExtractImage;
	}
	public void setHelperExtractImage(HelperExtractImage helper) {
		m_helperExtractImage = helper;
	}

	public HelperExtractVideo getHelperExtractVideo() {
		return m_helperExtractVideo;
	}
	public HelperExtractVideo getAlwaysHelperExtractVideo() {
		if(m_helperExtractVideo == null) {
			m_helperExtractVideo = new HelperExtractVideo();
		}
		return m_helperExtractVideo;
	}
	public void setHelperExtractVideo(HelperExtractVideo helper) {
		m_helperExtractVideo = helper;
	}

	@Override
	public boolean containsVariable(String variable) {
		// Only helpers that exist are asked, and the first one that reports the variable ends the
		// search.
		if(m_helperExtractImage != null && m_helperExtractImage.containsVariable(variable)) {
			return true;
		}
		if(m_helperExtractVideo != null && m_helperExtractVideo.containsVariable(variable)) {
			return true;
		}
		return false;
	}

	@Override
	public void renameVariable(String variable, String replace) {
		// The variable name matches only when it is exactly equal to the old name, and is then
		// replaced whole. The helpers apply their own renaming.
		if(m_variableName != null && m_variableName.equals(variable)) {
			m_variableName = replace;
		}
		if(m_helperExtractImage != null) {
			m_helperExtractImage.renameVariable(variable, replace);
		}
		if(m_helperExtractVideo != null) {
			m_helperExtractVideo.renameVariable(variable, replace);
		}
	}


	@Override
	public BranchObject[] getElementBranches() {
		return new BranchObject[0];
	}

	@Override
	public void fromDataNode(DataNode dataNode) {
		fromDataNode(dataNode, false);
	}

	@Override
	public void fromDataNode(DataNode dataNode, boolean recursive) {
		m_id = dataNode.getInt("ID");
		m_desc = dataNode.get("desc");
		m_xPos = dataNode.getInt("X");
		m_yPos = dataNode.getInt("Y");
		m_activeCaptureHelper = dataNode.getString("ActiveCaptureHelper");
		m_captureTarget = dataNode.getString("CaptureTarget");
		m_variableName = dataNode.getString("VariableName");
		m_isCheckPoint = dataNode.getBool("CheckPoint");
		m_comment = dataNode.getString("Comment");

		DataNode helpHelperExtractImage = dataNode.findChild("helper", "HelperExtractImage");
		if(helpHelperExtractImage != null) {
			// Called for its side effect: it makes sure the field is set before loading, reusing a
			// helper that already exists.
			getAlwaysHelperExtractImage();
			m_helperExtractImage.fromDataNode(helpHelperExtractImage, recursive);
		}
		else {
			// Clears any helper left from an earlier load, so the object matches the node just
			// read.
			m_helperExtractImage = null;
		}

		DataNode helpHelperExtractVideo = dataNode.findChild("helper", "HelperExtractVideo");
		if(helpHelperExtractVideo != null) {
			getAlwaysHelperExtractVideo();
			m_helperExtractVideo.fromDataNode(helpHelperExtractVideo, recursive);
		}
		else {
			m_helperExtractVideo = null;
		}
	}

	@Override
	public DataNode toDataNode(boolean recursive) {
		DataNode dataNode = new DataNode("command");
		dataNode.setName("CaptureFromDevice");

		return toDataNode(dataNode, recursive);
	}

	public DataNode toDataNode(DataNode dataNode, boolean recursive) {
		dataNode.putInt("ID", m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X", m_xPos);
		dataNode.putInt("Y", m_yPos);
		dataNode.putString("ActiveCaptureHelper", m_activeCaptureHelper);
		dataNode.putString("CaptureTarget", m_captureTarget);
		dataNode.putString("VariableName", m_variableName);
		dataNode.putBool("CheckPoint", m_isCheckPoint);
		dataNode.putString("Comment", m_comment);

		// Each existing helper becomes a child node, which fromDataNode later finds by the helper
		// type and name.
		if(m_helperExtractImage != null) {
			dataNode.addChild(m_helperExtractImage.toDataNode(recursive));
		}

		if(m_helperExtractVideo != null) {
			dataNode.addChild(m_helperExtractVideo.toDataNode(recursive));
		}

		return dataNode;
	}

	@Override
	public String[] getVisisbleFields() {
		return s_visibleFields;
	}
}
