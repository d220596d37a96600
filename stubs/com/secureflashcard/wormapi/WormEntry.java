/*
 * Plain stand-in for the TSE card's API, a device SDK that no registry serves: only what this
 * project calls. The card is simulated in memory; see WormStore.
 */
package com.secureflashcard.wormapi;

public record WormEntry(byte[] logMessage, int processDataLength) {
	public int logMessageLength() {
		return logMessage.length;
	}

	public byte[] readLogMessage() {
		return logMessage.clone();
	}
}
