/*
 * Edits the names of one hub and its channels and sends them to the server. onCreate takes the hub
 * ID from the intent, and loadUser unlocks the form for a valid email. loadPRG copies the id and
 * name of each channel from the saved program into the static thisProgram map, and chUpdater then
 * creates or fills one text field per channel. On save, chUpdater(false) writes the edited field
 * texts back into thisProgram, and SendPostRequest posts the map with the hub ID and email, then
 * reports whether the server confirmed the names. The activity and the static task share the
 * static ID, email, map and loader fields.
 */
package com.example.hubiapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class devSetting extends AppCompatActivity {
    /**
     * Same preference file and keys as SetupActivity, which writes the program map read here.
     */
    private static final String SHARED_PREFS_KEY = "Android-O1116";
    private static final String Email_KEY = "email_key";
    private static final String PRG_KEY = "last_program_key";
    /**
     * The endpoint comes from the hub.url system property when set, otherwise from the built-in
     * default.
     */
    private static final String API_URL = System.getProperty("hub.url", "https://smarthub.example/smart/ui-data.php");
    /**
     * Start of the form body; the encoded hub ID is appended right after the rq_hs_id field name.
     */
    private static final String API_KEY = "api_key=YOUR_API_KEY&rq_hs_id="; // Replace with your actual API key
    /**
     * Static and shared with the task. onCreate starts it empty for each opened hub.
     */
    private static JSONObject thisProgram;
    /**
     * Static so the task can add it to the request; loadUser sets it from preferences.
     */
    private static String UserEmail;
    /**
     * Hub ID taken from the intent extra in onCreate; it is used in field ids, in the request and
     * in the reply check.
     */
    private static String selectedHsID;
    /**
     * Static so the task's parseProgram can close it; each showPreLoader call replaces it.
     */
    private static AlertDialog progressDialog; // Class-level variable

    /**
     * Non-cancelable loader, closed by parseProgram, by onDestroy or by the 10 s timer, whichever
     * comes first.
     */
    private void showPreLoader() {
        // Create a loader dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.progress_dialog, null);
        builder.setView(view);
        builder.setCancelable(false);
        progressDialog = builder.create();
        progressDialog.show();
        // The timer keeps its own reference, so it closes the dialog it opened even if a later
        // click has replaced progressDialog.
        AlertDialog shownDialog = progressDialog;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                shownDialog.dismiss();
            }
        }, 10000);
    }

    /**
     * Uses the same email checks as the setup screen, but the form unlocks only when a hub ID was
     * also given. With a valid email and an empty ID, the email is shown yet the controls stay as
     * the layout set them. selectedHsID must be read before this runs.
     */
    private void loadUser() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
        // Load account email and display
        UserEmail = sharedPreferences.getString(Email_KEY, "");
        if (!UserEmail.isEmpty()) {
            boolean isValid = Patterns.EMAIL_ADDRESS.matcher(UserEmail).matches();
            if (isValid) {
                Pattern pattern = Pattern.compile("^[A-Za-z0-9+_.-]+@(.+)$");
                Matcher matcher = pattern.matcher(UserEmail);
                if (matcher.matches()) {
                    TextView account_Show = findViewById(R.id.account);
                    account_Show.setText(UserEmail);
                    account_Show.setTextColor(Color.GREEN);
                    if (!selectedHsID.isEmpty()) {
                        activateSetup(true);
                    }
                    return;
                }
            }
        }
        activateSetup(false);
    }

    /**
     * Returns true only when the saved map has a JSON object under hsId whose title is
     * chanelOrders; a stored alias is shown in sttDevName even when that check fails. On success
     * each key holding a JSON object is copied into thisProgram through cleanPrg. So
     * {"title":"chanelOrders","alias":"Hall","1":{"id":1,"name":"Lamp","state":0}} makes
     * thisProgram {"1":{"id":"1","name":"Lamp"}}.
     */
    private boolean loadPRG(String hsId) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
        // Load line of Program and check if requested ID exists
        String lastProgram = sharedPreferences.getString(PRG_KEY, "");
        if (!lastProgram.isEmpty()) {
            try {
                JSONObject prg = new JSONObject(lastProgram);
                if (prg.has(hsId)) {
                    // getJSONObject throws if the entry is not an object; the outer catch then
                    // leads to false.
                    JSONObject tmpPrg = prg.getJSONObject(hsId);
                    // load Alias over text view
                    if (tmpPrg.has("alias")) {
                        TextView sttDevName = findViewById(R.id.sttDevName);
                        sttDevName.setText(tmpPrg.getString("alias"));
                    }
                    if (tmpPrg.has("title") && tmpPrg.getString("title").equals("chanelOrders")) {
                        // Create a Key Set as Iterable
                        Iterator<String> tKeys = tmpPrg.keys();
                        // Iterate through all keys in the JSONObject
                        while (tKeys.hasNext()) {
                            String tKey;
                            try {
                                // string of key Name
                                tKey = tKeys.next();
                                // string of key Content
                                JSONObject toPros = tmpPrg.getJSONObject(tKey);
                                // Extract needed data from Key value
                                // AND Save over Back Memory
                                JSONObject cleanPros = cleanPrg(toPros);
                                thisProgram.put(tKey, cleanPros);
                            } catch (Exception e) {
                                continue;
                            }
                        }
                        // Requested Id Exists
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    // Extract valuable data from Save program
    private JSONObject cleanPrg(JSONObject lastPrg) {
        // Only the id and name keys are kept, each stored as a string, and every other field is
        // dropped; an entry with neither becomes {}.
        JSONObject cleanJsn = new JSONObject();
        // Create a Key Set as Iterable
        Iterator<String> lKeys = lastPrg.keys();
        // Iterate through Program in the JSONObject
        while (lKeys.hasNext()) {
            String lKey;
            try {
                // string of key Name
                lKey = lKeys.next();
                if (Objects.equals(lKey, "id") || Objects.equals(lKey, "name")) {
                    cleanJsn.put(lKey, lastPrg.getString(lKey));
                }
            } catch (Exception e) {
                continue;
            }
        }
        // Program Cleaned to original
        return cleanJsn;
    }

    /**
     * Shows the hub ID and enables the name field and save button when auth is true; false changes
     * nothing.
     */
    private void activateSetup(boolean auth) {
        if (auth) {
            TextView sttDevId = findViewById(R.id.sttDevId);
            sttDevId.setText(selectedHsID);
            EditText sttDevName = findViewById(R.id.sttDevName);
            sttDevName.setEnabled(true);
            Button sendButton = findViewById(R.id.sendStt);
            sendButton.setEnabled(true);
        }
    }

    /**
     * Form used when loading: it builds or refreshes the fields from thisProgram.
     */
    private void chUpdater() {
        chUpdater(true);
    }

    /**
     * With notPosted true it puts each channel's name into its field, creating the field if
     * needed. With false it reads each field back into the channel's name before sending. Either
     * way it then stores the hub alias typed in sttDevName and shows the whole map in fist1Text.
     */
    private void chUpdater(boolean notPosted) {
        try {
            LinearLayout linearLayout = findViewById(R.id.channelStPc);
            // put below only replaces existing keys, so the key set does not change while this
            // loop walks it.
            Iterator<String> inKeys = thisProgram.keys();
            while (inKeys.hasNext()) {
                try {
                    String inKey = inKeys.next();
                    // Only keys from 1 to 99 are channels; keys such as alias or title fail
                    // parseInt and are skipped by the outer catch.
                    if (Integer.parseInt(inKey) > 0 && Integer.parseInt(inKey) < 100) {
                        JSONObject targetPrg = thisProgram.getJSONObject(inKey);
                        String chnKey = selectedHsID + inKey;
                        // Derive a view id from the device and channel keys
                        int sId = (chnKey.hashCode() & 0x7FFFFFFF);
                        EditText chanelAliasInp = findViewById(sId);
                        try {
                            if (notPosted) {
                                String alias;
                                // Names of one character or less fall back to the hub-plus-channel
                                // key, e.g. "ab5".
                                if (targetPrg.has("name") && targetPrg.getString("name").length() > 1) {
                                    alias = targetPrg.getString("name");
                                } else {
                                    alias = chnKey;
                                }
                                // Read Last Program in Memory to update Name Field
                                if (chanelAliasInp == null) {
                                    EditText newChanelAliasInp = new EditText(this);
                                    // Weight 2 sets this field's share of the layout's free space
                                    // against any other weighted children.
                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            2f);
                                    newChanelAliasInp.setLayoutParams(layoutParams);
                                    newChanelAliasInp.setText(alias);
                                    newChanelAliasInp.setId(sId);
                                    // A newly made field has no parent and is not yet a child, so
                                    // it is added once.
                                    if (linearLayout.indexOfChild(newChanelAliasInp) == -1 && newChanelAliasInp.getParent() == null) {
                                        linearLayout.addView(newChanelAliasInp);
                                    }
                                } else {
                                    chanelAliasInp.setText(alias);
                                }
                            } else {
                                // If no field exists for this channel, getText throws and the
                                // catch leaves that channel's name unchanged.
                                String nAlias = String.valueOf(chanelAliasInp.getText());
                                targetPrg.put("name", nAlias);
                            }
                            thisProgram.put(inKey, targetPrg);
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            EditText aliasInPt = findViewById(R.id.sttDevName);
            String rqAliasInput = aliasInPt.getText().toString();
            // An empty device-name field leaves any earlier alias in the map as it was.
            if (!rqAliasInput.isEmpty()) {
                thisProgram.put("alias", rqAliasInput);
            }
            // Shown on both load and save, with the device name text, empty or not.
            Toast.makeText(getApplicationContext(), " تغییر یافت: " + rqAliasInput, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Failures outside the per-channel catches are rethrown unchecked, which stops the
            // caller.
            throw new RuntimeException(e);
        }
        // Print the entire JSONObject for reference
        TextView programText = findViewById(R.id.fist1Text);
        programText.setText(thisProgram.toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dev_setting);
        // Receive Selected Home-Smart Id
        selectedHsID = getIntent().getStringExtra("selectedHsID");
        thisProgram = new JSONObject();
        // Load the account and activate setup
        loadUser();
        Button saveButton = findViewById(R.id.sendStt);
        saveButton.setOnClickListener(v -> {
                    // Show the loader
                    showPreLoader();
                    // Read Last Program in Memory to update programText
                    chUpdater(false);
                    // Call asynchronous task to send POST request
                    new SendPostRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
        );
        // Tapping the screen while save is disabled shows the R.string.user message.
        LinearLayout linearLayout = findViewById(R.id.devSetting);
        linearLayout.setOnClickListener(v -> {
                    // Check if button is not active
                    if (!saveButton.isEnabled()) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.user), Toast.LENGTH_SHORT).show();
                    }
                }
        );
        // Load Last Program for this Home-Smart ID
        if (loadPRG(selectedHsID)) {
            // Build the channel name fields
            chUpdater();
        }
    }

    @Override
    protected void onDestroy() {
        // The loader belongs to this window, so it is closed with it
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    // AsyncTask to send POST request in the background
    public static class SendPostRequest extends AsyncTask<String, Void, String> {
        /**
         * Expected to be the AppCompatActivity that started the task; onPostExecute and
         * parseProgram cast it to find views.
         */
        private final Context context;

        public SendPostRequest(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(API_URL);
                // The body carries the hub ID, the action name dvStt and the email, each
                // URL-encoded for the form content type.
                String postData = API_KEY + URLEncoder.encode(String.valueOf(selectedHsID), "UTF-8") + "&rq_action=dvStt"
                        + "&usrEml=" + URLEncoder.encode(String.valueOf(UserEmail), "UTF-8");
                // Send Updates for existed Keys in Program
                thisProgram.put("title", "chanelOrders");
                // The title was put into the shared map just before, on this worker thread;
                // parseProgram takes its presence as the sign that a hub program was sent. If the
                // URL fails on a first save, there is no title yet and the raw error is shown
                // without parsing.
                postData += "&dvChsAls=" + URLEncoder.encode(String.valueOf(thisProgram), "UTF-8");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = connection.getOutputStream();
                // getBytes uses the default charset; the URL-encoded body is ASCII.
                os.write(postData.getBytes());
                os.flush();
                os.close();
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String inputLine;
                    // Line breaks are dropped as the reply lines are joined.
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    return response.toString();
                } else {
                    // Error texts like this are not JSON, so parseProgram appends a parse error to
                    // them once a title is set.
                    return "HTTP error code: " + responseCode;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "Error: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String resultMessage) {
            super.onPostExecute(resultMessage);
            // Display the result message inside the trd4Text view
            AppCompatActivity activity = (AppCompatActivity) context;
            TextView trdText = activity.findViewById(R.id.trd4Text);
            // The raw reply is shown first, before parseProgram runs.
            trdText.setText(resultMessage);
            parseProgram(resultMessage);
        }

        /**
         * Dismisses the loader. When a hub ID is set and the map carries a title, it replaces the
         * text with a confirmation only if the reply's value under the hub ID is the string
         * device_Alias_Set. For example {"ab":"device_Alias_Set"} for hub "ab" shows "* Name Sets
         * On device *". With an empty hub ID nothing is written to frt5Text.
         */
        private void parseProgram(String jsnS) {
            progressDialog.dismiss();
            // Check that a hub program was sent; the reply is keyed by the hub id
            if (!selectedHsID.isEmpty()) {
                try {
                    if (thisProgram.has("title")) {
                        // Home-Smart Program on Server
                        JSONObject retPrg = new JSONObject(jsnS);
                        if (retPrg.has(selectedHsID)) {
                            // Program on Server is not EMPTY
                            if (retPrg.getString(selectedHsID).equals("device_Alias_Set")) {
                                // Received Data from Server is Aliases Program
                                jsnS = "* Name Sets On device *";
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    jsnS += "\tError parsing JSON while Parsing: " + e.getMessage();
                }
                // show parsing Result on frt5 text view
                AppCompatActivity activity = (AppCompatActivity) context;
                TextView frtText = activity.findViewById(R.id.frt5Text);
                frtText.setText(jsnS);
            }
        }
    }
}
