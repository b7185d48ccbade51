package com.mc.api.device.helper;

import com.mc.api.common.HelperBase;
import com.mc.common.Config;

/**
 * Whether to lock the test device
 */
public class LockHelper extends HelperBase {
    public enum LockType {
        /** primary lock */
        PRIMARY,
        /** this is the default */
        TEST,
        /** monitor lock */
        MONITOR,
        /** subtest lock **/
        SUBTEST
    }

    private LockType type;
    private long timeout;
    private int simCardPosition;

	/**
	 * resetToDefault replaces this type with TEST.
	 */
	public LockHelper(LockType type) {
        this.type = type;
    }

	/**
	 * Forget everything we knew before
	 */
    @Override
	public void resetToDefault() {
        type = LockType.TEST;
        // The config value is in seconds and is stored in milliseconds; the default of 10 gives
        // 10000.
        timeout = ( (long)(1000 * Config.get("api.deviceLockTimeout", 10)));
        simCardPosition = 0;
    }

    public LockType getLockType() {
		return type;
	}

	public long getWaitTime() {
		return timeout;
	}

	/**
	 * The value is in milliseconds, the same unit resetToDefault uses.
	 */
	public void setWaitTime(long timeout_ms) {
        timeout = timeout_ms;
	}

	public int getSimCardPosition() {
        return simCardPosition;
	}

	public void setSimCardPosition(int simCardPosition) {
        this.simCardPosition = simCardPosition;
	}
}
