package com.mc.common.vqm;

import com.mc.common.ensemble.DeviceIF;
import com.mc.obmodel.KpiGroup;

/**
 * Video quality monitoring of a device: which group of key performance indicators (KPIs) the
 * device's video is measured against. Set on the device's DeviceIF to start the monitoring.
 */
public class KpiDataBroadcaster {

	private final DeviceIF deviceIF;
	private final KpiGroup kpiGroup;

	/**
	 * @param deviceIF the monitored device
	 * @param kpiGroup the indicators to measure; null for none named
	 */
	public KpiDataBroadcaster(DeviceIF deviceIF, KpiGroup kpiGroup) {
		this.deviceIF = deviceIF;
		this.kpiGroup = kpiGroup;
	}

	public DeviceIF getDeviceIF() {
		return deviceIF;
	}

	/**
	 * @return the ID of the KPI group, 0 if none is named
	 */
	public int getKpiGroupID() {
		return kpiGroup == null ? 0 : kpiGroup.getID();
	}
}
