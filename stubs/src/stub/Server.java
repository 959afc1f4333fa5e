package stub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Part of the stand-in image of stubs/: what the users and feeds servers share. A server serves
 * http://<address>:8080/rest on the address that the stand-in docker gives its container, and
 * announces "<domain>:<service>", a tab and that URI every second on the multicast group of
 * messages.props; it learns the other servers from their announcements.
 */
abstract class Server {
	static final int PORT = 8080;
	static final Gson json = new Gson();
	static final HttpClient http = HttpClient.newHttpClient();

	static class User {
		String name, pwd, displayName, domain;
	}

	static class Message {
		long id;
		String user, domain;
		long creationTime;
		String text;
	}

	/**
	 * An answer: its status code and JSON body, or plain text.
	 */
	record Reply(int status, String body, boolean text) {
		static Reply of(int status) {
			return new Reply(status, null, false);
		}

		static Reply json(Object value) {
			return new Reply(200, json.toJson(value), false);
		}
	}

	final String domain, service, address;
	final URI uri;
	final Map<String, URI> peers = new ConcurrentHashMap<>();

	Server(String domain, String service) {
		this.domain = domain;
		this.service = service;
		this.address = System.getenv().getOrDefault("CONTAINER_IP", "127.0.0.1");
		this.uri = URI.create("http://" + address + ":" + PORT + "/rest");
		peers.put(domain + ":" + service, uri);
	}

	/**
	 * Answers a request to /rest/<segments...>.
	 */
	abstract Reply handle(String method, List<String> path, Map<String, String> query, String body) throws Exception;

	void start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(address, PORT), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/rest", this::serve);
		server.start();
		startDiscovery();
		System.out.println(service + " server of " + domain + " at " + uri);
	}

	void serve(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			List<String> path = new ArrayList<>(Arrays.asList(ex.getRequestURI().getPath().split("/")));
			path.removeIf(String::isEmpty);
			path.remove(0);
			Map<String, String> query = new HashMap<>();
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null)
				for (String kv : raw.split("&")) {
					String[] p = kv.split("=", 2);
					query.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
				}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			reply = handle(ex.getRequestMethod(), path, query, body);
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.of(500);
		}
		if (reply.body() == null)
			ex.sendResponseHeaders(reply.status(), -1);
		else {
			byte[] data = reply.body().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", reply.text() ? "text/plain" : "application/json");
			ex.sendResponseHeaders(reply.status(), data.length);
			ex.getResponseBody().write(data);
		}
		ex.close();
	}

	void startDiscovery() throws IOException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream("messages.props")) {
			props.load(in);
		}
		InetSocketAddress group = new InetSocketAddress(props.getProperty("DISCOVERY_MULTICAST_IP"),
				Integer.parseInt(props.getProperty("DISCOVERY_MULTICAST_PORT")));
		NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
		MulticastSocket ms = new MulticastSocket(group.getPort());
		ms.joinGroup(group, lo);
		ms.setNetworkInterface(lo);
		byte[] announcement = (domain + ":" + service + "\t" + uri).getBytes(StandardCharsets.UTF_8);
		daemon(() -> {
			while (true) {
				ms.send(new DatagramPacket(announcement, announcement.length, group));
				Thread.sleep(1000);
			}
		});
		daemon(() -> {
			DatagramPacket pkt = new DatagramPacket(new byte[1024], 1024);
			while (true) {
				pkt.setLength(1024);
				ms.receive(pkt);
				String[] msg = new String(pkt.getData(), 0, pkt.getLength(), StandardCharsets.UTF_8).split("\t");
				if (msg.length == 2)
					peers.put(msg[0], URI.create(msg[1]));
			}
		});
	}

	interface Loop {
		void run() throws Exception;
	}

	static void daemon(Loop loop) {
		Thread th = new Thread(() -> {
			try {
				loop.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		th.setDaemon(true);
		th.start();
	}

	/**
	 * The URI of a domain's service, waiting a few seconds for its announcement; null if none.
	 */
	URI peer(String domain, String service) throws InterruptedException {
		for (int i = 0; i < 50 && !peers.containsKey(domain + ":" + service); i++)
			Thread.sleep(100);
		return peers.get(domain + ":" + service);
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * Calls another server: the path is appended to its URI. Null when the server is not known.
	 */
	static HttpResponse<String> call(URI base, String method, String path, Object body) throws Exception {
		if (base == null)
			return null;
		HttpRequest.BodyPublisher pub = body == null ? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofString(json.toJson(body));
		HttpRequest req = HttpRequest.newBuilder(URI.create(base + path)).method(method, pub)
				.header("Content-Type", "application/json").build();
		return http.send(req, HttpResponse.BodyHandlers.ofString());
	}

	static Reply relay(HttpResponse<String> r) {
		if (r == null)
			return Reply.of(503);
		return new Reply(r.statusCode(), r.body().isEmpty() ? null : r.body(), false);
	}
}
