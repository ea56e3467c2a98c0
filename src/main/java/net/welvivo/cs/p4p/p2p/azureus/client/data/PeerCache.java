/*
 * Keeps a thread-safe mapping from swarm peers to PIDs, indexed both by peer and by PID. addPeers
 * resolves peers at once from the plugin's PID map when one is loaded, and otherwise queues them
 * as pending. A single background query task finds a Portal server, asks it for this host's
 * external address and PID, and resolves pending peers in batches over REST. The portal query runs
 * without the lock, so peers removed during it are recorded in removedPeers_ and left out when
 * results are stored.
 */
package net.welvivo.cs.p4p.p2p.azureus.client.data;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.welvivo.cs.p4p.api.APIBase;
import net.welvivo.cs.p4p.api.data.InetService;
import net.welvivo.cs.p4p.api.data.PID;
import net.welvivo.cs.p4p.p2p.azureus.client.P4PPlugin;
import net.welvivo.cs.p4p.portal.api.QueryREST;

import org.gudy.azureus2.plugins.peers.PeerDescriptor;

import se.kth.nada.router.RoutingTable;

/**
 * Thread-safe mapping of peers to PIDs.
 * 
 * Maintains a cache of IP-to-PID records.
 */
public final class PeerCache extends QueryCache {
	
	/**
	 * Sent as the address list in the self query; the first entry of the reply is read as this
	 * host's external address and PID.
	 */
	private static final Collection<InetAddress> EMPTY_ADDRS = new ArrayList<InetAddress>();
	/**
	 * Fallback PID for any peer whose lookup or portal reply gives no PID; such peers are still
	 * indexed under it.
	 */
	public static final PID UNKNOWN_PID = new PID("none", 0, true);
	
	private final class PIDQueryTask extends QueryTask {
		
		public PIDQueryTask(int interval) {
			super(interval);
		}
		
		/**
		 * A configured host takes precedence, and if it does not resolve the method returns null
		 * without trying discovery; only a null or empty host falls through to the discovery
		 * interface.
		 */
		private InetService discoverPortalServer() {
			try {
				String portalServerHost = getPlugin().getConfig().getPortalHost();
				if (portalServerHost != null && portalServerHost.length() > 0)
					return new InetService(InetAddress.getByName(portalServerHost), getPlugin().getConfig().getPortalPort());
			} catch (UnknownHostException e) {
				getPlugin().getLogger().log("Invalid user-specified Portal Server: " + e);
				return null;
			}
			try {
				return getPlugin().getPortalDiscoveryInterface().discover();
			} catch (APIBase.HTTPErrorException e) {
				getPlugin().getLogger().log("Portal discovery failed: HTTP error " + e.getCode() + " " + e.getReason());
			} catch (IOException e) {
				getPlugin().getLogger().log("Portal discovery failed: " + e);
			}
			return null;
		}
		
		/**
		 * Returns null on I/O failure, which each caller treats as "retry on a later pass".
		 */
		private Map<InetAddress, PID> queryPIDs(InetService portalServer,
				Collection<InetAddress> ips) {
			try {
				return new QueryREST(portalServer).getPIDs(ips);
			} catch (IOException e) {
				getPlugin().getLogger().log("Failed to query PIDs: " + e);
				return null;
			}
		}
		
		/**
		 * portalServer_ is overwritten even with null, so a failed discovery halts self and peer
		 * queries until a later discovery succeeds.
		 */
		private void doPortalDiscovery() {
			portalServer_ = discoverPortalServer();
			getPlugin().getLogger().log("Located Portal server " + portalServer_);
		}
		
		private void doSelfQuery() {
			if (portalServer_ == null)
				return;
			
			Map<InetAddress, PID> pids = queryPIDs(portalServer_, EMPTY_ADDRS);
			if (pids == null)
				return;
			
			Map.Entry<InetAddress, PID> e = pids.entrySet().iterator().next();
			if (getPlugin().getLogger().isEnabled())
				getPlugin().getLogger().log("External IP address is " + e.getKey() + " in PID " + e.getValue());
			// Both fields are set together under the lock, so a caller holding the lock never sees
			// a PID paired with a stale address.
			synchronized (PeerCache.this) {
				selfPid_ = e.getValue();
				selfIp_ = e.getKey();
			}
		}
		
