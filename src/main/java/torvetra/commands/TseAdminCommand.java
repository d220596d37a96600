/*
 * Handles administrative commands for a TSE reached through a WORM store at mountPoint: doCmd
 * matches the cmd string and routes to setup, info, decommissioning, self test, tar export or log
 * retrieval. Several routes open their own WormStore and close it before returning, while setup
 * shares one open store between setupTask and infoTask. Self test and decommissioning are
 * delegated to TseCmdExecutor. Many failures become a CommandResult with ok set to false instead
 * of being thrown. The export routes stream tar chunks through a callback, either into a local
 * file or straight into the HTTP response of the exchange.
 */
package torvetra.commands;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.secureflashcard.wormapi.WormError;
import com.secureflashcard.wormapi.WormException;
import com.secureflashcard.wormapi.WormExportTarCallback;
import com.secureflashcard.wormapi.WormInformation;
import com.secureflashcard.wormapi.WormInitializationState;
import com.secureflashcard.wormapi.WormStore;
import com.secureflashcard.wormapi.WormUserId;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

import torvetra.ITseStatus;
import torvetra.TseUpdater;

public class TseAdminCommand extends BaseTseCommand {
	/**
	 * Passed to tse_setup when a not yet initialized TSE is set up, and to the TseUpdater created
	 * after a successful self test.
	 */
	public byte[] puk;			// standard Puk

	/**
	 * Excluded from Jackson serialization; being static, this one value is shared by every
	 * instance and is handed to each TseUpdater created in setupTask.
	 */
	@JsonIgnore
	public static String correctPass="";		//standard pass

	@JsonIgnore
	private final String credseed="SwissbitSwissbit";

	@Override
	public String toString() {
		// Pin and puk are left out, so the string can be logged.
		return "Tsecmd [pass=" + pass + ", pin=***, puk=***, cmd="
				+ cmd + "]";
	}

	@Override
	public CommandResult doCmd(ITseStatus tseStatus) {
		// compareTo returning 0 means the strings are equal, so each branch is an exact,
		// case-sensitive match; for example "forceselftest" runs selftest with force true, and an
		// unmatched name falls through to the failure result at the end.
		if (cmd.compareTo("factory_reset") == 0) {
			return setup(tseStatus, true);
		}
		if (cmd.compareTo("setup") == 0) {
			return setup(tseStatus, false);
		}
		if (cmd.compareTo("getinfo") == 0) {
			// Passing null makes infoTask open and close its own store.
			return infoTask(null);
		}
		if (cmd.compareTo("decom") == 0) {
			return decom(clientid);
		}
		if (cmd.compareTo("exportlocal") == 0) {
			return export_to_local_tmp();
		}
		if (cmd.compareTo("exportdownload") == 0) {
			return export(exchange);
		}
		if (cmd.compareTo("forceselftest") == 0) {
			return selftest(tseStatus, true);
		}
		if (cmd.compareTo("selftest") == 0) {
			return selftest(tseStatus, false);
		}
		if (cmd.compareTo("getlog") == 0) {
			return getlog();
		}

		return new CommandResult(false, "No valid command sent: " + cmd);
	}
	/**
	 * Run a selftest if no selftest has already been done
	 * @param tseStatus current tse status for initialisation check
	 * @param force - if true, selftest will be done even already self tested
	 * @return command result, success if selftest ok
	 */
	private CommandResult selftest(ITseStatus tseStatus, boolean force) {
		// Unless forced, an already self-tested TSE is reported as success without touching the
		// device; TseCmdExecutor.selftest repeats the same check itself.
		if (!force && tseStatus.isTseSelfTested())
			return new CommandResult(true, "Self Test request ignored - TSE already self-tested");

		return TseCmdExecutor.selftest(tseStatus, force, mountPoint, clientid);
	}

	/**
	 * Execute a decom
	 * @param clientid
	 * @return command result
	 */
	private CommandResult decom(String clientid) {
		// TseCmdExecutor finishes open transactions of clientid before decommissioning.
		return TseCmdExecutor.decom(mountPoint, clientid);
	}

	/**
	 * Setup the TSE and do an initial selftest
	 * @param tseStatus - the current tse status, passed on to the setup task
	 * @param factoryReset - do a factory reset before setup
	 * @return
	 */
	public CommandResult setup(ITseStatus tseStatus, boolean factoryReset) {
		String out;
		// One store is opened for both steps and closed by try-with-resources; any Throwable,
		// including a WormException rethrown by setupTask, becomes a failed result carrying the
		// exception message.
		try (WormStore wormStore = new WormStore(mountPoint)) {
			// setupTask and infoTask both return a CommandResult, so their string forms are what
			// land in the text, and the overall result is ok even when infoTask reports a failure.
			out = String.valueOf(setupTask(tseStatus, wormStore, factoryReset));
			out += "\n";
			System.out.println("Start InfoTask" );
			out += infoTask(wormStore);
			out += "\n";
			System.out.println("Completed InfoTask. Out=" + out);
			return new CommandResult(true, out);
		} catch (Throwable t) {
			t.printStackTrace();
			return new CommandResult(false, "Exception: " + t.getMessage());
		}
	}

