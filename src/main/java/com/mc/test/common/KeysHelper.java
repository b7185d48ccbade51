package com.mc.test.common;

/** Helper for device key commands. */
public class KeysHelper extends com.mc.api.device.helper.KeysHelper {
	private String m_resourcePath;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mc.api.device.helper.KeysHelper#resetToDefault()
	 */
	@Override
	public void resetToDefault() {
		super.resetToDefault();

		// The parent state is reset before the keymap path is cleared.
		m_resourcePath = null;
	}

	/**
	 * @return The resourcePath where the keymaps are located.
	 */
	public String getResourcePath() {
		return m_resourcePath;
	}

	/**
	 * @param resourcePath
	 *            Path for the keymaps for the next key operation.
	 */
	public void setResourcePath(final String resourcePath) {
		m_resourcePath = resourcePath;
	}

}
