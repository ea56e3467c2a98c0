package standin;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import net.welvivo.cs.p4p.p2p.azureus.client.P4PPlugin;

import org.gudy.azureus2.plugins.download.Download;

/**
 * Test fixture: the P4P server stand-ins on free ports, answering from a copy of stubs/data, and
 * the host stand-in run in-process with the plugin, its output kept for the test to read.
 */
public class HostFixture implements AutoCloseable {
	public final File dir;
	public final File dataDir;
	public final File pluginDir;
	public final int discoveryPort;
	public final int portalPort;
	public final int experimentPort;
	/** The plugin config the host starts with. */
	public final Properties config = new Properties();
	public AzureusHost host;

	private final P4PServers servers_;
	private final ByteArrayOutputStream out_ = new ByteArrayOutputStream();

	public HostFixture() throws IOException {
		dir = Files.createTempDirectory("p4p").toFile();
		dataDir = new File(dir, "data");
		pluginDir = new File(dir, "plugin");
		dataDir.mkdirs();
		for (File f : new File("stubs/data").listFiles())
			Files.copy(f.toPath(), new File(dataDir, f.getName()).toPath());
		discoveryPort = freePort();
		portalPort = freePort();
		experimentPort = freePort();
		writeData("portals.txt", "127.0.0.0/8 127.0.0.1 " + portalPort + "\n");
		config.setProperty("PORTALDBHOST", "127.0.0.1");
		config.setProperty("PORTALDBPORT", Integer.toString(discoveryPort));
		config.setProperty("EXPERIMENTHOST", "127.0.0.1");
		config.setProperty("EXPERIMENTPORT", Integer.toString(experimentPort));
		servers_ = new P4PServers(dataDir, discoveryPort, portalPort, experimentPort);
		servers_.start();
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Replaces a file of the servers' data. */
	public void writeData(String name, String text) throws IOException {
		Files.write(new File(dataDir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Starts a host on pluginDir with the config; "--ui" and "ID=CLASS" plugins as on its command line. */
	public HostFixture start(String... options) throws Exception {
		File configFile = new File(dir, "config.properties");
		try (OutputStream s = new FileOutputStream(configFile)) {
			config.store(s, null);
		}
		boolean ui = false;
		Map<String, String> extra = new LinkedHashMap<String, String>();
		for (String option : options) {
			if (option.equals("--ui"))
				ui = true;
			else
				extra.put(option.split("=")[0], option.split("=")[1]);
		}
		host = new AzureusHost(pluginDir, configFile, ui, extra, new PrintStream(out_, true));
		host.start();
		return this;
	}

	/** Runs commands; returns what they printed. */
	public String run(String... commands) {
		int from = output().length();
		for (String command : commands)
			host.execute(command);
		return output().substring(from);
	}

	public String output() {
		return out_.toString();
	}

	/** Waits up to 20 s for text in the output after index from; returns the output after from. */
	public String waitFor(String text, int from) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			String output = output().substring(from);
			if (output.contains(text))
				return output;
			Thread.sleep(100);
		}
		fail("no \"" + text + "\" in:\n" + output());
		return null;
	}

	/** Waits up to 20 s for condition to hold, then asserts it. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++)
			Thread.sleep(100);
		assertTrue(condition.call());
	}

	public String waitFor(String text) throws InterruptedException {
		return waitFor(text, 0);
	}

	/** Waits for the PID map, the own PID and the experiment settings, so announces are handled at once. */
	public HostFixture waitUntilReady() throws InterruptedException {
		waitFor("Applying new PID Map");
		waitFor("External IP address");
		waitFor("Finished equesting experiment configuration");
		return this;
	}

	public P4PPlugin plugin() {
		return (P4PPlugin)((HostPlugin)host.getPluginInterfaceByID("p4p")).plugin_;
	}

	public Download download(String name) {
		for (Download d : host.getDownloads())
			if (d.getTorrent().getName().equals(name))
				return d;
		return null;
	}

	public void close() throws IOException {
		if (host != null)
			host.execute("quit");
		servers_.stop();
		for (File f : dataDir.listFiles())
			f.delete();
		if (pluginDir.exists())
			for (File f : pluginDir.listFiles())
				f.delete();
		dataDir.delete();
		pluginDir.delete();
		new File(dir, "config.properties").delete();
		dir.delete();
	}
}
