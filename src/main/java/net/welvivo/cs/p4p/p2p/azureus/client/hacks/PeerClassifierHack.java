/*
 * Looks up Azureus' PeerClassifier.isAzureusIP by reflection once, when the class loads, and
 * exposes it as a static check on an IP string.
 */
package net.welvivo.cs.p4p.p2p.azureus.client.hacks;

import java.lang.reflect.Method;

public class PeerClassifierHack {
    // Checker \/
    private static Class CLASS_PeerClassifier;
    private static Method METHD_PeerClassifier_isAzureusIP;
    // Checker /\

    static {
        try {
            // Checker \/
            CLASS_PeerClassifier = Class.forName("com.aelitis.azureus.core.peermanager.utils.PeerClassifier");
            METHD_PeerClassifier_isAzureusIP = CLASS_PeerClassifier.getDeclaredMethod("isAzureusIP", String.class);
            // Checker /\
        } catch (Exception e) {
            // A missing class or method fails class initialization, so every later use of this
            // class fails as well.
            throw new RuntimeException("Failed to locate required data through reflection", e);
        }
    }

    /**
     * Uses Azureus' PeerClassifier to determine if the given IP is
     * classified as an Azureus IP.
     */
    public static boolean isAzureusIP(String ip) {
        try {
            // A null receiver is passed, so the looked-up method must be static; its boxed Boolean
            // result is unboxed here.
            return (Boolean)METHD_PeerClassifier_isAzureusIP.invoke(null, ip);
        } catch (Exception e) {
            throw new RuntimeException("Failed to execute isAzureusIP method", e);
        }
    }
}
