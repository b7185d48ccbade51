package com.mc.api.common;

public abstract class HelperBase {

	// Public Methods
	public abstract void resetToDefault();
	
	// Constructors / Destructors / Initializers
	/**
	 * <B>Description:</B><br>
	 *   Default constructor.
	 */
	protected HelperBase() {
		// Overrides run before the subclass's field initializers and constructor body, so they
		// must not rely on subclass fields being set.
		resetToDefault();
	}
	
}
