/*
 * Maintains a routing table that maps IP prefixes to PIDs, built from the PID map the portal
 * returns. The background task first tries, once, to load the newest gzip file saved in the plugin
 * directory, named "PIDMap-" plus the time of the query that produced it. It then queries the
 * portal only when there is no table yet or the configured interval has passed since that time.
 * Each successful query replaces the table, records the query time and saves a new file, deleting
 * the file that was newest before. A saved file that is still fresh therefore spares a portal
 * query after a restart.
 */
package net.welvivo.cs.p4p.p2p.azureus.client.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.welvivo.cs.p4p.api.APIBase;
import net.welvivo.cs.p4p.api.data.InetPrefix;
import net.welvivo.cs.p4p.api.data.InetService;
import net.welvivo.cs.p4p.api.data.PID;
import net.welvivo.cs.p4p.p2p.azureus.client.P4PPlugin;
import net.welvivo.cs.p4p.p2p.azureus.client.util.AddrUtils;
import net.welvivo.cs.p4p.portal.api.QueryREST;

import se.kth.nada.router.Entry;
import se.kth.nada.router.RoutingTable;

public final class PIDMapCache extends QueryCache
{

	private final class PIDMapQuery extends QueryCache.QueryTask
	{
		public PIDMapQuery(int interval)
		{
			super(interval);
		}
		

		//Format: PIDMAPFILE_BASENAME + TIMESTAMP
		private File makePIDMapFilename(long timestamp)
		{
			return new File(getPlugin().getPluginInterface().getPluginDirectoryName(), PIDMAPFILE_BASENAME + timestamp);
		}
		
		/**
		 * Returns the file with the largest timestamp among those with the base name, or null when
		 * there is none; a file whose timestamp cannot be parsed rates as 0.
		 */
		private File getPIDMapFile()
		{
			File result = null;
			File baseDir = new File(getPlugin().getPluginInterface().getPluginDirectoryName());
			for (File f : baseDir.listFiles())
			{
				if ( f.getName().startsWith(PIDMAPFILE_BASENAME) &&
				     (result == null || getPIDMapTimestamp(f) > getPIDMapTimestamp(result)) )
				{
					result = f;
				}
			}
			
			return result;
		}
		
		private long getPIDMapTimestamp(File file)
		{
			String name = file.getName();
			if ( !name.startsWith(PIDMAPFILE_BASENAME) )
				return 0;
			
			// The first '-' is the one ending the base name, so "PIDMap-1234" yields 1234 and
			// "PIDMap-abc" yields 0.
			int sep = name.indexOf('-');
			if ( sep < 0 )
				return 0;
			
			try
			{
				return Long.valueOf(name.substring(sep + 1));
			}
			catch (NumberFormatException e)
			{
				return 0;
			}
			
		}
		
		private void loadFromDisk()
		{
			try
			{
				File file = getPIDMapFile();
				if ( file == null )
					return;
				
				getPlugin().getLogger().log("Loading PID map from file " + file);
				
				InputStream stream = new FileInputStream(file);
				try
				{
					stream = new GZIPInputStream(stream);
					pidMap_ = new RoutingTable(stream);
					// The query time comes from the file name, so a table loaded from disk ages
					// from its original query and not from the load.
					lastQuery_ = getPIDMapTimestamp(file);
				}
				finally
				{
					// If the gzip wrapper fails to open, the variable still holds the file stream,
					// so that stream is still closed.
					stream.close();
				}
			}
			catch (IOException e)
			{
				getPlugin().getLogger().log("Failed to load PID Map from disk: " + e);
			}
		}
		
		/**
		 * Writes the current table to a file named after lastQuery_ and then deletes the previous
		 * newest file, even if the write failed.
		 */
		private void saveToDisk()
		{
			if ( pidMap_ == null )
				return;
			
			try
			{
				File existingFile = getPIDMapFile();
				try
				{
					File newFile = makePIDMapFilename(lastQuery_);
					
					getPlugin().getLogger().log("Saving PID map to file " + newFile);
					
					OutputStream stream = new GZIPOutputStream(new FileOutputStream(newFile));
					try
					{
						pidMap_.save(stream);
					}
					finally
					{
						stream.close();
					}
				}
				finally
				{
					if ( existingFile != null )
						existingFile.delete();
				}
			}
			catch (IOException e)
			{
				getPlugin().getLogger().log("Failed to save PID Map to disk: " + e);
			}
		}

		@Override
		protected void query() throws InterruptedException
		{
			// Only the first run loads from disk, because needDiskLoad() clears its flag.
			if ( needDiskLoad() )
				loadFromDisk();
			
			InetService portalServer = peerCache_.getPortalServer();
			if (portalServer == null)
				return;
			
			// An existing table is kept until the interval has passed; without a table a query is
			// made on every run.
			if ( pidMap_ != null && !needPIDMapQuery() )
				return;
			
			getPlugin().getLogger().log("Querying updated PID Map");
			
			Map<PID, Collection<InetPrefix>> pidMap;
			try
			{
				pidMap = new QueryREST(portalServer).getPIDMap();
				getPlugin().getLogger().log("Finished querying for updated PID Map");
			}
			catch (APIBase.HTTPErrorException e)
			{
				getPlugin().getLogger().log("Portal discovery failed: HTTP error " + e.getCode() + " " + e.getReason());
				// Failures return without touching the table or lastQuery_, so the query is tried
				// again on the task's next run.
				return;
			}
			catch (IOException e)
			{
				getPlugin().getLogger().log("Failed to update PID Map from Portal Server: " + e);
				return;
			}
			
			getPlugin().getLogger().log("Constructing new PID Map");
			ArrayList<Entry> tableEntries = new ArrayList<Entry>();
			for (Map.Entry<PID, Collection<InetPrefix>> e : pidMap.entrySet())
			{
				for (InetPrefix prefix : e.getValue())
				{
					int addr = AddrUtils.addressToInt(prefix.getIP());
					if (addr == -1)
					{
						// skip prefixes whose address cannot be converted
						continue;
					}

					tableEntries.add(new Entry(addr, prefix.getLength(), e.getKey()));
				}
			}

			getPlugin().getLogger().log("Applying new PID Map");
			// The whole table is replaced at once, so readers of getPIDMap() see either the old or
			// the new table.
			pidMap_ = new RoutingTable(tableEntries);
			
			lastQuery_ = System.currentTimeMillis();
			
			saveToDisk();
		}
	}
	
	private static final String PIDMAPFILE_BASENAME = "PIDMap-";
	
	private boolean needDiskLoad_ = true;
	/**
	 * Test-and-clear under the lock: true for the first caller only, false afterwards.
	 */
	private synchronized boolean needDiskLoad()
	{
		boolean result = needDiskLoad_;
		needDiskLoad_ = false;
		return result;
	}
	
	private RoutingTable pidMap_ = null;
	public RoutingTable getPIDMap()
	{
		return pidMap_;
	}

	private long lastQuery_ = 0;
	private synchronized boolean needPIDMapQuery()
	{
		// The configured interval is in seconds; e.g. 3600 gives 3,600,000 ms after the last query
		// before another is due.
		return
			lastQuery_ + getPlugin().getConfig().getPIDMapQueryInterval() * 1000 < System.currentTimeMillis();
	}
		
	
	private PeerCache peerCache_;
	
	public PIDMapCache(P4PPlugin plugin, int queryInterval, PeerCache peerCache)
	{
		super(plugin, 1);
		
		peerCache_ = peerCache;
	}

	@Override
	protected QueryCache.QueryTask makeQueryTask()
	{
		return new PIDMapQuery(5000);
	}
	
}
