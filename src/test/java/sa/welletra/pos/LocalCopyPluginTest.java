/*
 * Drives the LocalCopy plugin through the activity's bridge as the web layer would, with the stub
 * media and external-storage providers registered under Robolectric. Each call blocks until the
 * plugin settles, and a rejection surfaces as an Exception carrying its message. The tests cover
 * the three modes that info reports: shared by default, folder after a tree is picked in the
 * system picker, and app at SDK level 28.
 */
package sa.welletra.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.android.externalstorage.ExternalStorageProvider;
import com.android.providers.media.MediaProvider;
import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LocalCopyPluginTest {
  private MainActivity activity;

  @Before
  public void launch() {
    // These are registered before the activity starts, so the plugin's resolver finds providers
    // for the "media" and external-storage documents authorities.
    Robolectric.setupContentProvider(MediaProvider.class, "media");
    Robolectric.setupContentProvider(ExternalStorageProvider.class, "com.android.externalstorage.documents");
    activity = Robolectric.setupActivity(MainActivity.class);
  }

  /**
   * org.json accepts single quotes and unquoted keys in these options, but backslashes still need
   * JSON escaping.
   */
  private JSObject call(String method, String options) throws Exception {
    return activity.getBridge().call("LocalCopy", method, new JSObject(options)).await();
  }

  /**
   * org.json writes "/" as "\/", so a listing of a/ and e.txt reads ["a\/","e.txt"].
   */
  private String items(String path) throws Exception {
    return call("list", "{path:'" + path + "'}").getJSONArray("items").toString();
  }

  private void rejectsDotDot() throws Exception {
    for (String method : new String[]{"write", "read", "remove"}) {
      // fail throws an AssertionError, which is not an Exception, so a method that accepts the
      // path fails the test instead of being caught here.
      try { call(method, "{path:'a/../b', text:'x'}"); fail(method); } catch (Exception e) { assertEquals("bad path", e.getMessage()); }
    }
  }

  @Test
  public void sharedTierWritesReadsListsAndRemoves() throws Exception {
    JSObject info = call("info", "{}");
    assertEquals("shared", info.getString("mode"));
    assertTrue(info.getBoolean("survives"));
    assertTrue(info.getBoolean("canPick"));

    call("write", "{path:'a/b.txt', text:'old'}");
    call("write", "{path:'a/b.txt', text:'new'}");
    call("write", "{path:'/a/x/c.bin', b64:'AAEC'}");
    // JSON unescapes this to a\x\d.txt, and backslashes act as separators, so d.txt lands in a/x
    // beside c.bin and the listing of a shows x/ only once.
    call("write", "{path:'a\\\\x\\\\d.txt', text:'d'}");
    call("write", "{path:'e.txt', text:'e'}");
    assertEquals("new", call("read", "{path:'a/b.txt'}").getString("text"));
    assertEquals("AAEC", call("read", "{path:'a/x/c.bin', binary:true}").getString("b64"));
    assertEquals("[\"a\\/\",\"e.txt\"]", items(""));
    assertEquals("[\"b.txt\",\"x\\/\"]", items("a"));

    call("remove", "{path:'a/b.txt'}");
    // Removing a path that is already gone must not reject, and reading it afterwards resolves
    // with no text.
    call("remove", "{path:'a/b.txt'}");
    assertNull(call("read", "{path:'a/b.txt'}").getString("text"));
    assertEquals("[\"x\\/\"]", items("a"));
    // In SQL LIKE, "_" matches any one character, so a listing that matched a_ that way would find
    // ab/; the empty result shows the underscore is taken literally.
    call("write", "{path:'ab/y/f.txt', text:'f'}");
    assertEquals("[]", items("a_"));
    rejectsDotDot();
  }

  @Test
  public void sharedReadFallsBackToTheNewFile() throws Exception {
    // A lone f.txt.new under Documents/Lavendos/ in the media collection, with no f.txt beside it,
    // must be what a read of f.txt returns.
    ContentValues v = new ContentValues();
    v.put(MediaStore.Files.FileColumns.RELATIVE_PATH, "Documents/Lavendos/");
    v.put(MediaStore.Files.FileColumns.DISPLAY_NAME, "f.txt.new");
    Uri row = activity.getContentResolver().insert(MediaStore.Files.getContentUri("external"), v);
    try (OutputStream o = activity.getContentResolver().openOutputStream(row)) { o.write("left".getBytes(StandardCharsets.UTF_8)); }
    assertEquals("left", call("read", "{path:'f.txt'}").getString("text"));
  }

  @Test
  public void pickedFolderTierActsOnThatFolder() throws Exception {
    // The documents provider maps the picked tree id primary:Documents/Lavendos to this folder, so
    // the folder must exist before the plugin uses it.
    File dir = new File(Environment.getExternalStorageDirectory(), "Documents/Lavendos");
    assertTrue(dir.mkdirs());
    var pick = activity.getBridge().call("LocalCopy", "pick", new JSObject());
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
    Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Documents/Lavendos");
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
    assertTrue(pick.await().getBoolean("ok"));
    assertEquals("folder", call("info", "{}").getString("mode"));

    call("write", "{path:'a/b.txt', text:'old'}");
    call("write", "{path:'a/b.txt', text:'new'}");
    assertEquals("new", Files.readString(new File(dir, "a/b.txt").toPath()));
    assertEquals("new", call("read", "{path:'a/b.txt', binary:false}").getString("text"));
    Files.writeString(new File(dir, "c.txt.new").toPath(), "left");
    assertEquals("left", call("read", "{path:'c.txt'}").getString("text"));
    assertEquals("[\"b.txt\"]", items("a"));
    call("remove", "{path:'a/b.txt'}");
    assertFalse(new File(dir, "a/b.txt").exists());
  }

  @Test
  public void cancelledPickerResolvesNotOk() throws Exception {
    var pick = activity.getBridge().call("LocalCopy", "pick", new JSObject());
    // A cancelled picker gives no data intent; pick still resolves, with ok false, and the mode
    // stays shared.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertFalse(pick.await().getBoolean("ok"));
    assertEquals("shared", call("info", "{}").getString("mode"));
  }

  @Test
  public void appTierBelowApi29() throws Exception {
    // From here on the plugin sees SDK level 28, which selects app mode.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    JSObject info = call("info", "{}");
    assertEquals("app", info.getString("mode"));
    assertFalse(info.getBoolean("survives"));
    File dir = new File(info.getString("dir"));
    assertEquals("WelleTra Copies", dir.getName());

    call("write", "{path:'a/b.txt', text:'old'}");
    call("write", "{path:'a/b.txt', text:'new'}");
    assertEquals("new", Files.readString(new File(dir, "a/b.txt").toPath()));
    assertEquals("new", call("read", "{path:'a/b.txt'}").getString("text"));
    // A leftover .tmp file at the root must not appear in the listing.
    Files.writeString(new File(dir, "c.txt.tmp").toPath(), "left");
    assertEquals("[\"a\\/\"]", items(""));
    call("remove", "{path:'a/b.txt'}");
    assertFalse(new File(dir, "a/b.txt").exists());

    assertFalse(call("pick", "{}").getBoolean("ok"));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }
}
