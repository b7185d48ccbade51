package com.mc.common.device_bridge;

/**
 * An adb command line for an Android device, split into the adb command and its arguments. A
 * leading "adb" is dropped; a line that starts with no known command is run as a shell command.
 */
public class AndroidOnDeviceCommand {

	/** The adb commands that can be run on a device */
	public enum Type {
		SHELL("shell"), INSTALL("install"), UNINSTALL("uninstall"), PUSH("push"), PULL("pull"), LOGCAT("logcat");

		private final String inputArgValue;

		private Type(String inputArgValue) {
			this.inputArgValue = inputArgValue;
		}

		/**
		 * @return the command as adb names it
		 */
		public String getInputArgValue() {
			return inputArgValue;
		}
	}

	public final Type type;
	/** The arguments of the command */
	public final String transformedArgs;

	public AndroidOnDeviceCommand(String inputArgs) {
		String line = inputArgs == null ? "" : inputArgs.trim();
		if (line.startsWith("adb ") || line.equals("adb"))
			line = line.substring(3).trim();
		String first = line.split("\\s+", 2)[0];
		Type found = null;
		for (Type t : Type.values()) {
			if (t.inputArgValue.equalsIgnoreCase(first))
				found = t;
		}
		if (found == null) {
			type = Type.SHELL;
			transformedArgs = line;
		} else {
			type = found;
			transformedArgs = line.substring(first.length()).trim();
		}
	}
}
