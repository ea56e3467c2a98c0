package net.welvivo.cs.p4p.p2p.azureus.client.hacks;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.gudy.azureus2.plugins.peers.PeerDescriptor;
import org.gudy.azureus2.plugins.peers.PeerManager;

/**
 * Collection of fragile reflection-based hacks that access various aspects of
 * Azureus that are not accessible through the plugin API.
 * Provides access to discovered peers and the peer database.
 */
public class DiscoveredPeersHack {
    /**
     * Shared immutable empty set. Passed as targetPeers, it makes setDiscoveredPeers remove every
     * discovered peer.
     */
    private static final Set<AnnouncePeer> EMPTY_ANNOUNCE_PEERS = Collections.unmodifiableSet(new HashSet<AnnouncePeer>());

    /**
     * Handshake type byte constant returned for objects that are not PeerItems.
     */
    public static final byte DEFAULT_HANDSHAKE_TYPE = 0;

    /**
     * String constant used by <code>getPeerSource</code> for peers with
     * unknown source.
     */
    public static final String DEFAULT_PEER_SOURCE = "<unknown>";

    /**
     * Data class containing essential peer's data (IP, TCP port,
     * UDP port) used by <code>setDiscoveredPeers</code>.
     */
    public static final class AnnouncePeer {
        private String ip_;
        private int tcpPort_;
        private int udpPort_;

        public String getIp() { return ip_; }
        public int getTCPPort() { return tcpPort_; }
        public int getUDPPort() { return udpPort_; }

        /**
         * Only the IP and the two ports are copied, so descriptors with the same address and ports
         * give equal AnnouncePeers.
         */
        public AnnouncePeer(PeerDescriptor peer) {
            ip_ = peer.getIP();
            tcpPort_ = peer.getTCPPort();
            udpPort_ = peer.getUDPPort();
        }

        public AnnouncePeer(String ip, int tcpPort, int udpPort) {
            ip_ = ip;
            tcpPort_ = tcpPort;
            udpPort_ = udpPort;
        }
        
        /**
         * IP, TCP port and UDP port must all match. setDiscoveredPeers relies on this when it
         * looks up database entries in targetPeers.
         */
        @Override
        public boolean equals(Object o){
        	if(!(o instanceof AnnouncePeer))
        		return false;
        	AnnouncePeer oPeer = (AnnouncePeer)o;
        	return (this.tcpPort_ == oPeer.tcpPort_ && this.udpPort_ == oPeer.udpPort_ && this.ip_.equals(oPeer.ip_));
        	
        }
        
        /**
         * Hashing on the IP alone stays consistent with equals, because equal peers always share
         * an IP. Peers that differ only by port share a hash bucket.
         */
        @Override
        public int hashCode(){
        	return ip_.hashCode();
        }
    }

    // Conversion \/
    private static Class CLASS_PeerItem;
    private static Method METHD_PeerItem_getHandshakeType;
    private static Method METHD_PeerItem_getSource;
    private static Method METHD_PeerItem_convertSourceString;
    // Conversion /\

    // PEX cache \/
    private static Class CLASS_PeerItemArray;
    // PEX cache /\

    // Get from peer manager \/
    private static Class CLASS_PeerManagerImpl;
    private static Field FIELD_PeerManagerImpl_manager;

    private static Class CLASS_PEPeerControlImpl;
    private static Field FIELD_PEPeerControlImpl_peer_database;
    // Get from peer manager /\

    // Database access \/
    private static Class CLASS_PeerDatabase;
    private static Method METHD_PeerDatabase_addDiscoveredPeer;
    private static Field FIELD_PeerDatabase_discovered_peers;
    private static Field FIELD_PeerDatabase_cached_peer_popularities;
    private static Field FIELD_PeerDatabase_popularity_pos;
    private static Field FIELD_PeerDatabase_map_mon;
    // Database access /\

