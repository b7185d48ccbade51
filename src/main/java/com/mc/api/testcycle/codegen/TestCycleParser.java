/*
 * Reads Java test cycle files entirely through MultiDeviceParserBase.
 */
package com.mc.api.testcycle.codegen;

import com.mc.api.common.codegen.MultiDeviceParserBase;

import java.io.File;

public class TestCycleParser extends MultiDeviceParserBase
{
	public TestCycleParser( File javaFile )
	{
		super( javaFile );
	}

}
