// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.peers;

public interface PeerDescriptor {
	String getIP();
	int getTCPPort();
	int getUDPPort();
}
