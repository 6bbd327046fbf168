/*
 * Turns FCM data messages into Android notifications. onMessageReceived reads the title, body,
 * alert id and logo URL from the message data. It fetches the logo through telecharger and builds
 * a notification that reopens MainActivity when tapped. It posts the notification under a tag, so
 * a repeated alert id replaces the earlier one.
 */
package com.privinia.espaceclient;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

// Reçoit les notifications push FCM (par Capacitor) et les affiche dans la barre de
// notification Android à partir des données du message.
public class NotificationService extends MessagingService {

    // Un seul canal pour toutes les alertes.
    private static final String CANAL = "operations";
    /**
     * Target size in pixels for the longest side of the large icon after scaling.
     */
    private static final int TAILLE_LOGO = 128;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Keeps the parent class's handling of the message before building a notification here.
        super.onMessageReceived(message);

        Map<String, String> donnees = message.getData();
        // Only data-payload messages are shown; a message without data produces nothing.
        if (donnees == null || donnees.isEmpty()) return;

        String titre = donnees.get("titre");
        String corps = donnees.get("corps");
        // The title is required, but the body may be missing and is then passed on as null.
        if (titre == null || titre.isEmpty()) return;

        // Un id stable par alerte → réactiver la même alerte remplace la notification
        // au lieu de l'empiler.
        String alerteId = donnees.get("alerte_id");
        // Without an alert id, a random tag makes each such notification distinct, so they stack
        // instead of replacing one another.
        String etiquette = (alerteId == null || alerteId.isEmpty())
                ? UUID.randomUUID().toString() : alerteId;

        // The download runs before posting, so the notification can wait on two 4-second timeouts.
        Bitmap logo = telecharger(donnees.get("logo"));

        Intent intention = new Intent(this, MainActivity.class);
        intention.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The tag's hash is the request code, so alerts with different tags usually get separate
        // PendingIntents.
        PendingIntent actionTappe = PendingIntent.getActivity(
                this, etiquette.hashCode(), intention,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notif = new NotificationCompat.Builder(this, CANAL)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(this, R.color.notif_couleur))
                .setContentTitle(titre)
                .setContentText(corps)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(corps))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(actionTappe);

        if (logo != null) {
            notif.setLargeIcon(logo);
        }

        NotificationManager gestionnaire =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (gestionnaire != null) {
            // The channel is recreated on every message; Android ignores repeated creation with
            // the same id.
            gestionnaire.createNotificationChannel(new NotificationChannel(
                    CANAL, "Opérations", NotificationManager.IMPORTANCE_HIGH));
            // The (tag, 0) pair identifies the notification, so the same alert id overwrites it.
            gestionnaire.notify(etiquette, 0, notif.build());
        }
    }

    // Télécharge le logo (URL https) — null si absent ou en échec, la
    // notification est alors affichée sans image.
    private Bitmap telecharger(String url) {
        if (url == null || !url.startsWith("https://")) return null;

        HttpURLConnection connexion = null;
        try {
            connexion = (HttpURLConnection) new URL(url).openConnection();
            connexion.setConnectTimeout(4000);
            connexion.setReadTimeout(4000);
            connexion.connect();
            // Any status other than 200 leaves the notification without a logo.
            if (connexion.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            try (InputStream flux = connexion.getInputStream()) {
                Bitmap brut = BitmapFactory.decodeStream(flux);
                if (brut == null) return null;
                // Keeps the aspect ratio. For example, 512×256 gives a scale of 0.25, which yields
                // 128×64.
                float echelle = (float) TAILLE_LOGO / Math.max(brut.getWidth(), brut.getHeight());
                return Bitmap.createScaledBitmap(brut, Math.round(brut.getWidth() * echelle),
                        Math.round(brut.getHeight() * echelle), true);
            }
        } catch (Exception erreur) {
            // Network, URL and decode errors all fall back to no image.
            return null;
        } finally {
            // Runs on every path, including early returns, so the connection is always released.
            if (connexion != null) connexion.disconnect();
        }
    }
}
