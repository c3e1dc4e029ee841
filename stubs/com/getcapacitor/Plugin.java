// Stand-in for Capacitor's Android runtime: the base of every plugin, created by the Bridge.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

import com.getcapacitor.annotation.ActivityCallback;

public class Plugin {
  Bridge bridge;

  public Context getContext() { return bridge.getActivity(); }
  public Bridge getBridge() { return bridge; }

  /** Starts the activity for result; the result goes to this plugin's @ActivityCallback method named callbackName, with the saved call. */
  protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
    bridge.startActivityForResult(intent, result -> Bridge.invoke(this, callbackName, ActivityCallback.class, call, result));
  }
}
