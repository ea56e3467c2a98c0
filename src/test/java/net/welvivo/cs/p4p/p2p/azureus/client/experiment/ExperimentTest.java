/*
 * Tests how the plugin fetches experiment settings from the server, how its experiment decider
 * turns them into a P4P on/off switch per download, and how ExperimentParams parses a properties
 * text. serve writes a settings file into the server's data, then waits until the plugin holds
 * parameters equal to that text parsed, so each check after it runs on the new settings. The two
 * torrents use different tracker hosts, so the tracker-host pattern can tell them apart.
 */
package net.welvivo.cs.p4p.p2p.azureus.client.experiment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static standin.HostFixture.waitUntil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.HostFixture;

/**
 * Job 8: experiment settings from the server, ExperimentDecider's modes and ExperimentParams parsing.
 */
public class ExperimentTest {
	private HostFixture fixture_;

	@Before
	public void setUp() throws Exception {
		fixture_ = new HostFixture();
		// A short query interval lets the plugin pick up a changed settings file quickly; the
		// waits below rely on that.
		fixture_.config.setProperty("EXPERIMENTQUERYINTERVAL", "1");
	}

	@After
	public void tearDown() throws Exception {
		fixture_.close();
	}

	private static ExperimentParams parse(String text) {
		// Parses text as UTF-8 bytes, the way the settings file is written.
		return ExperimentParams.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	/** Serves text as the settings and waits until the plugin has them. */
	private void serve(String text) throws Exception {
		fixture_.writeData("experiment.properties", text);
		awaitParams(parse(text));
	}

	private void awaitParams(ExperimentParams expected) throws Exception {
		// Relies on ExperimentParams comparing by value.
		waitUntil(() -> expected.equals(fixture_.plugin().getExperiment().getParams()));
	}

	private boolean enabled(String name) {
		return fixture_.plugin().getExperiment().isP4PEnabled(fixture_.download(name));
	}

	/** Starts with movie (enabled tracker) and clip (other tracker), once the own PID is known. */
	private void startWithTorrents() throws Exception {
		fixture_.start().run("add movie 700000000 http://tracker.p4p.example/announce",
				"add clip 700000000 http://tracker.other.example/announce");
		// Waiting for the own PID means the enabled checks never run before the plugin knows it.
		waitUntil(() -> fixture_.plugin().getPeerCache().getSelfPID() != null);
	}

	@Test
	public void serverErrorLoggedThenSettingsFetchedAndApplied() throws Exception {
		// Pointing the experiment query at the discovery port gets an HTTP 404, so the plugin logs
		// the failure and keeps default parameters, under which movie is off.
		fixture_.config.setProperty("EXPERIMENTPORT", Integer.toString(fixture_.discoveryPort));
		startWithTorrents();
		String output = fixture_.waitFor("[P4P] Failed to request experiment configuration");
		assertTrue(output.contains("HTTP error 404"));
		assertEquals(new ExperimentParams(), fixture_.plugin().getExperiment().getParams());
		assertFalse(enabled("movie"));

		// Changing the port at runtime lets the next query succeed; the parameters then equal the
		// copied experiment.properties, which enables movie but not clip.
		fixture_.run("set EXPERIMENTPORT " + fixture_.experimentPort);
		awaitParams(ExperimentParams.parse(Files.newInputStream(new File(fixture_.dataDir, "experiment.properties").toPath())));
		assertTrue(enabled("movie"));
		assertFalse(enabled("clip"));
	}

	@Test
	public void modesDecideIsP4PEnabled() throws Exception {
		// A fixed 20-byte client identity, written before start, gives CLIENT_BY_CLIENTID_BIT a
		// known result: movie off.
		byte[] id = new byte[20];
		Arrays.fill(id, (byte)0xff);
		id[0] = 2;
		fixture_.pluginDir.mkdirs();
		Files.write(new File(fixture_.pluginDir, "identity").toPath(), id);
		startWithTorrents();
		// Each serve below varies one mode while the others stay enabled, so each result shows
		// that mode alone.
		String on = "ISPMode=ISP_ENABLED\nClientMode=CLIENT_ENABLED\n";

		// With only isp-b and isp-c enabled, movie is expected off.
		serve("ISPMode=ISP_BY_ISPID\nEnabledISPs=isp-b,isp-c\nClientMode=CLIENT_ENABLED\nTorrentMode=TORRENT_ENABLED\n");
		assertFalse(enabled("movie"));
		serve("ISPMode=ISP_ENABLED\nClientMode=CLIENT_BY_CLIENTID_BIT\nTorrentMode=TORRENT_ENABLED\n");
		assertFalse(enabled("movie"));
		// SHA-1 first bytes: movie 0x94, clip 0xe3
		serve(on + "TorrentMode=TORRENT_BY_HASH_BIT\n");
		assertFalse(enabled("movie"));
		assertTrue(enabled("clip"));
		// TORRENT_BY_HASH enables only the torrents whose hashes are listed.
		serve(on + "TorrentMode=TORRENT_BY_HASH\nTorrentHashes=94b19a105fce9aa5d2e3270cc428e808538ef548\n");
		assertTrue(enabled("movie"));
		assertFalse(enabled("clip"));

		// Empty settings give defaults, under which movie is off; the override setting then
		// enables it regardless.
		serve("");
		assertFalse(enabled("movie"));
		fixture_.run("set EXPERIMENTOVERRIDEENABLED true");
		assertTrue(enabled("movie"));
	}

	@Test
	public void paramsParsedWithDefaultsAndBadInputGivesAllDefaults() {
		// ClientMode is not given and defaults to CLIENT_DISABLED.
		ExperimentParams p = parse("ISPMode=ISP_BY_ISPID\nEnabledISPs=isp-a,isp-b\nTorrentMode=TORRENT_BY_HASH\n"
				+ "TorrentHashes=ab01,cd\nTrackerHostPattern=p4p\n");
		assertEquals(ExperimentParams.ISPMode.ISP_BY_ISPID, p.getISPMode());
		assertEquals(ExperimentParams.ClientMode.CLIENT_DISABLED, p.getClientMode());
		assertEquals(ExperimentParams.TorrentMode.TORRENT_BY_HASH, p.getTorrentMode());
		assertTrue(p.isISPEnabled("isp-b"));
		assertFalse(p.isISPEnabled("isp-c"));
		// Hashes are hex and must match the whole byte array: 0xab alone does not match ab01.
		assertTrue(p.isTorrentHashEnabled(new byte[] { (byte)0xab, 1 }));
		assertFalse(p.isTorrentHashEnabled(new byte[] { (byte)0xab }));
		// The pattern may match part of the host name; without a pattern every host is enabled.
		assertTrue(p.isTrackerHostEnabled("tracker.p4p.example"));
		assertFalse(p.isTrackerHostEnabled("tracker.other.example"));
		assertTrue(parse("ISPMode=ISP_ENABLED\n").isTrackerHostEnabled("tracker.other.example"));

		// An unknown enum value or a pattern that does not compile makes parse give all defaults,
		// not a partial result; a text with only TorrentHashes does differ from the defaults.
		assertEquals(new ExperimentParams(), parse("ISPMode=ISP_ENABLED\nClientMode=CLIENT_SOMETIMES\n"));
		assertEquals(new ExperimentParams(), parse("ISPMode=ISP_ENABLED\nTrackerHostPattern=(\n"));
		assertNotEquals(new ExperimentParams(), parse("TorrentHashes=ab\n"));
	}
}
