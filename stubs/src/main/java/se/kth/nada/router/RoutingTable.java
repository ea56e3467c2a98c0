// Stand-in for the routing-table library's RoutingTable (not served by any registry):
// longest-prefix matching of IPv4 addresses, saved and loaded by Java serialization.
package se.kth.nada.router;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps IPv4 addresses to the data of their longest matching prefix.
 */
public class RoutingTable {
	private final ArrayList<Entry> entries_;
	/**
	 * Per prefix length, the masked prefix address to its data.
	 */
	private final List<Map<Integer, Object>> byLength_ = new ArrayList<Map<Integer, Object>>(33);

	public RoutingTable(Collection<Entry> entries) {
		entries_ = new ArrayList<Entry>(entries);
		for (int i = 0; i <= 32; i++)
			byLength_.add(new HashMap<Integer, Object>());
		for (Entry e : entries_)
			byLength_.get(e.length_).put(e.addr_ & mask(e.length_), e.data_);
	}

	/**
	 * Reads a table written by save; the stream is left open.
	 */
	public RoutingTable(InputStream in) throws IOException {
		this(readEntries(in));
	}

	private static Collection<Entry> readEntries(InputStream in) throws IOException {
		try {
			@SuppressWarnings("unchecked")
			Collection<Entry> entries = (Collection<Entry>)new ObjectInputStream(in).readObject();
			return entries;
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException("Not a routing table: " + e);
		}
	}

	/**
	 * Writes the table and flushes; the stream is left open.
	 */
	public void save(OutputStream out) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(entries_);
		oos.flush();
	}

	/**
	 * @return the data of the longest prefix holding the dotted IPv4 address, or null (also for
	 *         anything that is not a dotted IPv4 address).
	 */
	@SuppressWarnings("unchecked")
	public <T> T find(String ip) {
		String[] parts = ip.split("\\.");
		if (parts.length != 4)
			return null;
		int addr = 0;
		for (String p : parts) {
			int b;
			try {
				b = Integer.parseInt(p);
			} catch (NumberFormatException e) {
				return null;
			}
			if (b < 0 || b > 255)
				return null;
			addr = (addr << 8) | b;
		}
		for (int len = 32; len >= 0; len--) {
			Map<Integer, Object> m = byLength_.get(len);
			if (!m.isEmpty() && m.containsKey(addr & mask(len)))
				return (T)m.get(addr & mask(len));
		}
		return null;
	}

	private static int mask(int length) {
		return length == 0 ? 0 : -1 << (32 - length);
	}
}
