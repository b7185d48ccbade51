/*
 * Holds process-wide hooks in static fields that other script code reads: a data access object, a
 * record-playback script link creator, an element link factory, a runtime validator and a branch
 * provider for Java commands. Every hook but the branch provider starts null, so its getter
 * returns null until something is registered. Each setter replaces the hook for all callers at
 * once. runRuntimeValidation calls the validator only when one is registered, and the default
 * branch provider chooses a node's branches by the node's type.
 */
package com.mc.script;

import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Device;
import com.mc.obmodel.Muser;
import com.mc.script.commands.element.JavaCommand;

import java.util.Vector;

public class ScriptLinkDefaults 
{
	//-------------------------------------------
	public interface ScriptLinkCreator
	{
		public com.mc.script.ScriptLink createScriptLink();		
	}

	//-------------------------------------------
	public interface RuntimeScriptValidator
	{
		public void validateScript(com.mc.script.ScriptLink scriptLink, Muser muser, Vector<Device> devices);
	}

	//-------------------------------------------
	public interface JavaCommandBranchProvider
	{
		public IBranchLink[] provideBranches(IElementLink currNode); 
	}

	private static DataAccess s_defaultDataAccess = null;
	private static ScriptLinkCreator s_recordPlaybackScriptLinkCreator = null;
	private static IElementLinkFactory s_elementVisualLinkFactory = null;
	private static RuntimeScriptValidator s_runtimeScriptValidator = null;
	/**
	 * Starts with the default provider, so getJavaCommandBranchProvider returns a working provider
	 * even when nothing has been registered.
	 */
	private static JavaCommandBranchProvider s_javaCommandBranchProvider = new DefaultJavaCommandBranchProvider();

	//-----------------------------------------------------------
	public static DataAccess getDefaultDataAccess() {
		return s_defaultDataAccess;
	}

	//-----------------------------------------------------------
	public static void setDefaultDataAccess(DataAccess defaultDataAccess) 
	{
		s_defaultDataAccess = defaultDataAccess;
	}

	//-----------------------------------------------------------
	public static ScriptLinkCreator getRecordPlaybackScriptLinkCreator() {
		return s_recordPlaybackScriptLinkCreator;
	}

	//-----------------------------------------------------------
	public static IElementLinkFactory getElementVisualLinkFactory() {
		return s_elementVisualLinkFactory;
	}

	//-----------------------------------------------------------
	public static void setElementVisualLinkFactory(IElementLinkFactory elementVisualLinkFactory) {
		ScriptLinkDefaults.s_elementVisualLinkFactory = elementVisualLinkFactory;
	}

	//-----------------------------------------------------------
	public static void setRecordPlaybackScriptLinkCreator(ScriptLinkCreator recordPlaybackScriptLinkCreator) {
		s_recordPlaybackScriptLinkCreator = recordPlaybackScriptLinkCreator;
	}

	//-----------------------------------------------------------
	public static void setRuntimeScriptValidator(RuntimeScriptValidator s_runtimeScriptValidator) {
		// The parameter has the same name as the field, so only the class-qualified name makes
		// this write reach the static field instead of the parameter.
		ScriptLinkDefaults.s_runtimeScriptValidator = s_runtimeScriptValidator;
	}

	//-----------------------------------------------------------
	public static JavaCommandBranchProvider getJavaCommandBranchProvider() {
		return s_javaCommandBranchProvider;
	}

	//-----------------------------------------------------------
	public static void setJavaCommandBranchProvider(JavaCommandBranchProvider javaCommandBranchProvider) {
		ScriptLinkDefaults.s_javaCommandBranchProvider = javaCommandBranchProvider;
	}

	//-----------------------------------------------------------
	public static void runRuntimeValidation(ScriptLink scriptLink, Muser muser, Vector<Device> devices) 
	{
		// With no validator registered the call does nothing, so validation stays optional and no
		// caller needs a null check.
		if (s_runtimeScriptValidator != null)
		{
			s_runtimeScriptValidator.validateScript(scriptLink, muser, devices);
		}	
	}

	//-----------------------------------------------------------
	public static class DefaultJavaCommandBranchProvider implements JavaCommandBranchProvider
	{

		@Override
		public IBranchLink[] provideBranches(IElementLink currNode)
		{
			// A JavaCommand supplies its branches through getUtilBranches. Every other node falls
			// back to its ordinary getElementBranches.
			if (currNode instanceof JavaCommand)
			{
				return ((JavaCommand)currNode).getUtilBranches();
			}
			else
			{
				return currNode.getElementBranches();
			}
		}
	}

}
