// Stand-in for the Honeywell scanner SDK (a device): the manager handing out the barcode reader.
package com.honeywell.aidc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class AidcManager {
	public interface CreatedCallback {
		void onCreated(AidcManager manager);
	}

	private static int connections;
	private final ArrayList<BarcodeReader> readers = new ArrayList<BarcodeReader>();
	private boolean closed;

	/** The managers created and not closed yet. */
	public static int connections() {
		return connections;
	}

	public static void create(Context context, final CreatedCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				connections++;
				callback.onCreated(new AidcManager());
			}
		});
	}

	public BarcodeReader createBarcodeReader() {
		BarcodeReader.reader = new BarcodeReader();
		readers.add(BarcodeReader.reader);
		return BarcodeReader.reader;
	}

	/** Closes the connection; its readers lose their claim. */
	public void close() {
		if (!closed) {
			closed = true;
			connections--;
			for (BarcodeReader r : readers) {
				r.release();
			}
		}
	}
}
