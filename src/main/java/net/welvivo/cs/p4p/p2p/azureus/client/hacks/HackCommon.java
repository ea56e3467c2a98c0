/*
 * Shared empty arrays for reflective method lookups and no-argument invocations.
 */
package net.welvivo.cs.p4p.p2p.azureus.client.hacks;

public class HackCommon {
    public static final Object[] EMPTY_ARGS = new Object[0];
    public static final Class[] EMPTY_PARAMS = new Class[0];
}
