/*
 * Feeds notifications to SmsListener as the system would, then judges the result in two ways:
 * whether the listener took the original over (it vanished from the active list), and what it
 * reposted, played or spoke. Rules are stored with the inherited saveRule helper. In these tests a
 * fifth argument of 0 plays the named ringtone and 4 speaks. The default SMS package and the "all"
 * preference decide which sending apps count. The tests cover ringtone and speech alerts, contact
 * and keyword matching, muting, first-match order and source filtering.
 */
package com.evdanor.smsalerts.mobiletext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import com.evdanor.smsalerts.mobiletext.helper.DBHandler;
import com.evdanor.smsalerts.mobiletext.helper.SmsListener;
import com.evdanor.smsalerts.mobiletext.models.Rules;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** The notification listener re-posts matching notifications and raises the rule's alert. */
public class SmsListenerTest extends Rig {

    /**
     * Set as the default SMS package before each test, so posts from it count unless a test
     * changes that.
     */
    private static final String SMS_APP = "com.example.sms";

    private SmsListener listener;
    /**
     * Incremented per post so every notification gets its own id and hence its own key.
     */
    private int posted;

    @Before
    public void bindListener() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(SMS_APP);
        listener = Robolectric.buildService(SmsListener.class).create().get();
    }

    /** Posts a notification to the listener as the system would; true when the app took it over. */
    private boolean post(String pkg, String title, String text, String subText) {
        Notification notification = new Notification.Builder(app, "sms")
                .setContentTitle(title).setContentText(text).setSubText(subText).build();
        // The id comes from posted, the uid is 1000, the tag and group key are null and the post
        // time is 0.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, ++posted, null, 1000, 0, notification,
                Process.myUserHandle(), null, 0);
        // The notification must be active in the shadow first so the listener can cancel it; its
        // absence afterwards is read as a take-over.
        String key = shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        idle();
        for (StatusBarNotification active : listener.getActiveNotifications()) {
            if (active.getKey().equals(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null while nothing has been spoken, as the check after the unmatched "Dad" post
     * relies on.
     */
    private static String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    @Test
    public void matchingNotificationIsRepostedAndRingtonePlays() throws Exception {
        File audio = musicFile("1bell.mp3");
        // The rule names the ringtone file "1bell.mp3", and type 0 plays it.
        saveRule("Bank", "credited", "", "1bell.mp3", 0);
        assertTrue(post(SMS_APP, "Bank", "Your account was CREDITED", null));

        Notification repost = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals("Bank", repost.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your account was CREDITED", repost.extras.getString(Notification.EXTRA_TEXT));
        // The repost goes to the "general" channel, not the "sms" channel the original used.
        assertEquals("general", repost.getChannelId());
        // The latest created MediaPlayer is the last one in the inherited players list.
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(audio.getPath()), shadowOf(player).getDataSource());
        assertEquals(0.7f, shadowOf(player).getLeftVolume(), 0.001f);
        assertTrue(player.isPlaying());
        // After two simulated seconds the player has been released (END state), so playback is
        // stopped by delayed work rather than left to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void speechRulesSpeakTheMessageOrTheirOwnText() {
        // Keyword "otp" matches "OTP" regardless of case; with an empty fourth argument the
        // message text itself is spoken at volume 0.7.
        saveRule("Read", "otp", "", "", 4);
        assertTrue(post(SMS_APP, "Bank", "Your OTP is 1234", null));
        assertEquals("Your OTP is 1234", spoken());
        assertEquals(0.7f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0.001f);

        // An empty keyword matches any text; the contact "Mom" matches the title "MOM", and the
        // rule's own text is spoken instead of the message.
        saveRule("Own", "", "Mom", "Mom is calling", 4);
        assertTrue(post(SMS_APP, "MOM", "Hi", null));
        assertEquals("Mom is calling", spoken());
    }

    @Test
    public void ruleFiresOnlyForItsContactUnmutedAndFirstMatchActs() {
        saveRule("Mom", "hello", "Mom", "", 4);
        // A different contact leaves the notification in place and speaks nothing.
        assertFalse(post(SMS_APP, "Dad", "hello there", null));
        assertNull(spoken());
        assertTrue(post(SMS_APP, "mom", "hello there", null));
        assertEquals("hello there", spoken());

        // Both new rules match "Anyone", but only the earlier-saved one speaks.
        saveRule("First", "", "", "first rule", 4);
        saveRule("Second", "", "", "second rule", 4);
        assertTrue(post(SMS_APP, "Anyone", "anything", null));
        assertEquals("first rule", spoken());

        // With every rule muted through is_mute 1, even a matching message is left alone.
        for (Rules rule : rules()) {
            rule.setIs_mute(1);
            new DBHandler(app).updateRule(rule, rule.getId());
        }
        assertFalse(post(SMS_APP, "mom", "hello there", null));
    }

    @Test
    public void onlyMessagesFromTheChosenAppsCount() {
        saveRule("Any", "", "", "any", 4);
        // Another app's message is ignored while "all" is unset and a default SMS package exists.
        assertFalse(post("com.example.chat", "Bob", "hi", null));
        assertTrue(post(SMS_APP, "Bob", "hi", null));
        // A subText makes even the SMS app's message be ignored.
        assertFalse(post(SMS_APP, "Bob", "hi", "bob@example.com"));
        // The app's own notifications are never taken, here or under "all".
        assertFalse(post(app.getPackageName(), "Bob", "hi", null));

        app.getSharedPreferences("SMS", 0).edit().putString("all", "y").apply();
        assertTrue(post("com.example.chat", "Bob", "hi", null));
        assertFalse(post(app.getPackageName(), "Bob", "hi", null));

        app.getSharedPreferences("SMS", 0).edit().putString("all", "n").apply();
        // With no default SMS package the chat app counts although "all" is "n", and this takes
        // effect without rebuilding the listener.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(null);
        assertTrue(post("com.example.chat", "Bob", "hi", null));
    }
}
