package com.mc.afsclient;

/**
 * Constants for the workspace folder layout and file names, plus static helpers that classify and
 * normalize path strings. Every helper dereferences its argument, so a null path throws
 * NullPointerException. None of them touches the filesystem.
 */
public class AFSUtilities {
    /** Character used in file paths to represent a folder, i.e. /  */
    public static final char FILE_PATH_SEPARATOR = '/';

    /** Reverse slash for windows file paths (and escaping)  */
    public static final char REVERCE_SEPARATOR = '\\';

    /** Character used as designator between package names for java, i.e. 'com.mc.afsclient.AFSElement */
    public static final char PACKAGE_SEPARATOR = '.';

    /** Folder storing all projects */
    public static final String WORKSPACES_FOLDER = "workspaces";

    /** Prefix for soft-deleted projects */
    public static final String DELETED_PROJECT_PREFIX = "__";

    /** Folder storing source files */
    public static final String SRC_FOLDER = "src";

    /** Folder storing lib files */
    public static final String LIB_FOLDER = "lib";

    /** Folder storing DA libraries */
    public static final String LIB_DA_FOLDER = "da";

    /** Folder storing user libraries */
    public static final String LIB_USER_FOLDER = "user";

    /** Folder storing java source files */
    public static final String COM_FOLDER = "com";

    /** Folder storing java source files under the com folder */
    public static final String MC_FOLDER = "internal_mc";

    /** Ant build.xml file */
    public static final String FILE_BUILD_XML = "build.xml";

    /** Project Descriptor XML */
    public static final String FILE_PROJECT_XML = "project.xml";

    /** Test case folder name */
    public static final String TEST_CASE_FOLDER = "test_cases";

    /** Test cycle folder name */
    public static final String TEST_CYCLE_FOLDER = "test_cycles";

    /** Action folder name */
    public static final String ACTION_FOLDER = "actions";

    /** State folder name */
    public static final String STATE_FOLDER = "states";

    /** Manual test case folder name */
    public static final String MANUAL_TESTCASE_FOLDER = "manual_test_cases";

    /** Test steps groups folder name */
    public static final String STEP_GROUP_FOLDER = "step_groups";

    /** Schedules folder name */
    public static final String SCHEDULES_FOLDER = "schedules";

    /** Monitors folder name */
    public static final String MONITORS = "monitors";

    /** Monitor QoS Policies folder name */
    public static final String MONITOR_QOS_POLICIES = "monitor policies";

    /** Transaction QoS Policies folder name */
    public static final String TRANSACTION_QOS_POLICIES = "transaction policies";

    /** QoS Alerts folder name */
    public static final String QOS_ALERTS = "alerts";

    /** Transactions folder name for QoS */
    public static final String TRANSACTIONS = "transactions";

    /** Default number of characters to use for new code elements */
    public static final int DEFAULT_NAME_LENGTH = 50;
    
    
    /**
     * Returns the AFS Directory Type for special folders, or USER_SUB_FOLDER
     * if the name does not match a special folder name.
     *
     * @param specialSubDir sub-directory name
     *
     * @return AFS_DIRECTORY_TYPE type of sub-folder
     */
    public static AFSDirectory.AFS_DIRECTORY_TYPE getSpecialDirectoryType(
        String specialSubDir) {
        // Matching is exact and case-sensitive against a single name segment, so "Actions" or
        // "actions/" falls through to USER_SUB_FOLDER. Two special names contain a space. A name
        // already run through convertToNoSpace, such as "monitor_policies", no longer matches.
        if (specialSubDir.equals(ACTION_FOLDER)) {
            return AFSDirectory.AFS_DIRECTORY_TYPE.SPECIAL_DIR_ACTION;
        } else if (specialSubDir.equals(STATE_FOLDER)) {
            return AFSDirectory.AFS_DIRECTORY_TYPE.SPECIAL_DIR_STATES;
        } else if (specialSubDir.equals(TEST_CASE_FOLDER)) {
            return AFSDirectory.AFS_DIRECTORY_TYPE.SPECIAL_DIR_TEST_CASE;
        } else if (specialSubDir.equals(TEST_CYCLE_FOLDER)) {
            return AFSDirectory.AFS_DIRECTORY_TYPE.SPECIAL_DIR_TEST_CYCLE;
        } else if (specialSubDir.equals(MANUAL_TESTCASE_FOLDER)) {
            return AFSDirectory.AFS_DIRECTORY_TYPE.SPECIAL_DIR_MANUAL_TESTCASE;
        } else if (specialSubDir.equals(STEP_GROUP_FOLDER)) {
            return AFSDirectory.AFS_DIRECTORY_TYPE.SPECIAL_DIR_STEP_GROUP;
        } else if (specialSubDir.equals(SCHEDULES_FOLDER)) {
            return AFSDirectory.AFS_DIRECTORY_TYPE.SPECIAL_DIR_SCHEDULES;
        } else if (specialSubDir.equals(MONITORS)) {
            return AFSDirectory.AFS_DIRECTORY_TYPE.SPECIAL_DIR_MONITORS;
        } else if (specialSubDir.equals(MONITOR_QOS_POLICIES)) {
            return AFSDirectory.AFS_DIRECTORY_TYPE.SPECIAL_DIR_MONITOR_QOS_POLICIES;
        } else if (specialSubDir.equals(TRANSACTION_QOS_POLICIES)) {
            return AFSDirectory.AFS_DIRECTORY_TYPE.SPECIAL_DIR_TRANSACTION_QOS_POLICIES;
        } else if (specialSubDir.equals(QOS_ALERTS)) {
            return AFSDirectory.AFS_DIRECTORY_TYPE.SPECIAL_DIR_QOS_ALERTS;
        } else if (specialSubDir.equals(TRANSACTIONS)) {
            return AFSDirectory.AFS_DIRECTORY_TYPE.SPECIAL_DIR_TRANSACTIONS;
        }
        // Any other name, including the empty string, is treated as an ordinary user folder.
        return AFSDirectory.AFS_DIRECTORY_TYPE.USER_SUB_FOLDER;
    }

