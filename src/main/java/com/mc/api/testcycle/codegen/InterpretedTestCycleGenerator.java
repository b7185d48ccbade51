/*
 * Produces an interpreted test cycle from the InterpretedTestCycle.gen template through
 * MultiDeviceGeneratorBase, and adds the implementation file name to the template data that the
 * base class builds. InterpretedTestCycleParser reads that name back from a string literal
 * returned by getTestCycleFilename.
 */
package com.mc.api.testcycle.codegen;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.common.codegen.MultiDeviceGeneratorBase;
import com.mc.api.script.ScriptParameter;
import com.mc.common.DataNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class InterpretedTestCycleGenerator extends MultiDeviceGeneratorBase
{
	/**
	 * InterpretedTestCycleXMLGenerator also uses this as the name of the descriptor file it
	 * writes.
	 */
	public static final String	TESTCYCLE_XML_FILE_NAME		= "TestCycle.xml";

	/**
	 * Template used to generate interpreted test cycles.
	 */
	private static final GenFileType			INTERPRETED_TEST_CYCLE		= new GenFileType( "interpreted_test_cycle",
																					   "InterpretedTestCycle.gen" );

	private final String						implementationFileName;

	public InterpretedTestCycleGenerator( AFSDirectory folder, String className, String implementationFileName, Collection< ScriptParameter< ? >> parameters,
										  Map< Integer, String > slotNames )
	{
		// The two nulls sit where TestCycleGenerator passes user imports and user code, so none
		// are supplied here.
		super( folder, className, parameters, true, slotNames, null, null, true );
		this.implementationFileName = implementationFileName;
	}

	public InterpretedTestCycleGenerator( AFSDirectory folder, String className, String implementationFileName )
	{
		this( folder, className, implementationFileName, null, new HashMap< Integer, String >() );
	}

	@Override
	protected DataNode addCustomAttributes( DataNode data )
	{
		data.put( "implementationFileName", implementationFileName );
		return super.addCustomAttributes( data );
	}

	@Override
	protected GenFileType getFileType()
	{
		return INTERPRETED_TEST_CYCLE;
	}
}
