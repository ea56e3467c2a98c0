// Stand-in for the Azureus client: a downloading torrent the host was told about with `add`.
package standin;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gudy.azureus2.plugins.download.*;
import org.gudy.azureus2.plugins.peers.*;
import org.gudy.azureus2.plugins.torrent.*;
import org.gudy.azureus2.pluginsimpl.local.peers.*;

import com.aelitis.azureus.core.peermanager.peerdb.PeerDatabase;
import com.aelitis.azureus.core.peermanager.peerdb.PeerItem;

/** Download, torrent (hash = SHA-1 of the name, no announce-list sets) and stats in one. */
final class HostDownload implements Download, Torrent, DownloadStats, TorrentAnnounceURLList {
	private final String name_;
	private final long size_;
	private final URL announceURL_;
	private final byte[] hash_;
	private final PeerManagerImpl peerManager_ = new PeerManagerImpl(this);
	final List<HostPeer> connected_ = new CopyOnWriteArrayList<>();

	/** A connected peer, made from a discovered peer item. */
	static final class HostPeer implements Peer {
		private final PeerItem item_;
		private final Map<Object, Object> userData_ = new HashMap<>();

		HostPeer(PeerItem item) { item_ = item; }

		public String getIp() { return item_.getIP(); }
		public int getTCPListenPort() { return item_.getTCPPort(); }
		public int getUDPListenPort() { return item_.getUDPPort(); }
		public synchronized void setUserData(Object key, Object value) { userData_.put(key, value); }
		public synchronized Object getUserData(Object key) { return userData_.get(key); }
		public String toString() { return item_.toString(); }
	}

	HostDownload(String name, long size, URL announceURL) throws Exception {
		name_ = name;
		size_ = size;
		announceURL_ = announceURL;
		// A real torrent's hash is the SHA-1 of its bencoded info dictionary, not of its name.
		hash_ = MessageDigest.getInstance("SHA-1").digest(name.getBytes(StandardCharsets.UTF_8));
	}

	PeerDatabase database() { return peerManager_.getControl().getPeerDatabase(); }

	public Torrent getTorrent() { return this; }
	public PeerManagerImpl getPeerManager() { return peerManager_; }
	/**
	 * Always reports downloading, whereas Azureus reports the download's actual state.
	 */
	public int getState() { return ST_DOWNLOADING; }
	public DownloadStats getStats() { return this; }
	/**
	 * Fixed at zero, whereas Azureus gives the measured average download rate.
	 */
	public long getDownloadAverage() { return 0; }
	public byte[] getHash() { return hash_.clone(); }
	public String getName() { return name_; }
	public long getSize() { return size_; }
	public URL getAnnounceURL() { return announceURL_; }
	public TorrentAnnounceURLList getAnnounceURLList() { return this; }
	public TorrentAnnounceURLListSet[] getSets() { return new TorrentAnnounceURLListSet[0]; }
}
