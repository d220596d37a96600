/*
 * Checks that forceSelfTest posts to the server started here and that the self test runs on each
 * call.
 */
package torvetra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TseUpdaterTest extends ServerTestBase {
	@Test
	void dailyRunPostsForceSelfTestToOwnServer() throws Exception {
		start("normal");
		admin("setup");
		assertEquals("WAITING", ping());
		// The constructor also schedules a daily run, the first a day away, so only the direct
		// calls run here.
		TseUpdater updater = new TseUpdater(PASS, new byte[] { 1, 2, 3, 4, 5 }, new byte[] { 6 }, "till1", port);
		assertEquals("Self Test completed", updater.forceSelfTest());
		assertEquals("YES", ping());
		assertEquals("Self Test completed", updater.forceSelfTest());
	}
}
