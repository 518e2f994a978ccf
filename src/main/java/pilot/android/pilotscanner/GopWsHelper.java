/*
 * Wraps the SOAP calls the scanner app makes to its tracking and printing web services, with one
 * static method or AsyncTask per remote operation. Every call follows the same pattern: build a
 * SoapObject with the operation's parameters, wrap it in a SOAP 1.1 envelope flagged for .NET,
 * post it through HttpTransportSE, then turn the single response into a string, array, list, count
 * or boolean. Most lookups catch their own failures and return a fallback value, while
 * getProFromLabel and getProFromPro let network and parse errors reach the caller. The print tasks
 * run the call off the UI thread, tag the ScannedItem's printer string with ':Done' on success and
 * refresh the item's adapter afterwards. Those tasks and getForcedUpdatesFromVersion read debug
 * switches through the static activity and sp fields, so both fields must be set before they run.
 */
package pilot.android.pilotscanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParserException;

/**
 * GopWsHelper is used to make the GOP webservice calls. This is done
 * so that the web service logic is contained in one place and other 
 * sections of code can stay simpler and more readable. The activity and sp fields
 * supply the debug preferences read by some of the calls.
 */
@SuppressLint("DefaultLocale")
public class GopWsHelper {
	
	/**
	 * Used only to resolve preference key strings from resources. Nothing in this class assigns
	 * it, so code outside must set it before any print task or getForcedUpdatesFromVersion runs,
	 * or those calls fail with a NullPointerException. Inside the print tasks that exception is
	 * caught and logged as a failed print.
	 */
	static Activity activity;
	/**
	 * Preferences holding the debug switches: one skips the upload in every print task, and one
	 * adds beta builds to the update check. It has the same setup requirement as activity, because
	 * nothing in this class assigns it.
	 */
	static SharedPreferences sp;
	
	/**
	 * Given a label reference number, get the associated PRO.
	 * Returns null when the service gives no result.
	 */
	public static String getProFromLabel(String ref) throws HttpResponseException, IOException, XmlPullParserException{
		// Each call builds its own namespace, endpoint, operation name and SOAPAction locally, so
		// nothing is shared between calls. The SOAPAction must be the namespace followed by the
		// operation name for the service to route the request.
		String NAMESPACE = "http://www.freightco.example/";
    	String URL ="http://mobilews.freightco.example/mobileservice.asmx";
        String METHOD_NAME = "GetProFromLabelNum";
        String SOAP_ACTION="http://www.freightco.example/GetProFromLabelNum";
        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        Request.addProperty("sRefNum",ref);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        // With this ksoap2 flag set, parameters are serialized in the namespace-qualified form
        // that ASP.NET services expect. Without it the service would not see the sRefNum value.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE transp = new HttpTransportSE(URL);
        // This is a blocking HTTP round trip, so Android requires the method to be called from a
        // background thread. Transport and XML errors are not caught here; they propagate through
        // the throws clause.
        transp.call(SOAP_ACTION, envelope);
        SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
        // A missing response body returns null instead of a PRO, so callers must check for null
        // before using the result.
        if(result == null){
        	return null;
        }
        String str = (String) result.getValue();
        // Left-pads to exactly nine characters by keeping the last nine characters of nine zeros
        // plus the value. For example, "12345" becomes "00000000012345", and substring(5) gives
        // "000012345". A value longer than nine characters keeps only its last nine characters, so
        // "1234567890" gives "234567890".
        str = ("000000000"+str).substring(str.length());
        Logger.logGetFrom("GetProFromLabel", ref, str);
        return str;
	}
	
	/**
     * Given a reference number, query the GOP web service and get its associated
     * PRO numbers. Returns an array of PRO numbers.
     */
    public static String[] getProFromRef(String ref) throws HttpResponseException, IOException, XmlPullParserException{
    	String NAMESPACE = "http://www.freightco.example/";
    	String URL ="http://mobilews.freightco.example/mobileservice.asmx";
        String METHOD_NAME = "GetProFromRefNum";
        String SOAP_ACTION="http://www.freightco.example/GetProFromRefNum";
        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        Request.addProperty("sRefNum",ref);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE transp = new HttpTransportSE(URL);
        // Unlike getProFromLabel, this method swallows every transport or parse exception and only
        // logs it. The result then stays null, and the method returns null, so network failure and
        // "no result" look the same to the caller.
        SoapPrimitive result = null;
        try{
        	transp.call(SOAP_ACTION, envelope);
        	result = (SoapPrimitive) envelope.getResponse();
        }catch(Exception e){
        	Log.i("getProFromRef: ", "Exception - " + e.getMessage());
        }
        if(result == null){
        	return null;
        }
        String str = (String) result.getValue();
        Log.i("PilotScanner","GopWsHelper: getProFromRef: " + str);
        Logger.logGetFrom("GetProsFromRef", ref, str);
        // The service answers with a comma-separated list, and each PRO is padded to nine
        // characters as in getProFromLabel. For example, "123,4567" yields "000000123" in the loop
        // and "000004567" from the tail, while "123,4567," yields the same two because the tail is
        // empty. An empty item between commas, as in "1,,2", becomes "000000000".
        if(str.contains(",")){
        	ArrayList<String> pros = new ArrayList<String>();
        	// Each pass cuts off the text up to the first comma and keeps the rest in str. When
        	// the loop ends, str holds whatever follows the last comma.
        	while(str.contains(",")){
        		String nextPro = str.substring(0,str.indexOf(','));
        		str = str.substring(str.indexOf(',')+1);
        		nextPro = ("000000000"+nextPro).substring(nextPro.length());
        		pros.add(nextPro);
        	}
        	// The pro after the last comma, where the list does not end with one
        	if(str.length() > 0){
        		pros.add(("000000000"+str).substring(str.length()));
        	}
        	return pros.toArray(new String[0]);
        }else{
        	// A single PRO, or an empty reply, lands here. An empty string pads to "000000000"
        	// instead of giving an empty array.
        	return new String[]{("000000000"+str).substring(str.length())};
        }
    }
    
