/*
 * Drives Device calls against SimulatedPhone 8428 and compares what Device returns with what the
 * phone itself records: text, screen images, captures, hardware and SIM state, orientation,
 * applications, SMS, traces and web operations. Each test first logs in through StandInRule and
 * gets both the Device and its phone. Every test but the first locks the device, because work on
 * an unlocked device throws DeviceNotLockedException. Status that the phone's server pushes after
 * a hardware change is awaited with a fixed pause.
 */
package com.mc.api.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.mc.api.device.exception.DeviceNotLockedException;
import com.mc.api.device.exception.NoSuchDeviceException;
import com.mc.api.device.helper.AddApplicationHelper;
import com.mc.api.device.helper.HardwareHelper;
import com.mc.api.device.helper.ImageDataHelper;
import com.mc.api.device.helper.KeyMode;
import com.mc.api.device.helper.KeysHelper;
import com.mc.api.device.helper.OnDeviceApplicationInformation;
import com.mc.api.device.helper.SMSHelper;
import com.mc.api.device.helper.ScrollingCaptureHelper;
import com.mc.api.device.helper.TextForegroundHelper;
import com.mc.api.device.helper.TextHelper;
import com.mc.api.device.helper.UploadApplicationHelper;
import com.mc.api.device.helper.VideoHelper;
import com.mc.api.device.helper.WaitMatch;
import com.mc.common.ApplicationType;
import com.mc.stubs.SimulatedPhone;
import com.mc.stubs.StandInRule;
import com.mc.webtest.action.NodeActionFactory;
import com.mc.webtest.action.NodeActionTypeEnum;
import com.mc.webtest.operation.Operation;
import com.mc.webtest.operation.OperationFactory;
import com.mc.webtest.query.selector.NodeSelectorFactory;

/**
 * What a test script does with a phone through Device, against the stand-in's phones (the lock,
 * typing and one text wait are EnsembleRoleTest's).
 */
public class DeviceTest {

	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * Paired in findPhone with phone, the simulated device it controls, so API results can be
	 * checked against the phone's own state.
	 */
	private Device device;
	private SimulatedPhone phone;

	@Before
	public void findPhone() throws Exception {
		standIn.login();
		device = Device.get(8428);
		phone = standIn.getStandIn().getEnsemble().getPhone(8428);
	}

	/** Keys pressed without the default pauses between them */
	private static KeysHelper quickly() {
		KeysHelper keys = new KeysHelper();
		keys.setHoldTime(0);
		keys.setDelayTime(0);
		return keys;
	}

	private static TextHelper black() {
		// Matches text drawn in black; the second argument is passed as it stands.
		return new TextForegroundHelper(Color.BLACK, 0);
	}

	@Test
	public void unknownPhoneIsNotFoundAndAnUnlockedOneRefusesWork() throws Exception {
		try {
			// 9999 is not a phone of the ensemble, so get throws NoSuchDeviceException.
			Device.get(9999);
			fail();
		} catch (NoSuchDeviceException expected) {
		}
		try {
			// No lock was taken, so sendKeys must throw; the phone's text staying empty shows that
			// nothing reached it.
			device.sendKeys("x", KeyMode.ALPHA, quickly());
			fail();
		} catch (DeviceNotLockedException expected) {
		}
		assertEquals("", phone.getText(null));
	}

	@Test
	public void textIsTouchedWatchedAndExtracted() throws Exception {
		device.lock();
		// "[Enter]" is a key name inside the text and becomes a line break: "one two[Enter]three"
		// reads back as "one two\nthree".
		device.sendKeys("one two[Enter]three", KeyMode.ALPHA, quickly());
		assertEquals("one two\nthree", device.extractText());

		WaitMatch touched = device.findTextAndTouch("two", 3000, black(), quickly());
		assertTrue(touched.isMatched());
		// The touch point must be the same location the phone itself gives for "two".
		assertEquals(phone.findText("two", null), touched.getMatchLocation());

		// addTextWatch returns one ID per watch, and waitEvent takes that ID and a timeout in
		// milliseconds. "three" is on screen and matches; "four" was never typed and times out
		// after 500 ms.
		int three = device.addTextWatch("three", black());
		int four = device.addTextWatch("four", black());
		assertTrue(device.waitEvent(three, 3000, null).isMatched());
		assertFalse(device.waitEvent(four, 500, null).isMatched());
	}

