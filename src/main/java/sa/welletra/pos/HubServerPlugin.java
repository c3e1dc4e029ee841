/*
 * Declares the native plugin that the web layer reaches through the bridge as HubServer.
 */
package sa.welletra.pos;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "HubServer")
public class HubServerPlugin extends Plugin {
}
