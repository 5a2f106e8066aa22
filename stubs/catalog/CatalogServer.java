package catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the station catalog server, which can't be reached here. It listens on 127.0.0.1
 * port 80 (stubs/hosts points the catalog's host name there), reads its stations from a
 * tab-separated data file (id, title, name, cover_big, pic, mp3, mp3_2, mp3_3, weibo), answers
 * /station/?p=item&page=P&sum=S with that page's stations as JSON, and serves the picture and
 * audio files beside the data file as /station/NAME.
 * Alone: java -cp target/classes catalog.CatalogServer [stubs/catalog/stations.tsv]
 */
public class CatalogServer {
	static final String[] FIELDS = { "id", "title", "name", "cover_big", "pic", "mp3", "mp3_2", "mp3_3", "weibo" };

	private final File dir;
	private final List<String[]> stations = new ArrayList<String[]>();
	private final HttpServer server;

	public CatalogServer(File data) throws IOException {
		dir = data.getAbsoluteFile().getParentFile();
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
			if (!line.isEmpty()) {
				stations.add(line.split("\t", -1));
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/station/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/station/".length());
		byte[] body;
		String type;
		if (name.isEmpty()) {
			body = page(exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
			// Jsoup's get() takes only text and XML types
			type = "text/html; charset=utf-8";
		} else {
			File file = new File(dir, name);
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			body = Files.readAllBytes(file.toPath());
			type = name.endsWith(".png") ? "image/png" : "audio/mpeg";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private String page(String query) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		int sum = Integer.parseInt(params.get("sum"));
		int page = Integer.parseInt(params.get("page"));
		int total = (stations.size() + sum - 1) / sum;
		StringBuilder json = new StringBuilder("{\"total\":" + total + ",\"page\":" + page + ",\"response\":[");
		for (int i = (page - 1) * sum; i < Math.min(page * sum, stations.size()); i++) {
			String[] station = stations.get(i);
			json.append(i > (page - 1) * sum ? ",{" : "{").append("\"id\":").append(station[0]);
			for (int f = 1; f < FIELDS.length; f++) {
				json.append(",\"").append(FIELDS[f]).append("\":\"")
						.append(station[f].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			}
			json.append('}');
		}
		return json.append("]}").toString();
	}

	public static void main(String[] args) throws IOException {
		new CatalogServer(new File(args.length > 0 ? args[0] : "stubs/catalog/stations.tsv"));
		System.out.println("catalog stand-in listening on 127.0.0.1:80");
	}
}
