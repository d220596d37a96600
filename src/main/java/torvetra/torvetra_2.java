/*
 * Parses port, password, mount point, mode and an optional sync interval from the arguments,
 * builds the status for that mode, gives the password to both admin command classes and serves
 * /admin, /sign and /info on one port. /admin and /sign use the same handler class, told apart by
 * its last argument.
 */
package torvetra;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import torvetra.commands.TseAdminCommand;
import torvetra.commands.sim.TseAdminCommandSimulation;
import torvetra.handler.InfoRequestHandler;
import torvetra.handler.RequestHandler;
import torvetra.sim.TseStatusSimulation;

/**
 * HTTP server between a till and the TSE: /admin, /sign and /info.
 */
public class torvetra_2 {
	public enum Mode { Normal, Simulation }

	public static void main(String[] args) throws IOException {
		int port;
		Mode mode;
		Long syncSeconds = null;
		// Fewer than four arguments make args[3] throw ArrayIndexOutOfBoundsException, and a
		// non-numeric port or sync value throws NumberFormatException; both are RuntimeExceptions,
		// so they end in the usage line, as an unknown mode does.
		try {
			port = Integer.parseInt(args[0]);
			if (args[3].equals("normal"))
				mode = Mode.Normal;
			else if (args[3].equals("simulation"))
				mode = Mode.Simulation;
			else
				throw new IllegalArgumentException(args[3]);
			// Only four or five arguments pass; six, for example, reach the
			// IllegalArgumentException.
			if (args.length == 5)
				syncSeconds = Long.parseLong(args[4]);
			else if (args.length != 4)
				throw new IllegalArgumentException();
		} catch (RuntimeException e) {
			System.out.println("Usage: torvetra_2 <port> <password> <mountPoint> <normal|simulation> [syncSeconds]");
			return;
		}
		String password = args[1];
		String mountPoint = args[2];

		TorveTraLog log = new TorveTraLog();
		ITseStatus status = mode == Mode.Simulation ? new TseStatusSimulation() : new TseStatus();
		status.setServerPort(port);
		if (syncSeconds != null)
			status.setSyncDurationTime(syncSeconds);
		// Both static fields are set whatever the mode.
		TseAdminCommand.correctPass = password;
		TseAdminCommandSimulation.correctPass = password;

		// A backlog of 0 leaves the queue length to the system default. No executor is set, so
		// requests run on the server's own thread, and main returns once the server is started.
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/admin", new RequestHandler(password, status, mountPoint, log, "admin"));
		server.createContext("/sign", new RequestHandler(password, status, mountPoint, log, "sign"));
		server.createContext("/info", new InfoRequestHandler(status, mountPoint, log));
		server.start();
		System.out.println("Server started on port " + port + " in mode " + mode + " with mount point " + mountPoint);
	}
}
