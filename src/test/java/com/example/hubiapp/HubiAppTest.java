/*
 * Each test drives the real activities against HubServer, using the same preferences file and keys
 * (email_key, last_program_key) that the app reads. Helpers seed that file, then build activities
 * from the intents MainActivity starts. They click buttons and wait for background replies by
 * watching the loader dialog, or leave a screen while its request runs. Hub views that
 * MainActivity creates are found by ids derived from key hashes. JUnit makes a new instance per
 * test, so main starts null each time.
 */
package com.example.hubiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import hub.HubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives each job through the activities as MainActivity joins them, against the stand-in hub. */
@RunWith(RobolectricTestRunner.class)
public class HubiAppTest {
    private static final String EMAIL = "user@example.com";
    private SharedPreferences prefs;
    /**
     * Built once per test by focusMain and reused, so later calls refocus the same MainActivity
     * after other screens finished.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // start rereads stubs/hubs.json on every call, undoing toggles and renames from earlier
        // tests, but opens the listener only once; after stop(), the next start opens it again.
        HubServer.start();
        // The same file name as LoginActivity's SHARED_PREFS_KEY. Robolectric gives each test a
        // fresh application, so the file starts empty, which the failed-login check relies on.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Android-O1116", Context.MODE_PRIVATE);
    }

    /** Stores the account and the stand-in's programs of the given hubs, as earlier jobs would. */
    private void store(String email, String... hubIds) throws Exception {
        JSONObject program = new JSONObject();
        for (String id : hubIds) {
            program.put(id, new JSONObject(HubServer.hub(id).toString()));
        }
        prefs.edit().putString("email_key", email).putString("last_program_key", program.toString()).commit();
    }

    private JSONObject stored() throws Exception {
        // "{}" is the default, so a missing program reads as empty rather than failing to parse.
        return new JSONObject(prefs.getString("last_program_key", "{}"));
    }

