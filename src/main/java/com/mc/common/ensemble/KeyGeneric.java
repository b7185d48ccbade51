package com.mc.common.ensemble;

import com.mc.common.device_bridge.PlatformComponentType;
import com.mc.netobjects.KeyData;
import com.mc.netobjects.PressKeys;
import com.mc.obmodel.DeviceType;

/**
 * Presses a device's keys and touches its screen through its ensemble server (PressKeys). The key
 * codes the server knows: a character, a key name ("Down", "Power", ...), "Touch(x,y)",
 * "TouchDown(x,y)", "TouchMove(x,y)" and "TouchUp(x,y)".
 */
public class KeyGeneric {

	private final DeviceIF deviceIF;

	KeyGeneric(DeviceIF deviceIF) {
		this.deviceIF = deviceIF;
	}

	/**
	 * Presses the keys of a key string (see InputModeSupport)
	 * 
	 * @return the time the presses take on the device, in milliseconds
	 */
	public int sendString(String keys, String inputMode, int holdTime, int delayTime) {
		return sendString(keys, inputMode, holdTime, delayTime, false);
	}

	/**
	 * @param onlyTouchDowns
	 *            touches ("[Touch(x,y)]") only put the finger down
	 * @return the time the presses take on the device, in milliseconds
	 */
	public int sendString(String keys, String inputMode, int holdTime, int delayTime, boolean onlyTouchDowns) {
		PressKeys pressKeys = new PressKeys();
		int total = 0;
		for (String code : InputModeSupport.toKeyCodes(keys, inputMode)) {
			if (onlyTouchDowns && code.startsWith("Touch("))
				code = "TouchDown" + code.substring("Touch".length());
			addKey(pressKeys, code, holdTime, delayTime);
			total += holdTime + delayTime;
		}
		if (pressKeys.getKeyData().length > 0)
			deviceIF.sendPressKeys(pressKeys);
		return total;
	}

	/**
	 * Puts a finger on the screen
	 * 
	 * @param move
	 *            the finger is down already and moves there
	 */
	public void sendRTouchDown(int x, int y, boolean move, int holdTime, int delayTime) {
		PressKeys pressKeys = new PressKeys();
		addKey(pressKeys, (move ? "TouchMove(" : "TouchDown(") + x + "," + y + ")", holdTime, delayTime);
		deviceIF.sendPressKeys(pressKeys);
	}

	/**
	 * Lifts the finger from the screen
	 */
	public void sendRTouchUp(int x, int y) {
		PressKeys pressKeys = new PressKeys();
		addKey(pressKeys, "TouchUp(" + x + "," + y + ")", 0, 0);
		deviceIF.sendPressKeys(pressKeys);
	}

	/**
	 * @return true if the device's screen can be touched
	 */
	public boolean supportsTouchscreen() {
		DeviceType type = deviceIF.getDevice().getDeviceType();
		return (type != null && type.getIsTouchClick()) || deviceIF.getComponentPlatform(PlatformComponentType.TOUCH) != null;
	}

	/**
	 * Adds the keys of a key string to a PressKeys message
	 */
	public void populatePressKeys(PressKeys pressKeys, String keys, InputModeSupport.KeyPressSettings settings) {
		for (String code : InputModeSupport.toKeyCodes(keys, settings.getInputMode()))
			addKey(pressKeys, code, settings.getHoldTime(), settings.getDelayTime());
	}

	private static void addKey(PressKeys pressKeys, String code, int holdTime, int delayTime) {
		KeyData key = pressKeys.growKeyData();
		key.setVKeyCode(code);
		key.setHoldTime(holdTime);
		key.setDelayTime(delayTime);
	}
}
