/*
 * Plain stand-in for the TSE card's API, a device SDK that no registry serves: only what this
 * project calls. The card is simulated in memory; see WormStore.
 */
package com.secureflashcard.wormapi;

public interface WormExportTarCallback {
	/**
	 * @return 0 when the chunk was taken; anything else stops the export
	 */
	int onNewData(byte[] data);
}
