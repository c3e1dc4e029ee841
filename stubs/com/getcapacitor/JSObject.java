// Stand-in for Capacitor's Android runtime: a JSON object whose put and getString throw no checked exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
  public JSObject() {}

  public JSObject(String json) throws JSONException { super(json); }

  /**
   * Throws when org.json refuses a value, such as NaN, whereas Capacitor's JSObject ignores the
   * failure.
   */
  @Override public JSObject put(String key, Object value) { try { super.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); } return this; }
  @Override public JSObject put(String key, boolean value) { return put(key, (Object) value); }
  @Override public JSObject put(String key, int value) { return put(key, (Object) value); }
  @Override public JSObject put(String key, long value) { return put(key, (Object) value); }

  /** The string under key, or null when it is missing or not a string. */
  @Override public String getString(String key) { Object v = opt(key); return v instanceof String ? (String) v : null; }
}
