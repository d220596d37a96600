/*
 * Plain stand-in for the TSE card's API, a device SDK that no registry serves: only what this
 * project calls. The card is simulated in memory; see WormStore.
 */
package com.secureflashcard.wormapi;

public record WormInformation(String tseDescription, long certificateExpirationDate, long createdSignatures,
		boolean hasValidTime, WormInitializationState initializationState, byte[] tsePublicKey) implements AutoCloseable {
	@Override
	public void close() {
	}
}
