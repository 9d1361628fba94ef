// Stand-in for the Tapjoy SDK (com.tapjoy): TJConnectListener.
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
