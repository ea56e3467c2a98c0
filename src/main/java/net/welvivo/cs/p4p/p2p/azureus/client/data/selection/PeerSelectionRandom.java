/*
 * Supplies a random peer-selection strategy by filling in the two hooks of PeerSelectionBase. Peer
 * selection hands the snapshot of schedulable peers and the minimum peer count straight to the
 * inherited selectPeersRandom. Every result is tagged with one shared ScheduledPeerInfo built from
 * the single label alg=RANDOM. The optimistic-unchoke hook picks no peer.
 */
package net.welvivo.cs.p4p.p2p.azureus.client.data.selection;

import java.util.Collection;
import java.util.Collections;

import net.welvivo.cs.p4p.p2p.azureus.client.P4PPlugin;
import net.welvivo.cs.p4p.p2p.azureus.client.data.TorrentState;

import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.peers.Peer;
import org.gudy.azureus2.plugins.peers.PeerManager;
import org.gudy.azureus2.plugins.torrent.Torrent;

public class PeerSelectionRandom extends PeerSelectionBase {
    //--- Static Fields ---//

    private static final PeerSelectionBase.ScheduledPeerInfo BASE_SCHED_INFO =
            new PeerSelectionBase.ScheduledPeerInfo(
                    Collections.singleton("alg=RANDOM"));

    //--- Constructors ---//

    public PeerSelectionRandom(P4PPlugin plugin) {
        super(plugin);
    }

    //--- Custom Unchoke Logic ---//

    @Override
    protected Peer selectOptimisticUnchoke(Download download, Torrent torrent, Collection<Peer> chokedPeers) {
        // No peer is chosen here, whatever the choked peers are.
        return null;
    }

    //--- Custom Peer Selection Logic ---//

    @Override
    protected PeerSelectionBase.ScheduleResult selectPeers(Download download, Torrent torrent, PeerManager peerManager, TorrentState.PeerSnapshot schedPeers, int minPeers) {
        // The download, torrent and peerManager arguments are unused; only the snapshot and
        // minPeers drive the choice, and the same static BASE_SCHED_INFO instance is passed on
        // each call.
        return selectPeersRandom(schedPeers, minPeers, BASE_SCHED_INFO);
    }
}
