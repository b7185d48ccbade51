package com.mc.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mc.api.common.GlobalContext;
import com.mc.api.device.Device;
import com.mc.api.device.helper.KeyMode;
import com.mc.api.device.helper.LockHelper;
import com.mc.api.device.helper.TextForegroundHelper;
import com.mc.common.Config;
import com.mc.common.crypto.Crypto;
import com.mc.webtest.action.NodeActionFactory;
import com.mc.webtest.action.NodeActionTypeEnum;
import com.mc.webtest.operation.Operation;
import com.mc.webtest.operation.OperationFactory;
import com.mc.webtest.operation.OperationStatusEnum;
import com.mc.webtest.query.selector.NodeSelectorFactory;

/**
 * Drives a phone of the stand-in through the client's own API: Device, its watches and its web-test
 * operations.
 */
public class EnsembleRoleTest {

	/**
	 * One server serves the whole class. Both tests use phone 8428, and each one unlocks it when
	 * done.
	 */
	private static StandIn standIn;

	@BeforeClass
	public static void startStandIn() throws Exception {
		standIn = new StandIn(new File("stubs/data"), 0, 0, 0);
		System.setProperty("access.ip", "127.0.0.1");
		System.setProperty("access.port", Integer.toString(standIn.getAccess().getPort()));
		System.setProperty("access.uname", "demo");
		System.setProperty("access.encPassword", Crypto.encryptString("demo123"));
		// Here the web-test base URL ends in /da, unlike the one StandInRule sets.
		System.setProperty("webtest.baseUrl", "http://127.0.0.1:" + standIn.getWeb().getPort() + "/da");
		Config.reload();
	}

	@AfterClass
	public static void stopStandIn() {
		GlobalContext.getGlobalContext().shutdown();
		standIn.shutdown();
	}

	@Test
	public void typedTextIsFoundAndMissingTextTimesOut() throws Exception {
		Device device = Device.get(8428);
		// lock() returns the locks held, and these must include the TEST lock.
		assertTrue(device.lock().getLocks().contains(LockHelper.LockType.TEST));
		device.sendKeys("hello", KeyMode.ALPHA);
		// The text must be found in black foreground. The timeout is in milliseconds, as the
		// elapsed-time check below relies on.
		assertTrue(device.waitText("hello", 5000, new TextForegroundHelper(Color.BLACK, 0)).isMatched());
		long start = System.currentTimeMillis();
		assertFalse(device.waitText("goodbye", 1000, new TextForegroundHelper(Color.BLACK, 0)).isMatched());
		// A missed text must wait out the whole timeout of at least 1000 ms.
		assertTrue(System.currentTimeMillis() - start >= 1000);
		device.unlock();
		assertFalse(device.isLocked());
	}

	@Test
	public void webOperationsWorkOnThePageTheBrowserShows() throws Exception {
		Device device = Device.get(8428);
		device.lock();
		device.OpenBrowser("http://shop.example/index.html");
		Operation book = OperationFactory.newInstance(NodeSelectorFactory.newInstance("css", "a.book"),
				NodeActionFactory.newInstance(NodeActionTypeEnum.GET_VALUE), 5000);
		assertTrue(device.performWebtestOperation(book));
		assertEquals("Book", book.getResults().getValue());
		Operation missing = OperationFactory.newInstance(NodeSelectorFactory.newInstance("id", "basket"),
				NodeActionFactory.newInstance(NodeActionTypeEnum.CLICK), 1000);
		// No element has the id basket, so the operation ends with TIMEOUT after 1000 ms, and
		// performWebtestOperation returns false.
		assertFalse(device.performWebtestOperation(missing));
		assertEquals(OperationStatusEnum.TIMEOUT, missing.getStatus());
		device.unlock();
	}
}
