package net.welvivo.cs.p4p.portal.discovery;

import java.io.IOException;

import net.welvivo.cs.p4p.api.data.InetService;

/**
 * Finds the portal server that serves this host.
 */
public interface DiscoveryInterface {
	InetService discover() throws IOException;
}
