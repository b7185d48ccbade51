/*
 * Builds an AVI file in one pass. It first gathers the JPEG frames in range and sums their padded
 * sizes, so every chunk length is known before writing. Then it writes the hdrl header list, the
 * movi list with one 00dc chunk per frame, and an idx1 index of those chunks.
 */
package com.mc.common.video;

import com.mc.common.util.concurrency.ProgressListener;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes a movie of the frames a specification names as an AVI file of Motion-JPEG video (one JPEG
 * image per frame, every frame a key frame), without sound.
 */
public class MovieGenerator {

	private static final int AVIF_HASINDEX = 0x10;
	private static final int AVIIF_KEYFRAME = 0x10;
	/**
	 * Byte size of the hdrl content: its type code, the 56-byte avih chunk with its 8-byte header,
	 * and the strl list holding strh (56) and strf (40).
	 */
	private static final int HDRL_SIZE = 4 + (8 + 56) + (8 + 4 + (8 + 56) + (8 + 40));

	/**
	 * Writes the movie
	 * 
	 * @param specification frames, file and frame rate
	 * @param progressListener told the share of frames written; may be null
	 * @throws IOException if there are no frames, audio is asked for, or the file can't be written
	 */
	public void generateMovie(MovieSpecification specification, ProgressListener progressListener) throws IOException {
		if (specification.getIncludeAudio())
			throw new IOException("Movies with sound can't be written");
		DownloadFrameProvider provider = specification.getFrameProvider();
		List<Integer> indexes = provider.getFrameIndexes(specification.getStartFrameIndex(), specification.getEndFrameIndex());
		if (indexes.isEmpty())
			throw new IOException("No frames from " + specification.getStartFrameIndex() + " to " + specification.getEndFrameIndex());
		byte[][] frames = new byte[indexes.size()][];
		// Starts at 4 for the movi type code. Each frame adds an 8-byte chunk header and its data
		// padded to even length, e.g. a 1001-byte JPEG adds 8 + 1002 = 1010.
		int moviSize = 4;
		int largest = 0;
		for (int i = 0; i < frames.length; i++) {
			frames[i] = provider.getFrameJpeg(indexes.get(i));
			moviSize += 8 + padded(frames[i].length);
			largest = Math.max(largest, frames[i].length);
		}
		int width = provider.getWidth();
		int height = provider.getHeight();
		int rate = specification.getFrameRate();

		try (OutputStream file = new BufferedOutputStream(new FileOutputStream(specification.getFile()))) {
			AviWriter out = new AviWriter(file);
			// The RIFF size covers the AVI type code plus the hdrl, movi and idx1 chunks, each
			// with its 8-byte header; idx1 takes 16 bytes per frame.
			out.fourcc("RIFF").int32(4 + (8 + HDRL_SIZE) + (8 + moviSize) + (8 + 16 * frames.length)).fourcc("AVI ");

			out.fourcc("LIST").int32(HDRL_SIZE).fourcc("hdrl");
			// Microseconds per frame, e.g. 1000000 / 25 = 40000 at 25 fps; the largest frame sets
			// both the bytes-per-second figure and the buffer size.
			out.fourcc("avih").int32(56).int32(1000000 / rate).int32(largest * rate).int32(0).int32(AVIF_HASINDEX)
					.int32(frames.length).int32(0).int32(1).int32(largest).int32(width).int32(height)
					.int32(0).int32(0).int32(0).int32(0);
			out.fourcc("LIST").int32(4 + (8 + 56) + (8 + 40)).fourcc("strl");
			out.fourcc("strh").int32(56).fourcc("vids").fourcc("MJPG").int32(0).int16(0).int16(0).int32(0)
					.int32(1).int32(rate).int32(0).int32(frames.length).int32(largest).int32(-1).int32(0)
					.int16(0).int16(0).int16(width).int16(height);
			out.fourcc("strf").int32(40).int32(40).int32(width).int32(height).int16(1).int16(24).fourcc("MJPG")
					.int32(width * height * 3).int32(0).int32(0).int32(0).int32(0);

			out.fourcc("LIST").int32(moviSize).fourcc("movi");
			for (int i = 0; i < frames.length; i++) {
				out.fourcc("00dc").int32(frames[i].length);
				file.write(frames[i]);
				// An odd-length frame gets one zero pad byte, matching padded(), so the next chunk
				// starts at an even offset as the movi size assumed.
				if (frames[i].length % 2 != 0)
					file.write(0);
				if (progressListener != null)
					progressListener.notifyProgress((i + 1) * 100 / frames.length);
			}

			out.fourcc("idx1").int32(16 * frames.length);
			// Index offsets count from the movi type code, so the first chunk sits at 4.
			int offset = 4;
			for (byte[] frame : frames) {
				out.fourcc("00dc").int32(AVIIF_KEYFRAME).int32(offset).int32(frame.length);
				offset += 8 + padded(frame.length);
			}
		}
		if (progressListener != null)
			progressListener.notifyCompleted();
	}

	private static int padded(int length) {
		return length + (length % 2);
	}

	/** Writes the little-endian fields of the AVI headers */
	private static final class AviWriter {
		private final OutputStream out;

		AviWriter(OutputStream out) {
			this.out = out;
		}

		AviWriter fourcc(String code) throws IOException {
			out.write(code.getBytes(StandardCharsets.US_ASCII));
			return this;
		}

		/**
		 * OutputStream.write keeps only the low 8 bits, so the four writes give the value least
		 * significant byte first.
		 */
		AviWriter int32(int value) throws IOException {
			out.write(value);
			out.write(value >>> 8);
			out.write(value >>> 16);
			out.write(value >>> 24);
			return this;
		}

		AviWriter int16(int value) throws IOException {
			out.write(value);
			out.write(value >>> 8);
			return this;
		}
	}
}
