package net.welvivo.cs.p4p.p2p.azureus.client;

import org.gudy.azureus2.plugins.ui.model.BasicPluginConfigModel;

/**
 * Performs configuration of the P4P plugin.
 * Displays a UI and manages getting configuration values.
 */
public final class Config {
	// where the resources are stored "in the jar"
	private static final String RESOURCE_NAME_PREFIX = "net.welvivo.cs.p4p.";
	/**
	 * Bundle of localised display names, integrated in the constructor; every resource name from
	 * getResourceName() must be a key in it.
	 */
	private static final String RESOURCE_NAMES_PATH = RESOURCE_NAME_PREFIX + "p2p.azureus.client.Messages";
	/**
	 * Title key of the plugin's config page, resolved through the bundle above.
	 */
	private static final String RESOURCE_NAME_DISPLAY = RESOURCE_NAME_PREFIX + "PluginName";

	/**
	 * Base class for a configuration item.
	 */
	private class ConfigItem<T> {
		/**
		 * The name of the resource referencing the Display Name item in the ?.properties file.
		 */
		private String resourceName_;
		
		/**
		 * The key used in the configuration files for the property.
		 */
		private String key_;
		
		/**
		 * The default value for this item.
		 */
		private T default_;
		
		
		// Accessors /////////////////////////////////////////////////////////////////
		/**
		 * Getter for the Resource Name field (name is included with the prefix).
		 */
		public final String getResourceName() {
			// Adds the shared prefix, so "Enabled" becomes "net.welvivo.cs.p4p.Enabled"; that key
			// must exist in the Messages bundle or the label will not resolve.
			return RESOURCE_NAME_PREFIX + resourceName_;
		}
		
		/**
		 * Getter for the Key field.
		 */
		public final String getKey() {
			return key_;
		}
		
		/**
		 * Getter for the Default field.
		 */
		public final T getDefault() {
			return default_;
		}
		
		
		// Methods /////////////////////////////////////////////////////////////////////
		/**
		 * Parameterized Constructor
		 * @param resourceName Used to construct the ResourceName and Key values.
		 * @param dflt Value to set as the Default value for this item.
		 */
		public ConfigItem(String resourceName, T dflt) {
			resourceName_ = resourceName;
			// The stored key is the upper-cased name, e.g. "PIDQueryInterval" becomes
			// "PIDQUERYINTERVAL". Renaming an item changes the key, so values saved under the old
			// name are no longer read. Two names differing only in case would share one key. A
			// null name throws here.
			key_ = resourceName_.toUpperCase();
			default_ = dflt;
		}
	}
	
	/**
	 * Interface for a String-based configuration item.
	 */
	private final class ConfigItemString extends ConfigItem<String> {
		/**
		 * Parameterized Constructor
		 * @param resourceName Used to construct the ResourceName and Key values.
		 * @param dflt Value to set as the Default value for this item.
		 */
		public ConfigItemString(String resourceName, String dflt) {
			super(resourceName, dflt);
		}
		
		/**
		 * Get this value through the configuration manager.
		 */
		public String getValue() {
			// Reads the stored value on every call, falling back to the default when none is
			// stored. These inner classes reach the enclosing plugin_, which is assigned only in
			// the Config constructor body after the field initializers run, so getValue() must not
			// be called before construction completes.
			return plugin_.getPluginInterface().getPluginconfig().getPluginStringParameter(getKey(), getDefault());
		}
		
		/**
		 * Add this config item to the GUI.
		 */
		public void addToConfig(BasicPluginConfigModel cfgView) {
			cfgView.addStringParameter2(getKey(), getResourceName(), getDefault());
		}
	}
	
	/**
	 * Interface for an Integer-based configuration item.
	 */
	private final class ConfigItemInteger extends ConfigItem<Integer> {
		/**
		 * Parameterized Constructor
		 * @param resourceName Used to construct the ResourceName and Key values.
		 * @param dflt Value to set as the Default value for this item.
		 */
		public ConfigItemInteger(String resourceName, Integer dflt) {
			super(resourceName, dflt);
		}
		
		/**
		 * Get this value through the configuration manager.
		 */
		public Integer getValue() {
			// The int returned by the plugin config is boxed here and unboxed again by the int
			// getters below.
			return plugin_.getPluginInterface().getPluginconfig().getPluginIntParameter(getKey(), getDefault());
		}
		
		/**
		 * Add this config item to the GUI.
		 */
		public void addToConfig(BasicPluginConfigModel cfgView) {
			cfgView.addIntParameter2(getKey(), getResourceName(), getDefault());
		}
	}
	
