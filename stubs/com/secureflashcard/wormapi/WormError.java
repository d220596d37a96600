/*
 * Plain stand-in for the TSE card's API, a device SDK that no registry serves: only what this
 * project calls. The card is simulated in memory; see WormStore.
 */
package com.secureflashcard.wormapi;

public enum WormError {
	WORM_ERROR_NO_STORE,
	WORM_ERROR_CLIENT_NOT_REGISTERED,
	WORM_ERROR_NOT_INITIALIZED,
	WORM_ERROR_AUTHENTICATION_FAILED,
	WORM_ERROR_NOT_LOGGED_IN,
	WORM_ERROR_NO_VALID_TIME,
	WORM_ERROR_TRANSACTION_NOT_STARTED,
	WORM_ERROR_NO_ENTRY,
	WORM_ERROR_EXPORT_FAILED
}
