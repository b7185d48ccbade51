/*
 * Creates an OperationFacade for one device only when the device reports the "HC" capability, and
 * otherwise throws WebTestNotSupportedException. Every facade it creates gets the shared
 * ClientConfig from ClientConfigFactory.
 */
package com.mc.api.webtest;

import com.mc.common.ensemble.DeviceIF;
import com.mc.common.util.DeviceCapabilityUtils;

public class OperationFacadeFactory {

	private DeviceIF	m_deviceIF;

	public OperationFacadeFactory(DeviceIF deviceIF) {
		m_deviceIF = deviceIF;
	}

	public OperationFacade create() throws WebTestNotSupportedException {
		if (!isSupported()) {
			throw new WebTestNotSupportedException();
		}
		return new OperationFacade(m_deviceIF, ClientConfigFactory.getClientConfig());
	}

	private boolean isSupported() {
		return DeviceCapabilityUtils.supportsCapability("HC", m_deviceIF.getDevice());
	}
}
