// Stand-in for the Honeywell scanner SDK (a device): the barcode reader. present() puts a barcode in front of
// the reader, pressTrigger() presses or releases the trigger of the last reader created.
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
	private final ArrayList<BarcodeListener> barcodeListeners = new ArrayList<BarcodeListener>();
	private final ArrayList<TriggerListener> triggerListeners = new ArrayList<TriggerListener>();
	private boolean claimed;

	public static void present(String barcode) {
		presented = barcode;
	}

	public static void pressTrigger(boolean state) {
		for (TriggerListener l : new ArrayList<TriggerListener>(reader.triggerListeners)) {
			l.onTriggerEvent(new TriggerStateChangeEvent(reader, state));
		}
	}

	public void claim() throws ScannerUnavailableException {
		claimed = true;
	}

	public void setProperty(String name, String value) throws UnsupportedPropertyException {
	}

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
