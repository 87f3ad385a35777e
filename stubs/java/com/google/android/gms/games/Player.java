// Stand-in for Google Play Games (not served): Player.
package com.google.android.gms.games;

public interface Player {

    String getPlayerId();

    String getDisplayName();
}
