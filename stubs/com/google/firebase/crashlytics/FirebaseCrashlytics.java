// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics, main
// module): keeps what it is given in memory instead of sending it. While collection is off (the
// default until consent turns it on) log lines and exceptions are dropped, as the SDK does not
// send them; the kept lines, exceptions and user id can be read back.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<String> logs = new ArrayList<>();
    private final List<Throwable> exceptions = new ArrayList<>();
    /**
     * Starts false here; the SDK defaults to enabled unless the app's manifest turns automatic
     * collection off.
     */
    private boolean collectionEnabled;
    private String userId;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Not persisted here; the SDK keeps this setting across launches.
     */
    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void log(String message) {
        if (collectionEnabled) logs.add(message);
    }

    public synchronized void recordException(Throwable throwable) {
        if (throwable == null) return;
        if (collectionEnabled) exceptions.add(throwable);
    }

    public synchronized void setUserId(String identifier) {
        userId = identifier;
    }

    public synchronized String getUserId() {
        return userId;
    }

    /** The log lines received while collection was on, oldest first. */
    public synchronized List<String> getLoggedMessages() {
        return new ArrayList<>(logs);
    }

    /** The exceptions recorded while collection was on, oldest first. */
    public synchronized List<Throwable> getRecordedExceptions() {
        return new ArrayList<>(exceptions);
    }
}
