package net.welvivo.cs.p4p.p2p.azureus.client.data.weights.opt;

/**
 * Adds no members to OptProblemBase.
 */
public class OptProblemMax extends OptProblemBase {
}
