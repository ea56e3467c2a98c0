// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins;

import org.gudy.azureus2.plugins.ddb.DistributedDatabase;
import org.gudy.azureus2.plugins.download.DownloadManager;
import org.gudy.azureus2.plugins.ipc.IPCInterface;
import org.gudy.azureus2.plugins.logging.Logger;
import org.gudy.azureus2.plugins.ui.UIManager;
import org.gudy.azureus2.plugins.utils.Utilities;

public interface PluginInterface {
	Logger getLogger();
	PluginConfig getPluginconfig();
	Utilities getUtilities();
	UIManager getUIManager();
	DownloadManager getDownloadManager();
	String getPluginDirectoryName();
	void addListener(PluginListener l);
	void removeListener(PluginListener l);
	PluginManager getPluginManager();
	IPCInterface getIPC();
	DistributedDatabase getDistributedDatabase();
}
