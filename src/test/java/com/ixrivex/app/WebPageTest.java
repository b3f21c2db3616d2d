/*
 * These tests call MainActivity's WebViewClient callbacks, its download listener and the
 * RaicesNative bridge directly. They read back the last script the web view evaluated. Setup
 * evaluates the MARCA marker first, so a last script still equal to it proves nothing was
 * injected. Page hooks act only on the two hosts the app treats as its own; other hosts get no
 * scripts. Downloads go to DownloadManager, and the bridge answers version and channel queries and
 * recolours the status bar.
 */
package com.ixrivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.util.Pair;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.WindowCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The jobs MainActivity does on the pages of its web view. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
  /**
   * The marker is a plain JavaScript comment, so evaluating it changes nothing on the page.
   */
  private static final String MARCA = "/* nada nuevo */";

  private MainActivity activity;
  private WebView webView;
  private WebViewClient client;

  @Before
  public void start() {
    activity = WebViewHost.startMainActivity().get();
    webView = activity.getBridge().getWebView();
    // This is the client MainActivity installed on the web view, so its callbacks run the app's
    // own page logic.
    client = shadowOf(webView).getWebViewClient();
    webView.evaluateJavascript(MARCA, null);
  }

  private String lastScript() {
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  @Test
  public void lockHideOnlyOnOwnDomains() {
    // A foreign host gets no script. Both own hosts get the lock-hide style at page start.
    client.onPageStarted(webView, "https://otro.example/inicio", null);
    assertEquals(MARCA, lastScript());
    client.onPageStarted(webView, "https://app.vercel.app/inicio", null);
    assertTrue(lastScript().contains("st.id='rz-lockhide'"));
    client.onPageStarted(webView, "https://portal.example/inicio", null);
    assertTrue(lastScript().contains("st.id='rz-lockhide'"));
  }

  @Test
  public void loginIsHiddenAsItStarts() {
    // The login path also gets the pre-hide style at page start, so the page stays hidden while it
    // loads.
    client.onPageStarted(webView, "https://portal.example/login", null);
    assertTrue(lastScript().contains("s.id='rz-prehide'"));
  }

  @Test
  public void pageScriptsRunOnOwnDomainsOnly() {
    client.onPageFinished(webView, "https://otro.example/login");
    assertEquals(MARCA, lastScript());
    // When an own login page finishes, the script that removes the pre-hide style runs.
    client.onPageFinished(webView, "https://portal.example/login");
    String script = lastScript();
    assertTrue(script.startsWith("// Quita el <style id=\"rz-prehide\">"));
    assertTrue(script.contains("removeChild"));
  }

  @Test
  public void downloadsGoToTheDownloadManager() {
    // The file name comes from the content disposition, the user agent is forwarded as a header,
    // the file goes to the public Downloads folder, and a toast names it.
    shadowOf(webView).getDownloadListener().onDownloadStart("https://portal.example/api/export?id=7",
        "Agente/1.0", "attachment; filename=\"leads.csv\"", "text/csv", 120);
    ShadowDownloadManager dm =
        shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    assertEquals(1, dm.getRequestCount());
    ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(0));
    assertEquals("https://portal.example/api/export?id=7", request.getUri().toString());
    assertEquals("text/csv", request.getMimeType());
    assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "Agente/1.0")));
    assertTrue(request.getDestination().getPath().endsWith(
        Environment.DIRECTORY_DOWNLOADS + "/leads.csv"));
    assertEquals("Descargando leads.csv", ShadowToast.getTextOfLatestToast());

    // A blob URL queues no request and shows the error toast.
    shadowOf(webView).getDownloadListener().onDownloadStart("blob:https://portal.example/1",
        "Agente/1.0", null, "text/csv", 120);
    assertEquals(1, dm.getRequestCount());
    assertEquals("No se pudo descargar el archivo", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void bridgeAnswersTheWeb() {
    MainActivity.StatusBarBridge bridge =
        (MainActivity.StatusBarBridge) shadowOf(webView).getJavascriptInterface("RaicesNative");
    // The bridge reports the build's version code, the channel "directa" and the manifest URL.
    assertEquals(BuildConfig.VERSION_CODE, bridge.versionCode());
    assertEquals("directa", bridge.canal());
    assertEquals(Actualizador.MANIFEST, bridge.manifest());

    Window window = activity.getWindow();
    // Dark mode sets 0xFF0F141A with light icons. Idling runs the change posted to the main thread
    // before the window is read.
    bridge.setStatusBar(true);
    ShadowLooper.idleMainLooper();
    assertEquals(0xFF0F141A, window.getStatusBarColor());
    assertFalse(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars());
    bridge.setStatusBar(false);
    ShadowLooper.idleMainLooper();
    assertEquals(0xFFFFFFFF, window.getStatusBarColor());
    assertTrue(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars());
  }
}
