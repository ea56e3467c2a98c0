package net.welvivo.cs.p4p.p2p.azureus.client;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import net.welvivo.cs.p4p.api.data.InetService;
import net.welvivo.cs.p4p.p2p.azureus.client.data.DHTTest;
import net.welvivo.cs.p4p.p2p.azureus.client.data.PDistCache;
import net.welvivo.cs.p4p.p2p.azureus.client.data.PIDMapCache;
import net.welvivo.cs.p4p.p2p.azureus.client.data.PeerCache;
import net.welvivo.cs.p4p.p2p.azureus.client.data.Torrents;
import net.welvivo.cs.p4p.p2p.azureus.client.data.selection.PeerConnectionMonitor;
import net.welvivo.cs.p4p.p2p.azureus.client.data.selection.PeerSelectionP4PSimple;
import net.welvivo.cs.p4p.p2p.azureus.client.experiment.ExperimentDecider;
import net.welvivo.cs.p4p.p2p.azureus.client.experiment.ExperimentQuery;
import net.welvivo.cs.p4p.p2p.azureus.client.listeners.P4PDownloadPeerListener;
import net.welvivo.cs.p4p.p2p.azureus.client.listeners.P4PDownloadTrackerListener;
import net.welvivo.cs.p4p.p2p.azureus.client.ui.MainView;
import net.welvivo.cs.p4p.portal.discovery.DiscoveryInterface;
import net.welvivo.cs.p4p.portal.discovery.DiscoveryPortalDB;

import org.gudy.azureus2.plugins.PluginException;
import org.gudy.azureus2.plugins.PluginInterface;
import org.gudy.azureus2.plugins.PluginListener;
import org.gudy.azureus2.plugins.UnloadablePlugin;
import org.gudy.azureus2.plugins.ipc.IPCException;
import org.gudy.azureus2.plugins.ipc.IPCInterface;
import org.gudy.azureus2.plugins.logging.LoggerChannel;

/**
 * Azureus plugin entry point. initialize() builds components in dependency order, and unload or
 * closedown tears them down. Teardown nulls each field, so it may run more than once.
 */
public class P4PPlugin implements UnloadablePlugin {
	/**
	 * The name of the plugin (for references and logs).
	 */
	public static final String PLUGIN_NAME = "P4P";
	
	/**
	 * True if we're running in a debug session.
	 */
	public static final boolean IS_DEBUG = false; // true only in DEBUG scenario
	
	/**
	 * True if we should have GUI elements for our plugin (indicate we've been loaded); otherwise false.
	 */
	public static final boolean USE_UI = false; // never "use UI"
	
	/**
	 * Listener for plugin-level messages (e.g., 'we're being closed/shutdown').
	 */
	private class P4PPluginListener implements PluginListener {
		/* (non-Javadoc)
		 * @see org.gudy.azureus2.plugins.PluginListener#closedownComplete()
		 */
		public void closedownComplete() {
			// Normally runs after closedownInitiated() has already released everything; because
			// finishUnload() nulls each field it handles, a second call does nothing.
			P4PPlugin.this.finishUnload();
		}

		/* (non-Javadoc)
		 * @see org.gudy.azureus2.plugins.PluginListener#closedownInitiated()
		 */
		public void closedownInitiated() {
			// Threads are interrupted before finishUnload() joins them; the interrupt is the only
			// stop signal sent, so joining first would wait on threads never asked to stop.
			P4PPlugin.this.startUnload();
			P4PPlugin.this.finishUnload();
		}

		/* (non-Javadoc)
		 * @see org.gudy.azureus2.plugins.PluginListener#initializationComplete()
		 */
		public void initializationComplete() {
			// One-shot, 5000 ms delay; the task runs on the Timer's own thread, not the caller's.
			// Kept so that unload cancels it, which also ends its thread.
			instrumentationTimer_ = new Timer();
			instrumentationTimer_.schedule(new TimerTask() {
				@Override
				public void run() {
					P4PPlugin.this.doUpdateInstrumentationComponents();
				}
			}, 5000); // update instrumentation in 5 seconds
		}
	}
	
	/**
	 * Selection of peers is not parameterized.
	 */
	private static final Map<String, String> SELECTION_PARAMS = Collections.unmodifiableMap(new TreeMap<String, String>());
	
	
	/**
	 * Configuration component.
	 */
	private Config config_;
	
	/**
	 * Plugin Interface (used for access to general Azureus functionality)
	 */
	private PluginInterface pluginInterface_;
	
	/**
	 * Logger channel for this plugin.
	 */
	private LoggerChannel logger_;
	
	/**
	 * Tracking for torrent files/infohashes (use 1 hash = 1 torrent identifier)
	 */
	private Torrents torrents_;
	
	/**
	 * Peer cache (info about peers)
	 */
	private PeerCache peerCache_;
	
	/**
	 * PIDMap cache (info about PID -> group-iface)
	 */
	private PIDMapCache pidMapCache_;
	
