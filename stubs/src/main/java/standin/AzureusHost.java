// Stand-in for the Azureus client: a plain host that loads plugins and is driven by typed commands.
package standin;

import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gudy.azureus2.plugins.*;
import org.gudy.azureus2.plugins.download.*;
import org.gudy.azureus2.plugins.peers.*;
import org.gudy.azureus2.plugins.ui.tables.*;

import com.aelitis.azureus.core.peermanager.peerdb.PeerItem;
import com.aelitis.azureus.core.peermanager.utils.PeerClassifier;

/**
 * The host: {@code --dir DIR --config FILE [--ui] [--plugin ID=CLASS ...]}, then one command a
 * line on stdin (add, announce, pex, connect, disconnect, remove, show, azureusip, set, sleep,
 * unload, quit). Commands run on the caller's thread; plugins may call in from their own.
 */
public class AzureusHost implements DownloadManager, DownloadEventNotifier, PluginManager, TableManager {
	final File dir_;
	final PrintStream out_;
	final Properties config_ = new Properties();
	final List<ResourceBundle> bundles_ = new CopyOnWriteArrayList<>();
	final HostDatabase database_ = new HostDatabase();
	byte[] identity_;
	HostUI ui_;

	private final File configFile_;
	private final boolean useUI_;
	private final Map<String, String> extraPlugins_;
	private final List<HostPlugin> plugins_ = new CopyOnWriteArrayList<>();
	private final Map<String, HostDownload> downloads_ = new ConcurrentHashMap<>();
	private final List<DownloadPeerListener> peerListeners_ = new CopyOnWriteArrayList<>();
	private final List<DownloadTrackerListener> trackerListeners_ = new CopyOnWriteArrayList<>();
	private final List<Column> columns_ = new CopyOnWriteArrayList<>();
	private volatile boolean quit_;

	/** A table column a plugin adds; show fills its cells for the Peers table. */
	private record Column(String tableId, String columnId, List<TableCellRefreshListener> listeners) implements TableColumn {
		/** Layout only matters to a drawn table. */
		public void initialize(int align, int position, int width) {}
		/**
		 * The type is dropped here, whereas an Azureus table column records it.
		 */
		public void setType(int type) {}
		public void addCellRefreshListener(TableCellRefreshListener l) { listeners.add(l); }
		public void removeCellRefreshListener(TableCellRefreshListener l) { listeners.remove(l); }
	}

	/** extraPlugins: ID to class name, loaded after the one in plugin.properties. */
	public AzureusHost(File dir, File config, boolean ui, Map<String, String> extraPlugins, PrintStream out) {
		dir_ = dir;
		configFile_ = config;
		useUI_ = ui;
		extraPlugins_ = extraPlugins;
		out_ = out;
	}

	/** Loads and initializes the plugins, prints their config pages, then initializationComplete. */
	public void start() throws Exception {
		dir_.mkdirs();
		File idFile = new File(dir_, "identity");
		if (!idFile.exists()) {
			byte[] id = new byte[20];
			new SecureRandom().nextBytes(id);
			Files.write(idFile.toPath(), id);
		}
		identity_ = Files.readAllBytes(idFile.toPath());
		if (configFile_.exists()) {
			try (InputStream in = new FileInputStream(configFile_)) {
				config_.load(in);
			}
		}
		if (useUI_)
			ui_ = new HostUI();

		Properties desc = new Properties();
		try (InputStream in = AzureusHost.class.getResourceAsStream("/plugin.properties")) {
			desc.load(in);
		}
		Map<String, String> all = new LinkedHashMap<>();
		all.put(desc.getProperty("plugin.id"), desc.getProperty("plugin.class"));
		all.putAll(extraPlugins_);
		for (Map.Entry<String, String> e : all.entrySet()) {
			out_.println("plugin " + e.getKey() + " " + e.getValue());
			Plugin plugin = (Plugin)Class.forName(e.getValue()).getDeclaredConstructor().newInstance();
			HostPlugin pi = new HostPlugin(this, e.getKey(), plugin);
			plugins_.add(pi);
			plugin.initialize(pi);
			pi.printConfigPages();
		}
		for (HostPlugin pi : plugins_)
			for (PluginListener l : pi.listeners_)
				l.initializationComplete();
		out_.println("ready");
	}