    // Database synchronization \/
    private static Class CLASS_AEMonitor;
    private static Method METHD_AEMonitor_enter;
    private static Method METHD_AEMonitor_exit;
    // Database synchronization /\

    static {
        // All lookups run once, at class load. If any class, method or field is missing, class
        // initialization fails. The first use of the class then throws
        // ExceptionInInitializerError, and later uses throw NoClassDefFoundError.
        try {
            // Conversion \/
            CLASS_PeerItem = Class.forName("com.aelitis.azureus.core.peermanager.peerdb.PeerItem");
            // PeerItem is only known at runtime, so its array class is taken from a zero-length
            // array. It is used to check the type of the cached PEX array.
            CLASS_PeerItemArray = Array.newInstance(CLASS_PeerItem, 0).getClass();
            METHD_PeerItem_getHandshakeType = CLASS_PeerItem.getDeclaredMethod("getHandshakeType", HackCommon.EMPTY_PARAMS);
            METHD_PeerItem_getSource = CLASS_PeerItem.getDeclaredMethod("getSource", HackCommon.EMPTY_PARAMS);
            METHD_PeerItem_convertSourceString = CLASS_PeerItem.getDeclaredMethod("convertSourceString", byte.class);
            // Conversion /\

            // Get from peer manager \/
            CLASS_PeerManagerImpl = Class.forName("org.gudy.azureus2.pluginsimpl.local.peers.PeerManagerImpl");
            FIELD_PeerManagerImpl_manager = CLASS_PeerManagerImpl.getDeclaredField("manager");

            CLASS_PEPeerControlImpl = Class.forName("org.gudy.azureus2.core3.peer.impl.control.PEPeerControlImpl");
            FIELD_PEPeerControlImpl_peer_database = CLASS_PEPeerControlImpl.getDeclaredField("peer_database");
            // Get from peer manager /\

            // Database access \/
            CLASS_PeerDatabase = Class.forName("com.aelitis.azureus.core.peermanager.peerdb.PeerDatabase");
            METHD_PeerDatabase_addDiscoveredPeer = CLASS_PeerDatabase.getDeclaredMethod("addDiscoveredPeer", CLASS_PeerItem);
            FIELD_PeerDatabase_discovered_peers = CLASS_PeerDatabase.getDeclaredField("discovered_peers");
            FIELD_PeerDatabase_cached_peer_popularities = CLASS_PeerDatabase.getDeclaredField("cached_peer_popularities");
            FIELD_PeerDatabase_popularity_pos = CLASS_PeerDatabase.getDeclaredField("popularity_pos");
            FIELD_PeerDatabase_map_mon = CLASS_PeerDatabase.getDeclaredField("map_mon");
            // Database access /\
            
            // Database synchronization \/
            CLASS_AEMonitor = Class.forName("org.gudy.azureus2.core3.util.AEMonitor");
            METHD_AEMonitor_enter = CLASS_AEMonitor.getDeclaredMethod("enter", HackCommon.EMPTY_PARAMS);
            METHD_AEMonitor_exit = CLASS_AEMonitor.getDeclaredMethod("exit", HackCommon.EMPTY_PARAMS);
            // Database synchronization /\
        } catch (Exception e) {
            throw new RuntimeException("Failed to locate required data through reflection", e);
        }

        // Lets the get and set calls below reach these fields even when they are not public.
        FIELD_PeerManagerImpl_manager.setAccessible(true);

        FIELD_PEPeerControlImpl_peer_database.setAccessible(true);

        FIELD_PeerDatabase_discovered_peers.setAccessible(true);

        FIELD_PeerDatabase_cached_peer_popularities.setAccessible(true);

        FIELD_PeerDatabase_popularity_pos.setAccessible(true);

        FIELD_PeerDatabase_map_mon.setAccessible(true);
    }

