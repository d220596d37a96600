/*
 * Handles POST command requests: postDataFromRequest decodes the body, a single form field holding
 * Base64 JSON. parseInput turns it into a command chosen by the handler mode and the status mode.
 * The command is checked against the configured password and run with doCmd. The resulting message
 * is logged, except for getlog, and sent unless the command already answered. Any failure along
 * the way is caught in handle and reported to the client as text.
 */
package torvetra.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

import torvetra.ITseStatus;
import torvetra.TorveTraLog;
import torvetra.commands.ITseCommand;
import torvetra.commands.TseAdminCommand;
import torvetra.commands.TseSignCommand;
import torvetra.commands.sim.TseAdminCommandSimulation;
import torvetra.commands.sim.TseSignCommandSimulation;
import torvetra.torvetra_2;

public class RequestHandler implements HttpHandler
{

	protected ITseStatus tseStatus		= null;
	protected TorveTraLog logger 	= null;

	private String correctPass			= "";
	
	private String mountPoint;
	
	/**
	 * "admin" selects admin commands; any other value selects sign commands.
	 */
	private String mode;
	
	public RequestHandler(String correctPass, ITseStatus tseStatus, String mountPoint, TorveTraLog logger, String mode)
	{
		this.correctPass		= correctPass;
		this.tseStatus			= tseStatus;
		this.logger 			= logger;
		this.mountPoint			= mountPoint;
		this.mode				= mode; 
	}
	
	@Override
	public void handle(HttpExchange t) throws IOException
	{
		try
		{
			String response = "";
			String contentInJson	= postDataFromRequest(t);
			// POST-Daten enthalten Passwort und PIN, daher nur die Laenge ausgeben
			System.out.println("Request Handler. Post Data length: " + contentInJson.length());
			
			ITseCommand cmd			= parseInput(contentInJson,
						this.mode,
						t);
			
			// A null result from parseInput, or a null pass, throws here and ends in the catch
			// below, which sends the failure.
			if(cmd.getPass().compareTo(this.correctPass) != 0)
			{
				response			= "Falsches Passwort!";
			}
			else
			{
				// The mount point is set only after the password matches, just before doCmd runs.
				cmd.setMountPoint(this.mountPoint);
				response = cmd.doCmd(this.tseStatus).getMsg();
			}

			
			// Skipping getlog keeps the log's own output from being appended back into the log.
			if(cmd.getCmd().compareTo("getlog") != 0)
				logger.log(response);
	
			// A command that has sent its own response (a run exportdownload) is not answered
			// again; sending again would fail. Its refusals have not, and are sent here.
			if(t.getResponseCode() == -1)
				sendToClient(t, response);
		}
		catch(Exception e)
		{
			logger.log("Handle Request fehlgeschlagen: " + e.getMessage());
			e.printStackTrace();
			try
			{
				sendToClient(t, "Handle Request fehlgeschlagen: " + e.getMessage());
			}
			catch(Exception e2)
			{
				t.close();
			}
		}
		
	}
	
	/**
	 * Reads the body one byte at a time as chars and keeps the part after the first '='. Only %3D
	 * is turned back into '=': a body "p=XYZ%3D" gives the Base64 text "XYZ=". A body without '='
	 * throws ArrayIndexOutOfBoundsException, and any other percent-escape reaches the decoder,
	 * which throws IllegalArgumentException; both end in handle's catch.
	 */
	protected String postDataFromRequest(HttpExchange t) throws IOException
	{
		// Ermittle POST-Paramter aus InputStream:
		StringBuilder sb = new StringBuilder();
		InputStream ios = t.getRequestBody();
		int i;
		while ((i = ios.read()) != -1)
		{
		    sb.append((char) i);
		}
		String[] contentParts	= sb.toString().split("=", 2);
		
		String content		= contentParts[1];
		content				= content.replaceAll("%3D", "=");  
		
		// Base64 dekodieren
		byte[] contentBase64Decoded = Base64.getDecoder().decode(content);
		String contentInJson = new String(contentBase64Decoded);

		logger.log("Transferred POST-Data length: " + contentInJson.length());
		
		return contentInJson;
	}
	
	/**
	 * The declared length is the byte count of the encoded text, and closing the stream completes
	 * the exchange.
	 */
	protected void sendToClient(HttpExchange t, String response) throws Exception
	{
		byte[] responseBytes = response.getBytes();
		t.sendResponseHeaders(200, responseBytes.length);
		OutputStream os = t.getResponseBody();
		os.write(responseBytes);
		os.close();
	}
	

	/**
	 * Returns null when Jackson cannot parse the text. If the mapper could not be built, readValue
	 * throws a NullPointerException, which is not an IOException and so reaches handle's catch
	 * instead.
	 */
	protected ITseCommand parseInput(String httpRequest, String mode, HttpExchange t)
	{
		
		ITseCommand tsecmd = null;

		ObjectMapper mapper = null;
		
		try {
			mapper = new ObjectMapper();
		}catch(Exception e) {
			System.err.println("Object Mapper could not be instantiated!");
			e.printStackTrace();
		}
		
		try {
		    
		    System.out.println("Parse into class this string with length: " + httpRequest.length());

			if(mode.compareTo("admin") == 0)
			{
				// Normal mode uses the real command classes; any other mode uses the simulations.
				if(tseStatus.getMode() == torvetra_2.Mode.Normal)
					tsecmd = mapper.readValue(httpRequest, TseAdminCommand.class);
				else
					tsecmd = mapper.readValue(httpRequest, TseAdminCommandSimulation.class);
				tsecmd.setHttpExchange(t);
			}
			else
				if(tseStatus.getMode() == torvetra_2.Mode.Normal)
					tsecmd = mapper.readValue(httpRequest, TseSignCommand.class);
				else
					tsecmd = mapper.readValue(httpRequest, TseSignCommandSimulation.class);
				
			// Because the logger field is static in the command classes, this call replaces it for
			// every command of that class.
			tsecmd.setLogger(this.logger);
			
		} catch (IOException e) {
			System.err.println("Impossible to parse httpRequest:");
			e.printStackTrace();
		}
	
		return tsecmd;
	}


}
