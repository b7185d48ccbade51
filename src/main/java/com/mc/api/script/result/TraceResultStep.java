/*
 * Result step for trace and stop-trace steps that also keeps the step output, parsed into an
 * output file name and a time difference that callers read through the getters.
 */
package com.mc.api.script.result;

import com.mc.api.util.Position;
import com.mc.common.Log;

public class TraceResultStep extends ScriptResultStep {
	
	/**
	 * Stays null until setStepOutput parses a non-empty first field.
	 */
	private String outputFileName = null;
	private String output;
	private long timeDiff;

	TraceResultStep(String scriptPath, String stepPath, int primaryDeviceMCD,
			Position position, String description, String instructions,
			String note, String reviewerComment, long startTime) {
		super(scriptPath, stepPath, primaryDeviceMCD, position, description,
				instructions, note, reviewerComment, startTime);
	}

	public String getOutputFileName() {
		return outputFileName;
	}
	
	public long getTimeDiff() {
		return timeDiff;
	}
	
	// Output has the form "<fileName>:<timeDiff>"
	@Override
	public void setStepOutput(String result) {

		output = result;
		String[] splitStr;
		
		Log.info(" TraceResultStep: setStepOutput:: " + output);
		
		try {
			if (output != null) {
				// "run.log:250" gives file name "run.log" and timeDiff 250; an empty first part
				// leaves the old name, and a non-numeric second part is caught and logged, leaving
				// timeDiff unchanged.
				splitStr = output.split(":");
				Log.info("TraceResultStep splitStrLength :: " + splitStr.length);
				if (splitStr.length >= 1 && splitStr[0] != null && splitStr[0].length() > 0) {
					outputFileName = splitStr[0];
					Log.info(" TraceResultStep: outputFileName:: " + outputFileName);
				}
				if (splitStr.length >= 2 && splitStr[1] != null && splitStr[1].length() > 0) {
					timeDiff = Long.parseLong(splitStr[1]);
					Log.info(" TraceResultStep: timeDiff:: " + timeDiff);
				}
			}
		} catch (IndexOutOfBoundsException iob_ex) {
			Log.info("TraceResultStep: setStepOutput: " + iob_ex.getMessage());
		} catch (Exception ex) {
			Log.info("TraceResultStep: setStepOutput: " + ex.getMessage());
		}
	}
	
	
	
}
