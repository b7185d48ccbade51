/*
 * Checks DataNode round trips through XML and through parsers built on it. A project parameter is
 * written as a child node and read back, an alert is parsed from text elements, broken XML is
 * reported with its file path, and dotted paths create, read and remove nested nodes.
 */
package com.mc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import com.mc.api.common.codegen.XMLParser;
import com.mc.api.project.CertificationProgramParameter;
import com.mc.api.scheduler.codegen.AlertParser;
import com.mc.common.util.xml.DataNodeUtils;

public class DataNodeTest {

	@Test
	public void projectParameterSurvivesItsXmlForm() throws Exception {
		CertificationProgramParameter parameter = new CertificationProgramParameter(3);
		parameter.setType(CertificationProgramParameter.ParameterType.values()[0]);
		parameter.setName("carrier");
		// A multi-line description with XML special characters and quotes must come back unchanged
		// through toXML and fromXML.
		parameter.setDescription("Line one\nline <two> & \"three\"");
		parameter.setRequired(true);
		parameter.setValues(Arrays.asList("a", "b"));

		DataNode root = new DataNode("root");
		root.addChild(parameter.toDataNode());
		// The parameter's node is found again under the parsed root by the category parameter.
		DataNode read = DataNode.fromXML(root.toXML()).findChildren("parameter")[0];
		CertificationProgramParameter copy = CertificationProgramParameter.fromDataNode(read);

		assertEquals(parameter.getType(), copy.getType());
		assertEquals("carrier", copy.getName());
		assertEquals(parameter.getDescription(), copy.getDescription());
		assertTrue(copy.isRequired());
		// The sequence number given to the constructor must survive as well.
		assertEquals(3, copy.getSeqenceNumber());
		assertEquals(Arrays.asList("a", "b"), copy.getValues());
	}

	@Test
	public void textElementsAreReadAsValues() throws Exception {
		AlertParser parser = new AlertParser();
		// Each text element is read as the value of its name, and severity 4 comes back as an int.
		parser.parse("<root><QOSAction><emailAddress>qa@example.com</emailAddress>"
				+ "<errorSeverity>4</errorSeverity><shouldSendEmail>true</shouldSendEmail></QOSAction></root>");
		assertEquals("qa@example.com", parser.getEmailAddress());
		assertEquals(4, parser.getSeverity());
	}

	@Test
	public void brokenXmlNamesItsFile() throws Exception {
		File file = File.createTempFile("broken", ".xml");
		file.deleteOnExit();
		// The command element is never closed.
		Files.write(file.toPath(), "<root><command></root>".getBytes("UTF-8"));
		try {
			new XMLParser(file).parse();
			fail("parsed broken XML");
		} catch (ParserException e) {
			// The display message must start with the file's absolute path.
			assertTrue(e.getDisplayMessage(), e.getDisplayMessage().startsWith(file.getAbsolutePath()));
		}
	}

	@Test
	public void pathsAddAndRemoveNodes() throws Exception {
		DataNode root = new DataNode("root");
		// buildPath and a dotted string both name paths under project, and both puts land under
		// one project node, as the count of 1 checks.
		DataNodeUtils.putValue(root, DataNodeUtils.buildPath("project", "content"), "com.acme");
		DataNodeUtils.putValue(root, "project.certification.enabled", "true");
		DataNode read = DataNode.fromXML(root.toXML());

		assertEquals(1, read.findChildren("project").length);
		assertEquals("com.acme", DataNodeUtils.getValue(read, "project.content"));
		assertEquals("true", DataNodeUtils.getValue(read, "project.certification.enabled"));
		// removeChild returns the removed node, after which its values read as null.
		assertEquals("certification", DataNodeUtils.removeChild(read, "project.certification").getCategory());
		assertNull(DataNodeUtils.getValue(read, "project.certification.enabled"));
	}
}
