/*
 * Builds a new result step for a running step descriptor: a TraceResultStep when its step type is
 * "Trace" or "StopTrace", a plain ScriptResultStep otherwise, each with position (0,0), empty
 * texts and the current time as start.
 */
package com.mc.api.script.result;

import com.mc.api.script.callback.ScriptCallback;
import com.mc.api.util.XYPosition;
import com.mc.common.Log;

import java.util.Date;

public class ScriptResultStepFactory {
	public ScriptResultStep createScriptResultStep(String scriptPath, ScriptCallback.ScriptStepDescriptor step) {
		Log.info(step.getStepType());
		
		ScriptResultStep newStep;
		
		// The comparison is case-sensitive, so "trace" gets a plain step.
		if(step.getStepType().equals("Trace")) {
			newStep = new TraceResultStep(scriptPath, step.getName(), step.getDeviceMCD(), new XYPosition(0, 0), "", "", "", "", new Date().getTime());
		}
		else if(step.getStepType().equals("StopTrace")) {
			newStep = new TraceResultStep(scriptPath, step.getName(), step.getDeviceMCD(), new XYPosition(0, 0), "", "", "", "", new Date().getTime());
		}
		else {
			newStep = new ScriptResultStep(scriptPath, step.getName(), step.getDeviceMCD(), new XYPosition(0, 0), "", "", "", "", new Date().getTime());
		}
		
		return newStep;
	}
}
