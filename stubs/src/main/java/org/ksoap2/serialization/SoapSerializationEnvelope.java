// Stand-in for the ksoap2 SOAP client library (not served by Maven Central): a SOAP 1.1 envelope,
// written from the request SoapObject and read back into SoapObject / SoapPrimitive elements.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.ksoap2.SoapEnvelope;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;
	SoapObject request;
	Object response;

	/**
	 * The version is ignored here, unlike ksoap2, whose envelope picks its namespaces from it.
	 */
	public SoapSerializationEnvelope(int version) {
	}

	/**
	 * A request that is not a SoapObject throws ClassCastException here, unlike ksoap2, which
	 * keeps any object.
	 */
	public void setOutputSoapObject(Object request) {
		this.request = (SoapObject) request;
	}

	public Object getResponse() {
		if (response instanceof SoapObject && ((SoapObject) response).getPropertyCount() > 0) {
			return ((SoapObject) response).getProperty(0);
		}
		return null;
	}

	public byte[] write() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soap:Body>");
		String prefix = dotNet ? "" : "n0:";
		sb.append("<" + prefix + request.name + (dotNet ? " xmlns" : " xmlns:n0") + "=\"" + escape(request.namespace) + "\">");
		for (int i = 0; i < request.properties.size(); i++) {
			String name = request.names.get(i);
			Object value = request.properties.get(i);
			if (value == null) {
				sb.append("<" + name + " xsi:nil=\"true\"/>");
			} else {
				sb.append("<" + name + ">" + escape(value.toString()) + "</" + name + ">");
			}
		}
		sb.append("</" + prefix + request.name + "></soap:Body></soap:Envelope>");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	public void parse(InputStream in) throws IOException {
		final ArrayList<SoapObject> stack = new ArrayList<SoapObject>();
		final StringBuilder text = new StringBuilder();
		final Object[] root = new Object[1];
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(in, new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes atts) {
					SoapObject o = new SoapObject(uri, localName);
					for (int i = 0; i < atts.getLength(); i++) {
						o.attributes.add(atts.getValue(i));
					}
					stack.add(o);
					text.setLength(0);
				}

				@Override
				public void characters(char[] ch, int start, int length) {
					text.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) {
					SoapObject o = stack.remove(stack.size() - 1);
					Object value = o.properties.isEmpty() ? new SoapPrimitive(o.namespace, o.name, text.toString()) : o;
					text.setLength(0);
					if (stack.isEmpty()) {
						root[0] = value;
					} else {
						stack.get(stack.size() - 1).addProperty(o.name, value);
					}
				}
			});
		} catch (Exception e) {
			throw new IOException("Unreadable SOAP reply: " + e.getMessage(), e);
		}
		Object body = child(root[0], "Body");
		Object first = body instanceof SoapObject && ((SoapObject) body).getPropertyCount() > 0 ? ((SoapObject) body).getProperty(0) : null;
		if (first instanceof SoapObject && ((SoapObject) first).name.equals("Fault")) {
			// A fault becomes a plain IOException carrying the fault string, unlike ksoap2, which
			// reports it as a SoapFault.
			throw new IOException(String.valueOf(child(first, "faultstring")));
		}
		if (first == null) {
			throw new IOException("SOAP reply has no body");
		}
		response = first;
	}

	private static Object child(Object o, String name) {
		if (o instanceof SoapObject) {
			SoapObject so = (SoapObject) o;
			for (int i = 0; i < so.names.size(); i++) {
				if (so.names.get(i).equals(name)) {
					return so.properties.get(i);
				}
			}
		}
		return null;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
