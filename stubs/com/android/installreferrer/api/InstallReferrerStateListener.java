// Stand-in for com.android.installreferrer.api.InstallReferrerStateListener (Play Install
// Referrer library): the callbacks of InstallReferrerClient.startConnection.
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
