/*
 * Exercises template expansion. Values of a DataNode and an optional variable map replace $(name)
 * markers, $foreach repeats a block for each child of a category, $if and $else keep lines by a
 * value, and malformed templates throw ParserException. Each case writes the template to a
 * temporary file and expands it into out/Generated.java, a folder that does not yet exist, so
 * generateAll must create it. The text is then read back.
 */
package com.mc.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mc.common.DataNode;
import com.mc.common.ParserException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Variables may be null or a map; both are used below.
	 */
	private String generate(DataNode data, String template, Map<String, String> variables) throws IOException, ParserException {
		File templateFile = folder.newFile();
		Files.write(templateFile.toPath(), template.getBytes(StandardCharsets.UTF_8));
		File output = new File(folder.getRoot(), "out/Generated.java");
		GenFile.generateAll(data, templateFile.getPath(), output.getPath(), variables);
		return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void substitutesValuesAndExpandsThem() throws Exception {
		DataNode data = new DataNode("root");
		data.put("packageName", "a.b");
		// A value may itself hold a marker: className expands to MyCase through prefix.
		data.put("className", "$(prefix)Case");
		data.put("prefix", "My");
		// user code escaped the way JavaEntityGeneratorBase escapes it
		data.put("userCode", "String s = \"$$1\";");
		// In the template, $$ gives one '$', so $$$$ gives $$ and $$(base) gives a literal
		// $(base), while a '$' before anything else stays, as in $5; in a value, $$1 comes out as
		// $1.
		assertEquals("package a.b;\nclass MyCase { String s = \"$1\"; } // $$ costs $5 $(base)\n",
				generate(data, "package $(packageName);\nclass $(className) { $(userCode) } // $$$$ costs $5 $$(base)\n",
						null));
		// Names missing from the DataNode come from the variables map.
		assertEquals("v2 x\n", generate(data, "v$(version) $(extra)\n", Map.of("version", "2", "extra", "x")));
	}

	@Test
	public void repeatsOverChildrenWithTheirValuesFirst() throws Exception {
		DataNode data = new DataNode("root");
		data.put("className", "Impl");
		data.put("name", "root");
		data.newChild("param", "first").put("type", "String.class");
		data.newChild("param", "second").put("type", "Integer.class");
		DataNode file = data.newChild("file", "One.xml");
		file.newChild("attribute", "a1");
		file.newChild("attribute", "a2");
		data.newChild("slot", "ignored");
		// Inside $foreach a child's own values come first, so $(name) is the child's name, and
		// values it lacks, like className, come from the parent; after $end, $(name) is root
		// again. Directive lines are dropped along with their indent, and slot children, never
		// named in the template, are ignored.
		String template = "$foreach(param)\n" + "  add(\"$(name)\", $(type)); // $(className)\n" + "$end\n"
				+ "  $foreach(file)\n" + "$(name):\n" + "$foreach(attribute)\n" + " - $(name)\n" + "$end\n" + "$end\n"
				+ "$(name)\n";
		assertEquals("  add(\"first\", String.class); // Impl\n  add(\"second\", Integer.class); // Impl\n"
				+ "One.xml:\n - a1\n - a2\nroot\n", generate(data, template, null));
	}

	@Test
	public void keepsLinesByCondition() throws Exception {
		DataNode data = new DataNode("root");
		data.put("multiDevice", "true");
		data.put("empty", "");
		data.put("off", "false");
		data.put("kind", "Wait");
		// A value counts as true unless it is empty, false or missing, and kind=Wait tests for an
		// equal value; here multi, no empty, wait and not send remain.
		String template = "$if(multiDevice)\nmulti\n$else\nsingle\n$end\n" + "$if(empty)\nempty\n$else\nno empty\n$end\n"
				+ "$if(off)\noff\n$end\n" + "$if(missing)\nmissing\n$end\n" + "$if(kind=Wait)\nwait\n$end\n"
				+ "$if(kind=Send)\nsend\n$else\nnot send\n$end\n";
		assertEquals("multi\nno empty\nwait\nnot send\n", generate(data, template, null));
	}

	@Test
	public void refusesTemplatesItCantExpand() throws Exception {
		DataNode data = new DataNode("root");
		data.put("loop", "$(loop)");
		// Each one must fail: an undefined name with an empty map, an unclosed marker, $foreach
		// without $end, a lone $end, a lone $else, and a value that expands to itself.
		for (String template : new String[] { "$(undefined)\n", "$(unclosed\n", "$foreach(param)\nx\n", "$end\n",
				"$else\n", "$(loop)\n" }) {
			try {
				generate(data, template, Collections.<String, String>emptyMap());
				fail("generated from " + template);
			} catch (ParserException expected) {
			}
		}
	}

	@Test
	public void readsATemplateNotInstalledFromTheClassPath() throws Exception {
		DataNode data = new DataNode("root");
		data.put("packageName", "com.acme.demo");
		File output = new File(folder.getRoot(), "Project.java");
		// No such file exists in the folder, yet a template of that name under scriptgen is found
		// on the class path; one found in neither place throws.
		GenFile.generateAll(data, new File(folder.getRoot(), "scriptgen/InterpretedProject.gen").getPath(), output.getPath(), null);
		String source = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		assertTrue(source.startsWith("package com.acme.demo;\n"));
		try {
			GenFile.generateAll(data, new File(folder.getRoot(), "scriptgen/None.gen").getPath(), output.getPath(), null);
			fail("generated from a template that is nowhere");
		} catch (ParserException expected) {
		}
	}
}
