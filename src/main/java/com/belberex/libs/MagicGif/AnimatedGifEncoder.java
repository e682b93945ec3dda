package com.belberex.libs.MagicGif;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Writes an animated GIF89a: start, then one addFrame per frame, then finish. The logical screen
 * takes the first frame's size. Each frame gets its own colour table of up to 256 colours, the
 * most frequent of the frame, and LZW-coded pixels. Alpha is dropped.
 */
public class AnimatedGifEncoder {

	private OutputStream out;
	private int repeat = -1;
	// Frame delay in hundredths of a second.
	private int delay = 0;
	private boolean firstFrame = true;

	public void start(OutputStream os) throws IOException {
		out = os;
		firstFrame = true;
		writeString("GIF89a");
	}

	/**
	 * How often the animation plays again: 0 loops forever, a negative value writes no loop
	 * extension, so it plays once.
	 */
	public void setRepeat(int iter) {
		repeat = iter;
	}

	/** Delay after each frame, in milliseconds; GIF keeps hundredths, so 125 becomes 13. */
	public void setDelay(int ms) {
		delay = Math.round(ms / 10.0f);
	}

	public void addFrame(Bitmap frame) throws IOException {
		int width = frame.getWidth();
		int height = frame.getHeight();
		int[] argb = new int[width * height];
		frame.getPixels(argb, 0, width, 0, 0, width, height);

		if (firstFrame) {
			// Logical screen descriptor without a global colour table.
			writeShort(width);
			writeShort(height);
			out.write(0);
			out.write(0);
			out.write(0);
			if (repeat >= 0) {
				// Application extension that sets the loop count.
				out.write(0x21);
				out.write(0xFF);
				out.write(11);
				writeString("NETSCAPE2.0");
				out.write(3);
				out.write(1);
				writeShort(repeat);
				out.write(0);
			}
			firstFrame = false;
		}

		int[] palette = new int[256];
		byte[] indices = new byte[argb.length];
		int colours = quantize(argb, palette, indices);
		int bits = 1;
		while ((1 << bits) < colours) {
			bits++;
		}

		// Graphic control extension: no disposal, no transparency, the delay.
		out.write(0x21);
		out.write(0xF9);
		out.write(4);
		out.write(0);
		writeShort(delay);
		out.write(0);
		out.write(0);

		// Image descriptor with a local colour table of 2^bits entries.
		out.write(0x2C);
		writeShort(0);
		writeShort(0);
		writeShort(width);
		writeShort(height);
		out.write(0x80 | (bits - 1));
		for (int i = 0; i < (1 << bits); i++) {
			out.write((palette[i] >> 16) & 0xFF);
			out.write((palette[i] >> 8) & 0xFF);
			out.write(palette[i] & 0xFF);
		}

		writeLzw(indices, Math.max(2, bits));
	}

	public void finish() throws IOException {
		out.write(0x3B);
		out.flush();
	}

