/*
 * Holds the recorded data for one script step: which element ran, its sequence number, its start
 * and end times in milliseconds from the test start, the variables, and the screen images.
 * ScriptResultRecorder creates one at step start, where both offsets get the same value. It fills
 * the end offset and end image when the matching step-end event arrives.
 */
package com.mc.test.script;

import java.util.Map;

public class ScriptResultStepLocal 
{
	/**
	 * Stays -1 when the recorder cannot find the step's script element, because only that branch
	 * sets the slot index.
	 */
	protected int m_slotIndex = -1;
	protected int m_scriptElementId = 0;
	protected int m_stepNumber = 0;
	protected int m_startOffsetInMilliseconds = 0;
	protected int m_endOffsetInMilliseconds = 0;
	protected String m_stepName = null;
	protected String m_scriptName = null;
	protected int m_stepXPos = 0;
	protected int m_stepYPos = 0;
	/**
	 * The setter stores the caller's map reference as is, so later changes to that map show
	 * through getVariables.
	 */
	protected Map<String, String> m_variables = null;
	protected boolean m_isCheckpoint = false;
	/**
	 * Holds JPEG bytes, or a placeholder made of the chars MCPIR plus two ints when the capture
	 * matched the previous one. It is null when the step has no checkpoint or the capture failed.
	 */
	protected byte[] m_startPhoneImage = null;
	/**
	 * Only set when a start image exists, because the recorder skips end capture otherwise.
	 */
	protected byte[] m_endPhoneImage = null;
	
	public int getSlotIndex() {
		return m_slotIndex;
	}

	public void setSlotIndex(int slotIndex) {
		m_slotIndex = slotIndex;
	}

	public int getScriptElementId() {
		return m_scriptElementId;
	}

	public void setScriptElementId(int scriptElementId) {
		m_scriptElementId = scriptElementId;
	}

	public String getScriptName() {
		return m_scriptName;
	}

	public void setScriptName(String scriptName) {
		this.m_scriptName = scriptName;
	}

	public int getStepNumber() {
		return m_stepNumber;
	}

	public void setStepNumber(int stepNumber) {
		this.m_stepNumber = stepNumber;
	}

	public int getStartOffsetInMilliseconds() {
		return m_startOffsetInMilliseconds;
	}

	public void setStartOffsetInMilliseconds(int startOffsetInMilliseconds) {
		this.m_startOffsetInMilliseconds = startOffsetInMilliseconds;
	}

	public int getEndOffsetInMilliseconds() {
		return m_endOffsetInMilliseconds;
	}

	public void setEndOffsetInMilliseconds(int endOffsetInMilliseconds) {
		this.m_endOffsetInMilliseconds = endOffsetInMilliseconds;
	}

	public Map<String, String> getVariables() {
		return m_variables;
	}

	public void setVariables(Map<String, String> variables) {
		this.m_variables = variables;
	}

	public boolean getIsCheckpoint()
	{
		return m_isCheckpoint;
	}
	
	public void setIsCheckpoint(boolean isCheckpoint)
	{
		this.m_isCheckpoint = isCheckpoint;
	}
	
	public byte[] getStartPhoneImage() {
		return m_startPhoneImage;
	}

	public void setStartPhoneImage(byte[] startPhoneImage) {
		this.m_startPhoneImage = startPhoneImage;
	}

	public byte[] getEndPhoneImage() {
		return m_endPhoneImage;
	}

	public void setEndPhoneImage(byte[] endPhoneImage) {
		this.m_endPhoneImage = endPhoneImage;
	}
	
	public int getStepXPos() {
		return m_stepXPos;
	}

	public void setStepXPos(int stepYPos) {
		this.m_stepXPos = stepYPos;
	}

	public int getStepYPos() {
		return m_stepYPos;
	}

	public void setStepYPos(int stepXPos) {
		this.m_stepYPos = stepXPos;
	}

	public String getStepName()
	{
		return m_stepName;
	}
	
	public void setStepName(String stepName)
	{
		this.m_stepName = stepName;
	}

}
