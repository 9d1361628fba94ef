// Stand-in for the Tapjoy SDK (com.tapjoy): TJPlacement. requestContent fills from the stand-in
// inventory (success then content ready, or success with no content); showContent plays the
// content once and dismisses it, its video completing when watched to the end.
package com.tapjoy;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener;
    private volatile boolean contentAvailable;
    private volatile boolean contentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void requestContent() {
        final boolean connected = Tapjoy.isConnected();
        final boolean fills = standin.ads.AdStandIn.fills(name);
        standin.ads.AdStandIn.post(() -> {
            if (!connected) {
                if (listener != null) listener.onRequestFailure(this, new TJError(0, "SDK not connected"));
                return;
            }
            contentAvailable = fills;
            contentReady = false;
            if (listener != null) listener.onRequestSuccess(this);
            if (fills) {
                contentReady = true;
                if (listener != null) listener.onContentReady(this);
            }
        });
    }

    public void showContent() {
        final boolean ready = contentReady;
        contentReady = false;
        contentAvailable = false;
        if (!ready) return;
        final boolean toEnd = standin.ads.AdStandIn.watchToEnd;
        standin.ads.AdStandIn.post(() -> {
            if (listener != null) listener.onContentShow(this);
            if (videoListener != null) videoListener.onVideoStart(this);
            if (toEnd && videoListener != null) videoListener.onVideoComplete(this);
            if (listener != null) listener.onContentDismiss(this);
        });
    }
}
