package net.welvivo.cs.p4p.p2p.azureus.client.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.welvivo.cs.p4p.p2p.azureus.client.P4PPlugin;
import net.welvivo.cs.p4p.p2p.azureus.client.data.selection.PeerSelectionBase;
import net.welvivo.cs.p4p.p2p.azureus.client.hacks.DiscoveredPeersHack;

import org.gudy.azureus2.plugins.download.DownloadStats;
import org.gudy.azureus2.plugins.peers.Peer;
import org.gudy.azureus2.plugins.peers.PeerDescriptor;
import org.gudy.azureus2.plugins.torrent.Torrent;

/**
 * This represents the complete state (current state of peers, known P4P
 * info, etc.) of a torrent. Note that *All* methods have to synchronize
 * as we allow lock-free access (plugin admin receiving updates, plugin
 * for user interface and the update thread) to TorrentState objects.
 */
public class TorrentState {
	private static final boolean DEBUG_LOG = false;

	/**
	 * Shared by snapshots that must report no peers. Nothing adds to it, so it stays empty.
	 */
	private static final PeerCollection EMPTY_PEER_COLLECTION = new PeerCollection();
	
	public static final String peerDescriptorToString(PeerDescriptor peer) {
		// Formats a peer as "ip:tcpPort:udpPort:handshakeType". It is used for the state listings
		// printed when the invariant check fails.
		return new StringBuffer().append(peer.getIP()).append(':').append(peer.getTCPPort()).append(':').append(peer.getUDPPort()).append(':').append(DiscoveredPeersHack.getPeerHandshakeType(peer)).toString();
	}

	/**
	 * We keep track of options such as last seen and schedule info.
	 */
	public static final class PeerRecord {
		/** Peer information (IP and port) */
		private PeerDescriptor peer_;
		
		public PeerDescriptor getPeer() { return peer_; }
		public String getPeerSource() { return DiscoveredPeersHack.getPeerSource(peer_); }

		/** Time when last seen, in epoch millis */
		private long lastSeen_;
		
		public long getLastSeen() { return lastSeen_; }
		/**
		 * Refreshed only through PeerCollection.add with doUpdate set. Rediscovery without
		 * doUpdate leaves the old time.
		 */
		private void updateLastSeen() { lastSeen_ = System.currentTimeMillis(); }
		
		/** Peer schedule info */
		private PeerSelectionBase.ScheduledPeerInfo schedInfo_;

		public PeerSelectionBase.ScheduledPeerInfo getSchedInfo() { return schedInfo_; }
		
		private PeerRecord(PeerDescriptor peer, PeerSelectionBase.ScheduledPeerInfo schedInfo, long lastSeen) {
			peer_ = peer;
			schedInfo_ = schedInfo;
			lastSeen_ = lastSeen;
		}
		
		private PeerRecord(PeerDescriptor peer, PeerSelectionBase.ScheduledPeerInfo schedInfo) {
			this(peer, schedInfo, System.currentTimeMillis());
		}
		
		/**
		 * Copies the last-seen time along with the descriptor and swaps only the schedule info, so
		 * queuing a peer does not make it look fresh to the stale filter.
		 */
		private PeerRecord(PeerRecord peer, PeerSelectionBase.ScheduledPeerInfo schedInfo) {
			this(peer.getPeer(), schedInfo, peer.getLastSeen());
		}
		
		private PeerRecord(PeerDescriptor peer) {
			// A new record starts with empty schedule info and the current time.
			this(peer, PeerSelectionBase.EMPTY_SCHEDULED_PEER_INFO);
		}
		
		/** 
		 * If the new descriptor has a better handshake type than the one we
		 * already know, we replace it
		 */
		public void updateIfRequired(PeerDescriptor peer) {
			// Only a strictly higher handshake type replaces the descriptor. Callers reach this
			// after matching IP and ports, so the record keeps its hash and its bucket.
			if (DiscoveredPeersHack.getPeerHandshakeType(peer) > DiscoveredPeersHack.getPeerHandshakeType(peer_)) {
				peer_ = peer;
			}
		}		

		/**
		 * Equality based on value: IP, TCP port and UDP port.
		 */
		private boolean equalsPeerDescriptor(PeerDescriptor peer) {
			return (peer_.getIP().equals(peer.getIP())) && (peer_.getTCPPort() == peer.getTCPPort()) && (peer_.getUDPPort() == peer.getUDPPort());		
		}

