/*
 * Fills a front-page cover card with a provisional's image and name, and on a tap either opens a
 * stored catalog or authenticates the user first. setupCoverCardView binds the views and attaches
 * a CoverClickListener. On a tap, the listener looks up the catalog on a background AsyncTask. Its
 * onPostExecute opens SpreadActivity when the pages exist, and otherwise runs AuthenticateUser,
 * whose AuthenticateUserResponse either opens the provisional through BaseActivity or starts
 * LoginBuyActivity for a result. Along this path the activity passed in is cast to both
 * KioskActivity and BaseActivity.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.activityhelper.AuthenticateUser;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.android.SystemUtil;
import com.velrotor.reader.view.AspectImageView;

/**
 * Helper class for the front page card views.
 */
public class CoverCardHelper {

    private CardView mCoverCardView;
    private AspectImageView mCoverImage;
    private TextView mCoverText;
    private Provisional mProvisional;
    private Activity mActivity;

    public CoverCardHelper(Activity activity, Provisional provisional) {
        mActivity = activity;
        mProvisional = provisional;
    }

    /**
     * Expects the placeholder's first child to be a CardView that contains the image and text ids
     * below, or the casts fail. Each call replaces the stored views and the card's click listener.
     */
    public void setupCoverCardView(ViewGroup placeHolder) {
        // The card view is the first child of the placeholder
        mCoverCardView = (CardView) placeHolder.getChildAt(0);

        // Set the cover image
        mCoverImage = (AspectImageView) mCoverCardView.findViewById(R.id.kiosk_frontpage_image);
        // The provisional's width and height become the image's aspect ratio before the Glide load
        // starts.
        mCoverImage.setAspectRatio(mProvisional.getWidth(), mProvisional.getHeight());

        // Text under cover image
        mCoverText = (TextView) mCoverCardView.findViewById(R.id.kiosk_frontpage_text);
        // The text view is optional in the layout; without it, only the image and the click
        // handling are set up.
        if (mCoverText != null) {
            mCoverText.setText(mProvisional.getNameOfProvisional());
        }

        // Load the front page in the view
        Glide.with(Application.getAppContext())
                .load(mProvisional.getOnlineFrontPage())
                .placeholder(R.drawable.card_cover_placeholder_transparent)
                .error(R.drawable.card_cover_placeholder)
                .into(mCoverImage);

        // The listener holds its own references to the activity and provisional, so a tap acts on
        // the provisional of the latest bind.
        mCoverCardView.setOnClickListener(new CoverClickListener(mActivity, mProvisional));
    }

    /**
     * Receives the AuthenticateUser result. It is static and keeps only the activity and the
     * provisional, so it needs no enclosing helper.
     */
    private static class AuthenticateUserResponse implements AuthenticateUser.AuthenticateUserResponse {
        private final Activity mActivity;
        private final Provisional mProvisional;

        public AuthenticateUserResponse(Activity activity, Provisional provisional) {
            mActivity = activity;
            mProvisional = provisional;
        }

        public void onResponse(AuthenticateResponse response) {
            // A null response counts as not authenticated, and so does any response whose error is
            // non-null.
            boolean userIsAuthenticated = response != null && (response.getError() == null);
            if (userIsAuthenticated) {
                // Open catalog
                ((BaseActivity) mActivity).open(mProvisional, null, 0);
            } else {
                // With no response, LoginBuyActivity gets an empty message instead of null.
                String provisionalLoginMessage = response != null ? response.getMessage() : "";
                // Let the user log in on the login screen
                Intent intent = new Intent(mActivity, LoginBuyActivity.class);
                intent.putExtra("catalog_id_key", mProvisional);
                intent.putExtra("error_login_key", provisionalLoginMessage);
                // The login screen's result returns to the activity's onActivityResult under
                // request code 9001.
                mActivity.startActivityForResult(intent, 9001);
            }
        }
    }

    /**
     * Static, with its own references. The activity must be a KioskActivity for the spinner and a
     * BaseActivity for the authenticated open path.
     */
    public static class CoverClickListener implements View.OnClickListener {
        private final Provisional mProvisional;
        private final Activity mActivity;

        public CoverClickListener(Activity activity, Provisional provisional) {
            mProvisional = provisional;
            mActivity = activity;
        }

        public void onClick(View v) {
            ((KioskActivity) mActivity).setSpinnerState(true);
            new AsyncTask<Void, Void, Catalog>() {
                // Set on the worker thread in doInBackground and read in onPostExecute on the UI
                // thread, with AsyncTask ordering the two.
                public boolean mPagesExists;

                @Override
                protected Catalog doInBackground(Void... voids) {
                    // Get catalog stored in database if there is any
                    DatabaseHelper helper = DatabaseHelper.getDatabaseHelper(Application.getAppContext());
                    Catalog catalog = helper.getCatalog(mProvisional.getCustomer(), mProvisional.getCatalog());
                    // True only when a stored catalog exists and its pages are present; a stored
                    // catalog without pages is treated like no catalog and goes to authentication.
                    mPagesExists = catalog != null && catalog.checkPagesExists();
                    // Copy the authenticate parser to the downloaded catalog
                    if (catalog != null && mPagesExists) catalog.copyAuthenticateParser(mProvisional);
                    // The catalog is returned even when its pages are missing, but onPostExecute
                    // then does not use it.
                    return catalog;
                }

                @Override
                protected void onPostExecute(Catalog catalog) {

                    // If catalog exists in db, open it
                    if (mPagesExists) {
                        // Debug notice when the provisional has a higher version number than the catalog we have downloaded
                        if (Application.isWrapper() && mProvisional.getVersion() > catalog.getVersion()) {
                            // Only when Application.isWrapper() is true does a toast warn that the
                            // stored copy is older than the provisional; the stored catalog still
                            // opens.
                            Toast.makeText(mActivity, "DEBUG: Provisional has higher version than downloaded catalog", Toast.LENGTH_LONG).show();
                        }
                        Intent intent = new Intent(mActivity, SpreadActivity.class);
                        // REORDER_TO_FRONT brings an already running SpreadActivity forward
                        // instead of stacking another one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("com.velrotor.reader.catalog", catalog);
                        mActivity.startActivity(intent);
                        // Finish KioskActivity on systems with small VM heap
                        if (SystemUtil.isBelowLargeHeap()) {
                            // Below the large-heap threshold, the kiosk finishes after launching
                            // the reader, so it does not stay in memory behind it.
                            mActivity.finish();
                        }
                        // The catalog doesn't exist in the database, so authenticate against the provider
                    } else {
                        // Authenticate
                        AuthenticateUserResponse callback = new AuthenticateUserResponse(mActivity, mProvisional);
                        // Runs on the thread pool executor, so authentication is not queued behind
                        // other AsyncTasks on the default serial executor. The credentials are
                        // read from User at the moment of the tap.
                        new AuthenticateUser(mProvisional.getCustomer(), mProvisional.getCatalog(), User.getUsername(), User.getPassword(), User.getSubscriptionNumber(), User.getVoucher(), callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }.execute();

        }
    }
}