    /**
     * Given a valid PRO get the associated siblings. Returns an array of PROs.
     */
    public static String[] getProFromPro(String pro) throws HttpResponseException, IOException, XmlPullParserException{
		// Mirrors getProFromRef in its request and parsing, except that exceptions propagate to
		// the caller. The PRO is still sent under the parameter name sRefNum, which is the name
		// this operation is called with.
		String NAMESPACE = "http://www.freightco.example/";
    	String URL ="http://mobilews.freightco.example/mobileservice.asmx";
        String METHOD_NAME = "GetProFromProNum";
        String SOAP_ACTION="http://www.freightco.example/GetProFromProNum";
        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        Request.addProperty("sRefNum",pro);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE transp = new HttpTransportSE(URL);
        transp.call(SOAP_ACTION, envelope);
        SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
        if(result == null){
        	return null;
        }
        String str = (String) result.getValue();
        Log.i("PilotScanner","GopWsHelper: getProFromPro: " + str);
        Logger.logGetFrom("GetProsFromPro", pro, str);
        // Parses the comma list exactly as getProFromRef does. Every sibling PRO is left-padded or
        // cut to nine characters, and a trailing comma adds no empty entry.
        if(str.contains(",")){
        	ArrayList<String> pros = new ArrayList<String>();
        	while(str.contains(",")){
        		String nextPro = str.substring(0,str.indexOf(','));
        		str = str.substring(str.indexOf(',')+1);
        		nextPro = ("000000000"+nextPro).substring(nextPro.length());
        		pros.add(nextPro);
        	}
        	// The pro after the last comma, where the list does not end with one
        	if(str.length() > 0){
        		pros.add(("000000000"+str).substring(str.length()));
        	}
        	return pros.toArray(new String[0]);
        }else{
        	return new String[]{("000000000"+str).substring(str.length())};
        }
    }

    /**
     * Get a list of acceptable station codes.
     */
    public NodeList getStationCodes(){
    	
    	// This is an instance method, unlike most members here, so callers need a GopWsHelper
    	// object. It also posts to a different endpoint from the PRO lookups.
    	String NAMESPACE = "http://www.freightco.example/";
    	String URL ="http://ws.aircargo.example/wsdriverapp/wsdriverapp/mobileservice.asmx";
        String METHOD_NAME = "GetStationCodesForMobile";
        String SOAP_ACTION="http://www.freightco.example/GetStationCodesForMobile";
        
        try{
        	SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        	envelope.dotNet = true;
        	envelope.setOutputSoapObject(Request);
        	HttpTransportSE transp = new HttpTransportSE(URL);
        	transp.call(SOAP_ACTION, envelope);
            SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
            
            // The service returns an XML document as a plain string, so it is parsed again with
            // the platform DOM parser. A null response throws a NullPointerException on toString,
            // which the catch below turns into a null return.
            DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
            DocumentBuilder builder=factory.newDocumentBuilder();
            StringReader sr=new StringReader(result.toString());
            InputSource is=new InputSource(sr);
            Document d=builder.parse(is);
            // Returns the live NodeList of every STATION element in document order. The caller
            // reads the station codes from these nodes, and an empty list means the document had
            // no STATION elements.
            NodeList nl=d.getElementsByTagName("STATION");
            return nl;
        }catch(Exception e){
        	return null;
        }
    }
    
