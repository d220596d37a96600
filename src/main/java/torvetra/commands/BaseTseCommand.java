package torvetra.commands;

import com.secureflashcard.wormapi.WormStore;
import com.secureflashcard.wormapi.WormUserId;

import java.time.Instant;

import torvetra.commands.sim.BaseTseCommandSimulation;

/**
 * Base of the commands for the real TSE: as the simulated base, but the time is set on the card.
 */
public class BaseTseCommand extends BaseTseCommandSimulation {
	@Override
	protected CommandResult updateTime() {
		// Seconds since the epoch, not milliseconds.
		long unixTime = Instant.now().getEpochSecond();
		System.out.println("Start Update Time with unixTime " + unixTime);
		try (WormStore wormStore = new WormStore(mountPoint)) {
			wormStore.user_login(WormUserId.WORM_USER_ADMIN, pin);
			System.out.println("Logged in");
			wormStore.tse_updateTime(unixTime);
			System.out.println("Completed Update Time at TSE");
			return new CommandResult(true, "Completed Update Time at TSE");
		} catch (Throwable t) {
			t.printStackTrace();
			return new CommandResult(false, "Exception: " + t.getMessage());
		}
	}
}
