// Stand-in for the Honeywell scanner SDK (a device): the barcode reader. present() puts a barcode in front of
// the reader, pressTrigger() presses or releases the trigger of the last reader created, its events coming on
// the reader's own thread. holdForAnotherApp() has another application keep the scanner, so that a claim fails;
// claimed() tells whether the last reader created holds it.
package com.honeywell.aidc;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class BarcodeReader {
	public interface BarcodeListener {
		void onBarcodeEvent(BarcodeReadEvent event);
		void onFailureEvent(BarcodeFailureEvent event);
	}

	public interface TriggerListener {
		void onTriggerEvent(TriggerStateChangeEvent event);
	}

	static BarcodeReader reader;
	private static String presented;
	private static boolean heldByAnotherApp;
	private final ArrayList<BarcodeListener> barcodeListeners = new ArrayList<BarcodeListener>();
	private final ArrayList<TriggerListener> triggerListeners = new ArrayList<TriggerListener>();
	private boolean claimed;

	public static void present(String barcode) {
		presented = barcode;
	}

	public static void pressTrigger(final boolean state) {
		final RuntimeException[] failure = new RuntimeException[1];
		Thread events = new Thread(new Runnable() {
			public void run() {
				try {
					for (TriggerListener l : new ArrayList<TriggerListener>(reader.triggerListeners)) {
						l.onTriggerEvent(new TriggerStateChangeEvent(reader, state));
					}
				} catch (RuntimeException e) {
					failure[0] = e;
				}
			}
		}, "BarcodeReader events");
		events.start();
		try {
			events.join();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	public static void holdForAnotherApp(boolean held) {
		heldByAnotherApp = held;
	}

	public static boolean claimed() {
		return reader != null && reader.claimed;
	}

	public void claim() throws ScannerUnavailableException {
		if (heldByAnotherApp) {
			throw new ScannerUnavailableException("Scanner is in use by another application");
		}
		claimed = true;
	}

	public void release() {
		claimed = false;
	}

	/**
	 * Every name and value is ignored in this stub and UnsupportedPropertyException is never
	 * thrown, unlike the Honeywell reader, which applies the setting to the scanner.
	 */
	public void setProperty(String name, String value) throws UnsupportedPropertyException {
	}

	/**
	 * The map is ignored here, unlike the Honeywell reader, which applies each property to the
	 * scanner.
	 */
	public void setProperties(Map<String, Object> properties) {
	}

	public void addBarcodeListener(BarcodeListener listener) {
		barcodeListeners.add(listener);
	}

	public void removeBarcodeListener(BarcodeListener listener) {
		barcodeListeners.remove(listener);
	}

	public void addTriggerListener(TriggerListener listener) {
		triggerListeners.add(listener);
	}

	public void removeTriggerListener(TriggerListener listener) {
		triggerListeners.remove(listener);
	}

	public void aim(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
		checkClaimed();
	}

	public void light(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
		checkClaimed();
	}

	public void decode(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
		checkClaimed();
		if (!on) {
			return;
		}
		String data = presented;
		presented = null;
		// Events go out at once on the caller's thread, unlike the Honeywell reader, which sends
		// them later on a thread of its own.
		for (BarcodeListener l : new ArrayList<BarcodeListener>(barcodeListeners)) {
			if (data != null) {
				l.onBarcodeEvent(new BarcodeReadEvent(this, data, new Date().toString()));
			} else {
				l.onFailureEvent(new BarcodeFailureEvent(this));
			}
		}
	}

	private void checkClaimed() throws ScannerNotClaimedException {
		if (!claimed) {
			throw new ScannerNotClaimedException("Scanner is not claimed");
		}
	}
}
