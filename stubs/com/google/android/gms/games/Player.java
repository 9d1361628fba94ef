// Stand-in for com.google.android.gms.games.Player (Play Games Services v1): the signed-in
// player.
package com.google.android.gms.games;

public interface Player {
    String getDisplayName();
}
