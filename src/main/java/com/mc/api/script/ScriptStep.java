package com.mc.api.script;

import com.mc.api.util.Position;

/**
 * A step of a script: the script it is in, its path within the script, its position in the script's
 * source and the device it runs on.
 */
public class ScriptStep {

	private final String scriptPath;
	private final int deviceMCD;
	private volatile String stepPath;
	private volatile Position position;

	public ScriptStep(String scriptPath, String stepPath, Position position) {
		this(scriptPath, stepPath, position, 0);
	}

	/**
	 * @param deviceMCD the device the step runs on, 0 for none
	 */
	public ScriptStep(String scriptPath, String stepPath, Position position, int deviceMCD) {
		this.scriptPath = scriptPath;
		this.stepPath = stepPath;
		this.position = position;
		this.deviceMCD = deviceMCD;
	}

	public String getScriptPath() {
		return scriptPath;
	}

	public String getStepPath() {
		return stepPath;
	}

	public void setStepPath(String stepPath) {
		this.stepPath = stepPath;
	}

	public Position getPosition() {
		return position;
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	public int getDeviceMCD() {
		return deviceMCD;
	}

	@Override
	public String toString() {
		return scriptPath + " " + stepPath + " (" + position + ")";
	}
}
