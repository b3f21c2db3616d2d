/*
 * These tests hand RemoteMessage objects and tokens straight to the service Robolectric creates
 * and check two paths. A message whose estilo is raices becomes the app's own notification with
 * custom layouts. Any other message, and each new token, goes to Capacitor's PushNotifications
 * plugin and reaches the page as evaluated JavaScript. The page's side is simulated by posting an
 * addListener call through the androidBridge handler. Every looper is then idled, so the plugin's
 * thread and the main thread finish before the script is read.
 */
package com.ixrivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Messages and tokens as FCM hands them to the service that Android creates. */
@RunWith(RobolectricTestRunner.class)
public class RaicesMessagingServiceTest {
  /**
   * JUnit builds a new test instance for each test, so each test gets a freshly created service.
   */
  private final RaicesMessagingService service =
      Robolectric.buildService(RaicesMessagingService.class).create().get();

  /**
   * The data comes in key/value pairs: ("tipo", "lead", "lead", "42") gives tipo=lead and lead=42.
   * An odd count throws on the last key.
   */
  private static RemoteMessage message(String... data) {
    RemoteMessage.Builder builder = new RemoteMessage.Builder("1@fcm.googleapis.com").setMessageId("m1");
    for (int i = 0; i < data.length; i += 2) builder.addData(data[i], data[i + 1]);
    return builder.build();
  }

  /**
   * The expanded RemoteViews are inflated into real views so the text set on a TextView can be
   * read.
   */
  private String text(Notification n, int id) {
    View view = n.bigContentView.apply(service, null);
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  @Test
  public void raicesStyleShowsItsOwnNotification() {
    service.onMessageReceived(message("estilo", "raices", "titulo", "Lead nuevo", "cuerpo", "Ana escribió"));
    NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    // The channel must exist with high importance once a raices message has been shown.
    assertEquals(NotificationManager.IMPORTANCE_HIGH,
        nm.getNotificationChannel(RaicesMessagingService.CANAL).getImportance());
    Notification n = shadowOf(nm).getAllNotifications().get(0);
    assertEquals("mensajes_v2", n.getChannelId());
    assertEquals(R.drawable.ic_stat_raices, n.getSmallIcon().getResId());
    assertEquals(R.layout.notif_raices, n.contentView.getLayoutId());
    assertEquals(R.layout.notif_raices_big, n.bigContentView.getLayoutId());
    assertEquals("Lead nuevo", text(n, R.id.notif_titulo));
    assertEquals("Ana escribió", text(n, R.id.notif_cuerpo));
    assertEquals(MainActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

    // Clearing the notifications makes get(0) below the new notification; an empty title falls
    // back to the app name.
    nm.cancelAll();
    service.onMessageReceived(message("estilo", "raices", "titulo", ""));
    assertEquals("Raíces CRM", text(shadowOf(nm).getAllNotifications().get(0), R.id.notif_titulo));
  }

  /** The web's side: Capacitor's own bridge object, as the page's addListener call uses it. */
  private static WebView webListeningTo(String event) {
    // Each call starts its own activity. The JSON copies a page's addListener call, and the
    // forwarded script must carry back its callbackId 77.
    WebView webView = WebViewHost.startMainActivity().get().getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
        "{\"callbackId\":\"77\",\"pluginId\":\"PushNotifications\",\"methodName\":\"addListener\","
            + "\"options\":{\"eventName\":\"" + event + "\"}}");
    idleAllLoopers(); // the plugin's thread registers the listener before the service acts
    return webView;
  }

  /**
   * Idling only the main looper would miss the plugin's own thread.
   */
  private static void idleAllLoopers() {
    for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
  }

  private static String sentToTheWeb(WebView webView) {
    idleAllLoopers();
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  @Test
  public void otherMessagesGoToThePushPlugin() {
    WebView webView = webListeningTo("pushNotificationReceived");
    // With no estilo key the message takes the plugin path, and no notification may appear.
    service.onMessageReceived(message("tipo", "lead", "lead", "42"));
    String script = sentToTheWeb(webView);
    assertTrue(script, script.startsWith("window.Capacitor.fromNative("));
    assertTrue(script, script.contains("\"callbackId\":\"77\""));
    assertTrue(script, script.contains("\"lead\":\"42\""));
    assertTrue(shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications().isEmpty());
  }

  @Test
  public void newTokenGoesToTheWeb() {
    WebView webView = webListeningTo("registration");
    // A new token reaches the listener of the registration event as its value field.
    service.onNewToken("token-abc");
    String script = sentToTheWeb(webView);
    assertTrue(script, script.contains("\"callbackId\":\"77\""));
    assertTrue(script, script.contains("\"value\":\"token-abc\""));
  }
}
