/*
 * Queries a portal through APIBase's getRecords and turns its whitespace-split reply lines into
 * address-to-PID maps, prefix maps and pDistance matrices. Each public method builds one resource
 * path with URL-encoded query values, fetches the records, checks field counts and parses PIDs
 * from their text form. Any malformed field becomes an IOException, so callers see one exception
 * type for network, HTTP status and format failures. getVCost sends one request per vector and
 * merges every reply into a single PIDMatrix.
 */
package net.welvivo.cs.p4p.portal.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.welvivo.cs.p4p.api.APIBase;
import net.welvivo.cs.p4p.api.data.InetPrefix;
import net.welvivo.cs.p4p.api.data.InetService;
import net.welvivo.cs.p4p.api.data.PID;
import net.welvivo.cs.p4p.api.data.PIDDestVector;
import net.welvivo.cs.p4p.api.data.PIDMatrix;

/**
 * Client of a P4P portal: PIDs of addresses, the PID map and pDistances.
 */
public class QueryREST extends APIBase {
	public QueryREST(InetService server) {
		super(server);
	}

	/**
	 * @param ips the addresses to look up; empty asks about the caller as the portal sees it.
	 * @return each address with its PID, null for an address in no PID.
	 */
	public Map<InetAddress, PID> getPIDs(Collection<InetAddress> ips) throws IOException {
		List<String> addrs = new ArrayList<String>(ips.size());
		for (InetAddress ip : ips)
			addrs.add(ip.getHostAddress());
		// An empty list sends a bare pid request; otherwise the addresses are comma-joined and
		// then encoded, so two addresses a and b become pid?ips=a%2Cb.
		String resource = addrs.isEmpty() ? "pid" : "pid?ips=" + encode(String.join(",", addrs));
		Map<InetAddress, PID> result = new LinkedHashMap<InetAddress, PID>();
		for (String[] r : getRecords(resource)) {
			check(r, 2);
			// A dash in the PID field maps the address to null, and the LinkedHashMap keeps the
			// reply's order.
			result.put(InetAddress.getByName(r[0]), r[1].equals("-") ? null : parsePID(r[1]));
		}
		return result;
	}

	/**
	 * @return every PID with its address prefixes.
	 */
	public Map<PID, Collection<InetPrefix>> getPIDMap() throws IOException {
		Map<PID, Collection<InetPrefix>> result = new HashMap<PID, Collection<InetPrefix>>();
		for (String[] r : getRecords("pidmap")) {
			Collection<InetPrefix> prefixes = new ArrayList<InetPrefix>(r.length - 1);
			for (int i = 1; i < r.length; i++) {
				int sep = r[i].indexOf('/');
				if (sep < 0)
					throw new IOException("Malformed prefix: " + r[i]);
				prefixes.add(new InetPrefix(InetAddress.getByName(r[i].substring(0, sep)), parseInt(r[i].substring(sep + 1))));
			}
			result.put(parsePID(r[0]), prefixes);
		}
		return result;
	}

	/**
	 * @return the pDistances asked for by the vectors, one portal query per vector.
	 */
	public PIDMatrix getVCost(List<PIDDestVector> vectors) throws IOException {
		PIDMatrix result = new PIDMatrix();
		for (PIDDestVector v : vectors) {
			// Source and direction always go in the query, while dsts is left out when the vector
			// names none.
			String resource = "pdistance?src=" + encode(v.getSrc().toString()) + "&forward=" + v.isForward();
			if (!v.getDsts().isEmpty()) {
				List<String> dsts = new ArrayList<String>(v.getDsts().size());
				for (PID dst : v.getDsts())
					dsts.add(dst.toString());
				resource += "&dsts=" + encode(String.join(",", dsts));
			}
			for (String[] r : getRecords(resource)) {
				check(r, 3);
				try {
					// Each row is source, destination and value, stored under the PIDs as the
					// portal writes them; a later row for the same pair overwrites an earlier one.
					result.put(parsePID(r[0]), parsePID(r[1]), Double.parseDouble(r[2]));
				} catch (NumberFormatException e) {
					throw new IOException("Malformed pDistance: " + r[2]);
				}
			}
		}
		return result;
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static void check(String[] record, int fields) throws IOException {
		if (record.length < fields)
			throw new IOException("Malformed portal reply: " + String.join(" ", record));
	}

	private static int parseInt(String s) throws IOException {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new IOException("Malformed number: " + s);
		}
	}

	/**
	 * Parses the text form <num>.<i|e>.<isp>.
	 */
	private static PID parsePID(String s) throws IOException {
		// Splitting at most three ways keeps dots inside the ISP intact, so 1.i.isp.b gives 1, i
		// and isp.b.
		String[] parts = s.split("\\.", 3);
		if (parts.length < 3 || !(parts[1].equals("i") || parts[1].equals("e")))
			throw new IOException("Malformed PID: " + s);
		return new PID(parts[2], parseInt(parts[0]), parts[1].equals("e"));
	}
}
