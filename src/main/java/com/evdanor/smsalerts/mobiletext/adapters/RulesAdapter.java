/*
 * Shows each stored Rules entry as a card and handles the actions on it. Edit opens
 * AddRuleActivity with the rule. Delete asks for confirmation and then removes the rule off the
 * main thread through DeleteTask. Play and stop drive one shared MediaPlayer over a file in the
 * public Music/SMSHandler folder. The mute toggle flips is_mute and writes it through DBHandler.
 * The hosting context must implement Refresh, because DeleteTask calls it after a delete so the
 * host can reload the list. Rules with status 4 hide the play button and skip deleting the file.
 */
package com.evdanor.smsalerts.mobiletext.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evdanor.smsalerts.mobiletext.R;
import com.evdanor.smsalerts.mobiletext.activities.AddRuleActivity;
import com.evdanor.smsalerts.mobiletext.helper.DBHandler;
import com.evdanor.smsalerts.mobiletext.models.Rules;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class RulesAdapter extends RecyclerView.Adapter<RulesAdapter.ViewHolder> {

    Context context;
    List<Rules> rules;
    DBHandler dbHandler;
    /**
     * This is the hosting context cast to Refresh in the constructor.
     */
    Refresh refresh;
    SharedPreferences preferences;
    TextToSpeech textToSpeech;
    /**
     * One player shared by every row, so starting playback on one card replaces whatever another
     * card was playing.
     */
    MediaPlayer mp;

    /*
    Interface to call the hosting activity from adapter in order to update list of rules
    */
    public interface Refresh {
        void refresh();
    }

    /*
    Constructor
    */
    public RulesAdapter(Context context, List<Rules> rules) {
        this.context = context;
        this.rules = rules;

        dbHandler = new DBHandler(context);

        // The cast throws ClassCastException unless the context implements Refresh.
        refresh = (Refresh) context;

        // This is the same private "SMS" preference file the settings screen uses; the adapter
        // writes "update_rules" to it.
        preferences = context.getSharedPreferences("SMS", Context.MODE_PRIVATE);

        // The engine starts asynchronously; the language is set only once init reports success.
        // It is shut down when the list drops this adapter.
        textToSpeech = new TextToSpeech(context, (status -> {
            if (status != TextToSpeech.ERROR) {
                textToSpeech.setLanguage(Locale.UK);
            }
        }));
    }


    @NonNull
    @Override
    public RulesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_rule, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RulesAdapter.ViewHolder holder, final int position) {

        // A null or empty phone hides the contact line; otherwise it is shown with a bold "Contact
        // name:" label.
        if (rules.get(position).getPhone() == null || rules.get(position).getPhone().equals("")) {
            holder.phone_txt.setVisibility(View.GONE);
        } else {
            holder.phone_txt.setVisibility(View.VISIBLE);
            holder.phone_txt.setText(Html.fromHtml("<b>" + "Contact name: " + "</b>" + rules.get(position).getPhone()));
        }
        holder.title_txt.setText(rules.get(position).getTitle());
        holder.rule_phrase_txt.setText(Html.fromHtml("<b>Key Phrase: </b>" + rules.get(position).getPhrase()));
        holder.ringtone_path_txt.setText(rules.get(position).getRingtone_path());
        // The stored volume is shown as the raw progress value; the same number is divided by ten
        // for playback.
        holder.rule_volume.setProgress(rules.get(position).getVolume());

        // An is_mute value of 0 hides the muted icon; any other value shows it.
        if (rules.get(position).getIs_mute() == 0) {
            holder.mute_rule.setVisibility(View.GONE);
        } else {
            holder.mute_rule.setVisibility(View.VISIBLE);
        }

        // Status 4 hides the play button and relabels the section as volume only.
        if (rules.get(position).getStatus() == 4) {
            holder.play_ringtone.setVisibility(View.GONE);
            holder.ringtone_volume_title.setText("Volume");
        } else {
            holder.play_ringtone.setVisibility(View.VISIBLE);
            holder.ringtone_volume_title.setText("Ringtone and volume");
        }

        /*
        For editing a rule.
        */
        holder.btn_edit.setOnClickListener(view -> addRule(rules.get(position)));

        /*
        For deleting an rule.
        */
        holder.btn_delete.setOnClickListener(view -> deleteRule(rules.get(position)));

        /*
        Play selected rule alert
        */
        holder.play_ringtone.setOnClickListener(view -> {

            // The file path is the public Music folder plus "/SMSHandler/" plus the rule's
            // ringtone_path; for example, "a.mp3" gives ".../Music/SMSHandler/a.mp3".
            final String outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/SMSHandler/";

            // A new player is made on every play tap and stored in one shared field. A second play
            // releases the first one before replacing it.
            if (mp != null) {
                mp.release();
            }
            mp = new MediaPlayer();
            // The lambda's mp parameter hides the field, so this.mp is needed to clear the
            // adapter's field; inside a lambda, this is the adapter itself.
            mp.setOnCompletionListener(mp -> {
                holder.play_ringtone.setVisibility(View.VISIBLE);
                holder.stop_ringtone.setVisibility(View.GONE);
                mp.release();
                this.mp = null;
            });

            try {
                File audioFile = new File(outputPath + rules.get(position).getRingtone_path());
                // If the file is missing, a toast is shown and the buttons stay unchanged. The
                // unused player is released.
                if (audioFile.exists()) {
                    holder.play_ringtone.setVisibility(View.GONE);
                    holder.stop_ringtone.setVisibility(View.VISIBLE);

                    mp.setDataSource(outputPath + rules.get(position).getRingtone_path());
                    // A stored volume of 7 becomes 0.7 for both the left and right channels.
                    float currentVolume = getVolume(rules.get(position).getVolume());
                    mp.setVolume(currentVolume, currentVolume);
                    // prepare runs synchronously, so large files block the main thread until they
                    // are ready to start.
                    mp.prepare();
                    mp.start();

                } else {
                    mp.release();
                    mp = null;
                    Toast.makeText(context, "This audio file does not exist. Please add new file", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                mp.release();
                mp = null;
                holder.play_ringtone.setVisibility(View.VISIBLE);
                holder.stop_ringtone.setVisibility(View.GONE);
            }
        });

        /*
        Stop rule alert.
        */
        holder.stop_ringtone.setOnClickListener(v -> {
            // The null check covers the cases where completion or an error has already released
            // and cleared the player.
            if (mp != null) {
                if (mp.isPlaying()) {
                    mp.stop();
                }
                mp.release();
                mp = null;
            }
            holder.play_ringtone.setVisibility(View.VISIBLE);
            holder.stop_ringtone.setVisibility(View.GONE);
        });

        /*
        Mute and Un-mute a rule.
        */
        holder.mute_rule_action_rl.setOnClickListener(v -> {
            // The flag is changed on the in-memory rule, saved by id, and the icon is toggled
            // directly, without notifying the adapter.
            if (rules.get(position).getIs_mute() == 0) {
                rules.get(position).setIs_mute(1);
                dbHandler.updateRule(rules.get(position), rules.get(position).getId());
                holder.mute_rule.setVisibility(View.VISIBLE);
            } else {
                rules.get(position).setIs_mute(0);
                dbHandler.updateRule(rules.get(position), rules.get(position).getId());
                holder.mute_rule.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Turns the stored volume into the 0.0 to 1.0 scale that MediaPlayer.setVolume expects, at 0.1
     * per unit: 10 gives 1.0 and 3 gives 0.3.
     */
    private float getVolume(int increase_volume) {
        double unitParts = 10.0;
        return (float) (increase_volume / unitParts); // 1 unit is equal to 0.1
    }

    /*
    * Asks for confirmation, then deletes a rule.
    * */
    private void deleteRule(Rules rule) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Delete rule");
        builder.setMessage("Do you really want to delete this rule?");

        builder.setNegativeButton("No", (dialog, which) -> dialog.dismiss());

        // The "update_rules" flag is written before the background delete starts, so it is set
        // even if the task has not finished.
        builder.setPositiveButton("Yes", (dialog, which) -> {
            preferences.edit().putString("update_rules", "1").apply();
            dialog.dismiss();
            DeleteTask deleteTask = new DeleteTask();
            deleteTask.execute(rule);
        });

        builder.show();
    }

    /*
    Open a new screen to edit rule.
    */
    private void addRule(Rules rule) {
        // The whole Rules object goes in as an extra, which requires Rules to be Serializable or
        // Parcelable for this putExtra overload; its id is also passed separately under "id".
        Intent i = new Intent(context, AddRuleActivity.class);
        i.putExtra("id", rule.getId());
        i.putExtra("rule", rule);
        context.startActivity(i);
    }

    @Override
    public int getItemCount() {
        return rules.size();
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        textToSpeech.shutdown();
    }


    /**
     * Holds every view of one rule card, looked up once when the row is inflated.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView ringtone_volume_title;
        LinearLayout ringtone_ll;
        TextView rule_phrase_txt;
        TextView ringtone_path_txt;
        ImageView play_ringtone;
        ImageView btn_edit;
        ImageView btn_delete;
        TextView title_txt;
        TextView phone_txt;
        LinearProgressIndicator rule_volume;
        ImageView stop_ringtone;
        RelativeLayout mute_rule_action_rl;
        ImageView mute_rule;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            ringtone_volume_title = itemView.findViewById(R.id.ringtone_volume_title);
            ringtone_ll = itemView.findViewById(R.id.ringtone_ll);
            rule_phrase_txt = itemView.findViewById(R.id.rule_phrase_txt);
            ringtone_path_txt = itemView.findViewById(R.id.ringtone_path_txt);
            play_ringtone = itemView.findViewById(R.id.play_ringtone);
            btn_edit = itemView.findViewById(R.id.btn_edit);
            btn_delete = itemView.findViewById(R.id.btn_delete);
            title_txt = itemView.findViewById(R.id.title_txt);
            phone_txt = itemView.findViewById(R.id.phone_txt);
            stop_ringtone = itemView.findViewById(R.id.stop_ringtone);
            mute_rule_action_rl = itemView.findViewById(R.id.mute_rule_action_rl);
            mute_rule = itemView.findViewById(R.id.mute_rule);
            rule_volume = itemView.findViewById(R.id.rule_volume);
        }
    }

    /*
    Background task to delete the rule and calls refresh activity interface after executing.
    */
    private class DeleteTask extends AsyncTask<Rules, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Rules... params) {

            // The database row is removed first, then the audio file, both on the background
            // thread.
            dbHandler.deleteRule(params[0].getId());

            // Rules with status 4 skip the file step; for the others, a file that is already
            // missing is simply skipped.
            if (params[0].getStatus() != 4) {
                String outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/SMSHandler/" + params[0].getRingtone_path();
                File audioFile = new File(outputPath);
                if (audioFile.exists()) {
                    audioFile.delete();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread, so the toast and the host's refresh can
            // update views here.
            Toast.makeText(context, "Rule deleted successfully.", Toast.LENGTH_SHORT).show();
            refresh.refresh();
        }
    }
}
