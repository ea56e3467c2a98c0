// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.ddb;

/** Types: 1 value written, 2 value read, 4 complete, 6 key stats read, 7 started. */
public interface DistributedDatabaseEvent {
	int getType();
	DistributedDatabaseValue getValue();
	DistributedDatabaseKeyStats getKeyStats();
}
