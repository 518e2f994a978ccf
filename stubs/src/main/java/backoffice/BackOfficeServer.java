// Stand-in for the freight back office: its SOAP services, the file host tools.example/MobileApps and
// the crash report collector, as one HTTP proxy on 127.0.0.1 (CONNECT gets TLS from backoffice.p12
// beside the data file) that computes every answer from its data file and its state. Rows kept:
// uploads {method, file, contents}, prints {method, pro, printer, result}, registrations {device,
// station, model, OS, version}, logEvents {device, date, version, station, user, type, event},
// dockScans {pro, location, date}, damagePhotos {pro, code, description, jpeg}, Session.scans {id,
// asset, piece, description, barcode, date, result}, Session.checklists {question, scan, order,
// verbiage, control, piece, result, user, date}.
package backoffice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BackOfficeServer {
	public final int port;
	public final List<String[]> uploads = new ArrayList<String[]>();
	public final List<String[]> prints = new ArrayList<String[]>();
	public final List<String[]> registrations = new ArrayList<String[]>();
	public final List<String[]> logEvents = new ArrayList<String[]>();
	public final List<String[]> dockScans = new ArrayList<String[]>();
	public final List<Object[]> damagePhotos = new ArrayList<Object[]>();
	public final List<String> acraReports = new ArrayList<String>();
	public final Map<String, Session> sessions = new LinkedHashMap<String, Session>();

	private final Map<String, List<String[]>> data = new HashMap<String, List<String[]>>();
	private final Set<String> approved = new HashSet<String>();
	private final Map<String, Long> lastPrint = new HashMap<String, Long>();
	private final ServerSocket serverSocket;
	private final SSLSocketFactory tls;
	private final Thread acceptor;
	private boolean refuse;
	private int nextId = 5001;

	public static class Session {
		public String id, hawb, deviceId, station, logStatus;
		public boolean closed;
		public final List<String[]> scans = new ArrayList<String[]>();
		public final List<String[]> checklists = new ArrayList<String[]>();
	}

	public static void main(String[] args) throws Exception {
		BackOfficeServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("BackOfficeServer listening on 127.0.0.1:" + server.port);
		server.acceptor.join();
	}

	public static BackOfficeServer start(int port, File dataFile) {
		try {
			return new BackOfficeServer(port, dataFile);
		} catch (Exception e) {
			throw new IllegalStateException("BackOfficeServer failed to start", e);
		}
	}

	private BackOfficeServer(int port, File dataFile) throws Exception {
		for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0 && !line.startsWith("#")) {
				String[] f = line.split("\\|", -1);
				data.computeIfAbsent(f[0], k -> new ArrayList<String[]>()).add(Arrays.copyOfRange(f, 1, f.length));
			}
		}
		for (String[] r : rows("dock")) {
			dockScans.add(r.clone());
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dataFile.getAbsoluteFile().getParentFile(), "backoffice.p12"))) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		tls = ctx.getSocketFactory();
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.port = serverSocket.getLocalPort();
		acceptor = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Socket s = serverSocket.accept();
					new Thread(() -> serve(s)).start();
				} catch (IOException e) {
				}
			}
		}, "BackOfficeServer");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
	}

	public synchronized void approveDevice(String station, String deviceId) {
		approved.add(station + "|" + deviceId);
	}

	public synchronized void refuseUploads(boolean refuse) {
		this.refuse = refuse;
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(30000);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			String[] request = readLine(in).split(" ");
			Map<String, String> headers = readHeaders(in);
			if (request[0].equals("CONNECT")) {
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				SSLSocket ssl = (SSLSocket) tls.createSocket(s, request[1].split(":")[0], port, true);
				ssl.setUseClientMode(false);
				in = ssl.getInputStream();
				out = ssl.getOutputStream();
				request = readLine(in).split(" ");
				headers = readHeaders(in);
			}
			if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
			byte[] body = readBody(in, headers);
			URI uri = URI.create(request[1]);
			String path = uri.getPath();
			if (request[0].equals("GET") && path.startsWith("/MobileApps/")) {
				byte[] file = file(path.substring(12));
				respond(out, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
			} else if (request[0].equals("POST") && path.equals("/acra/api/error")) {
				synchronized (this) {
					acraReports.add(new String(body, StandardCharsets.UTF_8));
				}
				respond(out, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
			} else if (request[0].equals("POST") && path.endsWith(".asmx")) {
				soap(out, body);
			} else {
				respond(out, 404, "text/plain", new byte[0]);
			}
		} catch (Exception e) {
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new IOException("Connection closed");
			}
			if (c != '\r') {
				b.write(c);
			}
		}
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
			int colon = line.indexOf(':');
			headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		return headers;
	}

	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
				b.write(in.readNBytes(n));
			}
			readHeaders(in);
			return b.toByteArray();
		}
		String length = headers.get("content-length");
		return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length));
	}

	private static void respond(OutputStream out, int status, String type, byte[] body) throws IOException {
		String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : status == 404 ? " Not Found" : " Internal Server Error")
				+ "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private synchronized byte[] file(String name) {
		if (name.equals("stationgrouplocations.txt")) {
			StringBuilder sb = new StringBuilder();
			for (String[] r : rows("locations")) {
				sb.append(r[0] + ":" + r[1] + ";\n");
			}
			return sb.toString().getBytes(StandardCharsets.UTF_8);
		}
		for (String[] r : rows("version")) {
			if (name.equals(r[0] + "_" + r[1] + ".apk")) {
				return r[5].getBytes(StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private void soap(OutputStream out, byte[] body) throws IOException {
		String ns = "";
		String method = "";
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>";
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Element bodyElement = (Element) dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body))
					.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
			Element call = firstElement(bodyElement.getFirstChild());
			ns = call.getNamespaceURI();
			method = call.getLocalName();
			Map<String, String> p = new HashMap<String, String>();
			for (Element e = firstElement(call.getFirstChild()); e != null; e = firstElement(e.getNextSibling())) {
				p.put(e.getLocalName(), "true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil")) ? null : e.getTextContent());
			}
			String result = answer(method, p);
			if (result != null && !method.equals("GetAdditionalPrinters")) {
				result = esc(result);
			}
			envelope += "<" + method + "Response xmlns=\"" + esc(ns) + "\">"
					+ (result == null ? "" : "<" + method + "Result>" + result + "</" + method + "Result>")
					+ "</" + method + "Response></soap:Body></soap:Envelope>";
			respond(out, 200, "text/xml; charset=utf-8", envelope.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			envelope += "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(method + ": " + e.getMessage())
					+ "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
			respond(out, 500, "text/xml; charset=utf-8", envelope.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Element firstElement(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	private synchronized String answer(String m, Map<String, String> p) {
		String pro = p.containsKey("sPro") ? p.get("sPro") : p.containsKey("sProNum") ? p.get("sProNum") : p.get("HAWB");
		String[] ship = shipment(pro);
		switch (m) {
		case "GetProFromLabelNum":
			String labelPro = proOfLabel(p.get("sRefNum"));
			return labelPro == null ? "0" : labelPro;
		case "GetProFromRefNum":
			List<String> refPros = new ArrayList<String>();
			for (String[] r : rows("ref")) {
				if (r[1].equalsIgnoreCase(p.get("sRefNum")) && !refPros.contains(r[0])) {
					refPros.add(r[0]);
				}
			}
			return refPros.isEmpty() ? "0" : String.join(",", refPros);
		case "GetProFromProNum":
			String[] same = shipment(p.get("sRefNum"));
			return same == null ? "0" : same[0];
		case "GetLabelsFromPro":
			List<String> labels = new ArrayList<String>();
			for (String[] r : rows("label")) {
				if (ship != null && r[0].equals(ship[0])) {
					labels.add(r[1].substring(8));
				}
			}
			return labels.isEmpty() ? null : String.join(";", labels);
		case "GetPieceCountFromPro":
			return ship == null ? "0" : ship[5];
		case "IsProInAMS":
			return String.valueOf(!assets(pro).isEmpty());
		case "GetProsFromMAWB":
			List<String> mawbPros = new ArrayList<String>();
			for (String[] r : rows("shipment")) {
				if (r[8].length() > 0 && r[8].equals(p.get("sPrefix")) && samePro(r[9], p.get("sMawb"))) {
					mawbPros.add(r[0]);
				}
			}
			return mawbPros.isEmpty() ? null : String.join(",", mawbPros);
		case "CopilotDetailTrackForMobile":
			return ship == null ? null : detail(ship);
		case "TraceNotes":
			StringBuilder notes = new StringBuilder("<NewDataSet>");
			for (String[] r : rows("note")) {
				if (ship != null && r[0].equals(ship[0])) {
					notes.append("<NOTES>" + el("NOTE22", r[4]) + el("USER22", r[1]) + el("DATE22", r[2]) + el("TIME22", r[3]) + "</NOTES>");
				}
			}
			return notes + "</NewDataSet>";
		case "GetDockLocationScansAllByPro":
			List<String> scans = new ArrayList<String>();
			for (String[] r : dockScans) {
				if (ship != null && r[0].equals(ship[0])) {
					String d = r[2].length() == 14 ? r[2].substring(0, 4) + "-" + r[2].substring(4, 6) + "-" + r[2].substring(6, 8)
							+ " " + r[2].substring(8, 10) + ":" + r[2].substring(10, 12) : r[2];
					scans.add(r[1] + " " + d);
				}
			}
			return String.join(", ", scans);
		case "GetStationCodesForMobile":
			StringBuilder stations = new StringBuilder("<NewDataSet>\n");
			for (String[] r : rows("station")) {
				stations.append("<STATION>\n" + el("CODE", r[0]) + "\n" + el("NAME", r[1]) + "\n</STATION>\n");
			}
			return stations + "</NewDataSet>";
		case "GetDriversForStationMobile":
			StringBuilder drivers = new StringBuilder("<NewDataSet>\n");
			for (String[] r : rows("driver")) {
				if (r[0].equalsIgnoreCase(p.get("sStation"))) {
					drivers.append("<DRIVER>\n" + el("DRIVERID", r[1]) + "\n" + el("NAME", r[2]) + "\n</DRIVER>\n");
				}
			}
			return drivers + "</NewDataSet>";
		case "GetAdditionalPrinters":
			return printers(p.get("sStation"));
		case "IsScannerDeviceAuthorized":
			return String.valueOf(approved.contains(p.get("sStation") + "|" + p.get("sDeviceID")));
		case "InsertScannerDevice":
			registrations.add(new String[] {p.get("sDeviceID"), p.get("sStation"), p.get("sModel"), p.get("sOSVersion"), p.get("sAppVersion")});
			return "true";
		case "PrintLabelsForPronumAirtrak":
		case "PrintHawbForPronumAirtrak":
		case "AddProToPrintLabelDB":
		case "AddProToPrintHawbDB":
			return print(m, ship, p.get("sPrinter"));
		case "SendLabelFile":
		case "SendProFile":
		case "SendDockFile":
		case "SendRefsFile":
		case "SendDamageFile":
			return upload(m, p.get("sFileName"), p.get("sFileContents"));
		case "WriteToLog2":
			return log(p);
		case "CheckForForcedUpdates":
			List<String[]> versions = new ArrayList<String[]>();
			for (String[] r : rows("version")) {
				if (r[0].equals(p.get("sApp")) && (!r[3].equals("Beta") || "true".equals(p.get("bIncludeBeta")))) {
					versions.add(r);
				}
			}
			versions.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
			List<String> entries = new ArrayList<String>();
			for (String[] r : versions) {
				entries.add(r[1] + "," + r[2] + "," + r[3] + "," + r[4]);
			}
			return String.join("~", entries);
		default:
			return ams(m, p);
		}
	}

	private List<String[]> rows(String kind) {
		return data.containsKey(kind) ? data.get(kind) : Collections.<String[]>emptyList();
	}

	private static boolean samePro(String a, String b) {
		return a != null && b != null && a.trim().replaceFirst("^0+", "").equals(b.trim().replaceFirst("^0+", ""));
	}

	private String[] shipment(String pro) {
		for (String[] r : rows("shipment")) {
			if (samePro(r[0], pro)) {
				return r;
			}
		}
		return null;
	}

	private String proOfLabel(String label) {
		String number = label != null && label.length() == 14 && label.startsWith("?") ? label.substring(8) : label;
		for (String[] r : rows("label")) {
			if (r[1].substring(8).equals(number)) {
				return r[0];
			}
		}
		return null;
	}

	private List<String[]> assets(String hawb) {
		List<String[]> list = new ArrayList<String[]>();
		for (String[] r : rows("asset")) {
			if (samePro(r[0], hawb)) {
				list.add(r);
			}
		}
		return list;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String el(String name, String value) {
		return value == null || value.length() == 0 ? "" : "<" + name + ">" + esc(value) + "</" + name + ">";
	}

	private String detail(String[] s) {
		StringBuilder sb = new StringBuilder("<CopilotDetailTrack><TrackResponse><ShipmentList><Shipment><Package>");
		if (s != null) {
			sb.append(el("TrackingNumber", s[0]) + el("ShipDate", s[1]) + el("EstimateDelvDate", s[2]) + el("Service", s[3]) + el("Product", s[4]));
			for (String[] r : rows("party")) {
				if (r[0].equals(s[0])) {
					String tag = r[1].equals("shipper") ? "PackageShipper" : "PackageConsignee";
					sb.append("<" + tag + ">" + el("AirtrakCustNum", r[2]) + el("Name", r[3]) + el("Address", r[4]) + el("City", r[5])
							+ el("StateProvince", r[6]) + el("PostalCode", r[7]) + el("CountryCode", r[8]) + el("PhoneNumber", r[9]) + "</" + tag + ">");
				}
			}
			sb.append("<LineItemList><LineItemDetail>" + el("Pieces", s[5]) + el("WeightLbs", s[6]) + el("Description", s[7])
					+ "</LineItemDetail></LineItemList><ReferenceItemList>");
			for (String[] r : rows("ref")) {
				if (r[0].equals(s[0])) {
					sb.append("<ReferenceItemDetail>" + el("ReferenceNumber", r[1]) + el("ReferenceType", r[2]) + "</ReferenceItemDetail>");
				}
			}
			sb.append("</ReferenceItemList><TrackingEventHistory>");
			for (String[] r : rows("event")) {
				if (r[0].equals(s[0])) {
					sb.append("<TrackingEventDetail>" + el("EventCode", r[1]) + el("EventCodeDesc", r[2]) + el("EventType", r[3])
							+ el("EventDateTime", r[4]) + "<EventLocation>" + el("City", r[5]) + el("StateProvince", r[6])
							+ "</EventLocation>" + el("SignedForByName", r[7]) + "</TrackingEventDetail>");
				}
			}
			sb.append("</TrackingEventHistory>");
		}
		return sb + "</Package></Shipment></ShipmentList></TrackResponse></CopilotDetailTrack>";
	}

	private String printers(String station) {
		StringBuilder sb = new StringBuilder("<xs:schema id=\"NewDataSet\" xmlns=\"\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\"><xs:element name=\"NewDataSet\" msdata:IsDataSet=\"true\">"
				+ "<xs:complexType><xs:choice minOccurs=\"0\" maxOccurs=\"unbounded\"><xs:element name=\"Table\"><xs:complexType>"
				+ "<xs:sequence><xs:element name=\"PrinterName\" type=\"xs:string\" minOccurs=\"0\"/><xs:element name=\"Description\""
				+ " type=\"xs:string\" minOccurs=\"0\"/></xs:sequence></xs:complexType></xs:element></xs:choice></xs:complexType>"
				+ "</xs:element></xs:schema><diffgr:diffgram xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\""
				+ " xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\">");
		StringBuilder tables = new StringBuilder();
		int n = 0;
		for (String[] r : rows("printer")) {
			if (r[0].equalsIgnoreCase(station)) {
				tables.append("<Table diffgr:id=\"Table" + (n + 1) + "\" msdata:rowOrder=\"" + n + "\">" + el("PrinterName", r[1])
						+ el("Description", r[2]) + "</Table>");
				n++;
			}
		}
		if (n > 0) {
			sb.append("<NewDataSet xmlns=\"\">" + tables + "</NewDataSet>");
		}
		return sb + "</diffgr:diffgram>";
	}

	private String print(String m, String[] ship, String printer) {
		printer = printer == null ? "" : printer.split(":")[0];
		boolean known = ship != null;
		boolean knownPrinter = false;
		for (String[] r : rows("printer")) {
			knownPrinter |= r[1].equals(printer);
		}
		// Each station also has the default printers the app offers: station + L01 and H01.
		for (String[] r : rows("station")) {
			knownPrinter |= printer.equals(r[0] + "L01") || printer.equals(r[0] + "H01");
		}
		String result = String.valueOf(known && knownPrinter);
		if (known && knownPrinter && m.startsWith("AddProToPrint")) {
			String key = m + "|" + printer + "|" + ship[0];
			Long last = lastPrint.get(key);
			long now = System.currentTimeMillis();
			result = String.valueOf(last == null || now - last >= 30 * 60 * 1000L);
			if (result.equals("true")) {
				lastPrint.put(key, now);
			}
		}
		prints.add(new String[] {m, ship == null ? "" : ship[0], printer, result});
		return result;
	}

	private String upload(String m, String name, String contents) {
		if (refuse) {
			throw new IllegalStateException("uploads refused");
		}
		uploads.add(new String[] {m, name, contents});
		if (m.equals("SendDockFile")) {
			for (String line : contents.split("\n")) {
				int n = line.length();
				String pro = n > 40 ? proOfLabel(line.substring(0, n - 40)) : null;
				if (pro != null) {
					dockScans.add(new String[] {pro, line.substring(n - 39, n - 14).trim(), line.substring(n - 14)});
				}
			}
		}
		if (m.equals("SendDamageFile")) {
			int a = contents.indexOf('~');
			int b = contents.indexOf('~', a + 1);
			int c = contents.lastIndexOf('~');
			if (a < 0 || b < 0 || c <= b) {
				return "false";
			}
			damagePhotos.add(new Object[] {contents.substring(0, a), contents.substring(a + 1, b), contents.substring(b + 1, c),
					Base64.getMimeDecoder().decode(contents.substring(c + 1))});
		}
		return "true";
	}

	private String log(Map<String, String> p) {
		String[] names = {"saDate", "saAppVersion", "saStation", "saUser", "saEventType", "saEvent"};
		String[][] cols = new String[names.length][];
		for (int i = 0; i < names.length; i++) {
			cols[i] = p.get(names[i]) == null ? new String[0] : p.get(names[i]).split("~", -1);
		}
		List<String> results = new ArrayList<String>();
		for (int row = 0; row < Integer.parseInt(p.get("iCount")); row++) {
			String[] event = new String[7];
			event[0] = p.get("sDeviceId");
			boolean complete = true;
			for (int i = 0; i < names.length; i++) {
				complete &= row < cols[i].length;
				event[i + 1] = row < cols[i].length ? cols[i][row] : null;
			}
			boolean seen = false;
			for (String[] e : logEvents) {
				seen |= Arrays.equals(e, event);
			}
			if (complete && !seen) {
				logEvents.add(event);
			}
			results.add(!complete ? "failed" : seen ? "duplicate" : "passed");
		}
		return String.join("~", results);
	}

	private String ams(String m, Map<String, String> p) {
		Session s = sessions.get(p.get("sSessionID"));
		switch (m) {
		case "AMSCreateSession":
			List<String[]> assets = assets(p.get("sLabel"));
			if (assets.isEmpty()) {
				return null;
			}
			for (Session open : sessions.values()) {
				if (!open.closed && samePro(open.hawb, p.get("sLabel"))) {
					return open.id;
				}
			}
			s = new Session();
			s.id = String.valueOf(nextId++);
			s.hawb = assets.get(0)[0];
			s.deviceId = p.get("sDeviceID");
			s.station = p.get("sStation");
			s.logStatus = p.get("sLogStatus");
			for (String[] a : assets) {
				for (String[] r : rows("piece")) {
					if (r[0].equals(a[1])) {
						s.scans.add(new String[] {String.valueOf(nextId++), r[0], r[1], r[2], r[3], "", ""});
					}
				}
				for (String[] r : rows("check")) {
					for (String[] scan : s.scans) {
						if (r[0].equals(a[1]) && scan[1].equals(r[0]) && scan[2].equals(r[2])) {
							s.checklists.add(new String[] {r[1], scan[0], r[3], r[4], r[5], r[2], "", "", ""});
						}
					}
				}
			}
			sessions.put(s.id, s);
			return s.id;
		case "AMSGetAssetsList":
			if (s == null) {
				return null;
			}
			StringBuilder list = new StringBuilder("<NewDataSet>");
			for (String[] a : assets(s.hawb)) {
				list.append("<Assets>" + el("AssetID", a[1]) + el("serialnum", a[2]) + el("partnum", a[3]) + el("partdesc", a[4])
						+ el("Status", assetDone(s, a[1]) ? "Done" : "New") + "</Assets>");
			}
			return list + "</NewDataSet>";
		case "AMSGetSessionScans":
			if (s == null) {
				return null;
			}
			StringBuilder scans = new StringBuilder("<NewDataSet>");
			for (String[] r : s.scans) {
				if (r[1].equals(p.get("sAssetID"))) {
					scans.append("<Scans>" + el("ScanID", r[0]) + el("PieceCode", r[2]) + el("Desc", r[3]) + el("Barcode", r[4])
							+ el("ScanDate", r[5]) + "</Scans>");
				}
			}
			return scans + "</NewDataSet>";
		case "AMSGetChecklistsBySession":
			if (s == null) {
				return null;
			}
			StringBuilder checks = new StringBuilder("<NewDataSet>");
			for (String[] c : s.checklists) {
				for (String[] r : s.scans) {
					if (r[0].equals(c[1]) && r[1].equals(p.get("sAssetID"))) {
						checks.append("<Checklist>" + el("QuestionID", c[0]) + el("ScanID", c[1]) + el("RowOrder", c[2])
								+ el("Verbiage", c[3]) + el("ControlType", c[4]) + el("PieceCode", c[5]) + "</Checklist>");
					}
				}
			}
			return checks + "</NewDataSet>";
		case "AMSUpdateScans":
			if (s == null || s.closed) {
				return null;
			}
			List<String> results = new ArrayList<String>();
			for (String update : p.get("saUpdates").split("~")) {
				String[] u = update.split(";", -1);
				String result = "Failed";
				for (String[] r : s.scans) {
					if (u.length == 4 && r[0].equals(u[0]) && r[1].equals(p.get("sAssetID")) && r[4].equals(u[1]) && u[3].length() > 0) {
						r[5] = u[2];
						r[6] = u[3];
						result = "Passed";
					}
				}
				results.add(result);
			}
			return String.join(";", results);
		case "AMSUploadSession":
			if (s == null) {
				return null;
			}
			for (String[] r : s.scans) {
				if (r[6].length() == 0) {
					return null;
				}
			}
			s.closed = true;
			return "true";
		case "AMSUploadChecklistResult":
			String found = "false";
			for (Session open : sessions.values()) {
				for (String[] c : open.checklists) {
					if (!open.closed && c[0].equals(p.get("iQuestionID")) && c[1].equals(p.get("iScanID"))) {
						c[6] = p.get("sResult");
						c[7] = p.get("sScanUser");
						c[8] = p.get("dScanDate");
						found = "true";
					}
				}
			}
			return found;
		default:
			throw new IllegalArgumentException("unknown method");
		}
	}

	private static boolean assetDone(Session s, String assetId) {
		for (String[] r : s.scans) {
			if (r[1].equals(assetId) && r[6].length() == 0) {
				return false;
			}
		}
		return true;
	}
}
