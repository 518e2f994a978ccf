// Stand-in for the Honeywell scanner SDK (a device): the manager handing out the barcode reader.
package com.honeywell.aidc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AidcManager {
	public interface CreatedCallback {
		void onCreated(AidcManager manager);
	}

	public static void create(Context context, final CreatedCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCreated(new AidcManager());
			}
		});
	}

	public BarcodeReader createBarcodeReader() {
		BarcodeReader.reader = new BarcodeReader();
		return BarcodeReader.reader;
	}
}
