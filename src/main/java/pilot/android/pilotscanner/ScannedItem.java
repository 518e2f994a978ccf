/*
 * Holds one scanned barcode label and resolves it to shipment pro numbers. The label is matched
 * against customer rules that loadXml reads once from an XML resource into the shared masterList;
 * each matching customer's rewritten label goes to GopWsHelper, and the answers decide the item's
 * Validity. Items round-trip through a nine-string array: setLabel(Cursor) reads it and
 * getSaveValues writes it, with potentials and basicDetails flattened into delimited text. loadXml
 * must run before any setLabel or lookup, because customer matching iterates masterList. When
 * several pros remain, setDetails starts GetDetailsTask, whose results become BasicDetails rows
 * and refresh the adapter given to setParents.
 */
package pilot.android.pilotscanner;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class ScannedItem {
	/**
	 * Shared by every item and filled once by loadXml; findCustomer and findCustomers iterate it,
	 * so they fail until loadXml has run. Iteration follows HashSet order, not the order of the
	 * XML file.
	 */
	private static Set<Customer> masterList = null;
	/**
	 * Candidate pro/customer pairs, filled by checkForProNumber or parsed from stored text, and
	 * replaced by the grouped result list when several candidates remain.
	 */
	protected ArrayList<Entry> potentials = new ArrayList<Entry>();
	/**
	 * One entry per candidate's shipment detail; setDetails and GetDetailsTask rebuild it so that
	 * its positions line up with potentials.
	 */
	protected ArrayList<BasicDetails> basicDetails = new ArrayList<BasicDetails>();

	protected String label;
	protected String user;
	protected String date;
	protected String printer;
	protected String proNumber;
	protected Customer customer;
	/**
	 * A new scan starts as TBD. PENDING and MULTIPLE_TBD are in-progress states that getSaveValues
	 * turns back into TBD before saving.
	 */
	protected Validity validity;
	/**
	 * Customers whose rules accept label, built lazily by findCustomers.
	 */
	protected List<Customer> customers;

	/**
	 * Refreshed by GetDetailsTask when details arrive; set through setParents.
	 */
	ArrayAdapter<ScannedItem> adapter;
	protected Activity activity;
	protected View rowView;

	/**
	 * Restores an item from a database row whose columns hold the same nine values that
	 * getSaveValues produces. The returned array echoes the stored strings unchanged, except that
	 * validity passes through getValidity, so unknown text comes back as "TBD".
	 */
	protected String[] setLabel(Cursor c) {
		label = c.getString(c.getColumnIndex("label"));
		user = c.getString(c.getColumnIndex("user"));
		date = c.getString(c.getColumnIndex("date"));
		validity = Validity.getValidity(c.getString(c.getColumnIndex("validity")));
		proNumber = c.getString(c.getColumnIndex("pro"));
		String cust = c.getString(c.getColumnIndex("customer"));
		String pots = c.getString(c.getColumnIndex("potentials"));
		String bas = c.getString(c.getColumnIndex("basic_details"));
		printer = c.getString(c.getColumnIndex("printer"));

		// An empty customer column leaves customer null instead of searching for a blank name.
		if (!cust.equals("")) {
			customer = findCustomer(cust);
		}

		// potentials are stored as "pro,customer;" pairs
		String storedPotentials = pots;
		// Each pass consumes one "pro,customer;" pair. Text after the last ';' is ignored, and an
		// empty string adds nothing. storedPotentials keeps the untouched input for the returned array.
		while (pots.contains(";")) {
			String num = pots.substring(0, pots.indexOf(','));
			pots = pots.substring(pots.indexOf(',') + 1);
			String name = pots.substring(0, pots.indexOf(';'));
			pots = pots.substring(pots.indexOf(';') + 1);
			// A name with no match in masterList yields an entry whose customer is null.
			potentials.add(new Entry(num, findCustomer(name)));
		}

		// basic details are stored as "date|shipper|consignee;" triples
		String storedBasicDetails = bas;
		// Example: "d1|s1|c1;d2|s2|c2;" yields two BasicDetails, the second with shipdate "d2",
		// shipper "s2" and consignee "c2"; an empty string adds none.
		while (bas.contains(";")) {
			String shipdate = bas.substring(0, bas.indexOf('|'));
			bas = bas.substring(bas.indexOf('|') + 1);
			String shipper = bas.substring(0, bas.indexOf('|'));
			bas = bas.substring(bas.indexOf('|') + 1);
			String consignee = bas.substring(0, bas.indexOf(';'));
			bas = bas.substring(bas.indexOf(';') + 1);
			basicDetails.add(new BasicDetails(shipdate, shipper, consignee));
		}

		// Same order as getSaveValues: label, user, date, validity, pro, customer, potentials,
		// printer, basic details.
		return new String[]{label, user, date, validity.name(), proNumber
				, cust, storedPotentials, printer, storedBasicDetails};
	}

	/**
	 * Starts a fresh scan: validity becomes TBD, the accepting customers are computed from label,
	 * and the save array for a first insert is returned. pro, customer and the lists keep whatever
	 * values they already hold.
	 */
	protected String[] setLabel(String label, String user, String date, String printer) {
		this.label = label;
		this.user = user;
		this.date = date;
		validity = Validity.TBD;
		this.printer = printer;
		findCustomers();
		return getSaveValues();
	}

	/**
	 * Uses the printer value "NONE" when no printer is given.
	 */
	protected String[] setLabel(String label, String user, String date) {
		setLabel(label, user, date, "NONE");
		return getSaveValues();
	}

	/**
	 * Linear search by exact name; the first match wins, and null is returned when there is none.
	 */
	protected Customer findCustomer(String name) {
		for (Customer customer : masterList) {
			if (customer.name.equals(name)) {
				return customer;
			}
		}
		return null;
	}

	/**
	 * Adds each master customer whose rules accept the current label. An existing list is appended
	 * to, not cleared.
	 */
	protected void findCustomers() {
		if (customers == null) {
			customers = new ArrayList<Customer>();
		}
		for (Customer customer : masterList) {
			if (customer.isValid(label)) {
				customers.add(customer);
			}
		}
	}

	/**
	 * One candidate result: a pro number and the customer whose lookup produced it.
	 */
	public static class Entry {
		String proNumber;
		Customer customer;

		Entry(String pro, Customer cust) {
			proNumber = pro;
			customer = cust;
		}
	}

	/**
	 * Builds the nine strings in the order setLabel(Cursor) reads them back. A null pro or
	 * customer becomes an empty string. Example: potentials (111111111, X) and (222222222, Y) give
	 * "111111111,X;222222222,Y;".
	 */
	protected String[] getSaveValues() {
		String pro = "";
		String cust = "";
		String pots = "";
		if (proNumber != null) {
			pro = proNumber;
		}
		if (customer != null) {
			cust = customer.name;
		}
		if (potentials.size() > 0) {
			for (Entry entry : potentials) {
				pots += entry.proNumber + "," + entry.customer.name + ";";
			}
		}

		// In-progress states are never stored. The field itself is reset too, so calling this
		// during a lookup changes the live item's validity.
		if (validity == Validity.PENDING || validity == Validity.MULTIPLE_TBD) {
			Log.i("PilotScanner", "ScannedList: converting validity from PENDING to TBD");
			validity = Validity.TBD;
		}

		String bas = "";
		if (basicDetails.size() > 0) {
			for (BasicDetails details : basicDetails) {
				bas += details.shipdate + "|" + details.shipper + "|" + details.consignee + ";";
			}
		}

		return new String[] {label, user, date, validity.name(), pro, cust, pots, printer, bas};
	}

	/**
	 * Gives text such as "Date:<date>|Printer:<printer>".
	 */
	protected String getLogStringShort() {
		String result = "";
		result += "Date:" + date + "|";
		result += "Printer:" + printer;
		return result;
	}

	/**
	 * Blocks on web calls and reads task only through isCancelled(), once, after every customer
	 * has been tried. Outcome: no accepting customer or an apostrophe gives INVALID_BARCODE, no
	 * candidates give INVALID_PRO, one candidate gives VALID, and several give MULTIPLE_TBD unless
	 * the reductions below leave exactly one.
	 */
	public void checkForProNumber(AsyncTask task) {
		try {
			if (customers == null) {
				findCustomers();
			}
			// A label that no customer accepts is rejected without any web call.
			if (customers.size() == 0) {
				validity = Validity.INVALID_BARCODE;
			} else if (label.contains("'")) {
				validity = Validity.INVALID_BARCODE;
			} else {
				Log.i("PilotScanner", "checkForProNumber: trying: " + label + ", customers size = " + customers.size());

				// Marks the lookup as in progress; getSaveValues stores this as TBD.
				validity = Validity.PENDING;

				// Each accepted customer's name picks which web call is made. Every candidate from
				// every customer is appended to potentials, which this method does not clear
				// first.
				for (Customer c : customers) {

					Log.i("PilotScanner", "checkForProNumber: checking: " + c.name);
					if (c.name.equals("Pilot Label")) {
						Log.i("PilotScanner", "checkForProNumber: checking from pilot label");
						// Drops the first eight characters of the label before the customer's
						// replacements run; this helper returns one pro or null.
						String proNumber = GopWsHelper.getProFromLabel(c.getLabel(label.substring(8)));
						// A null result and the all-zero nine-digit pro both count as no match.
						if (proNumber != null && !proNumber.equals("000000000")) {
							potentials.add(new Entry(proNumber, c));
							Log.i("PilotScanner", "checkForProNumber: potentials adding: " + proNumber);
						}
					} else if (c.name.equals("Amazon")) {
						// This customer's label is converted by a Settings helper before its
						// replacements run.
						String amazonLabel = Settings.toAmazonLabel(label);
						Log.i("PilotScanner", "checkForProNumber: checking from amazon: " + amazonLabel);
						String proNumber = GopWsHelper.getProFromLabel(c.getLabel(amazonLabel));
						if (proNumber != null && !proNumber.equals("000000000")) {
							potentials.add(new Entry(proNumber, c));
							Log.i("PilotScanner", "checkForProNumber: potentials adding: " + proNumber);
						}

					} else if (c.name.equals("Pilot Pro") || c.name.equals("Dell") || c.name.equals("Lowes")) {
						Log.i("PilotScanner", "checkForProNumber: checking from pilot pro");
						// For these names the rewritten label is looked up as a pro. Several pros
						// may come back, and each one that is not all zeros is kept.
						String[] proNumbers = GopWsHelper.getProFromPro(c.getLabel(label));
						if (proNumbers != null) {
							for (int i = 0; i < proNumbers.length; i++) {
								if (!proNumbers[i].equals("000000000")) {
									potentials.add(new Entry(proNumbers[i], c));
									Log.i("PilotScanner", "checkForProNumber: potentials adding: " + proNumbers[i]);
								}
							}
						}
					} else {
						// Any other customer's rewritten label is looked up as a reference, which
						// may also yield several pros.
						String[] proNumbers = GopWsHelper.getProFromRef(c.getLabel(label));
						if (proNumbers != null) {
							for (int i = 0; i < proNumbers.length; i++) {
								if (!proNumbers[i].equals("000000000")) {
									potentials.add(new Entry(proNumbers[i], c));
									Log.i("PilotScanner", "checkForProNumber: potentials adding: " + proNumbers[i]);
								}
							}
						}
					}
				}
				// Cancellation is checked only after every web call has finished. A cancelled
				// lookup sets validity to TBD but keeps any potentials it gathered.
				if (task.isCancelled()) {
					validity = Validity.TBD;
					Log.i("PilotScanner", "checkForProNumber: canceled");
				} else {
					Log.i("PilotScanner", "checkForProNumber: done, count = " + potentials.size());

					if (potentials.size() == 0) {
						validity = Validity.INVALID_PRO;
					} else if (potentials.size() == 1) {
						// A single candidate decides the item, and its customer and pro are
						// adopted.
						customer = potentials.get(0).customer;
						proNumber = potentials.get(0).proNumber;
						validity = Validity.VALID;
					} else {

						// MULTIPLE_TBD stays unless one of the reductions below leaves a single
						// candidate.
						validity = Validity.MULTIPLE_TBD;

						// When exactly two entries share one pro and came from the two customers
						// named here, in either order, the entry from the customer whose label was
						// converted is kept. The other entry is removed, and the item becomes
						// VALID.
						if (potentials.size() == 2
								&& potentials.get(0).proNumber.equals(potentials.get(1).proNumber)) {
							Log.i("PilotScanner", "checkForProNumber: size = 2");
							if (potentials.get(0).customer.name.equals("Amazon")
									&& potentials.get(1).customer.name.equals("Pilot Pro")) {
								potentials.remove(1);
								customer = potentials.get(0).customer;
								proNumber = potentials.get(0).proNumber;
								validity = Validity.VALID;
							} else if (potentials.get(1).customer.name.equals("Amazon")
									&& potentials.get(0).customer.name.equals("Pilot Pro")) {
								potentials.remove(0);
								customer = potentials.get(0).customer;
								proNumber = potentials.get(0).proNumber;
								validity = Validity.VALID;
							}
						}

						// Several candidates still remain, so they are grouped by pro and each
						// group is reduced. Example: (111,A), (111,B) and (222,C), none from a
						// preferred name, give two results: the first 111 entry, renamed
						// "Ambiguous", and (222,C).
						if (potentials.size() > 1) {
							HashMap<Integer, List<Entry>> dup = new HashMap<Integer, List<Entry>>();
							ArrayList<Entry> results = new ArrayList<Entry>();

							// group the potentials by pro number
							for (Entry entry : potentials) {
								// The grouping key is the pro parsed as an int, so "012345678" and
								// "12345678" fall in one group. A non-numeric pro throws and ends
								// up in the catch below.
								if (!dup.containsKey(Integer.parseInt(entry.proNumber))) {
									dup.put(Integer.parseInt(entry.proNumber), new ArrayList<Entry>());
								}
								dup.get(Integer.parseInt(entry.proNumber)).add(entry);
							}
							// HashMap iteration puts the results in no fixed pro order.
							for (Map.Entry<Integer, List<Entry>> ent : dup.entrySet()) {
								boolean found = false;
								// In a group of two or more, every entry from the two preferred
								// names is kept, so one group can still add several results.
								if (ent.getValue().size() > 1) {
									for (Entry entry : ent.getValue()) {
										if (entry.customer.name.equals("Pilot Pro")
												|| entry.customer.name.equals("Pilot Label")) {
											results.add(entry);
											found = true;
										}
									}
								}
								// A group without a preferred entry, including any single-entry
								// group, adds its first entry. In a multi-entry group, that
								// entry's customer name becomes "Ambiguous".
								if (!found) {
									Entry e = ent.getValue().get(0);
									if (ent.getValue().size() > 1) {
										e.customer.name = "Ambiguous";
									}
									results.add(e);
								}
							}
							potentials = results;

							// If grouping left one entry, the item is resolved just as with a
							// single candidate.
							if (potentials.size() == 1) {
								customer = potentials.get(0).customer;
								proNumber = potentials.get(0).proNumber;
								validity = Validity.VALID;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a web or parse error, resets validity to TBD. Items that are
			// not lookup items then block this thread for 30 seconds before returning.
			e.printStackTrace();
			validity = Validity.TBD;
			Log.i("PilotScanner", "checkForProNumber: crashed");
			if (!(this instanceof LookupActivity.LookupScannedItem)) {
				SystemClock.sleep(30000);
			}
			Log.i("PilotScanner", "checkForProNumber: crashed done");
		}
	}

	/**
	 * The adapter is the one GetDetailsTask refreshes once every candidate has a detail row.
	 */
	public void setParents(Activity act, ArrayAdapter<ScannedItem> arr) {
		adapter = arr;
		activity = act;
	}

	/**
	 * Clears basicDetails and fetches details for each candidate pro in potentials order. The task
	 * appends one BasicDetails per pro, so positions keep matching potentials.
	 */
	protected void setDetails() {
		Log.i("PilotScanner", "ScannedItem: setDetails:");
		basicDetails = new ArrayList<BasicDetails>();
		String[] pros = new String[potentials.size()];
		for (int i=0; i<pros.length; i++) {
			pros[i] = potentials.get(i).proNumber;
		}
		new GetDetailsTask().execute(pros);
	}

	public void setView(View vw) {
		rowView = vw;
	}

	public View getView() {
		return rowView;
	}

	/**
	 * Returns a new list holding the same Entry objects, so callers can reorder it without
	 * touching potentials.
	 */
	public ArrayList<Entry> getProNumbers() {
		ArrayList<Entry> numbers = new ArrayList<Entry>();
		numbers.addAll(potentials);
		return numbers;
	}

	public void setProNumber(String text) {
		// The first nine characters of text are taken as the chosen pro, so shorter text throws.
		// If the chosen pro equals the current one, nothing changes.
		String pro = text.substring(0, 9);
		if (proNumber == null || !proNumber.equals(pro)) {
			proNumber = pro;
			// The customer comes from the last potential carrying that pro. If no potential has
			// it, the previous customer stays.
			for (Entry entry : potentials) {
				if (entry.proNumber.equals(pro)) {
					customer = entry.customer;
				}
			}
			validity = Validity.MULTIPLE_VALID;
			// A printer value ending in ":Done" is cut down to its first six characters.
			if (printer.endsWith(":Done")) {
				printer = printer.substring(0, 6);
			}
		}
	}

	/**
	 * Status of an item, stored and restored by its constant name.
	 */
	public enum Validity {
		TBD
		, PENDING
		, INVALID_BARCODE
		, INVALID_PRO
		, INVALID_SCAN
		, INVALID_COUNT
		, INVALID_LABEL
		, VALID
		, MULTIPLE
		, MULTIPLE_VALID
		, MULTIPLE_INVALID
		, MULTIPLE_TBD
		, MISSING_PHOTO
		;

		/**
		 * Maps a stored name back to its constant, like valueOf, but returns TBD for unknown text
		 * instead of throwing.
		 */
		static public Validity getValidity(String val) {
			if (val.equals(TBD.name())) {
				return TBD;
			} else if (val.equals(PENDING.name())) {
				return PENDING;
			} else if (val.equals(INVALID_BARCODE.name())) {
				return INVALID_BARCODE;
			} else if (val.equals(INVALID_PRO.name())) {
				return INVALID_PRO;
			} else if (val.equals(INVALID_SCAN.name())) {
				return INVALID_SCAN;
			} else if (val.equals(INVALID_COUNT.name())) {
				return INVALID_COUNT;
			} else if (val.equals(INVALID_LABEL.name())) {
				return INVALID_LABEL;
			} else if (val.equals(VALID.name())) {
				return VALID;
			} else if (val.equals(MULTIPLE_TBD.name())) {
				return MULTIPLE_TBD;
			} else if (val.equals(MULTIPLE.name())) {
				return MULTIPLE;
			} else if (val.equals(MULTIPLE_VALID.name())) {
				return MULTIPLE_VALID;
			} else if (val.equals(MULTIPLE_INVALID.name())) {
				return MULTIPLE_INVALID;
			} else if (val.equals(MISSING_PHOTO.name())) {
				return MISSING_PHOTO;
			}
			return TBD;
		}
	}

	/**
	 * Loads the customer rules once per process; later calls do nothing while masterList is
	 * non-null. A read failure is printed and keeps any customers added before it, possibly none.
	 */
	public static void loadXml(Activity act) {
		if (masterList == null) {
			masterList = new HashSet<ScannedItem.Customer>();

			try {
				XmlPullParser parser = act.getResources().getXml(R.xml.scannalbes);
				readXml(parser);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.i("PilotScanner", "parser: done");
		}
	}

	/**
	 * The two next() calls move from the document start to the root element, which must be
	 * "scannable". Each "customer" child becomes a Customer, other children are skipped, and the
	 * loop ends at the root's end tag.
	 */
	private static void readXml(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.next();
		parser.next();
		parser.require(XmlPullParser.START_TAG, null, "scannable");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("customer")) {
				masterList.add(new Customer(parser));
			} else {
				Settings.skip(parser);
			}
		}
	}

	/**
	 * Recognition rules for one customer's labels, plus the replacements that turn a scan into
	 * lookup text. Each list stays null when its tag is absent, and isValid treats null as no
	 * constraint.
	 */
	public static class Customer {
		String name;
		String symbology;
		Integer minLength;
		Integer length;
		Integer maxLength;
		boolean checkDigit;
		List<LeadTrailChars> leadingChars;
		List<StringMask> startsWiths;
		List<StringMask> shapes;
		List<StringMask> endsWiths;
		List<LeadTrailChars> trailingChars;
		List<Replace> replacements;

		/**
		 * Reads the attributes of the current customer start tag, then its children up to the
		 * matching end tag. A non-numeric length attribute throws NumberFormatException, which
		 * ends the whole read in loadXml.
		 */
		public Customer(XmlPullParser parser) throws XmlPullParserException, IOException {
			name = parser.getAttributeValue(null, "name");
			symbology = parser.getAttributeValue(null, "symbology");

			String min, max, len, check;
			min = parser.getAttributeValue(null, "min_length");
			if (min != null) {
				minLength = Integer.parseInt(min);
			}
			len  = parser.getAttributeValue(null, "length");
			if (len != null) {
				length = Integer.parseInt(len);
			}
			max = parser.getAttributeValue(null, "max_length");
			if (max != null) {
				maxLength = Integer.parseInt(max);
			}
			check = parser.getAttributeValue(null, "check_digit");
			if (check != null) {
				checkDigit = Boolean.parseBoolean(check);
			} else {
				checkDigit = false;
			}

			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String tag = parser.getName();
				if ("leadingChar".equals(tag)) {
					if (leadingChars == null) {
						leadingChars = new ArrayList<LeadTrailChars>();
					}
					leadingChars.add(new LeadingChars(parser));
				} else if ("startsWith".equals(tag)) {
					if (startsWiths == null) {
						startsWiths = new ArrayList<StringMask>();
					}
					startsWiths.add(new StringMask(parser));
				} else if ("shape".equals(tag)) {
					if (shapes == null) {
						shapes = new ArrayList<StringMask>();
					}
					shapes.add(new StringMask(parser));
				} else if ("endsWith".equals(tag)) {
					if (endsWiths == null) {
						endsWiths = new ArrayList<StringMask>();
					}
					endsWiths.add(new StringMask(parser));
				} else if ("trailingChar".equals(tag)) {
					if (trailingChars == null) {
						trailingChars = new ArrayList<LeadTrailChars>();
					}
					trailingChars.add(new TrailingChars(parser));
				} else if ("replace".equals(tag)) {
					if (replacements == null) {
						replacements = new ArrayList<Replace>();
					}
					replacements.add(new Replace(parser));
				} else {
					Settings.skip(parser);
				}
			}
		}

		/**
		 * Every check that is present must pass, and within one list any single entry is enough.
		 * Example: with min_length 10 and startsWith masks "12" and "34", "3400000000" passes
		 * through the second mask, while "340000000" already fails the length check.
		 */
		public boolean isValid(String str) {
			if (checkDigit) {
				// With a check digit, the last character is dropped before every check, so lengths
				// are counted without it.
				str = str.substring(0, str.length() - 1);
			}

			// A limit of zero is treated the same as an absent one.
			if (minLength != null && minLength != 0
					&& str.length() < minLength) {
				return false;
			}
			if (length != null && length != 0
					&& str.length() != length) {
				return false;
			}
			if (maxLength != null && maxLength != 0
					&& str.length() > maxLength) {
				return false;
			}

			if (leadingChars != null) {
				boolean valid = false;
				for (LeadTrailChars leadingChar : leadingChars) {
					if (leadingChar.isValid(str)) {
						valid = true;
					}
				}
				if (!valid) {
					return false;
				}
			}

			if (startsWiths != null) {
				boolean valid = false;
				for (StringMask prefix : startsWiths) {
					if (prefix.isPrefixOf(str)) {
						valid = true;
					}
				}
				if (!valid) {
					return false;
				}
			}

			if (shapes != null) {
				boolean valid = false;
				for (StringMask shape : shapes) {
					if (shape.isShapeOf(str)) {
						valid = true;
					}
				}
				if (!valid) {
					return false;
				}
			}

			if (endsWiths != null) {
				boolean valid = false;
				for (StringMask postfix : endsWiths) {
					if (postfix.isPostfixOf(str)) {
						valid = true;
					}
				}
				if (!valid) {
					return false;
				}
			}

			if (trailingChars != null) {
				boolean valid = false;
				for (LeadTrailChars trailingChar : trailingChars) {
					if (trailingChar.isValid(str)) {
						valid = true;
					}
				}
				if (!valid) {
					return false;
				}
			}

			return true;
		}

		/**
		 * Replacements run in file order, each on the previous one's output; with none, the label
		 * is returned unchanged.
		 */
		public String getLabel(String label) {
			if (replacements != null) {
				for (Replace replacement : replacements) {
					label = replacement.makeChanges(label);
				}
			}
			return label;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * A run-length rule for one character pattern at the start of a label (LeadingChars) or at its
	 * end (TrailingChars).
	 */
	protected static abstract class LeadTrailChars {
		Integer minLength;
		Integer length;
		Integer maxLength;
		Character c;

		public abstract boolean isValid(String str);

		/**
		 * Counts matching characters from the start of str, stopping at max, at the end of str or
		 * at the first character that does not match. It then requires that count to be at least
		 * min and below max.
		 */
		public boolean isValid(String str, int min, int max, int step) {
			// Example: c is '#' with length 2, so min 2 and max 3. For "12A" the count stops at 2
			// and passes. For "123" it reaches 3 and fails, so exactly two leading digits are
			// required.
			int len = 0;
			while (len < max && len < str.length() && isValid(str.charAt(len))) {
				len += step ;
			}
			return (len >= min && len < max);
		}

		// '#' matches a digit, '@' a letter, '%' anything, other characters themselves
		public boolean isValid(char s) {
			switch (c) {
				case '#':
					if (s >= '0' && s <= '9') {
						return true;
					}
					break;
				case '@':
					if ((s >= 'a' && s <= 'z') || (s >= 'A' && s <= 'Z')) {
						return true;
					}
					break;
				case '%':
					return true;
				default:
					if (c == s) {
						return true;
					}
			}
			return false;
		}

		/**
		 * Any of the four fields stays null when its attribute is absent. Child elements are
		 * skipped so the parser finishes on this tag's end tag.
		 */
		public LeadTrailChars(XmlPullParser parser) throws XmlPullParserException, IOException {
			String min, max, len, ch;
			min = parser.getAttributeValue(null, "min_length");
			if (min != null) {
				minLength = Integer.parseInt(min);
			}
			len  = parser.getAttributeValue(null, "length");
			if (len != null) {
				length = Integer.parseInt(len);
			}
			max = parser.getAttributeValue(null, "max_length");
			if (max != null) {
				maxLength = Integer.parseInt(max);
			}
			ch = parser.getAttributeValue(null, "char");
			if (ch != null) {
				c = ch.charAt(0);
			}

			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				Settings.skip(parser);
			}
		}
	}

	/**
	 * Reverses the string so that the forward counter in the base class counts from the end.
	 * Example: "AB12" becomes "21BA", so '#' with length 2 matches two trailing digits.
	 */
	protected static class TrailingChars extends LeadTrailChars {
		@Override
		public boolean isValid(String str) {
			int min = 0;
			int max;
			char[] result = new char[str.length()];

			for (int i = 0; i < str.length(); i++) {
				result[i] = str.charAt(str.length() - i - 1);
			}
			String newStr = new String(result);

			if (length != null) {
				// exactly length characters: at least length and below length + 1
				return isValid(newStr, length, length + 1, 1);
			} else {
				// Without length, min defaults to 0 and max to the string length. A string made
				// only of matching characters then reaches max and is rejected.
				if (minLength != null) {
					min = minLength;
				}
				if (maxLength != null) {
					max = maxLength;
				} else {
					max = newStr.length();
				}
				return isValid(newStr, min, max, 1);
			}
		}

		public TrailingChars(XmlPullParser parser) throws XmlPullParserException, IOException {
			super(parser);
		}
	}

	protected static class LeadingChars extends LeadTrailChars {
		@Override
		public boolean isValid(String str) {
			int min = 0;
			int max;

			// Same bounds as TrailingChars, but counted on the string as given.
			if (length != null) {
				// exactly length characters: at least length and below length + 1
				return isValid(str, length, length + 1, 1);
			} else {
				if (minLength != null) {
					min = minLength;
				}
				if (maxLength != null) {
					max = maxLength;
				} else {
					max = str.length();
				}
				return isValid(str, min, max, 1);
			}
		}

		public LeadingChars(XmlPullParser parser) throws XmlPullParserException, IOException {
			super(parser);
		}
	}

	/**
	 * A fixed-width pattern: '#' matches a digit, '@' a letter and '%' any character, '/' escapes
	 * the next character, and anything else matches itself.
	 */
	protected static class StringMask {

		private final String mask;
		private int len;

		public StringMask(XmlPullParser parser) throws IOException, XmlPullParserException {
			mask = Settings.readString(parser);
			// len is the number of characters matched, which is less than the mask's own length
			// when escapes are present.
			len = length();
		}

		public boolean isPrefixOf(String str) {
			// Only the first len characters are compared; shorter strings fail.
			if (str.length() < len) {
				return false;
			}
			return compare(str.substring(0, len));
		}

		public boolean isPostfixOf(String str) {
			// Only the last len characters are compared; shorter strings fail.
			if (str.length() < len) {
				return false;
			}
			return compare(str.substring(str.length() - len, str.length()));
		}

		public boolean isShapeOf(String str) {
			// The whole string must be exactly len characters.
			if (str.length() != len) {
				return false;
			}
			return compare(str);
		}

		// number of characters the mask matches; '/' escapes the next mask character
		private int length() {
			// Example: "AB/#1" has length 4 and matches "AB#1".
			int len = 0;
			for (int i = 0; i < mask.length(); i++) {
				if (mask.charAt(i) == '/') {
					i++;
				}
				len++;
			}
			return len;
		}

		/**
		 * i walks str and j walks mask. After a '/', j takes one extra step, and the escaped
		 * character is compared literally. Callers pass exactly len characters, so j stays inside
		 * mask.
		 */
		private boolean compare(String str) {
			int i, j;
			char c, s;
			for (i=0, j=0; i<str.length(); i++, j++) {
				c = str.charAt(i);
				s = mask.charAt(j);
				switch (s) {
					case '#':
						if (c >= '0' && c <= '9') {
							break;
						}
						return false;
					case '@':
						if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
							break;
						}
						return false;
					case '%':
						break;
					case '/':
						// Falls through to the literal comparison, so "/#" matches only '#'.
						s = mask.charAt(++j);
					default:
						if (s == c) {
							break;
						}
						return false;
				}
			}
			return true;
		}
	}

	/**
	 * One rewrite step; each field is applied only when its attribute was present.
	 */
	protected static class Replace {
		Character trim_front_until;
		Character trim_back_until;
		Integer keep_first;
		Integer keep_last;
		Integer trim_first;
		Integer trim_last;
		Integer index;
		Character every;
		Character newChar;

		public Replace(XmlPullParser parser) throws XmlPullParserException, IOException {
			String str;
			str = parser.getAttributeValue(null, "trim_front_until");
			if (str != null) {
				trim_front_until = str.charAt(0);
			}
			str = parser.getAttributeValue(null, "trim_back_until");
			if (str != null) {
				trim_back_until = str.charAt(0);
			}
			str = parser.getAttributeValue(null, "keep_first");
			if (str != null) {
				keep_first = Integer.parseInt(str);
			}
			str = parser.getAttributeValue(null, "keep_last");
			if (str != null) {
				keep_last = Integer.parseInt(str);
			}
			str = parser.getAttributeValue(null, "trim_first");
			if (str != null) {
				trim_first = Integer.parseInt(str);
			}
			str = parser.getAttributeValue(null, "trim_last");
			if (str != null) {
				trim_last = Integer.parseInt(str);
			}
			str = parser.getAttributeValue(null, "index");
			if (str != null) {
				index = Integer.parseInt(str);
			}
			str = parser.getAttributeValue(null, "every");
			if (str != null) {
				every = str.charAt(0);
			}
			str = parser.getAttributeValue(null, "new_char");
			if (str != null) {
				newChar = str.charAt(0);
			}

			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				Settings.skip(parser);
			}
		}

		/**
		 * Steps run in a fixed order whatever the attribute order: cut through the first
		 * trim_front_until, cut from the last trim_back_until, drop trim_first, drop trim_last,
		 * keep keep_first, keep keep_last, replace every, overwrite position index. Example:
		 * "X-12345" with trim_front_until '-' and keep_last 3 gives "12345", then "345". Counts
		 * beyond the current length throw.
		 */
		public String makeChanges(String label) {
			int i;
			if (trim_front_until != null) {
				i = label.indexOf(trim_front_until);
				// A delimiter that is not found leaves the label unchanged.
				if (i > -1) {
					label = label.substring(i + 1);
				}
			}
			if (trim_back_until != null) {
				i = label.lastIndexOf(trim_back_until);
				if (i > -1) {
					label = label.substring(0, i);
				}
			}
			if (trim_first != null) {
				label = label.substring(trim_first);
			}
			if (trim_last != null) {
				label = label.substring(0, label.length() - trim_last);
			}
			if (keep_first != null) {
				label = label.substring(0, keep_first);
			}
			if (keep_last != null) {
				label = label.substring(label.length() - keep_last, label.length());
			}
			// every and index both write newChar, so new_char must be present whenever either is
			// set.
			if (every != null) {
				label = label.replace(every, newChar);
			}
			if (index != null) {
				char[] ch = label.toCharArray();
				ch[index] = newChar;
				label = new String(ch);
			}

			return label;
		}
	}

	/**
	 * One displayed row of shipment basics: date, shipper text and consignee text, shown as three
	 * columns.
	 */
	static class BasicDetails extends RowItem {
		String shipdate;
		String shipper;
		String consignee;

		/**
		 * Blank fields let onPostExecute append parts with += and leave missing parts empty.
		 */
		public BasicDetails() {
			super();
			shipdate = shipper = consignee = "";
		}

		public BasicDetails(String date, String shp, String cons) {
			shipdate = date;
			shipper = shp;
			consignee = cons;
		}

		@Override
		int size() {
			return 3;
		}
		@Override
		String get(int index) {
			switch (index) {
				case 0:
					return formattedDate(shipdate);
				case 1:
					return shipper;
				case 2:
					return consignee;
			}
			return null;
		}
		@Override
		String compareString() {
			return shipdate;
		}
		/**
		 * Compares in reverse order, so rows sort by shipdate text in descending order.
		 */
		@Override
		public int compareTo(RowItem another) {
			return another.compareString().compareTo(compareString());
		}
	}

	/**
	 * An inner class: its results are written into the enclosing item's basicDetails, validity and
	 * adapter.
	 */
	public class GetDetailsTask extends AsyncTask<String, Void, ItemDetails[]> {

		@Override
		protected ItemDetails[] doInBackground(String... proNumbers) {
			// Only the first pro is logged.
			Log.i("PilotScanner", "ScannedItem: getDetailsTask: doInBackground: pro=" + proNumbers[0]);

			ItemDetails[] resultList = new ItemDetails[proNumbers.length];

			try {
				String result;
				for (int i=0; i<proNumbers.length; i++) {
					// The request is tried up to three times for a non-empty string. Empty text
					// after that fails to parse, and, like any exception, the whole batch is then
					// discarded as null.
					int tries = 0;
					do {
						result = GopWsHelper.getShipmentDetailsFromPro(proNumbers[i]);
					} while ((result == null || result.length() == 0) && ++tries < 3);
					// ItemDetails throws on text it cannot parse, and that discards the whole
					// batch.
					resultList[i] = new ItemDetails(result);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return resultList;
		}

		@Override
		public void onPostExecute(ItemDetails[] resultList) {
			// As an AsyncTask callback, this runs after doInBackground. A null resultList means
			// the fetch failed, and nothing changes.
			Log.i("PilotScanner", "ScannedItem: getDetailsTask: onPostExecute: pro=" + proNumber);
			if (resultList != null) {
				for (int i = 0; i < resultList.length; i++) {
					BasicDetails bd = new BasicDetails();
					// Each part is guarded separately, so a missing basics row or party leaves
					// that field empty instead of dropping the row.
					try {bd.shipdate = resultList[i].basics.get(0).shipDate;} catch (Exception e) {}

					try {
						// Indexes 0 and 1 are the first two party blocks in the order they
						// appeared in the XML.
						CustomerRowItem shipperRow = resultList[i].customers.get(0);
						// Produces the shape "address\ncity, state postal". Parsed fields default
						// to "", so a missing part only leaves its separators behind.
						if (shipperRow.address != null) bd.shipper += shipperRow.address + "\n";
						if (shipperRow.city != null) bd.shipper += shipperRow.city + ", ";
						if (shipperRow.stateProvince != null) bd.shipper += shipperRow.stateProvince + " ";
						if (shipperRow.postalCode != null) bd.shipper += shipperRow.postalCode;
					} catch (Exception e) {}

					try {
						CustomerRowItem consigneeRow = resultList[i].customers.get(1);
						if (consigneeRow.address != null) bd.consignee += consigneeRow.address + "\n";
						if (consigneeRow.city != null) bd.consignee += consigneeRow.city + ", ";
						if (consigneeRow.stateProvince != null) bd.consignee += consigneeRow.stateProvince + " ";
						if (consigneeRow.postalCode != null) bd.consignee += consigneeRow.postalCode;
					} catch (Exception e) {}

					basicDetails.add(bd);
				}
				Log.i("PilotScanner", "ScannedItem: getDetailsTask: onPostExecute: basicDetails.size=" + basicDetails.size());
				// MULTIPLE is set only when there is one detail row per candidate; the adapter is
				// then told to redraw.
				if (basicDetails.size() == potentials.size()) {
					validity = Validity.MULTIPLE;
					Log.i("PilotScanner", "ScannedItem: getDetailsTask: onPostExecute: basicDetails.size=" + basicDetails.size());
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public abstract void delete(ScannedListDB db);
	public abstract void save(ScannedListDB db);
	public abstract boolean equals(ScannedItem item);
	public abstract String[] get3Params();
	public abstract String getMode();
	public abstract Runnable getMultiSelectedRunnable();
	public abstract String getViewData(int index);

	/**
	 * Parsed shipment-detail answer for one pro. basics always has exactly one row, even when no
	 * basic tags appear.
	 */
	public static class ItemDetails {
		ArrayList<BasicsRowItem> basics = new ArrayList<BasicsRowItem>();
		ArrayList<CustomerRowItem> customers = new ArrayList<CustomerRowItem>();
		ArrayList<LineItemDetailRowItem> items = new ArrayList<LineItemDetailRowItem>();
		ArrayList<CommentRowItem> comments = new ArrayList<CommentRowItem>();
		ArrayList<ReferenceRowItem> refItems = new ArrayList<ReferenceRowItem>();
		ArrayList<TrackingEventRowItem> events = new ArrayList<TrackingEventRowItem>();

		public ItemDetails(String result) throws XmlPullParserException, IOException {
			BasicsRowItem basicsRow = new BasicsRowItem();
			basics.add(basicsRow);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(result));

			// step past the envelope into the shipment element
			parser.next();
			parser.next();
			parser.next();
			parser.next();
			parser.next();
			// Top-level children are read until the first end tag, and each list block consumes
			// its own children.
			while (parser.next() != XmlPullParser.END_TAG) {
				String name = parser.getName();
				if (name.equals("TrackingNumber")) {
					basicsRow.trackingNum = Settings.readString(parser);
				} else if (name.equals("ShipDate")) {
					basicsRow.shipDate = Settings.readString(parser);
				} else if (name.equals("EstimateDelvDate")) {
					basicsRow.estimateDelvDate = Settings.readString(parser);
				} else if (name.equals("Service")) {
					basicsRow.service = Settings.readString(parser);
				} else if (name.equals("Product")) {
					basicsRow.product = Settings.readString(parser);
				} else if (name.equals("PackageShipper")) {
					customers.add(new CustomerRowItem(parser, "0"));
				} else if (name.equals("PackageConsignee")) {
					customers.add(new CustomerRowItem(parser, "1"));
				} else if (name.equals("PackageThirdParty")) {
					customers.add(new CustomerRowItem(parser, "2"));
				} else if (name.equals("LineItemList")) {
					// Reads consecutive detail elements; any other element name stops the list
					// scan at that point.
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getName().equals("LineItemDetail")) {
							// The row index is the count so far as text: "0", "1", and so on.
							items.add(new LineItemDetailRowItem(parser, String.valueOf(items.size())));
						} else {
							break;
						}
					}
				} else if (name.equals("CommentList")) {
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getName().equals("CommentsDetail")) {
							comments.add(new CommentRowItem(parser));
						} else {
							break;
						}
					}
				} else if (name.equals("ReferenceItemList")) {
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getName().equals("ReferenceItemDetail")) {
							refItems.add(new ReferenceRowItem(parser));
						} else {
							break;
						}
					}
				} else if (name.equals("TrackingEventHistory")) {
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getName().equals("TrackingEventDetail")) {
							events.add(new TrackingEventRowItem(parser));
						} else {
							break;
						}
					}
				} else {
					Log.i("PilotScanner", ": Skipping: " + name);
					Settings.skip(parser);
				}
			}
		}
	}

	/**
	 * One party of a shipment. num records its role, "0" for PackageShipper, "1" for
	 * PackageConsignee and "2" for PackageThirdParty, and serves as the sort key.
	 */
	public static class CustomerRowItem extends RowItem {
		// Name, Address, Address2, City, StateProvince, PostalCode, CountryCode, PhoneNumber, AirtrakCustNum
		String index, name, address, address2, city, stateProvince, postalCode, countryCode, phone, airtrackCustNum;
		public CustomerRowItem(XmlPullParser parser, String num) throws IOException, XmlPullParserException {
			// Every field starts empty, so get never returns null.
			airtrackCustNum = name = address = address2 = city = stateProvince = postalCode = countryCode = phone = "";
			index = num;

			while (parser.next() != XmlPullParser.END_TAG) {
				String str = parser.getName();
				if (str.equals("AirtrakCustNum")) {
					airtrackCustNum = Settings.readString(parser);
				} else if (str.equals("Name")) {
					name = Settings.readString(parser);
				} else if (str.equals("Address")) {
					address = Settings.readString(parser);
				} else if (str.equals("Address2")) {
					address2 = Settings.readString(parser);
				} else if (str.equals("City")) {
					city = Settings.readString(parser);
				} else if (str.equals("StateProvince")) {
					stateProvince = Settings.readString(parser);
				} else if (str.equals("PostalCode")) {
					postalCode = Settings.readString(parser);
					if (postalCode.length() == 9) {
						// A nine-character postal code gets a hyphen after five characters:
						// "123456789" becomes "12345-6789".
						postalCode = postalCode.substring(0, 5) + "-" + postalCode.substring(5);
					}
				} else if (str.equals("CountryCode")) {
					countryCode = Settings.readString(parser);
				} else if (str.equals("PhoneNumber")) {
					phone = Settings.readString(parser);
					if (phone.length() == 10) {
						// A ten-character phone number is split 3-3-4 with hyphens.
						phone = phone.substring(0, 3) + "-" + phone.substring(3, 6) + "-" + phone.substring(6);
					}
				} else {
					Log.i("PilotScanner", ": Skipping: " + str);
					Settings.skip(parser);
				}
			}
		}
		@Override
		int size() {
			return 9;
		}
		@Override
		String get(int index) {
			switch(index) {
				case 0:
					// Empty values are returned bare, so no dangling prefix or comma is shown.
					if (airtrackCustNum.equals("")) {
						return airtrackCustNum;
					}
					return "AirTrak#: " + airtrackCustNum;
				case 1:
					return name;
				case 2:
					return address;
				case 3:
					return address2;
				case 4:
					if (city.equals("")) {
						return city;
					}
					return city + ", ";
				case 5:
					return stateProvince;
				case 6:
					return postalCode;
				case 7:
					return countryCode;
				case 8:
					return phone;
			}
			return "";
		}
		@Override
		String compareString() {
			return index;
		}
	}

	/**
	 * The basic shipment fields, always present as one row in ItemDetails; unset fields stay
	 * empty.
	 */
	public static class BasicsRowItem extends RowItem {
		public String trackingNum, shipDate, estimateDelvDate, service, product;
		public BasicsRowItem() {
			trackingNum = shipDate = estimateDelvDate = service = product = "";
		}
		@Override
		int size() {
			return 5;
		}
		@Override
		String get(int index) {
			switch (index) {
				case 0:
					return trackingNum;
				case 1:
					return service;
				case 2:
					return product;
				case 3:
					return formattedDate(shipDate);
				case 4:
					return formattedDate(estimateDelvDate);
			}
			return "";
		}
		@Override
		String compareString() {
			return trackingNum;
		}
	}

	/**
	 * index is assigned after the children are parsed. Since compareString returns it as text,
	 * "10" sorts before "2".
	 */
	public static class LineItemDetailRowItem extends RowItem {
		String  index, pieces, weightLbs, length, width, height, type, description;
		LineItemDetailRowItem(XmlPullParser parser, String num) throws IOException, XmlPullParserException {
			index = "";
			pieces = weightLbs = length = width = height = type = description = "";
			while (parser.next() != XmlPullParser.END_TAG) {
				String str = parser.getName();
				if (str.equals("Pieces")) {
					pieces = Settings.readString(parser);
				} else if (str.equals("WeightLbs")) {
					weightLbs = Settings.readString(parser);
				} else if (str.equals("Length")) {
					length = Settings.readString(parser);
				} else if (str.equals("Width")) {
					width = Settings.readString(parser);
				} else if (str.equals("Height")) {
					height = Settings.readString(parser);
				} else if (str.equals("Type")) {
					type = Settings.readString(parser);
				} else if (str.equals("Description")) {
					description = Settings.readString(parser);
				} else {
					Log.i("PilotScanner", ": Skipping: " + str);
					Settings.skip(parser);
				}
			}
			index = num;
		}
		@Override
		int size() {
			return 7;
		}
		@Override
		String get(int index) {
			switch(index) {
				case 0:
					return pieces;
				case 1:
					return weightLbs;
				case 2:
					return length;
				case 3:
					return width;
				case 4:
					return height;
				case 5:
					return type;
				case 6:
					return description;
			}
			return "";
		}
		@Override
		String compareString() {
			return index;
		}
	}

	/**
	 * One reference number and its type, both empty when the tags are missing.
	 */
	public static class ReferenceRowItem extends RowItem {
		String refNum, refType;
		public ReferenceRowItem(XmlPullParser parser) throws IOException, XmlPullParserException {
			refNum = refType = "";
			while (parser.next() != XmlPullParser.END_TAG) {
				String str = parser.getName();
				if (str.equals("ReferenceNumber")) {
					refNum = Settings.readString(parser);
				} else if (str.equals("ReferenceType")) {
					refType = Settings.readString(parser);
				} else {
					Log.i("PilotScanner", ": Skipping: " + str);
					Settings.skip(parser);
				}
			}
		}
		@Override
		int size() {
			return 2;
		}
		@Override
		String get(int index) {
			switch (index) {
				case 0:
					return refNum;
				case 1:
					return refType;
			}
			return "";
		}
		@Override
		String compareString() {
			return refNum;
		}
	}

	/**
	 * One comment; rows sort by the entered date text.
	 */
	public static class CommentRowItem extends RowItem {
		String id = "";
		String dateTime = "";
		String user = "";
		String text = "";
		CommentRowItem(XmlPullParser parser) throws IOException, XmlPullParserException {
			while (parser.next() != XmlPullParser.END_TAG) {
				String str = parser.getName();
				if (str.equals("ID")) {
					id = Settings.readString(parser);
				} else if (str.equals("EnteredDate")) {
					dateTime = Settings.readString(parser);
				} else if (str.equals("EnteredBy")) {
					user = Settings.readString(parser);
				} else if (str.equals("Text")) {
					text = Settings.readString(parser);
				} else {
					Log.i("PilotScanner", ": Skipping: " + str);
					Settings.skip(parser);
				}
			}
		}
		@Override
		int size() {
			return 3;
		}
		@Override
		String get(int index) {
			switch (index) {
				case 0:
					return formattedDateTime(dateTime);
				case 1:
					return user;
				case 2:
					return text;
			}
			return "";
		}
		@Override
		String compareString() {
			return dateTime;
		}
	}

	/**
	 * The children of EventLocation fill the location fields; other tags are skipped at either
	 * level.
	 */
	public static class TrackingEventRowItem extends RowItem {
		String eventCode = "";
		String eventDesc = "";
		String eventType = "";
		String dateTime = "";
		String city = "";
		String stateProvince = "";
		String postalCode = "";
		String countryCode = "";
		String addInfo = "";
		String signedName = "";
		public TrackingEventRowItem(XmlPullParser parser) throws IOException, XmlPullParserException {
			while (parser.next() != XmlPullParser.END_TAG) {
				String str = parser.getName();
				if (str.equals("EventCode")) {
					eventCode = Settings.readString(parser);
				} else if (str.equals("EventCodeDesc")) {
					eventDesc = Settings.readString(parser);
				} else if (str.equals("EventType")) {
					eventType = Settings.readString(parser);
				} else if (str.equals("EventDateTime")) {
					dateTime = Settings.readString(parser);
				} else if (str.equals("AdditionalLocationInfo")) {
					addInfo = Settings.readString(parser);
				} else if (str.equals("SignedForByName")) {
					signedName = Settings.readString(parser);
				} else if (str.equals("EventLocation")) {
					while (parser.next() != XmlPullParser.END_TAG) {
						String locationTag = parser.getName();
						if (locationTag.equals("City")) {
							city = Settings.readString(parser);
						} else if (locationTag.equals("StateProvince")) {
							stateProvince = Settings.readString(parser);
						} else if (locationTag.equals("PostalCode")) {
							postalCode = Settings.readString(parser);
							// Same nine-character hyphenation as in CustomerRowItem.
							if (postalCode.length() == 9) {
								postalCode = postalCode.substring(0, 5) + "-" + postalCode.substring(5);
							}
						} else if (locationTag.equals("CountryCode")) {
							countryCode = Settings.readString(parser);
						} else {
							Log.i("PilotScanner", ": Skipping: " + str);
							Settings.skip(parser);
						}
					}
				} else {
					Log.i("PilotScanner", ": Skipping: " + str);
					Settings.skip(parser);
				}
			}
		}
		@Override
		int size() {
			return 9;
		}
		@Override
		String get(int index) {
			switch (index) {
				case 0:
					return eventCode;
				case 1:
					return eventType;
				case 2:
					return formattedDateTime(dateTime);
				case 3:
					return city;
				case 4:
					return stateProvince;
				case 5:
					return postalCode;
				case 6:
					return countryCode;
				case 7:
					return addInfo;
				case 8:
					return signedName;
			}
			return "";
		}
		@Override
		String compareString() {
			return dateTime;
		}
	}

	/**
	 * Rows sort in descending order by date text, because compareTo reverses the arguments.
	 */
	public static class TraceNotesRowItem extends RowItem {
		String user = "";
		String notes = "";
		String time = "";
		String date = "";
		@Override
		int size() {
			return 4;
		}
		@Override
		String get(int index) {
			switch (index) {
				case 0:
					return user;
				case 1:
					return notes;
				case 2:
					return time;
				case 3:
					return date;
			}
			return "";
		}

		@Override
		String compareString() {
			return date;
		}
		@Override
		public int compareTo(RowItem rhs) {
			return rhs.compareString().compareTo(compareString());
		}
	}

	/**
	 * A single-column row that sorts by its own text.
	 */
	public static class LocationScansRowItem extends RowItem {
		String locationScan = "";

		@Override
		int size() {
			return 1;
		}
		@Override
		String get(int index) {
			switch (index) {
				case 0:
					return locationScan;
			}
			return "";
		}
		@Override
		String compareString() {
			return locationScan;
		}
	}

	/**
	 * Common shape for displayed rows: size() gives the column count, get(i) the text of column i,
	 * and compareString() the sort key. The default compareTo sorts ascending on that key.
	 */
	static public abstract class RowItem implements Comparable<RowItem> {
		abstract int size();
		abstract String get(int index);
		abstract String compareString();
		@Override
		public int compareTo(RowItem rhs) {
			return compareString().compareTo(rhs.compareString());
		}
		protected static String formattedDate(String str) {
			// Only 25-character strings are reformatted: characters 5–6, 8–9 and 2–3 are joined
			// with '/'. Any other length passes through unchanged.
			if (str.length() == 25) {
				return str.substring(5, 7) + "/" + str.substring(8, 10) + "/" + str.substring(2, 4);
			}
			return str;
		}
		protected static String formattedDateTime(String str) {
			// Adds characters 11–15 after the formatted date; other lengths pass through
			// unchanged.
			if (str.length() == 25) {
				return formattedDate(str) + " " + str.substring(11, 16);
			}
			return str;
		}
	}
}