    /**
     * Gets the peer database used by this peer manager.
     * Throws exceptions if the peer database can't be accessed.
     */
    private static Object getPeerDatabase(PeerManager manager) throws Exception {
        // Each failed step throws IllegalArgumentException, which the public callers wrap in a
        // RuntimeException.
        if (!manager.getClass().isAssignableFrom(CLASS_PeerManagerImpl)) throw new IllegalArgumentException();
        Object peerControl = FIELD_PeerManagerImpl_manager.get(manager);
        if (peerControl == null) throw new IllegalArgumentException();
        if (!peerControl.getClass().isAssignableFrom(CLASS_PEPeerControlImpl)) throw new IllegalArgumentException();
        Object peerDatabase = FIELD_PEPeerControlImpl_peer_database.get(peerControl);
        if (peerDatabase == null) throw new IllegalArgumentException();
        return peerDatabase;
    }

    /**
     * Gets the peer database's monitor object (an <code>AEMonitor</code>
     * instance). Should only be accessed through the
     * <code>peerDatabaseMonitorEnter</code> and
     * <code>peerDatabaseMonitorExit</code> functions.
     * Throws exceptions if the peer database (and/or its monitor) can't be
     * accessed.
     */
    private static Object getPeerDatabaseMonitor(Object peerDatabase) throws Exception {
        Object peerDatabaseMonitor = FIELD_PeerDatabase_map_mon.get(peerDatabase);
        if (peerDatabaseMonitor == null) throw new IllegalArgumentException();
        return peerDatabaseMonitor;
    }

    /**
     * Synchronization envelope around calls that work on the peer database
     * that need to be in a safe transaction.
     * Throws exceptions if the peer database or an <code>AEMonitor</code>
     * attribute can't be accessed.
     */
    private static void peerDatabaseMonitorEnter(Object peerDatabase) throws Exception {
        // Every enter must be paired with peerDatabaseMonitorExit in a finally block, as the
        // public methods do. The monitor is read from the database again on each call.
        METHD_AEMonitor_enter.invoke(getPeerDatabaseMonitor(peerDatabase), HackCommon.EMPTY_ARGS);
    }

    /**
     * Synchronization envelope around calls that work on the peer database
     * that need to be in a safe transaction.
     * Throws exceptions if the peer database or an <code>AEMonitor</code>
     * attribute can't be accessed.
     */
    private static void peerDatabaseMonitorExit(Object peerDatabase) throws Exception {
        METHD_AEMonitor_exit.invoke(getPeerDatabaseMonitor(peerDatabase), HackCommon.EMPTY_ARGS);
    }

    /**
     * Just checks the type of a PeerItem.
     * Doesn't throw exceptions on mismatch.
     */
    private static boolean checkPeerItem(Object peerItem) {
        // Returns false instead of throwing, so callers can fall back to default values. A null
        // argument still throws NullPointerException from getClass.
        return peerItem.getClass().isAssignableFrom(CLASS_PeerItem);
    }

    /**
     * Just checks the type of a PeerItem.
     * Throws exceptions on mismatch.
     */
    private static void checkPeerItemThrow(Object peerItem) throws Exception {
        if (!peerItem.getClass().isAssignableFrom(CLASS_PeerItem)) throw new IllegalArgumentException();
    }

    /**
     * Just checks the type of a collection of PeerItem objects.
     * Throws exceptions on mismatch.
     */
    private static void checkPeerItemThrow(Collection<PeerDescriptor> peerItems) throws Exception {
        // Every element is checked before anything is changed. An empty collection passes.
        for (PeerDescriptor peerItem : peerItems) checkPeerItemThrow(peerItem);
    }

    /**
     * Wrapper around PeerDatabase's <code>addDiscoveredPeer</code>.
     * 
     * Note:
     * - this operation must only be called within the peer database monitor
     * transaction.
     */
    private static void addDiscoveredPeer(PeerManager manager, PeerDescriptor peerItem) throws Exception {
        // The peer database is resolved again for every added peer.
        checkPeerItemThrow(peerItem);
        METHD_PeerDatabase_addDiscoveredPeer.invoke(getPeerDatabase(manager), peerItem);
    }

