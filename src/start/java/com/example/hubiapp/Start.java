package com.example.hubiapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import hub.HubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: opens the app under Robolectric as a phone would, with the stand-in hub
 * listening, and prints what MainActivity's screen shows. Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        HubServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print(main.getWindow().getDecorView());
    }

    /**
     * An invisible view ends the walk for its whole subtree. Text views with text print as "Class:
     * text", with the enabled state added only when clickable. Other clickable views print their
     * class and state, and non-clickable groups print nothing but are still descended.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText()
                    + (view.isClickable() ? (view.isEnabled() ? " [enabled]" : " [disabled]") : ""));
        } else if (view.isClickable()) {
            System.out.println(view.getClass().getSimpleName() + (view.isEnabled() ? " [enabled]" : " [disabled]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
