// Stand-in for the Google consent SDK (com.google.ads.consent): ConsentInformation.
// The consent status is kept in the app's preferences as the SDK does. Nothing is asked of a
// server: the location counts as outside the EEA unless a debug geography says otherwise.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ConsentInformation {
    private static ConsentInformation instance;

    private final SharedPreferences prefs;
    private final Context context;
    private final List<String> testDevices = new ArrayList<>();
    private DebugGeography debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;
    private boolean inEeaOrUnknown = false;

    private ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("mobileads_consent", Context.MODE_PRIVATE);
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) instance = new ConsentInformation(context);
        return instance;
    }

    public void addTestDevice(String hashedDeviceId) {
        testDevices.add(hashedDeviceId);
    }

    /** True for an emulator or a device whose hashed id was added as a test device. */
    public boolean isTestDevice() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || testDevices.contains(hashedDeviceId(context));
    }

    public void setDebugGeography(DebugGeography debugGeography) {
        this.debugGeography = debugGeography;
    }

    /**
     * Publisher ids are ignored and nothing is fetched, so onFailedToUpdateConsentInfo is never
     * called here, while the real SDK asks a server for the status and can fail.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        final boolean debugEea = debugGeography == DebugGeography.DEBUG_GEOGRAPHY_EEA && isTestDevice();
        inEeaOrUnknown = debugEea;
        final ConsentStatus status = getConsentStatus();
        standin.ads.AdStandIn.post(() -> listener.onConsentInfoUpdated(status));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return inEeaOrUnknown;
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString("consent_status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString("consent_status", status.name()).apply();
    }

    private static String hashedDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) id = "emulator";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(id.getBytes());
            return String.format(Locale.US, "%032X", new BigInteger(1, md.digest()));
        } catch (Exception e) {
            return "";
        }
    }
}
