// Stand-in for an Azureus internal that the P4P plugin reaches by reflection.
package com.aelitis.azureus.core.peermanager.peerdb;

import org.gudy.azureus2.plugins.peers.PeerDescriptor;

/** A known peer: address, ports (its identity), handshake type (always plain, 0) and source. */
public class PeerItem implements PeerDescriptor {
	public static final byte SOURCE_TRACKER = 0;
	public static final byte SOURCE_PEER_EXCHANGE = 1;

	private final String ip_;
	private final int tcpPort_;
	private final int udpPort_;
	private final byte source_;

	public PeerItem(String ip, int tcpPort, int udpPort, byte source) {
		ip_ = ip;
		tcpPort_ = tcpPort;
		udpPort_ = udpPort;
		source_ = source;
	}

	public String getIP() { return ip_; }
	public int getTCPPort() { return tcpPort_; }
	public int getUDPPort() { return udpPort_; }
	/**
	 * Always 0 in this stub, whereas Azureus's PeerItem returns the handshake type it was built
	 * with.
	 */
	public byte getHandshakeType() { return 0; }
	public byte getSource() { return source_; }

	public static String convertSourceString(byte source) {
		switch (source) {
			case SOURCE_TRACKER: return "Tracker";
			case SOURCE_PEER_EXCHANGE: return "PeerExchange";
			default: return "Unknown";
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PeerItem))
			return false;
		PeerItem p = (PeerItem)o;
		return ip_.equals(p.ip_) && tcpPort_ == p.tcpPort_ && udpPort_ == p.udpPort_;
	}

	@Override
	public int hashCode() {
		return (ip_.hashCode() * 31 + tcpPort_) * 31 + udpPort_;
	}

	@Override
	public String toString() {
		return ip_ + ":" + tcpPort_ + ":" + udpPort_;
	}
}
