package com.evdanor.smsalerts.mobiletext.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Finds the file behind a picked audio Uri, so that it can be copied into the app's folder.
 */
public class FileUtils {

    /**
     * The readable file path behind the Uri: a file Uri's own path, the media store's data
     * column for a content Uri (a media documents Uri through the audio row its id names), or
     * null when there is none, null Uri included.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // Checked before the media documents case, which is a content Uri too but needs its id
        // looked up in the audio table.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
            // A document id such as "audio:5" gives "5"; an id with no colon is used whole.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            // Looked up in the audio table whatever the id's type prefix says.
            return getDataColumn(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[]{split[split.length - 1]});
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String column = MediaStore.MediaColumns.DATA;
        // The cursor is closed on every path, the early return included.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                // -1 means the provider has no _data column, and the path is then null.
                return index == -1 ? null : cursor.getString(index);
            }
        }
        return null;
    }
}