    /**
     * Returns the AFS file type, based on the file extension. It tries to match a known
     * extension, otherwise it returns FILE_TYPE_UNKNOWN.
     *
     * @param fileName file name
     *
     * @return AFS_FILE_TYPE file type
     */
    public static AFSFile.AFS_FILE_TYPE getFileType(String fileName) {
        // Only the last suffix counts, and the check is case-sensitive: "a.xml.txt" gives TXT and
        // "A.JAVA" gives UNKNOWN. No two suffixes can both match one name, so the order of the
        // tests does not change the result.
        if (fileName.endsWith(".java")) {
            return AFSFile.AFS_FILE_TYPE.FILE_TYPE_JAVA;
        } else if (fileName.endsWith(".xml")) {
            return AFSFile.AFS_FILE_TYPE.FILE_TYPE_XML;
        } else if (fileName.endsWith(".txt")) {
            return AFSFile.AFS_FILE_TYPE.FILE_TYPE_TXT;
        } else if (fileName.endsWith(".csv")) {
            return AFSFile.AFS_FILE_TYPE.FILE_TYPE_CSV;
        } else if (fileName.endsWith(".jar")) {
            return AFSFile.AFS_FILE_TYPE.FILE_TYPE_JAR;
        } else {
            return AFSFile.AFS_FILE_TYPE.FILE_TYPE_UNKNOWN;
        }
    }

    /**
     * Converts a file path separator to a standard separator (forward slash)
     *
     * @param originalPath String path to change, i.e. temp\test_cases
     *
     * @return new path with all \ converted to /
     */
    public static String normalizePath(String originalPath) {
        String normalizedPath = originalPath;

        // Only backslashes are rewritten; nothing is resolved or collapsed. temp\test_cases
        // becomes temp/test_cases, and a double backslash becomes a double slash.
        if (originalPath.indexOf(REVERCE_SEPARATOR) >= 0) {
            normalizedPath = originalPath.replace(AFSUtilities.REVERCE_SEPARATOR,
                    AFSUtilities.FILE_PATH_SEPARATOR);
        }

        return normalizedPath;
    }

    /**
     * This method assures that a path does not have a trailing slash.
     *
     * @param originalPath path string
     *
     * @return String path without a trailing slash
     */
    public static String ensureEndsNoSlash(String originalPath) {
        String normalizedPath = originalPath;

        // Strips every trailing forward slash, not just one: "a//" gives "a" and "/" gives the
        // empty string. Backslashes are left in place, so call normalizePath first for Windows
        // paths. An empty input is returned unchanged.
        while (normalizedPath.length() > 0
                && normalizedPath.charAt(normalizedPath.length() - 1) == AFSUtilities.FILE_PATH_SEPARATOR) {
            normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 1);
        }

        return normalizedPath;
    }

    /**
     * This method assures that a path has a trailing slash.
     *
     * @param originalPath path string
     *
     * @return String path with a trailing slash
     */
    public static String ensureEndsWithSlash(String originalPath) {
        String normalizedPath = originalPath;
        // Adds at most one slash and leaves existing ones alone: "a" gives "a/", and "a//" stays
        // "a//". The path must be non-empty, because charAt(-1) throws
        // StringIndexOutOfBoundsException.
        if (normalizedPath.charAt(normalizedPath.length() - 1) != AFSUtilities.FILE_PATH_SEPARATOR) {
            normalizedPath = normalizedPath + AFSUtilities.FILE_PATH_SEPARATOR;
        }
        return normalizedPath;
    }

    /**
     * This method converts spaces to underscores so all the path characters work with the filesystem.
     *
     * @param originalPath path string
     *
     * @return String path without spaces
     */
    public static String convertToNoSpace(String originalPath) {
        String normalizedPath = originalPath;

        // Only the space character is replaced; tabs and other whitespace stay. Distinct names can
        // collide: "a b" and "a_b" both give "a_b". A name starting with two spaces comes out
        // starting with DELETED_PROJECT_PREFIX.
        if (originalPath.indexOf(' ') >= 0) {
            normalizedPath = originalPath.replace(' ', '_');
        }

        return normalizedPath;
    }

    /**
     * This method converts spaces to underscores so all the path characters work with the filesystem.
     * Also converts to lower case.
     *
     * @param originalPath path string
     *
     * @return String path without spaces
     */
    public static String convertToLowerNoSpace(String originalPath) {
        String normalizedPath = originalPath;

        if (originalPath.indexOf(' ') >= 0) {
            normalizedPath = originalPath.replace(' ', '_');
        }

        // Lower-casing uses the default locale and runs after the space swap, so "My Project"
        // gives "my_project".
        return normalizedPath.toLowerCase();
    }
    
    
}
