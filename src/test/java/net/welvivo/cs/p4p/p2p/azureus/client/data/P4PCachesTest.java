/*
 * Runs the plugin in a host fixture whose data files it rewrites mid-test, then waits on log lines
 * and polls the plugin's caches to see the new data taken up. Each test gets a fresh fixture, and
 * properties set on its config before start tune the plugin's intervals and switches. The pid
 * helper polls the torrent named movie until a peer with the given IP has a PID.
 */
package net.welvivo.cs.p4p.p2p.azureus.client.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.HostFixture.waitUntil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import net.welvivo.cs.p4p.api.data.PID;

import org.gudy.azureus2.plugins.peers.PeerDescriptor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.HostFixture;

/**
 * Jobs 3-7: portal discovery, own PID, peer PIDs, PID map and pDistances through the plugin's caches.
 */
public class P4PCachesTest {
	/**
	 * The own PID reported for the loopback address, as the first test asserts.
	 */
	private static final PID PID1 = new PID("isp-a", 1, false);
	private HostFixture fixture_;

	@Before
	public void setUp() throws Exception {
		fixture_ = new HostFixture();
	}

	@After
	public void tearDown() throws Exception {
		fixture_.close();
	}

	/** The PID of the announced peer ip of "movie", once resolved. */
	private PID pid(String ip) throws Exception {
		PID[] result = new PID[1];
		// Each poll scans the available, queued and connected peers, since the peer can sit in any
		// of them by then; a one-slot array carries the hit out of the lambda.
		waitUntil(() -> {
			TorrentState.PeerSnapshot s = fixture_.plugin().getTorrents().getTorrentByName("movie").getSnapshot();
			for (List<PeerDescriptor> peers : Arrays.asList(s.getAvailPeers(), s.getQueuedPeers(), s.getConnectedPeers()))
				for (PeerDescriptor d : peers)
					if (d.getIP().equals(ip))
						result[0] = fixture_.plugin().getPeerCache().getPID(d);
			return result[0] != null;
		});
		return result[0];
	}

	private File[] mapFiles() {
		// Only files named PIDMap- followed by digits count.
		return fixture_.pluginDir.listFiles((d, name) -> name.matches("PIDMap-\\d+"));
	}

	@Test
	public void discoveryErrorLoggedThenPortalLocatedAndOwnPIDQueried() throws Exception {
		// An empty portals file makes discovery fail with 404 at first; two-second intervals let
		// the retries and the own-PID query come quickly.
		fixture_.writeData("portals.txt", "");
		fixture_.config.setProperty("PORTALDISCOVERINTERVAL", "2");
		fixture_.config.setProperty("PIDQUERYSELFINTERVAL", "2");
		fixture_.config.setProperty("EXPERIMENTOVERRIDEENABLED", "true");
		fixture_.start().waitFor("[P4P] Portal discovery failed: HTTP error 404");
		PeerCache cache = fixture_.plugin().getPeerCache();
		assertNull(cache.getPortalServer());
		assertNull(cache.getSelfPID());
		// A peer announced before any portal is known stays pending instead of being resolved.
		fixture_.run("add movie 700000000 http://tracker.p4p.example/announce", "announce movie 192.0.2.10:1:1", "sleep 2");
		assertEquals(1, cache.getPendingPeers().size());

		int from = fixture_.output().length();
		fixture_.writeData("portals.txt", "127.0.0.0/8 127.0.0.1 " + fixture_.portalPort + "\n");
		String output = fixture_.waitFor("External IP address", from);
		assertTrue(output.contains("[P4P] Located Portal server 127.0.0.1:" + fixture_.portalPort + "\n"));
		assertTrue(output.contains("[P4P] External IP address is /127.0.0.1 in PID 1.i.isp-a\n"));
		assertEquals(fixture_.portalPort, cache.getPortalServer().getPort());
		waitUntil(() -> PID1.equals(cache.getSelfPID()));
		assertTrue(cache.getSelfIP().isLoopbackAddress());
		assertEquals(PID1, pid("192.0.2.10"));
	}

