/*
 * Robolectric tests of CryptoUtils and UserSession. They check that the phone-number cipher
 * round-trips, and that credentials survive TestApp.reset until logout clears them and sends its
 * broadcast.
 */
package com.sydefen.sydefen.manager;

import android.content.Intent;

import com.sydefen.sydefen.TestApp;
import com.sydefen.sydefen.application.Application;
import com.sydefen.sydefen.util.CryptoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserSessionTest
{
    @Before
    public void setUp() throws Exception
    {
        TestApp.reset();
    }

    @Test
    public void phoneNumberRoundTripsThroughTheCipher()
    {
        String sealed = CryptoUtils.encrypt("13800138000");
        assertNotEquals("13800138000", sealed);
        assertEquals("13800138000", CryptoUtils.decrypt(sealed));
        // Text that does not decrypt yields null rather than an exception.
        assertNull(CryptoUtils.decrypt("not a cipher text"));
    }

    @Test
    public void credentialsAreReloadedAndLogoutClearsThemWithItsBroadcast() throws Exception
    {
        UserSession.getInstance().saveCredentials("token-1", "13800138000");
        // A reset between saving and reading checks that the credentials come back after the
        // session is obtained again.
        TestApp.reset();
        UserSession session = UserSession.getInstance();
        assertEquals("token-1", session.getLoginToken());
        assertEquals("13800138000", session.getPhoneNumber());

        session.logout();
        TestApp.reset();
        assertEquals("", UserSession.getInstance().getLoginToken());
        // The logout broadcast must be the last one the application sent.
        List<Intent> sent = shadowOf(Application.getApp()).getBroadcastIntents();
        assertEquals("ACTION_LOGIN_OUT", sent.get(sent.size() - 1).getAction());
    }
}
