// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.peers;

import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.DownloadException;

public interface PeerManager {
	Download getDownload() throws DownloadException;
	void addListener(PeerManagerListener l);
	void removeListener(PeerManagerListener l);
}
