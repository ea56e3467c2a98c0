// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.ddb;

import java.net.InetSocketAddress;

public interface DistributedDatabaseContact {
	InetSocketAddress getAddress();
}
