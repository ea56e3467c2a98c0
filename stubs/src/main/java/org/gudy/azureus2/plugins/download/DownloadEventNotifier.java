// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.download;

public interface DownloadEventNotifier {
	void addPeerListener(DownloadPeerListener l);
	void removePeerListener(DownloadPeerListener l);
	void addTrackerListener(DownloadTrackerListener l);
	void removeTrackerListener(DownloadTrackerListener l);
}