	/**
	 * PDistance cache (info about PID/NAT1/NAT2 (group, self-node) -> P-Distance
	 */
	private PDistCache pdistCache_;
	
	/**
	 * Peer Connection Monitor:  Overall monitor for multiple cache elements.
	 */
	private PeerConnectionMonitor peerMonitor_;
	
	/**
	 * Experiment thread.
	 */
	private ExperimentDecider experiment_;
	
	/**
	 * Listener for plugin-level messages.
	 */
	private P4PPluginListener pluginListener_;
	
	/**
	 * Listener for peer addition messages.
	 */
	private P4PDownloadPeerListener downloadPeerListener_;
	
	/**
	 * Listener for tracker announce messages.
	 */
	private P4PDownloadTrackerListener downloadTrackerListener_;
	
	/**
	 * User Interface object.
	 */
	private MainView ui_;
	
	/**
	 * DHT test thread (only when IS_DEBUG).
	 */
	private DHTTest dhtTest_;
	
	/**
	 * Timer of the delayed instrumentation update.
	 */
	private Timer instrumentationTimer_;
	
	
	
	/**
	 * @return the configuration object.
	 */
	public Config getConfig() { return config_; }
	
	/**
	 * @return the PluginInterface.
	 */
	public PluginInterface getPluginInterface() { return pluginInterface_; }

	/**
	 * @return the LoggerChannel.
	 */
	public LoggerChannel getLogger() { return logger_; }
	
	/**
	 * @return the torrent tracker.
	 */
	public Torrents getTorrents() { return torrents_; }
	
	/**
	 * @return the peer cache.
	 */
	public PeerCache getPeerCache() { return peerCache_; }
	
	/**
	 * @return the PIDMap cache.
	 */
	public PIDMapCache getPIDMapCache() { return pidMapCache_; }
	
	/**
	 * @return the PDistance cache.
	 */
	public PDistCache getPDistCache() { return pdistCache_; }
	
	/**
	 * @return the peer connection monitor.
	 */
	public PeerConnectionMonitor getPeerMonitor() { return peerMonitor_; }
	
	/**
	 * @return The ExperimentDecider (for interrupting when needed)
	 */
	public ExperimentDecider getExperiment() { return experiment_; }
	
	/* (non-Javadoc)
	 * @see org.gudy.azureus2.plugins.Plugin#initialize(org.gudy.azureus2.plugins.PluginInterface)
	 */
	public void initialize(PluginInterface pluginInterface) throws PluginException {
		// Must be set first: the Config constructor and everything after it call
		// getPluginInterface().
		pluginInterface_ = pluginInterface;
		
		logger_ = pluginInterface_.getLogger().getChannel(PLUGIN_NAME);
		// Config must exist before the caches below, which read their intervals from it.
		config_ = new Config(this);
		torrents_ = new Torrents(this);
		
		getLogger().log("Starting background threads");
		
		// Experiment is the first of the background threads to start.
		experiment_ = new ExperimentDecider(this);
		experiment_.start();
		
		// 1 - PeerCache
		peerCache_ = new PeerCache(this);
		// PIDMapCache and PDistCache both take peerCache_, so it is built and started before them.
		peerCache_.start();
		
		// 2 - PIDMapCache
		pidMapCache_ = new PIDMapCache(this, getConfig().getPIDMapQueryInterval() * 1000, peerCache_);
		// Seconds become int milliseconds: the default 259200 gives 259,200,000 ms.
		pidMapCache_.start();
		
		// 3 - PDistCache
		pdistCache_ = new PDistCache(this, getConfig().getPDistQueryInterval() * 1000, peerCache_);
		// The default 1200 s gives 1,200,000 ms.
		pdistCache_.start();
		
		// 4 - Peer Selection Monitor (just the object, not started here)
		peerMonitor_ = new PeerConnectionMonitor(this, new PeerSelectionP4PSimple(this));
		
		if (USE_UI) {
			ui_ = new MainView(this);
		}
		
		if (IS_DEBUG) {
			dhtTest_ = new DHTTest(this);
			dhtTest_.start();
		}
		
		getLogger().log("Installing listeners");
		
		// listen to plugin events
		pluginListener_ = new P4PPluginListener();
		// Listeners are installed only after every component above exists, so events arriving at
		// once find the getters returning built objects.
		getPluginInterface().addListener(pluginListener_);
		
		// listen to peer events
		downloadPeerListener_ = new P4PDownloadPeerListener(this);
		getPluginInterface().getDownloadManager().getGlobalDownloadEventNotifier().addPeerListener(downloadPeerListener_);
		
		// listen to tracker events
		downloadTrackerListener_ = new P4PDownloadTrackerListener(this);
		getPluginInterface().getDownloadManager().getGlobalDownloadEventNotifier().addTrackerListener(downloadTrackerListener_);

		getLogger().log("Plugin loaded");
	}

	
	/**
	 * Begins unloading the plugin by interrupting the background threads.
	 */
	private void startUnload() {
		// interrupt threads starting with the derivative and then ending with the base
		if (logger_ != null) { logger_.log("Stopping background threads"); }
		
		// Interrupts run from dependents to base: the instrumentation timer, the DHT test,
		// experiment_, then the two caches built on peerCache_, and peerCache_ last.
		if (instrumentationTimer_ != null) { instrumentationTimer_.cancel(); }
		if (dhtTest_ != null) { dhtTest_.interrupt(); }
		if (experiment_ != null) { experiment_.interrupt(); }
		
		if (pdistCache_ != null) { pdistCache_.interrupt(); }
		if (pidMapCache_ != null) { pidMapCache_.interrupt(); }
		if (peerCache_ != null) { peerCache_.interrupt(); }
	}
	
