package net.welvivo.cs.p4p.p2p.azureus.client.data.selection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.welvivo.cs.p4p.api.data.PID;
import net.welvivo.cs.p4p.api.data.PIDMatrix;
import net.welvivo.cs.p4p.p2p.azureus.client.Config;
import net.welvivo.cs.p4p.p2p.azureus.client.P4PPlugin;
import net.welvivo.cs.p4p.p2p.azureus.client.data.PeerCache;
import net.welvivo.cs.p4p.p2p.azureus.client.data.TorrentState;

import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.peers.PeerDescriptor;
import org.gudy.azureus2.plugins.peers.PeerManager;
import org.gudy.azureus2.plugins.torrent.Torrent;

/**
 * P4P selection: each pick draws whether to take a peer in the own PID, in the own ISP (nearest
 * pDistance first) or any peer, by the SimpleAlg percentages; an empty class falls to the next
 * wider one. With the own PID unknown, peers are taken at random.
 */
public class PeerSelectionP4PSimple extends PeerSelectionBase {
	private static final String ALG_TAG = "alg=P4PSIMPLE";

	private static final PeerSelectionBase.ScheduledPeerInfo RANDOM_SCHED_INFO = makeSchedInfo("random");

	/**
	 * Schedule info per class, narrowest first.
	 */
	private static final PeerSelectionBase.ScheduledPeerInfo[] CLASS_SCHED_INFO = {
		makeSchedInfo("intrapid"), makeSchedInfo("intradomain"), makeSchedInfo("interdomain")
	};

	private static PeerSelectionBase.ScheduledPeerInfo makeSchedInfo(String peerClass) {
		return new PeerSelectionBase.ScheduledPeerInfo(Arrays.asList(ALG_TAG, "class=" + peerClass));
	}

	private Random random_ = new Random();

	public PeerSelectionP4PSimple(P4PPlugin plugin) {
		super(plugin);
	}

	@Override
	protected PeerSelectionBase.ScheduleResult selectPeers(Download download, Torrent torrent, PeerManager peerManager, TorrentState.PeerSnapshot schedPeers, int minPeers) {
		PeerCache peerCache = getPlugin().getPeerCache();
		PID selfPid = peerCache.getSelfPID();
		if (selfPid == null) {
			return selectPeersRandom(schedPeers, minPeers, RANDOM_SCHED_INFO);
		}

		// Shuffled first, so peers within a class (and of equal pDistance) come in random order.
		List<PeerDescriptor> peers = new ArrayList<PeerDescriptor>(schedPeers.getAvailPeers());
		Collections.shuffle(peers, random_);

		// Same-ISP peers are ranked: own PID first, then by increasing pDistance, unknown last.
		PIDMatrix pdists = getPlugin().getPDistCache().getPDists();
		List<PeerDescriptor> intrapid = new ArrayList<PeerDescriptor>();
		List<PeerDescriptor> intradomain = new ArrayList<PeerDescriptor>();
		final Map<PeerDescriptor, Double> ranks = new HashMap<PeerDescriptor, Double>();
		for (PeerDescriptor peer : peers) {
			PID pid = peerCache.getPID(peer);
			if (pid == null) {
				pid = peerCache.lookupPID(peer.getIP());
			}
			if (pid.equals(selfPid)) {
				intrapid.add(peer);
				ranks.put(peer, Double.NEGATIVE_INFINITY);
			} else {
				Double dist = pdists.get(selfPid, pid);
				ranks.put(peer, dist != null ? dist : Double.POSITIVE_INFINITY);
			}
			if (pid.getISP().equals(selfPid.getISP())) {
				intradomain.add(peer);
			}
		}
		Collections.sort(intradomain, new Comparator<PeerDescriptor>() {
			public int compare(PeerDescriptor a, PeerDescriptor b) {
				return Double.compare(ranks.get(a), ranks.get(b));
			}
		});

		List<List<PeerDescriptor>> classes = Arrays.asList(intrapid, intradomain, peers);
		Config config = getPlugin().getConfig();
		double[] pcts = { config.getSimpleAlgIntrapidPct(), config.getSimpleAlgIntradomainPct(), config.getSimpleAlgInterdomainPct() };

		Set<PeerDescriptor> taken = new HashSet<PeerDescriptor>();
		List<PeerSelectionBase.ScheduledPeer> result = new ArrayList<PeerSelectionBase.ScheduledPeer>();
		int picks = Math.min(minPeers, peers.size());
		for (int i = 0; i < picks; i++) {
			double r = random_.nextDouble();
			int peerClass = 0;
			while (peerClass < pcts.length && r >= pcts[peerClass]) {
				peerClass++;
			}
			// A draw above every percentage takes no peer.
			for (; peerClass < classes.size(); peerClass++) {
				PeerDescriptor peer = firstNotTaken(classes.get(peerClass), taken);
				if (peer != null) {
					taken.add(peer);
					result.add(new PeerSelectionBase.ScheduledPeer(peer, CLASS_SCHED_INFO[peerClass]));
					break;
				}
			}
		}
		return new PeerSelectionBase.ScheduleResult(result);
	}

	private static PeerDescriptor firstNotTaken(List<PeerDescriptor> peers, Set<PeerDescriptor> taken) {
		for (PeerDescriptor peer : peers) {
			if (!taken.contains(peer)) {
				return peer;
			}
		}
		return null;
	}
}
