package com.mc.api.action.codegen;

import java.io.File;

/**
 * This class parses intepreted actions to find out what the
 * start and end states of the action are supposed to be.
 */
public class InterpretedActionParser extends PartitionedActionParser
{

	/**
	 * Start state, end state and implementation parsing all come from PartitionedActionParser.
	 */
	public InterpretedActionParser(File actionJavaFile) {
		super(actionJavaFile);
	}
}
