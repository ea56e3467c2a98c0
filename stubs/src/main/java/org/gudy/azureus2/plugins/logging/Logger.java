// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.logging;

public interface Logger {
	LoggerChannel getChannel(String name);
}
