// Stand-in for com.google.firebase.FirebaseApp (Firebase core): the default app that the other
// Firebase stand-ins hang off. There is no google-services config here, so it carries only a name.
package com.google.firebase;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static final FirebaseApp DEFAULT = new FirebaseApp(DEFAULT_APP_NAME);

    private final String name;

    private FirebaseApp(String name) {
        this.name = name;
    }

    /**
     * Never throws here, unlike the library when the default app is uninitialized.
     */
    public static FirebaseApp getInstance() {
        return DEFAULT;
    }

    public String getName() {
        return name;
    }
}
