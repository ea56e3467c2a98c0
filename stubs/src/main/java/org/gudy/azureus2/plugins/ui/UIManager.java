// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.ui;

import org.gudy.azureus2.plugins.ui.model.BasicPluginConfigModel;
import org.gudy.azureus2.plugins.ui.tables.TableManager;

public interface UIManager {
	BasicPluginConfigModel createBasicPluginConfigModel(String titleKey);
	void addUIListener(UIManagerListener l);
	void removeUIListener(UIManagerListener l);
	TableManager getTableManager();
}
