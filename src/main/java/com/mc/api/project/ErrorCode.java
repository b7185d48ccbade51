/*
 * Describes an error code by name, integer code, severity, category and description, and provides
 * built-in codes under the "DeviceAnywhere" category. The lookup in get resolves a category name
 * and code text to an ErrorCode. It first checks the built-ins by message text, then the given
 * project's own codes, then each dependency recursively, and returns the first match or null.
 * Categories are shared ErrorCategory instances obtained by name, so codes with the same category
 * name hold the same object. toDataNode and fromDataNode convert a code to and from a DataNode
 * using the KEY_ constants.
 */
package com.mc.api.project;

import com.mc.common.DataNode;
import com.mc.common.resource.Messages;

/**
 * Represents a custom or default error code.
 */
public class ErrorCode 
{

	/**
	 * User and global codes run from 60200 to 69999, directly after the internal range 60000 to
	 * 60199 that isDapInternalError checks.
	 */
	public static final int DAP_USER_GLOBAL_ERROR_START = 60200;
	public static final int DAP__USER_GLOBAL_ERROR_END = 69999;
	public static final int DAP_INTERNAL_ERROR_START = 60000;
	public static final int DAP_INTERNAL_ERROR_END = 60199;
	
	public static final String DAP_USER_ERROR_TYPE = "User";
	public static final String DAP_INTERNAL_ERROR_TYPE = "Internal";
	public static final String DAP_GLOBAL_ERROR_TYPE = "Global";
		
	// Severity values
	public static final int DEFINE_SEVERITY_VALUE_0 = 0; // NOTICE
	/**
	 * Severity values 0 to 6 pair by number with the DEFINE_SEVERITY_LABEL_ constants below, e.g.
	 * 5 with "Major".
	 */
	public static final int DEFINE_SEVERITY_VALUE_1 = 1; // INFO
	public static final int DEFINE_SEVERITY_VALUE_2 = 2; // DEBUG
	public static final int DEFINE_SEVERITY_VALUE_3 = 3; // NORMAL
	public static final int DEFINE_SEVERITY_VALUE_4 = 4; // MINOR
	public static final int DEFINE_SEVERITY_VALUE_5 = 5; // MAJOR
	public static final int DEFINE_SEVERITY_VALUE_6 = 6; // CRITICAL
	
	public static final String DEFINE_SEVERITY_LABEL_0 = "Notice"; // NOTICE
	public static final String DEFINE_SEVERITY_LABEL_1 = "Info"; // INFO
	public static final String DEFINE_SEVERITY_LABEL_2 = "Debug"; // DEBUG
	public static final String DEFINE_SEVERITY_LABEL_3 = "Normal"; // NORMAL
	public static final String DEFINE_SEVERITY_LABEL_4 = "Minor"; // MINOR
	public static final String DEFINE_SEVERITY_LABEL_5 = "Major"; // MAJOR
	public static final String DEFINE_SEVERITY_LABEL_6 = "Critical"; //Critical
	
	/**
	 * Built-in error codes.
	 * */
	public static ErrorCode errorCodeCompilationError = new ErrorCode(Messages.ERROR_CODE_COMPILATION_ERROR, 
			101, 
			DEFINE_SEVERITY_VALUE_2, 
			"DeviceAnywhere", 
			Messages.ERROR_CODE_COMPILATION_ERROR_DESC);
	
	public static ErrorCode errorCodeDeviceNotAvailable = new ErrorCode(Messages.ERROR_CODE_DEVICE_NOT_AVAILABLE, 
			102, 
			DEFINE_SEVERITY_VALUE_2, 
			"DeviceAnywhere", 
			Messages.ERROR_CODE_DEVICE_NOT_AVAILABLE_DESC);
	
	/**
	 * Network down, runtime exception and script interrupted use severity 5 (MAJOR), while the
	 * first two built-ins use 2 (DEBUG).
	 */
	public static ErrorCode errorCodeNetworkDown = new ErrorCode(Messages.ERROR_CODE_NETWORK_DOWN, 
			103, 
			DEFINE_SEVERITY_VALUE_5, 
			"DeviceAnywhere", 
			Messages.ERROR_CODE_NETWORK_DOWN_DESC);
	
	public static ErrorCode errorCodeRuntimeException = new ErrorCode(Messages.ERROR_CODE_RUNTIME_EXCEPTION, 
			104, 
			DEFINE_SEVERITY_VALUE_5, 
			"DeviceAnywhere", 
			Messages.ERROR_CODE_RUNTIME_EXCEPTION);
	
	public static ErrorCode errorCodeScriptInterrupted = new ErrorCode(Messages.ERROR_CODE_SCRIPT_INTERRUPTED, 
			105, 
			DEFINE_SEVERITY_VALUE_5, 
			"DeviceAnywhere", 
			Messages.ERROR_CODE_SCRIPT_INTERRUPTED_DESC);
	
	/**
	 * Support categories.
	 * */
	public static ErrorCategory InternalErrorCategory = ErrorCategory.factory("DeviceAnywhere");
	/**
	 * InternalErrorCategory is the same shared instance the built-in codes hold, because both ask
	 * the factory for "DeviceAnywhere".
	 */
	public static ErrorCategory MamUserErrorCategory = ErrorCategory.factory("MAM User Errors");
	public static ErrorCategory MamGlobalErrorCategory = ErrorCategory.factory("MAM Global Errors");
	
	/**
	 * Keys used for converting to/from a DataNode.
	 */
	private static final String KEY_ID = "id";//error code ID
	private static final String KEY_SEVERITY = "severity";//error code severity
	private static final String KEY_DESCRIPTION = "description";//error code description
	/**
	 * The code's name is not stored under a key; toDataNode sets it as the DataNode's own name and
	 * fromDataNode reads it back with getName.
	 */
	private static final String KEY_CATEGORY = "category";
		
