/*
 * Runs a timed script of test operations against the Azureus distributed database on its own
 * thread, for checking that values written under a key can be read back. Each operation's start
 * time is an offset from when the class was loaded. Once a second, run() asks process() to look at
 * the head of a queue and start it when its time has passed. Put, get and key-stats operations
 * build a key from the class name plus the operation name, so a put and a get with the same name
 * use the same key. A DHTListener is created per operation and logs each DHT event with the
 * elapsed time, counting values read and written.
 */
package net.welvivo.cs.p4p.p2p.azureus.client.data;

import java.util.LinkedList;

import net.welvivo.cs.p4p.p2p.azureus.client.P4PPlugin;

import org.gudy.azureus2.plugins.ddb.DistributedDatabase;
import org.gudy.azureus2.plugins.ddb.DistributedDatabaseEvent;
import org.gudy.azureus2.plugins.ddb.DistributedDatabaseKey;
import org.gudy.azureus2.plugins.ddb.DistributedDatabaseListener;
import org.gudy.azureus2.plugins.ddb.DistributedDatabaseValue;

public class DHTTest extends Thread
{
	private static final boolean IS_SERVER = false;
	
	private static final int START_DELTA = 60000;
	private static final int INTERVAL = 1000;
	
	private static final String BASE_KEY = DHTTest.class.getName();
	
	/**
	 * Set once when the class loads, so every deadline is measured from that moment and not from
	 * when a DHTTest is built.
	 */
	private static final long START_TIME = System.currentTimeMillis();
	
	private P4PPlugin plugin_;
	private DistributedDatabase db_;
	
	/**
	 * Receives the events of one read, write or key-stats request and logs them under its
	 * operation's name.
	 */
	private class DHTListener implements DistributedDatabaseListener
	{
		
		private long startTime_;
		
		private Operation op_;
		
		private int valuesRead_;
		private int valuesWritten_;
		
		public DHTListener(Operation op)
		{
			startTime_ = System.currentTimeMillis();
			
			valuesRead_ = 0;
			valuesWritten_ = 0;

			op_ = op;
		}
		
		private void log(String msg)
		{
			// Elapsed time is whole seconds since this listener was created; integer division
			// turns 2500 ms into 2.
			plugin_.getLogger().log(op_.getName() + " (" + (System.currentTimeMillis() - startTime_) / 1000 + " secs) : " + msg);
		}
		
		public void event(DistributedDatabaseEvent event)
		{
			try
			{
				// event type codes: 1 written, 2 read, 3 deleted, 4 complete, 5 timeout, 6 key stats, 7 started
				switch ( event.getType() )
				{
					case 7:
						log("starting");
						break;
					case 4:
						// Key stats are missing here for plain reads and writes, so -1 is logged
						// in their place.
						log("finished: " + valuesRead_ + " read; " + valuesWritten_ + " written; " + (event.getKeyStats() != null ? event.getKeyStats().getEntryCount() : -1) + " entry count");
						break;
					case 2:
						log("read value: value = " + event.getValue().getValue(String.class) + "; version = " + event.getValue().getVersion() +
							"; contact = " + event.getValue().getContact().getAddress().toString());
						valuesRead_++;
						break;
					case 1:
						log("wrote value: value = " + event.getValue().getValue(String.class) + "; version = " + event.getValue().getVersion() +
							"; contact = " + event.getValue().getContact().getAddress().toString());
						valuesWritten_++;
						break;
					case 5:
						log("timeout");
						break;
					case 3:
						log("value deleted");
						break;
					case 6:
						log("key stats read: " + event.getKeyStats().getEntryCount() + " total entries");
						break;
				}
			}
			catch (Exception e)
			{
				// Any exception while building a message is logged, so one bad event does not
				// escape into the database callback.
				log("failed to log event: " + e);
			}
		}
		
	}
	
	private abstract class Operation
	{
		private String name_;
		private long deadline_;
		
