// Stand-in for Capacitor's Android runtime: one call from the web layer, its options and its outcome.
package com.getcapacitor;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PluginCall {
  private final JSObject data;
  private final CountDownLatch done = new CountDownLatch(1);
  private JSObject result;
  private String error;

  public PluginCall(JSObject data) { this.data = data; }

  public String getString(String name) { return data.getString(name); }
  public String getString(String name, String def) { String v = data.getString(name); return v != null ? v : def; }
  public Boolean getBoolean(String name, Boolean def) { Object v = data.opt(name); return v instanceof Boolean ? (Boolean) v : def; }
  public JSObject getObject(String name, JSObject def) {
    JSONObject o = data.optJSONObject(name);
    if (o == null) return def;
    JSObject r = new JSObject();
    for (Iterator<String> it = o.keys(); it.hasNext(); ) { String k = it.next(); r.put(k, o.opt(k)); }
    return r;
  }

  public void resolve() { resolve(new JSObject()); }
  public void resolve(JSObject value) { result = value; done.countDown(); }
  public void reject(String message) { error = message == null ? "" : message; done.countDown(); }

  /** The web layer's side: waits for the outcome and gives the resolved value, or throws the rejection's message. */
  public JSObject await() throws Exception {
    // Capacitor's PluginCall has no such wait; here a call that never settles fails the waiting
    // test after 30 seconds.
    if (!done.await(30, TimeUnit.SECONDS)) throw new IllegalStateException("call not settled");
    if (error != null) throw new Exception(error);
    return result;
  }
}
