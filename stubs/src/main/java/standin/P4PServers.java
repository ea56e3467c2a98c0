// Stand-in for the P4P servers (discovery DB, portal, experiment server): answers computed from
// the data files in stubs/data and each request, served on 127.0.0.1.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.welvivo.cs.p4p.p2p.azureus.client.util.AddrUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import se.kth.nada.router.Entry;
import se.kth.nada.router.RoutingTable;

/**
 * java -cp 'target/classes:target/lib/*' standin.P4PServers [--data DIR] [--ports D,P,E]
 */
public class P4PServers {
	private final File dataDir_;
	private final int[] ports_;
	private final List<HttpServer> servers_ = new ArrayList<HttpServer>();

	public P4PServers(File dataDir, int discoveryPort, int portalPort, int experimentPort) {
		dataDir_ = dataDir;
		ports_ = new int[] { discoveryPort, portalPort, experimentPort };
	}

	public static void main(String[] args) throws IOException {
		File dataDir = new File("stubs/data");
		int[] ports = { 6670, 6671, 6675 };
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--data"))
				dataDir = new File(args[i + 1]);
			else if (args[i].equals("--ports"))
				ports = Arrays.stream(args[i + 1].split(",")).mapToInt(Integer::parseInt).toArray();
		}
		new P4PServers(dataDir, ports[0], ports[1], ports[2]).start();
		System.out.println("P4P servers on 127.0.0.1 ports " + ports[0] + "," + ports[1] + "," + ports[2] + ", data " + dataDir);
	}

	public synchronized void start() throws IOException {
		for (int port : ports_) {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			server.createContext("/", this::handle);
			server.start();
			servers_.add(server);
		}
	}

	public synchronized void stop() {
		for (HttpServer server : servers_)
			server.stop(0);
		servers_.clear();
	}

	private void handle(HttpExchange ex) throws IOException {
		int port = ex.getLocalAddress().getPort();
		String path = ex.getRequestURI().getPath();
		String caller = ex.getRemoteAddress().getAddress().getHostAddress();
		int code = 200;
		String body;
		try {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (port == ports_[0] && path.equals("/portal"))
				body = portal(caller);
			else if (port == ports_[1] && path.equals("/pid"))
				body = pid(q.containsKey("ips") ? q.get("ips").split(",") : new String[] { caller });
			else if (port == ports_[1] && path.equals("/pidmap"))
				body = pidmap();
			else if (port == ports_[1] && path.equals("/pdistance"))
				body = pdistance(q);
			else if (port == ports_[2] && path.equals("/experiment"))
				body = new String(Files.readAllBytes(new File(dataDir_, "experiment.properties").toPath()), StandardCharsets.UTF_8);
			else
				body = null;
			if (body == null) {
				code = 404;
				body = "not found\n";
			}
		} catch (Exception e) {
			code = 500;
			body = e + "\n";
		}
		System.out.println(port + " " + caller + " " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> result = new HashMap<String, String>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int sep = kv.indexOf('=');
				if (sep > 0)
					result.put(URLDecoder.decode(kv.substring(0, sep), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(sep + 1), StandardCharsets.UTF_8));
			}
		return result;
	}

	/**
	 * @return the records of a data file: lines without '#' comments, split by spaces.
	 */
	private List<String[]> records(String file) throws IOException {
		List<String[]> result = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(dataDir_, file).toPath(), StandardCharsets.UTF_8)) {
			int hash = line.indexOf('#');
			line = (hash >= 0 ? line.substring(0, hash) : line).trim();
			if (line.length() > 0)
				result.add(line.split("\\s+"));
		}
		return result;
	}

	/**
	 * @return a routing table of the records: with prefixFirst, each is "<prefix> <data...>"
	 *         (portals.txt); else "<data> <prefix> ..." (pids.txt).
	 */
	private static RoutingTable table(List<String[]> records, boolean prefixFirst) throws IOException {
		List<Entry> entries = new ArrayList<Entry>();
		for (String[] r : records) {
			for (int i = prefixFirst ? 0 : 1; i < (prefixFirst ? 1 : r.length); i++) {
				String[] p = r[i].split("/");
				entries.add(new Entry(AddrUtils.addressToInt(InetAddress.getByName(p[0])), Integer.parseInt(p[1]), prefixFirst ? String.join(" ", Arrays.copyOfRange(r, 1, r.length)) : r[0]));
			}
		}
		return new RoutingTable(entries);
	}

	private String portal(String caller) throws IOException {
		String portal = table(records("portals.txt"), true).find(caller);
		return portal != null ? portal + "\n" : null;
	}

	private String pid(String[] ips) throws IOException {
		RoutingTable pids = table(records("pids.txt"), false);
		StringBuilder sb = new StringBuilder();
		for (String ip : ips) {
			String pid = pids.find(ip);
			sb.append(ip).append(' ').append(pid != null ? pid : "-").append('\n');
		}
		return sb.toString();
	}

	private String pidmap() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String[] r : records("pids.txt"))
			sb.append(String.join(" ", r)).append('\n');
		return sb.toString();
	}

	private String pdistance(Map<String, String> q) throws IOException {
		String pid = q.get("src");
		boolean forward = !"false".equals(q.get("forward"));
		List<String> dsts = q.containsKey("dsts") ? Arrays.asList(q.get("dsts").split(",")) : null;
		StringBuilder sb = new StringBuilder();
		for (String[] r : records("pdistances.txt")) {
			String self = forward ? r[0] : r[1];
			String other = forward ? r[1] : r[0];
			if (self.equals(pid) && (dsts == null || dsts.contains(other)))
				sb.append(String.join(" ", r)).append('\n');
		}
		return sb.toString();
	}
}
