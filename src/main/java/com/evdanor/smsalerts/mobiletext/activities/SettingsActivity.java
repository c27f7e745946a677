/*
 * Builds the settings screen: it keeps one "all" value in the private "SMS" preferences that
 * chooses between the all-messages option and the SIM-messages option. The two radio buttons are
 * made mutually exclusive by hand in their listeners, and each listener writes "y" or "n" when its
 * button becomes checked. The other rows open pages in WebUrlsActivity through go_to_activity,
 * share a store link through a chooser, or open the store listing. A back icon returns to the
 * previous screen.
 */
package com.evdanor.smsalerts.mobiletext.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evdanor.smsalerts.mobiletext.R;

public class SettingsActivity extends AppCompatActivity {

    LinearLayout help_ll;
    RadioButton all_msg_rd, sim_msg_rd;
    TextView mAboutAppText;
    TextView mAppVersion;
    LinearLayout mPrivacyPolicy;
    LinearLayout share_app;
    LinearLayout rate_us;

    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        help_ll = findViewById(R.id.help_ll);
        all_msg_rd = findViewById(R.id.all_msg_rd);
        sim_msg_rd = findViewById(R.id.sim_msg_rd);
        mAboutAppText = findViewById(R.id.about_app);
        mAppVersion = findViewById(R.id.app_version);
        mPrivacyPolicy = findViewById(R.id.privacy_policy);
        share_app = findViewById(R.id.share_app);
        rate_us = findViewById(R.id.rate_us);

        preferences = getSharedPreferences("SMS", MODE_PRIVATE);
        // An empty default stands for "never chosen", so a first launch falls into the SIM-only
        // branch below.
        String notifications_option = preferences.getString("all", "");


        /*
        Set default option
        */
        if (notifications_option.equals("") || notifications_option.equals("n")) {
            sim_msg_rd.setChecked(true);
            all_msg_rd.setChecked(false);
        } else {
            sim_msg_rd.setChecked(false);
            all_msg_rd.setChecked(true);
        }

        // Listeners are attached after the initial setChecked calls, so restoring the saved state
        // does not write the preference again.
        sim_msg_rd.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Unchecking the other button fires its listener with isChecked false, which does
                // nothing, so the two listeners do not bounce off each other.
                all_msg_rd.setChecked(false);
                preferences.edit().putString("all", "n").apply();
            }
        });

        all_msg_rd.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                sim_msg_rd.setChecked(false);
                preferences.edit().putString("all", "y").apply();
            }
        });

        mPrivacyPolicy.setOnClickListener(view -> go_to_activity("https://smsalerts-site.example/alerts/", "Privacy policy"));
        help_ll.setOnClickListener(view -> go_to_activity("https://smsalerts-site.example/alerts/HelpVideo.mp4", "Help"));

        // The share text is a short recommendation line followed by the app's store link, each
        // padded with blank lines.
        share_app.setOnClickListener(view -> {
            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");  //"text/plain" MIME type
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

                String shareMessage = "\nLet me recommend you this application\n\n";
                shareMessage = shareMessage + "https://play.google.com/store/apps/details?id=com.evdanor.smsalerts.mobiletext" + "\n\n";
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                // The chooser lets the user pick any app that accepts plain-text ACTION_SEND.
                startActivity(Intent.createChooser(shareIntent, "choose one"));

            } catch (Exception e) {
            }
        });

        rate_us.setOnClickListener(view -> {
            try {
                // The market scheme needs an installed store app to handle it; without one,
                // startActivity throws and the catch only logs the trace.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.evdanor.smsalerts.mobiletext")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        mAboutAppText.setText(String.format("%s %s", "About ", getString(R.string.app_name)));
        mAppVersion.setText(String.format("v%s", "2.0.debug"));

        ImageView backButton = findViewById(R.id.backButtonIcon);
        backButton.setOnClickListener(view -> onBackPressed());

    }

    /**
     * Opens WebUrlsActivity and passes the page address and the screen title as the "url" and
     * "title" extras.
     */
    private void go_to_activity(String url, String title) {
        Intent i = new Intent(this, WebUrlsActivity.class);
        i.putExtra("url", url);
        i.putExtra("title", title);
        startActivity(i);
    }
}
