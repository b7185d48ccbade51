/*
 * Immutable description of one validation finding: the file path, a code, a suggested solution and
 * free-text details. Equality and hashing cover all four fields through the ObjectBase helpers.
 */
package com.mc.api.common.validate;

import com.mc.api.common.ObjectBase;

public class ValidationCause extends ObjectBase
{
	private final String filePath;
	private final ValidationCode code;
	private final ValidationSolution solution;
	private final String details;

	public ValidationCause(final String filePath, final ValidationCode code, final ValidationSolution solution, final String details)
	{
		this.filePath = filePath;
		this.code = code;
		this.solution = solution;
		this.details = details;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public ValidationCode getCode()
	{
		return code;
	}

	public ValidationSolution getSolution()
	{
		return solution;
	}

	public String getDetails()
	{
		return details;
	}

	@Override
	public String toString()
	{
		// With code X, path a/b, solution S and details d this prints "X: a/b  (S d)", with a
		// doubled space; string concatenation renders null fields as "null".
		return code + ": " + filePath + " " + " (" + solution + " " + details + ")";
	}

	@Override
	public int hashCode()
	{
		// Adding the four hashes depends only on field values, so causes that are equal by the
		// equals below get the same sum.
		return hash(filePath) + hash(code) + hash(solution) + hash(details);
	}

	@Override
	public boolean equals(final Object obj)
	{
		// Any object that is not a ValidationCause, including null, compares unequal.
		if (obj instanceof ValidationCause)
		{
			ValidationCause c = (ValidationCause) obj;
			return equals(c.filePath, filePath) && equals(c.code, code) && equals(c.solution, solution) && equals(c.details, details);
		}

		return false;
	}
}
