package com.privinia.espaceclient;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

// Écran de démarrage ; sans la permission qu'il demande, Android 13+ n'affiche aucune notification.
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle etat) {
        super.onCreate(etat);
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
    }
}
