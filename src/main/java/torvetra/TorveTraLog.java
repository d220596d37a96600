package torvetra;

/**
 * Log of the server: every line is printed and kept for the admin command getlog.
 */
public class TorveTraLog {
	/**
	 * Only ever appended to, so output holds every line since the server started.
	 */
	private final StringBuilder lines = new StringBuilder();

	public synchronized void log(String line) {
		System.out.println(line);
		lines.append(line).append("\n");
	}

	public synchronized String output() {
		return lines.toString();
	}
}
