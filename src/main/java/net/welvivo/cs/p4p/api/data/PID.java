/*
 * Identifies a PID by ISP, number and internal or external flag; all three decide equality, hash
 * and text, so PIDs parsed from portal replies match ones built in code.
 */
package net.welvivo.cs.p4p.api.data;

import java.io.Serializable;

/**
 * A network location (PID) within an ISP; printed as <num>.<i|e>.<isp>.
 */
public final class PID implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String isp_;
	private final int num_;
	private final boolean external_;

	public PID(String isp, int num, boolean external) {
		isp_ = isp;
		num_ = num;
		external_ = external;
	}

	public String getISP() {
		return isp_;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PID))
			return false;
		PID p = (PID)o;
		return num_ == p.num_ && external_ == p.external_ && isp_.equals(p.isp_);
	}

	@Override
	public int hashCode() {
		// Doubling and adding the flag keeps the hashes of 1.i.x and 1.e.x apart by one.
		return (isp_.hashCode() * 31 + num_) * 2 + (external_ ? 1 : 0);
	}

	@Override
	public String toString() {
		return num_ + (external_ ? ".e." : ".i.") + isp_;
	}
}