	@Test
	public void screenImageIsFoundAndScrolledThrough() throws Exception {
		device.lock();
		StringBuilder lines = new StringBuilder();
		// Types five lines more than the screen has rows, so the first lines scroll out of view
		// and there is content to scroll back to.
		for (int line = 1; line <= phone.getRows() + 5; line++)
			lines.append("line ").append(line).append("[Enter]");
		device.sendKeys(lines.toString(), KeyMode.ALPHA, quickly());

		BufferedImage screen = device.getCurrentImage();
		assertEquals(phone.getData().width, screen.getWidth());
		// Cuts a strip 60 pixels wide and one line high from the row above the bottom one, where
		// the last typed line is expected.
		BufferedImage lastLine = screen.getSubimage(0, SimulatedPhone.LINE_HEIGHT * (phone.getRows() - 2), 60, SimulatedPhone.LINE_HEIGHT);
		WaitMatch found = device.waitImage(new ImageDataHelper(lastLine), 3000);
		assertTrue(found.isMatched());
		// The match location is the centre of the found strip: its top, LINE_HEIGHT * (rows - 2),
		// plus half a line height.
		assertEquals(SimulatedPhone.LINE_HEIGHT * (phone.getRows() - 2) + SimulatedPhone.LINE_HEIGHT / 2, found.getMatchLocation().y);

		ScrollingCaptureHelper scrolling = new ScrollingCaptureHelper();
		scrolling.setScrollingKey("[Up]", KeyMode.ALPHA, quickly());
		List<BufferedImage> pages = device.getScrollingImages(scrolling);
		assertEquals(7, pages.size());
		assertTrue(phone.getText(null).startsWith("line 1\n"));
		assertFalse(device.waitImage(new ImageDataHelper(lastLine), 500).isMatched());
	}

	@Test
	public void capturesAreMadeOfTheScreenItsVideoAndItsSound() throws Exception {
		device.lock();
		// Frame indices taken before and after typing bound the span that the video and audio
		// captures cover.
		int start = device.getCurrentFrameIndex();
		device.sendKeys("abc", KeyMode.ALPHA, quickly());
		int end = device.getCurrentFrameIndex();

		String image = device.captureServerImage();
		String video = device.captureVideo(start, end, new VideoHelper(5, VideoHelper.VideoType.AVI));
		String audio = device.captureAudio(start, end);
		// getPreviewCaptures returns the data for the capture IDs in the order given: image,
		// video, audio.
		byte[][] data = device.getPreviewCaptures(new String[] { image, video, audio });
		BufferedImage png = ImageIO.read(new ByteArrayInputStream(data[0]));
		assertEquals(phone.getData().height, png.getHeight());
		// An AVI file begins with "RIFF" at byte 0 and has "AVI " at byte 8; a WAV file has "WAVE"
		// at byte 8.
		assertEquals("RIFF", new String(data[1], 0, 4, StandardCharsets.US_ASCII));
		assertEquals("AVI ", new String(data[1], 8, 4, StandardCharsets.US_ASCII));
		assertEquals("WAVE", new String(data[2], 8, 4, StandardCharsets.US_ASCII));

		// With a null helper the file's first 12 header bytes must equal those of the AVI preview
		// above; the file is deleted afterwards.
		File file = device.captureVideoToFile(start, end, null);
		assertArrayEquals(Arrays.copyOf(data[1], 12), Arrays.copyOf(Files.readAllBytes(file.toPath()), 12));
		file.delete();
	}

	@Test
	public void hardwareAndSimCardsFollowWhatTheServerReports() throws Exception {
		device.lock();
		assertTrue(device.getHardwareState(HardwareHelper.HardwareCommand.CHARGER).getState());
		device.setHardwareState(HardwareHelper.HardwareCommand.CHARGER, false);
		// Connecting card 31 must leave the phone at SIM position 3 and the switch reporting ID 3,
		// both read only after waitForStatus.
		device.setHardwareState(new HardwareHelper.SimSwitchHelper(31, true));
		waitForStatus();
		assertFalse(device.getHardwareState(HardwareHelper.HardwareCommand.CHARGER).getState());
		assertEquals(3, phone.getSimPosition());
		assertEquals(3, ((HardwareHelper.SimSwitchHelper) device.getHardwareState(HardwareHelper.HardwareCommand.SIM_SWITCH))
				.getSimSwitchID());

		// a card of another customer is not connected; releasing the card frees the switch
		device.setHardwareState(new HardwareHelper.SimSwitchHelper(41, true));
		waitForStatus();
		assertEquals(3, phone.getSimPosition());
		// Releasing card 31 puts the phone back at position 0 and turns the switch state to false.
		device.setHardwareState(new HardwareHelper.SimSwitchHelper(31, false));
		waitForStatus();
		assertEquals(0, phone.getSimPosition());
		assertFalse(device.getHardwareState(HardwareHelper.HardwareCommand.SIM_SWITCH).getState());
	}

	@Test
	public void orientationIsSetOnAPhoneWithTheAccelerometerControl() throws Exception {
		device.lock();
		// setOrientation must return true, and the reported orientation then equals LEFT's network
		// ID.
		assertTrue(device.setOrientation(Device.LEFT));
		waitForStatus();
		assertEquals(Device.LEFT.getNetID(), ((HardwareHelper.OrientationHelper) device
				.getHardwareState(HardwareHelper.HardwareCommand.ORIENTATION)).getOrientation());
	}

