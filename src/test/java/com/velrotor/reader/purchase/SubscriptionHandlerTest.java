/*
 * Tests restoring Play subscriptions against the local content server and a billing helper whose
 * owned purchases the test sets. With an empty store, registration reports that nothing was
 * registered. With an owned subscription, authenticating for issue 1001 comes back without an
 * error. Results arrive through callbacks and are polled by a shared await.
 */
package com.velrotor.reader.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Purchase;
import com.velrotor.reader.activityhelper.AuthenticateUser;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import contentserver.ContentServer;

/**
 * Restoring Play subscriptions when authentication fails, against the billing stand-in
 * (stubs/java) and the content server stand-in (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionHandlerTest {

    @BeforeClass
    public static void startServer() throws IOException {
        ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    @After
    public void emptyStore() {
        // The owned purchases are kept by static methods, so clearing them after each test keeps
        // one test's purchase out of the next.
        IabHelper.clearOwnedPurchases();
    }

    @Test
    public void unpaidStoreRegistersNothing() throws Exception {
        // The first issue the kiosk lists for nord, with empty filters and no bias.
        Provisional provisional = Provisional.getProvisionals("nord", "", "", Bias.EMPTY).get(0);
        // The callback hands its result back through the reference; null means it has not been
        // called yet.
        final AtomicReference<Boolean> registered = new AtomicReference<>();
        new SubscriptionHandler().registerOwnedSubscriptions(provisional, new SubscriptionHandler.OnRegistrationFinishedListener() {
            @Override
            public void onRegistrationFinished(boolean registeredSubscriptions) {
                registered.set(registeredSubscriptions);
            }
        });
        await(registered);

        // Comparing with Boolean.FALSE rather than null also proves that the callback ran.
        assertEquals(Boolean.FALSE, registered.get());
    }

    @Test
    public void ownedSubscriptionIsRegisteredAndOpensTheIssue() throws Exception {
        // An owned purchase of the subscription product, with purchase state 0 and the guest as
        // developer payload.
        IabHelper.addOwnedPurchase(new Purchase("subs", "{\"orderId\":\"GPA.1\",\"productId\":\"nord_subscription\","
                + "\"purchaseTime\":1450000000000,\"purchaseState\":0,\"developerPayload\":\"guest\"}"));
        final AtomicReference<AuthenticateResponse> response = new AtomicReference<>();
        new AuthenticateUser("nord", 1001, "guest@example.com", "guest", "", "", new AuthenticateUser.AuthenticateUserResponse() {
            @Override
            public void onResponse(AuthenticateResponse authenticateResponse) {
                response.set(authenticateResponse);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        await(response);

        assertNull(response.get().getError());
    }

    /**
     * Up to 200 rounds of idling the main looper and sleeping 50 ms, roughly ten seconds; it
     * asserts nothing itself, so a timeout shows up as a null result in the caller's assertion.
     */
    private static void await(AtomicReference<?> result) throws InterruptedException {
        for (int i = 0; i < 200 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
