/*
 * Simulates the admin TSE commands: doCmd maps the cmd string to a handler that prints progress
 * and returns a CommandResult without touching a device. selftest is the command that changes
 * shared state. It sets the self-tested flag that makeTseReady checks before signing and builds a
 * new TseUpdater from the stored password, pin, puk and client id. exportdownload alone writes to
 * the HTTP exchange itself, which RequestHandler detects so that it does not answer twice. getinfo
 * returns fixed text and getlog returns the shared logger's output.
 */
package torvetra.commands.sim;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.secureflashcard.wormapi.WormError;
import com.secureflashcard.wormapi.WormException;
import com.secureflashcard.wormapi.WormInitializationState;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import torvetra.ITseStatus;
import torvetra.TseUpdater;
import torvetra.commands.BaseTseCommand;
import torvetra.commands.CommandResult;

public class TseAdminCommandSimulation extends BaseTseCommand
{

	/**
	 * Read from the request JSON and handed to TseUpdater in selftest.
	 */
	public byte[] puk;

	@JsonIgnore
	public static String correctPass = "";

	@JsonIgnore
	private final String credseed = "CREDSEED_PLACEHOLDER";


	public TseAdminCommandSimulation()
	{
		
	}
	
	/**
	 * pin and puk are shown as *** so that their bytes do not appear wherever the command is
	 * printed.
	 */
	@Override
	public String toString()
	{
		return "Tsecmd [pass=" + pass + ", pin=***, puk=***, cmd="
				+ cmd + "]";
	}

	@Override
	public CommandResult doCmd(ITseStatus tseStatus)
	{
		
		// compareTo needs an exact, case-sensitive match; a missing cmd makes this throw, which
		// RequestHandler's catch reports to the client.
		if(cmd.compareTo("factory_reset") == 0)
		{
			return setup(true);
		}
		else if(cmd.compareTo("setup") == 0)
		{
			return setup(false);
		}
		else if(cmd.compareTo("getinfo") == 0)
		{
			return infoTask();
		}
		else if(cmd.compareTo("decom") == 0)
		{
			return decom();
		}
		else if(cmd.compareTo("exportdownload") == 0)
		{
			return exportdownload(exchange);
		}
		else if(cmd.compareTo("exportlocal") == 0)
		{
			return export_local();
		}
		else if(cmd.compareTo("forceselftest") == 0)
		{
			return selftest(tseStatus, true);
		}
		else if(cmd.compareTo("selftest") == 0)
		{
			return selftest(tseStatus, false);
		}
		else if(cmd.compareTo("getlog") == 0)
		{
			return getlog();
		}

		return new CommandResult(false, "No valid command sent: " + cmd);
	}

	/**
	 * Without force, a TSE already marked self-tested is left alone and the call still reports ok.
	 * With force, the steps run again and the tseUpdater is replaced.
	 */
	private CommandResult selftest(ITseStatus tseStatus, boolean force)
	{
		if(force == false)
		{
			if(tseStatus.isTseSelfTested() == true)
			{
				return new CommandResult(true, "Self Test request ignored - TSE already self-tested");
			}
		}
		System.out.println("Start Self Test");
		System.out.println("Completed Self Test");

		tseStatus.setTseSelfTested(true);
		// Replaces the static tseUpdater held by the base class, so the newest self-test decides
		// the credentials and server port it uses.
		tseUpdater = new TseUpdater(correctPass, pin, puk, clientid, tseStatus.getServerPort());

		return new CommandResult(true, "Self Test completed");
	}

	public CommandResult decom()
	{
		System.out.println("Start Decom");
					
		System.out.println("Completed Decom");

			return new CommandResult(true, "Decommission completed");

	}

	/**
	 * Combines the setupTask result, in its string form, with an info line into a single ok
	 * message.
	 */
	public CommandResult setup(boolean includeFactoryReset)
	{
		String out		= setupTask(includeFactoryReset) + "\n";
		
		System.out.println("Start InfoTask");

		out += ("Info...\n");

		System.out.println("Completed InfoTask. Out=" + out);
		return new CommandResult(true, out);
	}

	
	/**
	 * The log string gathers one sentence per step and ends up as the message; every path returns
	 * ok.
	 */
	private CommandResult setupTask(boolean includeFactoryReset)
	{
		String log		= "";

		
		if(includeFactoryReset)
		{
			log += "Factory Reset done. ";
		}
		else
		{
			log += "No factory reset done. ";
		}
		
		
		try
		{
			System.out.println("Start Self Test");

	
			System.out.println("Completed Self Test");

			
			log += "Self Test completed. ";
		}
		catch (WormException e)
		{
			// Only the not-registered error leads into setup; any other WormException propagates
			// to the caller and ends in RequestHandler's catch.
			if(e.error() != WormError.WORM_ERROR_CLIENT_NOT_REGISTERED)
				throw e;


			WormInitializationState initState	= WormInitializationState.WORM_INIT_UNINITIALIZED;
			log += "Init state = " + initState.toString() + ".";
			
			if(initState != WormInitializationState.WORM_INIT_UNINITIALIZED)
			{
				System.out.println("TSE was already intialized - setup not done");

				log += "TSE was already intialized - setup not done";
				return new CommandResult(true, log);
			}
			
			System.out.println("Start Setup");

							
			System.out.println("Completed Setup");
			log += "Setup completed. ";
		}
		
		

		System.out.println("Start Login");

						
		System.out.println("Logged in");

		log += "Time updated";
		return new CommandResult(true, log);
	}


	
	/**
	 * Every field is a fixed text value, so repeated calls give the same answer whatever the
	 * signing counters are.
	 */
	private CommandResult infoTask()
	{
		String result					= "";
		result 							+= "TseDescription: " + "BSI-K-TR-0362" + "\n";
		result 							+= "ceritificateExpirationDate: " + "2020-05-29 01:59:59" + "\n";
		result 							+= "Created Signatures: " + "1234" + "\n";
		result 							+= "hasValidTime: " + "true" + "\n";					

		return new CommandResult(true, result);
	}


	private CommandResult export_local()
	{
		return new CommandResult(true, "Export completed");
	}
	
	/**
	 * Sends its own 200 reply and closes the exchange. A length of 0 tells the HttpServer to use
	 * chunked encoding, and afterwards getResponseCode is no longer -1, which RequestHandler uses
	 * to skip its second reply.
	 */
	private CommandResult exportdownload(HttpExchange exchange)
	{		
		// Antwort direkt an den Client schicken:
		exchange.getResponseHeaders().set("Content-Type", "text/html");		
		try
		{
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("Export".getBytes());
			exchange.close();  
		}
		catch (IOException e)
		{
			e.printStackTrace();
			exchange.close();
		}
		
		return new CommandResult(true, "Export completed");

	}
		
	/**
	 * The logger is static and is set by RequestHandler through setLogger before doCmd;
	 * RequestHandler also skips logging this output again.
	 */
	private static CommandResult getlog()
	{	
		return new CommandResult(true, logger.output());
	}

	
}
