/*
 * Fetches experiment settings over HTTP from the server's experiment resource and parses them into
 * ExperimentParams. The stream is closed and the connection disconnected in finally blocks, even
 * when the response check throws.
 */
package net.welvivo.cs.p4p.p2p.azureus.client.experiment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import net.welvivo.cs.p4p.api.APIBase;
import net.welvivo.cs.p4p.api.data.InetService;

public class ExperimentQuery extends APIBase {
	public ExperimentQuery(InetService server){
		super(server);
	}

	public ExperimentParams getExperimentParams() throws IOException {
		HttpURLConnection conn = getConnection("experiment");
		try {
			checkResponseCode(conn);
			InputStream inStream = conn.getInputStream();
			try {
				// parse never throws, so a malformed body gives default params rather than an
				// IOException.
				return ExperimentParams.parse(inStream);
			} finally {
				inStream.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
