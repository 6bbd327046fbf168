/*
 * These Robolectric tests check how NotificationService turns a Firebase data message into shown
 * notifications, and that MainActivity is the launcher and asks for the notification permission.
 * recevoir starts a new service on each call, packs alternating key and value arguments into a
 * Bundle, delivers it as a RemoteMessage and returns every active notification. Notifications
 * build up across calls within one test, so counts include earlier messages. decrire flattens one
 * notification into a comma-separated line so a single string comparison checks it.
 */
package com.privinia.espaceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EspaceClientTest {

    // Démarrage, hors de mvn test : remet le message de -Dtitre, -Dcorps, -Dalerte_id, -Dlogo.
    @RunWith(RobolectricTestRunner.class)
    public static class Exemple {
        @Test
        public void demarrer() {
            String[] message = {"titre", null, "corps", null, "alerte_id", null, "logo", null};
            // Steps over the keys two at a time, so an unset property leaves its value null.
            for (int i = 0; i < 8; i += 2) message[i + 1] = System.getProperty(message[i]);
            for (StatusBarNotification affichee : recevoir(message)) System.out.println(decrire(affichee));
        }
    }

    // Remet un message au service comme Firebase ; rend les notifications affichées.
    static StatusBarNotification[] recevoir(String... cles) {
        NotificationService service = Robolectric.setupService(NotificationService.class);
        Bundle donnees = new Bundle();
        // Arguments must come in pairs; an odd count throws when reading cles[i + 1].
        for (int i = 0; i < cles.length; i += 2) donnees.putString(cles[i], cles[i + 1]);
        service.onMessageReceived(new RemoteMessage(donnees));
        return service.getSystemService(NotificationManager.class).getActiveNotifications();
    }

    static String decrire(StatusBarNotification affichee) {
        Notification notif = affichee.getNotification();
        // Fields in order: tag, title, text, channel, large icon, then the Intent stored in the
        // content PendingIntent.
        return affichee.getTag() + ", " + notif.extras.get(Notification.EXTRA_TITLE) + ", " + notif.extras.get(Notification.EXTRA_TEXT)
                + ", " + notif.getChannelId() + ", " + notif.getLargeIcon() + ", " + shadowOf(notif.contentIntent).getSavedIntent();
    }

    @Test
    public void afficheUneAlerte() {
        // The tag comes from alerte_id, and with no logo the large icon is null.
        assertEquals("a1, Virement, Reçu, operations, null, Intent { flg=0x24000000 cmp=com.privinia.espaceclient/.MainActivity }",
                decrire(recevoir("titre", "Virement", "corps", "Reçu", "alerte_id", "a1")[0]));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class).getNotificationChannel("operations").getImportance());
    }

    @Test
    public void uneNotificationEtUneIntentionParAlerte() {
        recevoir("titre", "A", "alerte_id", "a1");
        recevoir("titre", "B", "alerte_id", "a2");
        // a1 is reused, so C replaces A and only two stay shown.
        StatusBarNotification[] affichees = recevoir("titre", "C", "alerte_id", "a1");
        assertEquals(2, affichees.length);
        assertNotSame(affichees[0].getNotification().contentIntent, affichees[1].getNotification().contentIntent);
        // Messages without alerte_id are not merged, so D and E join the two shown ones for four.
        recevoir("titre", "D");
        assertEquals(4, recevoir("titre", "E").length); // même milliseconde : l'horloge de Robolectric est figée
    }

    @Test
    public void logoHorsHttpsIgnore() {
        // A notification still appears, just without a large icon.
        assertNull(recevoir("titre", "A", "logo", "http://localhost/logo.png")[0].getNotification().getLargeIcon());
    }

    @Test
    public void ignoreSansDonneesOuSansTitre() {
        recevoir();
        // Zero also proves that the empty message above showed nothing.
        assertEquals(0, recevoir("titre", "", "corps", "B").length);
    }

    @Test
    public void demandeLaPermissionAuDemarrage() {
        Intent lanceur = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.privinia.espaceclient");
        MainActivity ecran = Robolectric.buildActivity(MainActivity.class, lanceur).setup().get();
        assertEquals(MainActivity.class.getName(), lanceur.getComponent().getClassName());
        // Holds only when the runner's SDK is 33 or above, since onCreate skips the request
        // otherwise.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(ecran).getLastRequestedPermission().requestedPermissions[0]);
    }
}
