/*
 * Checks conversions between the package, file and user-friendly forms of project paths, and how
 * workspace folders under the install directory are chosen. The workspace test sets the home
 * directory and user name as system properties and a static workspace ID, so tearDown clears all
 * three to keep them out of other tests.
 */
package com.mc.api.util;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.After;
import org.junit.Test;

import com.mc.common.Config;

public class NameUtilsTest {

	@After
	public void tearDown() {
		System.clearProperty(Config.HOME_PROPERTY);
		System.clearProperty("access.uname");
		NameUtils.setWorkspaceId(null);
	}

	@Test
	public void pathsConvertBetweenPackageFileAndUserFriendlyForms() {
		// Package dots and backslashes both become '/' and a leading '/' is added, while a
		// trailing .xml stays; the empty path becomes '/'.
		assertEquals("/com/internal_mc/my_project/actions/Open", NameUtils.getNormalizedPath("com.internal_mc.my_project.actions.Open"));
		assertEquals("/base/root/group/group.xml", NameUtils.getNormalizedPath("\\base\\root\\group/group.xml"));
		assertEquals("/", NameUtils.getNormalizedPath(""));
		assertEquals("com.internal_mc.my_project.actions.Open", NameUtils.toPackagePath("/com/internal_mc/my_project/actions/Open.java"));
		assertEquals("com/internal_mc/my_project/actions/Open", NameUtils.toFilePath("com.internal_mc.my_project.actions.Open"));
		assertEquals("my_project", NameUtils.toPackageName("My Project"));

		String testCase = "com.internal_mc.my_project.test_cases.My_Test";
		// User-friendly paths drop the first two package parts and show underscores as spaces; the
		// second argument drops 3 parts instead, and a src/ prefix and an .xml extension are
		// dropped.
		assertEquals("my project/test cases/My Test", NameUtils.toUserFriendlyPath(testCase));
		assertEquals("test cases/My Test", NameUtils.toUserFriendlyPath(testCase, 3));
		assertEquals("my project/schedules/Nightly", NameUtils.toUserFriendlyPath("src/com/internal_mc/my_project/schedules/Nightly.xml"));
		assertEquals("My Test", NameUtils.getUserFriendlyNameFromPath(testCase));
	}

	@Test
	public void workspacesAreFoldersOfTheInstallDirectoryNamedByUserOrWorkspaceID() {
		File home = new File(System.getProperty("java.io.tmpdir"), "mc-home");
		System.setProperty(Config.HOME_PROPERTY, home.getPath());
		System.setProperty("access.uname", "alice");
		File workspaces = new File(home.getAbsoluteFile(), "workspaces");

		// With no workspace ID, the name default maps to the folder of the user name and any other
		// name to its own folder; once an ID is set, a null name uses it.
		assertEquals(new File(workspaces, "alice"), NameUtils.getWorkspaceFolder(null, "default"));
		assertEquals(new File(workspaces, "nightly"), NameUtils.getWorkspaceFolder(null, "nightly"));
		NameUtils.setWorkspaceId("nightly");
		assertEquals(new File(workspaces, "nightly"), NameUtils.getWorkspaceFolder(null, null));

		// The relative path runs from the given folder down to the file, with '/' separators.
		File file = new File(new File(workspaces, "alice/my_project/src"), "Test.java");
		assertEquals("my_project/src/Test.java", NameUtils.findRelativePath(new File(workspaces, "alice"), file));
	}
}
