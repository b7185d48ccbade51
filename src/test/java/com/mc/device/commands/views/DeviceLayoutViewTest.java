/*
 * Types text on one phone and checks that it appears in the object tree returned by the
 * object-level API. It then checks that DeviceLayoutView, shown in a Swing frame, fetches the
 * layout XML of the same screen. The view's callbacks put events on a queue, so the test thread
 * can wait for the asynchronous layout instead of polling the view. Error messages go on the queue
 * too, so an error shows up as the polled value and fails the comparison. The frame is disposed
 * and the view cleaned up in a finally block, so a failed assertion leaves no window behind.
 */
package com.mc.device.commands.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;

import com.mc.api.common.GlobalContext;
import com.mc.api.device.Device;
import com.mc.api.device.ObjectTree;
import com.mc.api.device.helper.KeyMode;
import com.mc.api.device.helper.LockHelper;
import com.mc.common.ensemble.DeviceIF;
import com.mc.device.commands.service.LFrame;
import com.mc.stubs.StandInRule;

/**
 * The layout of the phone's screen, read through the object-level API and shown in the layout view.
 * The view needs a display (DISPLAY, e.g. of Xvfb).
 */
public class DeviceLayoutViewTest {

	/**
	 * A JUnit rule runs around each test; here it also supplies the login used below.
	 */
	@Rule
	public StandInRule standIn = new StandInRule();

	@Test
	public void showsTheObjectsOnThePhonesScreen() throws Exception {
		// The test is skipped rather than failed without a display, because a JFrame cannot be
		// created headless.
		Assume.assumeFalse("no display to show the view on", GraphicsEnvironment.isHeadless());
		GlobalContext context = standIn.login();
		Device device = Device.get(8428);
		device.lock(new LockHelper(LockHelper.LockType.PRIMARY));
		device.sendKeys("hello[Enter]world", KeyMode.ALPHA);
		// The lookups below expect this typed input to produce exactly one TextView whose text is
		// world.
		ObjectTree[] world = device.getObjectLevelApi().findObjectsByText("world");
		assertEquals(1, world.length);
		assertEquals("android.widget.TextView", world[0].getClassName());
		assertEquals(1, device.getObjectLevelApi().findObjectsByRegex("W\\S+").length);

		// The view works on the DeviceIF of the same device, reached through the object model by
		// the same number.
		DeviceIF deviceIF = context.getEnsembleManager().getDeviceInterface(
				context.getDataAccess().findObject(com.mc.obmodel.Device.class, 8428));
		// add() throws once the queue is full, and 10 slots leave room for the few events of one
		// layout.
		BlockingQueue<String> events = new ArrayBlockingQueue<String>(10);
		DeviceLayoutView view = new DeviceLayoutView(deviceIF, new DeviceLayoutView.DeviceLayoutViewCallbacks() {
			@Override
			public void frameWasClicked(String frameKey, LFrame clickedFrame, Vector<LFrame> allFrames) {
			}

			@Override
			public void calledOnErrorStateChange(String errorMessage) {
				// Empty messages are not queued, so only a real error can take the place of the
				// expected layout event.
				if (!errorMessage.isEmpty())
					events.add("error " + errorMessage);
			}

			@Override
			public void xmlReceived() {
				events.add("layout");
			}
		}, new JPanel());
		JFrame frame = new JFrame("Layout of " + device.getName());
		try {
			// invokeAndWait blocks until this block has run on the event dispatch thread; the
			// layout arrives later through xmlReceived, which is why the queue is polled.
			SwingUtilities.invokeAndWait(() -> {
				frame.add(view);
				frame.pack();
				frame.setVisible(true);
				view.updateDeviceScreenUI();
			});
			// poll returns null after 20 seconds without an event, and the comparison then fails.
			assertEquals("layout", events.poll(20, TimeUnit.SECONDS));
			assertTrue(view.getXml().contains("text=\"world\""));
			assertNotNull(view.getFrameString("world", 1));

		} finally {
			// Disposal also runs on the event dispatch thread, before the view is cleaned up.
			SwingUtilities.invokeAndWait(frame::dispose);
			view.cleanup();
		}
	}
}
