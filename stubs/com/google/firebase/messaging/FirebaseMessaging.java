// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging, main
// module). There is no messaging server here: the registration token is made once per process on
// this device (a random id) and handed out through a completed Task, as the SDK does once it has
// registered.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private boolean autoInitEnabled = true;
    private String token;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        // Lost when the process ends; the SDK keeps the token across launches until it is deleted
        // or rotated.
        if (token == null) token = UUID.randomUUID().toString().replace("-", "");
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        source.setResult(token);
        return source.getTask();
    }

    public synchronized boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }

    public synchronized void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }
}
