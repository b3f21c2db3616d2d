package com.ixrivex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FirebaseMessagingService propio.
 *
 * Los mensajes con data.estilo == "raices" se muestran con una notificacion
 * propia (layouts notif_raices / notif_raices_big). Cualquier otro mensaje sigue
 * el camino normal de Firebase y ademas se reenvia al plugin Push de Capacitor.
 */
public class RaicesMessagingService extends FirebaseMessagingService {

    // Version en el nombre: si se cambia la importancia o el sonido del canal,
    // cambiar el id, porque el sistema no actualiza un canal ya existente.
    public static final String CANAL = "mensajes_v2";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushNotificationsPlugin.onNewToken(token);
    }

    // ── MENSAJES: estilo propio o reenviar al plugin Push de Capacitor ──

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> d = message.getData();
        String estilo = (d != null) ? d.get("estilo") : null;
        if ("raices".equals(estilo)) {
            String titulo = d.get("titulo");
            String cuerpo = d.get("cuerpo");
            mostrar(this,
                titulo != null && !titulo.isEmpty() ? titulo : "Raíces CRM",
                cuerpo != null ? cuerpo : "");
            return;
        }
        // Cualquier otro mensaje: manejo normal de Firebase + reenvio al plugin.
        super.onMessageReceived(message);
        PushNotificationsPlugin.sendRemoteMessage(message);
    }

    public static void mostrar(Context ctx, String titulo, String cuerpo) {
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                CANAL, "Mensajes de leads", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Mensajes nuevos, leads asignados y avisos de la cuenta");
            ch.enableLights(true);
            ch.setLightColor(0xFF134E4A);
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        }

        RemoteViews colapsada = new RemoteViews(ctx.getPackageName(), R.layout.notif_raices);
        colapsada.setTextViewText(R.id.notif_titulo, titulo);
        colapsada.setTextViewText(R.id.notif_cuerpo, cuerpo);

        RemoteViews expandida = new RemoteViews(ctx.getPackageName(), R.layout.notif_raices_big);
        expandida.setTextViewText(R.id.notif_titulo, titulo);
        expandida.setTextViewText(R.id.notif_cuerpo, cuerpo);

        Intent abrir = new Intent(ctx, MainActivity.class);
        abrir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx,
            (int) (System.currentTimeMillis() & 0x7fffffff), abrir,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n = new NotificationCompat.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.ic_stat_raices)
            .setColor(0xFF546E7A)
            .setContentTitle(titulo)
            .setContentText(cuerpo)
            .setCustomContentView(colapsada)
            .setCustomBigContentView(expandida)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build();

        nm.notify((int) (System.currentTimeMillis() & 0x7fffffff), n);
    }
}
