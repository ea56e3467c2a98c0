/*
 * Keeps one TorrentState per torrent, keyed by a string built from the torrent's hash bytes, and
 * creates each state on its first lookup. Every method locks this object, and getAll hands back a
 * copied list so callers can iterate without the lock.
 */
package net.welvivo.cs.p4p.p2p.azureus.client.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.welvivo.cs.p4p.p2p.azureus.client.P4PPlugin;

import org.gudy.azureus2.plugins.torrent.Torrent;

/**
 * This class keeps track of various in-mem data for torrents. All updates are 
 * non-concurrent
 */
public class Torrents {
	private P4PPlugin plugin_;
	private Map<String, TorrentState> torrents_ = new HashMap<String, TorrentState>(); 
	
	public Torrents(P4PPlugin plugin) {
		plugin_ = plugin;
	}
	
	private static final String getTorrentKey(Torrent torrent) {
		return new String(torrent.getHash()); // Uses the raw hash bytes as key
	}

	public synchronized Collection<TorrentState> getAll() {
		return new ArrayList<TorrentState>(torrents_.values());
	}
	
	/**
	 * Never returns null, and repeated calls with the same hash return the same object.
	 */
	public synchronized TorrentState getTorrent(Torrent torrent) {
		String torrentKey = getTorrentKey(torrent);
		TorrentState result = torrents_.get(torrentKey);
		if (result == null) {
			torrents_.put(torrentKey, result = new TorrentState(plugin_, torrent));
		}
		return result;
	}
	
	/**
	 * Linear scan in HashMap order, so which of several same-named torrents is returned is
	 * unspecified; null if none match.
	 */
	public synchronized TorrentState getTorrentByName(String name) {
		for (Map.Entry<String,TorrentState> e : torrents_.entrySet()) {
			if (name.equals(e.getValue().getTorrent().getName())) {
				return e.getValue();
			}
		}
		return null;
	}
	
	/**
	 * A later getTorrent for this torrent starts a fresh, empty state.
	 */
	public synchronized void removeTorrent(Torrent torrent) {
		torrents_.remove(getTorrentKey(torrent));
	}			
}
