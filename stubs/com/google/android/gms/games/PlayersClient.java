// Stand-in for com.google.android.gms.games.PlayersClient (Play Games Services v1): the player
// behind the signed-in account, named as the account is.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        final String displayName = account.getDisplayName();
        return Tasks.forResult(() -> displayName);
    }
}
