package com.mc.api.project;

import com.mc.common.DataNode;

/**
 * An error code that a project defines for failed transactions.
 */
public class TransactionErrorCode
{
	private static final String KEY_ID = "id";
	private static final String KEY_DESCRIPTION = "description";

	private final String name;
	private final int code;
	private final String description;

	public TransactionErrorCode(String name, int code, String description)
	{
		this.name = name;
		this.code = code;
		this.description = description;
	}

	/**
	 * Reads a <code>transaction_error_code</code> node of project.xml: its name, and the values id and
	 * description.
	 */
	public static TransactionErrorCode fromDataNode(DataNode node)
	{
		return new TransactionErrorCode(node.getName(), node.getInt(KEY_ID), node.get(KEY_DESCRIPTION));
	}

	public String getName()
	{
		return name;
	}

	public int getCode()
	{
		return code;
	}

	public String getDescription()
	{
		return description;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof TransactionErrorCode && ((TransactionErrorCode) o).code == code;
	}

	@Override
	public int hashCode()
	{
		return code;
	}

	@Override
	public String toString()
	{
		return code + " " + name + ": " + description;
	}
}
