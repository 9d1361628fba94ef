// Stand-in for com.google.android.gms.common.api.ApiException (Google Play services): the
// exception a failed Play services Task carries, with its status code.
package com.google.android.gms.common.api;

/**
 * There is no getStatus, unlike the real class.
 */
public class ApiException extends Exception {
    private final Status status;

    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + (status.getStatusMessage() != null ? status.getStatusMessage() : ""));
        this.status = status;
    }

    public int getStatusCode() {
        return status.getStatusCode();
    }
}
