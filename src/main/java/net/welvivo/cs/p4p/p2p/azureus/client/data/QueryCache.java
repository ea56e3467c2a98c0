/*
 * Base for caches refreshed by background threads: the subclass supplies a task through
 * makeQueryTask, start creates numThreads such tasks and starts them, each calls query then sleeps
 * for its interval until interrupted, and interrupt followed by join or joinNoThrow stops them.
 */
package net.welvivo.cs.p4p.p2p.azureus.client.data;

import java.util.ArrayList;
import java.util.Collection;

import net.welvivo.cs.p4p.p2p.azureus.client.P4PPlugin;

public abstract class QueryCache {
	
	protected abstract class QueryTask extends Thread {
		private int interval_;
		protected void setInterval(int value) {
			interval_ = value;
		}
		public QueryTask(int interval) {
			interval_ = interval;
		}
		protected abstract void query() throws InterruptedException;
		@Override
		public void run() {
			try {
				// interrupted() clears the flag, while an interrupt during sleep or query ends the
				// loop through the exception.
				while (!interrupted()) {
					query();
					sleep(interval_);
				}
			} catch (InterruptedException e) {
				//Quit
			}
		}
	}
	
	private P4PPlugin plugin_;
	public P4PPlugin getPlugin() {
		return plugin_;
	}
	
	private int numThreads_;
	
	protected abstract QueryTask makeQueryTask();
	
	private Collection<Thread> queryThreads_ = new ArrayList<Thread>();
	
	public QueryCache(P4PPlugin plugin, int numThreads) {
		this.plugin_ = plugin;
		this.numThreads_ = numThreads;
	}

	/**
	 * All tasks are created before any starts, so the thread list is complete once threads run.
	 */
	public void start() {
		for (int i = 0; i < numThreads_; ++i)
			queryThreads_.add(makeQueryTask());
		for (Thread queryThread : queryThreads_)
			queryThread.start();
	}
	public void interrupt() {
		for (Thread queryThread : queryThreads_)
			queryThread.interrupt();
	}
	public void join() throws InterruptedException {
		for (Thread queryThread : queryThreads_)
			queryThread.join();
	}
	
	/**
	 * Retries the join until every thread has ended, ignoring interrupts delivered to the calling
	 * thread.
	 */
	public void joinNoThrow() {
		while (true) {
			try {
				join();
				break;
			} catch (InterruptedException e) {
				//Continue
			}
		}
	}
}
