/*
 * Runs the server in simulation mode with a mount point that does not exist and checks that ping,
 * the self test, signing and the admin commands still answer.
 */
package torvetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class SimulationModeTest extends ServerTestBase {
	@Test
	void selfTestThenSignsWithRisingCounters() throws Exception {
		start("simulation", "/no/card/needed");
		assertEquals("WAITING", ping());
		// info answers ping but rejects status as unknown.
		assertEquals("Unbekanntes Kommando", info("cmd=status"));
		assertEquals("Self-Test not executed yet", sign("signorders"));
		assertEquals("Self Test completed", admin("selftest"));
		assertEquals("YES", ping());
		JSONObject first = signed("signorders");
		JSONObject second = signed("signnormalbill");
		// Here the counter rises by one per signing, not by two as in normal mode.
		assertEquals((Long) first.get("sigcounter") + 1, second.get("sigcounter"));
		assertEquals((Long) first.get("trans") + 1, second.get("trans"));
	}

	@Test
	void adminCommands() throws Exception {
		start("simulation", "/no/card/needed");
		// No setup or self test is run before these commands.
		assertEquals("Decommission completed", admin("decom"));
		assertEquals("Export", admin("exportdownload"));
		assertTrue(admin("getinfo").startsWith("TseDescription: "));
	}
}
