/*
 * Drives a fresh host fixture per test through scripted commands and checks the plugin's log
 * lines, its threads and its config object. One test compares the non-daemon threads alive before
 * start with those left after unload and after quit. The other toggles ENABLED and checks that
 * announces reach the plugin only while it is true.
 */
package net.welvivo.cs.p4p.p2p.azureus.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.HostFixture;

/**
 * Jobs 1 and 2: the plugin starts and stops in the host, and its config page and settings work.
 */
public class PluginHostTest {
	private HostFixture fixture_;

	@Before
	public void setUp() throws Exception {
		fixture_ = new HostFixture();
	}

	@After
	public void tearDown() throws Exception {
		fixture_.close();
	}

	/**
	 * Only live non-daemon threads count, since those are the ones that would keep the JVM
	 * running.
	 */
	private static Set<Thread> liveThreads() {
		Set<Thread> result = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && !t.isDaemon())
				result.add(t);
		return result;
	}

	private void assertNoNewThreads(Set<Thread> before) throws InterruptedException {
		Set<Thread> left = liveThreads();
		left.removeAll(before);
		// Each new thread gets up to two seconds to end before it counts as left over.
		for (Thread t : left)
			t.join(2000);
		left.removeIf(t -> !t.isAlive());
		assertEquals("threads left: " + left, 0, left.size());
	}

	@Test
	public void unloadAndQuitStopEveryPluginThread() throws Exception {
		Set<Thread> before = liveThreads();
		fixture_.start();
		assertTrue(fixture_.output().contains("[P4P] Plugin loaded"));
		// Starting must add threads, so the later checks have something to see removed.
		assertTrue(liveThreads().size() > before.size());
		assertTrue(fixture_.run("unload").contains("[P4P] Plugin unloaded"));
		assertNoNewThreads(before);

		fixture_.start().waitFor("[P4P] Located Portal server");
		String quit = fixture_.run("quit");
		assertTrue(quit.contains("[P4P] Plugin unloaded"));
		// After quit, a further host command must report failure.
		assertFalse(fixture_.host.execute("show x"));
		assertNoNewThreads(before);
	}

	@Test
	public void configPageShowsEnabledAndChangedSettingIsRead() throws Exception {
		fixture_.start().waitUntilReady();
		String output = fixture_.output();
		assertTrue(output.contains("config page P4P\n  Enabled [ENABLED] = true"));
		assertTrue(fixture_.plugin().getConfig().getEnabled());

		fixture_.run("add movie 700000000 http://tracker.p4p.example/announce", "set ENABLED false");
		assertFalse(fixture_.plugin().getConfig().getEnabled());
		String announce = fixture_.run("announce movie 192.0.2.10:1:1 198.51.100.7:2:2", "show movie");
		// With ENABLED false, the tracker's peers are still discovered, but the plugin logs no
		// announce.
		assertFalse(announce.contains("Received announce"));
		assertTrue(announce.contains("discovered 192.0.2.10:1:1 Tracker\n  discovered 198.51.100.7:2:2 Tracker"));

		assertTrue(fixture_.run("set ENABLED true", "announce movie 203.0.113.5:3:3").contains("Received announce"));
	}
}
