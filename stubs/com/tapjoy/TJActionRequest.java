// Stand-in for the Tapjoy SDK (com.tapjoy): TJActionRequest.
package com.tapjoy;

public interface TJActionRequest {
    String getRequestId();

    String getToken();

    void completed();

    void cancelled();
}
