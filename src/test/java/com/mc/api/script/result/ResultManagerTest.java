/*
 * Runs the project's Hello test case on phone 8428 to get a ScriptResult with one text proof and
 * one image proof. ResultManager then saves that result to an XML file or to the database and
 * loads it back. Each round trip is checked with assertSameSteps, which compares the step trees,
 * and the proofs are checked separately. The phone is unlocked only after saving, because its
 * server keeps the image until the save. A non-result XML file reads as null.
 */
package com.mc.api.script.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mc.api.common.GlobalContext;
import com.mc.api.device.Device;
import com.mc.api.project.TestProjectRule;
import com.mc.api.script.ScriptReturn.ScriptReturnCode;
import com.mc.api.testcase.TestCase;
import com.mc.api.testcase.helper.TestCaseHelper;
import com.mc.obmodel.TestResult;
import com.mc.stubs.StandInRule;

/**
 * The result of a test case of the test project, with its proofs, kept in a file and in the access
 * server's database.
 */
public class ResultManagerTest {

	@Rule
	public StandInRule standIn = new StandInRule();
	@Rule
	public TestProjectRule project = new TestProjectRule();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * @return the result of test case Hello run on the phone: a text proof, then an image proof (the
	 *         phone stays locked: its server keeps the image until the result is saved)
	 */
	private ScriptResult hello() throws Exception {
		Device device = Device.get(8428);
		device.lock();
		TestCaseHelper helper = new TestCaseHelper();
		helper.setPrimaryDevice(device);
		ScriptResult result = TestCase.get("com.internal_mc.apitest.test_cases.Hello").execute(helper);
		assertEquals(ScriptReturnCode.SUCCESS, result.getScriptReturnCode());
		return result;
	}

	/**
	 * Collects proofs depth first, with a step's own proofs ahead of its children's. That order
	 * puts the text proof at index 0 and the image at index 1.
	 */
	private static List<ScriptResultProof> proofs(ScriptResultStep step) {
		List<ScriptResultProof> proofs = new ArrayList<ScriptResultProof>(step.getProofs());
		for (ScriptResultStep child : step.getChildSteps())
			proofs.addAll(proofs(child));
		return proofs;
	}

	/**
	 * Compares path, description and return code, recursing over child steps in order. Proofs are
	 * not compared here.
	 */
	private static void assertSameSteps(ScriptResultStep expected, ScriptResultStep actual) {
		assertEquals(expected.getScriptPath(), actual.getScriptPath());
		assertEquals(expected.getDescription(), actual.getDescription());
		assertEquals(expected.getScriptReturnCode(), actual.getScriptReturnCode());
		assertEquals(expected.getChildSteps().size(), actual.getChildSteps().size());
		for (int i = 0; i < expected.getChildSteps().size(); i++)
			assertSameSteps(expected.getChildSteps().get(i), actual.getChildSteps().get(i));
	}

	@Test
	public void resultIsSavedToAFileNamingItsCapturesAndReadBack() throws Exception {
		standIn.login();
		ScriptResult result = hello();
		ResultManager manager = new ResultManager(GlobalContext.getGlobalContext());
		File file = folder.newFile("result.xml");
		manager.saveToFile(result, file);
		// The unlock comes after saveToFile, while the image is still held for the save.
		Device.get(8428).unlock();
		assertSameSteps(result, manager.readFromFile(file));
		// The file records each image by its capture ID in a proof_id attribute, so it refers to
		// the capture rather than embedding it.
		String image = proofs(result).get(1).getCaptureIDs()[0];
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("proof_id=\"" + image + "\""));

		File notAResult = folder.newFile("notes.xml");
		Files.write(notAResult.toPath(), "<notes/>".getBytes(StandardCharsets.UTF_8));
		assertNull(manager.readFromFile(notAResult));
	}

	@Test
	public void imageProofIsThereStraightAfterEachRun() throws Exception {
		standIn.login();
		// Five runs in a row check that each run yields a readable 480-pixel-high image straight
		// away. The phone is unlocked before the next hello locks it again.
		for (int i = 0; i < 5; i++) {
			byte[] image = proofs(hello()).get(1).getData()[0];
			Device.get(8428).unlock();
			assertEquals(480, ImageIO.read(new ByteArrayInputStream(image)).getHeight());
		}
	}

	@Test
	public void resultIsSavedToTheDatabaseAndLoadedWithItsProofsInAnotherSession() throws Exception {
		standIn.login();
		ScriptResult result = hello();
		TestResult saved = new ResultManager(GlobalContext.getGlobalContext()).saveToDatabase(result, false);
		Device.get(8428).unlock();
		// Shutting the context down and logging in again means the load below happens in a new
		// session. The proofs must then come from the database and not from memory.
		GlobalContext.getGlobalContext().shutdown();

		ScriptResult loaded = new ResultManager(standIn.login()).loadFromDatabase(String.valueOf(saved.getID()));
		assertSameSteps(result, loaded);
		List<ScriptResultProof> proofs = proofs(loaded);
		assertEquals(2, proofs.size());
		assertEquals("Hello", new String(proofs.get(0).getData()[0], StandardCharsets.UTF_8));
		assertEquals(480, ImageIO.read(new ByteArrayInputStream(proofs.get(1).getData()[0])).getHeight());
	}
}
