/*
 * Parses an interpreted state's Java file exactly as a partitioned state, adding nothing of its
 * own.
 */
package com.mc.api.state.codegen;

import java.io.File;

public class InterpretedStateParser extends PartitionedStateParser {

	public InterpretedStateParser(File javaFile) {
		super(javaFile);
	}

}
