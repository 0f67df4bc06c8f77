/*
 * Stand-in for the TPNS push server that com.torsavio.partial.IOTCPushMessageService2 registers with: a small HTTP
 * server on this machine's loopback that keeps the clients (reg_client), the device mappings (reg_mapping /
 * unreg_mapping, with their interval) and the posted sync JSON, answers "success" / "login" / "updated" as the
 * service expects, and lists what it holds at ?cmd=list.
 * Run: java -cp target/classes:$(cat target/classpath.txt) standin.PushServer [port]
 * and point the app at it with -Dtpns.url=http://127.0.0.1:<port>/tpns/apns.php
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PushServer {
	public static final String PATH = "/tpns/apns.php";

	/** reg_client parameters by token */
	public final Map<String, Map<String, String>> clients = Collections.synchronizedMap(new LinkedHashMap<>());
	/** interval by "appid/udid/uid" */
	public final Map<String, String> mappings = Collections.synchronizedMap(new LinkedHashMap<>());
	/** posted sync JSON bodies */
	public final List<String> syncs = Collections.synchronizedList(new ArrayList<>());
	/** cmd of every request, in order */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	private final HttpServer server;

	public PushServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		byte[] out = answer(ex.getRequestMethod(), ex.getRequestURI().getRawQuery(), body).getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private synchronized String answer(String method, String query, String body) {
		Map<String, String> p = new HashMap<>();
		if (query != null)
			for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		String cmd = "POST".equals(method) ? "sync" : p.getOrDefault("cmd", "");
		requests.add(cmd);
		String appid = p.getOrDefault("appid", ""), udid = p.getOrDefault("udid", ""), uid = p.getOrDefault("uid", "");
		switch (cmd) {
			case "reg_client":
				String token = p.getOrDefault("token", "");
				if (token.isEmpty() || appid.isEmpty() || udid.isEmpty()) return "error: token, appid and udid required";
				return clients.put(token, p) == null ? "success" : "login";
			case "reg_mapping":
				if (appid.isEmpty() || udid.isEmpty() || uid.isEmpty()) return "error: appid, udid and uid required";
				return mappings.put(appid + "/" + udid + "/" + uid, p.getOrDefault("interval", "0")) == null ? "success" : "updated";
			case "unreg_mapping":
				return mappings.remove(appid + "/" + udid + "/" + uid) != null ? "success" : "error: no such mapping";
			case "sync":
				if (!body.contains("\"sync\"")) return "error: unknown request";
				syncs.add(body);
				return "success";
			case "list":
				return "clients " + clients + "\nmappings " + mappings + "\nsyncs " + syncs + "\n";
			default:
				return "error: unknown cmd";
		}
	}

	public static void main(String[] args) throws IOException {
		PushServer s = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 8888);
		System.out.println("TPNS stand-in at " + s.url() + " (list: " + s.url() + "?cmd=list)");
	}
}
