/*
 * Lists numeric error codes for script failures as public static int fields, each holding a
 * distinct value between 60001 and 60041.
 */
package com.mc.api.script;

/**
 * Error codes for script failures.
 */
public class MAMErrorList
{
    /**
     * Codes rise by one in declaration order from 60001, apart from the gaps noted below, so a new
     * code can take a free value above 60041, such as 60042, without colliding.
     */
    public static int ACTION_NOT_COMPLETED					=	60001;
    public static int	STATE_NOT_FOUND							=   60002;
    public static int INTERRUPTED                           =   60003;
    public static int DEVICE_NOT_LOCKED                     =   60004;
    public static int SCRIPT_FAILURE                        =   60005;
    public static int ASYNCHRONOUS_USER                     =   60006;
    public static int TIMEOUT                               =   60007;
    public static int UNKNOWN_ERROR                         =   60008;
    public static int SEQUENCE_VIOLATION                    =   60009;
    public static int NESTED_TIMER_ERROR                    =   60010;
    public static int ALL_TIMER_NOT_EXECUTED                =   60011;
    public static int SCRIPT_IMPL_NOT_FOUND                 =   60012;
    public static int TEXT_EXTRACTED_VIA_OCR_HAS_SPECIAL_CHAR =   60013;
    public static int SCRIPT_CLASS_COULD_NOT_BE_LOCATED     =   60014;
    /**
     * Numbering jumps from 60014 to 60020, leaving 60015 through 60019 unassigned in this list.
     */
    public static int WEB_ELE_NOT_SET                       =   60020;
    public static int ERROR_CODE_NOT_FOUND_FROM_ACTION      =   60021;
    /**
     * 60022 is not assigned; this code follows 60021 directly.
     */
    public static int INVALID_USER_CREDENTIALS              =   60023;
    public static int MONITOR_ACTIVITY_SUSPENDED            =   60024;
    public static int SCRIPT_ALREADY_RUNNING                =   60025;
    public static int NET_EXCEPTION                         =   60026;
    public static int INTERNAL_ERROR                        =   60027;
    public static int STATE_PATH_NOT_FOUND                  =   60028;
    public static int STATE_NOT_IMPL_FOR_DEVICE             =   60029;
    public static int CLOSE_APP_CMD_FAILED                  =   60030;
    public static int LAUNCH_APP_CMD_FAILED                 =   60031;
    public static int BROWSER_CLOSE_CMD_FAILED              =   60032;
    public static int BROWSER_OPEN_CMD_FAILED               =   60033;
    public static int BROWSER_OPEN_CMD_NOT_SET              =   60034;
    public static int UNSUPPORTED_ENCODE                    =   60035;
    public static int WEB_AGENT_URI_NOT_SET                 =   60036;
    public static int OPERATION_TIMEOUT                     =   60037;
    public static int NO_RESP_FROM_ENSEMBLE                 =   60038;
    public static int OUT_OF_MEMORY_ERROR                   =   60039;
    public static int DEVICE_IN_USE                         =   60040;
    /**
     * Highest code in the list.
     */
    public static int SCRIPT_FAILURE_EXCEPTION              =   60041; 
}
