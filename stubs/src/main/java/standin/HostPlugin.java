// Stand-in for the Azureus client: what the host gives one loaded plugin (its PluginInterface).
package standin;

import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gudy.azureus2.plugins.*;
import org.gudy.azureus2.plugins.ddb.*;
import org.gudy.azureus2.plugins.download.*;
import org.gudy.azureus2.plugins.ipc.*;
import org.gudy.azureus2.plugins.logging.*;
import org.gudy.azureus2.plugins.torrent.*;
import org.gudy.azureus2.plugins.ui.*;
import org.gudy.azureus2.plugins.ui.model.*;
import org.gudy.azureus2.plugins.ui.tables.*;
import org.gudy.azureus2.plugins.utils.*;
import org.gudy.azureus2.plugins.utils.security.SecurityManager;

/**
 * A plugin's view of the host: config from the host's properties (keys as given, typed getters
 * parse the stored string, else the default), a logger printing {@code [channel] text}, the
 * shared plugin directory and identity, config pages, and IPC calls on the plugin object.
 */
final class HostPlugin implements PluginInterface, PluginConfig, Logger, Utilities, LocaleUtilities,
		SecurityManager, UIManager, IPCInterface {
	final AzureusHost host_;
	final String id_;
	final Plugin plugin_;
	final List<PluginListener> listeners_ = new CopyOnWriteArrayList<>();
	private final List<ConfigPage> pages_ = new CopyOnWriteArrayList<>();

	HostPlugin(AzureusHost host, String id, Plugin plugin) {
		host_ = host;
		id_ = id;
		plugin_ = plugin;
	}

	/** A config page: parameters of type b(oolean), i(nt) or s(tring) with key, label key, default. */
	private final class ConfigPage implements BasicPluginConfigModel {
		final String titleKey_;
		final List<Object[]> params_ = new ArrayList<>();

		ConfigPage(String titleKey) { titleKey_ = titleKey; }

		public void addBooleanParameter2(String key, String resourceName, boolean dflt) { params_.add(new Object[] {'b', key, resourceName, dflt}); }
		public void addIntParameter2(String key, String resourceName, int dflt) { params_.add(new Object[] {'i', key, resourceName, dflt}); }
		public void addStringParameter2(String key, String resourceName, String dflt) { params_.add(new Object[] {'s', key, resourceName, dflt}); }
		public void destroy() { pages_.remove(this); }
	}

	/** Prints each config page: its title, then {@code   LABEL [KEY] = VALUE} a parameter. */
	void printConfigPages() {
		for (ConfigPage page : pages_) {
			host_.out_.println("config page " + host_.resolve(page.titleKey_));
			for (Object[] p : page.params_) {
				String key = (String)p[1];
				Object value = p[0].equals('b') ? getPluginBooleanParameter(key, (Boolean)p[3])
						: p[0].equals('i') ? getPluginIntParameter(key, (Integer)p[3]) : getPluginStringParameter(key, (String)p[3]);
				host_.out_.println("  " + host_.resolve((String)p[2]) + " [" + key + "] = " + value);
			}
		}
	}

	public Logger getLogger() { return this; }
	public PluginConfig getPluginconfig() { return this; }
	public Utilities getUtilities() { return this; }
	public UIManager getUIManager() { return this; }
	public DownloadManager getDownloadManager() { return host_; }
	public String getPluginDirectoryName() { return host_.dir_.getAbsolutePath(); }
	public void addListener(PluginListener l) { listeners_.add(l); }
	public void removeListener(PluginListener l) { listeners_.remove(l); }
	public PluginManager getPluginManager() { return host_; }
	public IPCInterface getIPC() { return this; }
	public DistributedDatabase getDistributedDatabase() { return host_.database_; }

	public String getPluginStringParameter(String key, String dflt) { return host_.config_.getProperty(key, dflt); }

	public int getPluginIntParameter(String key, int dflt) {
		try {
			return Integer.parseInt(host_.config_.getProperty(key).trim());
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	public float getPluginFloatParameter(String key, float dflt) {
		try {
			return Float.parseFloat(host_.config_.getProperty(key).trim());
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	public boolean getPluginBooleanParameter(String key, boolean dflt) {
		String v = host_.config_.getProperty(key);
		return v == null ? dflt : Boolean.parseBoolean(v.trim());
	}

	public LoggerChannel getChannel(String name) {
		return new LoggerChannel() {
			public void log(String text) { host_.out_.println("[" + name + "] " + text); }
			public void log(String text, Throwable error) { log(text + ": " + error); }
			public void log(Torrent torrent, String text) { log(torrent.getName() + ": " + text); }
			public boolean isEnabled() { return true; }
		};
	}

	public LocaleUtilities getLocaleUtilities() { return this; }
	public SecurityManager getSecurityManager() { return this; }
	public byte[] getIdentity() { return host_.identity_.clone(); }

	public void integrateLocalisedMessageBundle(String name) {
		host_.bundles_.add(ResourceBundle.getBundle(name, Locale.getDefault(), plugin_.getClass().getClassLoader()));
	}

	public BasicPluginConfigModel createBasicPluginConfigModel(String titleKey) {
		ConfigPage page = new ConfigPage(titleKey);
		pages_.add(page);
		return page;
	}

	/** With --ui the listener is attached at once; the host never detaches a UI. */
	public void addUIListener(UIManagerListener l) {
		if (host_.ui_ != null)
			l.UIAttached(host_.ui_);
	}

	public void removeUIListener(UIManagerListener l) {}
	public TableManager getTableManager() { return host_; }

	/** Calls the plugin's public method of that name taking that many arguments. */
	public Object invoke(String methodName, Object[] params) throws IPCException {
		for (Method m : plugin_.getClass().getMethods()) {
			if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
				try {
					return m.invoke(plugin_, params);
				} catch (Exception e) {
					throw new IPCException(e);
				}
			}
		}
		throw new IPCException(new NoSuchMethodException(methodName));
	}
}
