// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.download;

public interface DownloadAnnounceResult {
	Download getDownload();
	DownloadAnnounceResultPeer[] getPeers();
}
