/*
 * Runs HTTP requests for the web layer through OkHttp, allowing only https URLs and a fixed set of
 * methods that includes the WebDAV verbs MKCOL and PROPFIND. request checks its inputs on the
 * calling thread, then does the network call on the bridge's background executor. It resolves with
 * the status code and the body, either as text or as base64. One client, with a 30 s connect
 * timeout and 60 s read and write timeouts, is shared by all calls.
 */
package sa.welletra.pos;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@CapacitorPlugin(name = "NativeHttp")
public class NativeHttpPlugin extends Plugin {

  /**
   * Any method not listed here is rejected before a request is built.
   */
  private static final Set<String> METHODS = new HashSet<>(Arrays.asList(
    "GET", "POST", "PUT", "PATCH", "DELETE", "MKCOL", "PROPFIND", "HEAD"));

  private final OkHttpClient client = new OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .writeTimeout(60, TimeUnit.SECONDS)
    .build();

  @PluginMethod
  public void request(PluginCall call) {
    String url = call.getString("url", "");
    String method = call.getString("method", "GET").toUpperCase();
    if (!url.startsWith("https://")) { call.reject("Only https is allowed"); return; }
    if (!METHODS.contains(method)) { call.reject("Method not allowed"); return; }
    // All inputs are read before the hand-off, so the background task captures fixed values.
    JSObject headers = call.getObject("headers", new JSObject());
    String body = call.getString("body", null);
    String bodyB64 = call.getString("bodyB64", null);
    boolean binary = Boolean.TRUE.equals(call.getBoolean("binary", false));

    getBridge().execute(() -> {
      try {
        Request.Builder rb = new Request.Builder().url(url);
        String contentType = "application/octet-stream";
        // Copies every header with a non-null value; a Content-Type header, matched in any letter
        // case, also sets the body's media type.
        for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
          String k = it.next();
          String v = headers.getString(k);
          if (v == null) continue;
          rb.header(k, v);
          if (k.equalsIgnoreCase("content-type")) contentType = v;
        }
        RequestBody rbBody = null;
        // bodyB64 takes precedence over body, and GET and HEAD never send a body.
        if (bodyB64 != null && !method.equals("GET") && !method.equals("HEAD")) {
          rbBody = RequestBody.create(Base64.decode(bodyB64, Base64.NO_WRAP), MediaType.parse(contentType));
        } else if (body != null && !method.equals("GET") && !method.equals("HEAD")) {
          rbBody = RequestBody.create(body.getBytes("UTF-8"), MediaType.parse(contentType));
        } else if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")) {
          rbBody = RequestBody.create(new byte[0], null);
        }
        rb.method(method, rbBody);
        // Any status, including 4xx and 5xx, resolves normally; only transport or decoding errors
        // reject.
        try (Response resp = client.newCall(rb.build()).execute()) {
          JSObject out = new JSObject();
          out.put("status", resp.code());
          if (binary) {
            byte[] bytes = resp.body() != null ? resp.body().bytes() : new byte[0];
            out.put("b64", Base64.encodeToString(bytes, Base64.NO_WRAP));
          } else {
            out.put("text", resp.body() != null ? resp.body().string() : "");
          }
          call.resolve(out);
        }
      } catch (Exception e) {
        // Some exceptions carry no message, so a fixed text is used instead.
        call.reject(e.getMessage() != null ? e.getMessage() : "Network error");
      }
    });
  }
}