	/**
	 * @param project
	 * @param category
	 * @param code (text error code)
	 * @return the matching error code, or null if none is found
	 */
	public static ErrorCode get(Project project, String category, String code) 
	{	
		if (category != null && category.equals("DeviceAnywhere") )		
		{		
			// The first two built-ins match either their name or their description text, and
			// compilation error also matches two older description texts. The last three match
			// their name only.
			if (code != null && 
					(	code.equals(Messages.ERROR_CODE_COMPILATION_ERROR_DESC) || 
						code.equals(Messages.ERROR_CODE_COMPILATION_ERROR) ||
						//for backward compatibility!
						code.equals(Messages.ERROR_CODE_COMPILATION_ERROR_DESC_BACKWARD_COMPATIBLE) ||
						code.equals(Messages.ERROR_CODE_COMPILATION_ERROR_DESC_BACKWARD_COMPATIBLE2)
					)
				)
			{	
				return errorCodeCompilationError;
			}
			else 
			if (code != null && (code.equals(Messages.ERROR_CODE_DEVICE_NOT_AVAILABLE_DESC) || 
					code.equals(Messages.ERROR_CODE_DEVICE_NOT_AVAILABLE) )
				)
			{	
				return errorCodeDeviceNotAvailable;
			}
			else 
			if (code != null && code.equals(Messages.ERROR_CODE_NETWORK_DOWN ) )
			{		
				return errorCodeNetworkDown;
			}
			else 
			if (code != null && code.equals( Messages.ERROR_CODE_RUNTIME_EXCEPTION ) )
			{		
				return errorCodeRuntimeException;
			}
			else 
			if (code != null && code.equals(Messages.ERROR_CODE_SCRIPT_INTERRUPTED ) )
			{		
				return errorCodeScriptInterrupted;
			}
		}
		
		//Project found?
		if (project != null)
		{	
			//First check in the current project.
			for (ErrorCode errorCode : project.getErrorCodes())
			{				
				// Both the code name and the category name must match; a null code matches nothing
				// here, because equals(null) is false.
				if (errorCode.getName().equals(code) && 
						errorCode.getCategory().getName().equals(category)) 
				{	
					return errorCode;
				}
			}

			//Then check in dependencies.
			for (Project dependentProject : project.getDependencies())
			{	
				// Each dependency is searched completely, its own codes and then its dependencies,
				// before the next one is tried, so the first match in that depth-first order wins.
				ErrorCode errorCode = get(dependentProject, category, code);
				if (errorCode != null) 
				{	
					return errorCode;
				}
			}	
			
			return null;
		}
		else
		{
			// Without a project, only the built-in codes checked above can be found.
			return null;
		}
	}
	
	private final String name;
	private final int code;
	private final int severity;
	private final ErrorCategory category;
	private final String description;
	/**
	 * The five-argument constructor sets this to 0, and so does fromDataNode, because toDataNode
	 * does not write it.
	 */
	private final int customerId;
	
	/**
	 * @param name
	 * @param code (here comes int id)
	 * @param severity
	 * @param category
	 * @param description
	 */
	public ErrorCode(String name, int code, int severity, String category, String description)
	{
		this.name = name;
		this.code = code;
		this.severity = severity;
		this.description = description;
		// Resolving the category through the factory makes codes with equal category names share
		// one ErrorCategory.
		this.category = ErrorCategory.factory(category);
		customerId = 0;
	}
	
	public ErrorCode(String name, int code, int severity, String category, String description, int customerId)
	{
		this.name = name;
		this.code = code;
		this.severity = severity;
		this.description = description;
		this.category = ErrorCategory.factory(category);
		this.customerId = customerId;
	}
	
	public String getName()
	{
		return name;
	}
	
	public int getCode()
	{
		return code;
	}
	
	public int getSeverity()
	{
		return severity;
	}
	
	public ErrorCategory getCategory() 
	{
		return category;
	}

	public String getDescription()
	{
		return description;
	}
	
	public int getCustomerId()
	{
		return customerId;
	}
	
	public DataNode toDataNode() 
	{
		DataNode node = new DataNode("error_code");
		node.setName(name);
		node.putInt(KEY_ID, code);
		node.putInt(KEY_SEVERITY, severity);
		node.put(KEY_DESCRIPTION, description);
		if (category != null) 
		{
			node.put(KEY_CATEGORY, category.getName());
		}
		return node;
	}
	
	public static ErrorCode fromDataNode(DataNode node) 
	{
		// Returns null when the node has no name or a negative id. Otherwise severity, category
		// and description are read from the keys that toDataNode writes.
		int id = node.getInt(KEY_ID);
		String name = node.getName();
		if (name == null || id < 0) 
		{	
			return null;
		}
		else
		{
			return new ErrorCode(name, id, node.getInt(KEY_SEVERITY), node.get(KEY_CATEGORY), node.get(KEY_DESCRIPTION));
		}
	}
	
	/**
	 * Utility to check if error is a Dap Internal error which is identified by
	 * the fact that the dap error code is in range 60000 to 60199.
	 * @param errCodeValue
	 * @return true if is a Dap Internal error, false otherwise.
	 */
	public static boolean isDapInternalError(int errCodeValue)
	{
		// Both bounds are inclusive, e.g. 60000 and 60199 give true, while 60200 gives false.
		if (errCodeValue >= DAP_INTERNAL_ERROR_START && 
			errCodeValue <= DAP_INTERNAL_ERROR_END )
		{
			return true;
		}
		else
		{
			return false;
		}
	}	
}
