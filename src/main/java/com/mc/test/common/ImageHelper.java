package com.mc.test.common;

/** Image helper that also carries a resource path. */
public class ImageHelper extends com.mc.api.device.helper.ImageHelper {

	private String m_resourcePath;

	@Override
	public void resetToDefault() {
		// The parent state is reset first, then the resource path is cleared, so a reset helper
		// carries no path.
		super.resetToDefault();
		m_resourcePath = null;
	}

	/**
	 * @return the resourcePath
	 */
	public final String getResourcePath() {
		return m_resourcePath;
	}

	/**
	 * @param resourcePath
	 *            the resourcePath to set
	 */
	public final void setResourcePath(final String resourcePath) {
		m_resourcePath = resourcePath;
	}

}
