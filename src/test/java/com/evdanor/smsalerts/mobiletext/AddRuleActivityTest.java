package com.evdanor.smsalerts.mobiletext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdanor.smsalerts.mobiletext.activities.AddRuleActivity;
import com.evdanor.smsalerts.mobiletext.activities.ContactsActivity;
import com.evdanor.smsalerts.mobiletext.activities.MainActivity;
import com.evdanor.smsalerts.mobiletext.models.Rules;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/** The rule editor: ringtone and speech rules, contacts, editing, volume preview and purchase. */
public class AddRuleActivityTest extends Rig {

    /**
     * The content of the picked file; the test only checks that it reaches the copy unchanged.
     */
    private static final byte[] AUDIO = {7, 7, 7, 7};

    private ActivityController<AddRuleActivity> editor(Intent intent) {
        // setup() runs create, start and resume; idle() then runs whatever that posted to the main
        // looper.
        ActivityController<AddRuleActivity> controller = Robolectric.buildActivity(AddRuleActivity.class, intent).setup();
        idle();
        return controller;
    }

    private ActivityController<AddRuleActivity> newRuleEditor() {
        // An empty "id" opens the editor for a new rule; editing passes the stored id together
        // with the "rule" extra.
        return editor(new Intent(app, AddRuleActivity.class).putExtra("id", ""));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void save(Activity activity) {
        activity.findViewById(R.id.save_rule).performClick();
        // Saving posts its work and toasts to the main looper, so they have run before the
        // asserts.
        idle();
    }

    @Test
    public void addsRingtoneRuleAndCopiesTheAudio() throws Exception {
        // Granted up front so the ringtone button opens the picker instead of asking for the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        File picked = new File(app.getCacheDir(), "bell.mp3");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(AUDIO);
        }
        // FileUtils reads _data to find the file to copy; the display name is what ringtone_edt
        // shows.
        Table.columns = new String[]{"_display_name", "_data"};
        Table.rows.add(new Object[]{"bell.mp3", picked.getPath()});
        Robolectric.setupContentProvider(Table.class, "media");

        // Opened through the main screen's add button, which also checks that the button starts
        // the editor.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.add_rule).performClick();
        AddRuleActivity activity = editor(shadowOf(main).getNextStartedActivity()).get();
        type(activity, R.id.title_edt, "Bank");
        type(activity, R.id.phrase_edt, "credited");
        ((SeekBar) activity.findViewById(R.id.volume_bar)).setProgress(6);

        activity.findViewById(R.id.add_ringtone).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("audio/*", pick.intent.getType());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/audio/media/5")));
        assertEquals("bell.mp3", ((TextView) activity.findViewById(R.id.ringtone_edt)).getText().toString());

        save(activity);
        List<Rules> rules = rules();
        assertEquals(1, rules.size());
        Rules rule = rules.get(0);
        assertEquals("Bank", rule.getTitle());
        assertEquals("credited", rule.getPhrase());
        assertEquals(6, rule.getVolume());
        assertEquals(0, rule.getStatus());
        assertEquals(0, rule.getIs_mute());
        // The stored name is the editor's date in milliseconds followed by the picked file's name.
        assertEquals(AddRuleActivity.date.getTime() + "bell.mp3", rule.getRingtone_path());
        // The copy lands in Music/SMSHandler/ under that stored name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "SMSHandler/" + rule.getRingtone_path());
        assertArrayEquals(AUDIO, Files.readAllBytes(copy.toPath()));
        assertEquals("Rule has been added.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // the picked file is gone by the time the rule is saved, so there is nothing to copy
        activity = newRuleEditor().get();
        type(activity, R.id.title_edt, "Gone");
        activity.findViewById(R.id.add_ringtone).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/audio/media/5")));
        // The file is deleted after picking, because the copy is only made when saving.
        picked.delete();
        save(activity);
        assertEquals("The audio file could not be copied. Please add new file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesRuleWithoutTitleOrRingtone() {
        AddRuleActivity activity = newRuleEditor().get();
        // The title is checked before the ringtone, and its message appears on the field, not in a
        // toast.
        save(activity);
        assertEquals("Please enter title!", ((EditText) activity.findViewById(R.id.title_edt)).getError().toString());
        type(activity, R.id.title_edt, "Bank");
        save(activity);
        assertEquals("PLease select a ringtone.", ShadowToast.getTextOfLatestToast());
        assertTrue(rules().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void addsSpeechRulesReadingTheMessageOrOwnText() {
        AddRuleActivity activity = newRuleEditor().get();
        // The speech section stays hidden until speech is chosen, and choosing it hides the
        // ringtone section.
        assertEquals(View.GONE, activity.findViewById(R.id.texttospeech_ll).getVisibility());
        type(activity, R.id.title_edt, "Read");
        activity.findViewById(R.id.text_to_speech_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.texttospeech_ll).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ringtone_ll).getVisibility());
        // Reading the message needs no text and no ringtone; the rule is saved with an empty
        // ringtone_path.
        save(activity);
        assertEquals("Rule has been added.", ShadowToast.getTextOfLatestToast());

        activity = newRuleEditor().get();
        type(activity, R.id.title_edt, "Own");
        activity.findViewById(R.id.text_to_speech_btn).performClick();
        activity.findViewById(R.id.read_text_rd).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.read_txt_edt).getVisibility());
        save(activity);
        // The own-text option needs text; the failed save adds nothing, so only the first rule
        // exists.
        assertEquals("Please enter!", ((EditText) activity.findViewById(R.id.read_txt_edt)).getError().toString());
        assertEquals(1, rules().size());
        type(activity, R.id.read_txt_edt, "Mom is calling");
        save(activity);

        List<Rules> rules = rules();
        assertEquals(2, rules.size());
        // readRules gives the rules in the order they were saved, as these asserts assume.
        assertEquals(4, rules.get(0).getStatus());
        assertEquals("", rules.get(0).getRingtone_path());
        assertEquals(4, rules.get(1).getStatus());
        assertEquals("Mom is calling", rules.get(1).getRingtone_path());
    }

