/*
 * Drives the whole path from host events to the plugin's peer scheduling through host commands:
 * announces, connects and disconnects, peer exchange, a peer the host marks as its own client's,
 * and torrent removal. Each test starts the host, waits for a log line showing the plugin has the
 * state it needs, adds the movie torrent, and then reads the show output. queue pulls the host's
 * discovered queue from that output in order, and state gives the plugin's TorrentState for movie.
 * The intra-PID share is 1.0 throughout, so peers in the own PID are tagged intrapid.
 */
package net.welvivo.cs.p4p.p2p.azureus.client.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.welvivo.cs.p4p.p2p.azureus.client.data.TorrentState;

import com.aelitis.azureus.core.peermanager.peerdb.PeerDatabase;

import org.gudy.azureus2.core3.util.AEMonitor;
import org.gudy.azureus2.pluginsimpl.local.peers.PeerManagerImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.HostFixture;

/**
 * Jobs 9-13: announce, connection, PEX, bias and removal flows through the host into peer scheduling.
 */
public class PeerFlowsHostTest {
	private static final String ADD = "add movie 700000000 http://tracker.p4p.example/announce";
	/**
	 * Two peers the tests expect in the own PID, so they are queued first.
	 */
	private static final String OWN = "192.0.2.10:2:2", OWN2 = "127.0.0.5:5:5";
	/**
	 * The tags a connected tracker peer shows; each test appends the class name.
	 */
	private static final String TAGS = "LOG_KIND=Tracker LOG_TAGS=alg=P4PSIMPLE,class=";

	private HostFixture fixture_;

	@Before
	public void setUp() throws Exception {
		fixture_ = new HostFixture();
		fixture_.config.setProperty("SIMPLEALGINTRAPIDPCT", "1.0");
	}

	@After
	public void tearDown() throws Exception {
		fixture_.close();
	}

	/**
	 * Also waits for the given log line, such as the pDistances or the own address, before the
	 * torrent is added.
	 */
	private void start(String last) throws Exception {
		fixture_.start().waitUntilReady();
		fixture_.waitFor(last);
		fixture_.run(ADD);
	}

	/**
	 * Takes the peer from each '  discovered ' line of show output, the second word once trimmed.
	 */
	private static List<String> queue(String show) {
		List<String> result = new ArrayList<String>();
		for (String line : show.split("\n"))
			if (line.startsWith("  discovered "))
				result.add(line.trim().split(" ")[1]);
		return result;
	}

	private TorrentState state() {
		return fixture_.plugin().getTorrents().getTorrentByName("movie");
	}

	@Test
	public void announceQueuesOwnPIDFirstThenByPDistance() throws Exception {
		// A limit of 4 leaves two of the six announced peers available in the state, not queued.
		fixture_.config.setProperty("MAXSELECTEDPEERS", "4");
		start("Finished querying for updated pDistances");
		String out = fixture_.run("announce movie 203.0.113.200:6:6 198.51.100.7:3:3 192.0.2.200:1:1 " + OWN
			+ " 203.0.113.5:4:4 " + OWN2, "show movie");
		assertTrue(out.contains("movie: Scheduled 4 of 6 available peers"));
		assertTrue(out.contains("discovered=4 connected=0"));
		List<String> q = queue(out);
		// Own-PID peers come first in either order, then the two intradomain peers in pDistance
		// order.
		assertEquals(new HashSet<String>(Arrays.asList(OWN, OWN2)), new HashSet<String>(q.subList(0, 2)));
		assertEquals(Arrays.asList("192.0.2.200:1:1", "198.51.100.7:3:3"), q.subList(2, 4));
		assertEquals(2, state().getSnapshot().getAvailPeers().size());
	}

