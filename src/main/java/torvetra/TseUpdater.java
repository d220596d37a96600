package torvetra;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the TSE self-tested: once a day the admin command forceselftest is posted to the server's
 * own /admin. A new updater stops the timer of the one it replaces.
 */
public class TseUpdater {
	private static final long ONE_DAY = 24L * 60 * 60 * 1000;

	/**
	 * Static so that a new updater can cancel the timer of the one before; read and written under
	 * the class lock.
	 */
	private static Timer timer = null;

	private final Map<String, Object> request = new LinkedHashMap<>();
	private final int serverPort;

	public TseUpdater(String correctPass, byte[] pin, byte[] puk, String clientid, int serverPort) {
		request.put("pass", correctPass);
		request.put("pin", pin);
		request.put("puk", puk);
		request.put("clientid", clientid);
		request.put("cmd", "forceselftest");
		this.serverPort = serverPort;
		synchronized (TseUpdater.class) {
			if (timer != null)
				timer.cancel();
			// A daemon thread, so this timer alone does not keep the JVM running.
			timer = new Timer("TseUpdater", true);
			// The first run comes one day after construction, not at once.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					forceSelfTest();
				}
			}, ONE_DAY, ONE_DAY);
		}
		System.out.println("TseUpdater started");
	}

	/**
	 * Posts forceselftest in the form RequestHandler reads: data=base64 of the JSON, "=" as %3D.
	 * @return the server's answer, or the exception's message
	 */
	String forceSelfTest() {
		try {
			// byte[] values are written as base64 strings, the form the handler reads them in
			String json = new ObjectMapper().writeValueAsString(request);
			// A raw "=" would be read as a form separator, so it is sent as %3D. For example, 5
			// bytes of JSON give 8 base64 characters ending in one "=".
			String data = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)).replace("=", "%3D");
			HttpRequest post = HttpRequest.newBuilder(URI.create("http://localhost:" + serverPort + "/admin"))
					.POST(HttpRequest.BodyPublishers.ofString("data=" + data)).build();
			// A new client is made for each call, and the body is returned whatever the status
			// code.
			String answer = HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString()).body();
			System.out.println("TseUpdater self test: " + answer);
			return answer;
		} catch (Exception e) {
			// The exception is caught here so that it does not end the timer's later daily runs.
			e.printStackTrace();
			return "Exception: " + e.getMessage();
		}
	}
}
