/*
 * Reacts to peers joining and leaving one download's peer manager. It updates the torrent's
 * per-peer records, tags each peer with logging user data, and, when the torrent is P4P-handled,
 * asks the peer monitor for a reschedule with false as the flag. The download is looked up through
 * the manager given at construction, not the callback argument. A DownloadException from that
 * lookup is logged and the event is dropped.
 */
package net.welvivo.cs.p4p.p2p.azureus.client.listeners;

import net.welvivo.cs.p4p.p2p.azureus.client.P4PPlugin;
import net.welvivo.cs.p4p.p2p.azureus.client.data.TorrentState;
import net.welvivo.cs.p4p.p2p.azureus.client.data.Torrents;
import net.welvivo.cs.p4p.p2p.azureus.client.util.StringUtil;

import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.DownloadException;
import org.gudy.azureus2.plugins.peers.Peer;
import org.gudy.azureus2.plugins.peers.PeerManager;
import org.gudy.azureus2.plugins.peers.PeerManagerListener;
import org.gudy.azureus2.plugins.torrent.Torrent;

public class P4PPeerManagerListener implements PeerManagerListener
{
private P4PPlugin plugin_;
private Torrents torrents_;
private PeerManager manager_;	

public P4PPeerManagerListener(P4PPlugin plugin, PeerManager manager)
{
	plugin_ = plugin;
	torrents_ = plugin_.getTorrents();
	manager_ = manager;
}

public void peerAdded(PeerManager manager, Peer peer)
{
	try {
		Download download = manager_.getDownload();
		if (download == null)
			return;
		
		Torrent torrent = download.getTorrent();
		if (torrent == null)
			return;

		TorrentState torrentState = torrents_.getTorrent(torrent);
		// For a biased torrent the bias tag is set first; a peer record found below overwrites it.
		if (torrentState.getVuzeBiased()) {
			peer.setUserData("LOG_TAGS", "alg=VUZEBIAS");
		}

		// The peer is recorded as connected before the handling check, so state stays current even
		// for torrents P4P does not handle.
		TorrentState.PeerRecord rec = torrentState.peerConnected(peer);
		if (rec != null) {
			// The record's source and its joined scheduling tags, for example "a,b", become the
			// peer's log kind and tags.
			peer.setUserData("LOG_KIND", rec.getPeerSource());
			peer.setUserData("LOG_TAGS", StringUtil.join(rec.getSchedInfo().getLogTags(), ','));
		}
		
		//see if this torrent should be handled
		if (torrentState.getVuzeBiased() || 
			!plugin_.getExperiment().isP4PEnabled(download))
			return;
		
		plugin_.getPeerMonitor().reschedule(download, false);
	}catch(DownloadException e){
		plugin_.getLogger().log("Failed to handle peer arrival: " + e);
	}
}

public void peerRemoved(PeerManager manager, Peer peer)
{
	try {
		Download download = manager_.getDownload();
		if (download == null)
			return;
		
		Torrent torrent = download.getTorrent();
		if (torrent == null)
			return;
		
		TorrentState torrentState = torrents_.getTorrent(torrent);
		// The peer is recorded as disconnected before the handling check, for the same reason as
		// in peerAdded.
		torrentState.peerDisconnected(peer);
		
		//see if this torrent should be handled
		if (torrentState.getVuzeBiased() || 
			!plugin_.getExperiment().isP4PEnabled(download))
			return;
		
		plugin_.getPeerMonitor().reschedule(download, false);
	}catch(DownloadException e){
		plugin_.getLogger().log("Failed to handle peer removal: " + e);
	}
}

/**
 * Holds no state of its own to release.
 */
public void cleanup()
{
}

}
