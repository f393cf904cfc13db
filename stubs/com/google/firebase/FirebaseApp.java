// Stand-in for Firebase (com.google.firebase.FirebaseApp), which no registry here serves: the
// in-process database of this folder needs no set-up, so initializing only hands back the app.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static final FirebaseApp INSTANCE = new FirebaseApp();

    public static FirebaseApp initializeApp(Context context) {
        return INSTANCE;
    }
}