	/** The status the phone's server pushes after a change arrives a moment later */
	private void waitForStatus() throws InterruptedException {
		// A fixed 300 ms pause, not a wait on any condition.
		Thread.sleep(300);
	}

	@Test
	public void applicationsAreAddedInstalledStartedAndUninstalled() throws Exception {
		device.lock();
		File apk = standIn.getHome().toPath().resolve("shop.apk").toFile();
		Files.write(apk.toPath(), "an Android package".getBytes(StandardCharsets.UTF_8));
		AddApplicationHelper add = new AddApplicationHelper();
		add.setApplicationName("Shop");
		add.setApplicationVersion("1.0");
		add.setApplicationType(ApplicationType.ANDROID_APK);
		add.setApplicationFile(apk);
		// Registers the package as Shop 1.0 of type ANDROID_APK, the same name, type and version
		// the upload below asks for.
		assertNotNull(device.addApplication(add));

		UploadApplicationHelper upload = new UploadApplicationHelper();
		upload.setApplicationName("Shop");
		upload.setApplicationType(ApplicationType.ANDROID_APK.name());
		upload.setApplicationVersion("1.0");
		// The installed names are taken before and after the upload and compared; exactly one new
		// name, the one the system gave Shop, must appear.
		List<String> before = installed();
		device.uploadApplication(upload);
		List<String> after = installed();
		after.removeAll(before);
		assertEquals(1, after.size());
		String shop = after.get(0);
		// Only the new application may carry the human-readable name "Shop".
		for (OnDeviceApplicationInformation application : device.listApplicationsOnDevice())
			assertEquals(application.computerReadableName.equals(shop), application.humanReadableName.equals("Shop"));

		// startApplication must succeed and leave only that application running on the phone.
		assertTrue(device.getCommandList().startApplication(shop, new StringBuilder()));
		for (SimulatedPhone.App app : phone.getApps())
			assertEquals(app.id.equals(shop), app.running);
		// The adb package listing reports the package as "package:" followed by its name.
		assertTrue(device.executeAdbCommand("shell pm list packages").contains("package:" + shop));

		assertTrue(device.uninstallApplication(shop));
		// Uninstalling restores the exact list, in order, from before the upload; a second
		// uninstall of the same name throws.
		assertEquals(before, installed());
		try {
			device.uninstallApplication(shop);
			fail();
		} catch (RuntimeException expected) {
		}
	}

	/** @return the names the system knows the phone's applications by */
	private List<String> installed() throws Exception {
		List<String> names = new ArrayList<String>();
		// Keeps the order listApplicationsOnDevice gives, because the list is later compared with
		// assertEquals.
		for (OnDeviceApplicationInformation application : device.listApplicationsOnDevice())
			names.add(application.computerReadableName);
		return names;
	}

	@Test
	public void textMessageAndTraceReachThePhone() throws Exception {
		device.lock();
		SMSHelper sms = new SMSHelper();
		sms.setMessageText("see you");
		device.sendSMS(sms);
		// The phone shows the message prefixed with "SMS from demo: ".
		assertTrue(device.waitText("SMS from demo: see you", 3000, black()).isMatched());
		try {
			// An SMSHelper with no message text is refused with IllegalArgumentException.
			device.sendSMS(new SMSHelper());
			fail();
		} catch (IllegalArgumentException expected) {
		}

		// Starting a trace into net.pcap returns 0. Stopping it gives back that file name and
		// leaves "trace stopped: net.pcap" among the phone's messages.
		assertEquals(0, device.sendStartTrace("net.pcap", "browser", "100", "10"));
		assertEquals("net.pcap", device.sendStopTrace("browser").getOutPutFileName());
		assertTrue(phone.getMessages().contains("trace stopped: net.pcap"));
	}

	@Test
	public void webOperationFillsInTheFormThePhoneShows() throws Exception {
		device.lock();
		device.OpenBrowser("http://shop.example/index.html");
		// Selects the quantity input by CSS and sets it to "3", waiting up to 5000 ms for the
		// node.
		Operation quantity = OperationFactory.newInstance(NodeSelectorFactory.newInstance("css", "input[name=quantity]"),
				NodeActionFactory.newInstance(NodeActionTypeEnum.SET_VALUE, "3"), 5000);
		assertTrue(device.performWebtestOperation(quantity));
		Operation read = OperationFactory.newInstance(NodeSelectorFactory.newInstance("css", "input[name=quantity]"),
				NodeActionFactory.newInstance(NodeActionTypeEnum.GET_VALUE), 5000);
		// A GET_VALUE operation on the same selector keeps what it read in its results, which must
		// be the "3" just set.
		assertTrue(device.performWebtestOperation(read));
		assertEquals("3", read.getResults().getValue());
	}
}
