/*
 * Stand-in for Firebase crash reporting, which no registry here serves and whose service can't be
 * reached from here: the members TabApp calls. It keeps the collection setting and sends nothing.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.firebase.FirebaseApp;

public final class FirebaseCrashlytics {

  private static final String TAG = "FirebaseCrashlytics";
  private static FirebaseCrashlytics instance;

  private boolean collectionEnabled;

  private FirebaseCrashlytics() {
  }

  /** Fails when FirebaseApp.initializeApp has not run yet. */
  public static synchronized FirebaseCrashlytics getInstance() {
    FirebaseApp.getInstance();
    if (instance == null) {
      instance = new FirebaseCrashlytics();
    }
    return instance;
  }

  public void setCrashlyticsCollectionEnabled(boolean enabled) {
    collectionEnabled = enabled;
  }

  /** There is no crash service to reach here, so no report is ever sent. */
  public void sendUnsentReports() {
    Log.d(TAG, "No crash service here; collection enabled: " + collectionEnabled);
  }
}
