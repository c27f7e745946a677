package com.evdanor.smsalerts.mobiletext;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evdanor.smsalerts.mobiletext.helper.DBHandler;
import com.evdanor.smsalerts.mobiletext.models.Rules;
import com.greysonparrelli.permiso.Permiso;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The host's side of the tests: AsyncTasks run inline, players are collected, rules are saved. */
@RunWith(RobolectricTestRunner.class)
public abstract class Rig {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUpHost() throws Exception {
        // AsyncTask work runs at once on the calling thread; what it hands back to the main thread
        // still waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every MediaPlayer created is recorded, so tests can take the latest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The rows are static and shared across tests, so they are cleared each time; each test
        // sets columns itself.
        Table.rows.clear();
        // what MainActivity stores at every start, for screens a test opens directly
        app.getSharedPreferences("SMS", 0).edit().putString("canAddMore", "y").apply();
        // Permiso is a singleton; a request left open by an earlier test would swallow new ones
        Field instance = Permiso.class.getDeclaredField("sInstance");
        // The field is private, so it must be made accessible.
        instance.setAccessible(true);
        Constructor<Permiso> fresh = Permiso.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        instance.set(null, fresh.newInstance());
    }

    protected static void idle() {
        // The main looper is paused, so posted work runs only here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves a rule as the editor would and gives it back as stored, with its id. */
    protected Rules saveRule(String title, String phrase, String phone, String ringtone, int status) {
        Rules rule = new Rules();
        // User "1" is the id rules() reads back.
        rule.setUser_id("1");
        rule.setTitle(title);
        rule.setPhrase(phrase);
        rule.setPhone(phone);
        rule.setRingtone_path(ringtone);
        // A volume of 7 plays at 0.7.
        rule.setVolume(7);
        rule.setStatus(status);
        new DBHandler(app).addNewRule(rule);
        List<Rules> saved = rules();
        // The last row read is the one just added, which brings back its id.
        return saved.get(saved.size() - 1);
    }

    @SuppressWarnings("unchecked")
    protected List<Rules> rules() {
        // A new handler is opened for each read and closed afterwards.
        try (DBHandler db = new DBHandler(app)) {
            return db.readRules("1");
        }
    }

    /** A playable audio file of that name in the app's folder, Music/SMSHandler/. */
    protected static File musicFile(String name) throws IOException {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "SMSHandler");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content does not matter; the shadow player plays from the media info registered
            // below.
            out.write(new byte[]{1, 2, 3});
        }
        // The shadow player accepts only registered data sources: 1000 ms long, with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return file;
    }

    /** Lays out the list and gives the row at that position. */
    protected static View row(RecyclerView list, int position) {
        // RecyclerView creates row views only after measure and layout; 2000 px is tall enough for
        // the rows these tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // The view holder is null if that position was not laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A content provider whose every query answers the rows set here (contacts, picked media). */
    public static class Table extends ContentProvider {
        public static String[] columns;
        public static final List<Object[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Uri, projection, selection and sort order are ignored; rows come back in the order
            // they were added, and columns must be set first.
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
