// Stand-in for com.android.installreferrer.api.InstallReferrerClient (Play Install Referrer
// library). There is no Play Store here: the client connects at once, answers OK through the
// listener and hands out the referrer the host was given at install, the system property
// "install.referrer" ("" when it is not set), with no click time; the install time and version
// are this package's own.
package com.android.installreferrer.api;

import android.content.Context;
import android.content.pm.PackageInfo;

public class InstallReferrerClient {

    public static final class InstallReferrerResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
        public static final int DEVELOPER_ERROR = 3;

        private InstallReferrerResponse() {
        }
    }

    public static final class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }

    private final Context context;
    private boolean connected;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * The listener gets OK before startConnection returns, and
     * onInstallReferrerServiceDisconnected is never called, unlike the real client, which answers
     * only once the Play Store service is bound.
     */
    public void startConnection(InstallReferrerStateListener listener) {
        connected = true;
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
    }

    public boolean isReady() {
        return connected;
    }

    public void endConnection() {
        connected = false;
    }

    public ReferrerDetails getInstallReferrer() {
        if (!connected) throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        long installBegin = 0;
        String version = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            installBegin = info.firstInstallTime / 1000;
            version = info.versionName;
        } catch (Exception ignored) {
            // an unknown package has no install time
        }
        return new ReferrerDetails(System.getProperty("install.referrer", ""), 0, installBegin, version);
    }
}
