package com.google.android.gms.games;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Play Games' achievements client: it remembers which achievements were unlocked and
 * revealed for its account.
 */
public class AchievementsClient {
    public final Set<String> unlocked = new LinkedHashSet<>();
    public final Set<String> revealed = new LinkedHashSet<>();

    public void unlock(String id) {
        unlocked.add(id);
    }

    public void reveal(String id) {
        revealed.add(id);
    }
}
