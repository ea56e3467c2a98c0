// Stand-in for an Azureus internal that the P4P plugin reaches by reflection.
package org.gudy.azureus2.core3.util;

import java.util.concurrent.locks.ReentrantLock;

/** A reentrant lock. */
public class AEMonitor {
	private final ReentrantLock lock_ = new ReentrantLock();

	public void enter() { lock_.lock(); }
	public void exit() { lock_.unlock(); }
}
