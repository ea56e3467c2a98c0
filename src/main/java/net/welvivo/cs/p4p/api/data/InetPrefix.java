package net.welvivo.cs.p4p.api.data;

import java.net.InetAddress;

/**
 * An address prefix: an IP and the number of leading bits that count.
 */
public final class InetPrefix {
	private final InetAddress ip_;
	private final int length_;

	public InetPrefix(InetAddress ip, int length) {
		ip_ = ip;
		length_ = length;
	}

	public InetAddress getIP() {
		return ip_;
	}

	public int getLength() {
		return length_;
	}
}
