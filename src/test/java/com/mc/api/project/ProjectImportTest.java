/*
 * Checks ProjectImport: a zip export is parsed for its project.xml, then imported into a new
 * server project whose IDs replace the old ones in the written files. export builds each test's
 * zip from name and content pairs. The first test checks the new IDs in project.xml, a schedule, a
 * test cycle and a state image, and that an entry climbing out of the project is not written. The
 * second checks folder entries and record playback, and the third that a zip without project.xml
 * is refused.
 */
package com.mc.api.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;

import com.mc.api.project.helper.ProjectHelper;
import com.mc.api.project.helper.ProjectResult;
import com.mc.api.util.NameUtils;
import com.mc.netobjects.ImageHeaderVerificationRequest;
import com.mc.netobjects.ImageHeaderVerificationResponse;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.TestSchedule;
import com.mc.obmodel.Testcycle;
import com.mc.stubs.StandInRule;

public class ProjectImportTest {

	/**
	 * The path, both inside the zip and under the import folder, where the project's content files
	 * lie.
	 */
	private static final String CONTENT = "src/com/internal_mc/travel/";

	@Rule
	public StandInRule standIn = new StandInRule();

	/** Writes a project export: its entries as name and content pairs */
	private File export(String... entries) throws Exception {
		File zip = new File(standIn.getHome(), "travel.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Takes entries two at a time, since i + 1 must stay inside the array; a trailing name
			// without content is skipped, so three arguments give one entry.
			for (int i = 0; i + 1 < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return zip;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void importCreatesTheProjectOnTheServerAndItsFilesWithTheNewIDs() throws Exception {
		File zip = export("project.xml",
				"<root><project><id>777</id><customer_name>Acme</customer_name><content>/com/internal_mc/travel</content></project></root>",
				CONTENT + "schedules/Nightly/Schedule.xml",
				"<root><schedule><id>5</id><location>Berlin</location><script>Project777.Login</script></schedule></root>",
				CONTENT + "test_cycles/Smoke_Run/TestCycle.xml", "<root><testcycle><ob_testcycle_id>3</ob_testcycle_id></testcycle></root>",
				CONTENT + "states/Home/State.xml", "<root><state><ImageHeaderId>home</ImageHeaderId></state></root>",
				"images/home.dat", "image bytes", "../outside.txt", "not in the project");
		DataAccess dataAccess = standIn.login().getDataAccess();
		ProjectImport projectImport = new ProjectImport(zip);
		ProjectHelper params = projectImport.parseProjectXML();
		// The old ID comes from the <id> in project.xml, 777 here.
		assertEquals(777, params.getOldProjectID());

		ProjectResult result = projectImport.importProject(dataAccess, params, null);

		assertTrue(result.getMessage(), result.isSuccess());
		int id = result.getProject().getID();
		assertTrue("an ID the server gave", id > 0);
		// The import is written under travel_import in the workspace folder; its project.xml must
		// carry the server's new ID in place of 777.
		File root = new File(NameUtils.getWorkspaceFolder(dataAccess), "travel_import");
		assertTrue(read(new File(root, "project.xml")).contains("<id>" + id + "</id>"));

		TestSchedule schedule = null;
		for (TestSchedule one : dataAccess.getTrackingObjects(TestSchedule.class)) {
			// Finds the server's schedule by the file path it was stored with.
			if (one.getFilePath().equals(CONTENT + "schedules/Nightly/Schedule.xml"))
				schedule = one;
		}
		String scheduleXML = read(new File(root, CONTENT + "schedules/Nightly/Schedule.xml"));
		assertTrue(scheduleXML, scheduleXML.contains("<id>" + schedule.getID() + "</id>"));
		// The script reference Project777.Login must be rewritten to use the new project ID.
		assertTrue(scheduleXML, scheduleXML.contains("Project" + id + ".Login"));

		Testcycle cycle = null;
		for (Testcycle one : dataAccess.getTrackingObjects(Testcycle.class)) {
			// The folder Smoke_Run appears on the server as the cycle named "Smoke Run".
			if (one.getName().equals("Smoke Run"))
				cycle = one;
		}
		assertTrue(read(new File(root, CONTENT + "test_cycles/Smoke_Run/TestCycle.xml")).contains("<ob_testcycle_id>" + cycle.getID() + "<"));

		String stateXML = read(new File(root, CONTENT + "states/Home/State.xml"));
		// With (?s) the dot also matches line breaks, so the whole text is replaced by what lies
		// between the ImageHeaderId tags; if the tags were absent, the text would stay unchanged.
		String image = stateXML.replaceAll("(?s).*<ImageHeaderId>(.*)</ImageHeaderId>.*", "$1");
		// The image must get a new header ID, and the server must confirm it holds that header.
		assertNotEquals("home", image);
		ImageHeaderVerificationRequest verification = new ImageHeaderVerificationRequest();
		verification.setImageHeaderID(image);
		assertTrue(ImageHeaderVerificationResponse.factory(verification.sendSync(dataAccess.getDataNetwork())).getIsExists());

		// "../outside.txt" points above the import folder and must not be written there.
		assertFalse(new File(root.getParentFile(), "outside.txt").exists());
		// The result must list exactly four project files.
		assertEquals(4, result.getProjectFiles().size());
	}

	@Test
	public void folderEntriesBecomeFoldersAndRecordPlaybackKeepsOneEnabled() throws Exception {
		// "states/" with empty content is a folder entry; Home.xml inside it must still arrive as
		// a file.
		File zip = export("project.xml",
				"<root><project><id>777</id><content>/com/internal_mc/travel</content><recordPlayback><enabled>false</enabled></recordPlayback></project></root>",
				CONTENT + "states/", "", CONTENT + "states/Home.xml", "<root><state/></root>");
		DataAccess dataAccess = standIn.login().getDataAccess();
		ProjectImport projectImport = new ProjectImport(zip);

		ProjectResult result = projectImport.importProject(dataAccess, projectImport.parseProjectXML(), null);

		assertTrue(result.getMessage(), result.isSuccess());
		File root = new File(NameUtils.getWorkspaceFolder(dataAccess), "travel_import");
		assertTrue(new File(root, CONTENT + "states/Home.xml").isFile());
		String xml = read(new File(root, "project.xml"));
		// split with limit -1 keeps trailing empty strings, so the number of parts minus one
		// counts every "<enabled>". For example, "a<enabled>b<enabled>" splits into 3 parts,
		// meaning 2 tags. After import, exactly one must remain.
		assertEquals(xml, 1, xml.split("<enabled>", -1).length - 1);
	}

	@Test(expected = IllegalStateException.class)
	public void zipWithoutProjectDescriptorIsRefused() throws Exception {
		// With no project.xml entry, parseProjectXML throws IllegalStateException.
		new ProjectImport(export("build.xml", "<project/>")).parseProjectXML();
	}
}
