/*
 * Drives the settings screen through Robolectric the way a user reaches it, from the main screen's
 * settings menu item. The single test checks several things in turn: the two message-source radio
 * buttons against the "all" key in the "SMS" shared preferences, the help and privacy pages, the
 * share and rate intents, the about and version texts, and the back button. Robolectric records
 * started activities instead of launching them, so each step replays the captured intent into a
 * built activity or inspects it directly.
 */
package com.evdanor.smsalerts.mobiletext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evdanor.smsalerts.mobiletext.activities.MainActivity;
import com.evdanor.smsalerts.mobiletext.activities.SettingsActivity;
import com.evdanor.smsalerts.mobiletext.activities.WebUrlsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The settings screen, opened from the main screen's menu, and its pages. */
public class SettingsActivityTest extends Rig {

    /**
     * Each call builds a fresh MainActivity, clicks its settings item and builds a separate
     * SettingsActivity from the captured intent, so two calls give two independent screens.
     */
    private SettingsActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.settings);
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void choosesMessagesOpensPagesSharesRatesAndGoesBack() {
        SettingsActivity activity = open();
        RadioButton sim = activity.findViewById(R.id.sim_msg_rd);
        RadioButton all = activity.findViewById(R.id.all_msg_rd);
        // The SIM-only button is the default choice.
        assertTrue(sim.isChecked());
        all.performClick();
        assertFalse(sim.isChecked());
        assertEquals("y", app.getSharedPreferences("SMS", 0).getString("all", ""));
        // A second, freshly opened settings screen shows the all-messages button checked, so the
        // choice is restored from the stored "y" and not only kept in the first screen's views.
        assertTrue(((RadioButton) open().findViewById(R.id.all_msg_rd)).isChecked());
        // Switching back stores "n", and checking one button unchecks the other.
        sim.performClick();
        assertFalse(all.isChecked());
        assertEquals("n", app.getSharedPreferences("SMS", 0).getString("all", ""));

        activity.findViewById(R.id.help_ll).performClick();
        // The help intent is built into a real WebUrlsActivity so its title and the URL its
        // WebView loaded can be read.
        WebUrlsActivity page = Robolectric.buildActivity(WebUrlsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Help", ((TextView) page.findViewById(R.id.web_title)).getText().toString());
        assertEquals("https://smsalerts-site.example/alerts/HelpVideo.mp4",
                shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        activity.findViewById(R.id.privacy_policy).performClick();
        // Only the "title" extra of the privacy intent is checked; no page is built for it.
        assertEquals("Privacy policy", shadowOf(activity).getNextStartedActivity().getStringExtra("title"));

        activity.findViewById(R.id.share_app).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent, which is read back from its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(app.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.evdanor.smsalerts.mobiletext"));

        activity.findViewById(R.id.rate_us).performClick();
        // Rating opens the store through a market: URI carrying the same package id as the share
        // text.
        assertEquals("market://details?id=com.evdanor.smsalerts.mobiletext", shadowOf(activity).getNextStartedActivity().getDataString());

        // The two spaces between "About" and the app name are part of the expected text.
        assertEquals("About  " + app.getString(R.string.app_name), text(activity, R.id.about_app));
        assertEquals("v2.0.debug", text(activity, R.id.app_version));
        activity.findViewById(R.id.backButtonIcon).performClick();
        // The back icon finishes the settings screen rather than starting another activity.
        assertTrue(activity.isFinishing());
    }
}