	/**
	 * Wait for everything else to die...
	 */
	private void finishUnload() {
		// Deregister listeners
		if (logger_ != null) { logger_.log("Removing listeners"); }
		
		// Each block releases its listener and nulls the field, so a repeated finishUnload() skips
		// it.
		if (downloadTrackerListener_ != null) {
			downloadTrackerListener_.cleanup();
			pluginInterface_.getDownloadManager().getGlobalDownloadEventNotifier().removeTrackerListener(downloadTrackerListener_);
			downloadTrackerListener_ = null;
		}
		
		if (downloadPeerListener_ != null) {
			downloadPeerListener_.cleanup();
			pluginInterface_.getDownloadManager().getGlobalDownloadEventNotifier().removePeerListener(downloadPeerListener_);
			downloadPeerListener_ = null;
		}
		
		if (pluginListener_ != null) {
			pluginInterface_.removeListener(pluginListener_);
			pluginListener_ = null;
		}
		
		if (ui_ != null) { ui_.cleanup(); ui_ = null; }

		// Wait for threads to stop; ignore exceptions
		if (logger_ != null) { logger_.log("Waiting for background threads"); }
		
		// Joins follow the interrupt order. peerMonitor_ was never started, so it is only dropped.
		if (dhtTest_ != null) {
			try { dhtTest_.join(); } catch (InterruptedException e) { /* stopping anyway */ }
			dhtTest_ = null;
		}
		if (experiment_ != null) { experiment_.joinNoThrow(); experiment_ = null; }
		if (peerMonitor_ != null) { peerMonitor_ = null; } // no waiting needed
		if (pdistCache_ != null) { pdistCache_.joinNoThrow(); pdistCache_ = null; }
		if (pidMapCache_ != null) { pidMapCache_.joinNoThrow(); pidMapCache_ = null; }
		if (peerCache_ != null) { peerCache_.joinNoThrow(); peerCache_ = null; }
		if (torrents_ != null) { torrents_ = null; }
		// Destroys the config view. After this, getConfig() returns null, so the interface
		// factories below are valid only between initialize() and unload.
		if (config_ != null) { config_.cleanup(); config_ = null; }

		// close logger when no other threads remaining
		if (logger_ != null) {
			// The logger is released last so every earlier step can still log.
			logger_.log("Plugin unloaded");
			logger_ = null;
		}
	}
	
	/* (non-Javadoc)
	 * @see org.gudy.azureus2.plugins.UnloadablePlugin#unload()
	 */
	public void unload() throws PluginException {
		// Same sequence as closedownInitiated().
		startUnload();
		finishUnload();
	}
	
	/**
	 * @return interface to (potentially) a p4p portal (via the discovery DB).
	 */
	public DiscoveryInterface getPortalDiscoveryInterface() throws IOException {
		// Host names are resolved on every call; an unresolvable host throws UnknownHostException,
		// an IOException.
		return new DiscoveryPortalDB(new InetService(InetAddress.getByName(getConfig().getPortalDBHost()), getConfig().getPortalDBPort()));
	}
	
	/**
	 * @return interface to the experiment server.
	 */
	public ExperimentQuery getExperimentInterface() throws IOException {
		return new ExperimentQuery(new InetService(InetAddress.getByName(getConfig().getExperimentHost()), getConfig().getExperimentPort()));
	}
	
	
	/**
	 * @return parameters reported for instrumentation.
	 */
	public Map<String, String> getInstrumentationParams() {
		return SELECTION_PARAMS;
	}
	
	/**
	 * The instrumentation plugin is optional: a missing plugin, missing IPC or failed invoke
	 * returns silently.
	 */
	private void doUpdateInstrumentationComponents() {
		// nothing to do if the plugin isn't initialized
		PluginInterface myPlugin = pluginInterface_;
		if (myPlugin == null) {
			return;
		}
		
		// call update methods of Instrumentation component
		PluginInterface plugin = myPlugin.getPluginManager().getPluginInterfaceByID("yaleinstrumentation");
		if (plugin == null) {
			return;
		}
		
		IPCInterface ipc = plugin.getIPC();
		if (ipc == null) {
			return;
		}
		
		try {
			ipc.invoke("updateComponents", new Object[0]);
		} catch (IPCException e) {
			return;
		}
	}
}
