package com.internal_mc.apitest;

import com.mc.api.device.helper.KeysHelper;

/**
 * How the project's scripts press keys.
 */
public final class Keys {

	/** Each key held and followed by a short pause */
	public static final KeysHelper QUICK = new KeysHelper();

	static {
		// Each key is held 20 and followed by a 20 pause, about 40 a key. Typing "Hello" costs
		// about 200.
		QUICK.setHoldTime(20);
		QUICK.setDelayTime(20);
	}

	private Keys() {
	}
}
