package net.welvivo.cs.p4p.api.data;

import java.util.HashMap;
import java.util.Map;

/**
 * pDistances between pairs of PIDs.
 */
public final class PIDMatrix {
	private final Map<PID, Map<PID, Double>> costs_ = new HashMap<PID, Map<PID, Double>>();

	public PIDMatrix() {
	}

	/**
	 * @return the pDistance from src to dst, or null where unknown.
	 */
	public Double get(PID src, PID dst) {
		Map<PID, Double> row = costs_.get(src);
		return row != null ? row.get(dst) : null;
	}

	public void put(PID src, PID dst, double cost) {
		Map<PID, Double> row = costs_.get(src);
		if (row == null)
			costs_.put(src, row = new HashMap<PID, Double>());
		row.put(dst, cost);
	}
}
