/*
 * Signs a caller-supplied value on the TSE as one complete transaction and returns the signature
 * data as JSON. doCmd maps the command name to a process type; signvalue requires makeTseReady to
 * succeed, finishes any transactions the client left open, starts a transaction with empty data
 * and finishes it with the UTF-8 bytes of value and that process type. Log time, transaction
 * number, signature counter, signature, public key, serial number and certificate are logged and
 * packed into a JSON object, which becomes the message of a successful CommandResult.
 */
package torvetra.commands;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.secureflashcard.wormapi.WormEntry;
import com.secureflashcard.wormapi.WormStore;
import com.secureflashcard.wormapi.WormTransactionResponse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.simple.JSONObject;

import torvetra.ITseStatus;

/**
 * Signingcommands
 *
 */
public class TseSignCommand extends BaseTseCommand {
	/**
	 * The text to be signed; its UTF-8 bytes are passed to transaction_finish.
	 */
	public String value;

	@JsonIgnore
	public static String correctPass="";		//standard pass

	@Override
	public CommandResult doCmd(ITseStatus tseStatus) {
		// Each command name maps to one process type string handed to signvalue; names are matched
		// exactly and anything else fails.
		if (cmd.compareTo("signorders") == 0) {
			return signvalue(tseStatus, "Bestellung-V1");
		}
		if (cmd.compareTo("signnormalbill") == 0) {
			return signvalue(tseStatus, "Kassenbeleg-V1");
		}
		if (cmd.compareTo("signfreecontent") == 0) {
			return signvalue(tseStatus, "SonstigerVorgang");
		}
		return new CommandResult(false, "No valid command sent: " + cmd);
	}

	private String errorResponseInJson(String msg) {
		return new CommandResult(false, msg).toJson();
	}

	private CommandResult signvalue(ITseStatus tseStatus, String processType) {
		// A result from makeTseReady that is not ok is returned unchanged, so no store is opened.
		CommandResult res = makeTseReady(tseStatus);
		if (!res.isOk()){
			return res;
		}
		logger.log("Starte Signierung");
		WormTransactionResponse resp = null;
		try (WormStore wormStore = new WormStore(mountPoint)) {

				String sigAlg = WormStore.signatureAlgorithm();								
				// Leftover transactions of this client are finished before a new one starts.
				TseCmdExecutor.completeUnfinishedTransactions(wormStore, clientid);
				// Start transaction and receive transaction number
				resp=wormStore.transaction_start(clientid, new byte[0], "");
				// End transaction, send the value as log message with a processing type
				resp=wormStore.transaction_finish(clientid, resp.transactionNumber(), value.getBytes(StandardCharsets.UTF_8), processType);
				// Retrieve the last log entry
				WormEntry entry=wormStore.lastEntry();
				// Log transaction details
				long time=resp.logTime();
				// resp was reassigned by transaction_finish, so these values describe the finished
				// transaction, not the start response.
				long sigCounter=resp.signatureCounter();
				long trans=resp.transactionNumber();
				byte[] signature = resp.signature();
				String signatureBase64 = Base64.getEncoder().encodeToString(signature);
				byte[] tseSerialNo = resp.serialNumber();

				byte[] tsePublicKey=wormStore.info().tsePublicKey();
				String tsePublicKeyBase64 = Base64.getEncoder().encodeToString(tsePublicKey);
				// Public key and certificate are read from the store rather than the transaction
				// response and are Base64-encoded like the signature.
				byte[] tseCertificateB = wormStore.getLogMessageCertificate();
				String tseCertificate = Base64.getEncoder().encodeToString(tseCertificateB);

				logger.log("  Last Transaction Details");
				logger.log("  Log Time: " + time);
				logger.log("  Signature Counter: " + sigCounter);
				logger.log("  Transaction Number: " + trans);
				logger.log("  Log Message Length: " + entry.logMessageLength());
				logger.log("  Process Data Length: " + entry.processDataLength());
				logger.log("  Log Message:\n" +bytesToHex(entry.readLogMessage()));
				logger.log("  SigAlg: " + sigAlg);
				logger.log("  Signature: " + signatureBase64);
				logger.log("  TSESerialNo: " + tseSerialNo.toString());
				logger.log("  TSEPublicKey: " + tsePublicKeyBase64);
				// Numbers go into the JSON as longs, the serial number through bytesToHex and the
				// binary fields as Base64; the resulting string is the message of the successful
				// result.
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("logtime", time);
				jsonObject.put("trans", trans);
				jsonObject.put("sigcounter", sigCounter);
				jsonObject.put("sigalg", sigAlg);
				jsonObject.put("signature", signatureBase64);
				jsonObject.put("publickey", tsePublicKeyBase64);
				jsonObject.put("serialno",bytesToHex(tseSerialNo));
				jsonObject.put("certificate",tseCertificate);
				return new CommandResult(true, jsonObject.toString());

		} catch (Throwable e) {
			e.printStackTrace();
			return new CommandResult(false, errorResponseInJson(e.getMessage()));
		}
	}

}