	@Test
	public void peersResolvedByPortalBatchWithoutMapThenByMap() throws Exception {
		String pids = new String(Files.readAllBytes(new File(fixture_.dataDir, "pids.txt").toPath()));
		// An appended malformed line makes both the PID query and the map update fail, as the two
		// waits confirm.
		fixture_.writeData("pids.txt", pids + "bad 10.0.0.0/8 x\n");
		fixture_.config.setProperty("EXPERIMENTOVERRIDEENABLED", "true");
		fixture_.config.setProperty("PEERSCHEDULEDELAY", "1");
		fixture_.config.setProperty("PIDQUERYBATCH", "2");
		fixture_.start().waitFor("[P4P] Failed to query PIDs");
		fixture_.waitFor("[P4P] Failed to update PID Map from Portal Server");
		int from = fixture_.output().length();
		fixture_.run("add movie 700000000 http://tracker.p4p.example/announce",
				"announce movie 192.0.2.10:1:1 198.51.100.7:2:2 203.0.113.200:3:3 localhost:4:4");
		fixture_.waitFor("[P4P] Failed to query PIDs", from);
		// Only the trailing field is dropped, so the map is still not usable and these PIDs come
		// from portal queries alone.
		fixture_.writeData("pids.txt", pids + "bad 10.0.0.0/8\n");
		assertEquals(PID1, pid("192.0.2.10"));
		assertEquals(new PID("isp-a", 3, false), pid("198.51.100.7"));
		// Addresses in no PID, and a host name, end as UNKNOWN_PID, which logs as 0.e.none.
		assertEquals(PeerCache.UNKNOWN_PID, pid("203.0.113.200"));
		assertEquals(PeerCache.UNKNOWN_PID, pid("localhost"));
		assertTrue(fixture_.waitFor("Requesting delayed peer optimization", from).contains("Added peer 203.0.113.200 in PID 0.e.none"));
		assertTrue(fixture_.plugin().getPeerCache().getPendingPeers().isEmpty());

		// Restoring the clean file lets the map load, so later announces resolve from it and
		// optimization is requested immediately.
		fixture_.writeData("pids.txt", pids);
		fixture_.waitFor("Saving PID map");
		String announce = fixture_.run("announce movie 192.0.2.200:4:4 203.0.113.5:5:5 203.0.113.129:6:6");
		assertTrue(announce.contains("Requesting immediate peer optimization"));
		assertEquals(new PID("isp-a", 2, false), pid("192.0.2.200"));
		assertEquals(new PID("isp-b", 1, true), pid("203.0.113.5"));
		assertEquals(PeerCache.UNKNOWN_PID, pid("203.0.113.129"));
	}

	@Test
	public void pidMapSavedLoadedOnNextStartAndRefreshedWhenOld() throws Exception {
		long before = System.currentTimeMillis();
		fixture_.start().waitFor("Saving PID map to file");
		PIDMapCache cache = fixture_.plugin().getPIDMapCache();
		assertEquals(new PID("isp-a", 2, false), cache.getPIDMap().find("192.0.2.200"));
		assertNull(cache.getPIDMap().find("203.0.113.200"));
		fixture_.run("quit");
		File[] files = mapFiles();
		assertEquals(1, files.length);
		// Skipping the 7 characters of PIDMap- leaves the save time, which must fall within the
		// test's run.
		long time = Long.parseLong(files[0].getName().substring(7));
		assertTrue(time >= before && time <= System.currentTimeMillis());

		fixture_.writeData("pids.txt", "3.i.isp-a 127.0.0.0/8 192.0.2.0/24\n");
		int from = fixture_.output().length();
		fixture_.start().waitFor("[P4P] Loading PID map from file " + files[0], from);
		waitUntil(() -> fixture_.plugin().getPIDMapCache().getPIDMap() != null);
		assertEquals(new PID("isp-a", 2, false), fixture_.plugin().getPIDMapCache().getPIDMap().find("192.0.2.200"));
		// Six seconds pass without a map query, so the loaded file is used as it is.
		fixture_.run("sleep 6");
		assertFalse(fixture_.output().substring(from).contains("Querying updated PID Map"));

		// An interval of zero makes the loaded map count as old, which forces a query and a new
		// save.
		fixture_.run("set PIDMAPQUERYINTERVAL 0");
		fixture_.waitFor("Saving PID map to file", from);
		assertEquals(new PID("isp-a", 3, false), fixture_.plugin().getPIDMapCache().getPIDMap().find("192.0.2.200"));
		fixture_.run("quit");
		// Saving the new map replaces the old file instead of adding a second one.
		assertFalse(files[0].exists());
		assertEquals(1, mapFiles().length);
	}

	@Test
	public void pDistancesFetchedFromOwnPIDAndRefreshed() throws Exception {
		fixture_.config.setProperty("PDISTQUERYINTERVAL", "1");
		fixture_.start().waitFor("Finished querying for updated pDistances");
		PDistCache cache = fixture_.plugin().getPDistCache();
		assertEquals(0.0, cache.getPDists().get(PID1, PID1), 0);
		assertEquals(40.0, cache.getPDists().get(PID1, new PID("isp-a", 3, false)), 0);
		assertEquals(100.0, cache.getPDists().get(PID1, new PID("isp-b", 1, true)), 0);
		// Only rows from the own PID are fetched, so a pair that starts at another PID stays null.
		assertNull(cache.getPDists().get(new PID("isp-a", 2, false), PID1));

		fixture_.writeData("pdistances.txt", "1.i.isp-a 3.i.isp-a 7\n");
		waitUntil(() -> Double.valueOf(7).equals(cache.getPDists().get(PID1, new PID("isp-a", 3, false))));
		// The refreshed matrix replaces the old one as a whole, so the self pair missing from the
		// new file reads null.
		assertNull(cache.getPDists().get(PID1, PID1));
	}
}
