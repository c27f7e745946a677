package com.evdanor.smsalerts.mobiletext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdanor.smsalerts.mobiletext.activities.MainActivity;
import com.evdanor.smsalerts.mobiletext.helper.SmsListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The main screen, its permissions and the notification access prompt. */
public class MainActivityTest extends Rig {

    @Test
    public void showsEmptyStateThenSavedRules() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity activity = controller.get();
        // The first start asks for READ_MEDIA_AUDIO before anything else.
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_rule_ll).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rules_rcv).getVisibility());
        TextView add = activity.findViewById(R.id.add_rule);
        assertEquals("Add rules", add.getText().toString());
        assertEquals(View.VISIBLE, add.getVisibility());

        saveRule("Bank", "credited", "", "1bell.mp3", 0);
        List<Runnable> background = new ArrayList<>();
        // Background work is held back here, so the background half and the main-thread half can
        // be run apart.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        controller.pause().resume();
        // Runs only the reload's background half.
        background.get(0).run();
        // the reload leaves the list on screen alone until it is back on the main thread
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rules_rcv)).getAdapter().getItemCount());
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.no_rule_ll).getVisibility());
        View row = row(activity.findViewById(R.id.rules_rcv), 0);
        assertEquals("Bank", ((TextView) row.findViewById(R.id.title_txt)).getText().toString());
        assertEquals("Key Phrase: credited", ((TextView) row.findViewById(R.id.rule_phrase_txt)).getText().toString());
    }

    @Test
    public void asksForNotificationAccessOrStartsTheListener() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // With audio granted, the notification permission is requested next.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The access prompt appears because SmsListener is not listed as an enabled notification
        // listener.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.allow_btn).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The listener service is not started while access is missing.
        assertNull(shadowOf(app).getNextStartedService());

        // The setting holds "package/class" component names; once SmsListener's is listed, a fresh
        // main screen starts the service.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + SmsListener.class.getName());
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(SmsListener.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