		public String getName()
		{
			// For example, a put named "put002-get" gives "put002-get(put)".
			return name_ + "(" + getOpName() + ")";
		}
		
		public abstract String getOpName();
		
		public String getKey()
		{
			return BASE_KEY + name_;
		}
		
		/**
		 * Example: a deadline of 61000 means the operation becomes due 61 s after class load and
		 * starts on the first tick after that.
		 */
		public boolean isExpired()
		{
			return START_TIME + deadline_ <= System.currentTimeMillis();
		}
		
		public Operation(String name, long deadline)
		{
			name_ = name;
			deadline_ = deadline;
		}

		public abstract void start() throws Exception;
	}
	
	public class PutOperation extends Operation
	{
		private int count_;
		
		public int getCount()
		{
			return count_;
		}
		
		public PutOperation(String name, long deadline, int count)
		{
			super(name, deadline);
			count_ = count;
		}

		@Override
		public String getOpName()
		{
			return "put";
		}

		@Override
		public void start() throws Exception
		{
			// Writes count values whose strings are "0" up to count-1; a count of 3 writes "0",
			// "1" and "2".
			DistributedDatabaseKey key = db_.createKey(getKey());
			DistributedDatabaseValue[] val = new DistributedDatabaseValue[count_];
			for (int i = 0; i < val.length; i++)
				val[i] = db_.createValue(Integer.toString(i));
			db_.write(new DHTListener(this), key, val);
		}
	}
	
	public class GetOperation extends Operation
	{
		public GetOperation(String name, long deadline)
		{
			super(name, deadline);
		}

		@Override
		public String getOpName()
		{
			return "get";
		}

		@Override
		public void start() throws Exception
		{
			DistributedDatabaseKey key = db_.createKey(getKey());
			// The read and key-stats requests both wait up to 10 minutes (600000 ms).
			db_.read(new DHTListener(this), key, 10 * 60 * 1000);
		}
	}
	
	public class GetStatsOperation extends Operation
	{
		public GetStatsOperation(String name, long deadline)
		{
			super(name, deadline);
		}

		@Override
		public String getOpName()
		{
			return "getstats";
		}

		@Override
		public void start() throws Exception
		{
			DistributedDatabaseKey key = db_.createKey(getKey());
			db_.readKeyStats(new DHTListener(this), key, 10 * 60 * 1000);
		}
	}
	
	private LinkedList<Operation> operationList_;
	
	public DHTTest(P4PPlugin plugin)
	{
		operationList_ = new LinkedList<Operation>();
		
		plugin_ = plugin;
		db_ = plugin_.getPluginInterface().getDistributedDatabase();

		// Queue order decides start order, since only the head is checked; the list must be kept
		// sorted by deadline or a later entry waits behind an earlier one.
		operationList_.add(new PutOperation("put002-get", START_DELTA + 1000, 3));
		operationList_.add(new GetOperation("put002-get", 300 * 1000));
		operationList_.add(new GetOperation("put500-get", 420 * 1000));
	}
	
	private void process() throws Exception
	{
		// Starts at most one operation per call, and only the head, even if later entries are also
		// due.
		if (operationList_.isEmpty())
			return;

		if (!operationList_.peekFirst().isExpired())
			return;
		
		plugin_.getLogger().log("starting operation " + operationList_.peekFirst().getName());
		// The operation is removed before start(), so one that throws is logged by run() and never
		// tried again.
		operationList_.removeFirst().start();
	}
	
	public void run()
	{
		while ( !interrupted() )
		{
			try
			{
				process();
				sleep(INTERVAL);
			}
			catch (InterruptedException e)
			{
				// Interruption during sleep ends the thread; other failures are logged and the
				// loop keeps going.
				break;
			}
			catch (Exception e)
			{
				plugin_.getLogger().log("DHT operation failed", e);
			}
			
		}
	}
	
}
