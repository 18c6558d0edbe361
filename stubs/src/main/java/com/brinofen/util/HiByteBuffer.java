// Stand-in for the platform's HiByteBuffer: a growing byte buffer.
package com.brinofen.util;

import java.io.ByteArrayOutputStream;

public class HiByteBuffer {
	private final ByteArrayOutputStream bytes;

	public HiByteBuffer(int size) {
		bytes = new ByteArrayOutputStream(size);
	}

	public void append(byte[] b, int off, int len) {
		bytes.write(b, off, len);
	}

	public String toString() {
		return bytes.toString();
	}
}
