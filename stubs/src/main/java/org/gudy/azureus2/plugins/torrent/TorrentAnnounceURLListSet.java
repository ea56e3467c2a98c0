// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.torrent;

import java.net.URL;

public interface TorrentAnnounceURLListSet {
	URL[] getURLs();
}
