package sa.welletra.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

@RunWith(RobolectricTestRunner.class)
public class NativeHttpPluginTest {
  private final MockWebServer server = new MockWebServer();
  private MainActivity activity;

  @Before
  public void launch() throws Exception {
    // The plugin builds a plain client, so the server's certificate goes into the JVM's trust store.
    HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    trust.setCertificateEntry("localhost", cert.certificate());
    File file = File.createTempFile("trust", ".p12");
    try (FileOutputStream out = new FileOutputStream(file)) { trust.store(out, "secret".toCharArray()); }
    System.setProperty("javax.net.ssl.trustStore", file.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "secret");
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
    server.start();
    activity = Robolectric.setupActivity(MainActivity.class);
  }

  @After
  public void stop() throws Exception { server.shutdown(); }

  private JSObject request(String method, String options) throws Exception {
    String url = server.url("/dav/f.txt").toString();
    return activity.getBridge().call("NativeHttp", "request", new JSObject("{url:'" + url + "', method:'" + method + "', " + options + "}")).await();
  }

  @Test
  public void requestResolvesStatusAndText() throws Exception {
    server.enqueue(new MockResponse().setBody("hello"));
    JSObject res = request("get", "headers: {Authorization: 'Basic dTpw'}");
    assertEquals(200, res.getInt("status"));
    assertEquals("hello", res.getString("text"));
    RecordedRequest sent = server.takeRequest();
    assertEquals("GET", sent.getMethod());
    assertEquals("Basic dTpw", sent.getHeader("Authorization"));
  }

  @Test
  public void bodyFollowsTheMethod() throws Exception {
    for (String method : new String[]{"POST", "PUT", "PATCH", "DELETE", "MKCOL", "PROPFIND"}) {
      server.enqueue(new MockResponse());
      request(method, "body: 'ü', headers: {'Content-Type': 'text/xml'}");
      RecordedRequest sent = server.takeRequest();
      assertEquals(method, sent.getMethod());
      assertEquals("ü", sent.getBody().readUtf8());
      assertEquals("text/xml", sent.getHeader("Content-Type"));
    }
    server.enqueue(new MockResponse());
    request("PUT", "body: 'text', bodyB64: 'AAEC'");
    RecordedRequest sent = server.takeRequest();
    assertEquals("000102", sent.getBody().readByteString().hex());
    assertEquals("application/octet-stream", sent.getHeader("Content-Type"));
    for (String method : new String[]{"POST", "PUT", "PATCH", "GET", "HEAD"}) {
      boolean needsBody = method.startsWith("P");
      server.enqueue(new MockResponse());
      request(method, needsBody ? "binary: false" : "bodyB64: 'AAEC'");
      sent = server.takeRequest();
      assertEquals(0, sent.getBodySize());
      assertEquals(needsBody ? "0" : null, sent.getHeader("Content-Length"));
    }
  }

  @Test
  public void everyStatusResolvesAndBinaryGivesBase64() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(404).setBody("\u0000\u0001"));
    JSObject res = request("GET", "binary: true");
    assertEquals(404, res.getInt("status"));
    assertEquals("AAE=", res.getString("b64"));
  }

  @Test
  public void rejectsPlainHttpOtherMethodsAndTransportErrors() throws Exception {
    String[][] cases = {
      {"{url: 'http://localhost/', method: 'GET'}", "Only https is allowed"},
      {"{url: '" + server.url("/") + "', method: 'TRACE'}", "Method not allowed"},
      {"{url: '" + server.url("/") + "', method: 'GET'}", "Failed to connect"}};
    server.shutdown();
    for (String[] c : cases) {
      try { activity.getBridge().call("NativeHttp", "request", new JSObject(c[0])).await(); fail(c[0]); }
      catch (Exception e) { assertTrue(e.getMessage(), e.getMessage().startsWith(c[1])); }
    }
  }
}
