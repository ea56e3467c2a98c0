/*
 * Decides, per download, whether P4P behaviour applies, using experiment settings fetched
 * periodically from a server. A QueryTask subclass asks the plugin's experiment interface for
 * ExperimentParams and stores them in a volatile field. Until the first successful query the
 * default ExperimentParams apply. A download qualifies only if it has a torrent and is in the
 * downloading state. After that, a configured override enables it; otherwise the ISP, client and
 * torrent tests must all pass.
 */
package net.welvivo.cs.p4p.p2p.azureus.client.experiment;

import java.io.IOException;
import java.net.URL;

import net.welvivo.cs.p4p.api.data.PID;
import net.welvivo.cs.p4p.p2p.azureus.client.P4PPlugin;
import net.welvivo.cs.p4p.p2p.azureus.client.data.QueryCache;

import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.torrent.Torrent;
import org.gudy.azureus2.plugins.torrent.TorrentAnnounceURLListSet;

public final class ExperimentDecider extends QueryCache {
    private class ExperimentQueryTask extends QueryTask {
        public ExperimentQueryTask(int interval) {
            super(interval);
        }

        @Override
        protected void query() throws InterruptedException {
            try {
                getPlugin().getLogger().log("Requesting experiment configuration");
                // If the request throws IOException, the assignment is skipped and params_ keeps
                // its previous value.
                params_ = getPlugin().getExperimentInterface().getExperimentParams();
                getPlugin().getLogger().log("Finished equesting experiment configuration");
            } catch (IOException e) {
                getPlugin().getLogger().log("Failed to request experiment configuration: " + e);
            }

            // The interval is re-read from config after every query, so a changed setting applies
            // from the next round; a configured 300 becomes 300000 here.
            setInterval(getPlugin().getConfig().getExperimentQueryInterval() * 1000);
        }
    }

    private volatile ExperimentParams params_ = new ExperimentParams();

    public ExperimentParams getParams() {
        return params_;
    }

    public ExperimentDecider(P4PPlugin plugin) {
        super(plugin, 1);
    }

    @Override
    protected QueryTask makeQueryTask() {
        return new ExperimentQueryTask(getPlugin().getConfig().getExperimentQueryInterval() * 1000);
    }

    private boolean isISPEnabled(ExperimentParams params) {
        switch (params.getISPMode()) {
            case ISP_ENABLED:
                return true;

            case ISP_DISABLED:
                return false;

            case ISP_BY_ISPID:
                // In ISP_BY_ISPID mode, a client whose own PID is not yet known counts as
                // disabled.
                PID selfPid = getPlugin().getPeerCache().getSelfPID();
                if (selfPid == null)
                    return false;

                return params.isISPEnabled(selfPid.getISP());

            default:
                return true;
        }
    }

    private boolean isClientEnabled(ExperimentParams params) {
        byte[] clientId = getPlugin().getPluginInterface().getUtilities().getSecurityManager().getIdentity();

        switch (params.getClientMode()) {
            case CLIENT_ENABLED:
                return true;

            case CLIENT_DISABLED:
                return false;

            case CLIENT_BY_CLIENTID_BIT:
                // Splits clients by the lowest bit of the first identity byte, so an odd first
                // byte enables the client; a null identity counts as enabled.
                return clientId == null || (clientId[0] & 0x1) != 0;

            default:
                return true;
        }
    }

    private boolean isTorrentEnabled(ExperimentParams params, Torrent torrent) {
        switch (params.getTorrentMode()) {
            case TORRENT_ENABLED:
                return true;

            case TORRENT_DISABLED:
                return false;

            case TORRENT_BY_HASH_BIT:
                // Enables torrents whose first hash byte is odd.
                return (torrent.getHash()[0] & 0x1) != 0;

            case TORRENT_BY_HASH:
                return params.isTorrentHashEnabled(torrent.getHash());

            case TORRENT_BY_TRACKER:
                // Checks the primary announce host first, then every host in every announce-list
                // set; the first match enables the torrent.
                if (params.isTrackerHostEnabled(torrent.getAnnounceURL().getHost()))
                    return true;

                for(TorrentAnnounceURLListSet announceList : torrent.getAnnounceURLList().getSets())
                    for (URL announceUrl : announceList.getURLs())
                        if (params.isTrackerHostEnabled(announceUrl.getHost()))
                            return true;

                return false;

            default:
                return true;
        }
    }

    public boolean isP4PEnabled(Download download) {
        // The volatile field is read once, so all three tests below see the same params even if a
        // query replaces them meanwhile.
        ExperimentParams params = getParams();
        Torrent torrent = download.getTorrent();

        if (torrent == null)
            return false;

        if (download.getState() != Download.ST_DOWNLOADING)
            return false;

        // The override is checked after the torrent and state tests, so it never enables a
        // download without a torrent or one that is not downloading.
        if (getPlugin().getConfig().getExperimentOverrideEnabled())
            return true;

        if (!isISPEnabled(params))
            return false;

        if (!isClientEnabled(params))
            return false;

        if (!isTorrentEnabled(params, torrent))
            return false;

        return true;
    }
}
