// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.download;

public interface DownloadTrackerListener {
	void announceResult(DownloadAnnounceResult result);
	void scrapeResult(DownloadScrapeResult result);
}
