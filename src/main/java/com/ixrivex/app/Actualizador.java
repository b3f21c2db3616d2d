/*
 * Checks an update APK URL against a fixed prefix, queues it in the system DownloadManager into
 * the app's external Downloads folder, and when it finishes opens the package installer through a
 * FileProvider URI. Static fields hold state shared by the JS bridge calls: estado is a negative
 * status code or a 0..100 percentage, descargaId is the queued download, and appCtx is the context
 * that progreso uses. iniciar must run first. It either starts descargar or saves the URL and
 * version and asks for install permission, and alVolver then resumes. progreso polls the download,
 * and the completion receiver sets 100 or ERROR.
 */
package com.ixrivex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Actualizador nativo del canal "directa": descarga el APK con el DownloadManager
 * del sistema y abre el instalador. Lo invoca la web por el puente JS
 * ({@link com.ixrivex.app.MainActivity.StatusBarBridge}).
 *
 * Solo se aceptan URLs del bucket publico (ORIGEN) que terminen en ".apk".
 *
 * Estado: NADA(-1), ESPERANDO_PERMISO(-2), ERROR(-3) o el % de descarga (0..100).
 */
public final class Actualizador {

    /** Base del bucket publico; toda URL de update debe empezar asi. */
    private static final String ORIGEN =
        "https://almacen.example/storage/v1/object/public/app/";

    public static final String MANIFEST = ORIGEN + "manifest.json";

    /**
     * Status codes are negative so they never overlap a 0..100 percentage; the checks estado < 0
     * and estado >= 0 depend on this.
     */
    public static final int NADA = -1;
    public static final int ESPERANDO_PERMISO = -2;
    public static final int ERROR = -3;

    /**
     * Volatile because the UI thread and the completion receiver write it and the bridge's JS
     * thread reads it.
     */
    private static volatile int estado = NADA;
    private static volatile long descargaId = -1;
    /**
     * Set only in iniciar. progreso reaches it only after descargaId is set, so it is never read
     * before a download has been queued.
     */
    private static Context appCtx;

    private Actualizador() {}

    /** Canal de distribucion de esta build. */
    public static String canal() { return "directa"; }

