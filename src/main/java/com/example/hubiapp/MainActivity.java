/*
 * Builds the main screen: it loads the saved user email and cached program JSON from
 * SharedPreferences when the window gains focus, then builds or refreshes a panel of views for
 * each device in that program. Switch clicks and sync buttons show a loader and send form-encoded
 * POST requests through SendPostRequest on the thread pool. Its onPostExecute merges the server's
 * per-device JSON into the static lastProgram, saves it, and shows the raw response and the
 * alerter log. The static fields are shared state: loadRes must set UserEmail and lastProgram
 * before chUpdater or a request runs, and showPreLoader must set progressDialog before
 * parseProgram dismisses it.
 */
package com.example.hubiapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Static text log: doInBackground appends the task, the hs id and the POST body,
     * sendToggleRequest resets it to empty, and onPostExecute shows it in trd4Text. Sync requests
     * do not reset it, so it grows across repeated syncs.
     */
    public static String alerter="";
    /**
     * Cached program: top-level keys are device hs ids, each mapping to an object whose numeric
     * keys 1 to 99 are channels with a "state" and an optional "name", plus an optional "alias".
     * loadPRG fills it, parseProgram replaces entries, and sendToggleRequest changes channel
     * states in place.
     */
    private static JSONObject lastProgram;
    /**
     * Set by loadRes; doInBackground reads its length, so a request sent before loadRes has run
     * ends in the catch and returns an "Error: " string.
     */
    private static String UserEmail;
    /**
     * The system property "hub.url" overrides the endpoint; otherwise the built-in default is
     * used.
     */
    private static final String API_URL = System.getProperty("hub.url", "https://hub-service.example/smart/ui-data.php");
    /**
     * Always the first field of the POST body; every other field is appended after it with "&".
     */
    private static final String API_KEY = "api_key=YOUR_API_KEY";
    private static final String SHARED_PREFS_KEY = "Android-O1116";
    private static final String PRG_KEY = "last_program_key";
    private static final String Email_KEY = "email_key";
    /**
     * Holds only the most recently shown loader. Each showPreLoader call replaces it, so
     * parseProgram and onDestroy dismiss the latest loader, while earlier ones close through their
     * own 10 s timer.
     */
    private static AlertDialog progressDialog;

    private void showPreLoader() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.progress_dialog, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        progressDialog = builder.create();
        progressDialog.show();
        // Captures this exact instance so the delayed close acts on it even if a later call has
        // already replaced progressDialog.
        AlertDialog shownDialog = progressDialog;
        Handler handler = new Handler();
        // This is a fallback that closes this dialog after 10 s even if the request has not
        // answered. The Handler posts to the thread that called showPreLoader.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                shownDialog.dismiss();
            }
        }, 10000);  // 10000 milliseconds = 10 seconds
    }


    public void openSetupActivity() {
        Intent intent = new Intent(this, SetupActivity.class);
        startActivity(intent);
    }

    public void openLoginActivity() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
    }


    /**
     * Walks the tree recursively and enables only leaf views; nested ViewGroups keep their own
     * enabled flag.
     */
    public void enableAllViews(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                enableAllViews((ViewGroup) child);
            } else {
                child.setEnabled(true); // Enable each child view
            }
        }
    }

    /**
     * The state flag affects only the sync button; the channel views are enabled whatever value is
     * passed.
     */
    public void ActiveSheet(boolean state){
        // Enable all views within the channels layout
        LinearLayout relaysLayout = findViewById(R.id.channelsPlc);
        enableAllViews(relaysLayout);
        Button syncButton = findViewById(R.id.syncButton);
        syncButton.setEnabled(state);
    }

    /**
     * Creates or refreshes views for each device in lastProgram. Every view id is (key +
     * suffix).hashCode() masked to non-negative, so a later call finds the same views through
     * findViewById and only updates their text and state instead of adding duplicates. The
     * suffixes are "L" for the device container, the channel number for a switch, channel plus "T"
     * and "J" for its two labels, "bl" for the button row, "B" for sync, "sb" for settings and "S"
     * for the id text.
     */
    private void chUpdater() {

        try {
            Iterator<String> iterator = lastProgram.keys();
            // This one drawable instance is set as the background of every device container
            // created in this call.
            GradientDrawable border = new GradientDrawable();
            border.setColor(Color.TRANSPARENT);
            border.setStroke(1, Color.BLACK); // 1px black border
            border.setCornerRadius(15); // Set the corner radius for rounded corners
            while (iterator.hasNext()) {
                String key = iterator.next();
                // The mask clears the sign bit so the id is never negative, for example a hash of
                // -5 (0xFFFFFFFB) becomes 0x7FFFFFFB = 2147483643.
                int layoutId = (key+"L").hashCode() & 0x7FFFFFFF ;
                LinearLayout linearLayout = findViewById(layoutId);
                if(linearLayout==null) {
                    // Create the LinearLayout
                    linearLayout = new LinearLayout(this);
                    // Set layout parameters
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    linearLayout.setLayoutParams(layoutParams);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    // Set padding
                    int paddingInDp = 15;
                    int paddingTopInDp = 200;
                    // Used as pixels, not multiplied by the screen scale
                    linearLayout.setPadding(paddingInDp, paddingTopInDp, paddingInDp, paddingInDp);

// Set the id
                    linearLayout.setId(layoutId);
                    linearLayout.setBackground(border);
                    LinearLayout relayLayout = findViewById(R.id.channelsPlc);

                    // Create and add the new LinearLayout to the parent layout
                    if (relayLayout.indexOfChild(linearLayout) == -1 && linearLayout.getParent() == null) {
                        relayLayout.addView(linearLayout);
                    }
                }
                // Throws if the device value is not an object. This sits outside the inner try, so
                // the outer catch rethrows and stops the remaining devices.
                JSONObject insidePrg = lastProgram.getJSONObject(key);
                Iterator<String> inKeys = insidePrg.keys();

                while (inKeys.hasNext()) {
                    try {
                        String inKey = inKeys.next();
                        // Only keys parsing to 1 to 99 are treated as channels: "0" and "100" are
                        // skipped and "7" is used. A non-numeric key such as "alias" throws
                        // NumberFormatException, which the inner catch swallows.
                        if (Integer.parseInt(inKey) <=0 ) {
                            continue;
                        }if (Integer.parseInt(inKey) >= 100 ) {
                            continue;
                        }
                        JSONObject targetPrg = insidePrg.getJSONObject(inKey);
                        // Create and add a new SwitchCompat to linear_layout
                        int sId = (key + inKey).hashCode() & 0x7FFFFFFF ;
                        SwitchCompat switchCompat = findViewById(sId);
                        if (switchCompat == null) {
                            SwitchCompat newSwitchCompat = new SwitchCompat(this);
                            // Set layout parameters
                            LinearLayout.LayoutParams switchLayoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    2.0f
                            );
                            newSwitchCompat.setLayoutParams(switchLayoutParams);
                            newSwitchCompat.setText(targetPrg.optString("name", key + inKey));
                            newSwitchCompat.setEnabled(true);
                            newSwitchCompat.setId(sId);
                            // Add the new SwitchCompat to the LinearLayout
                            newSwitchCompat.setChecked(targetPrg.getString("state").equals("1"));
                            if (linearLayout.indexOfChild(newSwitchCompat) == -1 && newSwitchCompat.getParent() == null) {
                                linearLayout.addView(newSwitchCompat);
                            }
                            // Runs after the click has toggled the switch, so isChecked gives the
                            // new state that sendToggleRequest writes into the cache and sends.
                            newSwitchCompat.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MainActivity.this.sendToggleRequest(key, Integer.parseInt(inKey), newSwitchCompat.isChecked());
                                }
                            });
                        } else {
                            // The refresh path updates state and text only; the listener attached
                            // at creation stays in place.
                            switchCompat.setChecked(targetPrg.getString("state").equals("1"));
                            switchCompat.setText(targetPrg.optString("name", key + inKey));
                        }
                        int nameTextId = (key +inKey + "T").hashCode() & 0x7FFFFFFF ;
                        TextView nameTextView = findViewById(nameTextId);
                        if (nameTextView == null) {
                            TextView newTextView = new TextView(this);

                            // Set layout parameters for the new TextView
                            LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    2.0f
                            );

                            newTextView.setLayoutParams(textViewLayoutParams);
                            newTextView.setText(key + inKey);
                            newTextView.setAlpha(0.4f);
                            newTextView.setId(nameTextId);
                            if (linearLayout.indexOfChild(newTextView) == -1 && newTextView.getParent() == null) {
                                linearLayout.addView(newTextView);
                            }

                        }else{
                            nameTextView.setText(key + inKey);
                        }
                        int jsnTextId = (key +inKey + "J").hashCode() & 0x7FFFFFFF ;
                        TextView jsnTextView = findViewById(jsnTextId);
                        if (jsnTextView == null) {
                            TextView newJsnTextView = new TextView(this);
                            // Set layout parameters for the new TextView
                            LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    2.0f
                            );
                            newJsnTextView.setLayoutParams(textViewLayoutParams);
                            // Shows the channel's raw JSON text, almost transparent at alpha 0.05.
                            newJsnTextView.setText(insidePrg.getString(inKey));
                            newJsnTextView.setAlpha(0.05f);
                            newJsnTextView.setId(jsnTextId);
                            if (linearLayout.indexOfChild(newJsnTextView) == -1 && newJsnTextView.getParent() == null) {
                                linearLayout.addView(newJsnTextView);
                            }
                        }
                        else {
                            jsnTextView.setText(insidePrg.getString(inKey));
                        }
                    } catch (Exception ignored) {
                    }
                }


                // One horizontal row per device holds the sync button and the settings button.
                LinearLayout relayLayoutButton = findViewById(( key+"bl").hashCode() & 0x7FFFFFFF);
                if ( relayLayoutButton == null){
                    relayLayoutButton = new LinearLayout(this);
                    // Set the orientation to horizontal
                    relayLayoutButton.setOrientation(LinearLayout.HORIZONTAL);

                    // Set the id for the button layout
                    relayLayoutButton.setId((key + "bl").hashCode() & 0x7FFFFFFF);

                    LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    relayLayoutButton.setLayoutParams(buttonLayoutParams);

                    // Create and add the new LinearLayout to the parent layout linearLayout
                    if (linearLayout.indexOfChild(relayLayoutButton) == -1 && relayLayoutButton.getParent() == null) {
                        linearLayout.addView(relayLayoutButton);
                    }
                }

                Button newButton = findViewById(( key+"B").hashCode() & 0x7FFFFFFF);

                String deviceName = key;
                // When present, the device's "alias" replaces the hs id as the button label, both
                // on creation and on refresh.
                if(insidePrg.has("alias"))deviceName=insidePrg.getString("alias");

                if (newButton == null){
                    newButton = new Button(this);
                    // Set layout parameters for the button
                    LinearLayout.LayoutParams newButtonLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            1
                    );
                    newButton.setLayoutParams(newButtonLayoutParams);

                    // Set button text
                    newButton.setText(deviceName);

