package com.mc.api.device;

import com.mc.api.device.helper.LockHelper;
import com.mc.api.device.helper.UnlockHelper;
import com.mc.common.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

/**
 * This is class is used to lock/unlock devices and keep track of if a service
 * is waiting for devices.
 * 
 */

public class DeviceLocker
{
	/**
	 * The device is abandoned on the seventh offline check, after six 5-second sleeps at counts 0
	 * to 5.
	 */
	private static final int ATTEMPTS_FOR_OFFLINE = 5;
	/**
	 * This is a two-part comparator. It sorts nulls down, then sorts based on
	 * device ID.
	 */
	private static final Comparator<Device> DEVICE_COMPARATOR = new Comparator<Device>()
	{
		@Override
		public int compare(Device d1, Device d2)
		{
			if (d1 != d2)
			{
				if (d1 == null) { return 1; }
				if (d2 == null) { return -1; }
				return new Integer(d1.getID()).compareTo(d2.getID());
			}
			return 0;
		}
	};

	/**
	 * One FIFO per device ID; only the lock object at the head may try to lock that device.
	 */
	private final ConcurrentMap<Integer, Queue<Object>> deviceQueue = new ConcurrentHashMap<Integer, Queue<Object>>();

	/**
	 * This method will handle the necessary locking for multiple devices.
	 * 
	 * @param devices
	 *            List of devices to lock. This cannot be null.
	 * @param lockObject
	 *            Object to associate lock with. This cannot be null.
	 * @param singleDeviceTimeout
	 *            Maximum time to wait for a single device in milliseconds.
	 * @param overallTimeout
	 *            Maximum time to wait for devices in milliseconds.
	 * @return true if all devices were locked
	 * @throws InterruptedException
	 */
	public boolean lockDevices(List<Device> devices, final LockMonitor lockObject,
			long singleDeviceTimeout, long overallTimeout) throws InterruptedException
	{
		// Sorts the caller's list in place. Returns true for an empty or all-null list. On
		// failure, devices locked by this call are unlocked without cleanup scripts.
		LockHelper.LockType lock = LockHelper.LockType.TEST;

		Collections.sort(devices, DEVICE_COMPARATOR);

		List<Device> lockedDevices = new LinkedList<Device>();
		LockHelper helper = new LockHelper(lock);
		helper.setWaitTime(singleDeviceTimeout);
		long startTime = System.nanoTime();
		boolean locked = true;

		try
		{ // prepare unlock for unlucky situations
			for (Device device : devices)
			{
				if (device != null)
				{
					// Reset per device; any exit from the loop without a lock returns false at
					// once.
					locked = false;
					int mcd = device.getID();
					// putIfAbsent followed by get makes concurrent callers share one queue per
					// device.
					deviceQueue.putIfAbsent(mcd, new ConcurrentLinkedQueue<Object>());
					Queue<Object> queue = deviceQueue.get(mcd);
					queue.add(lockObject);
					int offlineCheck = 0;
					long timeWait = System.currentTimeMillis();
					try
					{
						// The overall timeout spans all devices from the start of the call,
						// converted to milliseconds. The single-device timeout only goes to the
						// LockHelper.
						while (!locked
								&& (System.nanoTime() - startTime) / 1000000L < overallTimeout
								&& lockObject.isStillWaiting())
						{ // wait for the turn
							if (queue.peek() == lockObject)
							{
								synchronized (device)
								{
									// wait for one turn of a one device
									DeviceStatus deviceStatus = device.getDeviceStatus();

									if (!deviceStatus.isOnline())
									{
										if (offlineCheck > ATTEMPTS_FOR_OFFLINE)
										{
											Log.error("Could not lock the device mcd="
													+ mcd
													+ " because it is offline  during last "
													+ ATTEMPTS_FOR_OFFLINE + " attempts.");
											break;
										}
										try
										{
											Thread.sleep(5000);
											// A status refresh is forced on offline passes 0, 2
											// and 4.
											if (offlineCheck % 2 == 0)
												device.forceDeviceStatus();
										} catch (InterruptedException e)
										{
											throw e;
										} catch (Exception e)
										{
											Log.error(e);
										}
										offlineCheck++;
										Log.info("device mcd=" + mcd + " is offline, on "
												+ offlineCheck + " attempt.");
									}
									else if (deviceStatus.isAvailable())
									{
										// device is available lock it
										if (deviceStatus != null
												&& deviceStatus.getLocks() != null)
										{
											Log.debug2(
													DeviceLocker.class.getName(),
													"Device Locker Locking Device "
															+ deviceStatus.getStatusMessage());
											// A device that already carries this lock type is not
											// counted as locked here. The loop keeps polling until
											// the status changes or the wait ends.
											locked = deviceStatus.getLocks().contains(lock)
													&& device.isConnected();
											if (!locked)
											{
												DeviceStatus status = device.lock(helper);
												locked = status.getLocks().contains(lock)
														&& device.isConnected();
												if (locked)
												{
													lockedDevices.add(device);
												}
												else
												{
													Log.info("device mcd=" + mcd
															+ " is not locked, status=" + status);
												}
											}
											else
											{
												Log.debug2(DeviceLocker.class.getName(),
														"Device Locker Error. Device Already Locked "
																+ deviceStatus.getStatusMessage());
												locked = false;
											}

										}
										else
										{
											Log.info("device mcd=" + mcd
													+ " is not  available, deviceStatus= "
													+ deviceStatus);
										}

									}
									else
									{
										Log.info("waiting for queue for device mcd=" + mcd
												+ " locked by :" + queue.peek()
												+ " current queue size is :" + queue.size());
									}
								}
								// While at the head of the queue, the status is forced to refresh
								// at most every 10 seconds.
								if (System.currentTimeMillis() - timeWait > 10000)
								{
									device.forceDeviceStatus();
									timeWait = System.currentTimeMillis();
								}
							}
							Thread.sleep(1000);
						}
					} catch (InterruptedException e)
					{
						throw e;
					} catch (Exception e)
					{
						Log.error(e);
					} finally
					{
						// Always dequeued, whether or not the lock succeeded, so the next waiter
						// can move to the head.
						queue.remove(lockObject);
					}
					if (!locked)
					{
						return locked;
					}
				}
			}

			return locked;
		} finally
		{
			if (!locked)
			{ // request unlock
				// Rolls back only devices locked in this call; lockDevices itself then returns
				// false.
				unlockDevices(lockedDevices, lockObject, false, false);
			}
		}
	}

