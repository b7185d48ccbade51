package com.mc.net;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.mc.common.Config;
import com.mc.common.Log;
import com.mc.net.callback.INetStatusEvent;

import java.io.IOException;
import java.util.Arrays;

/**
 * The base of every message class: a message is the object's fields, encoded as JSON (the field
 * names are the JSON names; byte[] as base64, Date as epoch milliseconds; unknown names are
 * ignored), sent as a NetMessage whose type is the class's simple name.
 * 
 * A message class has a static factory(NetMessage) that returns decode(message, ItsClass.class).
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
		isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public abstract class NetObject {

	/** The setting that overrides NetSession.DEFAULT_SYNC_TIMEOUT_SEC */
	public static final String SYNC_TIMEOUT_KEY = "net.syncTimeout";

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

	/** The message last encoded, sent or decoded */
	@JsonIgnore
	private transient volatile NetMessage m_message;

	protected NetObject() {
	}

	/**
	 * @param session
	 *            the session the object is meant for; each send names its session, so it is not kept
	 */
	protected NetObject(NetSession session) {
	}

	/**
	 * For the factory of a message class
	 * 
	 * @return the message's object, or null when the message is null or of another type; decoded
	 *         once per message, so listeners share it and must not change it
	 */
	protected static <T extends NetObject> T decode(NetMessage message, Class<T> type) {
		if (message == null || !type.getSimpleName().equals(message.getMessageType()))
			return null;
		return message.decoded(type);
	}

	/**
	 * @return a copy of the array with the item added at the end
	 */
	protected static <T> T[] append(T[] array, T item) {
		T[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = item;
		return result;
	}

	/**
	 * @return the message last sent (or decoded); if there is none, the object encoded now
	 */
	public final NetMessage getMessage() {
		NetMessage message = m_message;
		if (message == null)
			m_message = message = encode(0, 0, 0);
		return message;
	}

	/**
	 * Forgets the message last sent, so that its bytes can be freed
	 */
	public final void flushNetMessage() {
		m_message = null;
	}

	/**
	 * Sends the object without waiting for an answer
	 */
	public final void send(NetSession target) {
		target.sendMessage(encode(target.nextCorrelationID(), 0, 0));
	}

	/**
	 * Sends the object and waits for the answer, at most net.syncTimeout seconds (60 by default)
	 * 
	 * @return the answer, null on time-out
	 */
	public final NetMessage sendSync(NetSession target) {
		return sendSync(target, Config.get(SYNC_TIMEOUT_KEY, NetSession.DEFAULT_SYNC_TIMEOUT_SEC));
	}

	/**
	 * @return the answer, null on time-out
	 */
	public final NetMessage sendSync(NetSession target, int timeoutSec) {
		return sendSync(target, timeoutSec, null, null);
	}

	/**
	 * @param status
	 *            follows the wait (may be null)
	 * @return the answer, null on time-out or when the status callback gives up
	 */
	public final NetMessage sendSync(NetSession target, int timeoutSec, String statusText, INetStatusEvent status) {
		return target.sendMessageSync(encode(target.nextCorrelationID(), 0, 0), timeoutSec, statusText, status);
	}

	/**
	 * Sends the object as the answer to a request, on the session the request came from
	 */
	public final void reply(NetMessage request) {
		answer(request, 0);
	}

	/**
	 * Sends the object as the answer to a request that could not be handled
	 */
	public final void replyError(NetMessage request) {
		answer(request, NetMessage.FLAG_ERROR);
	}

	private void answer(NetMessage request, int flags) {
		NetSession session = request.getSession();
		session.sendMessage(encode(session.nextCorrelationID(), request.getCorrelationID(), flags));
	}

	private NetMessage encode(int correlationID, int responseTo, int flags) {
		byte[] body;
		try {
			body = MAPPER.writeValueAsBytes(this);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Cannot encode " + getClass().getSimpleName(), e);
		}
		NetMessage message = new NetMessage(getClass().getSimpleName(), correlationID, responseTo, flags, body, null);
		m_message = message;
		return message;
	}

	void received(NetMessage message) {
		m_message = message;
	}

	/**
	 * @return the decoded object, null if the body does not decode as the type
	 */
	static <T> T fromJson(byte[] body, Class<T> type) {
		try {
			return MAPPER.readValue(body, type);
		} catch (IOException e) {
			Log.error("Cannot decode " + type.getSimpleName(), e);
			return null;
		}
	}

	@Override
	public String toString() {
		try {
			return getClass().getSimpleName() + MAPPER.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			return getClass().getSimpleName();
		}
	}
}
