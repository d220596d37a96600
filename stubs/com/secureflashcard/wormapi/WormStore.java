/*
 * Plain stand-in for the TSE card's API, a device SDK that no registry serves: only what this
 * project calls. The card's state lives in memory per mount point (an existing directory) for the
 * life of the process and is shared by every store opened on it; a login holds for one store.
 */
package com.secureflashcard.wormapi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class WormStore implements AutoCloseable {
	private static final long CERTIFICATE_VALIDITY_SECONDS = 5L * 365 * 24 * 60 * 60;
	private static final int CHUNK_SIZE = 8192;

	private static final Map<String, Card> cards = new ConcurrentHashMap<>();

	private static class Card {
		WormInitializationState state = WormInitializationState.WORM_INIT_UNINITIALIZED;
		final Set<String> clients = new HashSet<>();
		byte[] adminPin;
		KeyPair keyPair;
		long certificateExpiration;
		Long timeOffset;	// card time minus system time, null until the time is set
		long signatureCounter;
		long transactionNumber;
		final Map<Long, String> openTransactions = new LinkedHashMap<>();
		final List<WormEntry> entries = new ArrayList<>();
	}

	private final String mountPoint;
	private Card card;
	private boolean adminLoggedIn = false;

	public WormStore(String mountPoint) {
		File dir = new File(mountPoint);
		if (!dir.isDirectory())
			throw new WormException(WormError.WORM_ERROR_NO_STORE, "no directory at " + mountPoint);
		this.mountPoint = dir.getAbsolutePath();
		card = cards.computeIfAbsent(this.mountPoint, k -> new Card());
	}

	public static String signatureAlgorithm() {
		return "ecdsa-plain-SHA384";
	}

	public void tse_factoryReset() {
		card = new Card();
		cards.put(mountPoint, card);
	}

	public void tse_setup(byte[] credentialSeed, byte[] puk, byte[] adminPin, byte[] timeAdminPin, String clientId) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(new ECGenParameterSpec("secp384r1"));
			card.keyPair = generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		card.clients.add(clientId);
		card.adminPin = adminPin.clone();
		card.certificateExpiration = now() + CERTIFICATE_VALIDITY_SECONDS;
		card.state = WormInitializationState.WORM_INIT_INITIALIZED;
	}

	public void tse_runSelfTest(String clientId) {
		checkRegistered(clientId);
	}

	public void user_login(WormUserId user, byte[] pin) {
		if (card.adminPin == null || !Arrays.equals(card.adminPin, pin))
			throw new WormException(WormError.WORM_ERROR_AUTHENTICATION_FAILED, "wrong pin for " + user);
		adminLoggedIn = true;
	}

	public void tse_updateTime(long seconds) {
		if (!adminLoggedIn)
			throw new WormException(WormError.WORM_ERROR_NOT_LOGGED_IN, "time update needs the admin");
		card.timeOffset = seconds - now();
	}

	public WormTransactionResponse transaction_start(String clientId, byte[] processData, String processType) {
		checkReadyToSign(clientId);
		long number = ++card.transactionNumber;
		card.openTransactions.put(number, clientId);
		return writeEntry("StartTransaction", clientId, number, processData, processType);
	}

	public WormTransactionResponse transaction_finish(String clientId, long transactionNumber, byte[] processData,
			String processType) {
		checkReadyToSign(clientId);
		if (!clientId.equals(card.openTransactions.get(transactionNumber)))
			throw new WormException(WormError.WORM_ERROR_TRANSACTION_NOT_STARTED, "transaction " + transactionNumber);
		card.openTransactions.remove(transactionNumber);
		return writeEntry("FinishTransaction", clientId, transactionNumber, processData, processType);
	}

	public long[] transaction_listStartedTransactions(String clientId) {
		return card.openTransactions.entrySet().stream().filter(e -> e.getValue().equals(clientId))
				.mapToLong(Map.Entry::getKey).toArray();
	}

	public WormEntry lastEntry() {
		if (card.entries.isEmpty())
			throw new WormException(WormError.WORM_ERROR_NO_ENTRY, "the store holds no entry");
		return card.entries.get(card.entries.size() - 1);
	}

	public byte[] getLogMessageCertificate() {
		return publicKey();
	}

	public WormInformation info() {
		return new WormInformation("TSE stand-in at " + mountPoint, card.certificateExpiration, card.signatureCounter,
				card.timeOffset != null, card.state, publicKey());
	}

	/**
	 * Hands a tar with one file per entry, holding its log message, to the callback in chunks.
	 */
	public void export_tar(WormExportTarCallback callback) {
		ByteArrayOutputStream tar = new ByteArrayOutputStream();
		try (TarArchiveOutputStream out = new TarArchiveOutputStream(tar)) {
			for (int i = 0; i < card.entries.size(); i++) {
				byte[] logMessage = card.entries.get(i).logMessage();
				TarArchiveEntry entry = new TarArchiveEntry("entry_" + (i + 1) + ".log");
				entry.setSize(logMessage.length);
				out.putArchiveEntry(entry);
				out.write(logMessage);
				out.closeArchiveEntry();
			}
		} catch (IOException e) {
			throw new WormException(WormError.WORM_ERROR_EXPORT_FAILED, e.getMessage());
		}
		byte[] data = tar.toByteArray();
		for (int offset = 0; offset < data.length; offset += CHUNK_SIZE) {
			if (callback.onNewData(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + CHUNK_SIZE))) != 0)
				throw new WormException(WormError.WORM_ERROR_EXPORT_FAILED, "export stopped by the callback");
		}
	}

	public void tse_decommission() {
		checkInitialized();
		card.state = WormInitializationState.WORM_INIT_DECOMMISSIONED;
	}

	@Override
	public void close() {
		adminLoggedIn = false;
	}

	private void checkInitialized() {
		if (card.state != WormInitializationState.WORM_INIT_INITIALIZED)
			throw new WormException(WormError.WORM_ERROR_NOT_INITIALIZED, "state " + card.state);
	}

	private void checkRegistered(String clientId) {
		if (!card.clients.contains(clientId))
			throw new WormException(WormError.WORM_ERROR_CLIENT_NOT_REGISTERED, "client " + clientId);
	}

	private void checkReadyToSign(String clientId) {
		checkInitialized();
		checkRegistered(clientId);
		if (card.timeOffset == null)
			throw new WormException(WormError.WORM_ERROR_NO_VALID_TIME, "time not set");
	}

	/**
	 * Writes a log entry and signs its log message; every entry raises the signature counter.
	 */
	private WormTransactionResponse writeEntry(String operation, String clientId, long transactionNumber,
			byte[] processData, String processType) {
		long logTime = now() + card.timeOffset;
		long signatureCounter = ++card.signatureCounter;
		byte[] header = (operation + ";" + clientId + ";" + transactionNumber + ";" + signatureCounter + ";" + logTime
				+ ";" + processType + ";").getBytes(StandardCharsets.UTF_8);
		byte[] logMessage = Arrays.copyOf(header, header.length + processData.length);
		System.arraycopy(processData, 0, logMessage, header.length, processData.length);
		card.entries.add(new WormEntry(logMessage, processData.length));
		try {
			Signature signer = Signature.getInstance("SHA384withECDSAinP1363Format");
			signer.initSign(card.keyPair.getPrivate());
			signer.update(logMessage);
			byte[] serialNumber = MessageDigest.getInstance("SHA-256").digest(publicKey());
			return new WormTransactionResponse(logTime, signatureCounter, transactionNumber, signer.sign(), serialNumber);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private byte[] publicKey() {
		return card.keyPair == null ? new byte[0] : card.keyPair.getPublic().getEncoded();
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
