package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play Games (not served by any registry here): the games-lite scope and one
 * achievements client per signed-in account, kept for as long as the process runs.
 */
public final class Games {
    public static final Scope SCOPE_GAMES_LITE = new Scope("https://www.googleapis.com/auth/games_lite");

    private static final Map<String, AchievementsClient> clients = new HashMap<>();

    public static synchronized AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        String key = account.getId() != null ? account.getId() : account.getEmail();
        AchievementsClient client = clients.get(key);
        if (client == null) {
            client = new AchievementsClient();
            clients.put(key, client);
        }
        return client;
    }
}