    /**
     * Gets actual <code>discovered_peers</code> member of the peer database.
     * 
     * Note:
     * - this operation must only be called within the peer database monitor
     * transaction.
     */
    private static List getDiscoveredPeersMember(Object peerDatabase) throws Exception {
        // A null or non-List field is rejected rather than returned.
        Object discoveredPeers = FIELD_PeerDatabase_discovered_peers.get(peerDatabase);
        if (discoveredPeers == null) throw new IllegalArgumentException();
        if (!(discoveredPeers instanceof List)) throw new IllegalArgumentException();
        return (List)discoveredPeers;
    }

    /**
     * Returns the peers cached in the peer database's
     * <code>cached_peer_popularities</code> member and clears that cache.
     */
    public static List<PeerDescriptor> extractPEXPeers(PeerManager manager) {
        try {
            Object peerDatabase = getPeerDatabase(manager);

            // The cache and its position are read and reset inside the monitor, as the database
            // itself does.
            peerDatabaseMonitorEnter(peerDatabase);
            try {
                Object pexPeers = FIELD_PeerDatabase_cached_peer_popularities.get(peerDatabase);
                // A null cache means nothing is cached. An empty list is returned and popularity_pos
                // is left untouched.
                if (pexPeers == null) return Collections.emptyList();
                if (!pexPeers.getClass().isAssignableFrom(CLASS_PeerItemArray)) throw new IllegalArgumentException();

                // The cache and its position are reset together. A second call returns an empty list
                // until the database fills the cache again.
                FIELD_PeerDatabase_cached_peer_popularities.set(peerDatabase, null);
                FIELD_PeerDatabase_popularity_pos.set(peerDatabase, 0);

                // This is a fixed-size view over the extracted array, which the database field no
                // longer references.
                return Arrays.asList((PeerDescriptor[])pexPeers);
            } finally {
                peerDatabaseMonitorExit(peerDatabase);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to extract PEX peers", e);
        }
    }

    /**
     * Copies PeerDatabase's <code>discovered_peers</code> member into a
     * normal list that can be safely accessed outside the monitor transaction.
     */
    public static List<PeerDescriptor> getDiscoveredPeers(PeerManager manager) {
        try {
            Object peerDatabase = getPeerDatabase(manager);

            peerDatabaseMonitorEnter(peerDatabase);
            try {
                List discoveredPeers = getDiscoveredPeersMember(peerDatabase);
                // The copy is made inside the monitor, so the caller can iterate without holding
                // it. A single non-PeerItem element aborts the whole call.
                List<PeerDescriptor> result = new ArrayList<PeerDescriptor>(discoveredPeers.size());
                for (Object peerItem : discoveredPeers) {
                    checkPeerItemThrow(peerItem);
                    result.add((PeerDescriptor)peerItem);
                }
                return result;
            } finally {
                peerDatabaseMonitorExit(peerDatabase);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to get discovered peers", e);
        }
    }

    /**
     * Size of discovered_peers, read under the monitor. The count can change as soon as the
     * monitor is released.
     */
    public static int getDiscoveredPeersCount(PeerManager manager) {
        try {
            Object peerDatabase = getPeerDatabase(manager);

            peerDatabaseMonitorEnter(peerDatabase);
            try {
                return getDiscoveredPeersMember(peerDatabase).size();
            } finally {
                peerDatabaseMonitorExit(peerDatabase);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to get discovered peers", e);
        }
    }

    /**
     * Changes PeerDatabase's <code>discovered_peers</code> member while
     * inside the monitor transaction.
     * 
     * Only discovered peers matching an entry of targetPeers are removed
     * from the database. If targetPeers is empty, *all* discovered_peers
     * items will be removed. Returns the removed peers that were not
     * added again.
     */
    public static List<PeerDescriptor> setDiscoveredPeers(PeerManager manager, List<PeerDescriptor> peerItems, Set<AnnouncePeer> targetPeers) {
        try {
            // Input is validated before the monitor is entered, so a bad element leaves the
            // database unchanged.
            checkPeerItemThrow(peerItems);

            // A LinkedHashSet keeps database order and drops duplicates, and lets re-added peers
            // be taken out in one step.
            LinkedHashSet<PeerDescriptor> removedPeers = new LinkedHashSet<PeerDescriptor>();

            Object peerDatabase = getPeerDatabase(manager);

            peerDatabaseMonitorEnter(peerDatabase);
            try {
                List discoveredPeers = getDiscoveredPeersMember(peerDatabase);

                // Remove old discovered peers
                for (Iterator peerItr = discoveredPeers.iterator(); peerItr.hasNext();) {
                    Object peerItem = peerItr.next();
                    checkPeerItemThrow(peerItem);
                    PeerDescriptor peer = (PeerDescriptor)peerItem;
                    // An empty targetPeers matches every entry. Otherwise matching is by IP plus
                    // both ports, through AnnouncePeer.
                    if (targetPeers.isEmpty() || targetPeers.contains(new AnnouncePeer(peer))) {
                        removedPeers.add(peer);
                        // Removing through the iterator edits the live list without a
                        // ConcurrentModificationException.
                        peerItr.remove();
                    }
                }

                // Add peer items to the database
                for (PeerDescriptor peerItem : peerItems) {
                    // A re-added peer no longer counts as removed. Every item is added whether or
                    // not it was removed above. If a call throws partway, the earlier removals and
                    // additions remain, and the monitor is still released.
                    removedPeers.remove(peerItem);
                    addDiscoveredPeer(manager, peerItem);
                }
            } finally {
                peerDatabaseMonitorExit(peerDatabase);
            }

            // Copied after the monitor is released. The order is the peers' order in
            // discovered_peers.
            return new ArrayList<PeerDescriptor>(removedPeers);
        } catch (Exception e) {
            throw new RuntimeException("Failed to set discovered peers", e);
        }
    }

    /**
     * Changes PeerDatabase's <code>discovered_peers</code> member while
     * inside the monitor transaction.
     */
    public static List<PeerDescriptor> setDiscoveredPeers(PeerManager manager, List<PeerDescriptor> peerItems) {
        // No target peers means every discovered peer is replaced by peerItems.
        return setDiscoveredPeers(manager, peerItems, EMPTY_ANNOUNCE_PEERS);
    }

    /**
     * Extracts a PeerItem's handshake type.
     */
    public static byte getPeerHandshakeType(PeerDescriptor peer) {
        // An object that is not a PeerItem gets DEFAULT_HANDSHAKE_TYPE. Reflective failures on a
        // real PeerItem still throw.
        if (!checkPeerItem(peer)) return DEFAULT_HANDSHAKE_TYPE;

        try {
            // invoke returns the byte boxed as a Byte, which is unboxed here.
            return (Byte)METHD_PeerItem_getHandshakeType.invoke(peer, HackCommon.EMPTY_ARGS);
        } catch (Exception e) {
            throw new RuntimeException("Failed to get peer's handshake type", e);
        }
    }

    /**
     * Extracts a PeerItem's discovery source type (tracker, PEX, etc) and
     * convert it to a string.
     */
    public static String getPeerSource(PeerDescriptor peer) {
        if (!checkPeerItem(peer)) return DEFAULT_PEER_SOURCE;

        try {
            byte sourceType = (Byte)METHD_PeerItem_getSource.invoke(peer, HackCommon.EMPTY_ARGS);
            // The null target works only because convertSourceString is static. The byte is boxed
            // to a Byte for invoke.
            return (String)METHD_PeerItem_convertSourceString.invoke(null, sourceType);
        } catch (Exception e) {
            throw new RuntimeException("Failed to get peer source type", e);
        }
    }
}
