// Stand-in for the routing-table library's Entry (not served by any registry): a prefix and its data.
package se.kth.nada.router;

import java.io.Serializable;

/**
 * An IPv4 prefix (address as a big-endian int, prefix length) with the data it maps to.
 */
public class Entry implements Serializable {
	private static final long serialVersionUID = 1L;

	final int addr_;
	final int length_;
	final Object data_;

	public Entry(int addr, int length, Object data) {
		addr_ = addr;
		length_ = length;
		data_ = data;
	}
}