    /** Estado actual: NADA | ESPERANDO_PERMISO | ERROR | 0..100 (% de descarga). */
    public static synchronized int progreso() {
        // Queries the DownloadManager only while a download is running. Negative codes and 100 are
        // returned as they are, so once the receiver marks 100 the value stays there.
        if (descargaId < 0 || estado < 0 || estado >= 100) return estado;
        try {
            DownloadManager dm =
                (DownloadManager) appCtx.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor c = dm.query(new DownloadManager.Query().setFilterById(descargaId));
            if (c == null) return estado;
            try {
                if (c.moveToFirst()) {
                    long desc = c.getLong(c.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long total = c.getLong(c.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // While the total size is unknown (0 or negative) the previous percentage is
                    // kept. Example: 3,500,000 of 10,000,000 bytes gives 35, and 10,000,000 of
                    // 10,000,000 gives 100, which is clamped to 99.
                    if (total > 0) {
                        // Techo 99: el 100 lo marca la descarga completada.
                        estado = (int) Math.min(99, desc * 100 / total);
                    }
                }
            } finally { c.close(); }
        } catch (Exception ignored) { }
        // A query failure leaves estado unchanged rather than reporting an error.
        return estado;
    }

    /** Inicia la descarga e instalacion, o pide antes el permiso para instalar. */
    public static void iniciar(Activity activity, String url, String version) {
        // Stored before validation so progreso has a context for any later download.
        appCtx = activity.getApplicationContext();
        // Matching is literal and case-sensitive, so "x.APK" or "x.apk?v=2" is rejected.
        if (url == null || !url.startsWith(ORIGEN) || !url.endsWith(".apk")) {
            estado = ERROR; return; // no es del bucket: ni abrir el dialogo del sistema
        }
        // Only 0..99 counts as running. While estado is ESPERANDO_PERMISO a new tap passes this
        // check, overwrites the saved URL and shows the dialog again.
        if (estado >= 0 && estado < 100) return; // ya en curso; toques rapidos no duplican
        if (!puedeInstalar(activity)) {
            pendienteUrl = url;
            pendienteVersion = version;
            estado = ESPERANDO_PERMISO;
            pedirPermiso(activity);
            return;
        }
        descargar(activity, url, version);
    }

    /** Al volver de Ajustes: si otorgo el permiso, reanuda sola sin otro toque. */
    public static void alVolver(Activity activity) {
        // The saved URL is cleared before descargar, so a later onResume does not start a second
        // download.
        if (pendienteUrl != null && puedeInstalar(activity)) {
            String url = pendienteUrl, v = pendienteVersion;
            pendienteUrl = null;
            pendienteVersion = null;
            descargar(activity, url, v);
        }
    }

    private static String pendienteUrl;
    private static String pendienteVersion;

    /**
     * The per-app install permission exists only from API 26 (O), so older devices always pass.
     */
    private static boolean puedeInstalar(Context ctx) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || ctx.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Cancel or dismissing the dialog resets estado to NADA so the web stops waiting. "Abrir"
     * keeps the saved URL so that alVolver can resume.
     */
    private static void pedirPermiso(Activity activity) {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
            .setTitle("Un paso más")
            .setMessage("Para instalar la actualización, activá \"Permitir de esta fuente\" en la pantalla que se abre y volvé a la app.")
            .setPositiveButton("Abrir", (d, w) -> activity.startActivity(new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()))))
            .setNegativeButton("Cancelar", (d, w) -> { pendienteUrl = null; estado = NADA; })
            .setOnCancelListener(d -> { pendienteUrl = null; estado = NADA; })
            .show());
    }

    private static void descargar(Activity activity, String url, String version) {
        try {
            // Marking 0 before queueing makes a repeated iniciar return at the in-progress check.
            estado = 0;
            File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // Example: version "1.2" gives "IxriVex-1.2.apk", and null or "" gives
            // "IxriVex-nueva.apk". The receiver rebuilds the same File from dir and nombre.
            String nombre = "IxriVex-" + (version != null && !version.isEmpty() ? version : "nueva") + ".apk";
            File previo = new File(dir, nombre);
            if (previo.exists()) previo.delete(); // descarga limpia, sin sufijo (1)

            DownloadManager dm =
                (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url))
                .setTitle("Raíces CRM " + (version == null ? "" : version))
                .setDescription("Descargando actualización")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(
                    activity, Environment.DIRECTORY_DOWNLOADS, nombre);
            long id = dm.enqueue(req);
            descargaId = id;

            Context app = activity.getApplicationContext();
            BroadcastReceiver receptor = new BroadcastReceiver() {
                @Override public void onReceive(Context ctx, Intent intent) {
                    // ACTION_DOWNLOAD_COMPLETE fires for every download, including those queued by
                    // MainActivity's download listener, so events for other ids are ignored.
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                    // Unregistered on the first matching event, so each receiver handles exactly
                    // one download.
                    try { app.unregisterReceiver(this); } catch (Exception ignored) { }
                    boolean ok = false;
                    Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
                    if (c != null) {
                        try {
                            if (c.moveToFirst()) {
                                int st = c.getInt(c.getColumnIndexOrThrow(
                                    DownloadManager.COLUMN_STATUS));
                                ok = st == DownloadManager.STATUS_SUCCESSFUL;
                            }
                        } finally { c.close(); }
                    }
                    synchronized (Actualizador.class) { // no pisa un sondeo de progreso() en curso
                        // A missing row or any status other than STATUS_SUCCESSFUL ends as ERROR,
                        // and nothing is installed.
                        if (!ok) { estado = ERROR; return; }
                        estado = 100;
                    }
                    instalar(app, new File(dir, nombre));
                }
            };
            // Registered on the application context so it outlives the Activity that started the
            // download.
            ContextCompat.registerReceiver(app, receptor,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_EXPORTED); // el broadcast lo emite el sistema
        } catch (Exception e) {
            // Any failure, including in enqueue, leaves a negative estado, so the next iniciar can
            // retry.
            estado = ERROR;
            Log.w("IxriVex", "actualizador: fallo la descarga", e);
        }
    }

    /**
     * The authority is the package name plus ".fileprovider". NEW_TASK is needed because ctx is
     * the application context, and the read grant lets the installer open the content URI.
     */
    private static void instalar(Context ctx, File apk) {
        Uri uri = FileProvider.getUriForFile(
            ctx, ctx.getPackageName() + ".fileprovider", apk);
        ctx.startActivity(new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }
}
