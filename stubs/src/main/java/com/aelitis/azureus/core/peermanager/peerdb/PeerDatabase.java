// Stand-in for an Azureus internal that the P4P plugin reaches by reflection.
package com.aelitis.azureus.core.peermanager.peerdb;

import java.util.ArrayList;
import java.util.List;

import org.gudy.azureus2.core3.util.AEMonitor;

/** A torrent's peer database: the discovered queue and the peer-exchange cache, guarded by map_mon. */
public class PeerDatabase {
	private final List<PeerItem> discovered_peers = new ArrayList<>();
	private PeerItem[] cached_peer_popularities;
	private int popularity_pos;
	private final AEMonitor map_mon = new AEMonitor();

	/** Appends the peer to the discovered queue unless it is already there. */
	public void addDiscoveredPeer(PeerItem peer) {
		map_mon.enter();
		try {
			if (!discovered_peers.contains(peer))
				discovered_peers.add(peer);
		} finally {
			map_mon.exit();
		}
	}

	/** A copy of the discovered queue, in order, after which its first n peers are taken off. */
	public List<PeerItem> takeDiscoveredPeers(int n) {
		map_mon.enter();
		try {
			List<PeerItem> result = new ArrayList<>(discovered_peers);
			discovered_peers.subList(0, Math.min(n, result.size())).clear();
			return result;
		} finally {
			map_mon.exit();
		}
	}

	/** Replaces the peer-exchange cache. */
	public void setCachedPeers(PeerItem[] peers) {
		map_mon.enter();
		try {
			cached_peer_popularities = peers;
			popularity_pos = 0;
		} finally {
			map_mon.exit();
		}
	}
}
