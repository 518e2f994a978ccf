// Stand-in for the Honeywell scanner SDK (a device): a decode that found no barcode.
package com.honeywell.aidc;

import java.util.EventObject;

public class BarcodeFailureEvent extends EventObject {
	public BarcodeFailureEvent(Object source) {
		super(source);
	}

	@Override
	public String toString() {
		return "BarcodeFailureEvent: no barcode read";
	}
}
