package com.mc.api.common.io;

import com.mc.common.util.CollectionUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Broadcasts output written to this stream to all streams added. Streams can be added and removed at any time. Each
 * write or flush works on a copy of the set of streams, so changes take effect with the next write or flush.
 */
class BroadcastingOutputStream extends OutputStream {
	/**
	 * A set, so a stream added twice is held once and receives each byte once.
	 */
	private final Set<OutputStream> m_streams = new HashSet<OutputStream>();

	public void addOutputStream(OutputStream stream) {
		if (stream == null) {
			// Rejecting null here means flush and write never meet a null target.
			throw new IllegalArgumentException("No stream specified");
		}

		CollectionUtils.addSyncronous(m_streams, stream);
	}

	public void removeOutputStream(OutputStream stream) {
		// Removing null is silently ignored rather than rejected.
		if (stream != null) {
			CollectionUtils.removeSyncronous(m_streams, stream);
		}
	}

	@Override
	public void flush() throws IOException {
		for (OutputStream stream : CollectionUtils.copySyncronous(m_streams)) {
			stream.flush();
		}
	}

	/**
	 * Only the single-byte write is overridden, so array writes reach every target one byte at a
	 * time, each with a fresh copy of the set.
	 */
	@Override
	public void write(int b) throws IOException {
		for (OutputStream stream : CollectionUtils.copySyncronous(m_streams)) {
			stream.write(b);
		}
	}

}
