// Stand-in for com.google.android.gms.common.api.Scope (Google Play services): an OAuth 2.0
// scope requested at sign-in.
package com.google.android.gms.common.api;

public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
