/*
 * Implements DiscoveryInterface on top of APIBase, so the discovery DB is queried with the same
 * timeouts and status check as the portal client.
 */
package net.welvivo.cs.p4p.portal.discovery;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import net.welvivo.cs.p4p.api.APIBase;
import net.welvivo.cs.p4p.api.data.InetService;

/**
 * Asks a discovery DB (GET /portal, reply "<host> <port>") for the portal serving this host.
 */
public class DiscoveryPortalDB extends APIBase implements DiscoveryInterface {
	public DiscoveryPortalDB(InetService server) {
		super(server);
	}

	public InetService discover() throws IOException {
		List<String[]> records = getRecords("portal");
		// Only the first record counts; an empty reply, a short record or a non-numeric port all
		// raise IOException.
		if (records.isEmpty() || records.get(0).length < 2)
			throw new IOException("Malformed discovery reply");
		try {
			return new InetService(InetAddress.getByName(records.get(0)[0]), Integer.parseInt(records.get(0)[1]));
		} catch (NumberFormatException e) {
			throw new IOException("Malformed discovery reply: " + e.getMessage());
		}
	}
}
