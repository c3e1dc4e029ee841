// Stand-in for Android's external storage documents provider (authority "com.android.externalstorage.documents"), the
// one behind the system folder picker: documents are the files and folders under the external storage directory, with
// ids such as "primary:Documents/Lavendos/a.txt". It answers the children query, DocumentsContract's create, rename and
// delete calls, and opening a document. A plain ContentProvider, since under Robolectric a DocumentsProvider gets the
// five-argument query that it refuses.
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExternalStorageProvider extends ContentProvider {
  private static File file(String docId) { return new File(Environment.getExternalStorageDirectory(), docId.substring(docId.indexOf(':') + 1)); }
  private static String childId(String parentId, String name) { return parentId.endsWith(":") ? parentId + name : parentId + "/" + name; }

  @Override public boolean onCreate() { return true; }

  /** The children of the document that the uri names. */
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // Any uri is answered with the children of its document here, while the real provider answers
    // a plain document uri with that document's own row.
    String parentId = DocumentsContract.getDocumentId(uri);
    MatrixCursor c = new MatrixCursor(projection);
    File[] kids = file(parentId).listFiles();
    if (kids != null) for (File k : kids) {
      MatrixCursor.RowBuilder row = c.newRow();
      row.add(Document.COLUMN_DOCUMENT_ID, childId(parentId, k.getName()));
      row.add(Document.COLUMN_DISPLAY_NAME, k.getName());
      // Files always get application/octet-stream here, whereas the real provider derives the type
      // from the file's extension.
      row.add(Document.COLUMN_MIME_TYPE, k.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
    }
    return c;
  }

  /** DocumentsContract's createDocument, renameDocument and deleteDocument. */
  @Override public Bundle call(String method, String arg, Bundle extras) {
    Uri uri = extras.getParcelable("uri", Uri.class);
    String id = DocumentsContract.getDocumentId(uri);
    String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
    String newId;
    try {
      switch (method) {
        case "android:createDocument":
          newId = childId(id, name);
          boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? file(newId).mkdir() : file(newId).createNewFile();
          // Creating a name that already exists throws here, whereas the real provider picks a
          // free name by adding a number, such as b (1).txt.
          if (!made) throw new IOException("cannot create " + newId);
          break;
        case "android:renameDocument":
          int slash = id.lastIndexOf('/');
          newId = childId(slash >= 0 ? id.substring(0, slash) : id.substring(0, id.indexOf(':') + 1), name);
          if (!file(id).renameTo(file(newId))) throw new IOException("cannot rename " + id);
          break;
        case "android:deleteDocument":
          if (!file(id).delete()) throw new IOException("cannot delete " + id);
          return new Bundle();
        default:
          throw new UnsupportedOperationException(method);
      }
    } catch (IOException e) { throw new IllegalStateException(e); }
    Bundle out = new Bundle();
    out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, newId));
    return out;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
  }

  @Override public String getType(Uri uri) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
