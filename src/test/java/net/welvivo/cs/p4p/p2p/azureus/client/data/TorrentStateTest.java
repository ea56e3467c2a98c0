/*
 * Exercises TorrentState, the per-torrent record of peers, against a running host with two
 * torrents: tiny at 1000 bytes and movie at 700000000 bytes. Each test builds a fresh state with
 * all its peers discovered, then drives it with queue, connect and disconnect calls and checks the
 * snapshots. The tests cover three behaviours: peers of the small torrent going stale within
 * milliseconds, queued peers being dropped or coming back depending on the queue, and each peer
 * sitting in exactly one of available, queued or connected.
 */
package net.welvivo.cs.p4p.p2p.azureus.client.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.welvivo.cs.p4p.p2p.azureus.client.data.selection.PeerSelectionBase;

import org.gudy.azureus2.plugins.download.DownloadStats;
import org.gudy.azureus2.plugins.peers.Peer;
import org.gudy.azureus2.plugins.peers.PeerDescriptor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.aelitis.azureus.core.peermanager.peerdb.PeerItem;

import standin.HostFixture;

/**
 * TorrentState rules: stale peers, an emptied discovered queue, and one place per peer.
 */
public class TorrentStateTest {
	private static final PeerItem A = item("192.0.2.1", 1), B = item("192.0.2.2", 2), C = item("192.0.2.3", 3);
	/**
	 * One shared schedule info, so a connected record's info can be checked by identity with
	 * assertSame.
	 */
	private static final PeerSelectionBase.ScheduledPeerInfo INFO = new PeerSelectionBase.ScheduledPeerInfo(Collections.singleton("t"));

	private HostFixture fixture_;
	private DownloadStats stats_;

	@Before
	public void setUp() throws Exception {
		fixture_ = new HostFixture().start();
		// The two torrents differ only in size, which decides how soon their peers go stale.
		fixture_.run("add tiny 1000 http://other.example/a", "add movie 700000000 http://other.example/a");
		stats_ = fixture_.download("movie").getStats();
	}

	@After
	public void tearDown() throws Exception {
		fixture_.close();
	}

	private static PeerItem item(String ip, int port) {
		return new PeerItem(ip, port, port, PeerItem.SOURCE_TRACKER);
	}

	/**
	 * Each test starts from this: every given peer available, none queued or connected.
	 */
	private TorrentState state(String name, PeerDescriptor... peers) {
		TorrentState s = new TorrentState(fixture_.plugin(), fixture_.download(name).getTorrent());
		s.peersDiscovered(Arrays.asList(peers), true);
		return s;
	}

	private static List<PeerSelectionBase.ScheduledPeer> scheduled(PeerDescriptor... peers) {
		List<PeerSelectionBase.ScheduledPeer> result = new ArrayList<PeerSelectionBase.ScheduledPeer>();
		for (PeerDescriptor p : peers)
			result.add(new PeerSelectionBase.ScheduledPeer(p, INFO));
		return result;
	}

	/**
	 * Gives only the address, ports and user-data methods, and discards user data, so the state
	 * can match the peer only by IP and ports.
	 */
	private static Peer peer(final PeerDescriptor d) {
		return new Peer() {
			public String getIp() { return d.getIP(); }
			public int getTCPListenPort() { return d.getTCPPort(); }
			public int getUDPListenPort() { return d.getUDPPort(); }
			public void setUserData(Object key, Object value) {}
			public Object getUserData(Object key) { return null; }
		};
	}

	@Test
	public void peersUnseenForTwiceTheDownloadTimeAreDropped() throws Exception {
		// Both states discover A and B, but only tiny's are expected to expire.
		TorrentState tiny = state("tiny", A, B), movie = state("movie", A, B);
		tiny.peerConnected(peer(A));
		// A few milliseconds are enough to pass tiny's stale limit, even for connected A; movie's
		// same peers stay available.
		Thread.sleep(5);
		assertTrue(tiny.getSchedulablePeers(stats_, 0).isEmpty());
		assertTrue(tiny.getSnapshot().isEmpty());
		// Disconnecting a peer already dropped is expected to pass without error.
		tiny.peerDisconnected(peer(A));
		assertEquals(Arrays.asList(A, B), movie.getSchedulablePeers(stats_, 0).getAvailPeers());
	}

	@Test
	public void emptiedQueueDropsQueuedPeersElseTheyComeBack() {
		TorrentState s = state("movie", A, B, C);
		s.peersQueued(scheduled(A, B));
		// With 2 passed, the queued A and B come back as available, so all three are schedulable.
		assertEquals(3, s.getSchedulablePeers(stats_, 2).getAvailPeers().size());
		s.peersQueued(scheduled(A, B));
		// With 0 passed, the queued A and B are dropped, leaving only C in the state.
		assertEquals(Arrays.asList(C), s.getSchedulablePeers(stats_, 0).getAvailPeers());
		assertEquals(1, s.getSnapshot().size());
		// Rediscovering a dropped peer makes it available again, next to C.
		s.peersDiscovered(Arrays.<PeerDescriptor>asList(A), true);
		assertEquals(2, s.getSnapshot().getAvailPeers().size());
	}

	@Test
	public void eachPeerIsInOneOfAvailableQueuedConnected() {
		// d is never discovered; b2 shares B's IP but not its ports, so it counts as a different
		// peer.
		PeerItem d = item("192.0.2.4", 4), b2 = item(B.getIP(), 9);
		TorrentState s = state("movie", A, B, C);
		// Only discovered peers are queued: d is left out, giving two of three.
		assertEquals(2, s.peersQueued(scheduled(A, B, d)).size());
		// Connecting a queued peer returns its record, with the tracker source and the info it was
		// queued with.
		TorrentState.PeerRecord rec = s.peerConnected(peer(A));
		assertEquals("Tracker", rec.getPeerSource());
		assertSame(INFO, rec.getSchedInfo());
		// A peer the state never discovered gives no record.
		assertNull(s.peerConnected(peer(d)));
		assertTrue(s.peersQueued(scheduled(A)).isEmpty());
		// Rediscovering peers that are queued or connected leaves them where they are; only the
		// new b2 is added, after C.
		s.peersDiscovered(Arrays.<PeerDescriptor>asList(A, B, b2), true);
		TorrentState.PeerSnapshot snap = s.getSnapshot();
		assertEquals(Arrays.asList(C, b2), snap.getAvailPeers());
		assertEquals(Arrays.asList(B), snap.getQueuedPeers());
		assertEquals(Arrays.asList(A), snap.getConnectedPeers());
		// Disconnecting unknown d changes nothing; disconnecting A drops it, leaving C, b2 and
		// queued B, three in all.
		s.peerDisconnected(peer(d));
		s.peerDisconnected(peer(A));
		assertEquals(3, s.getSnapshot().size());
		assertTrue(s.getSnapshot().getConnectedPeers().isEmpty());
	}
}
