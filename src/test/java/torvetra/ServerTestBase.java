/*
 * Gives each test a server started through main, plus helpers that speak its wire form: a GET with
 * a query for /info, and a POST of data= with base64 JSON for /admin and /sign. The admin template
 * varies the password and the command; the sign template varies only the command.
 */
package torvetra;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Starts the server through torvetra_2.main on a free port and talks to it as a till does.
 */
abstract class ServerTestBase {
	static final String PASS = "secret";
	// the same pin, once as an array of numbers (admin) and once as base64 (sign)
	static final String ADMIN = "{\"pass\":\"%s\",\"pin\":[1,2,3,4,5],\"puk\":[6,7,8,9,0,1],\"clientid\":\"till1\",\"cmd\":\"%s\"}";
	/**
	 * Unlike ADMIN, the password is fixed, no puk is sent and a value field is added.
	 */
	static final String SIGN = "{\"pass\":\"secret\",\"pin\":\"AQIDBAU=\",\"clientid\":\"till1\",\"cmd\":\"%s\",\"value\":\"Beleg 1\"}";

	private final HttpClient client = HttpClient.newHttpClient();
	int port;
	String mountPoint;

	void start(String mode) throws Exception {
		// Each start gets a new temporary directory, so WormStore, which keeps its state per mount
		// point, starts with a card no earlier start has used.
		start(mode, Files.createTempDirectory("tse").toString());
	}

	void start(String mode, String mountPoint) throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed before main binds that
		// port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		this.mountPoint = mountPoint;
		// No sync interval is passed, so main gets exactly four arguments.
		torvetra_2.main(new String[] { String.valueOf(port), PASS, mountPoint, mode });
	}

	String ping() throws Exception {
		return info("cmd=ping");
	}

	String info(String query) throws Exception {
		HttpRequest get = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/info?" + query)).build();
		return client.send(get, HttpResponse.BodyHandlers.ofString()).body();
	}

	/**
	 * Uses the same encoding as TseUpdater.forceSelfTest, base64 with = written as %3D. Bytes are
	 * returned because exportdownload answers with a tar, and the 20 second timeout keeps a hung
	 * request from stalling a test.
	 */
	byte[] post(String path, String json) throws Exception {
		String data = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)).replace("=", "%3D");
		HttpRequest post = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).timeout(Duration.ofSeconds(20))
				.POST(HttpRequest.BodyPublishers.ofString("data=" + data)).build();
		return client.send(post, HttpResponse.BodyHandlers.ofByteArray()).body();
	}

	String admin(String cmd) throws Exception {
		return new String(post("/admin", String.format(ADMIN, PASS, cmd)), StandardCharsets.UTF_8);
	}

	String sign(String cmd) throws Exception {
		return new String(post("/sign", String.format(SIGN, cmd)), StandardCharsets.UTF_8);
	}

	JSONObject signed(String cmd) throws Exception {
		// Parses the sign reply as a JSON object; a plain-text refusal makes JSONParser throw
		// ParseException.
		return (JSONObject) new JSONParser().parse(sign(cmd));
	}
}
