// Stand-in for the platform's bkg web service that HiHsmClient posts to: java stubs.BkgServer PORT, on
// 127.0.0.1. Each path runs the project's own component as stubs.AtlRunner does and replies with a
// flat JSON object of MSG_CD ("000000", or the failure) and the fields the component wrote.
// Settings: system property bkg.zpk, the ZPK it passes (default 262); bkg.channel, the channel that
// hsmPin passes (default SMS).
package stubs;

import com.brinofen.em.atc.HiEMClient;
import com.brinofen.em.atc.HiEMClient4C;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public final class BkgServer {
	interface Job {
		int run(Map<String, String> form, HiATLParam args, HiMessageContext ctx) throws HiException;
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("bkg listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	/** Serves on the port (0: a free one) until stopped. */
	public static HttpServer start(int port) throws IOException {
		String zpk = System.getProperty("bkg.zpk", "262");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		serve(server, "hsmPin", (form, args, ctx) -> {
			args.put("pinType", form.get("PIN_TYP"));
			args.put("pinBlockByZPK", form.get("PIN_BLOCK"));
			args.put("accNo", form.get("ACCNO"));
			args.put("zpk", System.getProperty("bkg.channel", "SMS"));
			args.put("DSTFLD", "PSWD_SAVED");
			args.put("ECP_DSTFLD", "PSWD_CREATE");
			return new HiEMClient4C().HsmPin(args, ctx);
		});
		// the field is one encrypted password: it goes to DecCharPin as the part between @pin1# marks
		serve(server, "decCharPin", (form, args, ctx) -> {
			args.put("PassWord", "@pin1#" + form.get("LOG_PSWD_ECAP") + "@pin1#");
			args.put("ZPK", zpk);
			args.put("DstFld", "SMS_INF");
			return new HiEMClient().DecCharPin(args, ctx);
		});
		serve(server, "hsmTranslateCharPin", (form, args, ctx) -> {
			args.put("Zpk1ByPk", form.get("LOG_PSWD"));
			args.put("zpk2", zpk);
			args.put("DstFld", "LOG_PSWD_ECAP");
			return new HiEMClient().HsmTranslateCharPin(args, ctx);
		});
		server.start();
		return server;
	}

	private static void serve(HttpServer server, String path, Job job) {
		server.createContext("/bkg/" + path, ex -> {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : new String(ex.getRequestBody().readAllBytes(), "GBK").split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					form.put(URLDecoder.decode(pair.substring(0, eq), "GBK"), URLDecoder.decode(pair.substring(eq + 1), "GBK"));
			}
			HiATLParam args = new HiATLParam();
			HiMessageContext ctx = AtlRunner.context(args);
			String code;
			try {
				int ret = job.run(form, args, ctx);
				code = ret == 0 ? "000000" : String.valueOf(ret);
			} catch (HiException e) {
				code = e.getCode() == null ? e.getMessage() : e.getCode();
			}
			StringBuilder json = new StringBuilder("{\"MSG_CD\":\"").append(code).append('"');
			for (Map.Entry<String, String> f : ctx.getCurrentMsg().getETFBody().fields().entrySet())
				json.append(",\"").append(f.getKey()).append("\":\"").append(f.getValue()).append('"');
			byte[] body = json.append('}').toString().getBytes("GBK");
			ex.getResponseHeaders().set("Content-Type", "application/json;charset=GBK");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
	}
}
