/*
 * Holds a server's address and port, fixed at construction; APIBase builds request URLs from both,
 * and toString gives the numeric address, a colon and the port.
 */
package net.welvivo.cs.p4p.api.data;

import java.net.InetAddress;

/**
 * The address and port of a server.
 */
public final class InetService {
	private final InetAddress address_;
	private final int port_;

	public InetService(InetAddress address, int port) {
		address_ = address;
		port_ = port;
	}

	public InetAddress getAddress() {
		return address_;
	}

	public int getPort() {
		return port_;
	}

	@Override
	public String toString() {
		return address_.getHostAddress() + ":" + port_;
	}
}
