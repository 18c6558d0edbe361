// Stand-in for the SSOSVR soft-encryption service: java stubs.SsoServer PORT, on 127.0.0.1, the key
// named in EM_ZPK. Reads a HiMessage behind an 8-digit length (HiSocketUtil), does EN_DEC_FLG,
// TYP_FLG and PIN_BLOCK through stubs.SoftHsm, and replies RSP_CD "000000" with EM_RESULT, or
// another RSP_CD with RSP_MSG.
package stubs;

import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.protocol.tcp.HiSocketUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class SsoServer {
	public static void main(String[] args) throws Exception {
		ServerSocket server = start(Integer.parseInt(args[0]));
		System.out.println("SSOSVR listening on 127.0.0.1:" + server.getLocalPort());
		Thread.currentThread().join();
	}

	/** Serves on the port (0: a free one) until the socket is closed. */
	public static ServerSocket start(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					answer(s);
				} catch (IOException e) {
					if (!server.isClosed())
						System.err.println("SSOSVR: " + e);
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return server;
	}

	private static void answer(Socket s) throws IOException {
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		HiSocketUtil.read(s.getInputStream(), in, 8);
		HiMessage msg = new HiMessage(in.toString());
		HiETF body = msg.getETFBody();
		String result = SoftHsm.enDec(System.getenv("EM_ZPK"), body.getChildValue("EN_DEC_FLG"),
				body.getChildValue("TYP_FLG"), body.getChildValue("PIN_BLOCK"));
		HiETF reply = HiETFFactory.createETF();
		if (result == null) {
			reply.setChildValue("RSP_CD", String.format("%06d", SoftHsm.BAD_INPUT));
			reply.setChildValue("RSP_MSG", "PIN_BLOCK can't be done under EM_ZPK with EN_DEC_FLG");
		} else {
			reply.setChildValue("RSP_CD", "000000");
			reply.setChildValue("EM_RESULT", result);
		}
		msg.setBody(reply);
		HiSocketUtil.write(s.getOutputStream(), msg.toString().getBytes(), 8);
	}
}
