// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.download;

import org.gudy.azureus2.plugins.peers.PeerManager;

public interface DownloadPeerListener {
	void peerManagerAdded(Download download, PeerManager manager);
	void peerManagerRemoved(Download download, PeerManager manager);
}
