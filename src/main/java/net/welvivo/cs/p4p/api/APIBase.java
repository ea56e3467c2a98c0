package net.welvivo.cs.p4p.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.welvivo.cs.p4p.api.data.InetService;

/**
 * Base of the clients of the P4P servers: plain HTTP GETs to one server.
 */
public abstract class APIBase {
	/**
	 * A reply with a status other than 200.
	 */
	public static class HTTPErrorException extends IOException {
		private static final long serialVersionUID = 1L;

		private final int code_;
		private final String reason_;

		public HTTPErrorException(int code, String reason) {
			super("HTTP error " + code + " " + reason);
			code_ = code;
			reason_ = reason;
		}

		public int getCode() {
			return code_;
		}

		public String getReason() {
			return reason_;
		}
	}

	/**
	 * Connect and read timeout, so that a thread waiting on a server can be stopped.
	 */
	private static final int TIMEOUT_MS = 5000;

	private final InetService server_;

	protected APIBase(InetService server) {
		server_ = server;
	}

	/**
	 * @return an unconnected GET of http://host:port/resource; resource may carry a query.
	 */
	protected HttpURLConnection getConnection(String resource) throws IOException {
		URL url = new URL("http", server_.getAddress().getHostAddress(), server_.getPort(), "/" + resource);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		return conn;
	}

	protected void checkResponseCode(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK)
			throw new HTTPErrorException(code, conn.getResponseMessage());
	}

	/**
	 * GETs resource and splits the reply into records: one a non-blank line, fields split by
	 * spaces.
	 */
	protected List<String[]> getRecords(String resource) throws IOException {
		HttpURLConnection conn = getConnection(resource);
		try {
			checkResponseCode(conn);
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
			try {
				List<String[]> result = new ArrayList<String[]>();
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					if (line.length() > 0)
						result.add(line.split("\\s+"));
				}
				return result;
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