	/**
	 * Runs a self test first and uses its outcome to decide whether setup is needed: success means
	 * the client is already registered, a CLIENT_NOT_REGISTERED error leads to setup only if the
	 * TSE reports the uninitialized state, and any other WormException propagates to setup. After
	 * a self test or a fresh setup it logs in as admin with pin and sets the TSE clock; the
	 * already-initialized branch returns before login and time update.
	 */
	private CommandResult setupTask(ITseStatus tseStatus, WormStore wormStore, boolean factoryReset) {
		String log = "";
		if (factoryReset) {
			// The factory reset runs before the self test, so the self test below sees the reset
			// device.
			wormStore.tse_factoryReset();
			log += "Factory Reset done. ";
		} else {
			log += "No factory reset done. ";
		}
		try {
			System.out.println("Start Self Test" );
			wormStore.tse_runSelfTest(clientid);
			System.out.println("Completed Self Test" );
			log += "Self Test completed. ";
			// tseUpdater is only assigned when the self test succeeds; the setup branch leaves it
			// as it was.
			tseUpdater=new TseUpdater(correctPass, pin, puk, clientid, tseStatus.getServerPort());
		}
		catch(WormException e) {
			if (e.error() != WormError.WORM_ERROR_CLIENT_NOT_REGISTERED) throw e;
			WormInitializationState state=wormStore.info().initializationState();
			log+="Init state = " + state.toString() + ".";
			// An initialized TSE whose client is not registered is left alone and still reported
			// as success, with the state named in the log.
			if (state != WormInitializationState.WORM_INIT_UNINITIALIZED) {
				System.out.println("TSE was already intialized - setup not done" );
				log += "TSE was already intialized - setup not done";
				return new CommandResult(true, log);
			}
			System.out.println("Start Setup" );
			// pin fills both argument positions after puk, so both take the same value.
			wormStore.tse_setup(credseed.getBytes(StandardCharsets.UTF_8), puk, pin, pin, clientid);
			System.out.println("Completed Setup" );
			log += "Setup completed. ";
		}
		System.out.println("Start Login");
        wormStore.user_login(WormUserId.WORM_USER_ADMIN, pin);
        System.out.println("Logged in");
		// Set the TSE time to the current system time (seconds)
		long timestamp = System.currentTimeMillis() / 1000;
		wormStore.tse_updateTime(timestamp);
		log += "Time updated";
		return new CommandResult(true, log);

	}
	/**
	 * Adminfunction to get TSE Data
	 * @param wormStore an open store, or null to open one
	 * @return
	 */
	private CommandResult infoTask(WormStore wormStore) {
		// Kept apart from wormStore so the finally block can tell a store created here from one
		// passed in; on the open-failure return it is still null and nothing is closed.
		WormStore opened = null;
		try {
			try {
				// With null a store is opened here and closed at the end; a store passed in stays
				// owned by the caller.
				if (wormStore == null)
						wormStore = opened = new WormStore(mountPoint);
			}
			catch (Exception err) {
				return new CommandResult(false, "WormStore cannot be opened: " + err.getMessage());
			}
			
			// The WormInformation is closed by try-with-resources once the text is built.
			try (WormInformation info = wormStore.info()) {
				String out;
				SimpleDateFormat sdf=new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				out= "TseDescription: " + info.tseDescription() + "\n";
				// The value is treated as seconds: multiplying by 1000L turns it into milliseconds
				// for format, in long arithmetic; for example 100 becomes 100000. Formatting uses
				// the JVM default time zone.
				out += "ceritificateExpirationDate: " + sdf.format(info.certificateExpirationDate() * 1000L) + "\n";
				out += "Created Signatures: " + info.createdSignatures() + "\n";
				out += "hasValidTime: " + info.hasValidTime() + "\n";
				return new CommandResult(true, out);
			}
		} catch (Exception err) {
			return new CommandResult(false, err.getMessage());
		} finally {
			if (opened != null)
				opened.close();
		}
	}
	
	/**
	 * Writes a tar export of the store into the fixed file /tmp/out, chunk by chunk through the
	 * callback; exceptions from export_tar are not caught here and reach the caller after the
	 * store is closed.
	 */
	private CommandResult export_to_local_tmp() {
		WormStore wormStore;
		try {
			wormStore = new WormStore(mountPoint);
		}
		catch (Exception err) {
				return new CommandResult(false, "WormStore cannot be opened: " + err.getMessage());
		}
		WormExportTarCallback wormcallback=new WormExportTarCallback() {
			public int onNewData(byte[] data) {
				// The file is reopened in append mode for each chunk; it is deleted before the
				// export starts, so it holds only this export.
				try (FileOutputStream out = new FileOutputStream( "/tmp/out", true) ){
					out.write(data);
					// The callback reports 0 after a chunk is written and -1 if opening or writing
					// the file fails.
					return 0;
			    } catch (IOException err) {
			        err.printStackTrace();
			    }
				return -1;
			}
		};
		new File("/tmp/out").delete();
		try {
			wormStore.export_tar(wormcallback);
		} finally {
			wormStore.close();
		}
		return new CommandResult(true, "Export completed");
	}

