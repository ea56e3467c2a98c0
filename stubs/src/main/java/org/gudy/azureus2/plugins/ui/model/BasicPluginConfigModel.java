// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.ui.model;

public interface BasicPluginConfigModel {
	void addBooleanParameter2(String key, String resourceName, boolean dflt);
	void addIntParameter2(String key, String resourceName, int dflt);
	void addStringParameter2(String key, String resourceName, String dflt);
	void destroy();
}
