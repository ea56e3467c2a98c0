// Stand-in for the instrumentation plugin the P4P plugin calls over IPC ("yaleinstrumentation").
package standin;

import org.gudy.azureus2.plugins.Plugin;
import org.gudy.azureus2.plugins.PluginInterface;
import org.gudy.azureus2.plugins.logging.LoggerChannel;

/** Logs each updateComponents call it receives, with a running count. */
public class InstrumentationPlugin implements Plugin {
	private LoggerChannel logger_;
	private int updates_;

	public void initialize(PluginInterface pluginInterface) {
		logger_ = pluginInterface.getLogger().getChannel("Instrumentation");
	}

	public synchronized void updateComponents() {
		logger_.log("updateComponents " + (++updates_));
	}
}