	/**
	 * Streams the tar export into the HTTP response of exchange t: headers first, then each chunk
	 * as it arrives; the store and the exchange are closed in finally, even when export_tar
	 * throws.
	 */
	private CommandResult export(HttpExchange t) {
		WormStore wormStore;
		try {
			wormStore = new WormStore(mountPoint);
		}
		catch (Exception err) {
			return new CommandResult(false, "WormStore cannot be opened: " + err.getMessage());
		}
		
		Headers hdr=t.getResponseHeaders();
		hdr.set("Content-Type", "application/x-tar ");
		hdr.add("Content-Disposition", "filename=tse-export.tar");
		try {
			// A response length of 0 makes the JDK HttpServer use chunked transfer encoding, which
			// fits because the tar size is not known in advance. A failure to send headers is only
			// printed, and the export still runs.
			t.sendResponseHeaders(200, 0);
		} catch (IOException err1) {
			err1.printStackTrace();
		}
		WormExportTarCallback wormcallback=new WormExportTarCallback() {
			public int onNewData(byte[] data) {
				try {
					// Each chunk goes directly to the response body without buffering; 0 reports
					// success, -1 a failed write.
					t.getResponseBody().write(data);
					return 0;
			    } catch (IOException err) {
			        err.printStackTrace();
			    }
				return -1;
			}
		};
		
			try {
				wormStore.export_tar(wormcallback);
			} finally {
				wormStore.close();
				// Closing the exchange ends the chunked response, so the CommandResult below is
				// returned after the body is already complete.
				t.close();
			}
		
		return new CommandResult(true, "Export completed");
	}
	private CommandResult export_sollte_geht_aber_nicht(HttpExchange t) {
		File tempFile;
		try {
			tempFile=File.createTempFile("tseoutput", null);
			System.out.println("Use temporary file: " + tempFile.getName());
		} catch (IOException err) {
			err.printStackTrace();
			return new CommandResult(false, "tmp file not created");
		}
		WormStore wormStore;
		try {
			wormStore = new WormStore(mountPoint);
		}
		catch (Exception err) {
			return new CommandResult(false, "WormStore cannot be opened: " + err.getMessage());
		}
		WormExportTarCallback wormcallback=new WormExportTarCallback() {
			public int onNewData(byte[] data) {
				try (FileOutputStream out = new FileOutputStream( tempFile, true) ){
					out.write(data);
					return 0;
			    } catch (IOException err) {
			        err.printStackTrace();
			    }
				return -1;
			}
		};
		
			wormStore.export_tar(wormcallback);
			wormStore.close();
			Headers hdr=t.getResponseHeaders();
			hdr.set("Content-Type", "application/x-tar ");
			hdr.add("Content-Disposition", "filename=tse-export.tar");
			
			try {
				sendFileResponse(tempFile, t);
			} catch (IOException err1) {
				err1.printStackTrace();
			}
		return new CommandResult(true, "Export completed");
	}
	
	private void sendFileResponse(File file, HttpExchange httpExchange) throws IOException {
	    OutputStream outputStream = null;
	    try {
	        InputStream in = new FileInputStream(file);
	        httpExchange.sendResponseHeaders(200, file.length());
	        outputStream = httpExchange.getResponseBody();
	        byte[] buffer = new byte[4096];
	        int count;
	        while ((count = in.read(buffer)) != -1) {
	        	System.out.println("Ein Chunk");
	            outputStream.write(buffer, 0, count);
	        }
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        if (outputStream != null) {
	            outputStream.close();
	        }
	    }
	}
	

	private CommandResult export_failed(HttpExchange t) {
		WormStore wormStore;
		try {
			wormStore = new WormStore(mountPoint);
		}
		catch (Exception err) {
			return new CommandResult(false, "WormStore cannot be opened: " + err.getMessage());
		}
		Headers hdr=t.getResponseHeaders();
		hdr.set("Content-Type", "application/x-tar ");
		hdr.add("Content-Disposition", "filename=tse-export.tar");
		try {
			t.sendResponseHeaders(200, 0);
		} catch (IOException err) {
			err.printStackTrace();
		}
					
		WormExportTarCallback wormcallback=new WormExportTarCallback() {
			public int onNewData(byte[] data) { 
				try (BufferedOutputStream out = new BufferedOutputStream(t.getResponseBody()) ){
					out.write(data);
					return 0;
			    } catch (Exception err) {
			        err.printStackTrace();
			    }
				return -1;
			}
		};
		wormStore.export_tar(wormcallback);
		wormStore.close();
		try {
			t.getResponseBody().flush();
		} catch (IOException err) {
			err.printStackTrace();
		}
		return new CommandResult(true, "Export completed");
	}

	/**
	 * Wraps the text that the shared logger's output() returns as the message of a successful
	 * result.
	 */
	private static CommandResult getlog() {
		return new CommandResult(true, logger.output());
	}
}
