/*
 * Declares an empty Matching class in this package, with no fields or methods.
 */
package net.welvivo.cs.p4p.p2p.azureus.client.data.weights.matching;

public class Matching {
}
