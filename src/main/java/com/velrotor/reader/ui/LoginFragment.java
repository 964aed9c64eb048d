/*
 * Provides a login form whose outcome goes back to the hosting LoginBuyActivity as an activity
 * result. The view opens with stored credentials filled in. When a Provisional was passed and
 * those credentials never succeeded, both fields also show error marks. Sign-in starts from the
 * button or the keyboard: the spinner is switched on, the password is checked locally, then
 * AuthenticateUser runs when a Provisional is present and ValidateUser otherwise, both on the
 * thread-pool executor. Their callbacks record tracking, save the credentials and start the
 * bookmark sync when cloud bookmarks are on. They then finish the activity with RESULT_OK or show
 * an error dialog.
 */
package com.velrotor.reader.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresPermission;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.AuthenticateUser;
import com.velrotor.reader.activityhelper.ValidateUser;
import com.velrotor.reader.activityhelper.ValidationResponse;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.BookmarkUtility;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.User;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A fragment with the ability to log in a registered user.
 * <p/>
 * The fragment must be hosted in a {@link LoginBuyActivity}.
 */
public class LoginFragment extends Fragment implements
        TextView.OnEditorActionListener, View.OnClickListener {

    private static final String TAG = LoginFragment.class.getSimpleName();

    private AutoCompleteTextView mUsername;
    private EditText mPassword;

    /**
     * Set from the launching intent or saved state; when non-null, sign-in authenticates against
     * its customer and catalog instead of the plain validation.
     */
    private Provisional mProvisional;
    private String mArticleRefId;
    private int mStartingPage;
    /**
     * Created in onCreateView on the main thread, so the Runnables the reset-password code posts
     * to it run there, where Toast can be shown.
     */
    private Handler mHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        mUsername = (AutoCompleteTextView) view.findViewById(R.id.login_username);
        mUsername.addTextChangedListener(getClearErrorIndicationTextWatcher());
        // Suggestions from device accounts are attached only when the
        // loginbuy_username_email_auto_complete flag is on.
        if (getResources().getBoolean(R.bool.loginbuy_username_email_auto_complete)) {
            setupEmailAutoCompleteAdapter();
        }

        mPassword = (EditText) view.findViewById(R.id.login_password);
        mPassword.setOnEditorActionListener(this);
        mPassword.addTextChangedListener(getClearErrorIndicationTextWatcher());

        Button signInButton = (Button) view.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(this);

        // Prefills the last saved credentials; null or empty values leave the fields as the layout
        // set them.
        String username = User.getUsername();
        String password = User.getPassword();
        if (username != null && username.length() > 0) {
            mUsername.setText(username);
        }
        if (password != null && password.length() > 0) {
            mPassword.setText(password);
        }

        // Get provisional object from intent
        mProvisional = (Provisional) ActivityUtility.get(getActivity().getIntent(), savedInstanceState, "catalog_id_key");
        // Get article refId from extra to open when logged in
        mArticleRefId = (String) ActivityUtility.get(getActivity().getIntent(), savedInstanceState, "refid");
        // Falls back to page 1 when neither the intent nor the saved state holds the key.
        mStartingPage = ActivityUtility.get(getActivity().getIntent(), savedInstanceState, "com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 1);
        // Get errors from last time the user entered the login page, if has not logged in successfully
        if (mProvisional != null && (User.getUsername().length() > 0 || User.getPassword().length() > 0)) {
            if (!User.hasCredentialsBeenUsedWithSuccess()) {
                mUsername.setError(getString(R.string.error_logging_in));
                mPassword.setError(getString(R.string.error_logging_in));
            }
        }
        Context context = Application.getAppContext();
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks for the soft keyboard on the username field as the form opens.
        imm.showSoftInput(mUsername, 0);

        mHandler = new Handler();
        return view;
    }

    /**
     * An edit in either field clears the errors on both, so marks set at start or after a failed
     * try go away as soon as the user changes anything.
     */
    private TextWatcher getClearErrorIndicationTextWatcher() {
        return new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                LoginFragment.this.mUsername.setError(null);
                LoginFragment.this.mPassword.setError(null);
            }
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
        };
    }

    /**
     * Casts the host to LoginBuyActivity, so the fragment cannot work in any other activity.
     */
    public void setSpinnerState(boolean state) {
        ((LoginBuyActivity)getActivity()).setSpinnerState(state);
    }

    @RequiresPermission("android.permission.GET_ACCOUNTS")
    private void setupEmailAutoCompleteAdapter() {
        Set<String> emailSet = new HashSet<String>();
        Account[] accounts = AccountManager.get(getActivity()).getAccounts();
        for (Account account : accounts) {
            if(Patterns.EMAIL_ADDRESS.matcher(account.name).matches()){
                emailSet.add(account.name);
            }
        }
        List<String> emails = new ArrayList<String>(emailSet);

        mUsername.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, emails));
    }

    /**
     * The caller switches the spinner on first; this method turns it off only on the local
     * password failure and otherwise leaves that to the response handler.
     */
    protected void signIn() {
        // Reset errors.
        mPassword.setError(null);

        // Both values are trimmed, so a password of only spaces counts as empty, and the trimmed
        // strings are what get sent and saved.
        String username = mUsername.getText().toString().trim();
        String password = mPassword.getText().toString().trim();

        // Check for a valid password.
        if (!isPasswordValid(password)) {
            mPassword.setError(getString(R.string.login_password_empty));
            setSpinnerState(false);
        // If login buy user, else normal user
        } else if (mProvisional != null) {
            executeAuthenticateUser(mProvisional, username, password);
        } else {
            executeValidateUser(username, password);
        }
    }

    protected boolean isPasswordValid(String password) {
        // User cannot log in with empty password.
        return password != null && password.length() != 0;
    }

    /**
     * Returns false and shows an error dialog when storing fails; both response handlers finish
     * the activity only on true, so the form stays open when credentials could not be kept.
     */
    protected boolean saveCredentials(final String username, final String password) {
        // save username and password to shared prefs
        boolean saved = User.setCredentials(username, password);
        if (!saved) {
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(
                    "ERROR_SAVING_PREFERENCE_DIALOG",
                    R.string.error,
                    R.string.error_saving_user_data,
                    R.string.ok
            );
            alertDialogFragment.show(getFragmentManager(), "ERROR_SAVING_PREFERENCE_DIALOG");
        }
        return saved;
    }

    /**
     * Sends the stored subscription number and voucher along with the typed credentials; the
     * callback hands the same username and password on so the handler saves exactly what was sent.
     */
    protected void executeAuthenticateUser(final Provisional provisional, final String username, final String password) {
        new AuthenticateUser(provisional.getCustomer(), provisional.getCatalog(), username, password,
                User.getSubscriptionNumber(),
                User.getVoucher(),
                new AuthenticateUser.AuthenticateUserResponse() {
                    @Override
                    public void onResponse(AuthenticateResponse authenticateResponse) {
                        handleAuthenticateUserResponse(authenticateResponse, username, password);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void handleAuthenticateUserResponse(AuthenticateResponse authenticateResponse, String username, String password) {
        // Check if the fragment is still attached
        Activity activity = getActivity();
        // The fragment may have been detached while the request ran; returning here also leaves
        // the spinner as it was.
        if (activity == null) {
            // Login is no longer relevant
            return;
        }
        // Access counts as granted only for a non-null response with no error, so a null response
        // is treated as a denial.
        boolean isAccessGranted = authenticateResponse != null && authenticateResponse.getError() == null;
        TrackingUtilities.getTracker().trackLogin(mProvisional, AbstractTracker.LoginMethod.Subscription, isAccessGranted);
        String errorMessage;
        // Server text is used only for a denial that carries a non-empty message; otherwise the
        // generic text applies, so a null response gives error_logging_in.
        if (!isAccessGranted && authenticateResponse != null && authenticateResponse.getMessage() != null && authenticateResponse.getMessage().length() > 0) {
            errorMessage = authenticateResponse.getMessage();
        } else {
            errorMessage = activity.getString(R.string.error_logging_in);
        }
        if (isAccessGranted) {
            boolean saveCredentialsSuccessful = saveCredentials(username, password);
            // The bookmark sync starts whether or not the credentials were saved.
            if (Application.getAppContext().getResources().getBoolean(R.bool.use_cloud_bookmarks)) {
                BookmarkUtility.resetBookmarkSync();
                BookmarkUtility.syncBookmarksAndArticleContent(null);
            }
            if (saveCredentialsSuccessful) {
                finishWithOkResult();
            }
        } else {
            showAuthError(errorMessage);
            showForgottenPasswordButton();
        }
        // Runs on every path past the detach check, including after finish has been requested.
        setSpinnerState(false);
    }

    /**
     * Copies the launching intent's extras into the result, so the caller gets back the same keys
     * it passed in, such as the Provisional and the article reference.
     */
    protected void finishWithOkResult() {
        Activity activity = getActivity();
        if (activity != null) {
            Intent returnIntent = new Intent();
            returnIntent.putExtras(activity.getIntent().getExtras());
            activity.setResult(Activity.RESULT_OK, returnIntent);
            activity.finish();
        }
    }

    protected void executeValidateUser(final String username, final String password) {
        new ValidateUser(username, password,
                User.getSubscriptionNumber(),
                User.getVoucher(),
                new ValidateUser.ValidateUserResponse() {
                    @Override
                    public void onResponse(ValidationResponse validationResponse) {
                        handleValidateUserResponse(validationResponse, username, password);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Unlike the authenticate path, this turns the spinner off first. A denial here shows only the
     * dialog, without the reset-password button, and success returns RESULT_OK without copying the
     * launch extras.
     */
    protected void handleValidateUserResponse(ValidationResponse validationResponse, String username, String password) {
        // Check if the fragment is still attached
        if (getActivity() == null) {
            // Login is no longer relevant
            return;
        }
        setSpinnerState(false);

        // Tracked with mProvisional, which is null whenever this runs through signIn, since signIn
        // chooses validation only in that case.
        TrackingUtilities.getTracker().trackLogin(mProvisional, AbstractTracker.LoginMethod.Subscription, validationResponse.isValidationSucceded());

        if (validationResponse.isValidationSucceded()) {
            boolean saved = saveCredentials(username, password);
            if (Application.getAppContext().getResources().getBoolean(R.bool.use_cloud_bookmarks)) {
                BookmarkUtility.resetBookmarkSync();
                BookmarkUtility.syncBookmarksAndArticleContent(null);
            }
            if (saved) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }
        } else {
            showAuthError(validationResponse.getMessage());
        }
    }

    /**
     * Does nothing when forgotten_password_login_url is empty or the host layout has no
     * reset_password_button; each failed authentication sets the click listener again, replacing
     * the previous one.
     */
    protected void showForgottenPasswordButton() {
        // Find and show the reset password button
        String forgottenPasswordUrl = getResources().getString(R.string.forgotten_password_login_url);
        if (forgottenPasswordUrl.length() != 0) {
            final View resetPasswordBtn = getActivity().findViewById(R.id.reset_password_button);
            if (resetPasswordBtn != null) {
                resetPasswordBtn.setVisibility(View.VISIBLE);
                resetPasswordBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Context context = getActivity().getApplicationContext();
                        String usernameOrEmail = mUsername.getText().toString();
                        // The request source is built from whatever is in the username field at
                        // the moment of the click.
                        final String urlSource = StringHelper.getForgottenPasswordSource(context, usernameOrEmail);
                        boolean resetPasswordOnlyAllowEmail = getResources().getBoolean(R.bool.reset_password_only_allow_email);
                        // With reset_password_only_allow_email set, a non-email entry gets only a
                        // toast and no request is made.
                        if (resetPasswordOnlyAllowEmail && !StringHelper.isValidEmail(usernameOrEmail)) {
                                mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.invalid_email, Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            // Network reading has to stay off the main thread, so it runs on a new
                            // thread and posts its toast back through mHandler.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        InputStream inputStream = URLHelper.getInputStream(urlSource);
                                        // The whole response body becomes the toast text shown to
                                        // the user.
                                        final String message = StreamHandling.getContent(inputStream);
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } catch (Exception e) {
                                        // Any exception, from connecting or from reading, ends in
                                        // the same reset_password_failed toast.
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, R.string.reset_password_failed, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    }
                });
            }
        }
    }

    protected void showAuthError(String errorMessage) {
        AlertDialogFragment alertDialogFragment;
        // A null, empty or exactly "No access!" message falls back to the generic error_logging_in
        // text; any other server text is shown as is.
        if (errorMessage != null && errorMessage.length() > 0 && !"No access!".equals(errorMessage)) {
            alertDialogFragment = AlertDialogFragment.newInstance(
                    "ERROR_LOGIN_DIALOG",
                    R.string.error,
                    errorMessage,
                    R.string.ok
            );
        } else {
            alertDialogFragment = AlertDialogFragment.newInstance(
                    "ERROR_LOGIN_DIALOG",
                    R.string.error,
                    R.string.error_logging_in,
                    R.string.ok
            );
        }
        alertDialogFragment.show(getFragmentManager(), "ERROR_LOGIN_DIALOG");
    }

    @Override
    public void onClick(View v) {
        // Only the sign-in button is handled; other views routed here do nothing.
        switch (v.getId()) {
            case R.id.sign_in_button:
                // The spinner goes on before signIn so each path it takes can switch it off.
                setSpinnerState(true);
                signIn();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (textView == mPassword) {
            // IME_NULL is what the Enter key reports, so both Enter and the done action sign in;
            // returning true consumes the event.
            switch (id) {
                case EditorInfo.IME_ACTION_DONE:
                case EditorInfo.IME_NULL:
                    setSpinnerState(true);
                    signIn();
                    return true;
            }
        }
        return false;
    }
}
