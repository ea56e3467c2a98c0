// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins;

public interface PluginListener {
	void initializationComplete();
	void closedownInitiated();
	void closedownComplete();
}
