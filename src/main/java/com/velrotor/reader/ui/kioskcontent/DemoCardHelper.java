/*
 * Binds the demo-issue card: its cover image, a text naming the edition, theme-dependent colours,
 * and a close and an open button. Open forwards to the card's own click. That click records in
 * preferences that the demo was downloaded, shows the spinner and opens the demo provisional
 * through the activity, and one second later it asks the RemoveDemoCallback to drop the card.
 * Close asks for the removal at once. setupDemoCard must run first, because it finds every view
 * that setupImageView and setupTextColorsAndColorFilter use.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.view.AspectImageView;

public class DemoCardHelper {

    private static final String TAG = DemoCardHelper.class.getSimpleName();

    private BaseActivity mActivity;
    private Provisional mDemoProvisional;
    private RemoveDemoCallback mCallBack;
    /**
     * Created in setupDemoCard on the calling thread, so the delayed removal runs on that thread's
     * looper.
     */
    private Handler mHandler;
    private Button mHideButton;
    private Button mOpenButton;
    private AspectImageView mImageView;
    private TextView mTextView;
    private ImageView mFreeDownloadImageView;
    private TextView mFreeDownloadTextView;

    /**
     * Implemented by the adapter that holds the demo card. Both the close button and the delayed
     * step after opening call it to take the card out.
     */
    public interface RemoveDemoCallback {
        void removeDemoFromAdapter();
    }

    public DemoCardHelper(BaseActivity activity) {
        mActivity = activity;
    }

    /**
     * Must be called on a thread with a Looper, because it creates the Handler. A null
     * demoProvisional still wires both buttons but leaves the text, image and card click listener
     * unset, so Open then finds no card listener to run.
     */
    public void setupDemoCard(final CardView cardView, RemoveDemoCallback callBack, Provisional demoProvisional) {
        mDemoProvisional = demoProvisional;
        mHandler = new Handler();
        mCallBack = callBack;
        mImageView = (AspectImageView) cardView.findViewById(R.id.demo_issue_image_view);
        if (demoProvisional != null) {
            mImageView.setAspectRatio(mDemoProvisional.getWidth(), mDemoProvisional.getHeight());
        }
        mTextView = (TextView) cardView.findViewById(R.id.demo_card_text);
        mFreeDownloadImageView = (ImageView) cardView.findViewById(R.id.demo_card_free_download_imageview);
        mFreeDownloadTextView = (TextView) cardView.findViewById(R.id.demo_card_free_download_text);

        // Hide cover button
        mHideButton = (Button) cardView.findViewById(R.id.demo_card_close_button);
        // Hide calls the callback directly, so the callback must be non-null here; only the
        // delayed removal below checks for null.
        mHideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.removeDemoFromAdapter();
            }
        });

        // Open front page button
        mOpenButton = (Button) cardView.findViewById(R.id.demo_card_open_button);
        mOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open reuses the card's click listener, so both paths run the same record, open
                // and remove sequence.
                cardView.callOnClick();
            }
        });
        // Runs last, because the colour setup it triggers uses mOpenButton and mHideButton, which
        // are only found above.
        setupImageView(cardView);
    }

    private void setupImageView(final CardView cardView) {
        if (mDemoProvisional != null) {
            // Set text
            String nameOfLibrary = mActivity.getString(R.string.navdrawer_item_my_publications);
            // The demo_card_text resource is formatted with the edition and the
            // navdrawer_item_my_publications string as its two arguments.
            mTextView.setText(mActivity.getString(R.string.demo_card_text, mDemoProvisional.getEdition(), nameOfLibrary));
            setupTextColorsAndColorFilter();
            mImageView.setAspectRatio(mDemoProvisional.getWidth(), mDemoProvisional.getHeight());
            // A SimpleTarget replaces into(mImageView), so the drawable is set by hand in
            // onResourceReady and the view is invalidated to redraw. With no placeholder given,
            // the view keeps its previous content until the load finishes.
            Glide.with(mActivity).
                    load(mDemoProvisional.getOnlineFrontPage())
                    .error(R.drawable.card_cover_placeholder)
                    .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable glideDrawable, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            mImageView.setImageDrawable(glideDrawable);
                            mImageView.invalidate();
                        }
                    });
            // The preference is written before the open call, so the flag is set even if opening
            // does not succeed.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // To make sure the demo catalog is not shown more than one time, we store the fact that it has been downloaded now
                    ReaderPreferenceUtilities.applyPreferenceValue("has_demo_catalog_been_downloaded", true);
                    // Show the spinner while the demo catalog is opened
                    mActivity.setSpinnerState(true);
                    // Open the demo catalog
                    mActivity.open(mDemoProvisional, null, 1);
                    // Removal is posted 1000 ms after the tap rather than done at once. Repeated
                    // taps within that second each post their own removal, and the adapter ignores
                    // every call after the first.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                mCallBack.removeDemoFromAdapter();
                            }
                        }
                    }, 1000);
                }
            });
        }
    }

    /**
     * Text and button colours follow the darkness of theme_accent_1 itself, while the download
     * icon and its label follow the scaled background colour derived from it. The two tests use
     * different colours and need not agree.
     */
    private void setupTextColorsAndColorFilter() {
        Resources resources = mActivity.getResources();
        int white = resources.getColor(R.color.White);
        int black = resources.getColor(R.color.Black);

        // Text color
        boolean accentColorIsDark = UIHelper.isColorDark(resources.getColor(R.color.theme_accent_1));
        if (accentColorIsDark) {
            mTextView.setTextColor(white);
            mOpenButton.setTextColor(white);
            mHideButton.setTextColor(white);
        } else {
            mTextView.setTextColor(black);
            mOpenButton.setTextColor(black);
            mHideButton.setTextColor(black);
        }
        // Scrim color
        int cardViewBackgroundColor = UIHelper.scaleSessionColorToDefaultBG(resources.getColor(R.color.theme_accent_1));
        // The scaled accent colour also becomes the scrim filter laid over the cover image.
        mImageView.setColorFilter(UIHelper.makeSessionImageScrimColorFilter(cardViewBackgroundColor));

        // Download demo image view
        if (UIHelper.isColorDark(cardViewBackgroundColor)) {
            // A dark scaled background gets the white icon and label; any other gets the black
            // ones.
            mFreeDownloadImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_get_demo_issue_white));
            mFreeDownloadTextView.setTextColor(white);
        } else {
            mFreeDownloadImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_get_demo_issue_black));
            mFreeDownloadTextView.setTextColor(black);
        }
    }

}
