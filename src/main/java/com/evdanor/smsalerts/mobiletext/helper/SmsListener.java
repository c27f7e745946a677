/*
 * Listens to posted notifications and filters them by sub text, source package and a stored "all"
 * preference, then hands the ones that pass to a background task. That task loads the rules for
 * user "1" through DBHandler and acts on the first unmuted rule whose phrase and phone both match.
 * A match replaces the original notification with a silent copy on this app's low-importance
 * channel. It then either speaks text through the shared TextToSpeech engine or plays an audio
 * file from the public Music/SMSHandler folder.
 */
package com.evdanor.smsalerts.mobiletext.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.util.Patterns;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.evdanor.smsalerts.mobiletext.R;
import com.evdanor.smsalerts.mobiletext.models.Rules;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SmsListener extends NotificationListenerService {

    /**
     * Created in onCreate; the background task reads rules through it, so it has to exist before
     * any notification is handled.
     */
    DBHandler dbHandler;
    /**
     * Preferences file "SMS"; only its "all" key is read here.
     */
    SharedPreferences sharedPreferences;

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }

    TextToSpeech textToSpeech;

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPreferences = getSharedPreferences("SMS", MODE_PRIVATE);
        dbHandler = new DBHandler(getApplicationContext());

        // The init callback fires later; the language is set to UK English only if the engine
        // reports success.
        textToSpeech = new TextToSpeech(getApplicationContext(), i -> {
            if (i != TextToSpeech.ERROR) {
                textToSpeech.setLanguage(Locale.UK);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the speech engine before the service ends; speech after this point has no
        // working engine.
        textToSpeech.shutdown();
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        // When a sub text is present, an empty sub text drops the notification without any
        // handling, and one shaped like an email address is ignored; any other sub text falls
        // through to the same package filter used when there is no sub text.
        if (sbn.getNotification().extras.get(Notification.EXTRA_SUB_TEXT) != null) {
            if (!String.valueOf(sbn.getNotification().extras.get(Notification.EXTRA_SUB_TEXT)).equals("")) {
                if (Patterns.EMAIL_ADDRESS.matcher(String.valueOf(sbn.getNotification().extras.get(Notification.EXTRA_SUB_TEXT))).matches()) {

                } else {
                    String packageName = sbn.getPackageName();
                    // Notifications posted by this app itself are skipped, so the copies it
                    // reposts are never matched again.
                    if (!packageName.equals(getPackageName())) {
                        // With "all" unset or "n", only the default SMS app's notifications reach
                        // the rules, or every other package if the platform reports no default SMS
                        // app; any other value lets every package through, e.g. "all" = "y" and a
                        // chat app posting means its notification is searched.
                        if (sharedPreferences.getString("all", "").equals("") || sharedPreferences.getString("all", "").equals("n")) {
                            String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
                            if (defaultSmsPackage != null) {
                                if (defaultSmsPackage.equals(packageName)) {
                                    searchFromRules(sbn, this);
                                }
                            } else {
                                searchFromRules(sbn, this);
                            }
                        } else {
                            searchFromRules(sbn, this);
                        }
                    }
                }
            }
        } else {
            // No sub text at all: the same package filter as above applies.
            String packageName = sbn.getPackageName();
            if (!packageName.equals(getPackageName())) {
                if (sharedPreferences.getString("all", "").equals("") || sharedPreferences.getString("all", "").equals("n")) {
                    String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
                    if (defaultSmsPackage != null) {
                        if (defaultSmsPackage.equals(packageName)) {
                            searchFromRules(sbn, this);
                        }
                    } else {
                        searchFromRules(sbn, this);
                    }
                } else {
                    searchFromRules(sbn, this);
                }
            }
        }
    }

    private void createNotification(String message, String title, PendingIntent pendingIntent) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The cast keeps only the low 32 bits of the millisecond clock, so the id can be negative;
        // the tag is the same number as text, and copies posted at different times do not replace
        // one another.
        int notifyID = (int) System.currentTimeMillis();
        String id = String.valueOf(notifyID);

        // From Android O a channel must exist before posting; recreating it with the same id on
        // each call is accepted by NotificationManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupChannels(notificationManager);
        }

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        // The copy has its sound disabled because the audible alert comes from speech or the media
        // player instead.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ADMIN_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setSubText("")
                .setAutoCancel(true)
                .setSound(null)
                .setContentIntent(pendingIntent);// Set the intent that fires when the user taps the notification.

        notificationManager.notify(id, notifyID, builder.build());
    }

    // Oreo
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setupChannels(NotificationManager notificationManager) {
        CharSequence adminChannelName = "general";
        String adminChannelDescription = "custom notification";

        NotificationChannel adminChannel;
        // Low importance means the channel itself makes no sound.
        adminChannel = new NotificationChannel(ADMIN_CHANNEL_ID, adminChannelName, NotificationManager.IMPORTANCE_LOW);
        adminChannel.setDescription(adminChannelDescription);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(adminChannel);
        }
    }

    /**
     * Used as the channel id both when creating the channel and when building the copy; as an
     * instance field it is set at construction, before any method uses it.
     */
    private final String ADMIN_CHANNEL_ID = "general";

    /**
     * Starts a new task for every notification that passes the filter; AsyncTask.execute runs
     * tasks one after another on a shared background thread, so notifications are matched in
     * arrival order.
     */
    private void searchFromRules(StatusBarNotification sbn, Context context) {
        GetAllRulesTask task = new GetAllRulesTask(context);
        task.execute(sbn);
    }

    /**
     * Does the rule matching off the main thread; onPreExecute and onPostExecute do nothing, and
     * the returned string is always empty.
     */
    private class GetAllRulesTask extends AsyncTask<StatusBarNotification, Void, String> {
        Context context;

        public GetAllRulesTask(Context c) {
            context = c;
        }


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(final StatusBarNotification... params) {
            // Title and text go through String.valueOf, so a missing key gives the text "null"
            // rather than null, and msg is never null below.
            Bundle extras = params[0].getNotification().extras;
            String msg = "";
            String title = "";
            if (extras != null) {
                title = String.valueOf(extras.get(Notification.EXTRA_TITLE));
                msg = String.valueOf(extras.get(Notification.EXTRA_TEXT));
            }

            // Rules are always loaded for the fixed user id "1".
            String user_id = "1";
            List<Rules> rules = dbHandler.readRules(user_id);
            // Base folder for ringtone files; each rule's ringtone path is appended to it for
            // playback.
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/SMSHandler/";

            if (!rules.isEmpty()) {
                for (int a = 0; a < rules.size(); a++) {
                    // A rule whose is_mute is anything but 0 is skipped; rules are tried in the
                    // order the query returns them.
                    if (rules.get(a).getIs_mute() == 0) {
                        // A null or empty phrase sends the rule to the else branch below, where it
                        // matches every message text.
                        if (rules.get(a).getPhrase() != null && !rules.get(a).getPhrase().equals("")) {
                            // Case-insensitive substring test: phrase "Bank" matches the message
                            // "Your bank code is ready".
                            if (msg.toLowerCase(Locale.ROOT).contains(rules.get(a).getPhrase().toLowerCase(Locale.ROOT))) {
                                // An empty phone means any sender; otherwise the phone text must
                                // equal the notification title, ignoring case.
                                if (rules.get(a).getPhone() == null || rules.get(a).getPhone().equals("")) {
                                    // The original is removed first and then reposted as this
                                    // app's silent copy, which keeps the original tap intent.
                                    cancelNotification(params[0].getKey());
                                    createNotification(msg, title, params[0].getNotification().contentIntent);
                                    // Status 4 means speech: an empty ringtone path speaks the
                                    // message itself, otherwise the ringtone path string is spoken
                                    // as text.
                                    if (rules.get(a).getStatus() == 4) {
                                        if (rules.get(a).getRingtone_path().equals("")) {
                                            setVolumeAndSpeak(msg, getVolume(rules.get(a).getVolume()));
                                        } else {
                                            setVolumeAndSpeak(rules.get(a).getRingtone_path(), getVolume(rules.get(a).getVolume()));
                                        }
                                    } else {
                                        // Any other status plays the ringtone file from the
                                        // Music/SMSHandler folder; the player is released when it
                                        // ends or fails, and the rule loop still stops.
                                        MediaPlayer mp = new MediaPlayer();
                                        try {
                                            mp.setDataSource(path + rules.get(a).getRingtone_path());
                                            mp.setVolume(getVolume(rules.get(a).getVolume()), getVolume(rules.get(a).getVolume()));
                                            mp.prepare();
                                            mp.setOnCompletionListener(MediaPlayer::release);
                                            mp.start();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            mp.release();
                                        }
                                    }
                                    // break leaves the whole for loop, so at most one rule alerts
                                    // per notification.
                                    break;
                                } else {
                                    // A sender mismatch does not break, so later rules are still
                                    // tried.
                                    if (rules.get(a).getPhone().equalsIgnoreCase(title)) {
                                        cancelNotification(params[0].getKey());
                                        createNotification(msg, title, params[0].getNotification().contentIntent);
                                        if (rules.get(a).getStatus() == 4) {
                                            if (rules.get(a).getRingtone_path().equals("")) {
                                                setVolumeAndSpeak(msg, getVolume(rules.get(a).getVolume()));
                                            } else {
                                                setVolumeAndSpeak(rules.get(a).getRingtone_path(), getVolume(rules.get(a).getVolume()));
                                            }
                                        } else {
                                            // Same playback as the first branch: prepare runs
                                            // synchronously on this background thread, and the
                                            // player is released on completion or on any failure.
                                            MediaPlayer mp = new MediaPlayer();
                                            try {
                                                mp.setDataSource(path + rules.get(a).getRingtone_path());
                                                mp.setVolume(getVolume(rules.get(a).getVolume()), getVolume(rules.get(a).getVolume()));
                                                mp.prepare();
                                                mp.setOnCompletionListener(MediaPlayer::release);
                                                mp.start();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                mp.release();
                                            }
                                        }
                                        // Ends the rule loop after this sender-specific match.
                                        break;
                                    }
                                }
                            }
                        } else {
                            // A phrase-less rule with no phone fires for every message from any
                            // sender, with the same replace-and-alert steps.
                            if (rules.get(a).getPhone() == null || rules.get(a).getPhone().equals("")) {
                                cancelNotification(params[0].getKey());
                                createNotification(msg, title, params[0].getNotification().contentIntent);
                                if (rules.get(a).getStatus() == 4) {
                                    if (rules.get(a).getRingtone_path().equals("")) {
                                        setVolumeAndSpeak(msg, getVolume(rules.get(a).getVolume()));
                                    } else {
                                        setVolumeAndSpeak(rules.get(a).getRingtone_path(), getVolume(rules.get(a).getVolume()));
                                    }
                                } else {
                                    MediaPlayer mp = new MediaPlayer();
                                    try {
                                        mp.setDataSource(path + rules.get(a).getRingtone_path());
                                        mp.setVolume(getVolume(rules.get(a).getVolume()), getVolume(rules.get(a).getVolume()));
                                        mp.prepare();
                                        mp.setOnCompletionListener(MediaPlayer::release);
                                        mp.start();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        mp.release();
                                    }
                                }
                                break;
                            } else {
                                // A phrase-less rule tied to one sender fires for any text whose
                                // title equals the phone value, ignoring case; otherwise the loop
                                // moves on.
                                if (rules.get(a).getPhone().equalsIgnoreCase(title)) {
                                    cancelNotification(params[0].getKey());
                                    createNotification(msg, title, params[0].getNotification().contentIntent);
                                    if (rules.get(a).getStatus() == 4) {
                                        if (rules.get(a).getRingtone_path().equals("")) {
                                            setVolumeAndSpeak(msg, getVolume(rules.get(a).getVolume()));
                                        } else {
                                            setVolumeAndSpeak(rules.get(a).getRingtone_path(), getVolume(rules.get(a).getVolume()));
                                        }
                                    } else {
                                        MediaPlayer mp = new MediaPlayer();
                                        try {
                                            mp.setDataSource(path + rules.get(a).getRingtone_path());
                                            mp.setVolume(getVolume(rules.get(a).getVolume()), getVolume(rules.get(a).getVolume()));
                                            mp.prepare();
                                            mp.setOnCompletionListener(MediaPlayer::release);
                                            mp.start();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            mp.release();
                                        }
                                    }
                                    // Ends the rule loop after the first phrase-less match.
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // The result is passed to onPostExecute, which ignores it.
            return "";
        }

        @Override
        protected void onPostExecute(String response) {

        }
    }

    /**
     * Divides the stored integer by ten to reach the 0.0 to 1.0 scale used by MediaPlayer and the
     * speech volume parameter: 7 gives 0.7f and 10 gives 1.0f.
     */
    private float getVolume(int volume) {
        return (float) (volume / 10.0);
    }

    private void setVolumeAndSpeak(String msg, float f) {
        // Before Lollipop the speak overload takes a string map, so the volume goes in as text;
        // later versions take a Bundle holding a float.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            @SuppressWarnings("deprecation")
            HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(f));
            // QUEUE_FLUSH cuts off any speech still playing, so a newer alert replaces the one
            // before it.
            textToSpeech.speak(msg, TextToSpeech.QUEUE_FLUSH, params);
        } else {
            Bundle params = new Bundle();
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, f);
            // The utterance id is null, so progress callbacks cannot tell this utterance apart
            // from others.
            textToSpeech.speak(msg, TextToSpeech.QUEUE_FLUSH, params, null);
        }
    }
}
