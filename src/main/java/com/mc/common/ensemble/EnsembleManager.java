package com.mc.common.ensemble;

import com.mc.common.Log;
import com.mc.common.event.callback.IDeviceUIEvent;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Device;
import com.mc.obmodel.Ensemble;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out the connections to the devices' ensemble servers, one DeviceIF per device. The server
 * of a device is the Ensemble the access server sent with the device (host and port), unless a host
 * is given for all devices.
 */
public class EnsembleManager {

	private final DataAccess dataAccess;
	private final String hostOverride;
	private final int portOverride;
	private final boolean autoConnect;
	private final Map<Integer, DeviceIF> deviceInterfaces = new HashMap<Integer, DeviceIF>();
	private volatile IDeviceUIEvent deviceUICallback;
	private volatile boolean shutdown;

	/**
	 * @param dataAccess
	 *            the logged-in access session, whose session ID the ensemble servers check
	 * @param autoConnect
	 *            connect each device as soon as it is asked for
	 * @param deviceUICallback
	 *            told about the connections and locks, may be null
	 */
	public EnsembleManager(DataAccess dataAccess, boolean autoConnect, IDeviceUIEvent deviceUICallback) {
		this(dataAccess, null, 0, autoConnect);
		this.deviceUICallback = deviceUICallback;
	}

	/**
	 * @param host
	 *            the host of the ensemble server of every device, null for each device's own
	 * @param port
	 *            the port of the ensemble servers, 0 for each device's own
	 */
	public EnsembleManager(DataAccess dataAccess, String host, int port, boolean autoConnect) {
		this.dataAccess = dataAccess;
		this.hostOverride = host;
		this.portOverride = port;
		this.autoConnect = autoConnect;
	}

	/**
	 * @return the connection to the device's ensemble server (the same for each call), null when the
	 *         server of the device is not known or the manager is shut down
	 */
	public DeviceIF getDeviceInterface(Device device) {
		if (device == null || shutdown)
			return null;
		DeviceIF deviceIF;
		synchronized (deviceInterfaces) {
			deviceIF = deviceInterfaces.get(device.getID());
			if (deviceIF == null) {
				Ensemble ensemble = device.getEnsemble();
				String host = hostOverride != null ? hostOverride : ensemble == null ? null : ensemble.getHostname();
				int port = portOverride > 0 ? portOverride : ensemble == null ? 0 : ensemble.getPort();
				if (host == null || host.isEmpty() || port <= 0) {
					Log.error(EnsembleManager.class, "No ensemble server known for device " + device.getName());
					return null;
				}
				deviceIF = new DeviceIF(this, device, host, port);
				deviceInterfaces.put(device.getID(), deviceIF);
			}
		}
		if (autoConnect && !deviceIF.getIsConnected())
			deviceIF.connectToEnsemble(false);
		return deviceIF;
	}

	public void setDeviceUICallback(IDeviceUIEvent deviceUICallback) {
		this.deviceUICallback = deviceUICallback;
	}

	IDeviceUIEvent getDeviceUICallback() {
		return deviceUICallback;
	}

	DataAccess getDataAccess() {
		return dataAccess;
	}

	/**
	 * @return true until shutdown
	 */
	public boolean isAlive() {
		return !shutdown;
	}

	/**
	 * Closes the connections to the ensemble servers
	 */
	public void shutdown() {
		shutdown = true;
		List<DeviceIF> all;
		synchronized (deviceInterfaces) {
			all = new ArrayList<DeviceIF>(deviceInterfaces.values());
			deviceInterfaces.clear();
		}
		for (DeviceIF deviceIF : all)
			deviceIF.shutdown();
	}
}