    /** Gives MainActivity's window focus and runs past its one-second card update. */
    private MainActivity focusMain() {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
        }
        // Focus is given on every call because MainActivity refreshes when focused; idling one
        // second runs its posted card update.
        main.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main.get();
    }

    /** A view that MainActivity made for a hub: its id is the key's hash. */
    private <T extends View> T card(String key) {
        // Masking with 0x7FFFFFFF clears the sign bit so the id is never negative; a hash of -5
        // gives 2147483643. Keys are the hub id plus "L" for the card layout, a channel number for
        // a switch, "B" for the name button, or "sb" for settings.
        return main.get().findViewById(key.hashCode() & 0x7FFFFFFF);
    }

    /** Starts the activity that the last click asked for. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Checks that the recorded intent targets the expected class, then builds the activity
        // with that intent so its extras arrive.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Clicks and waits until the request's reply has closed the preloader dialog. */
    private static void clickAndWait(View view) throws InterruptedException {
        // The click shows the loader; the loop sleeps 20 ms so the background request can finish,
        // and idles the main looper so onPostExecute runs and dismisses it. It fails after 10 s.
        view.performClick();
        long deadline = System.currentTimeMillis() + 10000;
        while (ShadowDialog.getLatestDialog().isShowing()) {
            assertTrue("no reply in time", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Leaves the screen while the click's request runs: the loader closes with its window. */
    private static void leaveMidRequest(ActivityController<?> screen, int button) throws InterruptedException {
        // The screen is destroyed before any reply, so onDestroy must already have closed the
        // loader. The loop then waits until the shared pool has no running task. The final idle
        // delivers the late onPostExecute to the destroyed activity, which must not crash the
        // test.
        screen.get().findViewById(button).performClick();
        screen.pause().stop().destroy();
        assertFalse("the loader outlived its window", ShadowDialog.getLatestDialog().isShowing());
        long deadline = System.currentTimeMillis() + 10000;
        // THREAD_POOL_EXECUTOR is declared as an Executor; the cast exposes getActiveCount.
        while (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
            assertTrue("no reply in time", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mainShowsACardForEachStoredHub() throws Exception {
        // Each hub program has numbered channel objects "1" to "n" plus two other keys, one being
        // "alias", so the card must hold length - 2 switches. A switch is checked when its
        // channel's state is "1".
        store(EMAIL, "HS1001", "HS2002");
        MainActivity activity = focusMain();
        TextView account = activity.findViewById(R.id.account);
        assertEquals(EMAIL, account.getText().toString());
        assertEquals(Color.GREEN, account.getCurrentTextColor());
        assertTrue(activity.findViewById(R.id.setupPage).isEnabled());
        for (String id : new String[] {"HS1001", "HS2002"}) {
            JSONObject hub = HubServer.hub(id);
            ViewGroup cardLayout = card(id + "L");
            int switches = 0;
            for (int i = 0; i < cardLayout.getChildCount(); i++) {
                if (cardLayout.getChildAt(i) instanceof SwitchCompat) {
                    switches++;
                }
            }
            assertEquals(hub.length() - 2, switches);
            for (int ch = 1; ch <= hub.length() - 2; ch++) {
                SwitchCompat channel = card(id + ch);
                assertEquals(hub.getJSONObject("" + ch).getString("name"), channel.getText().toString());
                assertEquals(hub.getJSONObject("" + ch).getString("state").equals("1"), channel.isChecked());
            }
            assertEquals(hub.getString("alias"), ((TextView) card(id + "B")).getText().toString());
        }
    }

    @Test
    public void loginThroughMainActivity() throws Exception {
        MainActivity activity = focusMain();
        // With no email stored, setup is disabled.
        assertFalse(activity.findViewById(R.id.setupPage).isEnabled());
        activity.findViewById(R.id.loginPage).performClick();
        LoginActivity login = next(activity, LoginActivity.class);
        ((EditText) login.findViewById(R.id.Username_input)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.Password_input)).setText("wrong");
        clickAndWait(login.findViewById(R.id.authButton));
        assertEquals(login.getString(R.string.login_incorrect), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("email_key"));
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.Password_input)).setText("hub-pass-1");
        clickAndWait(login.findViewById(R.id.authButton));
        assertEquals(login.getString(R.string.login_Successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(EMAIL, prefs.getString("email_key", ""));
        assertTrue(login.isFinishing());
        // Refocusing the same MainActivity is what makes it reread the saved email and enable
        // setup.
        focusMain();
        assertEquals(EMAIL, text(activity, R.id.account));
        assertTrue(activity.findViewById(R.id.setupPage).isEnabled());

        ActivityController<LoginActivity> again = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) again.get().findViewById(R.id.Username_input)).setText(EMAIL);
        leaveMidRequest(again, R.id.authButton);
    }

    @Test
    public void registerOpensTheSitePageThroughAChooser() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.regButton).performClick();
        assertEquals(login.getString(R.string.browser_fault), ShadowToast.getTextOfLatestToast());

        // This builds the register URL from hub.url in the same way as REG_URL. A fake browser is
        // registered for exactly this intent, so resolveActivity now finds it and a chooser wraps
        // the view intent.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("hub.url").replace("ui-data", "register")));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "a.browser";
        browser.activityInfo.name = "a.browser.Main";
        shadowOf(login.getPackageManager()).addResolveInfoForIntent(view, browser);
        login.findViewById(R.id.regButton).performClick();
        Intent chooser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(login.getString(R.string.choose_browser), chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(view.getData(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
    }

    @Test
    public void addHubsByIdThroughSetup() throws Exception {
        prefs.edit().putString("email_key", EMAIL).commit();
        MainActivity activity = focusMain();
        activity.findViewById(R.id.setupPage).performClick();
        SetupActivity setup = next(activity, SetupActivity.class);
        EditText hubId = setup.findViewById(R.id.HSID_input);
        String[][] sends = {{"HS1001", "* JSON is OK *"}, {"HS1001", "ALREADY ADDED"}, {"HS9999", "{}"}};
        for (String[] send : sends) {
            hubId.setText(send[0]);
            clickAndWait(setup.findViewById(R.id.sendButton));
            assertEquals(send[1], text(setup, R.id.frt5Text));
        }
        ActivityController<SetupActivity> left = Robolectric.buildActivity(SetupActivity.class).setup();
        ((EditText) left.get().findViewById(R.id.HSID_input)).setText("HS2002");
        leaveMidRequest(left, R.id.sendButton);
        // Only HS1001 and HS2002 end up stored: the unknown id adds nothing, and the request from
        // the left screen still stores its hub.
        JSONObject program = stored();
        assertEquals(2, program.length());
        assertEquals(HubServer.hub("HS2002").toString(), program.getJSONObject("HS2002").toString());
    }

    @Test
    public void setupAndSettingsStayLockedUntilLogin() {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        assertFalse(setup.findViewById(R.id.HSID_input).isEnabled());
        assertFalse(setup.findViewById(R.id.sendButton).isEnabled());
        setup.findViewById(R.id.setField).performClick();
        assertEquals(setup.getString(R.string.user), ShadowToast.getTextOfLatestToast());

        // Cleared so the next toast check cannot pass on the setup screen's toast.
        ShadowToast.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), devSetting.class).putExtra("selectedHsID", "HS1001");
        devSetting settings = Robolectric.buildActivity(devSetting.class, intent).setup().get();
        assertFalse(settings.findViewById(R.id.sttDevName).isEnabled());
        assertFalse(settings.findViewById(R.id.sendStt).isEnabled());
        settings.findViewById(R.id.devSetting).performClick();
        assertEquals(settings.getString(R.string.user), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncMergesTheRepliesForStoredHubsOnly() throws Exception {
        store(EMAIL, "HS1001");
        HubServer.hub("HS1001").getJSONObject("1").put("name", "Desk").put("state", "1");
        MainActivity activity = focusMain();
        clickAndWait(activity.findViewById(R.id.syncButton));
        // A sync without a hub id returns every hub, HS2002 included, yet only hubs already stored
        // are merged.
        assertTrue(text(activity, R.id.sec2Text).contains("\"HS2002\""));
        assertFalse(stored().has("HS2002"));
        assertEquals("Desk", stored().getJSONObject("HS1001").getJSONObject("1").getString("name"));
        focusMain();
        SwitchCompat lamp = card("HS10011");
        assertEquals("Desk", lamp.getText().toString());
        assertTrue(lamp.isChecked());

        // The name button asks for that one hub only, so the reply starts with its key and lists
        // no other hub.
        clickAndWait(card("HS1001B"));
        assertTrue(text(activity, R.id.sec2Text).startsWith("{\"HS1001\":"));
        assertFalse(text(activity, R.id.sec2Text).contains("HS2002"));
        leaveMidRequest(main, R.id.syncButton);
    }

    @Test
    public void toggleSendsTheNewStateAndStoresTheReply() throws Exception {
        store(EMAIL, "HS1001");
        focusMain();
        SwitchCompat lamp = card("HS10011");
        assertTrue(lamp.isEnabled());
        for (String state : new String[] {"1", "0"}) {
            clickAndWait(lamp);
            assertEquals(state, HubServer.hub("HS1001").getJSONObject("1").getString("state"));
            assertEquals(state, stored().getJSONObject("HS1001").getJSONObject("1").getString("state"));
            assertEquals(state.equals("1"), lamp.isChecked());
        }
    }

    @Test
    public void unreachableHubStoresNothing() throws Exception {
        store(EMAIL, "HS1001");
        String before = prefs.getString("last_program_key", "");
        // With the listener closed, the connection fails and the sync shows the "Error: " text
        // while the stored program stays byte for byte the same.
        HubServer.stop();
        MainActivity activity = focusMain();
        clickAndWait(activity.findViewById(R.id.syncButton));
        assertTrue(text(activity, R.id.sec2Text).startsWith("Error: "));
        assertEquals(before, prefs.getString("last_program_key", ""));
    }

    @Test
    public void renameHubAndChannelsThroughSettings() throws Exception {
        store(EMAIL, "HS1001", "HS2002");
        MainActivity activity = focusMain();
        card("HS1001sb").performClick();
        devSetting settings = next(activity, devSetting.class);
        assertEquals("HS1001", text(settings, R.id.sttDevId));
        EditText alias = settings.findViewById(R.id.sttDevName);
        assertEquals("Kitchen", alias.getText().toString());
        ViewGroup fields = settings.findViewById(R.id.channelStPc);
        // One EditText per channel, in channel order, so child 0 edits channel 1 and child 2 edits
        // channel 3.
        assertEquals(3, fields.getChildCount());
        assertEquals("Lamp", ((EditText) fields.getChildAt(0)).getText().toString());
        ((EditText) fields.getChildAt(0)).setText("Desk lamp");
        ((EditText) fields.getChildAt(2)).setText("Oven");
        alias.setText("Cellar");
        clickAndWait(settings.findViewById(R.id.sendStt));
        assertEquals("* Name Sets On device *", text(settings, R.id.frt5Text));
        JSONObject hub = HubServer.hub("HS1001");
        assertEquals("Desk lamp|Fan|Oven|Cellar", hub.getJSONObject("1").getString("name") + "|"
                + hub.getJSONObject("2").getString("name") + "|" + hub.getJSONObject("3").getString("name") + "|" + hub.getString("alias"));

        focusMain();
        clickAndWait(activity.findViewById(R.id.syncButton));
        focusMain();
        assertEquals("Desk lamp", ((TextView) card("HS10011")).getText().toString());
        assertEquals("Cellar", ((TextView) card("HS1001B")).getText().toString());

        card("HS2002sb").performClick();
        // Built straight from the recorded intent, so the hub id extra picks HS2002. Its screen
        // must show only its own two channels, with nothing left from HS1001's settings.
        ActivityController<devSetting> garage = Robolectric.buildActivity(devSetting.class, shadowOf(activity).getNextStartedActivity()).setup();
        settings = garage.get();
        assertEquals("Garage", ((TextView) settings.findViewById(R.id.sttDevName)).getText().toString());
        assertEquals(2, ((ViewGroup) settings.findViewById(R.id.channelStPc)).getChildCount());
        assertFalse(text(settings, R.id.fist1Text).contains("Oven"));
        leaveMidRequest(garage, R.id.sendStt);
    }
}
