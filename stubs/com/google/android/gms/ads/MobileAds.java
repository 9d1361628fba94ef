// Stand-in for Google Mobile Ads (com.google.android.gms.ads): MobileAds.
// initialize reports the SDK itself as its only adapter, ready.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Locale;

public class MobileAds {
    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    private static volatile InitializationStatus initializationStatus;
    private static volatile RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        final InitializationStatus status = new InitializationStatus(Collections.singletonMap(
                "com.google.android.gms.ads.MobileAds",
                new AdapterStatus(AdapterStatus.State.READY, "", 0)));
        standin.ads.AdStandIn.post(() -> {
            initializationStatus = status;
            if (listener != null) listener.onInitializationComplete(status);
        });
    }

    public static InitializationStatus getInitializationStatus() {
        return initializationStatus;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    static boolean isTestDevice(Context context) {
        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")) return true;
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) id = "emulator";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(id.getBytes());
            String hashed = String.format(Locale.US, "%032X", new BigInteger(1, md.digest()));
            return requestConfiguration.getTestDeviceIds().contains(hashed);
        } catch (Exception e) {
            return false;
        }
    }
}
