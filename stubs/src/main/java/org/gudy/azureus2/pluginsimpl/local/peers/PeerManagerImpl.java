// Stand-in for an Azureus internal that the P4P plugin reaches by reflection.
package org.gudy.azureus2.pluginsimpl.local.peers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gudy.azureus2.core3.peer.impl.control.PEPeerControlImpl;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.peers.PeerManager;
import org.gudy.azureus2.plugins.peers.PeerManagerListener;

/** The plugin-facing peer manager of one download. */
public class PeerManagerImpl implements PeerManager {
	private final PEPeerControlImpl manager = new PEPeerControlImpl();
	private final Download download_;
	private final List<PeerManagerListener> listeners_ = new CopyOnWriteArrayList<>();

	public PeerManagerImpl(Download download) {
		download_ = download;
	}

	public Download getDownload() { return download_; }
	public void addListener(PeerManagerListener l) { listeners_.add(l); }
	public void removeListener(PeerManagerListener l) { listeners_.remove(l); }

	public PEPeerControlImpl getControl() { return manager; }
	public List<PeerManagerListener> getListeners() { return listeners_; }
}
