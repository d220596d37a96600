/*
 * Answers status polls: only the query cmd=ping, in any letter case, gets YES once a self-test is
 * recorded and WAITING before that. Any other or missing query gets an unknown-command reply, and
 * no POST body or password is read.
 */
package torvetra.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import torvetra.ITseStatus;
import torvetra.TorveTraLog;

public class InfoRequestHandler extends RequestHandler
{
	public InfoRequestHandler(ITseStatus tseStatus, String mountPoint, TorveTraLog logger)
	{
		super("", tseStatus, mountPoint, logger, "");
	}
	
	@Override
	public void handle(HttpExchange t) throws IOException
	{
		try
		{
			String getParam = t.getRequestURI().getQuery();
			
			if(getParam == null || getParam.compareToIgnoreCase("cmd=ping") != 0)
			{
				sendToClient(t, "Unbekanntes Kommando");
			}
			else
			{
				if(tseStatus.isTseSelfTested())
					sendToClient(t, "YES");
				else
					sendToClient(t, "WAITING");
			}
		}
		catch(Exception e)
		{
			// Only logs failures; nothing is sent to the client in this case.
			logger.log("Handle Info Request fehlgeschlagen: " + e.getMessage());
			e.printStackTrace();
		}
		
	}
	


}
