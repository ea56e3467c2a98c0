// Stand-in for an Azureus internal that the P4P plugin reaches by reflection.
package com.aelitis.azureus.core.peermanager.utils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Classifies peer IPs; the host's azureusip command marks an IP as one of its own client's. */
public class PeerClassifier {
	private static final Set<String> azureusIPs_ = ConcurrentHashMap.newKeySet();

	public static boolean isAzureusIP(String ip) {
		return azureusIPs_.contains(ip);
	}

	public static void addAzureusIP(String ip) {
		azureusIPs_.add(ip);
	}
}