	@Test
	public void connectTagsPeersInQueueOrderAndDisconnectReschedules() throws Exception {
		fixture_.config.setProperty("MAXSELECTEDPEERS", "2");
		start("External IP address is");
		List<String> q = queue(fixture_.run("announce movie 192.0.2.200:1:1 " + OWN + " " + OWN2, "show movie"));
		String out = fixture_.run("connect movie 3", "show movie");
		assertTrue(out.contains("connected movie " + q.get(0) + "\nconnected movie " + q.get(1)));
		assertTrue(out.contains("connected " + q.get(0) + " " + TAGS + "intrapid"));
		assertTrue(out.contains("connected " + q.get(1) + " " + TAGS + "intrapid"));
		assertTrue(out.contains("connected 192.0.2.200:1:1 " + TAGS + "intradomain"));

		// The disconnect starts a reschedule with nothing to schedule, and the disconnected peer
		// is gone, leaving two records in the state.
		out = fixture_.run("disconnect movie " + q.get(0), "show movie");
		assertTrue(out.contains("movie: Scheduled 0 of 0 available peers"));
		assertFalse(out.contains("connected " + q.get(0)));
		assertEquals(2, state().getSnapshot().size());
	}

	@Test
	public void pexPeersAreExtractedAndScheduled() throws Exception {
		// A 200 ms PEX check interval makes the plugin poll the peer-exchange cache often.
		fixture_.config.setProperty("PEXCHECKINTERVALMS", "200");
		start("External IP address is");
		// Output before this point is skipped when looking for the scheduling line.
		int from = fixture_.output().length();
		// Holds the peer database's monitor, reached by reflection, so the plugin cannot extract
		// the PEX peers; one second later nothing may have been extracted.
		Field monitor = PeerDatabase.class.getDeclaredField("map_mon");
		monitor.setAccessible(true);
		AEMonitor mon = (AEMonitor)monitor.get(((PeerManagerImpl)fixture_.download("movie").getPeerManager()).getControl().getPeerDatabase());
		mon.enter();
		try {
			fixture_.run("pex movie 203.0.113.7:1:1 192.0.2.11:1:1", "sleep 1");
			assertFalse(fixture_.output().substring(from).contains("Extracted"));
		} finally {
			mon.exit();
		}
		// Once the monitor is released, both peers are extracted and scheduled.
		fixture_.waitFor("movie: Scheduled 2 of 2", from);
		assertTrue(fixture_.output().contains("Extracted 2 PEX peers"));
		String out = fixture_.run("show movie", "connect movie 1", "show movie");
		// Both are queued with their PEX source; the own-PID one connects first, tagged intrapid.
		assertTrue(out.contains("discovered 192.0.2.11:1:1 PeerExchange\n  discovered 203.0.113.7:1:1 PeerExchange"));
		assertTrue(out.contains("connected 192.0.2.11:1:1 LOG_KIND=PeerExchange LOG_TAGS=alg=P4PSIMPLE,class=intrapid"));
	}

	@Test
	public void azureusIPMarksTorrentBiasedAndLeavesQueue() throws Exception {
		start("External IP address is");
		String out = fixture_.run("azureusip 198.51.100.99", "announce movie 203.0.113.5:2:2 198.51.100.99:1:1 " + OWN,
			"announce movie 192.0.2.11:4:4", "show movie", "connect movie 1", "show movie");
		assertTrue(out.contains("movie: Marking torrent as biased"));
		assertFalse(out.contains("Received announce"));
		assertEquals(Arrays.asList("203.0.113.5:2:2", "198.51.100.99:1:1", OWN, "192.0.2.11:4:4"), queue(out).subList(0, 4));
		assertTrue(out.contains("connected 203.0.113.5:2:2 LOG_KIND=null LOG_TAGS=alg=VUZEBIAS"));
		assertTrue(state().getVuzeBiased());
		assertTrue(state().getSnapshot().isEmpty());
	}

	@Test
	public void removeDropsTorrentState() throws Exception {
		start("External IP address is");
		fixture_.run("announce movie " + OWN);
		// Removing the torrent drops its state, so the lookup by name gives null.
		assertEquals(1, state().getSnapshot().size());
		fixture_.run("remove movie");
		assertNull(state());
	}
}