    /**
     * Get a list of the drivers for a given station.
     */
    public List<String> getDriversFromStation(String station){
    	
    	String NAMESPACE = "http://www.freightco.example/";
    	String URL ="http://ws.freightco.example/wsdriverapp/wsdriverapp/mobileservice.asmx";
        String METHOD_NAME = "GetDriversForStationMobile";
        String SOAP_ACTION="http://www.freightco.example/GetDriversForStationMobile";
        // Created before the try block so that the catch can still return it. After a mid-loop
        // failure the caller gets the drivers parsed so far, and after an early failure an empty
        // list, never null.
        List<String> trucks = new ArrayList<String>();
        
        try{
        	SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        	Request.addProperty("sStation", station);
        	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        	envelope.dotNet = true;
        	envelope.setOutputSoapObject(Request);
        	HttpTransportSE transp = new HttpTransportSE(URL);
        	transp.call(SOAP_ACTION, envelope);
            SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
            
            DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
            DocumentBuilder builder=factory.newDocumentBuilder();
            StringReader sr=new StringReader(result.toString());
            InputSource is=new InputSource(sr);
            Document d=builder.parse(is);
            NodeList nl=d.getElementsByTagName("DRIVER");
            String trucksStr = "";
            String prefix = "";
            // Each DRIVER element's text content is split into lines. The first non-blank line is
            // taken as the id and the next non-blank line as the name, both trimmed and
            // upper-cased. For example, "\n  d12\n  john doe\n" gives "D12-JOHN DOE".
            for(int i = 0; i<nl.getLength(); i++){
            	String item = nl.item(i).getTextContent();
            	String[] splits = item.split("\n");
            	int j = 0;
            	while(j<splits.length && splits[j].trim().length() == 0){
            		j++;
            	}
            	String id = "";
            	String name = "";
            	// An element with no non-blank line at all is skipped. One with an id but no name
            	// is still added, with an empty name, for example "D12-".
            	if(j < splits.length){
            		id = splits[j].trim().toUpperCase();
            		j++;
            		while(j<splits.length && splits[j].trim().length() == 0){
                		j++;
                	}
            		if(j < splits.length && splits[j].trim().length() > 0){
            			name = splits[j].trim().toUpperCase();
            		}
            		trucks.add(id + "-" + name);
            		// Builds a comma-joined copy of the list only for the log entry; the list
            		// itself is what callers use.
            		trucksStr += prefix + id + "-" + name;
            		prefix = ",";
            	}
            }
            Logger.logGetFrom("GetTrucksFromStation", station, trucksStr);
            return trucks;
        }catch(Exception e){
        	Logger.logException(e);
        	e.printStackTrace();
        	return trucks;
        }
	}
    
    /**
     * Convert a date into a SOAP friendly date string.
     */
    public static String getSOAPDateString(Date itemValue)
    {
    	 // The literal 'Z' marks the output as UTC, which is why the formatter's time zone is
    	 // forced to UTC below. For example, new Date(0) formats as "1970-01-01T00:00:00Z".
    	 // Locale.US keeps the digits ASCII on devices with other locales.
    	 String lFormatTemplate = "yyyy-MM-dd'T'HH:mm:ss'Z'";
         // A new formatter is created on every call, so concurrent callers never share
         // SimpleDateFormat state.
         SimpleDateFormat lDateFormat = new SimpleDateFormat(lFormatTemplate, Locale.US);
         lDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
         return lDateFormat.format(itemValue);
    }
    
    /**
     * Check this device has permission to use PilotScanner.
     */
    public static Boolean isAuthorized() {
    	String NAMESPACE = "http://www.freightco.example/";
    	String URL ="http://mobilews.freightco.example/mobileservice.asmx";
        String METHOD_NAME = "IsScannerDeviceAuthorized";
        String SOAP_ACTION="http://www.freightco.example/IsScannerDeviceAuthorized";

        try {
        	Log.i("PilotScanner","isAuthorized: trying");
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            // The check is per station and per device: the current station setting and this
            // device's UUID must both match a registered entry on the server.
            Request.addProperty("sStation", Settings.currentStation);
            Request.addProperty("sDeviceID", DeviceUuidFactory.getDeviceUuid().toString());

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(Request);
            HttpTransportSE transp = new HttpTransportSE(URL);
            transp.call(SOAP_ACTION, envelope);
            Log.i("PilotScanner","isAuthorized: call");
            SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
            Log.i("PilotScanner","isAuthorized: result = " + result.toString());
            // Boolean.parseBoolean is true only for the text "true", ignoring case. Any other
            // reply, a null response (NullPointerException) or a network error gives false, so a
            // failed call reads as "not authorized".
            return Boolean.parseBoolean(result.toString());
        } catch (Exception e) {
        	e.printStackTrace();
        	Log.i("PilotScanner","isAuthorized: Exception");
        	return false;
        }
    }
    
    /**
     * Add this device to the database so that it can be granted permissions.
     */
    public static String registerDevice()
    {
    	String NAMESPACE = "http://www.freightco.example/";
    	String URL ="http://mobilews.freightco.example/mobileservice.asmx";
        String METHOD_NAME = "InsertScannerDevice";
        String SOAP_ACTION="http://www.freightco.example/InsertScannerDevice";
        
        try {
            // Sends the same device UUID and station that isAuthorized checks, together with
            // model, OS release and app version for the server's records.
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            Request.addProperty("sDeviceID", DeviceUuidFactory.getDeviceUuid().toString());
            Request.addProperty("sStation", Settings.currentStation);
            Request.addProperty("sModel", Build.MODEL);
            Request.addProperty("sOSVersion", Build.VERSION.RELEASE);
            Request.addProperty("sAppVersion", Settings.versionName);
            
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(Request);
            HttpTransportSE transp = new HttpTransportSE(URL);
            transp.call(SOAP_ACTION, envelope);
            SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
            return result.toString();
        } catch (Exception e) {
        	e.printStackTrace();
        	// On failure the exception message is returned in place of the server reply. Callers
        	// receive a String either way and can only tell the two apart by content; the message
        	// may also be null.
        	return e.getMessage();
        }
        
    }
    
