package com.alvovan.sdk;

import com.alvovan.sdk.data.PDGDataPref;
import com.alvovan.sdk.stubs.StubServer;
import com.alvovan.sdk.ui.ProdigyMainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** D: the login screens. */
public class LoginTest extends Screens {

    @Test
    public void autoLoginWithAStoredUserToken() {
        StubServer.Account account = register("player@mail.example", "secret1");
        server.tokens.put("token-1", account);
        PDGDataPref.setPreferences(game, "user_access_token", "token-1");

        ProdigyMainActivity screen = login();
        waitFor(screen::isFinishing);

        assertEquals("[onLoginSuccess token-1 " + account.id + " Rama]", unity.toString());
    }

    @Test
    public void autoLoginWithTheServerDownSaysNetworkUnstable() {
        PDGDataPref.setPreferences(game, "credentials_token", "credentials");
        PDGDataPref.setPreferences(game, "user_access_token", "token-1");
        server.stop();

        login();

        assertEquals("Network Unstable.", dialog());
    }
}
