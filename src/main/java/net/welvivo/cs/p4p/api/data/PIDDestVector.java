package net.welvivo.cs.p4p.api.data;

import java.util.Collection;

/**
 * A source PID and the destination PIDs asked about (empty: every PID); forward false asks
 * about the reverse direction, from the destinations to the source.
 */
public final class PIDDestVector {
	private final PID src_;
	private final Collection<PID> dsts_;
	private final boolean forward_;

	public PIDDestVector(PID src, Collection<PID> dsts, boolean forward) {
		src_ = src;
		dsts_ = dsts;
		forward_ = forward;
	}

	public PID getSrc() {
		return src_;
	}

	public Collection<PID> getDsts() {
		return dsts_;
	}

	public boolean isForward() {
		return forward_;
	}
}
