/*
 * Checks peer selection against a host: PeerSelectionP4PSimple sorting the movie torrent's peers
 * into classes by network position, its random fallback when the own PID is unknown, and
 * PeerConnectionMonitor with PeerSelectionRandom moving peers between the host's discovered queue
 * and the torrent state. The select helper builds a new TorrentState with every address of IPS
 * available and passes its snapshot to the selector, so each call is independent of earlier ones.
 * Settings change between selections through the host's set command.
 */
package net.welvivo.cs.p4p.p2p.azureus.client.data.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.welvivo.cs.p4p.p2p.azureus.client.P4PPlugin;
import net.welvivo.cs.p4p.p2p.azureus.client.data.TorrentState;

import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.peers.PeerDescriptor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.aelitis.azureus.core.peermanager.peerdb.PeerItem;

import standin.HostFixture;

/**
 * PeerSelectionP4PSimple classes and order, PeerSelectionRandom, and PeerConnectionMonitor's queue rules.
 */
public class PeerSelectionTest {
	/**
	 * Six addresses: the assertions expect the first four in the own ISP, the first two in either
	 * order and the next two in pDistance order, and the last two outside it.
	 */
	private static final String[] IPS = { "192.0.2.10", "127.0.0.5", "192.0.2.200", "198.51.100.7", "203.0.113.5", "203.0.113.200" };

	private HostFixture fixture_;

	@Before
	public void setUp() throws Exception {
		// The host is not started here, so a test can change config and data files first.
		fixture_ = new HostFixture();
	}

	@After
	public void tearDown() throws Exception {
		fixture_.close();
	}

	/** Selects from the peers of IPS, all available in a new state of "movie". */
	private List<PeerSelectionBase.ScheduledPeer> select(int minPeers) {
		P4PPlugin plugin = fixture_.plugin();
		Download d = fixture_.download("movie");
		TorrentState s = new TorrentState(plugin, d.getTorrent());
		List<PeerDescriptor> peers = new ArrayList<PeerDescriptor>();
		for (String ip : IPS)
			peers.add(new PeerItem(ip, 1, 1, PeerItem.SOURCE_TRACKER));
		// All six peers are discovered and the snapshot taken with 0, so the selector sees all six
		// available.
		s.peersDiscovered(peers, true);
		TorrentState.PeerSnapshot snap = s.getSchedulablePeers(d.getStats(), 0);
		// minPeers caps the result: asking for 3 of 6 returns three.
		return new PeerSelectionP4PSimple(plugin).selectPeers(d, d.getTorrent(), d.getPeerManager(), snap, minPeers).getPeers();
	}

	/**
	 * Collects the selected peers' IPs in order, asserting that each carries exactly the given
	 * tags joined by commas.
	 */
	private static List<String> ips(List<PeerSelectionBase.ScheduledPeer> peers, String tags) {
		List<String> result = new ArrayList<String>();
		for (PeerSelectionBase.ScheduledPeer p : peers) {
			assertEquals(tags, String.join(",", p.getScheduleInfo().getLogTags()));
			result.add(p.getPeer().getIP());
		}
		return result;
	}

	@Test
	public void p4pSimpleTakesSameISPByPDistanceThenOthers() throws Exception {
		// The pDistances must be in before selecting, since the intradomain order depends on them.
		fixture_.start().waitUntilReady().waitFor("Finished querying for updated pDistances");
		// With no intra-PID share, all four same-ISP peers are tagged intradomain.
		fixture_.run("add movie 700000000 http://other.example/a", "set SIMPLEALGINTRAPIDPCT 0", "set SIMPLEALGINTRADOMAINPCT 1.0");
		List<PeerSelectionBase.ScheduledPeer> r = select(10);
		List<String> same = ips(r.subList(0, 4), "alg=P4PSIMPLE,class=intradomain");
		assertEquals(new HashSet<String>(Arrays.asList(IPS[0], IPS[1])), new HashSet<String>(same.subList(0, 2)));
		assertEquals(Arrays.asList(IPS[2], IPS[3]), same.subList(2, 4));
		assertEquals(new HashSet<String>(Arrays.asList(IPS[4], IPS[5])), new HashSet<String>(ips(r.subList(4, 6), "alg=P4PSIMPLE,class=interdomain")));
		assertEquals(6, r.size());
		assertEquals(3, select(3).size());
		// With both domain shares at 0 nothing is selected, though six peers are available.
		fixture_.run("set SIMPLEALGINTRADOMAINPCT 0", "set SIMPLEALGINTERDOMAINPCT 0");
		assertTrue(select(10).isEmpty());
	}

	@Test
	public void p4pSimpleIsRandomWithOwnPIDUnknown() throws Exception {
		fixture_.writeData("pids.txt", "1.i.isp-a 192.0.2.0/25\n2.i.isp-a 192.0.2.128/25\n");
		// Even a full intra-PID share gives no classes without an own PID: all six come back
		// tagged random.
		fixture_.config.setProperty("SIMPLEALGINTRAPIDPCT", "1.0");
		fixture_.start().waitFor("External IP address is /127.0.0.1 in PID null");
		fixture_.waitUntilReady().run("add movie 700000000 http://other.example/a");
		assertEquals(new HashSet<String>(Arrays.asList(IPS)), new HashSet<String>(ips(select(10), "alg=P4PSIMPLE,class=random")));
	}

	@Test
	public void randomSelectionInMonitorTakesOverAzureusQueue() throws Exception {
		fixture_.start().waitUntilReady();
		// Peers in the ip:tcp:udp form the announce command takes.
		String peers = "192.0.2.10:1:1 198.51.100.7:2:2 203.0.113.5:3:3";
		fixture_.run("add movie 700000000 http://other.example/a", "announce movie " + peers);
		Download d = fixture_.download("movie");
		P4PPlugin plugin = fixture_.plugin();
		TorrentState s = plugin.getTorrents().getTorrent(d.getTorrent());
		// Each reschedule call below is made by the test itself on this monitor.
		PeerConnectionMonitor monitor = new PeerConnectionMonitor(plugin, new PeerSelectionRandom(plugin));

		// With false, the announced peers stay in the host's discovered queue in announce order as
		// tracker peers, and the state stays empty.
		monitor.reschedule(d, false);
		assertTrue(fixture_.run("show movie").contains(peers.replace(" ", " Tracker\n  discovered ")));
		assertTrue(s.getSnapshot().isEmpty());

		// With true, the monitor takes over the host's queue: the host shows none discovered, and
		// all three become available in the state, each with a PID in the peer cache.
		monitor.reschedule(d, true);
		assertTrue(fixture_.run("show movie").contains("discovered=0"));
		assertEquals(3, s.getSnapshot().getAvailPeers().size());
		assertNotNull(plugin.getPeerCache().getPID(s.getSnapshot().getAvailPeers().get(0)));

		// Another reschedule with false moves all three into the queued peers.
		monitor.reschedule(d, false);
		assertEquals(3, s.getSnapshot().getQueuedPeers().size());
		// Connecting one leaves two discovered; the connected peer shows the tracker kind and the
		// RANDOM tag.
		String out = fixture_.run("connect movie 1", "show movie");
		assertTrue(out.contains("discovered=2 connected=1"));
		assertTrue(out.contains("LOG_KIND=Tracker LOG_TAGS=alg=RANDOM"));
	}
}
