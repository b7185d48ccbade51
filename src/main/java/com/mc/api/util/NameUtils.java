package com.mc.api.util;

import com.mc.afsclient.AFSUtilities;
import com.mc.api.action.Action;
import com.mc.api.script.IScript;
import com.mc.api.testcase.ITestCase;
import com.mc.api.testcycle.TestCycle;
import com.mc.common.Config;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.TestResultStep;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Conversions between the forms in which the names of projects and their files appear, and the
 * folders of the workspaces.
 * <ul>
 * <li>a package path: <code>com.internal_mc.my_project.test_cases.My_Test</code> (class names);</li>
 * <li>a normalized path: <code>/com/internal_mc/my_project/test_cases/My_Test</code>, with "/" and a
 * leading "/", keeping the extension of a known file type (<code>.xml</code>, <code>.java</code>,
 * ...);</li>
 * <li>a user-friendly path: <code>my project/test cases/My Test</code>, the project, its folders and
 * the name, with spaces for underscores;</li>
 * <li>a package (folder) name of a project: <code>my_project</code> for "My Project".</li>
 * </ul>
 * A workspace is the folder <code>&lt;install dir&gt;/workspaces/&lt;name&gt;</code>; it holds one
 * folder per project. The name is the workspace ID if one is set, else the user's name (setting
 * access.uname).
 */
public class NameUtils {

	/** Number of leading packages that every project's package path starts with (com.internal_mc) */
	private static final int ROOT_PACKAGES = 2;

	private static final Set<String> FILE_EXTENSIONS = new HashSet<String>(Arrays.asList("xml", "java", "class",
			"jar", "csv", "txt", "gen", "properties"));

	private static final String DEFAULT_WORKSPACE = "default";

	private static volatile String workspaceId;

	/**
	 * Makes the workspace of that name the default one, in place of the user's.
	 */
	public static void setWorkspaceId(String id) {
		workspaceId = id;
	}

	/**
	 * @return the workspace of the user (or of the workspace ID set)
	 */
	public static File getWorkspaceFolder(DataAccess dataAccess) {
		return getWorkspaceFolder(dataAccess, null);
	}

	/**
	 * @param dataAccess the session of the user (who signed in as access.uname)
	 * @param workspaceID name of the workspace; null or "default" for the default one
	 * @return the folder of the workspace
	 */
	public static File getWorkspaceFolder(DataAccess dataAccess, String workspaceID) {
		if (workspaceID == null || workspaceID.isEmpty() || workspaceID.equals(DEFAULT_WORKSPACE))
			workspaceID = null;
		return getWorkspaceFolder(workspaceID);
	}

	/**
	 * @return the folder of the workspace of that name (a user's name or a workspace ID); the default
	 *         workspace for null
	 */
	public static File getWorkspaceFolder(String name) {
		if (name == null || name.isEmpty())
			name = workspaceId != null ? workspaceId : Config.get("access.uname", DEFAULT_WORKSPACE);
		return new File(new File(Config.getInstallDir(), AFSUtilities.WORKSPACES_FOLDER), name);
	}

	/**
	 * @return the path of the file relative to the folder, with "/" separators; the file's absolute path
	 *         if it is not inside the folder
	 */
	public static String findRelativePath(File folder, File file) {
		String folderPath = folder.getAbsolutePath().replace(File.separatorChar, '/');
		String filePath = file.getAbsolutePath().replace(File.separatorChar, '/');
		if (!folderPath.endsWith("/"))
			folderPath += "/";
		return filePath.startsWith(folderPath) ? filePath.substring(folderPath.length()) : filePath;
	}

	/**
	 * Normalizes a path or package path: "\" and the dots between names become "/", the path starts with
	 * "/" and does not end with one; the extension of a known file type is kept.
	 * 
	 * @return the normalized path, "/" for null or an empty path
	 */
	public static String getNormalizedPath(String path) {
		if (path == null)
			return "/";
		String normalized = path.trim().replace('\\', '/');
		String extension = getExtension(normalized);
		if (extension != null)
			normalized = normalized.substring(0, normalized.length() - extension.length() - 1);
		StringBuilder result = new StringBuilder();
		for (String name : normalized.replace('.', '/').split("/")) {
			if (!name.isEmpty())
				result.append('/').append(name);
		}
		if (result.length() == 0)
			result.append('/');
		if (extension != null)
			result.append('.').append(extension);
		return result.toString();
	}

	/**
	 * @return the path without the extension of its file name, if it has one
	 */
	public static String stripExtension(String path) {
		int dot = path.lastIndexOf('.');
		int separator = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return dot > separator + 1 ? path.substring(0, dot) : path;
	}

	/**
	 * @return the path relative to the source folder, with "/" separators and no leading "/", e.g.
	 *         <code>com/internal_mc/my_project/actions/Open</code> for a package path
	 */
	public static String toFilePath(String path) {
		return getNormalizedPath(path).substring(1);
	}

