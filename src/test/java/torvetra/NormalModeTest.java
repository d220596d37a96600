/*
 * Runs the server in normal mode on a fresh temporary mount point and checks the text and JSON
 * replies of the admin, sign and info paths. The tests cover bad arguments, setup and self test,
 * signing counters, decommissioning, exports, the log and refused requests.
 */
package torvetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.secureflashcard.wormapi.WormStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class NormalModeTest extends ServerTestBase {
	@Test
	void badArgumentsPrintUsage() throws Exception {
		// System.out is swapped for a buffer and restored in finally, so the usage line can be
		// read and the test output is not lost if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			// Mode "other" makes main print the usage and return before any server is created, so
			// port 8080 is never bound.
			torvetra_2.main(new String[] { "8080", PASS, "/tmp", "other" });
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().startsWith("Usage: "));
	}

	@Test
	void setupOnFreshCardThenSelfTest() throws Exception {
		start("normal");
		// Before a self test ping answers WAITING, and after one it answers YES.
		assertEquals("WAITING", ping());
		String setup = admin("setup");
		assertTrue(setup.contains("Setup completed. Time updated"), setup);
		// The setup reply ends with the card's info: no signatures yet and a valid time, which
		// WormStore reports once a time offset has been set.
		assertTrue(setup.contains("Created Signatures: 0\nhasValidTime: true"), setup);
		assertEquals("Self Test completed", admin("selftest"));
		assertEquals("YES", ping());
		// A second selftest is ignored, while forceselftest runs the test again.
		assertEquals("Self Test request ignored - TSE already self-tested", admin("selftest"));
		assertEquals("Self Test completed", admin("forceselftest"));
	}

	@Test
	void setupAgainAndFactoryReset() throws Exception {
		start("normal");
		admin("setup");
		String again = admin("setup");
		// Setting up an already initialized card skips the factory reset. factory_reset does the
		// reset first, and its reply shows the card uninitialized before setup runs again.
		assertTrue(again.startsWith("No factory reset done. Self Test completed. Time updated"), again);
		String reset = admin("factory_reset");
		assertTrue(reset.startsWith("Factory Reset done. Init state = WORM_INIT_UNINITIALIZED.Setup completed."), reset);
	}

	@Test
	void signsRaiseCountersAndInfoCountsThem() throws Exception {
		start("normal");
		admin("setup");
		// Signing before the self test is refused with plain text, not JSON.
		assertEquals("Self-Test not executed yet", sign("signorders"));
		admin("selftest");
		JSONObject first = signed("signorders");
		JSONObject second = signed("signnormalbill");
		assertEquals("ecdsa-plain-SHA384", first.get("sigalg"));
		// Each signing is expected to raise the signature counter by two and the transaction
		// number by one. In WormStore every written entry raises the counter, while only
		// transaction_start raises the number.
		assertEquals((Long) first.get("sigcounter") + 2, second.get("sigcounter"));
		assertEquals((Long) first.get("trans") + 1, second.get("trans"));
		// getinfo must report the latest counter, here the sigcounter of the second signing.
		assertTrue(admin("getinfo").contains("Created Signatures: " + second.get("sigcounter") + "\n"));
		assertEquals("No valid command sent: signeverything", sign("signeverything"));
	}

	@Test
	void decomFinishesOpenTransactionsAndStopsSigning() throws Exception {
		start("normal");
		admin("setup");
		admin("selftest");
		signed("signorders");
		// A second WormStore on the same mount point shares the server's card state, so this
		// transaction is started outside the server. It can only start because setup registered
		// till1 and set the time.
		try (WormStore store = new WormStore(mountPoint)) {
			store.transaction_start("till1", new byte[0], "");
		}
		// decom is expected to finish that open transaction, leaving none for till1, and to make
		// later signing fail with ok false.
		assertEquals("Decommission completed", admin("decom"));
		try (WormStore store = new WormStore(mountPoint)) {
			assertEquals(0, store.transaction_listStartedTransactions("till1").length);
		}
		assertTrue(sign("signorders").contains("\"ok\":false"));
	}

	@Test
	void exportsHoldEveryEntry() throws Exception {
		start("normal");
		admin("setup");
		admin("selftest");
		// a file left by an earlier export must not stay in front of the new one
		Files.writeString(Path.of("/tmp/out"), "stale");
		signed("signorders");
		admin("exportlocal");
		signed("signorders");
		// There are two signings and two exports. Each signing is expected to give two entries, so
		// the second export must hold four, both in /tmp/out and in the bytes exportdownload sends
		// back.
		assertEquals("Export completed", admin("exportlocal"));
		try (InputStream in = new FileInputStream("/tmp/out")) {
			assertEquals(4, tarEntries(in));
		}
		assertEquals(4, tarEntries(new ByteArrayInputStream(post("/admin", String.format(ADMIN, PASS, "exportdownload")))));
	}

	@Test
	void getlogAndRefusals() throws Exception {
		start("normal");
		admin("setup");
		assertTrue(admin("getlog").contains("Setup completed."));
		// A wrong password is refused both for a plain command and for the download, which
		// otherwise answers with bytes.
		assertEquals("Falsches Passwort!", new String(post("/admin", String.format(ADMIN, "wrong", "decom"))));
		assertEquals("Falsches Passwort!", new String(post("/admin", String.format(ADMIN, "wrong", "exportdownload"))));
		// The body is still base64, but it decodes to text that is not JSON.
		assertTrue(new String(post("/admin", "not json")).startsWith("Handle Request fehlgeschlagen: "));
		assertEquals("No valid command sent: reboot", admin("reboot"));
		// A second server starts on a new port with a mount point that does not exist, while the
		// earlier one keeps running. The WormStore constructor throws for a missing directory, and
		// getinfo is expected to report that.
		start("normal", mountPoint + "/missing");
		assertTrue(admin("getinfo").startsWith("WormStore cannot be opened: "));
	}

	/**
	 * Counts entries by reading headers until getNextEntry gives null. Closing the tar stream also
	 * closes in.
	 */
	private static int tarEntries(InputStream in) throws Exception {
		int count = 0;
		try (TarArchiveInputStream tar = new TarArchiveInputStream(in)) {
			while (tar.getNextEntry() != null)
				count++;
		}
		return count;
	}
}
