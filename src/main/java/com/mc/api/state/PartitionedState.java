/*
 * Base for states whose isCurrentState check is handed to a StateDetector for the given device.
 * getStateDetector first tries the state that get returns for the device. Failing that, it reads
 * the device's implementation values for getDeviceAttribute from a ProjectInterpreter and turns
 * the first value that maps to a class name into a detector, through StateManager.factory().
 * Subclasses supply the attribute key and the value-to-class-name mapping.
 */
package com.mc.api.state;

import com.mc.api.device.Device;
import com.mc.api.project.Project;
import com.mc.api.project.ProjectInterpreter;
import com.mc.api.state.exception.NoSuchStateException;
import com.mc.api.util.NameUtils;
import com.mc.common.Log;

import java.util.ArrayList;
import java.util.Collection;

/** 
 *
 * Makes the isCurrentState() check device specific
 *
 */
public abstract class PartitionedState extends State {

	protected PartitionedState() {
	}

	protected PartitionedState(String name) {
		super(name);
	}

	@Override
	protected boolean isCurrentState(Device device, IStateContext context) {
		StateDetector implementation = getStateDetector(device);
		if (implementation != null) {
			return implementation.isCurrentState();
		}
		String path = getName();
		// With no detector found, the check throws instead of returning false.
		throw new NoSuchStateException("State [" + (path.length() < 0 ? NameUtils.toUserFriendlyPath(path) : path) + "] not found for device " + device);
	}

	// falls back to loading the detector class named by the device's implementation attributes
	private StateDetector getStateDetector(Device device) {
		State state = get(device);
		// The state itself, or a state that is no StateDetector, cannot answer the check, so the
		// class is resolved from the project's attributes.
		if (state == null || state == this || !(state instanceof StateDetector)) {
			Project project = getProject();
			if (project != null && project instanceof ProjectInterpreter) {
				String attrib = getDeviceAttribute();
				Collection<String> attribValues = new ArrayList<String>();
				if (attrib != null) {
					attribValues = ((ProjectInterpreter) project).getDeviceImplementations(device.getID(), attrib);
				} else {
					Log.error("No attribute key found for interpreted action " + this);
				}
				String className = null;
				// The first attribute value with a non-null class name wins; with a null attribute
				// or no values, className stays null and the error branch below logs.
				for (String attribValue : attribValues) {
					className = getStateDetectorFilename(attribValue);
					if (className != null) {
						break;
					}
				}
				// A detector the factory already made for this device under that class name is
				// reused rather than loaded again.
				if (className != null && StateManager.factory().get(className, device) != null) {
					// made for the device before
					state = StateManager.factory().get(className, device);
				} else if (className != null) {
					try {
						// The thread's context class loader is tried first, and Class.forName is
						// used only when there is none; on ClassNotFoundException the error is
						// logged and no detector results.
						ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
						Class<? extends StateDetector> implementation;
						if (classLoader != null) {
							implementation = (Class<? extends StateDetector>) classLoader.loadClass(className);
						} else {
							implementation = (Class<? extends StateDetector>) Class.forName(className);
						}
						state = StateManager.factory().get(implementation, device);
					} catch (ClassNotFoundException e) {
						Log.error(e);
					}
				} else {
					Log.error("No implementing class found for device " + device + ", attributes " + attrib + " : " + attribValues);
				}
			} else {
				Log.error("No project found for partitioned state " + this);
			}
		}
		// Rechecked because every branch above may leave state null, unchanged or not a detector.
		if (state != null && state != this && state instanceof StateDetector) {
			return (StateDetector) state;
		}
		return null;
	}

	public abstract String getDeviceAttribute();

	public abstract String getStateDetectorFilename(String attribValue);
}