	/**
	 * @return the package path of a path: <code>com.internal_mc.my_project.actions.Open</code> for
	 *         <code>/com/internal_mc/my_project/actions/Open.java</code>
	 */
	public static String toPackagePath(String path) {
		String normalized = getNormalizedPath(path);
		if (getExtension(normalized) != null)
			normalized = stripExtension(normalized);
		return normalized.substring(1).replace('/', '.');
	}

	/**
	 * @return the package (and folder) name for the name of a project: lower case, with "_" for the
	 *         characters a Java package name cannot hold
	 */
	public static String toPackageName(String name) {
		StringBuilder packageName = new StringBuilder();
		for (char c : name.trim().toLowerCase(Locale.ENGLISH).toCharArray())
			packageName.append(Character.isJavaIdentifierPart(c) ? c : '_');
		if (packageName.length() > 0 && !Character.isJavaIdentifierStart(packageName.charAt(0)))
			packageName.insert(0, '_');
		return packageName.toString();
	}

	/**
	 * @return the name with spaces for underscores
	 */
	public static String toUserFriendlyName(String name) {
		return name.replace('_', ' ');
	}

	/**
	 * @return the user-friendly name of the last element of the path, without extension: "My Test" for
	 *         <code>com.internal_mc.my_project.test_cases.My_Test</code>
	 */
	public static String getUserFriendlyNameFromPath(String path) {
		String normalized = stripExtension(getNormalizedPath(path));
		return toUserFriendlyName(normalized.substring(normalized.lastIndexOf('/') + 1));
	}

	/**
	 * @return the user-friendly path: the project, its folders and the name, e.g.
	 *         <code>my project/test cases/My Test</code>
	 */
	public static String toUserFriendlyPath(String path) {
		return toUserFriendlyPath(path, ROOT_PACKAGES);
	}

	/**
	 * @param skip number of leading names to leave out; they are kept if the path has no more names
	 *            than that
	 * @return the user-friendly path without the leading names, e.g. with 3
	 *         <code>test cases/My Test</code>
	 */
	public static String toUserFriendlyPath(String path, int skip) {
		String normalized = stripExtension(getNormalizedPath(path)).substring(1);
		if (normalized.startsWith(AFSUtilities.SRC_FOLDER + "/"))
			normalized = normalized.substring(AFSUtilities.SRC_FOLDER.length() + 1);
		String[] names = normalized.split("/");
		int first = names.length > skip ? skip : 0;
		StringBuilder result = new StringBuilder();
		for (int i = first; i < names.length; i++) {
			if (result.length() > 0)
				result.append('/');
			result.append(names[i]);
		}
		return toUserFriendlyName(result.toString());
	}

	/**
	 * @return the kind of test whose step this is, from the folder of its script
	 */
	public static String getTestType(TestResultStep step) {
		return getTestType(step.getScriptPath());
	}

	/**
	 * @return the kind of test the script is
	 */
	public static String getTestType(IScript script) {
		if (script instanceof ITestCase)
			return TestType.TEST_CASE.label;
		if (script instanceof TestCycle)
			return TestType.TEST_CYCLE.label;
		if (script instanceof Action)
			return TestType.ACTION.label;
		return getTestType(script.getName());
	}

	/**
	 * @return the kind of test of a session of API calls outside of any script
	 */
	public static String getAPITestType() {
		return TestType.API.label;
	}

	/**
	 * @return the kind of test from the special folder the script path names, "Script" if none
	 */
	private static String getTestType(String scriptPath) {
		if (scriptPath != null) {
			for (String folder : getNormalizedPath(scriptPath).split("/")) {
				for (TestType type : TestType.values()) {
					if (folder.equals(type.folder))
						return type.label;
				}
			}
		}
		return TestType.SCRIPT.label;
	}

	private enum TestType {
		TEST_CASE("Test Case", AFSUtilities.TEST_CASE_FOLDER),
		TEST_CYCLE("Test Cycle", AFSUtilities.TEST_CYCLE_FOLDER),
		ACTION("Action", AFSUtilities.ACTION_FOLDER),
		STATE("State", AFSUtilities.STATE_FOLDER),
		API("API", null),
		SCRIPT("Script", null);

		private final String label;
		private final String folder;

		private TestType(String label, String folder) {
			this.label = label;
			this.folder = folder;
		}
	}

	/**
	 * @return the extension of the file name at the end of the path if it is a known file type, else
	 *         null
	 */
	private static String getExtension(String path) {
		int dot = path.lastIndexOf('.');
		if (dot < 0 || dot < path.lastIndexOf('/'))
			return null;
		String extension = path.substring(dot + 1);
		return FILE_EXTENSIONS.contains(extension.toLowerCase(Locale.ENGLISH)) ? extension : null;
	}
}
