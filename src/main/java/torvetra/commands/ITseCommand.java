package torvetra.commands;

import com.sun.net.httpserver.HttpExchange;

import torvetra.ITseStatus;
import torvetra.TorveTraLog;

/**
 * A command parsed from a request's JSON and run by RequestHandler.
 */
public interface ITseCommand {
	/**
	 * Gets the one status object that torvetra_2 creates and passes to every handler.
	 */
	CommandResult doCmd(ITseStatus tseStatus);

	String getPass();

	String getCmd();

	String getMountPoint();

	void setMountPoint(String mountPoint);

	void setLogger(TorveTraLog logInstance);

	void setHttpExchange(HttpExchange exchange);
}
