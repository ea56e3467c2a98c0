/*
 * Keeps the portal's pDistance matrix from this peer's own PID, refreshing it from a background
 * query task. The task needs PeerCache to supply the portal server and the own PID; until both
 * exist it does nothing and is retried on the short interval. Each query asks the portal for one
 * cost vector from the own PID, stores the resulting matrix for getPDists(), and then switches the
 * task to the configured interval.
 */
package net.welvivo.cs.p4p.p2p.azureus.client.data;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import net.welvivo.cs.p4p.api.APIBase;
import net.welvivo.cs.p4p.api.data.InetService;
import net.welvivo.cs.p4p.api.data.PID;
import net.welvivo.cs.p4p.api.data.PIDDestVector;
import net.welvivo.cs.p4p.api.data.PIDMatrix;
import net.welvivo.cs.p4p.p2p.azureus.client.P4PPlugin;
import net.welvivo.cs.p4p.portal.api.QueryREST;

public final class PDistCache extends QueryCache
{
	
	private final class PDistQueryTask extends QueryCache.QueryTask
	{
		
		public PDistQueryTask(int interval)
		{
			super(interval);
		}

		@Override
		protected void query() throws InterruptedException
		{
			
			InetService portalServer = peerCache_.getPortalServer();
			// Without a portal server or own PID nothing is queried and the retry interval stays.
			if (portalServer == null)
				return;
			
			PID selfPid = peerCache_.getSelfPID();
			if (selfPid == null)
				return;
			
			getPlugin().getLogger().log("Querying updated pDistances");
			
			try
			{
				// A failed query leaves the previous matrix in place; the field is only replaced
				// when the portal answers.
				pdists_ = new QueryREST(portalServer).getVCost(
					Collections.singletonList(new PIDDestVector(selfPid, EMPTY_PID_LIST, true))
				);
			
				getPlugin().getLogger().log("Finished querying for updated pDistances");
			}
			catch (APIBase.HTTPErrorException e)
			{
				getPlugin().getLogger().log("Portal discovery failed: HTTP error " + e.getCode() + " " + e.getReason());
			}
			catch (IOException e)
			{
				getPlugin().getLogger().log("Failed to update pDistances from Portal Server: " + e);
			}
			
			// Reached after both success and failure, so a failed query is retried only after the
			// full configured interval (in seconds, times 1000).
			setInterval(getPlugin().getConfig().getPDistQueryInterval() * 1000);
		}
		
	}
	
	private static final Collection<PID> EMPTY_PID_LIST = new LinkedList<PID>();
	
	private PeerCache peerCache_;

	/**
	 * Starts as an empty matrix so callers get a matrix before the first query finishes.
	 */
	private PIDMatrix pdists_ = new PIDMatrix();
	public PIDMatrix getPDists()
	{
		return pdists_;
	}
	
	public PDistCache(P4PPlugin plugin, int queryInterval, PeerCache peerCache)
	{
		super(plugin, 1);
		
		peerCache_ = peerCache;
	}

	@Override
	protected QueryCache.QueryTask makeQueryTask()
	{
		// Retries every 5000 ms until the portal and the own PID are known; the first query then
		// sets the configured interval.
		return new PDistQueryTask(5000);
	}
}
