/*
 * Plain stand-in for the TSE card's API, a device SDK that no registry serves: only what this
 * project calls. The card is simulated in memory; see WormStore.
 */
package com.secureflashcard.wormapi;

public class WormException extends RuntimeException {
	private final WormError error;

	public WormException(WormError error, String message) {
		super(error + ": " + message);
		this.error = error;
	}

	public WormError error() {
		return error;
	}
}
