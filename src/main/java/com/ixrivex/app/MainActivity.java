package com.ixrivex.app;

import android.app.DownloadManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class MainActivity extends BridgeActivity {

  // Scripts de assets concatenados en uno solo; se inyectan al terminar de cargar
  // cada pagina de los dominios propios.
  private String mobileFixJs = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Status bar clara con iconos oscuros; la web la cambia por el puente
    getWindow().setStatusBarColor(Color.WHITE);
    WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    if (ic != null) ic.setAppearanceLightStatusBars(true);
    // Carga los scripts que se inyectan en las paginas propias.
    mobileFixJs = readAsset("public/mobile_fix.js")
        + "\n;\n" + readAsset("public/app_shell.js");

    // Expone el puente nativo a la web como window.RaicesNative.
    getBridge().getWebView().addJavascriptInterface(new StatusBarBridge(), "RaicesNative");

    getBridge().getWebView().setWebViewClient(new BridgeWebViewClient(this.getBridge()) {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Bloqueo biometrico: si la biometria esta encendida, hay sesion guardada,
        // no se desbloqueo en esta sesion (sessionStorage.rz-unlocked) y no estamos
        // en /login, se esconden html y body apenas arranca la pagina.
        if (esWebRaices(url)) {
          view.evaluateJavascript(
              "(function(){try{var s=JSON.parse(localStorage.getItem('sb-euvgrvtnjzuqnuvuskee-auth-token')||'null');"
              + "if(localStorage.getItem('rz-bio')==='1'&&s&&s.access_token"
              + "&&sessionStorage.getItem('rz-unlocked')!=='1'"
              + "&&location.pathname.indexOf('/login')!==0&&!document.getElementById('rz-lockhide')){"
              + "var st=document.createElement('style');st.id='rz-lockhide';"
              + "st.textContent='html,body{visibility:hidden!important}';"
              + "(document.head||document.documentElement).appendChild(st);}"
              + "}catch(e){}})()",
              null);
        }
        // En /login se esconden html y body con un <style> #rz-prehide apenas
        // arranca la navegacion, para evitar el flash de pagina blanca.
        if (url != null && url.contains("/login")) {
          view.evaluateJavascript(
              "(function(){try{if(!document.getElementById('rz-prehide')){var s=document.createElement('style');"
              + "s.id='rz-prehide';s.textContent='html,body{visibility:hidden!important}';"
              + "(document.head||document.documentElement).appendChild(s);}}catch(e){}})()",
              null);
        }
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Parches solo sobre dominios propios.
        if (MainActivity.esWebRaices(url)
            && mobileFixJs != null && mobileFixJs.length() > 0) {
          view.evaluateJavascript(mobileFixJs, null);
        }
      }
    });

    // Descargas: descargar por el DownloadManager del sistema

    getBridge().getWebView().setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        try {
          String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
          DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
          request.setMimeType(mimeType);
          request.addRequestHeader("User-Agent", userAgent);
          request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
          request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
          DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
          if (dm != null) dm.enqueue(request);
          Toast.makeText(getApplicationContext(), "Descargando " + filename, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
          Toast.makeText(getApplicationContext(), "No se pudo descargar el archivo", Toast.LENGTH_LONG).show();
        }
      }
    });
  }

  // Puente JS -> nativo (window.RaicesNative). La web lo usa para (a) el color del
  // status bar (setStatusBar) y (b) el actualizador nativo: la decision de ofrecer
  // update es de la web; lo nativo es el motor (descarga + instalacion) y la
  // verificacion de origen. El bloque del actualizador depende de
  // BuildConfig.ACTUALIZADOR.
  public class StatusBarBridge {
    @JavascriptInterface
    public int versionCode() { return BuildConfig.VERSION_CODE; }

    @JavascriptInterface
    public String canal() { return BuildConfig.ACTUALIZADOR ? Actualizador.canal() : "play"; }

    @JavascriptInterface
    public String manifest() { return BuildConfig.ACTUALIZADOR ? Actualizador.MANIFEST : ""; }

    @JavascriptInterface
    public int progreso() {
      return BuildConfig.ACTUALIZADOR ? Actualizador.progreso() : Actualizador.NADA;
    }

    @JavascriptInterface
    public void actualizar(final String url, final String version) {
      if (!BuildConfig.ACTUALIZADOR) return;
      runOnUiThread(() -> Actualizador.iniciar(MainActivity.this, url, version));
    }

    @JavascriptInterface
    public void setStatusBar(final boolean dark) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            getWindow().setStatusBarColor(dark ? 0xFF0F141A : Color.WHITE);
            WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            if (ic != null) ic.setAppearanceLightStatusBars(!dark);
          } catch (Exception ignored) {}
        }
      });
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Si el usuario acaba de volver de Ajustes tras otorgar el permiso de
    // "orígenes desconocidos", el actualizador reanuda sola (ver Actualizador).
    if (BuildConfig.ACTUALIZADOR) Actualizador.alVolver(this);
  }

  // Solo los dominios propios reciben los scripts inyectados.
  private static boolean esWebRaices(String url) {
    if (url == null) return false;
    String host = Uri.parse(url).getHost();
    return host != null
        && (host.endsWith("portal.example") || host.endsWith("vercel.app"));
  }

  // Lee un archivo de assets/ como string
  private String readAsset(String path) {
    try (InputStream in = getAssets().open(path)) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] b = new byte[4096];
      int n;
      while ((n = in.read(b)) > 0) buf.write(b, 0, n);
      return buf.toString("UTF-8");
    } catch (Exception e) {
      return "";
    }
  }
}
