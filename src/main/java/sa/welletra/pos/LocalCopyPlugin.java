/*
 * Stores plain files for the web layer under one root, choosing a backend again on every call: a
 * user-picked document tree while its persisted write grant is still held, MediaStore rows under
 * ROOT on API 29 and up, or an app-specific directory otherwise. Every entry point first passes
 * the path through clean, then branches in the same order: tree, then pub, then legacy. Writes go
 * to a sibling with a ".new" or ".tmp" suffix that then replaces the target. read falls back to
 * the ".new" name, so a write cut off between deleting the old file and renaming still leaves
 * readable data. pick must succeed before the tree tier is used; its result is kept in the
 * "localcopy" preferences.
 */
package sa.welletra.pos;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

// Plain-file local copy under Documents/Lavendos/. Three tiers:
// (1) a folder picked via the system folder picker,
// (2) MediaStore at Documents/Lavendos on API 29+,
// (3) app-specific storage on older devices.
@CapacitorPlugin(name = "LocalCopy")
public class LocalCopyPlugin extends Plugin {
  /**
   * Ends with a slash so split and list can append sub-paths directly, e.g. ROOT + "a/b" + "/".
   */
  private static final String ROOT = "Documents/Lavendos/";

  /**
   * In this class the store holds a single key, "tree": the string form of the picked tree URI.
   */
  private SharedPreferences prefs() { return getContext().getSharedPreferences("localcopy", Context.MODE_PRIVATE); }
  private ContentResolver cr() { return getContext().getContentResolver(); }

  /**
   * Turns backslashes into forward slashes, strips leading and trailing slashes and rejects any
   * ".." segment. For example "\a\b\" becomes "a/b", null becomes "" (the root), and "a/../b"
   * throws; empty segments as in "a//b" are kept.
   */
  private static String clean(String p) throws Exception {
    String s = p == null ? "" : p.replace('\\', '/');
    while (s.startsWith("/")) s = s.substring(1);
    while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
    for (String seg : s.split("/")) if (seg.equals("..")) throw new Exception("bad path");
    return s;
  }

  /**
   * Returns the stored tree only while a persisted grant with write access for exactly that URI is
   * still listed. If the grant is gone, callers drop to the other tiers and the stored string is
   * left in place.
   */
  private Uri tree() {
    String uri = prefs().getString("tree", null);
    if (uri == null) return null;
    Uri u = Uri.parse(uri);
    for (UriPermission p : cr().getPersistedUriPermissions())
      if (p.getUri().equals(u) && p.isWritePermission()) return u;
    return null;
  }