	/**
	 * Interface for an Float-based configuration item.
	 */
	private final class ConfigItemFloat extends ConfigItem<Float> {
		/**
		 * Parameterized Constructor
		 * @param resourceName Used to construct the ResourceName and Key values.
		 * @param dflt Value to set as the Default value for this item.
		 */
		public ConfigItemFloat(String resourceName, Float dflt) {
			super(resourceName, dflt);
		}
		
		/**
		 * Get this value through the configuration manager.
		 */
		public Float getValue() {
			// Float items have no GUI control, so they can only be changed through the stored
			// plugin config.
			return plugin_.getPluginInterface().getPluginconfig().getPluginFloatParameter(getKey(), getDefault());
		}
		
		/**
		 * Float items are not added to the GUI.
		 */
		public void addToConfig(BasicPluginConfigModel cfgView) {
		}
	}
	
	/**
	 * Iterface for a Boolean-based configuration item.
	 */
	private final class ConfigItemBoolean extends ConfigItem<Boolean> {
		/**
		 * Parameterized Constructor
		 * @param resourceName Used to construct the ResourceName and Key values.
		 * @param dflt Value to set as the Default value for this item.
		 */
		public ConfigItemBoolean(String resourceName, Boolean dflt) {
			super(resourceName, dflt);
		}
		
		/**
		 * Get this value through the configuration manager.
		 */
		public Boolean getValue() {
			return plugin_.getPluginInterface().getPluginconfig().getPluginBooleanParameter(getKey(), getDefault());
		}
		
		/**
		 * Add this config item to the GUI.
		 */
		public void addToConfig(BasicPluginConfigModel cfgView) {
			cfgView.addBooleanParameter2(getKey(), getResourceName(), getDefault());
		}
	}
	
	/**
	 * True if plugin is enabled; false if disabled.
	 */
	private ConfigItemBoolean cfgEnabled_ = new ConfigItemBoolean("Enabled", true);
	/**
	 * Like every getter below, this re-reads the config on each call, so a changed value is seen
	 * on the next read.
	 */
	public boolean getEnabled() { return cfgEnabled_.getValue(); }
	
	/**
	 * Number of seconds to wait between successive queries of connected peers to refresh their PIDs.
	 */
	private ConfigItemInteger cfgPIDQueryInterval_ = new ConfigItemInteger("PIDQueryInterval", 1);
	public int getPIDQueryInterval() { return cfgPIDQueryInterval_.getValue(); }
	
	/**
	 * Number of peers to batch for a single query to get their PIDs.
	 */
	private ConfigItemInteger cfgPIDQueryBatch_ = new ConfigItemInteger("PIDQueryBatch", 50);
	public int getPIDQueryBatch() { return cfgPIDQueryBatch_.getValue(); }
	
	/**
	 * Number of seconds to wait between successive attempts to get this node's own PID.
	 */
	private ConfigItemInteger cfgPIDQuerySelfInterval_ = new ConfigItemInteger("PIDQuerySelfInterval", 86400);
	/**
	 * 86400 s = 1 day.
	 */
	public int getPIDQuerySelfInterval() { return cfgPIDQuerySelfInterval_.getValue(); }
	
	/**
	 * Number of seconds to wait between successive queries for the Pid -> IP Map
	 */
	private ConfigItemInteger cfgPIDMapQueryInterval_ = new ConfigItemInteger("PIDMapQueryInterval", 259200); // every 3 days
	/**
	 * 259200 s = 3 * 86400. P4PPlugin multiplies this by 1000 as an int, so values above 2,147,483
	 * s overflow.
	 */
	public int getPIDMapQueryInterval() { return cfgPIDMapQueryInterval_.getValue(); }
	
	/**
	 * Number of seconds to wait between successive queries for the PDistance Map
	 */
	private ConfigItemInteger cfgPDistQueryInterval_ = new ConfigItemInteger("PDistQueryInterval", 1200); // every 20 minutes
	/**
	 * 1200 s = 20 * 60. It is also multiplied by 1000 as an int by P4PPlugin.
	 */
	public int getPDistQueryInterval() { return cfgPDistQueryInterval_.getValue(); }
	
	/**
	 * Number of seconds to wait between successive queries for a potential p4p portal to check if it's correct.
	 */
	private ConfigItemInteger cfgPortalDiscoverInterval_ = new ConfigItemInteger("PortalDiscoverInterval", 1200); // every 20 minutes
	public int getPortalDiscoverInterval() { return cfgPortalDiscoverInterval_.getValue(); }
	
