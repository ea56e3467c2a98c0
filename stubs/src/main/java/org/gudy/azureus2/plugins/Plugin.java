// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins;

public interface Plugin {
	void initialize(PluginInterface pi) throws PluginException;
}
