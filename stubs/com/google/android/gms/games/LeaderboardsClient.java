// Stand-in for com.google.android.gms.games.LeaderboardsClient (Play Games Services v1).
// Submitted scores are kept in memory by StandInPlayGames (the best score per leaderboard, as a
// larger-is-better board keeps it). The leaderboards intent is only an Intent for the activity to
// start; no leaderboard screen exists here.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    static final String ACTION_VIEW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";

    LeaderboardsClient() {
    }

    public void submitScore(String leaderboardId, long score) {
        StandInPlayGames.submitScore(leaderboardId, score);
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent(ACTION_VIEW_LEADERBOARDS));
    }
}
