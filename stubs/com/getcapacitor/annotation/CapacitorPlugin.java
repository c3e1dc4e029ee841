// Stand-in for Capacitor's Android runtime (not served as a Maven jar): the name a plugin is registered and called under.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
  /**
   * Has no default here, unlike Capacitor's, which also declares permissions and requestCodes.
   */
  String name();
}
