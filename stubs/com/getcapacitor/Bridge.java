// Stand-in for Capacitor's Android runtime: holds the registered plugins, dispatches the web layer's calls to their
// @PluginMethod methods, runs work off the caller's thread and hands activity results back to the plugin that asked.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class Bridge {
  private final Activity activity;
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();
  private final Map<Integer, Consumer<ActivityResult>> pending = new HashMap<>();
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private int nextRequestCode = 1;

  Bridge(Activity activity, List<Class<? extends Plugin>> classes) throws ReflectiveOperationException {
    this.activity = activity;
    for (Class<? extends Plugin> c : classes) {
      Plugin p = c.getDeclaredConstructor().newInstance();
      p.bridge = this;
      plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
    }
  }

  public Activity getActivity() { return activity; }
  public Plugin getPlugin(String name) { return plugins.get(name); }
  public void execute(Runnable work) { worker.execute(work); }

  /** The web layer's call: runs method of the plugin named pluginName with options, if it is a @PluginMethod. */
  public PluginCall call(String pluginName, String method, JSObject options) {
    PluginCall call = new PluginCall(options);
    Plugin p = plugins.get(pluginName);
    // The method runs on the caller's thread here, while Capacitor runs plugin methods on its own
    // background thread.
    if (p == null || !invoke(p, method, PluginMethod.class, call)) call.reject("\"" + pluginName + "." + method + "()\" is not implemented");
    return call;
  }

  void startActivityForResult(Intent intent, Consumer<ActivityResult> callback) {
    pending.put(nextRequestCode, callback);
    // Results are matched by request code here, while Capacitor uses activity result launchers
    // that it registers when the plugin loads.
    activity.startActivityForResult(intent, nextRequestCode++);
  }

  void onActivityResult(int requestCode, int resultCode, Intent data) {
    Consumer<ActivityResult> callback = pending.remove(requestCode);
    if (callback != null) callback.accept(new ActivityResult(resultCode, data));
  }

  /** Calls target's method of that name carrying the annotation; false when there is none. */
  static boolean invoke(Object target, String name, Class<? extends Annotation> annotation, Object... args) {
    for (Method m : target.getClass().getDeclaredMethods()) {
      if (!m.getName().equals(name) || !m.isAnnotationPresent(annotation)) continue;
      m.setAccessible(true);
      try { m.invoke(target, args); } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
      return true;
    }
    return false;
  }
}
