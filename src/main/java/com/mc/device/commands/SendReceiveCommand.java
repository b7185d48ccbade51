/*
 * Sends command requests to one device and routes each reply back to the callback registered for
 * it. Each request gets a number from a counter shared by all instances. A non-null callback is
 * stored under that number until the matching response arrives or an error event drains it. The
 * constructor registers the instance as message and error listener on the device, so replies and
 * disconnects reach it with no further setup.
 */
package com.mc.device.commands;

import com.mc.common.device_bridge.Platform;
import com.mc.common.device_bridge.PlatformComponentType;
import com.mc.common.device_bridge.deviceCommands.DeviceCommandType;
import com.mc.common.ensemble.DeviceIF;
import com.mc.net.NetMessage;
import com.mc.net.NetSession;
import com.mc.net.callback.INetErrorEvent;
import com.mc.net.callback.INetMessageEvent;
import com.mc.netobjects.GenericDeviceCommandRequest;
import com.mc.netobjects.GenericDeviceCommandResponse;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SendReceiveCommand implements INetMessageEvent, INetErrorEvent {
	/**
	 * Static, so request numbers are unique across the senders of all devices in the process; the
	 * first number issued is 1.
	 */
	private final static AtomicLong lastGuid = new AtomicLong(0);
	private final DeviceIF device_if;
	/**
	 * Pending callbacks keyed by request number. Each entry is removed once, by its reply or by an
	 * error event, whichever takes it first.
	 */
	private final ConcurrentHashMap<Long, ResultCallbackBase> waitingForResponse = new ConcurrentHashMap<>(20);

	public SendReceiveCommand(DeviceIF device) {
		device_if = device;
		device_if.addMessageListener(this);
		device_if.addErrorListener(this);
	}

	public void sendGenericMessage(DeviceCommandType type, String param1, String param2, String param3, String param4,
			ResultCallbackBase callback) {
		
		// With no lock held, the command is not sent. The callback is told "Device not acquired"
		// at once on the calling thread, and no number is used.
		if(!(device_if.getIsLockedAnyLock())) {
			SendReceiveCommand.sendError(callback, "Device not acquired");
			return;
		}
		device_if.setActivity();
		long guid = lastGuid.incrementAndGet();
		// A null callback is not stored, so the eventual reply finds nothing and is dropped.
		if (callback != null) {
			// Stored before the send, so even a very fast reply finds its callback.
			waitingForResponse.put(new Long(guid), callback);
		}

		GenericDeviceCommandRequest message = new GenericDeviceCommandRequest();
		message.setGuid(guid);
		message.getParams().setParam1(param1);
		message.getParams().setParam2(param2);
		message.getParams().setParam3(param3);
		message.getParams().setParam4(param4);
		message.setCommandCode(type.code);

		message.send(device_if);
	}

	@Override
	public boolean netErrorEvent(NetSession netSession, String eventType, String message) {
		// On error, remove everything from our map and send error for each
		Set<Long> keys = waitingForResponse.keySet();
		// remove returns null for an entry that a reply took in the meantime, and sendError then
		// does nothing with it.
		for (Long key : keys) {
			ResultCallbackBase callback = waitingForResponse.remove(key);
			SendReceiveCommand.sendError(callback, "Disconnected from Ensemble");
		}
		
		return true;
	}

	@Override
	public void netMessageCompleteEvent(NetSession netSession, NetMessage newMessage) {
		// factory yields null for messages that are not command responses; those are ignored.
		GenericDeviceCommandResponse message = GenericDeviceCommandResponse.factory(newMessage);
		if (message == null) {
			return;
		}
		// Removing by guid means each callback runs at most once. An unknown guid gives null,
		// which matches neither branch.
		ResultCallbackBase callback = waitingForResponse.remove(new Long(message.getGuid()));
		if (callback instanceof DeviceResultCallback) {
			((DeviceResultCallback) callback).callback(message.getResult(), message.getStr().getStr());
		} else if (callback instanceof DeviceResultCallbackLong) {
			((DeviceResultCallbackLong) callback).callback(message.getResult(), message.getStr().getStr(),
					message.getParams().getParam1(), message.getParams().getParam2(), message.getParams().getParam3(),
					message.getParams().getParam4());
		}
	}

	/**
	 * Errors are delivered in the callback's own shape. Plain callbacks get false and the text,
	 * and long ones also get four empty return strings. Any other type, or null, gets nothing.
	 */
	private static void sendError(ResultCallbackBase callback, String errorMessage) {
		if (callback instanceof DeviceResultCallback) {
			((DeviceResultCallback) callback).callback(false, errorMessage);
		} else if (callback instanceof DeviceResultCallbackLong) {
			((DeviceResultCallbackLong) callback).callback(false, errorMessage, "", "", "", "");
		}
	}
	
	public boolean supportsHwTouch() {
		// True only when the touch component platform is HARDWARE; openUrlCallback uses it to
		// choose the touch mode.
		return device_if.getComponentPlatform(PlatformComponentType.TOUCH) == Platform.HARDWARE;
	}
}
