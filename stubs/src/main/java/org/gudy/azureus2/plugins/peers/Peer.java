// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.peers;

public interface Peer {
	String getIp();
	int getTCPListenPort();
	int getUDPListenPort();
	void setUserData(Object key, Object value);
	Object getUserData(Object key);
}