  /**
   * Scans the parent's children with one provider query and returns the document id of the first
   * whose display name matches exactly, or null; with duplicate names the first row wins.
   */
  private String child(Uri tree, String parent, String name) {
    Uri kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
    try (Cursor c = cr().query(kids, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
      while (c != null && c.moveToNext()) if (name.equals(c.getString(1))) return c.getString(0);
    }
    return null;
  }

  /**
   * Walks the path one segment at a time from the tree root, resolving each name with child; an
   * empty path returns the root id. With create false, the first missing segment returns null.
   * With create true, each missing segment is made in place, e.g. "a/b.txt" in an empty tree
   * creates directory "a" and then file "b.txt".
   */
  private String docId(Uri tree, String path, boolean create, boolean isDir) throws Exception {
    String id = DocumentsContract.getTreeDocumentId(tree);
    if (path.isEmpty()) return id;
    String[] segs = path.split("/");
    for (int i = 0; i < segs.length; i++) {
      String seg = segs[i];
      String next = child(tree, id, seg);
      if (next == null) {
        if (!create) return null;
        // Every segment before the last becomes a directory; the last one is a directory only when
        // isDir is set.
        boolean lastDir = i < segs.length - 1 || isDir;
        Uri made = DocumentsContract.createDocument(cr(), DocumentsContract.buildDocumentUriUsingTree(tree, id),
          lastDir ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream", seg);
        if (made == null) throw new Exception("cannot create " + seg);
        next = DocumentsContract.getDocumentId(made);
      }
      id = next;
    }
    return id;
  }

  // ---- MediaStore (public) tier. relative_path "Documents/Lavendos/<dir>/". ----
  private Uri coll() { return MediaStore.Files.getContentUri("external"); }

  /**
   * Returns {relative path, display name}: "x.json" gives {ROOT, "x.json"} and "a/b/x.json" gives
   * {ROOT + "a/b/", "x.json"}.
   */
  private String[] split(String path) {
    int i = path.lastIndexOf('/');
    String rel = ROOT, name = path;
    if (i >= 0) { rel = ROOT + path.substring(0, i) + "/"; name = path.substring(i + 1); }
    return new String[]{rel, name};
  }

  /**
   * Exact match on both relative path and display name; returns a content URI for the first row,
   * or null when none is visible.
   */
  private Uri find(String path) {
    String[] s = split(path);
    try (Cursor c = cr().query(coll(), new String[]{MediaStore.Files.FileColumns._ID},
        MediaStore.Files.FileColumns.RELATIVE_PATH + "=? AND " + MediaStore.Files.FileColumns.DISPLAY_NAME + "=?",
        new String[]{s[0], s[1]}, null)) {
      if (c != null && c.moveToFirst()) return ContentUris.withAppendedId(coll(), c.getLong(0));
    }
    return null;
  }

  // last-resort tier (below API 29): app-specific storage
  private File legacyBase() {
    // Prefers the second external files directory, then the first, then internal storage. The
    // mkdirs result is ignored, and this runs on every legacy-tier call.
    File[] ext = getContext().getExternalFilesDirs(null);
    File raw = (ext.length > 1 && ext[1] != null) ? ext[1]
             : (ext.length > 0 && ext[0] != null) ? ext[0] : getContext().getFilesDir();
    File d = new File(raw, "WelleTra Copies");
    d.mkdirs();
    return d;
  }

  /**
   * Buffers the whole stream in memory in 64 KiB chunks, stopping when read returns 0 or -1.
   */
  private static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    byte[] b = new byte[65536]; int n;
    while ((n = in.read(b)) > 0) o.write(b, 0, n);
    return o.toByteArray();
  }

  @PluginMethod public void info(PluginCall call) {
    JSObject r = new JSObject();
    // "folder" whenever a writable tree is held, otherwise "shared" on API 29+ and "app" below;
    // canPick mirrors pick's own pub() guard. free always measures the internal files directory,
    // whatever the mode.
    String mode = tree() != null ? "folder" : (pub() ? "shared" : "app");
    r.put("mode", mode);
    r.put("survives", !mode.equals("app"));
    r.put("dir", mode.equals("app") ? legacyBase().getAbsolutePath() : "Documents/Lavendos");
    r.put("sameDrive", false);
    r.put("free", getContext().getFilesDir().getUsableSpace());
    r.put("canPick", pub());
    call.resolve(r);
  }

  // write goes to a temp file first, then replaces the old file with it.
  @PluginMethod public void write(PluginCall call) {
    try {
      String p = clean(call.getString("path"));
      String b64 = call.getString("b64", null);
      Uri tree = tree();
      // A b64 value takes precedence; otherwise the text is encoded as UTF-8, and a missing text
      // writes an empty file.
      byte[] data = b64 != null ? Base64.decode(b64, Base64.NO_WRAP) : call.getString("text", "").getBytes(StandardCharsets.UTF_8);
      if (tree != null) {
        String name = p.substring(p.lastIndexOf('/') + 1);
        // Looks up the target before the temp is created, so oldId points at the previous file or
        // is null.
        String oldId = docId(tree, p, false, false);
        String tmpId = docId(tree, p + ".new", false, false);
        // Removes a leftover ".new" from an earlier interrupted write, so the create below starts
        // from a fresh document.
        if (tmpId != null) DocumentsContract.deleteDocument(cr(), DocumentsContract.buildDocumentUriUsingTree(tree, tmpId));
        Uri tmpDoc = DocumentsContract.buildDocumentUriUsingTree(tree, docId(tree, p + ".new", true, false));
        // "wt" opens for writing and truncates.
        try (OutputStream o = cr().openOutputStream(tmpDoc, "wt")) { o.write(data); }
        // The old file is deleted before the rename frees its name. Until the rename, only the
        // ".new" document exists, which read still finds.
        if (oldId != null) DocumentsContract.deleteDocument(cr(), DocumentsContract.buildDocumentUriUsingTree(tree, oldId));
        if (DocumentsContract.renameDocument(cr(), tmpDoc, name) == null) throw new Exception("rename failed");
      } else if (pub()) {
        Uri old = find(p), tmp = find(p + ".new");
        if (tmp != null) cr().delete(tmp, null, null);
        String[] s = split(p);
        ContentValues v = new ContentValues();
        v.put(MediaStore.Files.FileColumns.DISPLAY_NAME, s[1] + ".new");
        v.put(MediaStore.Files.FileColumns.RELATIVE_PATH, s[0]);
        v.put(MediaStore.Files.FileColumns.MIME_TYPE, "application/octet-stream");
        // Keeps the row pending while its bytes are written; it is cleared at the next update,
        // before the old row is removed.
        v.put(MediaStore.Files.FileColumns.IS_PENDING, 1);
        Uri tmpUri = cr().insert(coll(), v);
        if (tmpUri == null) throw new Exception("cannot save " + s[1]);
        try (OutputStream o = cr().openOutputStream(tmpUri, "w")) { o.write(data); }
        ContentValues done = new ContentValues(); done.put(MediaStore.Files.FileColumns.IS_PENDING, 0);
        cr().update(tmpUri, done, null, null);
        // Same order as the tree tier: drop the old row, then give the temp row the real display
        // name.
        if (old != null) cr().delete(old, null, null);
        ContentValues rn = new ContentValues(); rn.put(MediaStore.Files.FileColumns.DISPLAY_NAME, s[1]);
        cr().update(tmpUri, rn, null, null);
      } else {
        File out = new File(legacyBase(), p);
        out.getParentFile().mkdirs();
        File tmp = new File(out.getAbsolutePath() + ".tmp");
        // sync flushes the bytes to storage before the old file is replaced.
        try (FileOutputStream f = new FileOutputStream(tmp)) { f.write(data); f.getFD().sync(); }
        // The target is deleted first because File.renameTo does not reliably overwrite an
        // existing file.
        if (out.exists()) out.delete();
        if (!tmp.renameTo(out)) throw new Exception("rename failed");
      }
      call.resolve();
    } catch (Exception e) { call.reject(e.getMessage()); }
  }

  @PluginMethod public void read(PluginCall call) {
    JSObject r = new JSObject();
    try {
      String p = clean(call.getString("path"));
      Uri tree = tree();
      InputStream in = null;
      // Each tier tries the exact path, then its ".new" sibling; in any tier, a missing file
      // leaves in null.
      if (tree != null) { String id = docId(tree, p, false, false); if (id == null) id = docId(tree, p + ".new", false, false); if (id != null) in = cr().openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, id)); }
      else if (pub()) { Uri u = find(p); if (u == null) u = find(p + ".new"); if (u != null) in = cr().openInputStream(u); }
      else { File f = new File(legacyBase(), p); if (f.exists()) in = new FileInputStream(f); }
      boolean binary = Boolean.TRUE.equals(call.getBoolean("binary", false));
      // A missing file resolves with a null "text" or "b64" value instead of rejecting.
      if (in == null) { r.put(binary ? "b64" : "text", null); call.resolve(r); return; }
      try (InputStream src = in) {
        byte[] data = readAll(src);
        if (binary) r.put("b64", Base64.encodeToString(data, Base64.NO_WRAP));
        else r.put("text", new String(data, StandardCharsets.UTF_8));
      }
      call.resolve(r);
    } catch (Exception e) { call.reject(e.getMessage()); }
  }

  // Errors are swallowed: whatever was listed so far is returned.
  @PluginMethod public void list(PluginCall call) {
    JSObject r = new JSObject();
    JSArray items = new JSArray();
    try {
      String p = clean(call.getString("path"));
      Uri tree = tree();
      if (tree != null) {
        // Directory names returned by the provider get a trailing "/" so callers can tell them
        // from files.
        String id = docId(tree, p, false, true);
        if (id != null) {
          Uri kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, id);
          try (Cursor c = cr().query(kids, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            while (c != null && c.moveToNext()) items.put(DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(1)) ? c.getString(0) + "/" : c.getString(0));
          }
        }
      } else if (pub()) {
        // An empty path lists ROOT itself, e.g. "a" gives prefix ROOT + "a/".
        String prefix = ROOT + (p.isEmpty() ? "" : p + "/");
        Set<String> seen = new LinkedHashSet<>();
        try (Cursor c = cr().query(coll(), new String[]{MediaStore.Files.FileColumns.RELATIVE_PATH, MediaStore.Files.FileColumns.DISPLAY_NAME},
            MediaStore.Files.FileColumns.RELATIVE_PATH + " LIKE ?", new String[]{prefix + "%"}, null)) {
          while (c != null && c.moveToNext()) {
            String rel = c.getString(0); if (rel == null) continue;
            if (!rel.endsWith("/")) rel += "/";
            // LIKE treats "_" and "%" as wildcards and ignores letter case: keep only rows under the exact prefix.
            if (!rel.startsWith(prefix)) continue;
            String entry;
            // Rows directly in the prefix contribute their file names. Deeper rows contribute only
            // their first sub-folder, e.g. prefix ROOT + "a/" and path ROOT + "a/b/c/" give "b/".
            // So folders show up here only through the files inside them.
            if (rel.equals(prefix)) entry = c.getString(1);
            else {
              String rest = rel.substring(prefix.length());
              int slash = rest.indexOf('/');
              if (slash <= 0) continue;
              entry = rest.substring(0, slash) + "/";
            }
            // The set drops repeats, since many files share one sub-folder, and keeps first-seen
            // order.
            seen.add(entry);
          }
        }
        for (String e : seen) items.put(e);
      } else {
        File d = new File(legacyBase(), p);
        File[] kids = d.listFiles();
        // Hides the ".tmp" files that write leaves while it replaces a file.
        if (kids != null) for (File k : kids) if (!k.getName().endsWith(".tmp")) items.put(k.isDirectory() ? k.getName() + "/" : k.getName());
      }
    } catch (Exception ignored) {}
    r.put("items", items);
    call.resolve(r);
  }

  /**
   * Deletes only the exact path, never a ".new" sibling, and resolves even when nothing was found.
   */
  @PluginMethod public void remove(PluginCall call) {
    try {
      String p = clean(call.getString("path"));
      Uri tree = tree();
      if (tree != null) { String id = docId(tree, p, false, false); if (id != null) DocumentsContract.deleteDocument(cr(), DocumentsContract.buildDocumentUriUsingTree(tree, id)); }
      else if (pub()) { Uri u = find(p); if (u != null) cr().delete(u, null, null); }
      else { File f = new File(legacyBase(), p); if (f.exists()) f.delete(); }
      call.resolve();
    } catch (Exception e) { call.reject(e.getMessage()); }
  }

  @PluginMethod public void pick(PluginCall call) {
    // Below API 29 this resolves ok:false without showing any picker.
    if (!pub()) { JSObject r = new JSObject(); r.put("ok", false); call.resolve(r); return; }
    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    // Suggests the Documents/Lavendos folder on primary storage as the picker's starting location.
    i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Documents/Lavendos"));
    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    // The result is delivered to picked by its method name.
    startActivityForResult(call, i, "picked");
  }

  /**
   * Takes a persistable read-write grant so tree() keeps finding it in the persisted permissions
   * after a restart, then stores the URI. A cancelled picker or a failed grant resolves ok:false;
   * a grant failure also includes the error message.
   */
  @ActivityCallback private void picked(PluginCall call, ActivityResult res) {
    JSObject r = new JSObject();
    if (call == null) return;
    if (res.getResultCode() == Activity.RESULT_OK && res.getData() != null && res.getData().getData() != null) {
      Uri uri = res.getData().getData();
      try {
        cr().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        prefs().edit().putString("tree", uri.toString()).apply();
        r.put("ok", true);
      } catch (Exception e) { r.put("ok", false); r.put("error", e.getMessage()); }
    } else r.put("ok", false);
    call.resolve(r);
  }

  /**
   * API 29 (Q) is where MediaStore's RELATIVE_PATH and IS_PENDING columns, used by the shared
   * tier, became available.
   */
  private boolean pub() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q; }
}
