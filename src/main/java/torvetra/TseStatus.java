package torvetra;

import torvetra.sim.TseStatusSimulation;

/**
 * Status for normal mode: kept in memory like the simulated one, but reports the mode Normal.
 */
public class TseStatus extends TseStatusSimulation {
	@Override
	public torvetra_2.Mode getMode() {
		// Everything else comes from TseStatusSimulation; only the reported mode differs.
		return torvetra_2.Mode.Normal;
	}
}
