package com.mc.common.resource;

/**
 * Texts shown to the user, and names that stand in the texts users write (variable references)
 */
public class Messages {

	// Names of the built-in error codes, and their descriptions
	public static final String ERROR_CODE_COMPILATION_ERROR = "CompilationError";
	public static final String ERROR_CODE_COMPILATION_ERROR_DESC = "The test could not be compiled";
	/** Descriptions that earlier versions gave the compilation error */
	public static final String ERROR_CODE_COMPILATION_ERROR_DESC_BACKWARD_COMPATIBLE = "Compilation Error";
	public static final String ERROR_CODE_COMPILATION_ERROR_DESC_BACKWARD_COMPATIBLE2 = "Compilation error";
	public static final String ERROR_CODE_DEVICE_NOT_AVAILABLE = "DeviceNotAvailable";
	public static final String ERROR_CODE_DEVICE_NOT_AVAILABLE_DESC = "The device is not available";
	public static final String ERROR_CODE_NETWORK_DOWN = "NetworkDown";
	public static final String ERROR_CODE_NETWORK_DOWN_DESC = "The connection to the server was lost";
	public static final String ERROR_CODE_RUNTIME_EXCEPTION = "RuntimeException";
	public static final String ERROR_CODE_SCRIPT_INTERRUPTED = "ScriptInterrupted";
	public static final String ERROR_CODE_SCRIPT_INTERRUPTED_DESC = "The test was interrupted";

	// Names used in variable references: %Project.Dataset.variable.column%, %Dataset.variable.column%
	public static final String MSG_COMPONENT_PROJECT = "Project";
	public static final String MSG_COMPONENT_DATASET = "Dataset";

	// Loop over a dataset: the start and end index that stand for the first and the last record
	public static final String LoopDatasetPanel_3 = "First";
	public static final String LoopDatasetPanel_4 = "Last";

	// Parts of the notes of web steps
	public static final String MSG_COMPONENT_PAGE = "Page";
	public static final String WebPanel_7 = "Value";
	public static final String WebPanel_9 = "Attribute";
	public static final String WebPanel_11 = "Index";
	public static final String WebPanel_12 = "Contains";
	public static final String WebPanel_16 = "Select by";

	// Validation of schedules and alerts
	public static final String MSG_COMPONENT_MONITOR_SCRIPT = "Monitor script";
	public static final String MSG_COMPONENT_DEVICES = "Devices";
	public static final String MSG_COMPONENT_NO_TEST_CASE_SELECTED = "No test case is selected.";
	public static final String MSG_COMPONENT_THERE_ARE_NO_VALID_DEVICE_BUNDLES_2 = "There are no valid devices to run on.";
	public static final String MSG_COMPONENT_PLEASE_ENTER_NAME = "Please enter a name.";
	public static final String MSG_COMPONENT_NO_EMAIL_ADDRESSES_FOUND = "No e-mail addresses found.";
	public static final String MSG_COMPONENT_INVALID_TO_EMAIL_ADDRESS = "Invalid To e-mail address.";
	public static final String MSG_COMPONENT_NO_EMAIL_SUBJECT_FOUND = "No e-mail subject found.";
	public static final String MSG_COMPONENT_EMAIL_BODY_IS_EMPTY = "The e-mail body is empty.";
	public static final String MSG_COMPONENT_SNMP_SERVER_NOT_SELECTED = "No SNMP server is selected.";
}