// Get the drawable for the button
                    Drawable iconDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.baseline_sync_24, null);
                    newButton.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
                    // Set the ID
                    newButton.setId((key + "B").hashCode() & 0x7FFFFFFF);

                    // Set the click listener for the button
                    newButton.setOnClickListener(v -> syncPrg(key));

                    // Add the button to the LinearLayout
                    if (relayLayoutButton.indexOfChild(newButton) == -1 && newButton.getParent() == null) {
                        relayLayoutButton.addView(newButton);
                    }
                }else{
                    newButton.setText(deviceName);
                }
                ImageButton imageButton = findViewById((key + "sb").hashCode() & 0x7FFFFFFF);
                if(imageButton == null) {
                    imageButton = new ImageButton(this);
                    LinearLayout.LayoutParams imageButtonLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            6
                    );
                    imageButton.setLayoutParams(imageButtonLayoutParams);
                    imageButton.setImageResource(R.drawable.baseline_settings_24);
                    imageButton.setId((key + "sb").hashCode() & 0x7FFFFFFF);
                    // Opens the settings activity for this device key.
                    imageButton.setOnClickListener(v -> devSetting(key));
                    if (relayLayoutButton.indexOfChild(imageButton) == -1 && imageButton.getParent() == null) {
                        relayLayoutButton.addView(imageButton);
                    }
                }

                int keyTextId = (key +"S").hashCode() & 0x7FFFFFFF ;

                TextView keyTextView = findViewById(keyTextId);
                if (keyTextView == null) {
                    keyTextView = new TextView(this);
                    // Set layout parameters for the new TextView
                    LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            1
                    );
                    keyTextView.setLayoutParams(textViewLayoutParams);
                    // Shows the text id and the container id, nearly invisible at alpha 0.05.
                    keyTextView.setText(keyTextId + " - " + layoutId);
                    keyTextView.setTextColor(Color.MAGENTA);
                    keyTextView.setAlpha(0.05f);
                    keyTextView.setId(keyTextId);
                }
                // This check sits outside the null branch, so a label found by id that is already
                // in the container is not added a second time.
                if (linearLayout.indexOfChild(keyTextView) == -1 && keyTextView.getParent() == null) {
                    linearLayout.addView(keyTextView);
                }
            }
        } catch (JSONException e) {
            // Any JSON structure error in the cached program aborts the whole refresh with an
            // unchecked exception.
            throw new RuntimeException(e);
        }
    }



    /**
     * Shows the stored text in fist1Text, then parses it into lastProgram. It returns false for an
     * empty or unparsable string and leaves lastProgram as it was in both cases.
     */
    private boolean loadPRG(){
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
        String lstPrg = preferences.getString(PRG_KEY, "");

        TextView fist1Text = findViewById(R.id.fist1Text);
        fist1Text.setText(lstPrg);
        if (!lstPrg.isEmpty()) {
            try {
                lastProgram = new JSONObject(lstPrg);
            }catch (JSONException e){
                return false;
            }
            return true;
        }else return false;
    }

    /**
     * Returns true only when a stored email passes both checks and loadPRG succeeds. A valid email
     * alone still shows the account in green and enables the setup button.
     */
    private boolean loadRes(){
        // Initialize SharedPreferences
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
        UserEmail = preferences.getString(Email_KEY, "");
        // Set the pattern for the email regex
        if (!UserEmail.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(UserEmail).matches()){
            String pattern = "^[A-Za-z0-9+_.-]+@(.+)$";
            // Create a Pattern object
            Pattern r = Pattern.compile(pattern);
            // Create a Matcher object
            Matcher m = r.matcher(UserEmail);
            if(m.matches()){
                TextView account_Show = findViewById(R.id.account);
                account_Show.setText(UserEmail);
                account_Show.setTextColor(Color.GREEN);
                Button setupPage = findViewById(R.id.setupPage);
                setupPage.setEnabled(true);
                if(loadPRG()){
                    ActiveSheet(true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Passes an empty task and the hs id. With "" from the main sync button, only the key and the
     * email go into the body. A short id like "H1" (2 characters) is also left out, because
     * doInBackground needs more than 3 characters.
     */
    private void syncPrg(String hsId){
        showPreLoader();
        new SendPostRequest(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "",hsId);
    }
    /**
     * The device key travels as the "selectedHsID" extra to the devSetting activity.
     */
    private void devSetting(String hsId){
        // Create an Intent to start devSetting
        Intent settingIntent = new Intent(this, devSetting.class);
        // Put the selected HSID into the intent
        settingIntent.putExtra("selectedHsID", hsId);
        // Start the devSetting activity
        startActivity(settingIntent);
    }

    /**
     * Only wires the buttons; data loading is left to onWindowFocusChanged so it reruns after
     * returning from the setup or login screens.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Button syncButton = findViewById(R.id.syncButton);
        syncButton.setOnClickListener(v -> syncPrg(""));


        Button setupActivityBtn = findViewById(R.id.setupPage);
        setupActivityBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSetupActivity();
            }
        });
        Button AuthActivityBtn = findViewById(R.id.loginPage);
        AuthActivityBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLoginActivity();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The loader belongs to this window, so it is closed with it
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }
    /**
     * Every focus gain reloads preferences and, on success, schedules chUpdater 1 s later on the
     * main thread. Because the view ids are stable, repeated runs refresh the existing views
     * rather than stacking new ones.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if(loadRes()){
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        chUpdater();
                    }
                }, 1000); // 1000 milliseconds (1 second)
            }
        }


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    /**
     * params[0] is the task (a channel's JSON text or ""), and params[1] is the hs id. The context
     * must be an AppCompatActivity, because onPostExecute casts it to look up views.
     */
    public static class SendPostRequest extends AsyncTask<String, Void, String> {
        private final Context context; // Use the UI context

        public SendPostRequest(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // When executed with no arguments, as sendToggleRequest does when nothing is
                // cached, this index throws and the catch returns an "Error: " message.
                String task = params[0];
                String hsIdVal = params[1];
                alerter+=task+"\t<<task<<\n";
                alerter+=hsIdVal+"\t<<hsIdVal<<\n";
                URL url = new URL(MainActivity.API_URL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                String postData = MainActivity.API_KEY;
                // More than 3 characters are required, so an id of 4 or more characters is sent
                // and anything shorter is dropped.
                if(hsIdVal.length()>3) {
                    postData += "&rq_hs_id=" + URLEncoder.encode(hsIdVal, "UTF-8");
                }if(task.length()>3) {
                    // A task marks the request as a toggle and carries the channel JSON, for
                    // example {"state":"1","name":"Lamp"} URL-encoded.
                    postData += "&rq_action=toggle&program=" + URLEncoder.encode(task, "UTF-8");
                }if(MainActivity.UserEmail.length()>3){
                    postData += "&usrEml="+URLEncoder.encode(MainActivity.UserEmail, "UTF-8");
                }
                alerter+=postData+"\t<<pdt<\n";
                OutputStream os = connection.getOutputStream();
                // Every value was URL-encoded first, so the body bytes are plain ASCII whatever
                // the default charset is.
                os.write(postData.getBytes());
                os.flush();
                os.close();

                int responseCode = connection.getResponseCode();
                // Only a 200 response body is read; its lines are joined without separators, which
                // JSON parsing tolerates.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String inputLine;

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();

                    return response.toString();
                } else {
                    // A non-200 code or an exception produces plain text, which parseProgram then
                    // fails to parse and ignores.
                    return "HTTP error code: " + responseCode;
                }
            } catch (Exception e) {
                return "Error: " + e.getMessage();
            }
        }





        @Override
        protected void onPostExecute(String resultMessage) {
            super.onPostExecute(resultMessage);
            TextView secText = ((AppCompatActivity) context).findViewById(R.id.sec2Text);
            secText.setText(resultMessage);
            parseProgram(resultMessage);
            TextView trdText = ((AppCompatActivity) context).findViewById(R.id.trd4Text);
            trdText.setText(alerter);
        }
        /**
         * Writes the whole cached program under PRG_KEY; apply writes to disk asynchronously.
         */
        private void savePRG(String lProgram){
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(PRG_KEY, lProgram);
            editor.apply();
        }
        /**
         * Only hs ids already in lastProgram are replaced, so ids the server adds are ignored.
         * Each value is read through getString and parsed again, which accepts either a nested
         * object or a JSON string, and the cache is saved after each replacement.
         */
        private void parseProgram(String jsnS){
            try {
                JSONObject retPrg = new JSONObject(jsnS);
                Iterator<String> inKeys = retPrg.keys();

                while (inKeys.hasNext()) {
                    String hsId = inKeys.next();
                    if(MainActivity.lastProgram.has(hsId)) {
                        JSONObject srvPrg = new JSONObject(retPrg.getString(hsId));
                        MainActivity.lastProgram.put(hsId,srvPrg);
                        savePRG(String.valueOf(MainActivity.lastProgram));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Handle JSON parsing errors
            }
            // Runs after the catch, so the latest loader closes whether or not the response
            // parsed.
            MainActivity.progressDialog.dismiss();
        }


    }

    /**
     * Resets the log, changes the cached channel state to the requested one, then sends that
     * channel's JSON as the task together with the hs id.
     */
    private void sendToggleRequest(String hsId, int chn, boolean status) {
        showPreLoader();
        alerter="";
        if(lastProgram!=null && lastProgram.length() >0){
            try {
                if(lastProgram.has(hsId)) {
                    JSONObject msPrg = MainActivity.lastProgram.getJSONObject(hsId);
                    // The channel number becomes the key string, for example 3 becomes "3"; a
                    // missing channel throws JSONException and no request is sent.
                    JSONObject chPrg = msPrg.getJSONObject(String.valueOf(chn));
                    if (status) chPrg.put("state", "1");
                    else chPrg.put("state", "0");
                    new SendPostRequest(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(chPrg), hsId);
                }else{
                    // The device is not in the cached program, so only a short toast is shown and
                    // the loader stays until its 10 s timer.
                    Toast.makeText(this, "لطفا اول همگام سازی کنید", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }




        }else{
            // With no cached program, the request is started with no arguments at all.
            new SendPostRequest(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


}
