// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.download;

import org.gudy.azureus2.plugins.peers.PeerManager;
import org.gudy.azureus2.plugins.torrent.Torrent;

public interface Download {
	int ST_DOWNLOADING = 4;

	Torrent getTorrent();
	PeerManager getPeerManager();
	int getState();
	DownloadStats getStats();
}
