package net.welvivo.cs.p4p.p2p.azureus.client.data.selection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.welvivo.cs.p4p.p2p.azureus.client.P4PPlugin;
import net.welvivo.cs.p4p.p2p.azureus.client.data.TorrentState;

import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.peers.Peer;
import org.gudy.azureus2.plugins.peers.PeerDescriptor;
import org.gudy.azureus2.plugins.peers.PeerManager;
import org.gudy.azureus2.plugins.torrent.Torrent;

/**
 * Base of the peer selection strategies: a strategy picks which available peers go into Azureus'
 * discovered queue, in order, and tags each with its schedule info.
 */
public abstract class PeerSelectionBase {
	/**
	 * Why a peer was scheduled; the tags are logged with the peer once it connects.
	 */
	public static final class ScheduledPeerInfo {
		private Collection<String> logTags_;

		public ScheduledPeerInfo(Collection<String> logTags) {
			logTags_ = logTags;
		}

		public Collection<String> getLogTags() { return logTags_; }
	}

	/**
	 * Schedule info of peers that no strategy has scheduled yet.
	 */
	public static final ScheduledPeerInfo EMPTY_SCHEDULED_PEER_INFO = new ScheduledPeerInfo(Collections.<String>emptyList());

	/**
	 * A peer chosen for the discovered queue.
	 */
	public static final class ScheduledPeer {
		private PeerDescriptor peer_;
		private ScheduledPeerInfo scheduleInfo_;

		public ScheduledPeer(PeerDescriptor peer, ScheduledPeerInfo scheduleInfo) {
			peer_ = peer;
			scheduleInfo_ = scheduleInfo;
		}

		public PeerDescriptor getPeer() { return peer_; }
		public ScheduledPeerInfo getScheduleInfo() { return scheduleInfo_; }
	}

	/**
	 * The peers to queue, in order. The list is modifiable, as TorrentState.peersQueued edits it.
	 */
	public static final class ScheduleResult {
		private List<ScheduledPeer> peers_;

		public ScheduleResult(List<ScheduledPeer> peers) {
			peers_ = peers;
		}

		public List<ScheduledPeer> getPeers() { return peers_; }
	}

	private P4PPlugin plugin_;

	protected P4PPlugin getPlugin() { return plugin_; }

	public PeerSelectionBase(P4PPlugin plugin) {
		plugin_ = plugin;
	}

	/**
	 * Chooses up to minPeers of the snapshot's available peers.
	 */
	protected abstract ScheduleResult selectPeers(Download download, Torrent torrent, PeerManager peerManager, TorrentState.PeerSnapshot schedPeers, int minPeers);

	/**
	 * A null result leaves the optimistic unchoke to Azureus.
	 */
	protected Peer selectOptimisticUnchoke(Download download, Torrent torrent, Collection<Peer> chokedPeers) {
		return null;
	}

	/**
	 * Takes minPeers of the available peers (all of them, if fewer) in random order.
	 */
	protected ScheduleResult selectPeersRandom(TorrentState.PeerSnapshot schedPeers, int minPeers, ScheduledPeerInfo schedInfo) {
		List<PeerDescriptor> peers = new ArrayList<PeerDescriptor>(schedPeers.getAvailPeers());
		Collections.shuffle(peers);
		List<ScheduledPeer> result = new ArrayList<ScheduledPeer>();
		for (PeerDescriptor peer : peers.subList(0, Math.min(minPeers, peers.size()))) {
			result.add(new ScheduledPeer(peer, schedInfo));
		}
		return new ScheduleResult(result);
	}
}