    @Test
    public void picksContactFromThePhonesContacts() {
        // These are the column names behind Phone.DISPLAY_NAME and Phone.NUMBER, listed in the
        // order ContactsActivity reads them.
        Table.columns = new String[]{"display_name", "data1"};
        Table.rows.add(new Object[]{"Mother", "+100"});
        Table.rows.add(new Object[]{"Zed", "+200"});
        // The "com.android.contacts" authority catches Phone.CONTENT_URI.
        Robolectric.setupContentProvider(Table.class, "com.android.contacts");
        ActivityController<AddRuleActivity> editor = newRuleEditor();
        editor.get().findViewById(R.id.phone_edt).performClick();
        Intent open = shadowOf(editor.get()).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), open.getComponent().getClassName());

        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, open).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(contacts).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        // Granted on the app as well as in the result passed by hand below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Robolectric does not answer the request itself, so the result is delivered directly.
        contacts.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        RecyclerView list = contacts.findViewById(R.id.contacts_rcv);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = row(list, 0);
        assertEquals("+100", ((TextView) row.findViewById(R.id.contact_number)).getText().toString());
        // Tapping a row ends the picker.
        row.findViewById(R.id.contacts_CardView).performClick();
        assertTrue(contacts.isFinishing());

        // Pausing and resuming stands in for the return from the picker; the editor shows the
        // chosen name, not the number.
        editor.pause().resume();
        assertEquals("Mother", ((EditText) editor.get().findViewById(R.id.phone_edt)).getText().toString());
        // the editor asks for its own permissions again once the picker has closed
        editor.get().findViewById(R.id.add_ringtone).performClick();
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, shadowOf(editor.get()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void editsListedRules() {
        saveRule("Bank", "credited", "Teller", "1bell.mp3", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        row(main.findViewById(R.id.rules_rcv), 0).findViewById(R.id.btn_edit).performClick();
        AddRuleActivity activity = editor(shadowOf(main).getNextStartedActivity()).get();
        assertEquals("Bank", ((EditText) activity.findViewById(R.id.title_edt)).getText().toString());
        assertEquals("Teller", ((EditText) activity.findViewById(R.id.phone_edt)).getText().toString());
        assertEquals("credited", ((EditText) activity.findViewById(R.id.phrase_edt)).getText().toString());
        assertEquals("1bell.mp3", ((EditText) activity.findViewById(R.id.ringtone_edt)).getText().toString());
        // The stored volume of 7 becomes bar progress 7.
        assertEquals(7, ((SeekBar) activity.findViewById(R.id.volume_bar)).getProgress());
        // Status 0 opens with the ringtone option selected.
        assertTrue(((RadioButton) activity.findViewById(R.id.ringtone_rd)).isChecked());
        type(activity, R.id.title_edt, "Bank alerts");
        save(activity);
        assertEquals("Rule has been updated.", ShadowToast.getTextOfLatestToast());
        List<Rules> rules = rules();
        assertEquals(1, rules.size());
        assertEquals("Bank alerts", rules.get(0).getTitle());
        // Editing only the title keeps the stored ringtone name.
        assertEquals("1bell.mp3", rules.get(0).getRingtone_path());

        Rules speech = saveRule("Mom", "", "", "Mom is calling", 4);
        // Editing needs both the stored id and the rule object.
        activity = editor(new Intent(app, AddRuleActivity.class).putExtra("id", speech.getId()).putExtra("rule", speech)).get();
        assertTrue(((RadioButton) activity.findViewById(R.id.texttospeech_rd)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.read_text_rd)).isChecked());
        assertEquals("Mom is calling", ((EditText) activity.findViewById(R.id.read_txt_edt)).getText().toString());
    }

    @Test
    public void volumeBarPlaysThePreview() throws Exception {
        File audio = musicFile("1bell.mp3");
        Rules rule = saveRule("Bank", "credited", "", "1bell.mp3", 0);
        AddRuleActivity activity = editor(new Intent(app, AddRuleActivity.class).putExtra("id", rule.getId()).putExtra("rule", rule)).get();
        View bar = activity.findViewById(R.id.volume_bar);
        // Moving the bar from 7 to 8 plays a preview at 0.8.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(audio.getPath()), shadowOf(player).getDataSource());
        assertEquals(0.8f, shadowOf(player).getLeftVolume(), 0.001f);
        assertTrue(player.isPlaying());

        // The preview checks the file exists before playing and warns when it does not.
        audio.delete();
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("This audio file does not exist. Please add new file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readingTheMessageStaysLockedUntilBought() {
        // "n" keeps reading the message locked; Rig stores "y" for every other test.
        app.getSharedPreferences("SMS", 0).edit().putString("canAddMore", "n").apply();
        AddRuleActivity activity = newRuleEditor().get();
        RadioButton readSms = activity.findViewById(R.id.read_sms_rd);
        activity.findViewById(R.id.text_to_speech_btn).performClick();
        // While locked, speech mode starts on the own-text option.
        assertTrue(((RadioButton) activity.findViewById(R.id.read_text_rd)).isChecked());

        readSms.performClick();
        // A tap on the locked option is undone and opens the purchase dialog instead.
        assertFalse(readSms.isChecked());
        Dialog purchase = ShadowDialog.getLatestDialog();
        assertTrue(purchase.isShowing());
        // No purchase completes here, so the dialog closes and the preference stays "n".
        purchase.findViewById(R.id.buy_btn).performClick();
        idle();
        assertFalse(purchase.isShowing());
        assertFalse(readSms.isChecked());
        assertEquals("n", app.getSharedPreferences("SMS", 0).getString("canAddMore", ""));
    }
}