		private void doPeersQuery() {
			
			int maxQueryBatch = getPlugin().getConfig().getPIDQueryBatch();
			
			// Takes at most maxQueryBatch pending peers in insertion order, removing them under
			// the lock so that the slow portal query runs without holding it. None are taken while
			// no portal is known, so they stay pending.
			Collection<PeerDescriptor> peers = new ArrayList<PeerDescriptor>(maxQueryBatch);
			synchronized (PeerCache.this) {
				for (PeerDescriptor peer : pendingPeers_) {
					if (portalServer_ == null || peers.size() >= maxQueryBatch)
						break;
					peers.add(peer);
				}
				// Removal happens after the loop because removing inside a for-each over the set
				// would throw ConcurrentModificationException.
				pendingPeers_.removeAll(peers);
			}
			// Nothing was taken in this pass, so the removals recorded during it are cleared.
			if (portalServer_ == null || peers.isEmpty()) {
				synchronized (PeerCache.this) {
					removedPeers_.clear();
					return;
				}
			}
			
			Collection<InetAddress> addrs = new ArrayList<InetAddress>(peers.size());
			// A peer whose IP fails to convert is left out of the query but is still stored below,
			// as UNKNOWN_PID.
			for (PeerDescriptor peer : peers) {
				try {
					addrs.add(InetAddress.getByName(peer.getIP()));
				} catch (UnknownHostException e) {
					getPlugin().getLogger().log("failed to convert " + peer.getIP() + " to IP address", e);
				}
			}
			Map<InetAddress, PID> pids = queryPIDs(portalServer_, addrs);
			if (pids == null) {
				// The batch goes back to pending, less the peers removed meanwhile, for a later pass.
				synchronized (PeerCache.this) {
					peers.removeAll(removedPeers_);
					pendingPeers_.addAll(peers);
					removedPeers_.clear();
				}
				return;
			}
			
			// Keys are the textual host addresses so that they match the strings returned by
			// peer.getIP(). A null PID in the reply, or a peer whose IP is not among its keys,
			// becomes UNKNOWN_PID.
			Map<String, PID> pidStrings = new HashMap<String, PID>(pids.size());
			for (Map.Entry<InetAddress, PID> e : pids.entrySet())
				pidStrings.put(e.getKey().getHostAddress(), e.getValue() != null ? e.getValue() : UNKNOWN_PID);
			synchronized (PeerCache.this) {
				for (PeerDescriptor peer : peers) {
					// Skips peers removed while the query ran unlocked; clearing the set
					// afterwards starts tracking afresh for the next pass.
					if (removedPeers_.contains(peer))
						continue;
					PID pid = pidStrings.get(peer.getIP());
					addResolvedPeer(peer, pid != null ? pid : UNKNOWN_PID);
				}
				removedPeers_.clear();
			}
		}
		
		@Override
		protected void query() throws InterruptedException {
			// Discovery comes first because the self and peer queries both need portalServer_.
			if (needPortalQuery())
				doPortalDiscovery();
			if (needSelfQuery())
				doSelfQuery();
			doPeersQuery();
			
			// The interval is reread each pass, in seconds converted to milliseconds, so a config
			// change applies from the next sleep.
			setInterval(getPlugin().getConfig().getPIDQueryInterval() * 1000);
		}
	}

	/**
	 * Insertion order lets the oldest pending peers be batched first.
	 */
	private LinkedHashSet<PeerDescriptor> pendingPeers_ = new LinkedHashSet<PeerDescriptor>();
	/**
	 * Every resolved peer is in both indexes with the same PID; a peer is never both pending and
	 * resolved.
	 */
	private Map<PeerDescriptor, PID> peersByPeer_ = new HashMap<PeerDescriptor, PID>();
	private Map<PID, Set<PeerDescriptor>> peersByPid_ = new HashMap<PID, Set<PeerDescriptor>>();
	/**
	 * Peers removed since the current pass began; addPeers takes a peer back out when it is
	 * re-added.
	 */
	private Set<PeerDescriptor> removedPeers_ = new HashSet<PeerDescriptor>();

	private long lastPortalQuery_ = 0;
	private synchronized boolean needPortalQuery() {
		// The timestamp starts at 0, so the first call always returns true. A call that returns
		// true records the current time.
		boolean result = lastPortalQuery_ + getPlugin().getConfig().getPortalDiscoverInterval() * 1000 < System.currentTimeMillis();
		if (result)
			lastPortalQuery_ = System.currentTimeMillis();
		return result;
	}
	
