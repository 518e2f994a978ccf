// Stand-in for the Honeywell scanner SDK (a device): a scanner exception.
package com.honeywell.aidc;

public class ScannerUnavailableException extends Exception {
	public ScannerUnavailableException(String message) {
		super(message);
	}
}
