/*
 * Plain stand-in for the TSE card's API, a device SDK that no registry serves: only what this
 * project calls. The card is simulated in memory; see WormStore.
 */
package com.secureflashcard.wormapi;

public record WormTransactionResponse(long logTime, long signatureCounter, long transactionNumber, byte[] signature,
		byte[] serialNumber) {
}
