/*
 * Declares the native plugin that the web layer reaches through the bridge as SecureStore.
 */
package sa.welletra.pos;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SecureStore")
public class SecureStorePlugin extends Plugin {
}
