/*
 * Simulates signing. doCmd passes a process-type label for each of three cmd values to signvalue.
 * signvalue first requires makeTseReady to succeed, then advances two static counters and returns
 * a JSON record. Signature, public key, serial number and certificate are fixed, so only the log
 * time and the counters vary between calls. Because the counters are static, they keep rising
 * across all instances for the life of the process.
 */
package torvetra.commands.sim;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Instant;
import java.util.Base64;

import org.json.simple.JSONObject;

import torvetra.ITseStatus;
import torvetra.commands.CommandResult;

public class TseSignCommandSimulation extends BaseTseCommandSimulation
{
	/**
	 * Both start at 0 and are incremented before use, so the first signature gets 1 for each.
	 */
	private static long staticSigCounter		= 0;
	private static long staticTransNumber		= 0;

	public String value;

	@JsonIgnore
	public static String correctPass = "";

	@Override
	public CommandResult doCmd(ITseStatus tseStatus)
	{
		
		if(cmd.compareTo("signorders") == 0)
		{
			return signvalue(tseStatus, "Bestellung-V1");
		}
		else if(cmd.compareTo("signnormalbill") == 0)
		{
			return signvalue(tseStatus, "Kassenbeleg-V1");
		}
		else if(cmd.compareTo("signfreecontent") == 0)
		{
			return signvalue(tseStatus, "SonstigerVorgang");
		}
			
		return new CommandResult(false, "No valid command sent: " + cmd);
	}

	private CommandResult signvalue(ITseStatus tseStatus, String processType)
	{
		CommandResult makeReadyResult  = makeTseReady(tseStatus);
		// A refusal is returned unchanged, before the counters move, so a failed attempt uses no
		// numbers.
		if(makeReadyResult.isOk() == false)
			return makeReadyResult;

		
		logger.log("Starte Simulation der Signierung");
		
		
		// Both counters rise together and so stay equal: the third successful call returns
		// sigcounter 3 and trans 3.
		staticSigCounter++;
		staticTransNumber++;

		// Read once into locals so that the logged values and the returned JSON carry the same
		// numbers.
		long sigCounter		= staticSigCounter;
		long trans			= staticTransNumber;
		String signatureBase64			= "fbaGExar80UOZ3XzwvALfsO/W4v46g6KWRrWtMYrPBeDnzAP5KOu/JNtTim32M+XcdUpd2WZmdUH6uMyqHNWFYsBRM/xXuH40STg2Y+V2mWJjO8Hdtrh4BGxs1vwds5G";
		String tsePublicKeyBase64			= "BFa72LLBEGO5ycFraOubP491AuEnnaikkJqt9CcCIMVyyxdbR+O7f1QYBsoX4zuuzyOCPhKvohCwm6OrJujdimZQVLqUsYj6KSh/S07bqxZ6d/5npEKEmx9pNRy0b1qQOg==";
		byte[] tseSerialNo				= {0x01, 0x02, 0x03};
		String tseCertificate			= Base64.getEncoder().encodeToString(new byte[] { 0x0A, 0x14, 0x1E });
		

		// Seconds since the epoch, the same unit updateTime uses.
		long time								= Instant.now().getEpochSecond();
		String sigAlg							= "ecdsa-plain-SHA384";
		
		logger.log("  Last Transaction Details");
		logger.log("  Log Time: " + time);
		logger.log("  Signature Counter: " + sigCounter);
		logger.log("  Transaction Number: " + trans);
		logger.log("  Log Message Length: " + "3081DC020102060904007F000703070101801146696E6973685472616E73616374696F6E810..." );
		logger.log("  SigAlg: " + sigAlg);
		logger.log("  Signature: " + signatureBase64);
		logger.log("  TSESerialNo: [B@6fea8c51");
		logger.log("  TSEPublicKey: " + tsePublicKeyBase64);
		
		JSONObject jsonObject					= new JSONObject();
		jsonObject.put("logtime",			time);
		jsonObject.put("trans", 			trans);
		jsonObject.put("sigcounter", 		sigCounter);
		jsonObject.put("sigalg", 			sigAlg);
		jsonObject.put("signature", 		signatureBase64);
		jsonObject.put("publickey", 		tsePublicKeyBase64);
		// The three serial bytes are sent as the hex text "010203".
		jsonObject.put("serialno", 			bytesToHex(tseSerialNo));
		jsonObject.put("certificate", 		tseCertificate);
		
		// The JSON text becomes the message that RequestHandler logs and sends as the response
		// body.
		return new CommandResult(true, jsonObject.toString());
			
	}

	
}
