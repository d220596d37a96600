/*
 * Shared base for the simulated TSE commands: Jackson fills the public request fields (pass, pin,
 * clientid, cmd), while the @JsonIgnore fields are set by the handler through setters.
 * makeTseReady is the gate a subclass calls before signing. It refuses until the status records a
 * self-test. It then runs updateTime while the time is not yet marked set, and records the outcome
 * in the status. The logger and tseUpdater are static, so all instances share them, and setLogger
 * on any command replaces the logger for every other one.
 */
package torvetra.commands.sim;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.sun.net.httpserver.HttpExchange;

import java.time.Instant;

import torvetra.ITseStatus;
import torvetra.TorveTraLog;
import torvetra.TseUpdater;
import torvetra.commands.CommandResult;
import torvetra.commands.ITseCommand;

public class BaseTseCommandSimulation implements ITseCommand
{

	@JsonIgnore
	public static TorveTraLog logger 				= null;
	
	/**
	 * Set by RequestHandler.parseInput only for admin commands; sign commands never receive the
	 * exchange.
	 */
	@JsonIgnore
	protected HttpExchange exchange;
	@Override
	public void setHttpExchange(HttpExchange exchange)
	{
		this.exchange			= exchange;
	}
	
	public String pass;
	public byte[] pin;
	public String clientid;
	public String cmd;

	@JsonIgnore
	protected String mountPoint			= "";
	
	@JsonIgnore
	protected static TseUpdater tseUpdater		= null;

	/**
	 * Returns an ok result with an empty message when the TSE may be used, or the first refusal
	 * otherwise, so a caller only needs to check isOk before continuing.
	 */
	protected CommandResult makeTseReady(ITseStatus tseStatus)
	{
		//Self Test ist notwendig
		if(tseStatus.isTseSelfTested() == false)
		{
			return new CommandResult(false, "Self-Test not executed yet");
		}
		
		if(tseStatus.isTseTimeSet() == false)
		{
			CommandResult resultOfUpdateTime = updateTime();
			if(resultOfUpdateTime.isOk() == false)
			{
				// Recording false on failure makes the next call retry updateTime instead of
				// skipping it.
				tseStatus.setTseTimeSet(false);
				return resultOfUpdateTime;
			}
			else
				tseStatus.setTseTimeSet(true);
		}
		
		return new CommandResult(true, "");
	}
	
	/**
	 * Reads the current epoch seconds and only prints progress, so the result is always ok.
	 */
	protected CommandResult updateTime()
	{

		long unixTime		= Instant.now().getEpochSecond();
		System.out.println("Start Update Time with unixTime " + unixTime);

		
		System.out.println("Logged in");
		
		System.out.println("Completed Update Time at TSE");
		return new CommandResult(true, "Completed Update Time at TSE");
	}
	
	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Each byte becomes two uppercase hex digits, high nibble first: 0xAF gives v=175, 175>>>4=10
	 * gives 'A' and 175&0x0F=15 gives 'F'. The & 0xFF keeps a negative byte such as -1 at 255
	 * rather than a negative index.
	 */
	protected static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}	
	
	/**
	 * RequestHandler calls getMsg on this result, so a null ends in its catch block and the client
	 * receives the failure text.
	 */
	@Override
	public CommandResult doCmd(ITseStatus tseStatus)
	{
		return null;
	}
	
	@Override
	public String getPass()
	{
		return pass;
	}
	
	@Override
	public String getCmd()
	{
		return cmd;
	}

	@Override
	public String getMountPoint()
	{
		return mountPoint;
	}
	
	@Override
	public void setMountPoint(String mountPoint)
	{
		this.mountPoint		= mountPoint;
	}
	
	@Override
	public void setLogger(TorveTraLog logInstance)
	{
		logger = logInstance;
	}

}
