/*
 * Feeds the authentication reply parser a JSON body cut off in the middle of an object and checks
 * that the reply is not reported as successful.
 */
package com.velrotor.reader.model.content.parsers;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * The authentication reply read from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticateResponseTest {

    @Test
    public void truncatedReplyIsNoSuccess() throws IOException {
        // The body ends right after the "teaser" key, with no value and no closing braces.
        AuthenticateResponse response = new AuthenticateResponse(RuntimeEnvironment.getApplication(),
                new ByteArrayInputStream("{\"message\":\"ok\",\"urls\":{\"teaser\":".getBytes("UTF-8")));

        assertFalse(response.isSuccessful());
    }
}
