/*
 * Hosts the Capacitor bridge and registers six local plugins, including file copying and native
 * HTTP, so the web layer can reach them by their plugin names.
 */
package sa.welletra.pos;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register local plugins before super.onCreate.
    registerPlugin(NativeHttpPlugin.class);
    registerPlugin(SecureStorePlugin.class);
    registerPlugin(SharePlugin.class);
    registerPlugin(LocalCopyPlugin.class);
    registerPlugin(NativePrintPlugin.class);
    registerPlugin(HubServerPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