	private InetService portalServer_;
	public InetService getPortalServer() {
		return portalServer_;
	}
	
	private long lastSelfQuery_ = 0;
	private synchronized boolean needSelfQuery() {
		// Same throttle as needPortalQuery, using the self-query interval; with 600 s and a last
		// query at T, it is true once the clock passes T + 600000.
		boolean result = lastSelfQuery_ + getPlugin().getConfig().getPIDQuerySelfInterval() * 1000 < System.currentTimeMillis();
		if (result)
			lastSelfQuery_ = System.currentTimeMillis();
		return result;
	}
	
	private PID selfPid_ = null;
	public PID getSelfPID() {
		return selfPid_;
	}
	
	private InetAddress selfIp_ = null;
	public InetAddress getSelfIP() {
		return selfIp_;
	}
	
	public PeerCache(P4PPlugin plugin) {
		// One query thread.
		super(plugin, 1);
	}
	
	protected QueryTask makeQueryTask() {
		return new PIDQueryTask(getPlugin().getConfig().getPIDQueryInterval() * 1000);
	}
	
	private static PID lookupPID(RoutingTable pidMap, String ipAddr) {
		PID pid = pidMap.find(ipAddr);
		return pid != null ? pid : UNKNOWN_PID;
	}
	
	/**
	 * Reads the PID map without caching the result; returns UNKNOWN_PID until a map is loaded.
	 */
	public synchronized PID lookupPID(String ipAddr) {
		RoutingTable pidMap = getPlugin().getPIDMapCache().getPIDMap();
		if (pidMap == null)
			return UNKNOWN_PID;
		return lookupPID(pidMap, ipAddr);
	}
	
	/**
	 * Callers must hold the object lock, since both indexes are updated here.
	 */
	private void addResolvedPeer(PeerDescriptor peer, PID pid) {
		if (getPlugin().getLogger().isEnabled())
			getPlugin().getLogger().log("Added peer " + peer.getIP() + " in PID " + pid);
		
		peersByPeer_.put(peer, pid);
		Set<PeerDescriptor> pidPeers = peersByPid_.get(pid);
		if (pidPeers == null) {
			peersByPid_.put(pid, pidPeers = new HashSet<PeerDescriptor>());
		}
		pidPeers.add(peer);
	}
	
	/**
	 * Already-resolved peers are skipped and pending ones stay queued once thanks to the set;
	 * returns true when the peers were resolved at once, false when new ones were queued for the
	 * portal.
	 */
	public synchronized boolean addPeers(Collection<PeerDescriptor> peers) {
		
		RoutingTable pidMap = getPlugin().getPIDMapCache().getPIDMap();
		try {
			for (PeerDescriptor peer : peers) {
				if (peersByPeer_.containsKey(peer))
					continue;		
				if (pidMap != null)
					addResolvedPeer(peer, lookupPID(pidMap, peer.getIP()));
				else
					pendingPeers_.add(peer);
			}
		} finally {
			// Runs even if resolution throws, so re-added peers are never dropped by an in-flight
			// batch.
			removedPeers_.removeAll(peers);
		}

		return pidMap != null;
	}
	
	public synchronized void removePeer(PeerDescriptor peer) {
		pendingPeers_.remove(peer);
		// For an unknown or pending peer this is null and the PID-index lookup finds nothing.
		PID peerPid = peersByPeer_.remove(peer);
		Set<PeerDescriptor> pidPeers = peersByPid_.get(peerPid);
		if (pidPeers != null) {
			pidPeers.remove(peer);
			if (pidPeers.isEmpty())
				peersByPid_.remove(peerPid);
		}
		// Recorded so a batch now being queried does not store the peer again.
		removedPeers_.add(peer);
	}
	
	public synchronized PID getPID(PeerDescriptor peer) {
		// Null for a pending or unknown peer.
		return peersByPeer_.get(peer);
	}
	
	public synchronized Set<PID> getPIDs() {
		// Copies are returned so callers can iterate without the lock.
		return new HashSet<PID>(peersByPid_.keySet());
	}
	
	public synchronized Set<PeerDescriptor> getPendingPeers() {
		return new HashSet<PeerDescriptor>(pendingPeers_);
	}
	
	public synchronized Set<PeerDescriptor> getPeers(PID pid) {
		Set<PeerDescriptor> peers = peersByPid_.get(pid);
		if (peers == null)
			return Collections.emptySet();
		return new HashSet<PeerDescriptor>(peers);
	}
}
