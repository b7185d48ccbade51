package com.mc.api.common.io;

import java.util.Arrays;

/**
 * A buffer that stores appended characters and overwrites the oldest data when capacity is exceeded. Unlike
 * {@link StringBuffer} and {@link StringBuilder}, {@link CircularStringBuffer} never grows its internal memory beyond
 * the maximum capacity defined in a constructor.
 */
public class CircularStringBuffer {

	private volatile char[] buf;
	private volatile int start;
	private volatile int end;
	private volatile int max;
	private volatile boolean full;

	public CircularStringBuffer(int capacity) {
		this(capacity, capacity);
	}

	public CircularStringBuffer(int initialCapacity, int maxCapacity) {
		buf = new char[initialCapacity];
		max = maxCapacity;
	}

	public void append(CharSequence s) {
		append(s.toString());
	}

	public void append(String s) {
		append(s.toCharArray());
	}

	public void append(char... chars) {
		append(chars, 0, chars.length);
	}

	public synchronized void append(char[] chars, int pos, int len) {
		// A zero or negative length changes nothing, which also keeps a zero-capacity buffer from
		// being touched.
		if (len <= 0) {
			return;
		}

		// Grows first, up to max. If the text is still longer than the capacity, only its newest
		// characters are kept.
		ensureCapacity(size() + len);
		int capacity = buf.length;
		int size = size();

		// check invalid parameters, only overwrite what's buffered
		if (pos > chars.length) {
			pos = chars.length;
		}

		if (pos + len > chars.length) {
			len = chars.length - pos;
		}

		// E.g. capacity 4 and "abcdef": pos becomes 2 and len 4, so "cdef" is stored.
		if (len > capacity) {
			pos += (len - capacity);
			len = capacity;
		}

		// buffer chars, if end of array was reached start inserting
		// from the start (wraps buffer), if len > remaining buffer,
		// capture a second "gulp" from the beginning of the buffer
		int part = capacity - end;
		System.arraycopy(chars, pos, buf, end, len > part ? part : len);
		System.arraycopy(chars, Math.min(pos + part, chars.length), buf, 0, len > part ? len - part : 0);
		// Start skips the characters that were overwritten. E.g. size 3, capacity 4, len 3 moves
		// start by 2.
		start += Math.max(0, size + len - capacity);
		end += len;
		// Needed because a full buffer and an empty one both have start == end.
		full = size + len >= capacity;

		// adjust pointers in case end wrapped the buffer
		if (start >= capacity) {
			start -= capacity;
		}

		if (end > capacity) {
			end -= capacity;
		}
	}

	@Override
	public synchronized String toString() {
		int capacity = buf.length;
		int size = size();
		int part = capacity - start;
		String first = new String(buf, start, size > part ? part : size);
		String second = new String(buf, 0, size > part ? size - part : 0);

		return first + second;
	}

	public synchronized int size() {
		int capacity = buf.length;
		int size = end - start;
		return full ? capacity : size >= 0 ? size : size + capacity;
	}

	public synchronized void setSize(int size) {
		setCapacity(size, true);
	}

	private synchronized void ensureCapacity(int capacity) {
		int curCapacity = buf.length;

		if (capacity > curCapacity) {
			setCapacity(capacity, false);
		}
	}

	private synchronized void setCapacity(int capacity, boolean fill) {
		int curCapacity = buf.length;

		// Growth at least doubles, e.g. 100 asked for 150 becomes 200, then is capped at max.
		if (capacity > curCapacity && capacity < 2 * curCapacity) {
			capacity = 2 * curCapacity;
		}

		if (capacity > max) {
			capacity = max;
		}

		int oldSize = Math.min(size(), capacity);

		if (capacity != curCapacity) {
			char[] oldBuf = buf;
			int oldStart = start;
			buf = new char[capacity];

			start = end = 0;
			full = false;
			int part = curCapacity - oldStart;
			// Re-appends the retained characters oldest first into the new array, so start is 0
			// afterwards.
			append(oldBuf, oldStart, oldSize > part ? part : oldSize);
			append(oldBuf, 0, oldSize > part ? oldSize - part : 0);
		}

		if (capacity > oldSize && fill) {
			// Pads with '\0' characters up to the requested size. setSize(0) instead allocates an
			// empty array, which clears the contents.
			append(Arrays.copyOf(new char[0], capacity - oldSize));
		}
	}

}
