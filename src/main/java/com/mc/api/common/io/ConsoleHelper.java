package com.mc.api.common.io;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

public class ConsoleHelper {
	/**
	 * Registration count per receiver. Streams are attached only on the first registration and
	 * detached only when the count reaches zero. Keys compare by identity, since OutputReceiver
	 * does not override equals.
	 */
	private static final Map<OutputReceiver, Integer> receivers = new HashMap<OutputReceiver, Integer>();
	private static final BroadcastingOutputStream broadcasterOut = new BroadcastingOutputStream();
	private static final BroadcastingOutputStream broadcasterErr = new BroadcastingOutputStream();

	static {
		// keep the system defaults as targets so output still reaches the console alongside any receivers
		broadcasterOut.addOutputStream(System.out);
		broadcasterErr.addOutputStream(System.err);

		// Runs once at class load. Output written before that, or through a PrintStream reference
		// taken earlier, never reaches the receivers.
		System.setOut(new PrintStream(broadcasterOut));
		System.setErr(new PrintStream(broadcasterErr));
	}

	/**
	 * Redirects output sent through {@link System#out} and {@link System#err} to a specified output receiver in
	 * addition to the system defaults. Output is sent to each registered receiver from its registration until its
	 * removal. Registrations are counted, so a receiver added twice must also be removed twice.
	 * 
	 * @param receiver
	 *            Output receiver to be called when output is sent through {@link System#out} or {@link System#err}.
	 */
	public synchronized static void addOutputReceiver(OutputReceiver receiver) {
		int numListeners = receivers.containsKey(receiver) ? receivers.get(receiver) : 0;

		if (numListeners == 0) {
			broadcasterOut.addOutputStream(receiver.getOutputPrintStream());
			broadcasterErr.addOutputStream(receiver.getErrorPrintStream());
		}

		receivers.put(receiver, numListeners + 1);
	}

	/**
	 * Removes a receiver to be called when output is sent through {@link System#out} or {@link System#err}.
	 * <P>
	 * Until a matching number of calls to {@link ConsoleHelper#removeOutputReceiver(OutputReceiver)} are made to
	 * remove all registrations of the receiver, output sent to {@link System#out} or {@link System#err} will continue
	 * to be redirected to the specified output receiver.
	 * 
	 * @param receiver
	 *            Output receiver to be removed from the list of output receivers to be called when output is sent
	 *            through {@link System#out} or {@link System#err}.
	 */
	public synchronized static void removeOutputReceiver(OutputReceiver receiver) {
		int numListeners = receivers.containsKey(receiver) ? receivers.get(receiver) : 0;

		// A receiver that was never added also lands here and is still flushed.
		if (numListeners <= 1) {
			receivers.remove(receiver);
			broadcasterOut.removeOutputStream(receiver.getOutputPrintStream());
			broadcasterErr.removeOutputStream(receiver.getErrorPrintStream());
		}
		else {
			receivers.put(receiver, numListeners - 1);
		}

		// flush the receiver's streams so pending data is published
		receiver.getErrorPrintStream().flush();
		receiver.getOutputPrintStream().flush();
	}

}
