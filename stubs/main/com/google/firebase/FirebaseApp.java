/*
 * Stand-in for Firebase, whose crash reporting no registry here serves and whose service can't be
 * reached from here: the one call that TabApp makes. Nothing leaves the machine.
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {

  private static FirebaseApp instance;

  private final Context context;

  private FirebaseApp(Context context) {
    this.context = context;
  }

  /** Initialises the default app once; later calls return the same app. */
  public static synchronized FirebaseApp initializeApp(Context context) {
    if (instance == null) {
      instance = new FirebaseApp(context.getApplicationContext());
    }
    return instance;
  }

  /** The default app; fails before initializeApp, as the real one does. */
  public static synchronized FirebaseApp getInstance() {
    if (instance == null) {
      throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
    }
    return instance;
  }

  public Context getApplicationContext() {
    return context;
  }
}
