// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.torrent;

public interface TorrentAnnounceURLList {
	TorrentAnnounceURLListSet[] getSets();
}
