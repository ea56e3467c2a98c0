// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.ddb;

public interface DistributedDatabaseKeyStats {
	int getEntryCount();
}
