/*
 * Severity levels carried by each ValidationOutput, declared as ERROR, WARNING, NOTE.
 */
package com.mc.api.common.validate;

public enum ValidationSeverity
{
	ERROR,
	WARNING,
	NOTE;
}
