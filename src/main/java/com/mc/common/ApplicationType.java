package com.mc.common;

/**
 * The kinds of application that can be installed on a device
 */
public enum ApplicationType {
	UNKNOWN, BREW, IPHONE, ANDROID_APK, BLACKBERRY_J2ME, BREWMP, WINPHONE7, WINPHONE8;

	/**
	 * @return the type of that name (any case), or UNKNOWN
	 */
	public static ApplicationType valueOfString(String name) {
		if (name != null) {
			for (ApplicationType type : values()) {
				if (type.name().equalsIgnoreCase(name.trim()))
					return type;
			}
		}
		return UNKNOWN;
	}
}