	/** Runs one command line; false once quit has run. */
	public boolean execute(String line) {
		String[] a = line.trim().split("\\s+");
		if (quit_ || a[0].isEmpty() || a[0].startsWith("#"))
			return !quit_;
		try {
			switch (a[0]) {
				case "add": add(a[1], Long.parseLong(a[2]), a[3]); break;
				case "announce": announce(download(a[1]), a); break;
				case "pex": pex(download(a[1]), a); break;
				case "connect": connect(download(a[1]), Integer.parseInt(a[2])); break;
				case "disconnect": disconnect(download(a[1]), a[2]); break;
				case "remove": remove(a[1]); break;
				case "show": show(download(a[1])); break;
				case "azureusip":
					PeerClassifier.addAzureusIP(a[1]);
					out_.println("azureusip " + a[1]);
					break;
				case "set":
					config_.setProperty(a[1], a[2]);
					out_.println("set " + a[1] + "=" + a[2]);
					break;
				case "sleep": Thread.sleep((long)(Double.parseDouble(a[1]) * 1000)); break;
				case "unload": unload(); break;
				case "quit": quit(); break;
				default: out_.println("unknown command: " + line.trim());
			}
		} catch (Exception e) {
			out_.println("error: " + line.trim() + ": " + e);
		}
		return !quit_;
	}

	private HostDownload download(String name) {
		HostDownload d = downloads_.get(name);
		if (d == null)
			throw new IllegalArgumentException("no torrent " + name);
		return d;
	}