    /**
     * Get a list of additional printers based on the station code.
     */
    public static ArrayList<String> getPrintersFromStation(String station){
    	// Uses a different namespace and endpoint from the freight lookups; the namespace must
    	// match this service or the operation is not found.
    	String NAMESPACE = "http://www.aircargo.example/";
    	String URL ="http://ws.aircargo.example/wspilottrack/wspilottrack.asmx";
        String METHOD_NAME = "GetAdditionalPrinters";
        String SOAP_ACTION="http://www.aircargo.example/GetAdditionalPrinters";
        ArrayList<String> printers = new ArrayList<String>();
        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            Request.addProperty("sStation", station);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(Request);
            HttpTransportSE transp = new HttpTransportSE(URL);
            transp.call(SOAP_ACTION, envelope);
            // This response is a complex object, not a primitive. The path
            // getProperty(1).getProperty(0) descends a fixed two levels to the object whose
            // children are the printer rows. Each row's first property is the printer name.
            SoapObject result = (SoapObject) envelope.getResponse();
            SoapObject obj = (SoapObject) ((SoapObject) result.getProperty(1)).getProperty(0);
            int count = obj.getPropertyCount();
            String printersStr = "";
            String prefix = "";
            // Each printer name is added to the list as it is read, so an exception midway leaves
            // a partial list. Failure before the loop returns an empty list, never null.
            for (int i=0;i<count;i++) {
	            SoapObject printer = (SoapObject) obj.getProperty(i);
	            printers.add(printer.getPropertyAsString(0));
	            printersStr += prefix + ((SoapObject) obj.getProperty(i)).getPropertyAsString(0);
	            prefix = ",";
            }
            Log.i("PilotScanner","getAdditionalPrinters: " + printersStr);
            Logger.logGetFrom("GetPrintersFromStation", station, printersStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return printers;
    }
    
    /**
     * Send the labels for the item's PRO to the item's printer.
     */
    public static class PrintLabelTask extends AsyncTask<ScannedItem, Void, ScannedItem> {
    	
    	/**
    	 * Sends a direct print request for the item's labels. The printer string is then tagged
    	 * with ':Done' when the service answers "true". Only the first ScannedItem passed to
    	 * execute is used.
    	 */
    	@Override
    	protected ScannedItem doInBackground(ScannedItem... item) {
        	String NAMESPACE = "http://www.aircargo.example/";
        	String URL ="http://ws.aircargo.example/wspilottrack/wspilottrack.asmx";
            String METHOD_NAME = "PrintLabelsForPronumAirtrak";
            String SOAP_ACTION="http://www.aircargo.example/PrintLabelsForPronumAirtrak";
            
            // The PRO and printer are copied before the printer field is rewritten below, so the
            // log records the printer as it was when the task started.
            String pro = item[0].proNumber;
            String printer = item[0].printer;
            
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            Request.addProperty("sPro", item[0].proNumber);
            Request.addProperty("sPrinter", item[0].printer);
            Request.addProperty("sPassword", "<PRINT_PASSWORD>");
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
            	SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(Request);
            HttpTransportSE transp = new HttpTransportSE(URL);
            SoapPrimitive result = null;
            String resultStr;
            try {
	            // When the debug preference is on, the upload is skipped entirely and result stays
	            // null.
	            if(!sp.getBoolean(activity.getString(R.string.debugDisableUploadingBoxPrefStr), false)){
	                Log.i("PilotScanner","PrintLabelTask: uploading print to " + item[0].printer);
	                transp.call(SOAP_ACTION, envelope);
	                result = (SoapPrimitive) envelope.getResponse();
	            }
	            // A printer tagged ':Printing' is cut back to its first six characters before any
	            // ':Done' tag is appended, so the two tags never stack.
	            if(item[0].printer.endsWith(":Printing")){
	            	item[0].printer = item[0].printer.substring(0,6);
	            }
        		// Success needs the exact reply "true", which is case-sensitive here. Anything
        		// else leaves the printer string untagged and is logged as "Failed".
        		if(result.toString().equals("true")){
        			item[0].printer = item[0].printer.concat(":Done");
        			resultStr = "Printed";
        		}else{
        			resultStr = "Failed";
        		}
            } catch (Exception e) {
            	e.printStackTrace();
            	resultStr = "Exception";
            }
            Log.i("PilotScanner","PrintLabelTask: printing result: " + result);
            Logger.logPrint("LabelDirect", pro, printer, resultStr);
            return item[0];
    	}
    	
    	/**
    	 * Runs on the UI thread after doInBackground and refreshes the list that shows the item,
    	 * so the changed printer tag becomes visible.
    	 */
    	@Override
    	protected void onPostExecute(ScannedItem item){
    		item.adapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Registers the PRO and printer with the server's label print table instead of printing
     * directly. It is skipped when the item is already tagged ':Done' or ':Printing', which keeps
     * the same item from being registered twice.
     */
    public static class PrintLabelTaskWithCheck extends AsyncTask<ScannedItem, Void, ScannedItem> {
    	
    	boolean print =  false;
    	
    	@Override
    	protected ScannedItem doInBackground(ScannedItem... item) {
        	String NAMESPACE = "http://www.aircargo.example/";
        	String URL ="http://ws.aircargo.example/wspilottrack/wspilottrack.asmx";
            String METHOD_NAME = "AddProToPrintLabelDB";
            String SOAP_ACTION="http://www.aircargo.example/AddProToPrintLabelDB";
            
            String pro = item[0].proNumber;
            String printer = item[0].printer;
            
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            Request.addProperty("sPro", item[0].proNumber);
            Request.addProperty("sPrinter", item[0].printer);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
            	SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(Request);
            HttpTransportSE transp = new HttpTransportSE(URL);
            SoapPrimitive result = null;
            String resultStr = "";
            try {
            	Log.i("PilotScanner","PrintLabelTaskWithCheck: printer str = " + item[0].printer);
	            // The upload runs only when the debug switch is off and the printer string has
	            // neither tag. Otherwise nothing is sent and the log records "Invalid".
	            if(!sp.getBoolean(activity.getString(R.string.debugDisableUploadingBoxPrefStr), false) && !item[0].printer.endsWith(":Done") && !item[0].printer.endsWith(":Printing")){
	                Log.i("PilotScanner","PrintLabelTaskWithCheck: uploading print to " + item[0].printer);
	                transp.call(SOAP_ACTION, envelope);
	                result = (SoapPrimitive) envelope.getResponse();
	                Log.i("PilotScanner","AddProToPrintLabelDB: " + result);
	                // A reply of "true" is logged as "Printed" and anything else as "Duplicate".
	                // In both cases the item is tagged ':Done' below, so a rejected entry is not
	                // retried by this task.
	                resultStr = (result.toString().equals("true")) ? "Printed" : "Duplicate";
            	    if(item[0].printer.endsWith(":Printing")){
                    	item[0].printer = item[0].printer.substring(0,6);
                    }
	            	item[0].printer = item[0].printer.concat(":Done");
	            }else{
	            	resultStr = "Invalid";
	            }
            } catch (Exception e) {
            	e.printStackTrace();
            	resultStr = "Exception";
            }
            Logger.logPrint("LabelDB", pro, printer, resultStr);
            return item[0];
    	}
    	
    	/**
    	 * Refreshes the item's adapter on the UI thread so the new tag is shown.
    	 */
    	@Override
    	protected void onPostExecute(ScannedItem item){
    		item.adapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Direct print of the item's HAWB. It follows the same flow as PrintLabelTask, but the reply
     * is parsed with Boolean.parseBoolean, so "TRUE" also counts as success.
     */
    public static class PrintHawbTask extends AsyncTask<ScannedItem, Void, ScannedItem> {
    	
    	@Override
    	protected ScannedItem doInBackground(ScannedItem... item) {
        	String NAMESPACE =  "http://www.aircargo.example/";
	        String URL = "http://ws.aircargo.example/wspilottrack/wspilottrack.asmx";
	        String METHOD_NAME = "PrintHawbForPronumAirtrak";
	        String SOAP_ACTION="http://www.aircargo.example/PrintHawbForPronumAirtrak";
            String pro = item[0].proNumber;
            String printer = item[0].printer;
            String resultStr = "";
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            Request.addProperty("sPro", item[0].proNumber);
            Request.addProperty("sPrinter", item[0].printer);
            Request.addProperty("sPassword", "<PRINT_PASSWORD>");
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
            	SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(Request);
            HttpTransportSE transp = new HttpTransportSE(URL);
            SoapPrimitive result = null;
            // Stays false unless the call succeeds and the reply parses as true. That covers the
            // debug-skip path and any exception thrown before the parse.
            boolean printed = false;
            try {
	            if(!sp.getBoolean(activity.getString(R.string.debugDisableUploadingBoxPrefStr), false)){
	                Log.i("PilotScanner","PrintLabelTask: uploading print to " + item[0].printer);
	                transp.call(SOAP_ACTION, envelope);
	                result = (SoapPrimitive) envelope.getResponse();
	                printed = Boolean.parseBoolean(result.toString());
	            }else{
	            	resultStr = "Invalid";
	            }
	            // Removes a ':Printing' tag by keeping the first six characters, as in
	            // PrintLabelTask, before the success check may append ':Done'.
	            if(item[0].printer.endsWith(":Printing")){
	            	item[0].printer = item[0].printer.substring(0,6);
	            }
        		if(printed){
        			item[0].printer = item[0].printer.concat(":Done");
        			resultStr = "Printed";
        		}else{
        			resultStr = "Failed";
        		}
            } catch (Exception e) {
            	e.printStackTrace();
            }
            Log.i("PilotScanner","PrintLabelTask: printing result: " + printed);
            Logger.logPrint("HawbDirect", pro, printer, resultStr);
            return item[0];
    	}
    	
    	/**
    	 * Notifies the item's adapter on the UI thread so the list reflects the printer tag.
    	 */
    	@Override
    	protected void onPostExecute(ScannedItem item){
    		item.adapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Registers the PRO and printer in the server's HAWB print table. Unlike
     * PrintLabelTaskWithCheck it does not skip items already tagged ':Done' or ':Printing'; only
     * the debug switch stops the upload.
     */
    public static class PrintHawbTaskWithCheck extends AsyncTask<ScannedItem, Void, ScannedItem> {
    	
    	@Override
    	protected ScannedItem doInBackground(ScannedItem... item) {
        	String NAMESPACE = "http://www.aircargo.example/";
        	String URL ="http://ws.aircargo.example/wspilottrack/wspilottrack.asmx";
            String METHOD_NAME = "AddProToPrintHawbDB";
            String SOAP_ACTION="http://www.aircargo.example/AddProToPrintHawbDB";
            
            String pro = item[0].proNumber;
            String printer = item[0].printer;
            
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            Request.addProperty("sPro", item[0].proNumber);
            Request.addProperty("sPrinter", item[0].printer);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
            	SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(Request);
            HttpTransportSE transp = new HttpTransportSE(URL);
            SoapPrimitive result = null;
            String resultStr = "";
            try {
	            if(!sp.getBoolean(activity.getString(R.string.debugDisableUploadingBoxPrefStr), false)){
	                Log.i("PilotScanner","PrintHawbTaskWithCheck: uploading print to " + item[0].printer);
	                transp.call(SOAP_ACTION, envelope);
	                result = (SoapPrimitive) envelope.getResponse();
	                Log.i("PilotScanner","AddProToPrintHawbDB: " + result);
	                // Both the "true" reply and any other reply end with the printer tagged
	                // ':Done'; only the log entry differs between "Printed" and "Duplicate".
	                resultStr = (result.toString().equals("true")) ? "Printed" : "Duplicate";
            	    if(item[0].printer.endsWith(":Printing")){
                    	item[0].printer = item[0].printer.substring(0,6);
                    }
	            	item[0].printer = item[0].printer.concat(":Done");
	            }else{
	            	resultStr = "Invalid";
	            }
            } catch (Exception e) {
            	e.printStackTrace();
            	resultStr = "Exception";
            }
            Logger.logPrint("HawbDB", pro, printer, resultStr);
            return item[0];
    	}
    	
    	/**
    	 * Refreshes the item's adapter on the UI thread after the background call.
    	 */
    	@Override
    	protected void onPostExecute(ScannedItem item){
    		item.adapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Collect the ids from the first branch of the response and map them
     * to the values found in the second branch.
     */
    public static void get(SoapObject obj, ItemData data){
		// Walks a fixed path of first and second children down the first branch to the list of id
		// elements. A response with a different shape throws a ClassCastException or an index
		// error, which is not caught here.
		SoapObject o = (SoapObject) obj.getProperty(0);
		o = (SoapObject) ((SoapObject) o.getProperty(0)).getProperty(0);
		o = (SoapObject) o.getProperty(0);
		o = (SoapObject) ((SoapObject) ((SoapObject) o.getProperty(1)).getProperty(0)).getProperty(0);
		int count = o.getPropertyCount();
		for(int i = 0; i < count; i++){
			// Collects the first attribute of each child, in order, so that the position of an id
			// matches the position of its value in the second branch.
			data.ids.add(((SoapObject) o.getProperty(i)).getAttributeAsString(0));
		}
		o = (SoapObject) obj.getProperty(1);
		o = (SoapObject) ((SoapObject) o.getProperty(0)).getProperty(0);
			count = o.getPropertyCount();
			// Starts at 1, so the value at position 0 is never mapped. Each remaining value i is
			// stored under ids[i]. For example, ids ["a","b","c"] with values at positions 1 and 2
			// gives basic {"b": v1, "c": v2}.
			for(int i = 1; i < count; i++){
				// A non-primitive value or a missing id at that index throws; the empty catch
				// skips just that entry and continues with the next index.
				try	{
					data.basic.put(data.ids.get(i), (String) ((SoapPrimitive) o.getProperty(i)).getValue());
					Log.i("PilotScanner", ": " + data.ids.get(i) + " : " + ((SoapPrimitive)o.getProperty(i)).getValue());
				}catch(Exception e){
				}
			}
		
	}
    
    /**
     * Returns the service's detail text unchanged, or an empty string when the call, the cast or a
     * null response fails.
     */
    public static String getShipmentDetailsFromPro(String proNum)
    {
    	 String NAMESPACE = "http://www.freightco.example/";
         String URL = "http://mobilews.freightco.example/mobileservice.asmx";
         String METHOD_NAME = "CopilotDetailTrackForMobile";
         String SOAP_ACTION="http://www.freightco.example/CopilotDetailTrackForMobile";

         try {
        	 Log.i("PilotScanner","getShipmentDetails: checking for details: " + proNum);
             SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
             request.addProperty("sProNum", proNum);
             SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                     SoapEnvelope.VER11);
             envelope.dotNet = true;
             envelope.setOutputSoapObject(request);
             HttpTransportSE transp = new HttpTransportSE(URL);
             transp.call(SOAP_ACTION, envelope);
             SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
             Log.i("PilotScanner","getShipmentDetails: checked for details:  " + proNum);
             Logger.logGetFrom("GetShipmentDetailsFromPro", proNum, result.toString());
             return result.toString();
         } catch (Exception e) {
        	 e.printStackTrace();
         	return "";
         }
    }
    
    public static String getShipmentTraceNotes(String proNum)
    {
    	String NAMESPACE = "http://www.freightco.example/";
        String URL = "http://mobilews.freightco.example/mobileservice.asmx";
        String METHOD_NAME = "TraceNotes";
        try {
        String SOAP_ACTION="http://www.freightco.example/TraceNotes";
        Log.i("PilotScanner","getShipmentTraceNotes: checking for details: " + proNum);
             SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
             // This operation takes the PRO under the parameter name HAWB, unlike the sProNum used
             // by the other shipment lookups.
             request.addProperty("HAWB", proNum);
             SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                     SoapEnvelope.VER11);
             envelope.dotNet = true;
             envelope.setOutputSoapObject(request);
             HttpTransportSE transp = new HttpTransportSE(URL);
             // A socket timeout is caught here only to log it; the code then still reads the
             // envelope. If that gives no usable primitive, the outer catch returns "No results
             // found", the same text as any other failure.
             try {
            	 transp.call(SOAP_ACTION, envelope);
             } catch (SocketTimeoutException e) {
            	 Log.i("PilotScanner","getShipmentTraceNotes: Socket Timeout! for " + proNum);
             }
             SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
             return result.toString();
         } catch (Exception e) {
        	 e.printStackTrace();
         	 return "No results found";
         }
    }
    
    public static String getDockLocationScansAllByPro(String proNum)
    {
    	String NAMESPACE = "http://www.freightco.example/";
        String URL = "http://mobilews.freightco.example/mobileservice.asmx";
        String METHOD_NAME = "GetDockLocationScansAllByPro";
        try {
        String SOAP_ACTION="http://www.freightco.example/GetDockLocationScansAllByPro";
        Log.i("PilotScanner","GetDockLocationScansAllByPro: checking for details: " + proNum);
             SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
             request.addProperty("sProNum", proNum);
             SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                     SoapEnvelope.VER11);
             envelope.dotNet = true;
             envelope.setOutputSoapObject(request);
             HttpTransportSE transp = new HttpTransportSE(URL);
             transp.call(SOAP_ACTION, envelope);
             // A response that is not a single primitive fails the cast. It is reported as "No
             // results found", the same text returned after a transport failure, so callers cannot
             // tell an empty result from an error.
             try{
            	 SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
                 Logger.logGetFrom("getDockLocationScansAllByPro: ", proNum, result.toString());
                 return result.toString();
             } catch (ClassCastException e){
            	 Log.i("PilotScanner","GetDockLocationScansAllByPro: No Dock Locations for " + proNum);
            	return "No results found";
             }
         } catch (Exception e) {
        	 e.printStackTrace();
         }
         return "No results found";
    }
    
    public static String getForcedUpdatesFromVersion(String versionCode) {
        String NAMESPACE = "http://www.freightco.example/";
        String URL = "http://mobilews.freightco.example/mobileservice.asmx";
        String METHOD_NAME = "CheckForForcedUpdates";
        String SOAP_ACTION="http://www.freightco.example/CheckForForcedUpdates";

        try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sApp", "PilotScanner");
            request.addProperty("sVersionCode", versionCode);
            // Reads the include-beta debug switch, so activity and sp must be set before this
            // call. Otherwise the NullPointerException is caught and the method returns an empty
            // string, which looks the same as "no update".
            request.addProperty("bIncludeBeta", sp.getBoolean(activity.getString(R.string.debugIncludeBetaUpdatesBoxPrefStr), false));
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE transp = new HttpTransportSE(URL);
            transp.call(SOAP_ACTION, envelope);
            SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
            Log.i("PilotScanner","getForcedUpdatesFromVersion: checked for updates:  " + result);
            Logger.logGetFrom("getForcedUpdatesFromVersion", versionCode, result.toString());
            // The reply is trimmed, so surrounding whitespace or newlines from the service do not
            // affect comparisons by the caller.
            return result.toString().trim();
        } catch (Exception e) {
        	e.printStackTrace();
        	return "";
        }
    }
    
    public static String[] getLabelsFromPro(String pro){
		String NAMESPACE = "http://www.freightco.example/";
    	String URL ="http://mobilews.freightco.example/mobileservice.asmx";
        String METHOD_NAME = "GetLabelsFromPro";
        String SOAP_ACTION="http://www.freightco.example/GetLabelsFromPro";
        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        Request.addProperty("sPro",pro);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE transp = new HttpTransportSE(URL);
        // Starts as an empty array, which is returned on any failure or a null response.
        String[] labels = {};
        try{
        	transp.call(SOAP_ACTION, envelope);
            SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
            if(result != null){
            	String str = (String) result.getValue();
            	Log.i("PilotScanner","GopWsHelper: GetLabelsFromPro: " + str);
            	Logger.logGetFrom("GetLabelsFromPro",pro,str);
            	// Labels are separated by semicolons. Trailing empty items are dropped by
            	// String.split, so "A;B;" gives ["A","B"], while an empty reply gives one empty
            	// string, not an empty array.
            	labels = str.split(";");
            }
        }catch(Exception e){
        	e.printStackTrace();
        }
        return labels;
	}
    
    public static int getPieceCountFromPro(String pro){
    	String NAMESPACE = "http://www.freightco.example/";
    	String URL ="http://mobilews.freightco.example/mobileservice.asmx";
        String METHOD_NAME = "GetPieceCountFromPro";
        String SOAP_ACTION="http://www.freightco.example/GetPieceCountFromPro";
        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        Request.addProperty("sPro",pro);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE transp = new HttpTransportSE(URL);
        try{
        	transp.call(SOAP_ACTION, envelope);
            SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
            if(result != null){
            	String str = (String) result.getValue();
            	Log.i("PilotScanner","GopWsHelper: GetPieceCountFromPro: " + str);
            	Logger.logGetFrom("GetPieceCountFromPro",pro,str);
	            // A non-numeric reply throws a NumberFormatException, which is caught below.
	            // Failure, a null response and a real count of zero all return 0.
	            return Integer.parseInt(str);
            }
        }catch(Exception e){
        	e.printStackTrace();
        }
        return 0;
    }
    
    public static String[] getProsFromMAWB(String pre, String mawb){
    	String NAMESPACE = "http://www.freightco.example/";
    	String URL ="http://mobilews.freightco.example/mobileservice.asmx";
        String METHOD_NAME = "GetProsFromMAWB";
        String SOAP_ACTION="http://www.freightco.example/GetProsFromMAWB";
        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        Request.addProperty("sPrefix",pre);
        Request.addProperty("sMawb",mawb);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE transp = new HttpTransportSE(URL);
        // Returns an empty array on failure or a null response.
        String[] pros = {};
        try{
        	transp.call(SOAP_ACTION, envelope);
            SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
            if(result != null){
            	String str = (String) result.getValue();
            	Log.i("PilotScanner","GopWsHelper: getProsFromMAWB: " + str);
            	Logger.logGetFrom("GetLabelsFromPro",pre + "," + mawb,str);
            	// PROs are split on commas and returned as sent. Unlike getProFromRef they are not
            	// padded to nine characters, and an empty reply gives one empty string.
            	pros = str.split(",");
            }
        }catch(Exception e){
        	e.printStackTrace();
        }
        return pros;
    }
    
    /**
     * Any exception, including a null response, gives false, so an unreachable service reads as
     * "not in AMS".
     */
    public static Boolean isAMSShipment(String pro){
    	String NAMESPACE = "http://www.freightco.example/";
    	String URL ="http://mobilews.freightco.example/mobileservice.asmx";
        String METHOD_NAME = "IsProInAMS";
        String SOAP_ACTION="http://www.freightco.example/IsProInAMS";
        
        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            Request.addProperty("sPro", pro);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(Request);
            HttpTransportSE transp = new HttpTransportSE(URL);
            transp.call(SOAP_ACTION, envelope);
            SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
            // Only the text "true", in any case, gives true.
            return Boolean.parseBoolean(result.toString());
        } catch (Exception e) {
        	return false;
        }
    }
    
    
    /**
     * Container for a set of data where it is difficult to know exactly what the keys are.
     */
    public static class ItemData{
    	/**
    	 * Ids in the order of the first response branch; get() relies on this order to pair each
    	 * id with the value at the same index.
    	 */
    	ArrayList<String> ids;
    	/**
    	 * Maps an id to its value from the second branch. Ids whose value is missing or not
    	 * primitive, including the id at index 0, have no entry.
    	 */
    	HashMap<String, String> basic;
    	
    	public ItemData(){
    		ids = new ArrayList<String>();
    		basic = new HashMap<String, String>();
    	}
    	
    }
}
