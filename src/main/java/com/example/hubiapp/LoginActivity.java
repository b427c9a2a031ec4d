/*
 * Signing in runs in a fixed order. The auth button first shows a loader that cannot be cancelled,
 * then starts SendPostRequest on the thread pool. doInBackground reads both input fields, posts a
 * form-encoded login to API_URL and returns the reply body or an error string. onPostExecute
 * closes the loader and judges the reply. UserEmail and progressDialog are static, so the static
 * task sees the values the last click set. The loader also closes itself after ten seconds, and
 * onDestroy closes it with the window.
 */
package com.example.hubiapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs a user in with email and password and keeps the email in shared preferences under
 * Email_KEY, which every other screen reads. Register opens the site's page in a browser.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String SHARED_PREFS_KEY = "Android-O1116";
    private static final String Email_KEY = "email_key";
    /**
     * The hub.url system property overrides this address; the tests set it so the app posts to
     * HubServer on 127.0.0.1.
     */
    private static final String API_URL = System.getProperty("hub.url", "https://smarthub.example/smart/ui-data.php");
    /**
     * Derived by text replacement, so ".../smart/ui-data.php" becomes ".../smart/register.php"; if
     * the configured URL has no "ui-data.php", REG_URL stays equal to API_URL.
     */
    private static final String REG_URL = API_URL.replace("ui-data.php", "register.php");
    /**
     * Fixed head of the form body: it names rq_action=login and ends in "usrEml=", so
     * doInBackground appends the encoded email directly after it.
     */
    private static final String API_KEY = "api_key=YOUR_API_KEY&rq_action=login&usrEml="; // Replace with your actual API key
    /**
     * Static so the static SendPostRequest can read it: the email that was sent last.
     */
    private static String UserEmail;
    /**
     * Shared with SendPostRequest.onPostExecute, which dismisses it; each showPreLoader call
     * overwrites it, so it always holds the loader of the latest click.
     */
    private static AlertDialog progressDialog; // Class-level variable

    /**
     * Builds the dialog from the progress_dialog layout and makes it non-cancelable, so back or an
     * outside tap cannot close it. It stores the dialog for the task, then schedules a dismissal
     * after 10000 ms in case no reply arrives.
     */
    private void showPreLoader() {
        // Create a loader dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.progress_dialog, null);
        builder.setView(view);
        builder.setCancelable(false);
        progressDialog = builder.create();
        progressDialog.show();
        // Captured locally so the delayed runnable closes the dialog shown here, not whatever
        // progressDialog holds ten seconds later.
        AlertDialog shownDialog = progressDialog;
        // A no-argument Handler binds to the calling thread's looper, which is the main thread
        // because this runs from a click listener.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                shownDialog.dismiss();
            }
        }, 10000);
    }

    private void openRegister() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(REG_URL));
        // Only starts the chooser when some app can view the URL; otherwise the browser_fault
        // toast is shown, as the test checks with no browser registered.
        if (browserIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(browserIntent, getResources().getString(R.string.choose_browser)));
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.browser_fault), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Button authButton = findViewById(R.id.authButton);
        authButton.setOnClickListener(v -> {
                    // Show the loader
                    showPreLoader();
                    // Call asynchronous task to send POST request
                    new SendPostRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
        );
        Button regButton = findViewById(R.id.regButton);
        regButton.setOnClickListener(v -> openRegister());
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
         * The activity itself, used to read the inputs, reach shared preferences, show toasts and
         * finish.
         */
        private final Context context;

        /**
         * Must be an AppCompatActivity, since every use casts it to one.
         */
        public SendPostRequest(Context context) {
            this.context = context;
        }

        private void saveUser(String email) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(Email_KEY, email);
            // apply updates the in-memory preferences at once and writes to disk later, so a read
            // straight after sees the email.
            editor.apply();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                AppCompatActivity activity = (AppCompatActivity) context;
                EditText userInPt = activity.findViewById(R.id.Username_input);
                EditText passInPt = activity.findViewById(R.id.Password_input);
                UserEmail = userInPt.getText().toString();
                URL url = new URL(API_URL);
                String postData = API_KEY + URLEncoder.encode(UserEmail, "UTF-8")
                        + "&usrPwd=" + URLEncoder.encode(passInPt.getText().toString(), "UTF-8");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = connection.getOutputStream();
                os.write(postData.getBytes());
                os.flush();
                os.close();
                int responseCode = connection.getResponseCode();
                // Only status 200 yields the body, with its lines joined without separators; any
                // other status returns a text that onPostExecute cannot parse as JSON.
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
                    return "HTTP error code: " + responseCode;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including an unreachable server, becomes "Error: " plus the
                // message; as it is not JSON, it ends as a failed login.
                return "Error: " + e.getMessage();
            }
        }

        /**
         * Saves the email and closes the screen only when the reply holds "login_OK" under the
         * email that was sent; any other reply shows login_incorrect and saves nothing.
         */
        @Override
        protected void onPostExecute(String resultMessage) {
            super.onPostExecute(resultMessage);
            progressDialog.dismiss();
            AppCompatActivity activity = (AppCompatActivity) context;
            boolean loggedIn = false;
            try {
                loggedIn = new JSONObject(resultMessage).optString(UserEmail).equals("login_OK");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (loggedIn) {
                saveUser(UserEmail);
                Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.login_Successfully), Toast.LENGTH_SHORT).show();
                // Finishing returns to the screen that opened login, which then reads the saved
                // email.
                activity.finish();
            } else {
                Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.login_incorrect), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
