package com.mc.api.script;

/**
 * Tells a long-running operation whether it should give up because its script is stopping.
 */
public interface StopInformer {

	/**
	 * @return true when the operation should stop
	 */
	boolean isStopping();
}
