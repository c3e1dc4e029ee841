/*
 * Declares the native plugin that the web layer reaches through the bridge as NativePrint.
 */
package sa.welletra.pos;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativePrint")
public class NativePrintPlugin extends Plugin {
}
