package net.welvivo.cs.p4p.p2p.azureus.client.util;

import java.net.InetAddress;

/**
 * Conversions of IP addresses.
 */
public final class AddrUtils {
	/**
	 * @return the IPv4 address as an int, most significant byte first; -1 for any other address.
	 */
	public static int addressToInt(InetAddress addr) {
		byte[] bytes = addr.getAddress();
		if (bytes.length != 4) {
			return -1;
		}
		int result = 0;
		for (byte b : bytes) {
			result = (result << 8) | (b & 0xff);
		}
		return result;
	}
}