		/**
		 * Same as above, using the listen ports of a connected peer
		 */
		private boolean equalsPeer(Peer peer) {
			// Matches on the peer's listen ports, not the ports of the live connection.
			return (peer_.getIP().equals(peer.getIp())) && (peer_.getTCPPort() == peer.getTCPListenPort()) && (peer_.getUDPPort() == peer.getUDPListenPort());		
		}
		
		@Override public boolean equals(Object o) {
			if (!(o instanceof PeerRecord)) {
				return false;
			}
			return equalsPeerDescriptor(((PeerRecord)o).peer_);
		}
		
		@Override public int hashCode() {
			// Hashes on IP only, which agrees with equals because equal records share an IP. All
			// records in one bucket therefore share a hash code.
			return peer_.getIP().hashCode();
		}
	}
	
	/**
	 * We use a LinkedHashSet to guarantee ordering when we iterate over it. This allows for
	 * easy fair scheduling, etc.
	 */
	private static final class PeerCollection {
    // TODO: Create a custom data structure.
    private LinkedHashSet<PeerRecord> orderedPeers_ = new LinkedHashSet<PeerRecord>();

    /**
     * For speedy retreival and uniqueness (i.e., ip -> set of peers).
     */
    private Map<String, Set<PeerRecord>> peers_ = new HashMap<String, Set<PeerRecord>>();

    /**
     * Linear scan over the records sharing one IP.
     */
    private static PeerRecord getPeerInBucket(Set<PeerRecord> peers, PeerDescriptor peer) {
      for (PeerRecord p : peers) {
        if (p.equalsPeerDescriptor(peer)) {
          return p;
        }
      }
      return null;
    }

    /**
     * Same as above, for a connected peer
     */
    private static PeerRecord getPeerInBucket(Set<PeerRecord> peers, Peer peer) {
      for (PeerRecord p : peers) {
        if (p.equalsPeer(peer)) {
          return p;
        }
      }
      return null;
    }

    /**
     * Returns the record held by this collection for the given peer, or null.
     */
    public PeerRecord getRecord(Peer peer) {
      // Passes false so that lookups never create empty buckets.
      Set<PeerRecord> bucket = getBucket(peer.getIp(), false);
      if (bucket == null) {
        return null;
      }

      return getPeerInBucket(bucket, peer);
    }

    public LinkedHashSet<PeerRecord> getAll() {
      // Returns a copy, so callers may remove from this collection while iterating it.
      return new LinkedHashSet<PeerRecord>(orderedPeers_);
    }

    public List<PeerDescriptor> getAllDesc() {
      List<PeerDescriptor> result = new ArrayList<PeerDescriptor>(orderedPeers_.size());
      for (PeerRecord peer : orderedPeers_) {
        result.add(peer.getPeer());
      }
      return result;
    }

    public int size() {
      return orderedPeers_.size();
    }

    private Set<PeerRecord> getBucket(String ip, boolean autoCreate) {
      Set<PeerRecord> result = peers_.get(ip);
      if (result == null && autoCreate) {
        // We don't care about maintaining order in any of the buckets
        peers_.put(ip, result = new HashSet<PeerRecord>());
      }
      return result;
    }

    public PeerRecord remove(PeerRecord peer) {
      Set<PeerRecord> bucket = getBucket(peer.getPeer().getIP(), false);
      if (bucket == null) {
        return null;
      }

      // Removal matches by value (IP and ports), so a different record for the same address also
      // removes the stored one.
      if (!bucket.remove(peer)) {
        return null;
      }

      // Only if peer was present will we attempt to remove it from
      // the ordered peers collection. We guarantee that possibly non-unique
      // elements never get into ordered peers. The ordered peers
      // collection is just there to help us with ordered iteration.
      orderedPeers_.remove(peer);
      return peer;
    }

    public PeerRecord remove(PeerDescriptor peer) {
      Set<PeerRecord> bucket = getBucket(peer.getIP(), false);
      if (bucket == null) {
        return null;
      }

      PeerRecord rec = getPeerInBucket(bucket, peer);
      if (rec == null) {
        return null;
      }

      if (!bucket.remove(rec)) {
        return null;
      }

      orderedPeers_.remove(rec);
      return rec;
    }

    public PeerRecord remove(Peer peer) {
      Set<PeerRecord> bucket = getBucket(peer.getIp(), false);
      if (bucket == null) {
        return null;
      }

      PeerRecord rec = getPeerInBucket(bucket, peer);
      if (rec == null) {
        return null;
      }

      if (!bucket.remove(rec)) {
        return null;
      }

      orderedPeers_.remove(rec);
      return rec;
    }

