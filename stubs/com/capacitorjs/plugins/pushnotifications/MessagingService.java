// Substitut du service push de Capacitor : ce framework, hôte de l'app, n'est pas de ce build.
package com.capacitorjs.plugins.pushnotifications;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MessagingService extends FirebaseMessagingService {
}
