/*
 * Lets the user create or edit an SMS alert rule with a title, phone, phrase, volume and either a
 * ringtone or a text-to-speech mode, and stores it through DBHandler. onCreate wires the views
 * and, when the intent's id is non-empty, fills them from the passed Rules object. The alert_type
 * and text_to_speech_type strings carry the chosen mode into saveRuleInDB. Picking a ringtone runs
 * checkPermissions and then the picker launcher, which sets uri; saving stamps the name with the
 * shared date, and StoreTask copies the file under that same name into the public music folder.
 * Reading the SMS aloud stays locked until the canAddMore preference is "y", which only
 * confirmPurchase sets, after a purchase has run through initPurchase, establishConnection,
 * initSKUPurchase and acknowledgePurchaseConsume.
 */
package com.evdanor.smsalerts.mobiletext.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.evdanor.smsalerts.mobiletext.R;
import com.evdanor.smsalerts.mobiletext.helper.DBHandler;
import com.evdanor.smsalerts.mobiletext.helper.FileUtils;
import com.evdanor.smsalerts.mobiletext.models.Rules;
import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList;
import com.greysonparrelli.permiso.Permiso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

/**
 * Implements OnClickListener for clicks on the read-SMS and read-text radio buttons and the
 * text-to-speech layout, but only the read-SMS id triggers anything in onClick.
 */
public class AddRuleActivity extends AppCompatActivity implements View.OnClickListener{
    ImageView audio_icon;
    AppCompatSeekBar volume_bar;
    TextView add_ringtone,save_rule,text_to_speech_btn,play_ringtone_btn;
    EditText title_edt,phone_edt,phrase_edt,ringtone_edt,read_txt_edt;
    /**
     * Content URI of the audio picked in this session. It stays null when editing without picking,
     * which tells saveRuleInDB to keep the stored file name and tells the seek bar to look in the
     * music folder instead.
     */
    Uri uri = null;
    LinearLayout add_ringtone_ll,ringtone_ll,texttospeech_ll;
    /**
     * Seek bar progress, default 8; getVolume divides it by ten for the player, so 8 plays at 0.8.
     */
    int volume = 8;
    private DBHandler dbHandler;
    Dialog progressDialog;
    /**
     * id comes from the intent: empty for a new rule, otherwise the key passed to updateRule.
     * phone and phrase are reset and trimmed again on each save.
     */
    String id,phone,phrase;
    RadioButton ringtone_rd,texttospeech_rd,read_sms_rd,read_text_rd;
    SharedPreferences preferences;

    private BillingClient mBillingClient;

    /**
     * Set once in onCreate; its millisecond value prefixes both the saved ringtone name and the
     * copied file's name, so the two only match because they read this same instance.
     */
    public static Date date;
    /**
     * Public and static, so its value outlives this instance; onResume copies it into the phone
     * field when non-empty, and onBackPressed and onDestroy reset it to empty.
     */
    public  static String contact = "";

    /**
     * Preview player; each user move of the seek bar releases the old one and builds a new one.
     */
    MediaPlayer mPlayer;

    ActivityResultLauncher<Intent> pickAudioLauncher;

    Rules rule;

    boolean is_audio_uploaded = false;

    /**
     * alert_type is "1" for ringtone and "2" for text-to-speech; text_to_speech_type is "1" to
     * read the SMS and "2" to read custom text. saveRuleInDB maps alert_type to status 0 or 4.
     */
    String alert_type = "1",text_to_speech_type = "1";

