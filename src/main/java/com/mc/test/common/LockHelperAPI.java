package com.mc.test.common;

import com.mc.common.Log;

import java.util.concurrent.ConcurrentHashMap;

/** Used with the lock command. The name matches a given interface. */
public class LockHelperAPI {

	/**
	 * One lock helper per MCD ID. Entries are never removed here.
	 */
	private static ConcurrentHashMap<Integer, LockHelper> s_lockHelperAPI = new ConcurrentHashMap<Integer, LockHelper>();

	/** Do not instantiate. All methods should be done statically. */
	private LockHelperAPI() { }

	/**
	 * Resets the lock helper to the default state.
	 *
	 * @param mcd -
	 *            MCD ID
	 */
	public static void resetToDefault(final int mcd) {
		// Creates the helper on first use, so a reset also registers the ID.
		LockHelper lockHelper = createLockHelper(mcd);
		Log.debug2("Inside reset to default. Mcd is ", Integer.toString(mcd, 10));
		lockHelper.resetToDefault();
	}

	/**
	 * Gets the timeout for getting the lock on the device.
	 *
	 * @param mcd -
	 *            MCD ID
	 * @return wait time in milliseconds
	 */
	public static long getWaitTime(final int mcd) {
		LockHelper lockHelper = createLockHelper(mcd);
		Log.debug2("Inside getWaitTime, mcd is ", Integer.toString(mcd, 10));
		return lockHelper.getWaitTime();
	}

	/**
	 * Set a timeout for getting the lock on the device.
	 *
	 * @param mcd -
	 *            MCD ID
	 * @param timeout -
	 *            wait time in milliseconds
	 */
	public static void setWaitTime(final int mcd, final long timeout) {
		LockHelper lockHelper = createLockHelper(mcd);
		Log.debug2("Inside setWaitTime, mcd is ", Integer.toString(mcd, 10));
		Log.debug2("Inside setWaitTime, time out is ", Long.toString(timeout, 10));
		lockHelper.setWaitTime(timeout);
	}

	/**
	 * Get the value associated with the sim card position.
	 *
	 * @param mcd -
	 *            MCD ID
	 * @return the sim card position
	 */
	public static int getSimCardPosition(final int mcd) {
		LockHelper lockHelper = createLockHelper(mcd);
		Log.debug2("Inside setWaitTime, mcd is ", Integer.toString(mcd, 10));
		return lockHelper.getSimCardPosition();
	}

	/**
	 * Set the value associated with the sim card position.
	 *
	 * @param mcd -
	 *            MCD ID
	 * @param simCardPosition the sim card position
	 */
	public static void setSimCardPosition(final int mcd, final int simCardPosition) {
		LockHelper lockHelper = createLockHelper(mcd);
		Log.debug2("Inside setSimCardPosition, mcd is ", Integer.toString(mcd, 10));
		Log.debug2("Inside setSimCardPosition, simCardPosition is ", Integer.toString(simCardPosition, 10));
		lockHelper.setSimCardPosition(simCardPosition);
	}

	/** Make sure that the client goes back to the proper SIM card */
	public static void setSimRetain(final int mcd) {
		createLockHelper(mcd).setSimRetain(true);
	}

	/** Turn off SIM retain. */
	public static void clearSimRetain(final int mcd) {
		Log.debug2("Inside clear sim retain, mcd is ", Integer.toString(mcd, 10));
		createLockHelper(mcd).setSimRetain(false);
	}

	/**
	 * Makes sure that if the helper does not exist for a test then it is
	 * created and stashed away for future access.
	 *
	 * @param mcdID
	 *            The id to get
	 * @return The lock helper object for this "static" session.
	 */
	public static LockHelper createLockHelper(final int mcdID) {
		// The class lock makes lookup and insert one step, so each ID gets exactly one helper.
		synchronized (LockHelperAPI.class) {
			LockHelper lockHelper = s_lockHelperAPI.get(mcdID);

			if (lockHelper == null) {
				lockHelper = new LockHelper();
				s_lockHelperAPI.put(mcdID, lockHelper);
			}

			return lockHelper;
		}
	}
}
