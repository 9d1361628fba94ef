// Stand-in for Google Mobile Ads (com.google.android.gms.ads.initialization): InitializationStatus.
package com.google.android.gms.ads.initialization;

import java.util.Map;

/**
 * A class here, an interface in the SDK.
 */
public class InitializationStatus {
    private final Map<String, AdapterStatus> adapterStatusMap;

    public InitializationStatus(Map<String, AdapterStatus> adapterStatusMap) {
        this.adapterStatusMap = adapterStatusMap;
    }

    public Map<String, AdapterStatus> getAdapterStatusMap() {
        return adapterStatusMap;
    }
}
