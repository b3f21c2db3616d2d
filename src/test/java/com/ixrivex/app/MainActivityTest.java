/*
 * One test starts MainActivity as Android does. It checks that Capacitor's bridge loaded the
 * server URL and registered the RaicesNative interface.
 */
package com.ixrivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Window;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsTheBridgeOnTheServerUrlWithALightStatusBar() {
    MainActivity activity = WebViewHost.startMainActivity().get();
    assertNotNull(activity.getBridge());
    WebView webView = activity.getBridge().getWebView();
    ShadowWebView shadow = shadowOf(webView);
    assertEquals("https://portal.example", shadow.getLastLoadedUrl());
    assertTrue(shadow.getJavascriptInterface("RaicesNative") instanceof MainActivity.StatusBarBridge);
    Window window = activity.getWindow();
    // The window starts with an opaque white status bar, and the light appearance gives dark icons
    // so they stay visible on it.
    assertEquals(0xFFFFFFFF, window.getStatusBarColor());
    assertTrue(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars());
  }
}
