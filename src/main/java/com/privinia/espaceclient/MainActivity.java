package com.privinia.espaceclient;

import android.app.Activity;

// Écran de démarrage, ouvert aussi par un appui sur une notification.
public class MainActivity extends Activity {
}
