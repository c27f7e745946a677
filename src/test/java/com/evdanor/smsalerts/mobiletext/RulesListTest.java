package com.evdanor.smsalerts.mobiletext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdanor.smsalerts.mobiletext.activities.MainActivity;
import com.evdanor.smsalerts.mobiletext.models.Rules;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

/** Delete, mute, search and play on the main screen's list, with two saved rules. */
public class RulesListTest extends Rig {

    private MainActivity openWithTwoRules() {
        // The first rule has a ringtone; the second is a speech rule with contact "Mother" and no
        // ringtone.
        saveRule("Bank", "credited", "", "1bell.mp3", 0);
        saveRule("Mom", "", "Mother", "", 4);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.rules_rcv);
    }

    @Test
    public void deleteAsksThenRemovesRowAndFile() throws Exception {
        // The file exists before the rules are loaded, so deleting the rule can remove it.
        File audio = musicFile("1bell.mp3");
        MainActivity activity = openWithTwoRules();

        row(list(activity), 0).findViewById(R.id.btn_delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to delete this rule?", shadowOf(dialog).getMessage().toString());
        // Cancelling leaves both rules.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, rules().size());

        row(list(activity), 0).findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        List<Rules> left = rules();
        assertEquals(1, left.size());
        assertEquals("Mom", left.get(0).getTitle());
        // Deleting the rule also removes its audio file.
        assertFalse(audio.exists());
        assertEquals("Rule deleted successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void muteOneRuleAndMuteAll() {
        MainActivity activity = openWithTwoRules();
        View row = row(list(activity), 0);
        // The row's mute button writes is_mute straight away and switches it between 1 and 0.
        row.findViewById(R.id.mute_rule_action_rl).performClick();
        assertEquals(1, rules().get(0).getIs_mute());
        assertEquals(View.VISIBLE, row.findViewById(R.id.mute_rule).getVisibility());
        row.findViewById(R.id.mute_rule_action_rl).performClick();
        assertEquals(0, rules().get(0).getIs_mute());
        assertEquals(View.GONE, row.findViewById(R.id.mute_rule).getVisibility());

        // Looked up on the activity, this id reaches the mute-all control rather than a row's
        // button.
        View muteAll = activity.findViewById(R.id.mute_rule_action_rl);
        muteAll.performClick();
        // Mute-all takes effect only after idle().
        idle();
        for (Rules rule : rules()) {
            assertEquals(1, rule.getIs_mute());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mute_rules).getVisibility());
        // Rows are bound again, so the second row shows as muted too.
        assertEquals(View.VISIBLE, row(list(activity), 1).findViewById(R.id.mute_rule).getVisibility());
        muteAll.performClick();
        idle();
        for (Rules rule : rules()) {
            assertEquals(0, rule.getIs_mute());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.mute_rules).getVisibility());
    }

    @Test
    public void searchMatchesTitlePhraseOrContactInAnyCase() {
        MainActivity activity = openWithTwoRules();
        EditText search = activity.findViewById(R.id.search_edt);
        // The filter is applied as the text changes, with no idle() needed.
        search.setText("Bank");
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals("Bank", ((TextView) row(list(activity), 0).findViewById(R.id.title_txt)).getText().toString());
        // Matching ignores case and hits part of the phrase "credited".
        search.setText("CREDIT");
        assertEquals(1, list(activity).getAdapter().getItemCount());
        // "moth" matches the rule's contact, "Mother".
        search.setText("moth");
        assertEquals("Mom", ((TextView) row(list(activity), 0).findViewById(R.id.title_txt)).getText().toString());
        search.setText("nothing");
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void playAndStopTheRulesRingtone() throws Exception {
        File audio = musicFile("1bell.mp3");
        MainActivity activity = openWithTwoRules();
        View row = row(list(activity), 0);
        // A speech rule has no ringtone to play, so its play button is hidden.
        assertEquals(View.GONE, row(list(activity), 1).findViewById(R.id.play_ringtone).getVisibility());

        row.findViewById(R.id.play_ringtone).performClick();
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(audio.getPath()), shadowOf(player).getDataSource());
        // The stored volume of 7 gives 0.7.
        assertEquals(0.7f, shadowOf(player).getLeftVolume(), 0.001f);
        assertEquals(View.GONE, row.findViewById(R.id.play_ringtone).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.stop_ringtone).getVisibility());

        row.findViewById(R.id.stop_ringtone).performClick();
        // Stopping releases the player, so it ends in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(View.VISIBLE, row.findViewById(R.id.play_ringtone).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.stop_ringtone).getVisibility());

        audio.delete();
        row.findViewById(R.id.play_ringtone).performClick();
        // A missing file only raises a warning, and the play button stays visible.
        assertEquals("This audio file does not exist. Please add new file", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row.findViewById(R.id.play_ringtone).getVisibility());

        // playing a second rule stops and releases the first one's player
        musicFile("1bell.mp3");
        musicFile("2bell.mp3");
        saveRule("Bill", "due", "", "2bell.mp3", 0);
        // refresh() reloads from the database, so the new rule becomes the third row, at index 2.
        activity.refresh();
        idle();
        row(list(activity), 0).findViewById(R.id.play_ringtone).performClick();
        MediaPlayer first = players.get(players.size() - 1);
        row(list(activity), 2).findViewById(R.id.play_ringtone).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(players.get(players.size() - 1).isPlaying());
    }
}
