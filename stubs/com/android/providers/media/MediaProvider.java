// Stand-in for Android's media provider (authority "media"), the MediaStore.Files "external" collection only: rows in
// SQLite, each row's bytes in a file named by its _id. As on a device, a pending row is left out of queries.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaProvider extends ContentProvider {
  private SQLiteDatabase db;

  @Override public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, relative_path TEXT, _display_name TEXT, mime_type TEXT, is_pending INTEGER NOT NULL DEFAULT 0)");
    return true;
  }

  private static boolean isRow(Uri uri) { return uri.getPathSegments().size() > 2; }
  private static String where(Uri uri, String selection) { return isRow(uri) ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection; }
  private static String[] args(Uri uri, String[] selectionArgs) {
    return isRow(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()}) : selectionArgs;
  }
  private File bytes(long id) { return new File(getContext().getCacheDir(), "media-" + id); }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // Pending rows are always hidden here, whereas the real provider returns them when the query
    // asks for them with MediaStore's QUERY_ARG_MATCH_PENDING.
    return db.query("files", projection, DatabaseUtils.concatenateWhere(where(uri, selection), "is_pending=0"), args(uri, selectionArgs), null, null, sortOrder);
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    // Values are stored exactly as given, whereas the real provider also fills in the mime type
    // and renames a duplicate name in the same folder.
    long id = db.insert("files", null, values);
    return id < 0 ? null : ContentUris.withAppendedId(uri, id);
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return db.update("files", values, where(uri, selection), args(uri, selectionArgs));
  }

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
    try (Cursor c = db.query("files", new String[]{"_id"}, where(uri, selection), args(uri, selectionArgs), null, null, null)) {
      while (c.moveToNext()) bytes(c.getLong(0)).delete();
    }
    return db.delete("files", where(uri, selection), args(uri, selectionArgs));
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(bytes(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
  }

  @Override public String getType(Uri uri) { return null; }
}
