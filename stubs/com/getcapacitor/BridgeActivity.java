// Stand-in for Capacitor's Android runtime: the activity that creates the Bridge with the plugins registered before onCreate.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends plain Activity, whereas Capacitor's BridgeActivity extends AppCompatActivity.
 */
public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
  protected Bridge bridge;

  public void registerPlugin(Class<? extends Plugin> plugin) { initialPlugins.add(plugin); }
  public Bridge getBridge() { return bridge; }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try { bridge = new Bridge(this, initialPlugins); } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    bridge.onActivityResult(requestCode, resultCode, data);
  }
}
