/*
 * Declares the two capture targets a parameter can name: PROOF and VARIABLE.
 */
package com.mc.test.common;

/**
 * Parameter CaptureTarget
 */
public enum CaptureTarget {
	/**
	 * Declaration order sets ordinals: PROOF is 0, VARIABLE is 1.
	 */
	PROOF, VARIABLE;
}
