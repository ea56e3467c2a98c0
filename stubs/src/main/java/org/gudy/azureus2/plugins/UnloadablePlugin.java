// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins;

public interface UnloadablePlugin extends Plugin {
	void unload() throws PluginException;
}
