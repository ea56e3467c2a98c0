// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.logging;

import org.gudy.azureus2.plugins.torrent.Torrent;

public interface LoggerChannel {
	void log(String text);
	void log(String text, Throwable error);
	void log(Torrent torrent, String text);
	boolean isEnabled();
}
