// Stand-in for an Azureus internal that the P4P plugin reaches by reflection.
package org.gudy.azureus2.core3.peer.impl.control;

import com.aelitis.azureus.core.peermanager.peerdb.PeerDatabase;

/** A torrent's peer control; holds its peer database. */
public class PEPeerControlImpl {
	private final PeerDatabase peer_database = new PeerDatabase();

	public PeerDatabase getPeerDatabase() { return peer_database; }
}
