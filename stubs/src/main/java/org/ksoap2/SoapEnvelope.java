// Stand-in for the ksoap2 SOAP client library (not served by Maven Central): the envelope version.
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
}