    /**
     * If peer is already present, update available info if applicable and update
     * last seen as applicable, returns false
     *
     * @param peer
     * @return true if pure addition, and false if update
     */
    public boolean add(PeerDescriptor peer, boolean doUpdate) {
      Set<PeerRecord> bucket = getBucket(peer.getIP(), true);
      PeerRecord existingPeer = getPeerInBucket(bucket, peer);
      if (existingPeer == null) {
        // A new record gets the current time and empty schedule info.
        PeerRecord rec = new PeerRecord(peer);
        bucket.add(rec);
        // Globally order peers
        orderedPeers_.add(rec);
        return true;
      } else {
        existingPeer.updateIfRequired(peer);
        // With doUpdate false, a rediscovered peer keeps its old last-seen time and can still go
        // stale.
        if (doUpdate) {
          existingPeer.updateLastSeen();
        }
        return false;
      }
    }

    public boolean add(PeerRecord peer) {
      // If a value-equal record is already held, Set.add returns false and the record passed in is
      // dropped.
      boolean result = getBucket(peer.getPeer().getIP(), true).add(peer);

      // We track uniqueness and ordering, two combine them, we only
      // add if unique. This keeps both collections consistent
      if (result) {
        orderedPeers_.add(peer);
      }

      return result;
    }

    /**
     * If does contain, update available info if applicable
     *
     * @param peer
     * @return true if the peer is present
     */
    public boolean contains(PeerDescriptor peer) {
      Set<PeerRecord> bucket = getBucket(peer.getIP(), false);
      if (bucket == null) {
        return false;
      }

      PeerRecord rec = getPeerInBucket(bucket, peer);
      if (rec != null) {
        // Besides the check, this may swap in a better descriptor.
        rec.updateIfRequired(peer);
      }

      return (rec != null);
    }

    public boolean contains(Peer peer) {
      Set<PeerRecord> bucket = getBucket(peer.getIp(), false);
      if (bucket == null) {
        return false;
      }

      return (getPeerInBucket(bucket, peer) != null);
    }
  }

	public static final class PeerSnapshot {
		/** Immutable snapshot of peers */
		private List<PeerDescriptor> availPeers_;
		private List<PeerDescriptor> queuedPeers_;
		private List<PeerDescriptor> connPeers_;
		
		public List<PeerDescriptor> getAvailPeers() { return availPeers_; }
		public List<PeerDescriptor> getQueuedPeers() { return queuedPeers_; }
		public List<PeerDescriptor> getConnectedPeers() { return connPeers_; }

		public int size() { 
			return availPeers_.size() + queuedPeers_.size() + connPeers_.size(); 
		}

		public boolean isEmpty() {
			return size() == 0;
		}
		
		/**
		 * Each list is a new copy built here, so later changes to the collections do not show in
		 * the snapshot.
		 */
		private PeerSnapshot(PeerCollection availPeers, PeerCollection queuedPeers, PeerCollection connPeers) {
			availPeers_ = availPeers.getAllDesc();
			queuedPeers_ = queuedPeers.getAllDesc();
			connPeers_ = connPeers.getAllDesc();			
		}
	}
	
	private P4PPlugin plugin_;
	
	public Torrent getTorrent() { return torrent_; }
	private Torrent torrent_;

	/**
	 * All, discovered, peers (present set of peers after accounting for new, stale, etc.)
	 */
	private PeerCollection allPeers_ = new PeerCollection();
	/**
	 * Basically allPeers_ - connected - queued
	 */
	private PeerCollection availPeers_ = new PeerCollection();
	/**
	 * Peers queued for scheduling (but not necessarily connected)
	 */
	private PeerCollection queuedPeers_ = new PeerCollection();
	/**
	 * Actually connected peers
	 */
	private PeerCollection connPeers_ = new PeerCollection();

  private boolean isVuzeBiased_ = false;

  public synchronized boolean getVuzeBiased() {
	  return isVuzeBiased_;
  }

  public synchronized void setVuzeBiased() {
	  // Only ever set to true here, never cleared.
	  isVuzeBiased_ = true;
  }

	public TorrentState(P4PPlugin plugin, Torrent torrent) {
		plugin_ = plugin; 
		torrent_ = torrent;
	}
	
	private void logStates(StringBuffer sb, PeerCollection peers) {
		sb.append("\tCount: ").append(peers.size()).append('\n');
		for (PeerRecord peer : peers.getAll()) {
			sb.append('\t').append(peerDescriptorToString(peer.getPeer())).append('\n');
		}		
	}
	
