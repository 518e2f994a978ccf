/*
 * Builds a checklist screen for one piece from checklist entries passed in the launching intent,
 * then uploads one answer per entry to a SOAP service. onCreate parses the entries and adds a
 * label, checkbox or text box row only for entries whose piece code matches the pieceCode extra.
 * Each input control gets the entry's question id as its view id. onClick finds those controls
 * again by the same ids, reads their values and starts one UploadChecklistResult task per entry,
 * then returns to AssetCheckinActivity. Each task shows a blocking dialog while it posts and shows
 * a toast when the reply is empty.
 */
package pilot.android.pilotscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class AssetCheckinChecklistActivity extends Activity implements View.OnClickListener {

    private View UploadBtn;
    String pieceCode;
    int pieceID;
    String pieceName;
    String assetName;
    /**
     * Stays this empty list when the intent has no extras; otherwise onCreate replaces it with the
     * parsed entries, and onClick walks the same list so rows and uploads line up.
     */
    List <AssetCheckinActivity.Checklist> checklists = new ArrayList<AssetCheckinActivity.Checklist>();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_checklist);

        UploadBtn = findViewById(R.id.chkUpload);
        UploadBtn.setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pieceCode = extras.getString("pieceCode");
            assetName = extras.getString("assetName");
            pieceName = extras.getString("pieceName");
            // Every string in this list is handed to Checklist.parse; entries for other pieces are
            // kept too and filtered later by piece code.
            ArrayList <String> chklistlist = extras.getStringArrayList("checklists");

            checklists = new LinkedList<AssetCheckinActivity.Checklist> ();
            for (String checklistText : chklistlist) {
               checklists.add(AssetCheckinActivity.Checklist.parse(checklistText));
            }
        }

        TextView label = (TextView)findViewById(R.id.chklabel);
        label.setSingleLine(false);
        label.setText("Checklist for " + assetName + "\n" + pieceName);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_medium));
        LinearLayout mainLinearLayout = (LinearLayout) findViewById(R.id.container);

        // A tiny-font blank row above the first checklist row, for spacing.
        final LinearLayout llinnerspacer = new LinearLayout(this);
        llinnerspacer.setOrientation(LinearLayout.HORIZONTAL);
        TextView tvspacer = new TextView(this);
        tvspacer.setText(" ");
        tvspacer.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_tiny));
        llinnerspacer.addView(tvspacer);
        mainLinearLayout.addView(llinnerspacer);

        // Only entries whose piececode equals the pieceCode extra get a row; onClick applies the
        // same test, so both passes see the same entries in the same order.
        for (AssetCheckinActivity.Checklist chklist : checklists){
            if (chklist.piececode.equals(pieceCode)) {
                final LinearLayout llinner = new LinearLayout(this);
                llinner.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llinner.setLayoutParams(param);

                // A controltype other than Label, Checkbox or Textbox still adds a row, holding
                // only the trailing spacer.
                if (chklist.controltype.equals("Label")) {
                    TextView tv = new TextView(this);
                    tv.setText(chklist.verbiage);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_small));
                    tv.setSingleLine(false);
                    tv.setLayoutParams(param);
                    llinner.addView(tv);
                }

                if (chklist.controltype.equals("Checkbox")) {
                    CheckBox chk = new CheckBox(this);
                    chk.setButtonDrawable(R.drawable.checkbox_custom);
                    // The question id becomes the view id so onClick can find this control again;
                    // questionid must be integer text or parseInt throws, and two entries sharing
                    // an id would make findViewById return the first view for both.
                    chk.setId(Integer.parseInt(chklist.questionid));
                    chk.setText(chklist.verbiage);
                    chk.setChecked(false);
                    chk.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_small));
                    chk.setSingleLine(false);
                    chk.setLayoutParams(param);
                    llinner.addView(chk);
                }

                if (chklist.controltype.equals("Textbox")) {
                    EditText txt = new EditText(this);
                    txt.setId(Integer.parseInt(chklist.questionid));
                    // The verbiage is shown only as a hint, so an untouched box uploads an empty
                    // string.
                    txt.setHint(chklist.verbiage);
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_small));
                    txt.setSingleLine(false);
                    txt.setLayoutParams(param);
                    llinner.addView(txt);
                }

                // A medium-font spacer ends every row, label rows included.
                TextView tvspacer2 = new TextView(this);
                tvspacer2.setText(" ");
                tvspacer2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_medium));
                llinner.addView(tvspacer2);
                mainLinearLayout.addView(llinner);
            }

        }

        // Blank row after the last entry.
        final LinearLayout llinnerspacer3 = new LinearLayout(this);
        llinnerspacer3.setOrientation(LinearLayout.HORIZONTAL);
        TextView tvspacer3 = new TextView(this);
        tvspacer3.setText(" ");
        tvspacer3.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_medium));
        llinnerspacer3.addView(tvspacer3);
        mainLinearLayout.addView(llinnerspacer3);
    }

    @Override
    public void onClick(View v) {
        // Label entries also pass the piece-code test here and are uploaded with result left as
        // the empty string.
        if(v == UploadBtn){
            for (AssetCheckinActivity.Checklist chklist : checklists) {
                if (chklist.piececode.equals(pieceCode)) {
                    String result = "";

                    if (chklist.controltype.equals("Checkbox")) {
                        CheckBox chk = (CheckBox) findViewById(Integer.parseInt(chklist.questionid));
                        // Checkbox answers are sent as the text true or false.
                        result = String.valueOf(chk.isChecked());
                    }

                    if (chklist.controltype.equals("Textbox")) {
                        EditText txt = (EditText) findViewById(Integer.parseInt(chklist.questionid));
                        result = txt.getText().toString();
                    }

                    Calendar cal = Calendar.getInstance();
                    // The argument order must match the args indexes in doInBackground: question
                    // id, scan id, current user, UTC timestamp, result; each entry gets its own
                    // task and its own dialog.
                    new UploadChecklistResult(this).execute(
                            chklist.questionid,
                            chklist.scanid,
                            Settings.currentUser,
                            getSOAPDateString(cal.getTime()),
                            result);

                }
            }
            // The next screen starts as soon as the tasks are started, not when they finish; the
            // tasks keep a reference to this activity for their dialog and toast.
            final Intent i = new Intent(this, AssetCheckinActivity.class);
            startActivity(i);
        }
    }

    /**
     * Formats a date for use in SOAP requests
     * @param date date to format
     * @return formatted string
     */
    public String getSOAPDateString(Date date) {
        // Gives year-month-day, a literal T, hour:minute:second on a 24-hour clock, then a literal
        // Z.
        String lFormatTemplate = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        SimpleDateFormat lDateFormat = new SimpleDateFormat(lFormatTemplate);
        // The 'Z' marks the time as UTC, so it is formatted in UTC.
        lDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return lDateFormat.format(date);
    }


    /**
     * Uploads a checklist result to the server
     */
    public class UploadChecklistResult extends AsyncTask<String, Void, String> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the main thread.
         */
        AlertDialog dialog;
        AssetCheckinChecklistActivity act;

        UploadChecklistResult(AssetCheckinChecklistActivity act) {
            this.act = act;
        }

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the user cannot close it while the request runs; only
            // onPostExecute does.
            dialog = new AlertDialog.Builder(act).setMessage("Uploading Results").create();
            dialog.setCancelable(false);
            dialog.show();
        }

        /**
         * Sends question id, scan id, user, date and result to the server
         * @return the server response, or an empty string
         */
        @Override
        protected String doInBackground(String... args) {
            String NAMESPACE = "http://www.freightcarrier.example/";
            String URL = "https://mobilews.freightcarrier.example/mobileservice.asmx";
            String METHOD_NAME = "AMSUploadChecklistResult";
            String SOAP_ACTION = "http://www.freightcarrier.example/AMSUploadChecklistResult";

            try {
                SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

                // Every value goes out as a string property under the service's parameter names.
                Request.addProperty("iQuestionID", args[0]);
                Request.addProperty("iScanID", args[1]);
                Request.addProperty("sScanUser", args[2]);
                Request.addProperty("dScanDate", args[3]);
                Request.addProperty("sResult", args[4]);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Turns on the ksoap2 compatibility mode for .NET web services.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(Request);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
                androidHttpTransport.call(SOAP_ACTION, envelope);
                // A reply that is not a SoapPrimitive throws ClassCastException here, and the
                // catch below turns that into the empty-string result.
                SoapPrimitive result = (SoapPrimitive) envelope.getResponse();

                if (result != null) {
                    String value = (String) result.getValue();
                    Log.i("PilotScanner", "GopWsHelper: UploadSessionTask: " + value);
                    return value;
                }

            } catch (Exception e) {
                // Network, SOAP and cast failures are only printed; the method then falls through
                // to return the empty string.
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Called after the upload is complete; dismisses the progress dialog and tells of a
         * failed upload
         *
         * @param result response from the server
         */
        @Override
        protected void onPostExecute(String result) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // An empty string sent back by the server is reported the same way as a failed call.
            if (result.length() == 0) {
                Toast.makeText(act, "Checklist upload failed", Toast.LENGTH_LONG).show();
            }
        }
    }
}