    ImageView back_add_user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_rule);
        dbHandler = new DBHandler(this);

        Permiso.getInstance().setActivity(this);

        // The "SMS" preferences hold canAddMore, which gates reading the SMS aloud, and
        // update_rules, which saveRuleInDB sets to "1".
        preferences = getSharedPreferences("SMS", MODE_PRIVATE);

        date = new Date();

        // Made non-cancelable so the user can't dismiss it while a save or file copy runs; each
        // save path dismisses it itself.
        progressDialog = new Dialog(AddRuleActivity.this);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setCancelable(false);

        text_to_speech_btn = findViewById(R.id.text_to_speech_btn);
        play_ringtone_btn = findViewById(R.id.play_ringtone_btn);
        texttospeech_ll = findViewById(R.id.texttospeech_ll);
        back_add_user = findViewById(R.id.back_add_user);
        phrase_edt = findViewById(R.id.phrase_edt);
        ringtone_edt = findViewById(R.id.ringtone_edt);
        add_ringtone = findViewById(R.id.add_ringtone);
        save_rule = findViewById(R.id.save_rule);
        add_ringtone_ll = findViewById(R.id.add_ringtone_ll);
        audio_icon = findViewById(R.id.audio_icon);
        title_edt = findViewById(R.id.title_edt);
        volume_bar = findViewById(R.id.volume_bar);
        phone_edt = findViewById(R.id.phone_edt);
        ringtone_rd = findViewById(R.id.ringtone_rd);
        texttospeech_rd = findViewById(R.id.texttospeech_rd);
        ringtone_ll = findViewById(R.id.ringtone_ll);
        read_sms_rd = findViewById(R.id.read_sms_rd);
        read_text_rd = findViewById(R.id.read_text_rd);
        read_txt_edt = findViewById(R.id.read_txt_edt);
        read_txt_edt.setTag(read_txt_edt.getKeyListener());

        // While canAddMore is "n" or missing, checking read-SMS is undone at once and onClick then
        // shows the purchase dialog. Otherwise it switches to reading the SMS and clears and hides
        // the custom text field.
        read_sms_rd.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked)
            {
                if(preferences.getString("canAddMore","").equals("n") || preferences.getString("canAddMore","").equals(""))
                {
                    read_sms_rd.setChecked(false);
                }else{
                    text_to_speech_type = "1";

                    read_text_rd.setChecked(false);
                    read_txt_edt.setText("");

                    read_txt_edt.setVisibility(View.GONE);
                }
            }
        });
        // Read-text needs no purchase. The two read buttons are kept exclusive by each listener
        // unchecking the other.
        read_text_rd.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked)
            {
                text_to_speech_type = "2";

                read_sms_rd.setChecked(false);
                read_txt_edt.setVisibility(View.VISIBLE);
            }
        });

        // The ringtone and text-to-speech radio buttons likewise uncheck each other and swap which
        // settings layout is visible.
        ringtone_rd.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked)
            {
                texttospeech_rd.setChecked(false);

                alert_type = "1";

                ringtone_ll.setVisibility(View.VISIBLE);
                texttospeech_ll.setVisibility(View.GONE);

            }
        });

        read_sms_rd.setOnClickListener(this);
        read_text_rd.setOnClickListener(this);

        texttospeech_ll.setOnClickListener(this);

        // The two mode buttons mirror the radio buttons: the chosen one gets accent tint with
        // white text, the other white tint with black text.
        play_ringtone_btn.setOnClickListener(view -> {
            play_ringtone_btn.setTextColor(getResources().getColor(R.color.white));
            play_ringtone_btn.setBackgroundTintList(ContextCompat.getColorStateList(this,R.color.colorAccent));
            text_to_speech_btn.setTextColor(getResources().getColor(R.color.black));
            text_to_speech_btn.setBackgroundTintList(ContextCompat.getColorStateList(this,R.color.white));

            texttospeech_rd.setChecked(false);

            alert_type = "1";

            ringtone_ll.setVisibility(View.VISIBLE);
            texttospeech_ll.setVisibility(View.GONE);
        });

        // Text-to-speech is always allowed, but without the purchase it is forced into read-text
        // mode, with the read-SMS option greyed and unchecked. When unlocked, text_to_speech_type
        // keeps whatever value it had.
        text_to_speech_btn.setOnClickListener(view -> {

            text_to_speech_btn.setTextColor(getResources().getColor(R.color.white));
            text_to_speech_btn.setBackgroundTintList(ContextCompat.getColorStateList(this,R.color.colorAccent));
            play_ringtone_btn.setTextColor(getResources().getColor(R.color.black));
            play_ringtone_btn.setBackgroundTintList(ContextCompat.getColorStateList(this,R.color.white));

            if(preferences.getString("canAddMore","").equals("n") || preferences.getString("canAddMore","").equals(""))
            {
                text_to_speech_type = "2";

                read_txt_edt.setVisibility(View.VISIBLE);
                read_sms_rd.setTextColor(getResources().getColor(R.color.disabled_color));
                read_sms_rd.setChecked(false);

                read_text_rd.setChecked(true);
            }

            alert_type = "2";

            ringtone_rd.setChecked(false);

            ringtone_ll.setVisibility(View.GONE);
            texttospeech_ll.setVisibility(View.VISIBLE);

        });

        // Same locked handling as the text-to-speech button, for when this radio button is
        // checked, including the check that edit mode makes in code.
        texttospeech_rd.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked)
            {
                if(preferences.getString("canAddMore","").equals("n") || preferences.getString("canAddMore","").equals(""))
                {
                    text_to_speech_type = "2";

                    read_txt_edt.setVisibility(View.VISIBLE);

                    read_sms_rd.setTextColor(getResources().getColor(R.color.disabled_color));
                    read_sms_rd.setChecked(false);

                    read_text_rd.setChecked(true);
                }

                alert_type = "2";

                ringtone_rd.setChecked(false);

                ringtone_ll.setVisibility(View.GONE);
                texttospeech_ll.setVisibility(View.VISIBLE);
            }
        });

        // A non-empty id means edit mode, and the intent must then also carry the Rules object
        // under "rule". Callers must always pass an id, using an empty string for a new rule.
        id = getIntent().getStringExtra("id");
        if(!id.equals(""))
        {
            rule = (Rules) getIntent().getSerializableExtra("rule");

            phrase_edt.setText(rule.getPhrase());

            if(rule.getTitle() != null){
                title_edt.setText(rule.getTitle());
            }

            if(rule.getPhone() != null)
            {
                phone_edt.setText(rule.getPhone());
            }

            if(rule.getPhrase() != null)
            {
                phrase_edt.setText(rule.getPhrase());
            }
            // volume is set directly as well, since the seek bar callback may not fire when the
            // progress is unchanged, and a change made from code plays no preview.
            volume_bar.setProgress(rule.getVolume());
            volume = rule.getVolume();

            audio_icon.setVisibility(View.VISIBLE);

            // Status 4 marks a text-to-speech rule, whose ringtone_path holds the custom text:
            // empty means read the SMS itself, anything else is the text to read. Checking
            // texttospeech_rd first runs its listener, so a locked install is pushed to read-text
            // before this branch applies the stored mode.
            if(rule.getStatus() == 4)
            {
                text_to_speech_btn.setTextColor(getResources().getColor(R.color.white));
                text_to_speech_btn.setBackgroundTintList(ContextCompat.getColorStateList(this,R.color.colorAccent));
                play_ringtone_btn.setTextColor(getResources().getColor(R.color.black));
                play_ringtone_btn.setBackgroundTintList(ContextCompat.getColorStateList(this,R.color.white));

                texttospeech_ll.setVisibility(View.VISIBLE);
                ringtone_ll.setVisibility(View.GONE);

                texttospeech_rd.setChecked(true);
                ringtone_rd.setChecked(false);

                alert_type = "2";

                if(rule.getRingtone_path().equals(""))
                {
                    text_to_speech_type = "1";

                    read_sms_rd.setChecked(true);
                    read_text_rd.setChecked(false);
                    read_txt_edt.setText("");
                    read_txt_edt.setVisibility(View.GONE);
                }else{
                    text_to_speech_type = "2";

                    read_sms_rd.setChecked(false);
                    read_text_rd.setChecked(true);
                    read_txt_edt.setText(rule.getRingtone_path());
                    read_txt_edt.setVisibility(View.VISIBLE);
                }
            }else{
                // Otherwise it is a ringtone rule; the stored name, timestamp plus display name,
                // is shown in both fields, and the seek bar preview later finds the file in the
                // music folder by this name.
                if(rule.getRingtone_path() != null && !rule.getRingtone_path().equals(""))
                {
                    ringtone_edt.setText(rule.getRingtone_path());
                    add_ringtone.setText(rule.getRingtone_path());
                }

                play_ringtone_btn.setTextColor(getResources().getColor(R.color.white));
                play_ringtone_btn.setBackgroundTintList(ContextCompat.getColorStateList(this,R.color.colorAccent));
                text_to_speech_btn.setTextColor(getResources().getColor(R.color.black));
                text_to_speech_btn.setBackgroundTintList(ContextCompat.getColorStateList(this,R.color.white));

                texttospeech_ll.setVisibility(View.GONE);
                ringtone_ll.setVisibility(View.VISIBLE);

                texttospeech_rd.setChecked(false);
                ringtone_rd.setChecked(true);

                alert_type = "1";
            }

        }

        // Registered in onCreate because result launchers must be registered before the activity
        // is started. A cancelled pick also lands in the error branch, since only RESULT_OK is
        // handled.
        pickAudioLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {

                        // Keeping the URI lets the seek bar preview and StoreTask read the picked
                        // file; the fields show only its display name.
                        uri = result.getData().getData();

                        ringtone_edt.setText(queryName(getContentResolver(), uri));
                        add_ringtone.setText(queryName(getContentResolver(), uri));

                        audio_icon.setVisibility(View.VISIBLE);

                    }else{
                        Toast.makeText(AddRuleActivity.this, "An error occurred", Toast.LENGTH_SHORT).show();
                    }
                });

        // Focusing or tapping the phone field opens the contacts screen instead of the keyboard;
        // onResume then fills the field from contact if it is non-empty.
        phone_edt.setOnFocusChangeListener((view, hasFocus) -> {
            if(hasFocus)
            {
                hideKeyboard(view);
                Intent contacts = new Intent(AddRuleActivity.this, ContactsActivity.class);
                startActivity(contacts);
            }
        });

        phone_edt.setOnClickListener(view -> {
            hideKeyboard(view);
            Intent contacts = new Intent(AddRuleActivity.this, ContactsActivity.class);
            startActivity(contacts);
        });

        ringtone_edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Empty ringtone text warns and marks the volume bar not activated; any text marks
                // it activated again.
                if(charSequence.toString().isEmpty())
                {
                    Toast.makeText(AddRuleActivity.this, "Please select the ringtone first.", Toast.LENGTH_SHORT).show();
                    volume_bar.setActivated(false);
                }else{
                    volume_bar.setActivated(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Event Listener on Seekbar
        volume_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @SuppressLint("SdCardPath")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // volume tracks every change, including ones made from code, but previews play
                // only for user moves.
                volume = progress;

                if(fromUser)
                {
                    // The previous player is stopped and released before being replaced, so
                    // dragging doesn't stack overlapping sounds.
                    if (mPlayer != null) {
                        if (mPlayer.isPlaying()) {
                            mPlayer.stop();
                        }
                        mPlayer.release();
                    }

                    mPlayer = new MediaPlayer();
                    try {
                        // A freshly picked URI wins; otherwise the field text is taken as a file
                        // name inside the app's music folder, which is where StoreTask copies
                        // saved ringtones.
                        if (uri != null) {

                            mPlayer.setDataSource(AddRuleActivity.this, uri);

                            mPlayer.setVolume(getVolume(progress), getVolume(progress));

                            mPlayer.prepare();
                            mPlayer.start();
                        } else {
                            String audio_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/SMSHandler/";

                            File audio = new File(audio_path + ringtone_edt.getText().toString());
                            if (audio.exists())
                            {
                                mPlayer.setDataSource(audio_path + ringtone_edt.getText().toString());

                                mPlayer.setVolume(getVolume(progress), getVolume(progress));

                                mPlayer.prepare();
                                mPlayer.start();
                            }else{
                                Toast.makeText(AddRuleActivity.this, "This audio file does not exist. Please add new file", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        // Any playback failure is only logged; the user sees no message.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Both the ringtone row and its label start the permission check, which opens the picker
        // only once every requested permission is granted.
        add_ringtone_ll.setOnClickListener(view -> {
            hideKeyboard(view);
            checkPermissions();
        });

        add_ringtone.setOnClickListener(view -> {
            hideKeyboard(view);
            checkPermissions();
        });

        // Title is the only field checked here; saveRuleInDB then checks the ringtone or custom
        // text depending on the alert type.
        save_rule.setOnClickListener(view -> {
            if(title_edt.getText().toString().isEmpty())
            {
                title_edt.setError("Please enter title!");
            }else {
                saveRuleInDB();
            }
        });

        back_add_user.setOnClickListener(view -> finish());
    }

    /**
     * Maps progress to MediaPlayer's 0.0 to 1.0 range by dividing by ten, e.g. 8 gives 0.8; a bar
     * maximum of 10 maps to full volume.
     */
    private float getVolume(int progress)
    {
        return (float)(progress/10.0);
    }


    /**
     * Builds a Rules object from the form and either inserts it with a new UUID or updates the row
     * for id. Ringtone rules get status 0 and a path of timestamp plus display name;
     * text-to-speech rules get status 4 and an empty path or the custom text. Paths that copy a
     * new file finish in StoreTask; the others dismiss the dialog and finish here.
     */
    private void saveRuleInDB()
    {
        phone = "";
        phrase = "";
        if(!(phone_edt.getText().toString().isEmpty()))
        {
            phone = phone_edt.getText().toString().trim();
        }

        if(!phrase_edt.getText().toString().isEmpty())
        {
            phrase = phrase_edt.getText().toString().trim();
        }

        // Text-to-speech needs custom text only in read-text mode; ringtone mode needs a ringtone
        // name. Returning early leaves the dialog hidden and nothing saved.
        if(alert_type.equals("2"))
        {
            if(text_to_speech_type.equals("2") && read_txt_edt.getText().toString().isEmpty())
            {
                read_txt_edt.setError("Please enter!");
                return;
            }
        }else{
            if(ringtone_edt.getText().toString().isEmpty())
            {
                Toast.makeText(this, "PLease select a ringtone.", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        String audio = ringtone_edt.getText().toString();

        progressDialog.show();

        // Set to "1" on every save that passes validation, before the database write.
        preferences.edit().putString("update_rules","1").apply();

        Rules smsrule = new Rules();
        smsrule.setTitle(title_edt.getText().toString());
        smsrule.setPhrase(phrase);
        smsrule.setUser_id("1");
        smsrule.setVolume(volume);
        smsrule.setPhone(phone);

        if(id.equals(""))
        {
            smsrule.setIs_mute(0);

            smsrule.setUid(UUID.randomUUID().toString());

            if(alert_type.equals("1")) {
                // Worked example: if date.getTime() is 1000 and the picked name is tone.mp3, the
                // stored path is 1000tone.mp3, the same name StoreTask writes in the music folder.
                String import_audio = date.getTime() + audio;

                smsrule.setRingtone_path(import_audio);
                smsrule.setStatus(0);
            }else{
                if(text_to_speech_type.equals("1"))
                {
                    smsrule.setRingtone_path("");
                }else{
                    smsrule.setRingtone_path(read_txt_edt.getText().toString());
                }
                smsrule.setStatus(4);
            }

            // Inserted before the copy starts, so the row exists even if the copy fails; StoreTask
            // then reports the failure.
            dbHandler.addNewRule(smsrule);

                    // Runs for both alert types on a new rule, since StoreTask's onPostExecute is
                    // what dismisses the dialog, shows the message and closes the screen.
                    StoreTask storeTask = new StoreTask();
                    storeTask.execute(ringtone_edt.getText().toString());

        }else{
            // Edits keep the existing mute flag and UID, so the rule keeps its identity.
            smsrule.setIs_mute(rule.getIs_mute());
            smsrule.setUid(rule.getUid());

            if(alert_type.equals("1"))
            {
                // Only a newly picked file is re-stamped and copied; without one, audio still
                // holds the stored name loaded in edit mode and is saved unchanged.
                if(uri != null) {
                    audio = date.getTime() + audio;
                    smsrule.setRingtone_path(audio);
                    smsrule.setStatus(0);

                    dbHandler.updateRule(smsrule,id);

                    StoreTask storeTask = new StoreTask();
                    storeTask.execute(ringtone_edt.getText().toString());
                }else{

                    smsrule.setRingtone_path(audio);
                    smsrule.setStatus(0);

                    dbHandler.updateRule(smsrule,id);

                    progressDialog.dismiss();
                    Toast.makeText(this, "Rule has been updated.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }else{
                // Text-to-speech edits copy no file, so they close the screen here.
                if(text_to_speech_type.equals("1"))
                {
                    smsrule.setRingtone_path("");
                }else{
                    smsrule.setRingtone_path(read_txt_edt.getText().toString());
                }
                smsrule.setStatus(4);

                dbHandler.updateRule(smsrule,id);

                progressDialog.dismiss();
                Toast.makeText(this, "Rule has been updated.", Toast.LENGTH_SHORT).show();
                finish();
            }

        }
    }

    /**
     * Only the read-SMS button does anything here. While canAddMore is "n" or missing, the
     * checked-change listener has already undone the check, and this shows the purchase dialog
     * whose buy button starts initPurchase.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.read_sms_rd)
        {
                if(preferences.getString("canAddMore","").equals("n") || preferences.getString("canAddMore","").equals(""))
                {
                    final Dialog dialog = new Dialog(this);
                    dialog.setContentView(R.layout.dialog_purchase_msg);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    dialog.setCancelable(true);

                    ImageView later_btn = dialog.findViewById(R.id.later_btn);
                    TextView buy_btn = dialog.findViewById(R.id.buy_btn);

                    if (later_btn != null) {
                        later_btn.setOnClickListener(view1 -> dialog.dismiss());
                    }

                    if (buy_btn != null) {
                        buy_btn.setOnClickListener(view1 -> {
                            dialog.dismiss();

                            initPurchase();
                        });
                    }
                    dialog.show();
                }
        }
    }

    /**
     * From API 33 (TIRAMISU) it asks only for READ_MEDIA_AUDIO; below that, for read and write
     * external storage. When all are granted it opens a picker for any audio type through
     * pickAudioLauncher; any denial, permanent or not, shows the same toast.
     */
    private void checkPermissions()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
                @Override
                public void onPermissionResult(Permiso.ResultSet resultSet) {

                    if (resultSet.areAllPermissionsGranted()) {
                        Intent intent_upload = new Intent();
                        intent_upload.setType("audio/*");
                        intent_upload.setAction(Intent.ACTION_GET_CONTENT);

                        pickAudioLauncher.launch(intent_upload);
                    } else {
                        if (resultSet.isPermissionPermanentlyDenied(android.Manifest.permission.READ_MEDIA_AUDIO)) {
                            Toast.makeText(AddRuleActivity.this, "permission denied.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(AddRuleActivity.this, "permission denied.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onRationaleRequested(Permiso.IOnRationaleProvided callback, String... permissions) {
                    // The rationale dialog is handed the callback so the permission request can
                    // continue after it.
                    Permiso.getInstance().showRationaleInDialog(null, "Please enable permission to get audio from storage.", "Ok", callback);
                }
            }, android.Manifest.permission.READ_MEDIA_AUDIO);
        }else{
            Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
                @Override
                public void onPermissionResult(Permiso.ResultSet resultSet) {

                    if (resultSet.areAllPermissionsGranted()) {
                        Intent intent_upload = new Intent();
                        intent_upload.setType("audio/*");
                        intent_upload.setAction(Intent.ACTION_GET_CONTENT);

                        pickAudioLauncher.launch(intent_upload);
                    } else {
                        if (resultSet.isPermissionPermanentlyDenied(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            Toast.makeText(AddRuleActivity.this, "permission denied.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(AddRuleActivity.this, "permission denied.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onRationaleRequested(Permiso.IOnRationaleProvided callback, String... permissions) {
                    Permiso.getInstance().showRationaleInDialog(null, "Please enable permission to get audio from storage.", "Ok", callback);
                }
            }, android.Manifest.permission.READ_EXTERNAL_STORAGE,android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Forwards the result to Permiso; without this the IOnPermissionResult callbacks in
     * checkPermissions would never run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permiso.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Reads the DISPLAY_NAME column from the first row the content resolver returns for the URI,
     * e.g. a picked audio URI yields a name like tone.mp3, and closes the cursor before returning.
     */
    private String queryName(ContentResolver resolver, Uri uri) {
        Cursor returnCursor =
                resolver.query(uri, null, null, null, null);
        assert returnCursor != null;
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        String name = returnCursor.getString(nameIndex);
        returnCursor.close();
        return name;
    }

    /**
     * Hides the soft keyboard using the given view's window token, and does nothing if the input
     * service is unavailable.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(inputMethodManager != null)
        {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Stops and releases the preview player when the screen is paused while it is playing.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            }
        }
    }

    /**
     * Copies the picked audio off the main thread and then closes the screen. It reads the uri
     * field and the shared date when it runs, and params[0] is the display name, so the copy is
     * named timestamp plus name exactly as saveRuleInDB stored it.
     */
    private class StoreTask extends AsyncTask<String, String, String> {

        protected void onPreExecute() { }
        @SuppressLint("SdCardPath")
        @Override
        protected String doInBackground(String... params) {

            // FileUtils resolves the content URI to a file path; when it gives null no copy is
            // made, yet the task still returns "done".
            String path = FileUtils.getPath(AddRuleActivity.this, uri);

            if(path != null) {
                // Copy the picked audio into the app's folder in the public music directory
                String folder_main = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/SMSHandler";
                try {
                    File f = new File(folder_main);
                    if (!f.exists()) {
                        // mkdirs also creates any missing parent folders.
                        f.mkdirs();
                    }
                    // try-with-resources closes both streams even when the copy throws; the loop
                    // copies in 1024-byte chunks until read returns -1.
                    try (OutputStream out = new FileOutputStream(folder_main + "/" + date.getTime() + params[0]);
                         InputStream in = new FileInputStream(path)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        out.flush();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure returns the exception message, which onPostExecute treats as not
                    // done; a null message also counts as not done.
                    return e.getMessage();
                }
            }
            return "done";
        }

        /**
         * Runs on the main thread after the copy: chooses the added or updated message by id, but
         * any result other than "done" replaces it with the copy error. The screen finishes either
         * way, with the rule already saved.
         */
        protected void onPostExecute(String result) {

            progressDialog.dismiss();
            String msg = "Rule has been added.";
            if(!id.equals(""))
            {
                msg = "Rule has been updated.";
            }
            if(!"done".equals(result))
            {
                msg = "The audio file could not be copied. Please add new file";
            }
            Toast.makeText(AddRuleActivity.this, msg, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Builds a new billing client, replacing any earlier one, whose purchase listener handles the
     * outcome of the billing flow, then connects. A purchased sms_alerts_5 product is consumed;
     * other product ids and states other than PURCHASED are ignored.
     */
    private void initPurchase()
    {
        mBillingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener((billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                        for (Purchase purchase : list) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                // Only the first product id of each purchase is checked.
                                switch (purchase.getProducts().get(0)) {
                                    case "sms_alerts_5":
                                        acknowledgePurchaseConsume(purchase);
                                        break;
                                }
                            }
                        }
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        Toast.makeText(this, "Your payment was cancelled.", Toast.LENGTH_SHORT).show();
                        // Handle an error caused by a user cancelling the purchase flow.
                    } else {
                        Toast.makeText(this, "An error occurred. Please try again later.", Toast.LENGTH_SHORT).show();
                        // Handle any other error codes.
                    }
                })
                .build();

        establishConnection();

    }

    /**
     * Consumes the purchase by its token; when the consume call returns, confirmPurchase unlocks
     * reading the SMS.
     */
    private void acknowledgePurchaseConsume(Purchase purchase)
    {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = (billingResult, s) ->
        {
            confirmPurchase();
        };
        mBillingClient.consumeAsync(consumeParams, listener);

    }

    /**
     * Saves canAddMore as "y", which passes every read-SMS check in this class, and switches the
     * form to text-to-speech in read-SMS mode, clearing and hiding the custom text and restoring
     * the option colours.
     */
    private void confirmPurchase()
    {
        preferences.edit().putString("canAddMore","y").apply();

        ringtone_rd.setChecked(false);

        alert_type = "2";

        ringtone_ll.setVisibility(View.GONE);
        texttospeech_ll.setVisibility(View.VISIBLE);

        read_sms_rd.setTextColor(getResources().getColor(R.color.black));
        read_text_rd.setTextColor(getResources().getColor(R.color.black));
        read_sms_rd.setChecked(true);

        text_to_speech_type = "1";
        read_text_rd.setChecked(false);
        read_txt_edt.setText("");
        read_txt_edt.setVisibility(View.GONE);
    }

    /**
     * Starts the billing connection and queries the product once setup reports OK; a disconnect
     * calls this method again, so it keeps retrying. Other setup codes end the flow with no
     * message.
     */
    void establishConnection() {

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    initSKUPurchase();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                establishConnection();
            }
        });
    }

    /*
     * initialization of purchase
     * */

    private void initSKUPurchase() {

        // Asks for a single in-app product, sms_alerts_5.
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("sms_alerts_5")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    // check billingResult
                    // process returned productDetailsList

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Only the first returned product is used to launch the purchase screen;
                        // an empty list shows a toast instead.
                        if (productDetailsList != null && productDetailsList.size() > 0) {

                            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                    ImmutableList.of(
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                                    .setProductDetails(productDetailsList.get(0))
                                                    .build()
                                    );

                            // launch the billing flow
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();

                            mBillingClient.launchBillingFlow(this, billingFlowParams);

                        } else {
                            Toast.makeText(this, "No product found.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, "An error occurred. Please try again later.", Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    /**
     * Clears the static contact so a later visit to this screen doesn't pick up an old phone
     * number.
     */
    @Override
    public void onBackPressed() {
        contact = "";
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cleared here as well, so the static value never outlives a destroyed screen.
        contact = "";
        super.onDestroy();
    }

    /**
     * Permiso is pointed at this activity again on each resume; then a non-empty contact replaces
     * the phone field's text.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Permiso.getInstance().setActivity(this);

        if(!contact.equals(""))
        {
            phone_edt.setText(contact);
        }
    }
}
