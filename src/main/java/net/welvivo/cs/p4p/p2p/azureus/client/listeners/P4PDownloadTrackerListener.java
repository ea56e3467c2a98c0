/*
 * Feeds newly learned peers for P4P-handled torrents into the peer cache and the torrent's state,
 * then asks the peer monitor to reschedule that download. Peers come from two places: tracker
 * announce results, and a background query that repeatedly pulls peer-exchange peers from every
 * download's peer manager. Both paths stop early when the plugin is disabled, the torrent or peer
 * manager is missing, the torrent is marked biased, or the experiment excludes the download. When
 * the peer cache's addPeers reports false, the reschedule runs later on a shared timer; otherwise
 * it runs at once.
 */
package net.welvivo.cs.p4p.p2p.azureus.client.listeners;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.welvivo.cs.p4p.p2p.azureus.client.P4PPlugin;
import net.welvivo.cs.p4p.p2p.azureus.client.data.PeerCache;
import net.welvivo.cs.p4p.p2p.azureus.client.data.QueryCache;
import net.welvivo.cs.p4p.p2p.azureus.client.data.TorrentState;
import net.welvivo.cs.p4p.p2p.azureus.client.data.Torrents;
import net.welvivo.cs.p4p.p2p.azureus.client.hacks.DiscoveredPeersHack;
import net.welvivo.cs.p4p.p2p.azureus.client.hacks.PeerClassifierHack;

import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.DownloadAnnounceResult;
import org.gudy.azureus2.plugins.download.DownloadAnnounceResultPeer;
import org.gudy.azureus2.plugins.download.DownloadScrapeResult;
import org.gudy.azureus2.plugins.download.DownloadTrackerListener;
import org.gudy.azureus2.plugins.peers.PeerDescriptor;
import org.gudy.azureus2.plugins.peers.PeerManager;
import org.gudy.azureus2.plugins.torrent.Torrent;

public class P4PDownloadTrackerListener implements DownloadTrackerListener
{
private P4PPlugin plugin_;

private PeerCache peerCache_;

private Torrents torrents_;

/**
 * Periodic query whose task scans all downloads for peer-exchange peers.
 */
private class PEXPeerQuery extends QueryCache
{
	private class PEXPeerTask extends QueryTask
	{
		public PEXPeerTask(int interval)
		{
			super(interval);
		}

		/**
		 * Applies the same gates as announceResult before handing extracted PEX peers to
		 * handleNewPeers.
		 */
		private void processDownload(Download download)
		{
			if (!plugin_.getConfig().getEnabled())
				return;
						
			Torrent torrent = download.getTorrent();
			if (torrent == null)
				return;
			
			PeerManager manager = download.getPeerManager();
			if (manager == null)
				return;
			
			TorrentState torrentState = torrents_.getTorrent(torrent);
			
			//see if this torrent should normally be processed
			if (torrentState.getVuzeBiased() || 
				!plugin_.getExperiment().isP4PEnabled(download))
				return;
			
			//extract PEX peers if any
			List<PeerDescriptor> pexPeers = DiscoveredPeersHack.extractPEXPeers(manager);
			if (pexPeers.isEmpty())
				return;
				
			plugin_.getLogger().log("Extracted " + pexPeers.size() + " PEX peers");
			handleNewPeers(download, torrents_.getTorrent(torrent), pexPeers);
		}
		
		/**
		 * Visits every download the download manager currently lists, one at a time, on each run
		 * of the task.
		 */
		protected void query() throws InterruptedException
		{
			for(Download download : plugin_.getPluginInterface().getDownloadManager().getDownloads())
			{
				processDownload(download);
			}
		}
	}
	
	public PEXPeerQuery(P4PPlugin plugin)
	{
		super(plugin, 1);
	}
	