	/**
	 * Alternate portal host option:  if set, overrides portal discovery; if empty, performs portal discovery.
	 */
	private ConfigItemString cfgPortalHost_ = new ConfigItemString("PortalHost", "");
	/**
	 * The empty default selects the discovery behaviour described above.
	 */
	public String getPortalHost() { return cfgPortalHost_.getValue(); }
	
	/**
	 * Alternate portal port option:  ignored unless PortalHost is set.
	 */
	private ConfigItemInteger cfgPortalPort_ = new ConfigItemInteger("PortalPort", 6671);
	public int getPortalPort() { return cfgPortalPort_.getValue(); }
	
	/**
	 * Alternate Portal Discovery DB host option
	 */
	private ConfigItemString cfgPortalDBHost_ = new ConfigItemString("PortalDBHost", "discovery-db.example");
	public String getPortalDBHost() { return cfgPortalDBHost_.getValue(); }
	
	/**
	 * Alternate Portal Discovery DB port option
	 */
	private ConfigItemInteger cfgPortalDBPort_ = new ConfigItemInteger("PortalDBPort", 6670);
	public int getPortalDBPort() { return cfgPortalDBPort_.getValue(); }
	
	/**
	 * As the first value, this number serves as the minimum estimate for download speed (in bps) of the client.  This will be replaced with max observed speed.
	 */
	private ConfigItemInteger cfgMinDownloadBPS_ = new ConfigItemInteger("MinDownloadBPS", 1048576); // 1 Mbps
	/**
	 * 1048576 = 1024 * 1024.
	 */
	public int getMinDownloadBPS() { return cfgMinDownloadBPS_.getValue(); }
	
	/**
	 * The maximum value that we consider for download speed (in bps) of the client.
	 */
	private ConfigItemInteger cfgMaxDownloadBPS_ = new ConfigItemInteger("MaxDownloadBPS", 200 * 1024 * 1024); // 200Mbps
	/**
	 * 200 * 1024 * 1024 = 209,715,200, well under Integer.MAX_VALUE (2,147,483,647), which caps
	 * any stored value.
	 */
	public int getMaxDownloadBPS() { return cfgMaxDownloadBPS_.getValue(); }
	
	/**
	 * Multiplier for measured seconds between peer connection being initiated and peer connection to be killed.
	 */
	private ConfigItemInteger cfgPeerLifetimeMultiplier_ = new ConfigItemInteger("PeerLifetimeMultiplier", 2);
	public int getPeerLifetimeMultiplier() { return cfgPeerLifetimeMultiplier_.getValue(); }
	
	/**
	 * Maximum number of peers to consider when selecting peers.
	 */
	private ConfigItemInteger cfgMaxSelectedPeers_ = new ConfigItemInteger("MaxSelectedPeers", 100);
	public int getMaxSelectedPeers() { return cfgMaxSelectedPeers_.getValue(); }
	
	/**
	 * P4P:  percent chance of choosing a same-pid peer
	 */
	private ConfigItemFloat cfgSimpleAlgIntrapidPct_ = new ConfigItemFloat("SimpleAlgIntrapidPct", 0.7f);
	/**
	 * Stored as a fraction in 0..1, not 0..100: 0.7 means 70%. The defaults in this group rise
	 * 0.7, 0.8, 1.0, ending at 1.0.
	 */
	public float getSimpleAlgIntrapidPct() { return cfgSimpleAlgIntrapidPct_.getValue(); }
	
	/**
	 * P4P:  percent chance of choosing a same-pid or same-pdistance peer
	 */
	private ConfigItemFloat cfgSimpleAlgIntradomainPct_ = new ConfigItemFloat("SimpleAlgIntradomainPct", 0.8f);
	public float getSimpleAlgIntradomainPct() { return cfgSimpleAlgIntradomainPct_.getValue(); }
	
	/**
	 * P4P:  percent chance of choosing any peer
	 */
	private ConfigItemFloat cfgSimpleAlgInterdomainPct_ = new ConfigItemFloat("SimpleAlgInterdomainPct", 1.0f);
	/**
	 * The float is widened to double here and in the unchoke counterpart.
	 */
	public double getSimpleAlgInterdomainPct() { return cfgSimpleAlgInterdomainPct_.getValue(); }
	
	/**
	 * P/S:  percent chance of choosing a same-pid peer
	 */
	private ConfigItemFloat cfgSimpleAlgIntrapidUnchokePct_ = new ConfigItemFloat("SimpleAlgIntrapidUnchokePct", 0.5714286f);
	/**
	 * 0.5714286f is about 4/7 (0.571428...), and the next default, 0.85714287f, is about 6/7. The
	 * last default in the group is 1.0.
	 */
	public float getSimpleAlgIntrapidUnchokePct() { return cfgSimpleAlgIntrapidUnchokePct_.getValue(); }
	
