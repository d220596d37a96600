/*
 * Static helpers used by the command classes, each running one WORM store operation on the device
 * at mountPoint: self test, decommissioning, and finishing transactions a client left open.
 * selftest and decom open and close their own store and turn any Throwable into a failed
 * CommandResult, while completeUnfinishedTransactions works on a store the caller already holds
 * and lets exceptions propagate. decom and TseSignCommand both call completeUnfinishedTransactions
 * before their main step.
 */
package torvetra.commands;

import com.secureflashcard.wormapi.WormStore;

import java.nio.charset.StandardCharsets;

import torvetra.ITseStatus;

public class TseCmdExecutor {
	public static CommandResult selftest(ITseStatus tseStatus, boolean force, String mountPoint, String clientid) {
		if (!force && tseStatus.isTseSelfTested())
				return new CommandResult(true, "Self Test request ignored - TSE already self-tested");
		try (WormStore wormStore = new WormStore(mountPoint)) {
			System.out.println("Start Self Test" );
			wormStore.tse_runSelfTest(clientid);
			System.out.println("Completed Self Test" );
			// The self-tested flag in tseStatus follows the outcome: true here, false in the
			// catch, so after a failure the next unforced call tries again.
			tseStatus.setTseSelfTested(true);
			return new CommandResult(true, "Self Test completed");
		} catch (Throwable t) {
			tseStatus.setTseSelfTested(false);
			t.printStackTrace();
			return new CommandResult(false, "Exception: " + t.getMessage());
		}
	}

	/**
	 * static synchronized locks on the TseCmdExecutor class, so two decom calls in this JVM never
	 * overlap.
	 */
	public synchronized static CommandResult decom(String mountPoint, String clientid) {
		try (WormStore wormStore = new WormStore(mountPoint)) {
			//We have to complete all unfinished transactions
			completeUnfinishedTransactions(wormStore, clientid);
			System.out.println("Start Decom" );
			wormStore.tse_decommission();
			System.out.println("Completed Decom" );
			return new CommandResult(true, "Decommission completed");
		} catch (Throwable t) {
			t.printStackTrace();
			return new CommandResult(false, "Exception: " + t.getMessage());
		}
	}

	public static CommandResult completeUnfinishedTransactions(WormStore wormStore, String clientid) {
		long[] transNumbers=wormStore.transaction_listStartedTransactions(clientid);
		if (transNumbers.length == 0)
			return new CommandResult(true, "No unfinished transactions");
		for (int i=0;i<transNumbers.length;i++) {
			System.err.println("There was an unfinished transaction " + transNumbers[i] + ". Will be completed now");
			// Each open transaction is finished with the bytes of "End" and a fixed text; for
			// example transactions 7 and 9 are both finished and the result reads "Finished 2
			// transactions". A failure in transaction_finish propagates and leaves later ones
			// open.
			wormStore.transaction_finish(clientid, transNumbers[i], "End".getBytes(StandardCharsets.UTF_8), "Complete unfinished transaction");
		}
		return new CommandResult(true, "Finished " + transNumbers.length + " transactions");
	}
}
