/*
 * Produces a Java test cycle class from the JavaTestCycle.gen template through
 * MultiDeviceGeneratorBase, passing the user's imports and code along with the parameters and slot
 * names.
 */
package com.mc.api.testcycle.codegen;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.common.codegen.MultiDeviceGeneratorBase;
import com.mc.api.script.ScriptParameter;
import com.mc.common.DataNode;

import java.util.Collection;
import java.util.Map;

public class TestCycleGenerator extends MultiDeviceGeneratorBase
{
	private static final GenFileType	JAVA_TEST_CYCLE	= new GenFileType( "test_cycle", "JavaTestCycle.gen" );

	public TestCycleGenerator( AFSDirectory folder, String className, Collection< ScriptParameter< ? >> parameters, Map< Integer, String > slots,
							   String userImports, String userCode )
	{
		super( folder, className, parameters, true, slots, userImports, userCode, true );
	}

	public TestCycleGenerator( AFSDirectory folder, String className, Collection< ScriptParameter< ? >> parameters, Map< Integer, String > slots )
	{
		// With no user imports or code, both are passed as null.
		this( folder, className, parameters, slots, null, null );
	}

	@Override
	protected DataNode addCustomAttributes( DataNode data )
	{
		// Adds nothing of its own; the template data is whatever the base class builds.
		return super.addCustomAttributes( data );
	}

	@Override
	protected GenFileType getFileType()
	{
		return JAVA_TEST_CYCLE;
	}
}
