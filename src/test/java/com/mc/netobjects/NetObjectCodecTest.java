/*
 * Finds every top-level class compiled next to AFSDirectoryInfo and fills a new instance of each
 * with non-default values through reflection. Each instance is turned into a NetMessage and
 * decoded through that class's static factory(NetMessage). The copy must be a different object
 * whose fields equal the original's, followed recursively through arrays and nested NetObjects.
 * filled() and sample() build the values; assertSameFields() and assertSameValue() compare them
 * and name a failing field by its path.
 */
package com.mc.netobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

/**
 * Every message class of the package goes through the codec unchanged, and factory() accepts only
 * its own type.
 */
public class NetObjectCodecTest {

	@Test
	public void everyMessageSurvivesEncodeAndDecode() throws Exception {
		// Finds the compiled package on disk through one known class, which works only when the
		// classes are loaded from a directory; new File rejects a jar URI.
		File dir = new File(AFSDirectoryInfo.class.getResource("AFSDirectoryInfo.class").toURI()).getParentFile();
		// Names containing $ are nested or anonymous classes and are left out.
		String[] names = dir.list((d, name) -> name.endsWith(".class") && !name.contains("$"));
		// Makes sure the listing found the package's classes rather than passing over an empty
		// list.
		assertTrue(names.length > 150);
		for (String name : names) {
			// Cutting 6 characters removes the .class suffix.
			Class<?> type = Class.forName("com.mc.netobjects." + name.substring(0, name.length() - 6));
			NetObject sent = (NetObject) filled(type);
			NetMessage message = sent.getMessage();
			assertEquals(type.getSimpleName(), message.getMessageType());

			Object received = factory(type).invoke(null, message);
			assertNotNull(type.getSimpleName(), received);
			assertNotSame(sent, received);
			assertSameFields(type.getSimpleName(), sent, received);

			// Any type other than the one encoded must reject the message; WatchMatch is the other
			// type, except when WatchMatch itself is being tested.
			Class<?> other = type == WatchMatch.class ? WatchSearch.class : WatchMatch.class;
			assertNull(type.getSimpleName(), factory(other).invoke(null, message));
			assertNull(factory(type).invoke(null, (NetMessage) null));
		}
	}

	private static Method factory(Class<?> type) throws NoSuchMethodException {
		return type.getMethod("factory", NetMessage.class);
	}

	/** A new instance with each field set to a value other than its default */
	private static Object filled(Class<?> type) throws Exception {
		// Every message class, and every nested NetObject type, needs a public constructor without
		// arguments.
		Object object = type.getConstructor().newInstance();
		for (Field field : type.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()))
				continue;
			field.setAccessible(true);
			// A field whose type sample() does not handle fails the test with an AssertionError
			// that names the field.
			field.set(object, sample(field.getType(), field.getName()));
		}
		return object;
	}

	/**
	 * Values differ from the defaults: 1L << 40 has all of its low 32 bits at zero, so a long cut
	 * to an int would come back as 0, and each string carries its field's name, so two String
	 * fields swapped in decoding would not compare equal.
	 */
	private static Object sample(Class<?> type, String name) throws Exception {
		if (type == int.class)
			return 42;
		if (type == long.class)
			return 1L << 40;
		if (type == boolean.class)
			return true;
		if (type == String.class)
			return "value of " + name;
		if (type == byte[].class)
			return new byte[] { 1, 2, 3 };
		if (type == Date.class)
			return new Date(1234567890123L);
		if (type == Map.class)
			return Collections.singletonMap(name, "value of " + name);
		if (type.isArray()) {
			// One element, built by filled(), is enough to check that array elements are encoded.
			Object array = Array.newInstance(type.getComponentType(), 1);
			Array.set(array, 0, filled(type.getComponentType()));
			return array;
		}
		if (NetObject.class.isAssignableFrom(type))
			return filled(type);
		throw new AssertionError("no sample for " + type + " " + name);
	}

	private static void assertSameFields(String path, Object expected, Object actual) throws Exception {
		// Only fields declared on the object's own class are compared, not inherited ones.
		for (Field field : expected.getClass().getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()))
				continue;
			field.setAccessible(true);
			assertSameValue(path + "." + field.getName(), field.get(expected), field.get(actual));
		}
	}

	private static void assertSameValue(String path, Object expected, Object actual) throws Exception {
		assertNotNull(path, actual);
		if (expected instanceof byte[]) {
			// byte[] is compared as a whole; other arrays are compared element by element, so a
			// mismatch names its index.
			assertTrue(path, Arrays.equals((byte[]) expected, (byte[]) actual));
		} else if (expected.getClass().isArray()) {
			assertEquals(path, Array.getLength(expected), Array.getLength(actual));
			for (int i = 0; i < Array.getLength(expected); i++)
				assertSameValue(path + "[" + i + "]", Array.get(expected, i), Array.get(actual, i));
		} else if (expected instanceof NetObject) {
			// A nested object must decode to the same class before its fields are compared.
			assertEquals(path, expected.getClass(), actual.getClass());
			assertSameFields(path, expected, actual);
		} else {
			assertEquals(path, expected, actual);
		}
	}
}
