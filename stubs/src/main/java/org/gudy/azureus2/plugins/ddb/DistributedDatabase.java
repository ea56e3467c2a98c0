// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.ddb;

public interface DistributedDatabase {
	DistributedDatabaseKey createKey(Object key);
	DistributedDatabaseValue createValue(Object value);
	void write(DistributedDatabaseListener l, DistributedDatabaseKey key, DistributedDatabaseValue[] values);
	void read(DistributedDatabaseListener l, DistributedDatabaseKey key, long timeout);
	void readKeyStats(DistributedDatabaseListener l, DistributedDatabaseKey key, long timeout);
}
