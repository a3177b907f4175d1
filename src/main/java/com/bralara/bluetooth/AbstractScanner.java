/*
 * Base for the BLE scanners: it holds a non-null callbacks target, and its start() only stops any
 * running scan and reports failure.
 */
package com.bralara.bluetooth;

abstract class AbstractScanner {

	// Receives the scan results found by the implementation.
	protected final ScanCallbacks callbacks;


	public AbstractScanner(ScanCallbacks callbacks) {
		super();

		if (callbacks == null) {
			throw new IllegalArgumentException("callbacks must not be null");
		}

		this.callbacks = callbacks;
	}

	public abstract void stop();

	public boolean start() {
		stop();

		return false;
	}
}