	private void logStates(String action) {
		StringBuffer sb = new StringBuffer();
		sb.append("Torrent: ").append(torrent_.getName()).append('\n');
		sb.append("Action: ").append(action).append('\n');
		sb.append("All:\n"); logStates(sb, allPeers_);
		sb.append("Connected:\n"); logStates(sb, connPeers_);
		sb.append("Queued:\n"); logStates(sb, queuedPeers_);
		sb.append("Available:\n"); logStates(sb, availPeers_);
		System.out.println(sb.toString());
	}
	
	private void checkInvariant(String action) {
		// Invariant: every peer in allPeers_ sits in exactly one of connected, queued or
		// available. Only the counts are compared. On a mismatch the state is printed and the
		// operation fails with an exception.
		if (allPeers_.size() != connPeers_.size() + queuedPeers_.size() + availPeers_.size()) {
			logStates(action);
			throw new RuntimeException("Invalid state: Invariant violated at action " + action);
		}
	}
	
	private void debugAction(String action) {
		// Runs on entry and exit of every operation.
		checkInvariant(action);
	}
		
	/**
	 * Searches available, then queued, then connected, and the first hit wins. It throws if the
	 * peer is in none of them, so callers check allPeers_ first.
	 */
	private PeerRecord removeExistingPeer(Peer peer) {
		PeerRecord rec = availPeers_.remove(peer);
		if (rec != null) { return rec; }
		rec = queuedPeers_.remove(peer);
		if (rec != null) { return rec; }
		rec = connPeers_.remove(peer);
		if (rec != null) { return rec; }
		throw new RuntimeException("Illegal state: Failed to find existing peer " + peer.getIp());		
	}

	private PeerRecord removeExistingPeer(PeerDescriptor peer) {
		PeerRecord rec = availPeers_.remove(peer);
		if (rec != null) { return rec; }
		rec = queuedPeers_.remove(peer);
		if (rec != null) { return rec; }
		rec = connPeers_.remove(peer);
		if (rec != null) { return rec; }
		throw new RuntimeException("Illegal state: Failed to find existing peer " + peer.getIP());		
	}
	
	private PeerRecord removeExistingPeer(PeerRecord peer) {
		PeerRecord rec = availPeers_.remove(peer);
		if (rec != null) { return rec; }
		rec = queuedPeers_.remove(peer);
		if (rec != null) { return rec; }
		rec = connPeers_.remove(peer);
		if (rec != null) { return rec; }
		throw new RuntimeException("Illegal state: Failed to find existing peer " + peer.getPeer().getIP());		
	}
	
	private synchronized void peerDiscovered(PeerDescriptor peer, boolean doUpdate) {
		debugAction("ENTER peerDiscovered");
		try {
			// Only new peers become available; known peers are just updated
			if (!allPeers_.add(peer, doUpdate)) {
				return;
			}
			// This adds a separate but value-equal record. The stale filter reads last-seen from
			// the allPeers_ record.
			availPeers_.add(peer, false);
		} finally {
			debugAction("EXIT peerDiscovered");
		}
	}
	
	public synchronized void peersDiscovered(Collection<PeerDescriptor> peers, boolean doUpdate) {
		debugAction("ENTER peersDiscovered");
		try {
			for(PeerDescriptor peer : peers) {
				// peerDiscovered is synchronized on the same object, and the lock is reentrant.
				peerDiscovered(peer, doUpdate);
			}
		} finally {
			debugAction("EXIT peersDiscovered");
		}
	}
	
	/**
	 * Returns false for peers that are unknown or already connected. peersQueued drops those peers
	 * from the caller's list.
	 */
	private synchronized boolean peerQueued(PeerSelectionBase.ScheduledPeer peer) {
		debugAction("ENTER peerQueued");
		try {
			if (!allPeers_.contains(peer.getPeer())) {
				return false;
			}
			
			// If peer was connected, we shouldn't be scheduling this. This gurantees uniqueness
			// of scheduled, connected and queued
			if (connPeers_.contains(peer.getPeer())) {
				// TODO: Log warning
				return false;
			}
			// Moves the record out of available or queued (an already queued peer is replaced) and
			// keeps its last-seen time. The add succeeds because the old record is gone.
			return queuedPeers_.add(new PeerRecord(removeExistingPeer(peer.getPeer()), peer.getScheduleInfo()));
		} finally {
			debugAction("EXIT peerQueued");
		}
	}
	