	/**
	 * This method will handle the necessary locking clean up for multiple
	 * devices.
	 * 
	 * @param devices
	 *            List of devices to unlock. This cannot be null.
	 * @param lockObject
	 *            Object associated with lock. This can be null.
	 */
	public void unlockDevices(List<Device> devices, Object lockObject)
	{
		// Runs cleanup scripts but keeps the ensemble connection.
		unlockDevices(devices, lockObject, true, false);

	}

	/**
	 * This method will handle the necessary locking clean up for multiple
	 * devices.
	 * 
	 * @param devices
	 *            List of devices to unlock. This cannot be null.
	 * @param lockObject
	 *            Object associated with lock. This can be null.
	 * @param runCleanup
	 *            flag to run cleanuo scripts.
	 * @param disconnect
	 *            flag to force disconnect.
	 */
	private void unlockDevices(List<Device> devices, Object lockObject, boolean runCleanup,
			boolean disconnect)
	{
		Collections.sort(devices, DEVICE_COMPARATOR);

		UnlockHelper helper = new UnlockHelper();
		helper.setRunCleanupScripts(runCleanup);
		helper.setDisconnectFromEnsemble(disconnect);

		for (Device device : devices)
		{
			if (device != null)
			{
				// Devices that are not locked are skipped unless disconnecting; a disconnect calls
				// unlock on them anyway.
				if (!device.isLocked() && disconnect == false)
				{
					Log.trace(getClass(), "DeviceUnlock", "Device :" + device
							+ " is not locked.");
					continue;
				}

				device.unlock(helper);
				Log.trace(getClass(), "DeviceUnlock", "Device :" + device
						+ " is unlocked.Disconnet flag :" + disconnect);
			}
		}
	}

	/**
	 * Unlock devices and disconnect the device.
	 * WARNING: calling this method is potentially dangerous and should be avoided. Hence the @deprecated.
	 * It will unlock and disconnect from the ensemble as well.
	 * This is useful if you are stuck and need to force the device to disconnect.
	 * 
	 * @param devices
	 *            List of devices to unlock. This cannot be null.
	 * @param lockObject
	 *            Object associated with lock. This can be null.
	 */
	@Deprecated
	public void disconnectDevices(List<Device> devices, Object lockObject)
	{
		unlockDevices(devices, lockObject, true, true);
	}

	/**
	 * Returning false ends the wait for the current device, so lockDevices returns false and rolls
	 * back.
	 */
	public interface LockMonitor
	{
		public boolean isStillWaiting();
	}
}