	/**
	 * P/S:  percent chance of choosing a same-pid or same-pdistance peer
	 */
	private ConfigItemFloat cfgSimpleAlgIntradomainUnchokePct_ = new ConfigItemFloat("SimpleAlgIntradomainUnchokePct", 0.85714287f);
	public float getSimpleAlgIntradomainUnchokePct() { return cfgSimpleAlgIntradomainUnchokePct_.getValue(); }
	
	/**
	 * P/S:  percent chance of choosing any peer
	 */
	private ConfigItemFloat cfgSimpleAlgInterdomainUnchokePct_ = new ConfigItemFloat("SimpleAlgInterdomainUnchokePct", 1.0f);
	public double getSimpleAlgInterdomainUnchokePct() { return cfgSimpleAlgInterdomainUnchokePct_.getValue(); }
	
	/**
	 * Period for scanning connection list for possible peer-eXchange or 'alternate peer source' peers to feed into the ConnectionMonitor.
	 */
	private ConfigItemInteger cfgPEXCheckIntervalMs_ = new ConfigItemInteger("PEXCheckIntervalMS", 2000); // every 2 seconds
	/**
	 * Milliseconds, unlike the second-based intervals above: 2000 ms = 2 s.
	 */
	public int getPEXCheckIntervalMS() { return cfgPEXCheckIntervalMs_.getValue(); }
	
	/**
	 * Delay used when scheduling peers.
	 */
	private ConfigItemInteger cfgPeerScheduleDelay_ = new ConfigItemInteger("PeerScheduleDelay", 5);
	public int getPeerScheduleDelay() { return cfgPeerScheduleDelay_.getValue(); }
	
	/**
	 * The interval for querying for experiment results.  If set to 0, then experiment logging is "disabled".
	 */
	private ConfigItemInteger cfgExperimentQueryInterval_ = new ConfigItemInteger("ExperimentQueryInterval", 7200);
	/**
	 * 7200 s = 2 hours; 0 turns experiment logging off.
	 */
	public int getExperimentQueryInterval() { return cfgExperimentQueryInterval_.getValue(); }
	
	/**
	 * True: override experiment results with specified experiment results; False: use value given by portal.
	 */
	private ConfigItemBoolean cfgExperimentOverrideEnabled_ = new ConfigItemBoolean("ExperimentOverrideEnabled", false);
	public boolean getExperimentOverrideEnabled() { return cfgExperimentOverrideEnabled_.getValue(); }
	
	/**
	 * [OVERRIDE] The host-address of the experiment server.
	 */
	private ConfigItemString cfgExperimentHost_ = new ConfigItemString("ExperimentHost", "experiment-server.example");
	public String getExperimentHost() { return cfgExperimentHost_.getValue(); }
	
	/**
	 * [OVERRIDE] The port on the host-address of the experiment server.
	 */
	private ConfigItemInteger cfgExperimentPort_ = new ConfigItemInteger("ExperimentPort", 6675);
	public int getExperimentPort() { return cfgExperimentPort_.getValue(); }
	
	
	/**
	 * The plugin that hosts this config.  Needed to gain access to PluginInterface.
	 */
	private P4PPlugin plugin_;
	
	/**
	 * The config view that handles our settings for the plugin tab.
	 */
	private BasicPluginConfigModel cfgView_;
	
	
	
	/**
	 * Parameterized Constructor.
	 * @param plugin P4P Plugin for which this Configuration is being performed.
	 */
	public Config(P4PPlugin plugin) {
		// store plugin for convenience
		plugin_ = plugin;
		
		// set the language resources file path
		plugin_.getPluginInterface().getUtilities().getLocaleUtilities().integrateLocalisedMessageBundle(RESOURCE_NAMES_PATH);
		// Created after the bundle is integrated so the title key can resolve. Only the Enabled
		// item is added to this view; all other items are edited only through the stored config.
		// cleanup() destroys this model.
		cfgView_ = plugin_.getPluginInterface().getUIManager().createBasicPluginConfigModel(RESOURCE_NAME_DISPLAY);
		
		// add our config items to the config view
		cfgEnabled_.addToConfig(cfgView_);
	}
	
	/**
	 * Performs necessary cleanup of Configuration, including:
	 * - Destroy the config view (uinstantiates all UI components created from view and leaves view unusable).
	 * 
	 */
	public void cleanup() {
		// destroy our config view
		cfgView_.destroy();
	}
}
