// Stand-in for the Honeywell scanner SDK (a device): the decoder of older devices. present() puts a barcode in
// front of the scanner; doDecode() sends the handler 4096 with the result, or 4097 when none is there.
package com.honeywell.decodemanager;

import java.io.IOException;

import android.content.Context;
import android.os.Handler;

import com.honeywell.decodemanager.barcode.DecodeResult;

public class DecodeManager {
	private static String presented;
	private final Handler handler;

	public DecodeManager(Context context, Handler handler) {
		this.handler = handler;
	}

	public static void present(String barcode) {
		presented = barcode;
	}

	/**
	 * The timeout is ignored and the result is sent at once, unlike the Honeywell decoder, which
	 * waits for a scan.
	 */
	public void doDecode(int timeout) {
		if (presented == null) {
			handler.obtainMessage(4097).sendToTarget();
			return;
		}
		DecodeResult result = new DecodeResult();
		result.barcodeData = presented;
		presented = null;
		handler.obtainMessage(4096, result).sendToTarget();
	}

	/**
	 * Does nothing here, unlike the Honeywell decoder, which stops a running decode.
	 */
	public void cancelDecode() {
	}

	public void release() throws IOException {
	}
}
