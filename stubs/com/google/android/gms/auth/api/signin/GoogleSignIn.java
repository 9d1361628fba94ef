// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Google Sign-In for Android).
// The sign-in activity's result intent signs in one plain player ("Player"); a missing result
// (the player backed out) fails with SIGN_IN_CANCELLED. The account is kept in memory for the
// process, as Play services keeps it across launches.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final int SIGN_IN_CANCELLED = 12501;

    static volatile GoogleSignInAccount signedInAccount;

    private GoogleSignIn() {
    }

    /**
     * The activity and options are ignored, so requested scopes never reach the account.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedInAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "SIGN_IN_CANCELLED")));
        }
        // Any non-null intent signs in, whatever it holds.
        GoogleSignInAccount account = new GoogleSignInAccount("Player");
        signedInAccount = account;
        return Tasks.forResult(account);
    }
}