	/**
	 * Groups the pixels by their top five bits per channel, keeps the 256 most frequent groups as
	 * the palette (each the mean of its pixels), maps every other group to the nearest palette
	 * colour, and returns the number of palette colours.
	 */
	private static int quantize(int[] argb, int[] palette, byte[] indices) {
		final int[] count = new int[32768];
		long[] sums = new long[32768 * 3];
		for (int c : argb) {
			int key = key(c);
			count[key]++;
			sums[key * 3] += (c >> 16) & 0xFF;
			sums[key * 3 + 1] += (c >> 8) & 0xFF;
			sums[key * 3 + 2] += c & 0xFF;
		}
		List<Integer> used = new ArrayList<>();
		int[] mean = new int[32768];
		for (int key = 0; key < 32768; key++) {
			if (count[key] > 0) {
				used.add(key);
				mean[key] = (int) (sums[key * 3] / count[key]) << 16 | (int) (sums[key * 3 + 1] / count[key]) << 8 | (int) (sums[key * 3 + 2] / count[key]);
			}
		}
		Collections.sort(used, new Comparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				return count[rhs] - count[lhs];
			}
		});
		int colours = Math.min(256, used.size());
		int[] lookup = new int[32768];
		for (int i = 0; i < used.size(); i++) {
			int key = used.get(i);
			if (i < colours) {
				palette[i] = mean[key];
				lookup[key] = i;
			} else {
				lookup[key] = nearest(mean[key], palette, colours);
			}
		}
		for (int i = 0; i < argb.length; i++) {
			indices[i] = (byte) lookup[key(argb[i])];
		}
		return colours;
	}

	private static int key(int c) {
		return ((c >> 19) & 0x1F) << 10 | ((c >> 11) & 0x1F) << 5 | ((c >> 3) & 0x1F);
	}

	private static int nearest(int colour, int[] palette, int colours) {
		int best = 0;
		int bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < colours; i++) {
			int dr = ((colour >> 16) & 0xFF) - ((palette[i] >> 16) & 0xFF);
			int dg = ((colour >> 8) & 0xFF) - ((palette[i] >> 8) & 0xFF);
			int db = (colour & 0xFF) - (palette[i] & 0xFF);
			int distance = dr * dr + dg * dg + db * db;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = i;
			}
		}
		return best;
	}

	/**
	 * Writes the image data: the minimum code size, then variable-length LZW codes packed from the
	 * low bit up, in sub-blocks of at most 255 bytes. Codes grow to 12 bits; a full table is
	 * started again after a clear code.
	 */
	private void writeLzw(byte[] pixels, int minCodeSize) throws IOException {
		out.write(minCodeSize);
		int clearCode = 1 << minCodeSize;
		int endCode = clearCode + 1;
		CodeWriter codes = new CodeWriter(minCodeSize + 1);
		HashMap<Integer, Integer> table = new HashMap<>();
		int next = endCode + 1;

		codes.write(clearCode, next);
		int prefix = pixels[0] & 0xFF;
		for (int i = 1; i < pixels.length; i++) {
			int pixel = pixels[i] & 0xFF;
			int key = prefix << 8 | pixel;
			Integer code = table.get(key);
			if (code != null) {
				prefix = code;
				continue;
			}
			codes.write(prefix, next);
			if (next < 4096) {
				table.put(key, next++);
			} else {
				codes.write(clearCode, next);
				codes.codeSize = minCodeSize + 1;
				table.clear();
				next = endCode + 1;
			}
			prefix = pixel;
		}
		codes.write(prefix, next);
		codes.write(endCode, next);
		codes.flush();
	}

	private class CodeWriter {
		int codeSize;
		private int bits;
		private int bitCount;
		private final ByteArrayOutputStream block = new ByteArrayOutputStream();

		CodeWriter(int codeSize) {
			this.codeSize = codeSize;
		}

		/**
		 * Writes one code; next is the table's next free code, which a reader has reached once
		 * it has read this code, so the size grows when next no longer fits.
		 */
		void write(int code, int next) throws IOException {
			bits |= code << bitCount;
			bitCount += codeSize;
			while (bitCount >= 8) {
				writeByte(bits & 0xFF);
				bits >>>= 8;
				bitCount -= 8;
			}
			if (next >= (1 << codeSize) && codeSize < 12) {
				codeSize++;
			}
		}

		private void writeByte(int b) throws IOException {
			block.write(b);
			if (block.size() == 255) {
				out.write(255);
				block.writeTo(out);
				block.reset();
			}
		}

		void flush() throws IOException {
			if (bitCount > 0) {
				writeByte(bits & 0xFF);
			}
			if (block.size() > 0) {
				out.write(block.size());
				block.writeTo(out);
			}
			out.write(0);
		}
	}

	private void writeShort(int value) throws IOException {
		out.write(value & 0xFF);
		out.write((value >> 8) & 0xFF);
	}

	private void writeString(String s) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			out.write((byte) s.charAt(i));
		}
	}
}
