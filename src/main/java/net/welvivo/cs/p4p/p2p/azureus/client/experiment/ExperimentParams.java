/*
 * Holds the experiment settings that decide which ISPs, clients and torrents get P4P, read from a
 * Java Properties stream. The no-argument constructor gives the defaults: every mode disabled,
 * empty ISP and hash sets, and a tracker pattern that matches any host. parse builds from the
 * Properties constructor and falls back to the defaults on any error. A bad stream, an unknown
 * mode name or an invalid regex therefore yields defaults rather than an exception. equals
 * compares the modes, the sets regardless of order and the tracker regex text.
 */
package net.welvivo.cs.p4p.p2p.azureus.client.experiment;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.gudy.azureus2.plugins.utils.Formatters;
import org.gudy.azureus2.plugins.utils.StaticUtilities;

public class ExperimentParams {
	public static enum ISPMode {
		ISP_ENABLED,
		ISP_DISABLED,
		ISP_BY_ISPID
	};

	public static enum ClientMode {
		CLIENT_ENABLED,
		CLIENT_DISABLED,
		CLIENT_BY_CLIENTID_BIT
	};

	public static enum TorrentMode {
		TORRENT_ENABLED,
		TORRENT_DISABLED,
		TORRENT_BY_HASH_BIT,
		TORRENT_BY_HASH,
		TORRENT_BY_TRACKER
	};

	private static final ISPMode DEFAULT_ISP_MODE = ISPMode.ISP_DISABLED;
	private static final ClientMode DEFAULT_CLIENT_MODE = ClientMode.CLIENT_DISABLED;
	private static final TorrentMode DEFAULT_TORRENT_MODE = TorrentMode.TORRENT_DISABLED;
	/**
	 * Used with find(), this pattern matches every host string.
	 */
	private static final String DEFAULT_TRACKER_HOST_REGEX = ".*";
	private static final Pattern DEFAULT_TRACKER_HOST_PATTERN = Pattern.compile(DEFAULT_TRACKER_HOST_REGEX);

	private static final Formatters FORMATTERS = StaticUtilities.getFormatters();

	public ExperimentParams() {
	}

	private ISPMode ispMode_ = DEFAULT_ISP_MODE;
	public final ISPMode getISPMode() {
		return ispMode_;
	}

	private Set<String> enabledISPs_ = Collections.emptySet();
	public final boolean isISPEnabled(String isp) {
		// Exact, case-sensitive membership test on the ISP name.
		return enabledISPs_.contains(isp);
	}

	private ClientMode clientMode_ = DEFAULT_CLIENT_MODE;
	public final ClientMode getClientMode() {
		return clientMode_;
	}

	private TorrentMode torrentMode_ = DEFAULT_TORRENT_MODE;
	public final TorrentMode getTorrentMode() {
		return torrentMode_;
	}

	private Set<String> torrentHashes_ = Collections.emptySet();
	public final boolean isTorrentHashEnabled(byte[] hash) {
		// Hash bytes are encoded by the Azureus formatters and lowercased before the lookup, while
		// the stored hashes are kept as read, so entries with upper-case letters never match.
		return torrentHashes_.contains(FORMATTERS.encodeBytesToString(hash).toLowerCase());
	}

	private String trackerHostRegex_ = DEFAULT_TRACKER_HOST_REGEX;
	private Pattern trackerHostPattern_ = DEFAULT_TRACKER_HOST_PATTERN;
	public final boolean isTrackerHostEnabled(String host) {
		// find() accepts a match anywhere in the host, so the pattern abc also matches the host
		// xabcy; anchor with ^ and $ to require the whole host.
		return trackerHostPattern_.matcher(host).find();
	}

	public ExperimentParams(Properties props) throws Exception {
		// valueOf throws IllegalArgumentException for an unknown mode name, which parse turns into
		// all-default params.
		ispMode_ = ISPMode.valueOf(props.getProperty("ISPMode", DEFAULT_ISP_MODE.toString()));
		// The split does not trim, so the value "a, b" gives the entries "a" and " b", and the
		// second never matches the ISP b.
		enabledISPs_ = new HashSet<String>(Arrays.asList(props.getProperty("EnabledISPs", "").split(",")));
		clientMode_ = ClientMode.valueOf(props.getProperty("ClientMode", DEFAULT_CLIENT_MODE.toString()));
		torrentMode_ = TorrentMode.valueOf(props.getProperty("TorrentMode", DEFAULT_TORRENT_MODE.toString()));
		torrentHashes_ = new HashSet<String>(Arrays.asList(props.getProperty("TorrentHashes", "").split(",")));
		trackerHostRegex_ = props.getProperty("TrackerHostPattern", DEFAULT_TRACKER_HOST_REGEX);
		// An invalid regex throws PatternSyntaxException here, which parse also turns into
		// all-default params.
		trackerHostPattern_ = Pattern.compile(trackerHostRegex_);
	}

	public static ExperimentParams parse(InputStream stream){
		try {
			Properties props = new Properties();
			props.load(stream);
			return new ExperimentParams(props);
		} catch (Exception e) {
			return new ExperimentParams();
		}
	}

	/**
	 * Compares the elements whatever their iteration order, after checking that the sizes match.
	 */
	private static final <T> boolean colEqual(Collection<T> c1, Collection<T> c2) {
		if (c1.size() != c2.size())
			return false;

		// Equal size plus containsAll is exact for sets, which are the only collections passed
		// here.
		return c1.containsAll(c2);
	}


	@Override
	public boolean equals(Object o){
		if (!(o instanceof ExperimentParams))
			return false;

		ExperimentParams oParams = (ExperimentParams)o;

		// The regex text is compared rather than the Pattern objects, because Pattern does not
		// define value equality.
		return ispMode_.equals(oParams.ispMode_) &&
				colEqual(enabledISPs_, oParams.enabledISPs_) &&
				clientMode_.equals(oParams.clientMode_) &&
				torrentMode_.equals(oParams.torrentMode_) &&
				colEqual(torrentHashes_, oParams.torrentHashes_) &&
				trackerHostRegex_.equals(oParams.trackerHostRegex_);
	}
}
