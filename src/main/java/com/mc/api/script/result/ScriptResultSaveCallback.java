/*
 * Callback methods reporting upload progress as a percentage, errors with a documentation link,
 * and completion.
 */
package com.mc.api.script.result;

public interface ScriptResultSaveCallback
{
	public void uploadProgress(int percentage);
	public void uploadError(String message, String documentationURL);
	public void uploadComplete();
}
