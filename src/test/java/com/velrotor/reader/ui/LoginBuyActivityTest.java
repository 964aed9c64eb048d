/*
 * Robolectric tests of the login screen against a local content server. Each test drives the
 * activity through its views and polls the main looper until a result, dialog or toast appears.
 * The signIn overloads build the activity from an intent that carries a provisional catalog and a
 * refid, fill in the username and password fields and click sign in. The tests cover a successful
 * login that returns the extras, a wrong password that shows an error dialog, password resets
 * reported as failed, destroying the activity while validation is pending, and keeping the
 * password out of request URLs.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.squareup.okhttp.Interceptor;
import com.velrotor.reader.R;
import com.velrotor.reader.fragments.dialogs.ResetPasswordDialogFragment;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import contentserver.ContentServer;

/**
 * The login screen opened for a publication, against the content server stand-in (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginBuyActivityTest {

    /**
     * The server is started once for the whole class, and every test sends its requests to it.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    @Test
    public void subscriberSignsInAndGetsTheExtrasBack() throws Exception {
        LoginBuyActivity activity = signIn("reader@example.com", "secret");
        // Polls for up to 200 rounds with a 50 ms sleep each, so at least ten seconds, until the
        // activity finishes after the server's reply.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            idle();
        }

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        Provisional sent = (Provisional) activity.getIntent().getSerializableExtra("catalog_id_key");
        // The result intent returns the catalog of the provisional that was sent in, and the refid
        // "1001-1".
        assertEquals(sent.getCatalog(), ((Provisional) result.getSerializableExtra("catalog_id_key")).getCatalog());
        assertEquals("1001-1", result.getStringExtra("refid"));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() throws Exception {
        LoginBuyActivity activity = signIn("reader@example.com", "wrong");
        // Waits for the fragment tagged for the login error; the extra idle afterwards lets the
        // dialog itself be shown.
        for (int i = 0; i < 200 && activity.getFragmentManager().findFragmentByTag("ERROR_LOGIN_DIALOG") == null; i++) {
            idle();
        }
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wrong e-mail address or password", shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        // After a failed login the reset button is offered and the spinner is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reset_password_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_buy_spinner).getVisibility());

        // A reset for an address the server does not know is reported
        ((EditText) activity.findViewById(R.id.login_username)).setText("nobody@example.com");
        // performClick returns true only when a click listener handled the click; the reset uses
        // the address now in the username field.
        assertTrue(activity.findViewById(R.id.reset_password_button).performClick());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.reset_password_failed), waitForToast());
    }

    @Test
    public void failedResetInTheDialogIsReported() throws Exception {
        // The activity is built without extras, and the reset dialog is shown directly on its
        // fragment manager.
        LoginBuyActivity activity = Robolectric.buildActivity(LoginBuyActivity.class).setup().get();
        ResetPasswordDialogFragment dialog = new ResetPasswordDialogFragment();
        dialog.show(activity.getFragmentManager(), "reset");
        // Idling lets the fragment transaction run, so getView() is no longer null.
        idle();
        ((EditText) dialog.getView().findViewById(R.id.forgotten_password_email)).setText("nobody@example.com");
        assertTrue(dialog.getView().findViewById(R.id.forgotten_password_button).performClick());

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.reset_password_failed), waitForToast());
    }

    @Test
    public void leavingBeforeTheValidationAnswersDoesNotCrash() throws Exception {
        ActivityController<LoginBuyActivity> controller = Robolectric.buildActivity(LoginBuyActivity.class).setup();
        signIn(controller.get(), "reader@example.com", "secret");
        // The activity is destroyed right after the click; the success toast arriving afterwards
        // shows the reply is still handled.
        controller.pause().stop().destroy();

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_successful), waitForToast());
    }

    @Test
    public void passwordStaysOutOfTheUrls() throws Exception {
        final List<String> urls = new ArrayList<>();
        // Records each request URL and passes the request on unchanged.
        Interceptor recorder = chain -> {
            urls.add(chain.request().urlString());
            return chain.proceed(chain.request());
        };
        // The recorder is added to the client instance that the factory hands out, and it is
        // removed in finally so later tests do not record.
        OkHttpClientFactory.getInstance().interceptors().add(recorder);
        try {
            // Without a publication the login only validates; with one it authenticates
            LoginBuyActivity validated = signIn(new Intent(RuntimeEnvironment.getApplication(), LoginBuyActivity.class), "reader@example.com", "secret");
            LoginBuyActivity authenticated = signIn("reader@example.com", "secret");
            for (int i = 0; i < 200 && !(validated.isFinishing() && authenticated.isFinishing()); i++) {
                idle();
            }
            assertEquals(Activity.RESULT_OK, shadowOf(validated).getResultCode());
            assertEquals(Activity.RESULT_OK, shadowOf(authenticated).getResultCode());
        } finally {
            OkHttpClientFactory.getInstance().interceptors().remove(recorder);
        }
        // Both endpoints must have been called, and no recorded URL may contain the password text;
        // the URL list doubles as the failure message.
        assertTrue(urls.toString(), urls.toString().contains("/validate?") && urls.toString().contains("/authenticate?"));
        assertFalse(urls.toString(), urls.toString().contains("secret"));
    }

    private static LoginBuyActivity signIn(String username, String password) throws IOException {
        // The first provisional returned for nord becomes the catalog extra.
        Provisional provisional = Provisional.getProvisionals("nord", "", "", Bias.EMPTY).get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginBuyActivity.class)
                .putExtra("catalog_id_key", provisional)
                .putExtra("refid", "1001-1");
        return signIn(intent, username, password);
    }

    private static LoginBuyActivity signIn(Intent intent, String username, String password) {
        return signIn(Robolectric.buildActivity(LoginBuyActivity.class, intent).setup().get(), username, password);
    }

    private static LoginBuyActivity signIn(LoginBuyActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.login_username)).setText(username);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        assertTrue(activity.findViewById(R.id.sign_in_button).performClick());
        return activity;
    }

    private static String waitForToast() throws InterruptedException {
        // Returns null if no toast appears within 200 rounds.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives background threads, such as those making network calls, time to post
        // their results back to the main looper.
        Thread.sleep(50);
    }
}
