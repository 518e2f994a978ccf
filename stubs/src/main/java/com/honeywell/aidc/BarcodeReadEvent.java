// Stand-in for the Honeywell scanner SDK (a device): a barcode read.
package com.honeywell.aidc;

import java.util.EventObject;

public class BarcodeReadEvent extends EventObject {
	private final String data;
	private final String timestamp;

	public BarcodeReadEvent(Object source, String data, String timestamp) {
		super(source);
		this.data = data;
		this.timestamp = timestamp;
	}

	public String getBarcodeData() {
		return data;
	}

	/**
	 * Fixed in this stub whatever the data; the Honeywell event reports the symbology actually
	 * read.
	 */
	public String getCodeId() {
		return "j";
	}

	public String getAimId() {
		return "]C0";
	}

	public String getTimestamp() {
		return timestamp;
	}
}
