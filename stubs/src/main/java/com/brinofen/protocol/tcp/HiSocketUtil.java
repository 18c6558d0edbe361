// Stand-in for the platform's HiSocketUtil: a length prefix of the given number of ASCII digits,
// then the bytes.
package com.brinofen.protocol.tcp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HiSocketUtil {
	public static void write(OutputStream out, byte[] data, int lenDigits) throws IOException {
		out.write(String.format("%0" + lenDigits + "d", data.length).getBytes());
		out.write(data);
		out.flush();
	}

	public static void read(InputStream in, ByteArrayOutputStream out, int lenDigits) throws IOException {
		DataInputStream din = new DataInputStream(in);
		byte[] len = new byte[lenDigits];
		din.readFully(len);
		byte[] data = new byte[Integer.parseInt(new String(len).trim())];
		din.readFully(data);
		out.write(data);
	}
}
