/*
 * Opens the plugin's main view in a host started with its UI, then reads the SWT lists of the
 * window titled P4P. The test checks that the window shows the torrent and its peers with their
 * PIDs, and that cleanup closes the window. viewLists reads the widgets on the display thread
 * through syncExec and selects the first torrent if none is selected, so that the later lists show
 * its peers.
 */
package net.welvivo.cs.p4p.p2p.azureus.client.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import standin.HostFixture;

/**
 * Job 15: the P4P view lists the torrents and the selected torrent's peers with PIDs, and the Peers
 * table gets a PID column.
 */
public class MainViewTest {
	/** The items of the lists in the P4P window; the first torrent is selected. */
	private static List<String[]> viewLists(Display display) {
		List<String[]> result = new ArrayList<String[]>();
		display.syncExec(() -> {
			for (Shell shell : display.getShells()) {
				if (!shell.isDisposed() && shell.getText().equals("P4P")) {
					for (Control c : shell.getChildren()) {
						// Expects every child of the window to be a List.
						org.eclipse.swt.widgets.List list = (org.eclipse.swt.widgets.List)c;
						// Only the first list, the torrents, gets a default selection.
						if (result.isEmpty() && list.getSelectionIndex() < 0)
							list.select(0);
						result.add(list.getItems());
					}
				}
			}
		});
		return result;
	}

	@Test
	public void viewListsTorrentPeersWithPIDs() throws Exception {
		try (HostFixture fixture = new HostFixture()) {
			fixture.config.setProperty("SIMPLEALGINTRAPIDPCT", "1.0");
			fixture.start("--ui").waitUntilReady();
			MainView view = new MainView(fixture.plugin());
			fixture.run("add movie 700000000 http://tracker.p4p.example/announce",
					"announce movie 192.0.2.10:1:1 192.0.2.200:2:2 198.51.100.7:3:3", "connect movie 1");

			// The display belongs to the host's UI thread, found by its name host-ui.
			Thread uiThread = null;
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().equals("host-ui"))
					uiThread = t;
			Display display = Display.findDisplay(uiThread);
			List<String[]> lists = viewLists(display);
			// Polls up to 5 s, since the view fills in asynchronously, until a fourth list has an
			// item.
			for (int i = 0; i < 50 && (lists.size() < 4 || lists.get(3).length == 0); i++) {
				Thread.sleep(100);
				lists = viewLists(display);
			}
			assertArrayEquals(new String[] { "movie" }, lists.get(0));
			assertEquals(0, lists.get(1).length);
			// Of the three announced peers, the two not connected show in the third list in any
			// order, each with its PID.
			assertEquals(new HashSet<String>(Arrays.asList("192.0.2.200:2 (2.i.isp-a)", "198.51.100.7:3 (3.i.isp-a)")), new HashSet<String>(Arrays.asList(lists.get(2))));
			// The connected peer is listed alone in the last list.
			assertArrayEquals(new String[] { "192.0.2.10:1 (1.i.isp-a)" }, lists.get(3));
			assertTrue(fixture.run("show movie").contains("LOG_TAGS=alg=P4PSIMPLE,class=intrapid PID=1.i.isp-a"));

			// After cleanup the window goes away, leaving no lists, and the connected peer's PID
			// shows as null.
			view.cleanup();
			for (int i = 0; i < 50 && !lists.isEmpty(); i++) {
				Thread.sleep(100);
				lists = viewLists(display);
			}
			assertEquals(0, lists.size());
			assertTrue(fixture.run("show movie").contains("PID=null"));
		}
	}
}
