// Stand-in for the ksoap2 SOAP client library (not served by Maven Central): an element holding elements.
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {
	String namespace;
	String name;
	ArrayList<String> names = new ArrayList<String>();
	ArrayList<Object> properties = new ArrayList<Object>();
	ArrayList<String> attributes = new ArrayList<String>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		properties.add(value);
		return this;
	}

	public Object getProperty(int index) {
		return properties.get(index);
	}

	public int getPropertyCount() {
		return properties.size();
	}

	/**
	 * A null value gives the string "null" here, where ksoap2 calls toString on it and throws.
	 */
	public String getPropertyAsString(int index) {
		return String.valueOf(properties.get(index));
	}

	public String getAttributeAsString(int index) {
		return attributes.get(index);
	}
}