	/**
	 * Edits and returns the caller's own list, leaving only the peers actually queued.
	 */
	public synchronized List<PeerSelectionBase.ScheduledPeer> peersQueued(List<PeerSelectionBase.ScheduledPeer> peers) {
		debugAction("ENTER peersQueued");
		try {
			Iterator<PeerSelectionBase.ScheduledPeer> itr = peers.iterator();
			while (itr.hasNext()) {
				if (!peerQueued(itr.next())) {
					itr.remove();
				}
			}
			return peers;
		} finally {
			debugAction("EXIT peersQueued");
		}
	}
	
	public synchronized List<PeerDescriptor> getQueuedPeerDesc() {
		debugAction("ENTER getQueuedPeerDesc");
		try {
			return queuedPeers_.getAllDesc();
		} finally {
			debugAction("EXIT getQueuedPeerDesc");
		}
	}
	
	public synchronized PeerSnapshot getSchedulablePeers(DownloadStats stats, int curQueued) {
		debugAction("ENTER getSchedulablePeers");
		try {
			// If we have nothing queued, we nuke all of queued peers
			if (curQueued == 0) {
				for (PeerRecord peer : queuedPeers_.getAll()) {
					queuedPeers_.remove(peer);
					allPeers_.remove(peer);
				}
			}

			// We add queued peers back to available as we remove them before we send them for
			// scheduling
			for (PeerRecord peer : queuedPeers_.getAll()){
				// remove returns the record it was given, so the same record moves back to
				// available.
				availPeers_.add(queuedPeers_.remove(peer));
			}

			// Null stats count as speed 0. The speed is then capped at the configured maximum and
			// raised to the minimum, so the minimum wins if the two overlap.
			long dlSpeedBps = stats != null ? stats.getDownloadAverage() : 0L;
			dlSpeedBps = Math.min(plugin_.getConfig().getMaxDownloadBPS(), dlSpeedBps);
			dlSpeedBps = Math.max(plugin_.getConfig().getMinDownloadBPS(), dlSpeedBps);

			// Integer division truncates to whole seconds first. For example, 700,000,000 bytes at
			// 100,000 B/s gives 7000 s, which is 7,000,000 ms. With a multiplier of 3, peers
			// unseen for 21,000,000 ms are stale.
			long expectedLifetimeMs = torrent_.getSize() / dlSpeedBps * 1000;
			long oldTime = System.currentTimeMillis() - plugin_.getConfig().getPeerLifetimeMultiplier() * expectedLifetimeMs;

			// Filter out stale peers
			for (PeerRecord peer : allPeers_.getAll()){
				if (peer.getLastSeen() < oldTime) {
					allPeers_.remove(peer);
					removeExistingPeer(peer);
				}
			}

			// Now return back available peers snapshot
			// TODO: Make sure all these calls are in right place
			// - getSchedulablePeers, peersQueued = move peers from available to queued

			// TODO: We (should (at least)) sort by peer source (e.g.,
			// tracker vs. BT-DHT vs. DHT...)

			// TODO: this is wrong, need to filter peers.
			return new PeerSnapshot(availPeers_, EMPTY_PEER_COLLECTION, EMPTY_PEER_COLLECTION);
		} finally {
			debugAction("EXIT getSchedulablePeers");
		}
	}

	/**
	 * Returns null for peers not in allPeers_, matched by IP and listen ports. Otherwise the
	 * record moves to connected with its schedule info and last-seen time.
	 */
	public synchronized PeerRecord peerConnected(Peer peer) {
		debugAction("ENTER peerConnected");
		try {
			// Filter out bad and bogus peers
			if (!allPeers_.contains(peer)) {
				// TODO: Log warning
				return null;
			}

			// TODO: Make sure that getExpected... are already queued
			PeerRecord rec = removeExistingPeer(peer);

			connPeers_.add(rec);
			return rec;
		} finally {
			debugAction("EXIT peerConnected");
		}
	}
	
	public synchronized void peerDisconnected(Peer peer) {
		debugAction("ENTER peerDisconnected");
		try {
			// Ids are unique in allPeers
			if (!allPeers_.contains(peer)) {
				// TODO: Log warning, as peer disconnected unexpectedly
				return;
			}

			// TODO: this doesnt work for staled peers that we removed, fix invariant
			removeExistingPeer(peer);
			// A disconnected peer leaves every collection and has to be rediscovered.
			allPeers_.remove(peer);
		} finally {
			debugAction("EXIT peerDisconnected");
		}
	}
	
	public synchronized PeerSnapshot getSnapshot() {
		debugAction("ENTER getSnapshot");
		try {
			// Copies all three subsets. getSchedulablePeers reports only the available ones.
			return new PeerSnapshot(availPeers_, queuedPeers_, connPeers_);
		} finally {
			debugAction("EXIT getSnapshot");
		}
	}
}
