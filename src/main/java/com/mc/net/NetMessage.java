package com.mc.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One message as it travels: the type (the simple class name of the NetObject it carries), the
 * sender's correlation ID, the ID of the request it answers (0 for a push), flags and the encoded
 * body.
 * 
 * On the wire each message is one frame: int32 length of what follows, byte version, byte flags,
 * int32 correlation ID, int32 responseTo, uint16 length of the type name, the type name (UTF-8), the
 * body.
 */
public final class NetMessage {

	static final byte VERSION = 1;
	static final int FLAG_RESPONSE = 0x01;
	static final int FLAG_ERROR = 0x02;
	static final int FLAG_PARTIAL = 0x04;
	/** Largest frame accepted */
	static final int MAX_FRAME = 64 * 1024 * 1024;
	private static final int HEADER_SIZE = 12;

	private final String m_messageType;
	private final int m_correlationID;
	private final int m_responseTo;
	private final int m_flags;
	private final byte[] m_body;
	private final NetSession m_session;
	private Object m_decoded;

	NetMessage(String messageType, int correlationID, int responseTo, int flags, byte[] body, NetSession session) {
		m_messageType = messageType;
		m_correlationID = correlationID;
		m_responseTo = responseTo;
		m_flags = responseTo != 0 ? flags | FLAG_RESPONSE : flags;
		m_body = body;
		m_session = session;
	}

	/**
	 * @return the type of the message, the simple name of the NetObject class it carries
	 */
	public String getMessageType() {
		return m_messageType;
	}

	/**
	 * @return the ID the sender gave the message, unique in its session
	 */
	public int getCorrelationID() {
		return m_correlationID;
	}

	/**
	 * @return the correlation ID of the request this message answers, 0 for a push
	 */
	public int getResponseTo() {
		return m_responseTo;
	}

	/**
	 * @return false for one part of a message sent in parts
	 */
	public boolean isComplete() {
		return (m_flags & FLAG_PARTIAL) == 0;
	}

	/**
	 * @return true when the other side could not handle the request this message answers
	 */
	public boolean isError() {
		return (m_flags & FLAG_ERROR) != 0;
	}

	/**
	 * @return the session the message arrived on, null for a message made here
	 */
	public NetSession getSession() {
		return m_session;
	}

	/**
	 * @return the body decoded as the given type; decoded once and kept
	 */
	synchronized <T extends NetObject> T decoded(Class<T> type) {
		if (!type.isInstance(m_decoded)) {
			T object = NetObject.fromJson(m_body, type);
			if (object != null)
				object.received(this);
			m_decoded = object;
		}
		return type.cast(m_decoded);
	}

	/**
	 * @return the frame, length prefix included
	 */
	byte[] toFrame() {
		byte[] type = m_messageType.getBytes(StandardCharsets.UTF_8);
		ByteBuffer frame = ByteBuffer.allocate(4 + HEADER_SIZE + type.length + m_body.length);
		frame.putInt(HEADER_SIZE + type.length + m_body.length).put(VERSION).put((byte) m_flags);
		frame.putInt(m_correlationID).putInt(m_responseTo).putShort((short) type.length).put(type).put(m_body);
		return frame.array();
	}

	/**
	 * Reads one frame
	 * 
	 * @param session
	 *            the session it arrives on
	 * @throws IOException
	 *             when the stream ends or does not hold a valid frame
	 */
	static NetMessage read(DataInputStream in, NetSession session) throws IOException {
		int length = in.readInt();
		if (length < HEADER_SIZE || length > MAX_FRAME)
			throw new IOException("Invalid frame length " + length);
		byte[] frame = new byte[length];
		in.readFully(frame);
		ByteBuffer header = ByteBuffer.wrap(frame);
		byte version = header.get();
		if (version != VERSION)
			throw new IOException("Unsupported protocol version " + version);
		int flags = header.get();
		int correlationID = header.getInt();
		int responseTo = header.getInt();
		int typeLength = header.getShort() & 0xffff;
		if (typeLength > header.remaining())
			throw new IOException("Invalid frame header");
		String type = new String(frame, HEADER_SIZE, typeLength, StandardCharsets.UTF_8);
		byte[] body = Arrays.copyOfRange(frame, HEADER_SIZE + typeLength, length);
		return new NetMessage(type, correlationID, responseTo, flags, body, session);
	}

	@Override
	public String toString() {
		return m_messageType + " #" + m_correlationID + (m_responseTo != 0 ? " answering #" + m_responseTo : "")
				+ (isError() ? " (error)" : "");
	}
}
