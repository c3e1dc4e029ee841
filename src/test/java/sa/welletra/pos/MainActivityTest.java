/*
 * Checks that starting MainActivity leaves its bridge holding six plugins, each found under its
 * @CapacitorPlugin name. Comparing exact classes catches a name that is tied to the wrong plugin.
 */
package sa.welletra.pos;

import static org.junit.Assert.assertEquals;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startRegistersTheSixPluginsUnderTheirNames() {
    // setupActivity runs onCreate, where the bridge is built from the plugins registered up to
    // that point.
    Bridge bridge = Robolectric.setupActivity(MainActivity.class).getBridge();
    assertEquals(NativeHttpPlugin.class, bridge.getPlugin("NativeHttp").getClass());
    assertEquals(SecureStorePlugin.class, bridge.getPlugin("SecureStore").getClass());
    assertEquals(SharePlugin.class, bridge.getPlugin("Share").getClass());
    assertEquals(LocalCopyPlugin.class, bridge.getPlugin("LocalCopy").getClass());
    assertEquals(NativePrintPlugin.class, bridge.getPlugin("NativePrint").getClass());
    assertEquals(HubServerPlugin.class, bridge.getPlugin("HubServer").getClass());
  }
}
