// Stand-in for an outside analytics SDK's agent class (Flurry's FlurryAgent), under the
// obfuscated name a4.b_2 the code uses: h = setVersionName, g = setUserId, a_2 = Builder
// (c and b: two options, a(context, apiKey) = build, which starts the session), c() =
// isSessionActive, d = logEvent, e = onError, b_3.a = UserProperties.set. Nothing is sent:
// events, errors and properties are kept in memory while a session is active and can be read
// back.
package a4;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class b_2 {
    private static boolean sessionActive;
    private static String versionName;
    private static String userId;
    private static String apiKey;
    private static final List<String> events = new ArrayList<>();
    private static final List<Map<String, String>> eventParams = new ArrayList<>();
    private static final List<String> errors = new ArrayList<>();
    private static final Map<String, String> userProperties = new LinkedHashMap<>();

    private b_2() {
    }

    /** isSessionActive */
    public static synchronized boolean c() {
        return sessionActive;
    }

    /** setVersionName */
    public static synchronized void h(String version) {
        versionName = version;
    }

    /** setUserId */
    public static synchronized void g(String id) {
        userId = id;
    }

    /** logEvent(eventId, parameters) */
    public static synchronized void d(String eventId, Map<String, String> parameters) {
        if (!sessionActive) return;
        events.add(eventId);
        eventParams.add(parameters == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parameters));
    }

    /** onError(errorId, message, throwable) */
    public static synchronized void e(String errorId, String message, Throwable throwable) {
        if (!sessionActive) return;
        errors.add(errorId + ": " + message + " " + throwable);
    }

    public static synchronized String getVersionName() {
        return versionName;
    }

    public static synchronized String getUserId() {
        return userId;
    }

    public static synchronized String getApiKey() {
        return apiKey;
    }

    /** The event ids logged in the session, oldest first. */
    public static synchronized List<String> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    /** The parameters of each logged event, in the order of getLoggedEvents. */
    public static synchronized List<Map<String, String>> getLoggedEventParams() {
        return new ArrayList<>(eventParams);
    }

    public static synchronized Map<String, String> getUserProperties() {
        return new LinkedHashMap<>(userProperties);
    }

    /** Builder */
    public static final class a_2 {
        /**
         * These two options are only stored and nothing reads them, so in this stub they change
         * nothing, whereas the analytics SDK's builder uses them to turn on its own logging and
         * the catching of uncaught exceptions.
         */
        private boolean logEnabled;
        private boolean captureUncaughtExceptions;

        public a_2() {
        }

        /** withLogEnabled */
        public a_2 c(boolean enabled) {
            logEnabled = enabled;
            return this;
        }

        /** withCaptureUncaughtExceptions */
        public a_2 b(boolean capture) {
            captureUncaughtExceptions = capture;
            return this;
        }

        /** build(context, apiKey): starts the session. */
        public void a(Context context, String key) {
            if (context == null) throw new IllegalArgumentException("Context cannot be null");
            if (key == null || key.isEmpty()) throw new IllegalArgumentException("API key not specified");
            synchronized (b_2.class) {
                apiKey = key;
                sessionActive = true;
            }
        }
    }

    /** UserProperties */
    public static final class b_3 {
        private b_3() {
        }

        /** set(name, value) */
        public static void a(String name, String value) {
            synchronized (b_2.class) {
                if (!sessionActive) return;
                userProperties.put(name, value);
            }
        }
    }
}
