/*
 * Lets a signed-in user register a hub by its ID. The screen reads the stored account email and
 * enables the ID field and send button only when that email passes two pattern checks; on send, it
 * shows a loader and starts SendPostRequest. The task reads the ID from the screen and skips the
 * request if the saved program map already holds that ID; otherwise it posts the ID and email as a
 * form and returns the reply text. On the UI thread the reply is shown, and a program for that ID
 * titled chanelOrders is merged into the saved map under the ID. The activity and the static task
 * share the static email, program text and loader fields.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupActivity extends AppCompatActivity {
    /**
     * Preference file holding both the account email and the saved program map; devSetting reads
     * the same file and keys.
     */
    private static final String SHARED_PREFS_KEY = "Android-O1116";
    private static final String Email_KEY = "email_key";
    private static final String PRG_KEY = "last_program_key";
    /**
     * Static so the static task can put the email into the request body; loadUser sets it from
     * preferences, empty when none is stored.
     */
    private static String UserEmail;
    /**
     * Saved program map as JSON text. loadPRG sets it on the worker thread and parseProgram parses
     * it again after the request ends; it is "{}" when nothing was saved.
     */
    private static String lastProgram;

    /**
     * The endpoint comes from the hub.url system property when set, otherwise from the built-in
     * default.
     */
    private static final String API_URL = System.getProperty("hub.url", "https://smarthub.example/smart/ui-data.php");
    /**
     * Start of the form body; it ends with the rq_hs_id field name, so the encoded hub ID is
     * appended right after it.
     */
    private static final String API_KEY = "api_key=YOUR_API_KEY&rq_hs_id="; // Replace with your actual API key
    /**
     * Static so parseProgram in the static task can dismiss it; each showPreLoader call replaces
     * it with the newest dialog.
     */
    private static AlertDialog progressDialog; // Class-level variable

    /**
     * Shows a dialog the user cannot cancel; it is closed by parseProgram, by onDestroy or by the
     * timer below, whichever comes first.
     */
    private void showPreLoader() {
        // Create a loader dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.progress_dialog, null);
        builder.setView(view);
        builder.setCancelable(false);
        progressDialog = builder.create();
        progressDialog.show();
        // The timer holds this dialog rather than the field, so if a later click replaces
        // progressDialog the timer still closes the one it opened.
        AlertDialog shownDialog = progressDialog;
        // Closes this loader after 10000 ms (10 s), even if the request is still running.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                shownDialog.dismiss();
            }
        }, 10000);
    }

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
                    activateSetup(true);
                    return;
                }
            }
        }
        // Reached for an empty or invalid email; the controls keep the enabled state the layout
        // gave them.
        activateSetup(false);
    }

    /**
     * Enables the hub ID field and the send button when auth is true; it has no branch for false.
     */
    private void activateSetup(boolean auth) {
        EditText hsIdInPt = findViewById(R.id.HSID_input);
        Button sendButton = findViewById(R.id.sendButton);
        if (auth) {
            hsIdInPt.setEnabled(true);
            sendButton.setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadUser looks up views, so it must run after the layout is set.
        setContentView(R.layout.activity_setup);
        // Load the account and activate setup
        loadUser();
        Button sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(v -> {
                    // Show the loader
                    showPreLoader();
                    // Call asynchronous task to send POST request
                    new SendPostRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
        );
        // Tapping the form area while the send button is disabled shows the R.string.user message.
        LinearLayout linearLayout = findViewById(R.id.setField);
        linearLayout.setOnClickListener(v -> {
                    // Check if button is not active
                    if (!sendButton.isEnabled()) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.user), Toast.LENGTH_SHORT).show();
                    }
                }
        );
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
         * Expected to be the AppCompatActivity that started the task; loadPRG, doInBackground and
         * onPostExecute cast it to reach views and preferences.
         */
        private final Context context;
        /** The ID that was sent, which the reply is checked against. */
        private String rqHsId;

        public SendPostRequest(Context context) {
            this.context = context;
        }

        /**
         * Overwrites the whole saved program map with the given JSON text; apply() writes it to
         * disk in the background.
         */
        private void savePRG(String lProgram) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Store your variable with a key
            editor.putString(PRG_KEY, lProgram);
            editor.apply();
        }

        /**
         * Returns true only when a saved map exists, the ID is longer than three characters and
         * the map has that ID as a key. For "AB12" with a saved {"AB12":{...}} the result is true.
         * As a side effect it sets lastProgram, to "{}" when nothing is saved, which parseProgram
         * later parses.
         */
        private boolean loadPRG(String hsId) {
            AppCompatActivity activity = (AppCompatActivity) context;
            SharedPreferences sharedPreferences = activity.getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
            // Load line of Program and check if requested ID exists
            lastProgram = sharedPreferences.getString(PRG_KEY, "");
            if (lastProgram.isEmpty()) {
                lastProgram = "{}";
            } else if (hsId.length() > 3) {
                try {
                    JSONObject thisProgram = new JSONObject(lastProgram);
                    if (thisProgram.has(hsId)) {
                        // Requested Id Exists
                        return true;
                    }
                } catch (JSONException e) {
                    // Unreadable saved text counts as not present; lastProgram keeps that text, so
                    // parseProgram's own parse of it fails later and reports the error.
                    return false;
                }
            }
            return false;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                AppCompatActivity activity = (AppCompatActivity) context;
                // find HSID_input text view safely
                EditText hsIdInPt = activity.findViewById(R.id.HSID_input);
                // The ID is read from the screen at run time, not passed through params.
                rqHsId = hsIdInPt.getText().toString();
                // Check if Home-Smart Id added to phone before or not
                if (loadPRG(rqHsId)) {
                    // This marker is shown as the reply; parseProgram then finds the ID already in
                    // lastProgram and leaves the text unchanged.
                    return "ALREADY ADDED";
                }
                URL url = new URL(API_URL);
                // Both values are URL-encoded because they go into an x-www-form-urlencoded body.
                String postData = API_KEY + URLEncoder.encode(rqHsId, "UTF-8")
                        + "&usrEml=" + URLEncoder.encode(String.valueOf(UserEmail), "UTF-8");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = connection.getOutputStream();
                // getBytes() uses the platform default charset; the URL-encoded body is ASCII, so
                // the bytes come out the same.
                os.write(postData.getBytes());
                os.flush();
                os.close();
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String inputLine;
                    // readLine drops line breaks, so a multi-line reply is joined into one line,
                    // which JSON parsing still accepts.
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    return response.toString();
                } else {
                    // Non-200 answers and the exception texts below are plain text, not JSON, so
                    // parseProgram appends a parse error to them.
                    return "HTTP error code: " + responseCode;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "Error: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String resultMessage) {
            // Runs on the UI thread, so views can be updated here.
            super.onPostExecute(resultMessage);
            // Display the result message inside the trd4Text view
            AppCompatActivity activity = (AppCompatActivity) context;
            TextView trdText = activity.findViewById(R.id.trd4Text);
            // The raw reply is always shown first, whatever parseProgram later makes of it.
            trdText.setText(resultMessage);
            parseProgram(resultMessage);
        }

        /**
         * Dismisses the loader. It then merges the server program into the saved map only if the
         * ID is new and the reply's value under the ID is a JSON object titled chanelOrders. For
         * example {"AB12":{"title":"chanelOrders","1":{...}}} is saved under AB12 and the status
         * reads "* JSON is OK *". Other JSON leaves the status as the raw reply.
         */
        private void parseProgram(String jsnS) {
            progressDialog.dismiss();
            AppCompatActivity activity = (AppCompatActivity) context;
            try {
                // Check Program for Requested Id exists in or not
                JSONObject lstProgram = new JSONObject(lastProgram);
                if (!lstProgram.has(rqHsId)) {
                    // Home-Smart Program on Server
                    JSONObject retPrg = new JSONObject(jsnS);
                    if (retPrg.has(rqHsId)) {
                        // Program on Server is not EMPTY
                        JSONObject srvPrg = new JSONObject(retPrg.getString(rqHsId));
                        if (srvPrg.has("title") && srvPrg.getString("title").equals("chanelOrders")) {
                            // Received Data from Server is Home-Smart Program
                            lstProgram.put(rqHsId, srvPrg);
                            savePRG(String.valueOf(lstProgram));
                            jsnS = "* JSON is OK *";
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                jsnS += "\tError parsing JSON 4: " + e.getMessage();
            }
            // show parsing Result on frt5 text view
            TextView frtText = activity.findViewById(R.id.frt5Text);
            frtText.setText(jsnS);
        }
    }
}
