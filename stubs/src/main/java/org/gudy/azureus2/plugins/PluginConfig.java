// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins;

public interface PluginConfig {
	String getPluginStringParameter(String key, String dflt);
	int getPluginIntParameter(String key, int dflt);
	float getPluginFloatParameter(String key, float dflt);
	boolean getPluginBooleanParameter(String key, boolean dflt);
}
