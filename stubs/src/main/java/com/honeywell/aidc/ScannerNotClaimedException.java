// Stand-in for the Honeywell scanner SDK (a device): a scanner exception.
package com.honeywell.aidc;

public class ScannerNotClaimedException extends Exception {
	public ScannerNotClaimedException(String message) {
		super(message);
	}
}
