/*
 * Checks that the settings file named by a system property sets the device lock timeout, and that
 * a system property with the same key overrides it.
 */
package com.mc.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import com.mc.api.device.helper.LockHelper;

public class ConfigTest {

	@After
	public void tearDown() {
		System.clearProperty(Config.CONFIG_PROPERTY);
		System.clearProperty("api.deviceLockTimeout");
		// Reloads after clearing, so later tests don't see this file's value.
		Config.reload();
	}

	@Test
	public void settingsFileIsReadAndSystemPropertyOverridesIt() throws Exception {
		File file = File.createTempFile("settings", ".properties");
		file.deleteOnExit();
		Files.write(file.toPath(), "api.deviceLockTimeout = 25\n".getBytes("UTF-8"));
		System.setProperty(Config.CONFIG_PROPERTY, file.getAbsolutePath());
		Config.reload();

		LockHelper helper = new LockHelper(LockHelper.LockType.TEST);
		helper.resetToDefault();
		// The wait time is the setting times 1000: 25 gives 25000.
		assertEquals(25000, helper.getWaitTime());

		System.setProperty("api.deviceLockTimeout", "7");
		// No reload here, yet resetToDefault already sees the system property: 7 gives 7000.
		helper.resetToDefault();
		assertEquals(7000, helper.getWaitTime());
	}
}