	protected QueryTask makeQueryTask()
	{
		// The interval is read from config each time a task is made.
		return new PEXPeerTask(plugin_.getConfig().getPEXCheckIntervalMS());
	}
}

private PEXPeerQuery pexPeerQuery_;

/**
 * A single timer shared by all downloads; scheduling and cancel both lock on it so they cannot
 * interleave.
 */
private Timer delayMonitorTimer_ = new Timer();

public P4PDownloadTrackerListener(P4PPlugin plugin)
{
	plugin_ = plugin;
	peerCache_ = plugin_.getPeerCache();
	torrents_ = plugin_.getTorrents();
	pexPeerQuery_ = new PEXPeerQuery(plugin_);
	
	// Polling for PEX peers begins as soon as the listener is constructed.
	pexPeerQuery_.start();
}

/**
 * The peers are added to the cache first, and are marked as discovered on the torrent whether or
 * not a delay follows.
 */
private void handleNewPeers(final Download download, TorrentState torrentState, Collection<PeerDescriptor> peers)
{
	// A false result from addPeers selects the delayed path below.
	boolean needsDelay = !peerCache_.addPeers(peers);
	
	//mark peers as discovered
	torrentState.peersDiscovered(peers, true);
	
	if (needsDelay) {
		synchronized(delayMonitorTimer_){
			// Clears cancelled tasks from the timer's queue before another task is added.
			delayMonitorTimer_.purge();
			// The delay in milliseconds is the configured value times 1000; for example, a
			// configured 5 gives 5000 ms.
			delayMonitorTimer_.schedule(new TimerTask(){
				public void run()
				{
					plugin_.getLogger().log("Requesting delayed peer optimization");
					plugin_.getPeerMonitor().reschedule(download, true);
				}
			},
			plugin_.getConfig().getPeerScheduleDelay() * 1000);
		}
	}else{
		plugin_.getLogger().log("Requesting immediate peer optimization");
		plugin_.getPeerMonitor().reschedule(download, true);
	}
}

/**
 * Converts an announce's peers into discovered peers for the torrent, then passes them to
 * handleNewPeers.
 */
public void announceResult(DownloadAnnounceResult result) 
{
	if (!plugin_.getConfig().getEnabled())
		return;
				
	if (result == null || result.getPeers() == null)
		return;
	
	Download download = result.getDownload();
	if (download == null)
		return;
	
	Torrent torrent = download.getTorrent();
	if (torrent == null)
		return;
		
	PeerManager peerManager = download.getPeerManager();
	if (peerManager == null)
		return;
	
	TorrentState torrentState = torrents_.getTorrent(torrent);
	
	//pull apart peers contained in download and discovered
	Set<DiscoveredPeersHack.AnnouncePeer> announcePeers = new HashSet<DiscoveredPeersHack.AnnouncePeer>(result.getPeers().length);
	for (DownloadAnnounceResultPeer peer : result.getPeers()) {
		// One Azureus address in the announce is enough to mark the torrent biased. The flag is
		// set before the check below, so this same announce is then skipped.
		if (PeerClassifierHack.isAzureusIP(peer.getAddress())) {
			plugin_.getLogger().log(torrent, "Marking torrent as biased");
			torrentState.setVuzeBiased();
		}
		
		// Address, TCP port and UDP port are collected into a set before being handed to the peer
		// manager.
		announcePeers.add(new DiscoveredPeersHack.AnnouncePeer(peer.getAddress(), peer.getPort(), peer.getUDPPort()));
	}
	
	// The set is empty only when the announce carried no peers.
	if (announcePeers.isEmpty()) {
		plugin_.getLogger().log(torrent, "Ignoring empty announce");
		return;
	}
	
	//see if this torrent should be handled
	if (torrentState.getVuzeBiased() || 
		!plugin_.getExperiment().isP4PEnabled(download))
		return;

	plugin_.getLogger().log(torrent, "Received announce containing " + result.getPeers().length + " peers");
	
	//extract peer list
	List<PeerDescriptor> discoveredPeers = DiscoveredPeersHack.setDiscoveredPeers(peerManager, torrentState.getQueuedPeerDesc(), announcePeers);
	plugin_.getLogger().log(torrent, "Gathered " + discoveredPeers.size() + " peers from discovered queue");
	
	if (discoveredPeers.isEmpty()) 
		return;
	
	handleNewPeers(download, torrentState, discoveredPeers);
}

/**
 * Scrape results are not used.
 */
public void scrapeResult(DownloadScrapeResult result) 
{
}

/**
 * The query thread is interrupted and the timer cancelled first, then the thread is joined so it
 * has finished before cleanup returns.
 */
public void cleanup()
{
	pexPeerQuery_.interrupt();
	synchronized(delayMonitorTimer_){
		delayMonitorTimer_.cancel();
	}
	pexPeerQuery_.joinNoThrow();
}

}
