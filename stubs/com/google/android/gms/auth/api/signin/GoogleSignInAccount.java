// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Sign-In for
// Android): the signed-in account. The stand-in signs in one plain player.
package com.google.android.gms.auth.api.signin;

/**
 * Only the display name is kept.
 */
public class GoogleSignInAccount {
    private final String displayName;

    GoogleSignInAccount(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
