/*
 * Captures text written to two print streams, one for normal output and one for errors, keeping
 * the most recent 32768 characters of each and passing every write on to the target streams added
 * for that kind. Each wrapper locks its own target collection, so buffering and forwarding of a
 * write happen together, and an addition waits for any write in progress. clearStreams empties
 * both buffers, then runs the registered handlers in the order they were added.
 */
package com.mc.api.common.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;

public class OutputReceiver {
	private static class OutputStreamWrapper extends OutputStream {
		private static final int MAX_BUFFER_SIZE = 32768;
		private final Collection<OutputStream> m_targetStreams;
		/**
		 * Starts with zero capacity and grows on demand, usually by doubling, up to
		 * MAX_BUFFER_SIZE; past that, the oldest characters are overwritten.
		 */
		private final CircularStringBuffer m_buffer = new CircularStringBuffer(0, MAX_BUFFER_SIZE);

		private OutputStreamWrapper(Collection<OutputStream> targetStreams) {
			m_targetStreams = targetStreams;
		}

		public String getBuffer() {
			synchronized (m_targetStreams) {
				return m_buffer.toString();
			}
		}

		public void clearBuffer() {
			// setSize(0) drops the stored text and shrinks the character array back to zero
			// length.
			synchronized (m_targetStreams) {
				m_buffer.setSize(0);
			}
		}

		@Override
		public void flush() throws IOException {
			synchronized (m_targetStreams) {
				for (OutputStream stream : m_targetStreams) {
					stream.flush();
				}
			}
		}

		@Override
		public void write(int b) throws IOException {
			synchronized (m_targetStreams) {
				m_buffer.append(new char[] { (char) b });
				// TODO: multi-byte characters are buffered byte by byte and come out garbled
				for (OutputStream stream : m_targetStreams) {
					stream.write(b);
				}
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			synchronized (m_targetStreams) {
				// The buffer gets the bytes decoded with the platform default charset, while the
				// targets get the raw bytes unchanged.
				String string = new String(b, off, len);
				m_buffer.append(string);
				for (OutputStream stream : m_targetStreams) {
					stream.write(b, off, len);
				}
			}
		}
	}

	/**
	 * These collections are shared with the wrappers below and are the locks they synchronize on,
	 * so they must be initialized before the wrappers.
	 */
	private Collection<OutputStream> m_outputPrintStreams = new ArrayList<OutputStream>();
	private Collection<OutputStream> m_errorPrintStreams = new ArrayList<OutputStream>();
	private final OutputStreamWrapper m_outputStreamWrapper = new OutputStreamWrapper(m_outputPrintStreams);
	private final PrintStream m_outputPrintStream = new PrintStream(m_outputStreamWrapper);
	private final OutputStreamWrapper m_errorStreamWrapper = new OutputStreamWrapper(m_errorPrintStreams);
	private final PrintStream m_errorPrintStream = new PrintStream(m_errorStreamWrapper);
	private Collection<Runnable> m_clearStreamsHandlers = new ArrayList<Runnable>();

	public PrintStream getOutputPrintStream() {
		return m_outputPrintStream;
	}

	public PrintStream getErrorPrintStream() {
		return m_errorPrintStream;
	}

	public synchronized void clearStreams() {
		m_outputStreamWrapper.clearBuffer();
		m_errorStreamWrapper.clearBuffer();

		// Handlers run only after both buffers are cleared, while this receiver's monitor is held.
		for (Runnable clearStreamHandler : m_clearStreamsHandlers) {
			clearStreamHandler.run();
		}
	}

	/**
	 * Returns a copy of the buffer holding the most recent output written to this receiver through
	 * {@link OutputReceiver#getErrorPrintStream()}.
	 */
	public synchronized String getErrorBuffer() {
		return m_errorStreamWrapper.getBuffer();
	}

	/**
	 * Returns a copy of the buffer holding the most recent output written to this receiver through
	 * {@link OutputReceiver#getOutputPrintStream()}.
	 */
	public synchronized String getOutputBuffer() {
		return m_outputStreamWrapper.getBuffer();
	}

	public synchronized void addOutputStream(OutputStream outputPrintStream) {
		if (outputPrintStream == null) {
			throw new IllegalArgumentException("No output print stream specified");
		}

		// Locking the collection, not just this receiver, is what keeps the add from overlapping a
		// write, since a wrapper holds only the collection's lock.
		synchronized (m_outputPrintStreams) {
			m_outputPrintStreams.add(outputPrintStream);
		}
	}

	public synchronized void addErrorStream(OutputStream errorPrintStream) {
		if (errorPrintStream == null) {
			throw new IllegalArgumentException("No error print stream specified");
		}

		synchronized (m_errorPrintStreams) {
			m_errorPrintStreams.add(errorPrintStream);
		}
	}

	public void addClearStreamsHandler(Runnable clearStreamsHandler) {
		if (clearStreamsHandler == null) {
			throw new IllegalArgumentException("No clear streams handler specified");
		}

		// Handlers only accumulate: none is ever removed, and one added twice runs twice.
		m_clearStreamsHandlers.add(clearStreamsHandler);
	}
}
