package net.welvivo.cs.p4p.p2p.azureus.client.data.selection;

import java.util.List;

import net.welvivo.cs.p4p.p2p.azureus.client.P4PPlugin;
import net.welvivo.cs.p4p.p2p.azureus.client.data.TorrentState;
import net.welvivo.cs.p4p.p2p.azureus.client.hacks.DiscoveredPeersHack;

import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.peers.PeerDescriptor;
import org.gudy.azureus2.plugins.peers.PeerManager;
import org.gudy.azureus2.plugins.torrent.Torrent;

/**
 * Refills Azureus' discovered queue of a download with the peers chosen by a selection strategy.
 */
public class PeerConnectionMonitor {
	private P4PPlugin plugin_;

	private PeerSelectionBase selection_;

	public PeerConnectionMonitor(P4PPlugin plugin, PeerSelectionBase selection) {
		plugin_ = plugin;
		selection_ = selection;
	}

	/**
	 * Without force, a download whose discovered queue still holds peers is left alone.
	 */
	public synchronized void reschedule(Download download, boolean force) {
		Torrent torrent = download.getTorrent();
		PeerManager manager = download.getPeerManager();
		if (torrent == null || manager == null) {
			return;
		}

		int curQueued = DiscoveredPeersHack.getDiscoveredPeersCount(manager);
		if (!force && curQueued > 0) {
			return;
		}

		TorrentState torrentState = plugin_.getTorrents().getTorrent(torrent);
		TorrentState.PeerSnapshot peers = torrentState.getSchedulablePeers(download.getStats(), curQueued);
		PeerSelectionBase.ScheduleResult result = selection_.selectPeers(download, torrent, manager, peers, plugin_.getConfig().getMaxSelectedPeers());
		int scheduled = torrentState.peersQueued(result.getPeers()).size();

		// Peers that entered the queue from elsewhere are taken out and become available to us.
		List<PeerDescriptor> otherPeers = DiscoveredPeersHack.setDiscoveredPeers(manager, torrentState.getQueuedPeerDesc());
		if (!otherPeers.isEmpty()) {
			torrentState.peersDiscovered(otherPeers, false);
			plugin_.getPeerCache().addPeers(otherPeers);
		}
		plugin_.getLogger().log(torrent, "Scheduled " + scheduled + " of " + peers.size() + " available peers");
	}
}
