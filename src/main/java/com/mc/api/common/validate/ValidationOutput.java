package com.mc.api.common.validate;

import com.mc.api.common.ObjectBase;
import com.mc.api.script.ScriptStep;

/**
 * Ties a validation cause to the script step it concerns and to a severity. Equality and hashing
 * cover all three fields, but toString prints only severity and step, so outputs that differ only
 * in cause print the same.
 */
public class ValidationOutput extends ObjectBase
{
	private final ScriptStep step;
	private final ValidationCause cause;
	private final ValidationSeverity severity;

	public ValidationOutput(final ScriptStep step, final ValidationCause cause, final ValidationSeverity severity)
	{
		this.step = step;
		this.cause = cause;
		this.severity = severity;
	}

	public ScriptStep getStep()
	{
		return step;
	}

	public ValidationCause getCause()
	{
		return cause;
	}

	public ValidationSeverity getSeverity()
	{
		return severity;
	}

	@Override
	public String toString()
	{
		return severity + " " + step;
	}

	@Override
	public int hashCode()
	{
		return hash(step) + hash(cause) + hash(severity);
	}

	@Override
	public boolean equals(final Object obj)
	{
		// Null or any other type returns false.
		if (obj instanceof ValidationOutput)
		{
			ValidationOutput v = (ValidationOutput) obj;
			return equals(step, v.step) && equals(cause, v.cause) && equals(severity, v.severity);
		}

		return false;
	}
}
