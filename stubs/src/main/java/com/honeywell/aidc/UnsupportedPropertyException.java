// Stand-in for the Honeywell scanner SDK (a device): a scanner exception.
package com.honeywell.aidc;

public class UnsupportedPropertyException extends Exception {
	public UnsupportedPropertyException(String message) {
		super(message);
	}
}
