/*
 * These tests drive the updater only through the RaicesNative interface that the web view exposes,
 * the way the page does: actualizar starts an update and progreso polls its state. Each test first
 * sets whether the app may request package installs. It then checks the DownloadManager requests,
 * dialogs and started activities through Robolectric shadows. The end of a download is simulated
 * by complete, which sets a status on the first request and broadcasts the completion intent.
 */
package com.ixrivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The updater as the web drives it. Actualizador keeps its state in statics that outlive a
 * test: each test ends with no download running and none pending.
 */
@RunWith(RobolectricTestRunner.class)
public class ActualizadorTest {
  /**
   * The APK name replaces the manifest's file name, so the URL sits beside the manifest, which is
   * where the updater accepts downloads from.
   */
  private static final String APK = Actualizador.MANIFEST.replace("manifest.json", "IxriVex-1.2.apk");

  private ActivityController<MainActivity> controller;
  private Application app;
  /**
   * The bridge is taken from the web view's registered interfaces, so the calls reach the same
   * object the page uses.
   */
  private MainActivity.StatusBarBridge bridge;
  private ShadowDownloadManager downloads;

  @Before
  public void start() {
    // Each test gets a freshly started activity, with its own bridge and web view.
    controller = WebViewHost.startMainActivity();
    app = controller.get().getApplication();
    bridge = (MainActivity.StatusBarBridge)
        shadowOf(controller.get().getBridge().getWebView()).getJavascriptInterface("RaicesNative");
    downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
  }

  /**
   * This flag decides whether actualizar downloads at once or first asks for the install
   * permission.
   */
  private void allowInstalls(boolean allowed) {
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(allowed);
  }

  /**
   * The extra's id 0L names the first request. Idling the main looper lets the completion receiver
   * run before the test reads progreso.
   */
  private void complete(int status) {
    shadowOf(downloads.getRequest(0)).setStatus(status);
    app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void refusesUrlsOutsideTheBucket() {
    allowInstalls(false);
    // A host outside the bucket is reported as ERROR. So is the manifest's own URL, which is not
    // taken as a download target.
    bridge.actualizar("https://otro.example/storage/v1/object/public/app/IxriVex-1.2.apk", "1.2");
    assertEquals(Actualizador.ERROR, bridge.progreso());
    bridge.actualizar(Actualizador.MANIFEST, "1.2");
    assertEquals(Actualizador.ERROR, bridge.progreso());
    // Neither refusal queues a request or opens a dialog.
    assertEquals(0, downloads.getRequestCount());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void asksForThePermissionToInstall() {
    allowInstalls(false);
    bridge.actualizar(APK, "1.2");
    // Without the permission nothing is queued; the state waits on the dialog's answer.
    assertEquals(Actualizador.ESPERANDO_PERMISO, bridge.progreso());
    assertEquals(0, downloads.getRequestCount());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());

    // The positive button opens the unknown-sources settings for this package; idling runs the
    // work the click posts.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.ixrivex.app", settings.getDataString());

    // The negative button resets the state to NADA, so this test leaves nothing pending.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(Actualizador.NADA, bridge.progreso());
  }

  @Test
  public void resumesWhenThePermissionIsGivenAndReportsAFailedDownload() {
    allowInstalls(false);
    bridge.actualizar(APK, "1.2");
    allowInstalls(true);
    // Pausing and resuming after the grant makes the waiting update start its download.
    controller.pause().resume();
    assertEquals(1, downloads.getRequestCount());
    assertEquals(APK, shadowOf(downloads.getRequest(0)).getUri().toString());

    // A failed status is reported as ERROR and ends the running download.
    complete(DownloadManager.STATUS_FAILED);
    assertEquals(Actualizador.ERROR, bridge.progreso());
  }

  @Test
  public void downloadsReportsProgressAndInstalls() {
    allowInstalls(true);
    bridge.actualizar(APK, "1.2");
    ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
    assertEquals(APK, request.getUri().toString());
    assertEquals(app.getExternalFilesDir("Download").getPath() + "/IxriVex-1.2.apk",
        request.getDestination().getPath());
    // Progress is bytesSoFar * 100 / total, so 50 of 200 gives 25.
    request.setTotalSize(200);
    request.setBytesSoFar(50);
    assertEquals(25, bridge.progreso());
    request.setBytesSoFar(200);
    // All bytes read still gives 99; only the completion broadcast reports 100.
    assertEquals(99, bridge.progreso());
    // A second call while a download runs queues nothing new.
    bridge.actualizar(APK, "1.2");
    assertEquals(1, downloads.getRequestCount());

    // On success the installer is started with a FileProvider content URI and a read grant.
    complete(DownloadManager.STATUS_SUCCESSFUL);
    assertEquals(100, bridge.progreso());
    Intent install = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals("content", install.getData().getScheme());
    assertEquals("com.ixrivex.app.fileprovider", install.getData().getAuthority());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }
}
