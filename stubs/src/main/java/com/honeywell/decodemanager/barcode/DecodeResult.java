// Stand-in for the Honeywell scanner SDK (a device): the result of a decode.
package com.honeywell.decodemanager.barcode;

public class DecodeResult {
	public String barcodeData;
}
