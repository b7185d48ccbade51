/*
 * Syncs the projects through SyncProjectsTest, then runs ListScripts as a program that writes
 * scripts.xml under the rule's home directory. It checks the listing's success message, the order
 * of two scripts, a device entry and a parameter default.
 */
package com.mc.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

import com.mc.stubs.StandInRule;

public class ListScriptsTest {

	@Rule
	public StandInRule standIn = new StandInRule();

	@Test
	public void listsTheCompiledTestCasesWithDevicesAndParameters() throws Exception {
		SyncProjectsTest.sync(standIn);
		// Exit code 0 means the run succeeded; the file written is then read as UTF-8.
		assertEquals(0, standIn.run(ListScripts.class, "scripts.xml").exitCode);
		String list = new String(Files.readAllBytes(new File(standIn.getHome(), "scripts.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(list, list.contains("<description>Scripts retrieved successfully</description>"));
		int goodbye = list.indexOf("<script path=\"sampleproject/test cases/Goodbye/Goodbye\">");
		// indexOf returns -1 when the text is absent, so goodbye > 0 also proves that Goodbye is
		// listed, and it must come before Hello.
		assertTrue(list, goodbye > 0 && goodbye < list.indexOf("<script path=\"sampleproject/test cases/Hello/Hello\">"));
		assertTrue(list, list.contains("<device mcd=\"8428\" name=\"MCD 8428\"/>"));
		assertTrue(list, list.contains("<parameter default=\"Goodbye\" name=\"text\" type=\"String\"/>"));
	}
}
