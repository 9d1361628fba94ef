// Stand-in for Google Mobile Ads (com.google.android.gms.ads): ResponseInfo.
package com.google.android.gms.ads;

/**
 * Only the adapter class name is kept, unlike the real class.
 */
public final class ResponseInfo {
    private final String mediationAdapterClassName;

    ResponseInfo(String mediationAdapterClassName) {
        this.mediationAdapterClassName = mediationAdapterClassName;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }

    /** Test ads are served by AdMob itself. */
    public static ResponseInfo admob() {
        return new ResponseInfo("com.google.ads.mediation.admob.AdMobAdapter");
    }
}
