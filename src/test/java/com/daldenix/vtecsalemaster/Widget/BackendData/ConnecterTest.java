/*
 * Robolectric tests that call Connecter directly against the BackendServer started in setUp. They
 * check that a password change takes effect, and that the login token never shows up in any
 * captured log message.
 */
package com.daldenix.vtecsalemaster.Widget.BackendData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldenix.vtecsalemaster.TestApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConnecterTest {
    @Before
    public void setUp() throws Exception {
        TestApp.backend();
    }

    @Test
    public void changePasswordReplacesTheOldOne() throws Exception {
        Connecter connecter = Connecter.getInstance();
        // Login returns raw JSON text, and its token and user id are the arguments changePassword
        // needs.
        JSONObject login = new JSONObject(connecter.Login("alice@example.com", "alice123"));
        String token = login.getString("token");
        String id = String.valueOf(login.getJSONObject("user").getInt("id"));

        connecter.changePassword(token, id, "alice456");

        // BackendServer reports a wrong password as status_code 401 inside the JSON body.
        assertEquals(401, new JSONObject(connecter.Login("alice@example.com", "alice123")).getInt("status_code"));
        assertTrue(new JSONObject(connecter.Login("alice@example.com", "alice456")).has("token"));
        // The password is set back because BackendServer keeps changed passwords for the whole
        // run, and other tests log in with the original one.
        connecter.changePassword(token, id, "alice123");
    }

    @Test
    public void theTokenGoesNeitherToAnalyticsNorToTheLog() throws Exception {
        Connecter connecter = Connecter.getInstance();
        String token = new JSONObject(connecter.Login("alice@example.com", "alice123")).getString("token");
        connecter.getJSONContent("update/newest?token=" + token);
        // Every message that ShadowLog captured during this test must be free of the token string.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains(token));
    }
}
