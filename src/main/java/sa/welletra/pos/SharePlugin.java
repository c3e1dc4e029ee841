/*
 * Declares the native plugin that the web layer reaches through the bridge as Share.
 */
package sa.welletra.pos;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Share")
public class SharePlugin extends Plugin {
}