	/** IP:TCP:UDP to a peer item. */
	private static PeerItem peer(String s, byte source) {
		String[] f = s.split(":");
		return new PeerItem(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]), source);
	}

	private void add(String name, long size, String url) throws Exception {
		if (downloads_.containsKey(name))
			throw new IllegalArgumentException("torrent exists: " + name);
		HostDownload d = new HostDownload(name, size, new URL(url));
		downloads_.put(name, d);
		out_.println("added " + name);
		// Listeners learn of the peer manager as soon as the torrent is added, while Azureus only
		// creates one once the download is started.
		for (DownloadPeerListener l : peerListeners_)
			l.peerManagerAdded(d, d.getPeerManager());
	}

	private record AnnouncedPeer(String getAddress, int getPort, int getUDPPort) implements DownloadAnnounceResultPeer {}
	private record AnnounceResult(Download getDownload, DownloadAnnounceResultPeer[] getPeers) implements DownloadAnnounceResult {}

	private void announce(HostDownload d, String[] a) {
		DownloadAnnounceResultPeer[] peers = new DownloadAnnounceResultPeer[a.length - 2];
		for (int i = 2; i < a.length; i++) {
			PeerItem p = peer(a[i], PeerItem.SOURCE_TRACKER);
			d.database().addDiscoveredPeer(p);
			peers[i - 2] = new AnnouncedPeer(p.getIP(), p.getTCPPort(), p.getUDPPort());
		}
		out_.println("announced " + d.getName() + " " + peers.length);
		for (DownloadTrackerListener l : trackerListeners_)
			l.announceResult(new AnnounceResult(d, peers));
	}

	private void pex(HostDownload d, String[] a) {
		PeerItem[] peers = new PeerItem[a.length - 2];
		for (int i = 2; i < a.length; i++)
			peers[i - 2] = peer(a[i], PeerItem.SOURCE_PEER_EXCHANGE);
		d.database().setCachedPeers(peers);
		out_.println("pex " + d.getName() + " " + peers.length);
	}

	/** One peer at a time, so each peerAdded sees the queue as it is then. */
	private void connect(HostDownload d, int n) {
		for (int i = 0; i < n; i++) {
			List<PeerItem> queue = d.database().takeDiscoveredPeers(1);
			if (queue.isEmpty())
				break;
			HostDownload.HostPeer p = new HostDownload.HostPeer(queue.get(0));
			d.connected_.add(p);
			out_.println("connected " + d.getName() + " " + p);
			for (PeerManagerListener l : d.getPeerManager().getListeners())
				l.peerAdded(d.getPeerManager(), p);
		}
	}

	private void disconnect(HostDownload d, String peer) {
		for (HostDownload.HostPeer p : d.connected_) {
			if (p.toString().equals(peer)) {
				d.connected_.remove(p);
				out_.println("disconnected " + d.getName() + " " + p);
				for (PeerManagerListener l : d.getPeerManager().getListeners())
					l.peerRemoved(d.getPeerManager(), p);
				return;
			}
		}
		throw new IllegalArgumentException("not connected: " + peer);
	}

	private void remove(String name) {
		HostDownload d = download(name);
		downloads_.remove(name);
		out_.println("removed " + name);
		for (DownloadPeerListener l : peerListeners_)
			l.peerManagerRemoved(d, d.getPeerManager());
	}

	/** The discovered queue in order, then the connected peers with user data and Peers columns. */
	private void show(HostDownload d) {
		List<PeerItem> queue = d.database().takeDiscoveredPeers(0);
		out_.println("torrent " + d.getName() + " discovered=" + queue.size() + " connected=" + d.connected_.size());
		for (PeerItem p : queue)
			out_.println("  discovered " + p + " " + PeerItem.convertSourceString(p.getSource()));
		for (HostDownload.HostPeer p : d.connected_) {
			StringBuilder sb = new StringBuilder("  connected ").append(p);
			sb.append(" LOG_KIND=").append(p.getUserData("LOG_KIND"));
			sb.append(" LOG_TAGS=").append(p.getUserData("LOG_TAGS"));
			for (Column c : columns_) {
				if (!c.tableId().equals("Peers"))
					continue;
				String[] text = new String[1];
				TableCell cell = new TableCell() {
					public Object getDataSource() { return p; }
					public void setText(String t) { text[0] = t; }
				};
				for (TableCellRefreshListener l : c.listeners())
					l.refresh(cell);
				sb.append(' ').append(c.columnId()).append('=').append(text[0]);
			}
			out_.println(sb);
		}
	}

	private void unload() throws Exception {
		for (HostPlugin pi : plugins_) {
			if (pi.plugin_ instanceof UnloadablePlugin) {
				((UnloadablePlugin)pi.plugin_).unload();
				out_.println("unloaded " + pi.id_);
			}
		}
	}

	/** closedownInitiated, then closedownComplete, on the listeners registered now; the UI ends. */
	private void quit() {
		List<PluginListener> listeners = new ArrayList<>();
		for (HostPlugin pi : plugins_)
			listeners.addAll(pi.listeners_);
		for (PluginListener l : listeners)
			l.closedownInitiated();
		for (PluginListener l : listeners)
			l.closedownComplete();
		if (ui_ != null)
			ui_.close();
		quit_ = true;
		out_.println("quit");
	}

	/** The label of a resource key in the integrated bundles, else the key. */
	String resolve(String key) {
		for (ResourceBundle b : bundles_)
			if (b.containsKey(key))
				return b.getString(key);
		return key;
	}

	public DownloadEventNotifier getGlobalDownloadEventNotifier() { return this; }
	public Download[] getDownloads() { return downloads_.values().toArray(new Download[0]); }
	public void addPeerListener(DownloadPeerListener l) { peerListeners_.add(l); }
	public void removePeerListener(DownloadPeerListener l) { peerListeners_.remove(l); }
	public void addTrackerListener(DownloadTrackerListener l) { trackerListeners_.add(l); }
	public void removeTrackerListener(DownloadTrackerListener l) { trackerListeners_.remove(l); }

	public PluginInterface getPluginInterfaceByID(String id) {
		for (HostPlugin pi : plugins_)
			if (pi.id_.equals(id))
				return pi;
		return null;
	}

	public TableColumn createColumn(String tableId, String columnId) { return new Column(tableId, columnId, new CopyOnWriteArrayList<>()); }
	public void addColumn(TableColumn column) { columns_.add((Column)column); }

	public static void main(String[] args) throws Exception {
		File dir = null;
		File config = null;
		boolean ui = false;
		Map<String, String> extra = new LinkedHashMap<>();
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "--dir": dir = new File(args[++i]); break;
				case "--config": config = new File(args[++i]); break;
				case "--ui": ui = true; break;
				case "--plugin":
					String[] kv = args[++i].split("=", 2);
					extra.put(kv[0], kv[1]);
					break;
				default: dir = null; i = args.length;
			}
		}
		if (dir == null || config == null) {
			System.err.println("usage: AzureusHost --dir DIR --config FILE [--ui] [--plugin ID=CLASS ...]");
			System.exit(2);
		}
		AzureusHost host = new AzureusHost(dir, config, ui, extra, System.out);
		try {
			host.start();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && host.execute(line)) {
		}
		if (line == null)
			host.execute("quit");
	}
}
