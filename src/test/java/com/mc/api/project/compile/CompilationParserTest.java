/*
 * Checks that CompilationParser reads javac-style output against a project root. It should report
 * one error with the script path relative to that root, the caret column, the line number from the
 * header, and the header's message.
 */
package com.mc.api.project.compile;

import static org.junit.Assert.assertEquals;

import com.mc.api.util.XYPosition;

import java.io.File;
import java.util.Collection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompilationParserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsTheFileLineColumnAndWholeMessageOfACompilerError() throws Exception {
		File source = new File(folder.newFolder("src"), "Login.java");
		source.createNewFile();
		String output = source.getPath() + ":3: error: incompatible types: String cannot be converted to int\n"
				+ "  int x = \"s\";\n" + "          ^\n" + "1 error\n";

		Collection<CompilationOutput> errors = new CompilationParser(folder.getRoot(), output).parse();
		assertEquals(1, errors.size());
		CompilationOutput error = errors.iterator().next();
		assertEquals("src/Login.java", error.getStep().getScriptPath());
		// The caret line has ten spaces before the caret, which gives x = 10. The ":3:" in the
		// header gives y = 3.
		assertEquals(new XYPosition(10, 3), error.getStep().getPosition());
		assertEquals("error: incompatible types: String cannot be converted to int", error.getCause().getDetails());
	}
}
