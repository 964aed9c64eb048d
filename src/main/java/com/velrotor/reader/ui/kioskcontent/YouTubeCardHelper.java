/*
 * Fills a kiosk card with a YouTube item's title, optional description and thumbnail, and makes
 * the card open YoutubeDialogActivity for that item's video id. setupYoutubeCard stores the
 * placeholder's first child in mYoutubeCardViewPlaceHolder, and the click listener reads that
 * field when the click happens, so it uses the card from the most recent setup call on this
 * helper. animateBackgroundColor fades a thumbnail's background from white to a given color and is
 * not called from setupYoutubeCard.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.YoutubeContentItem;
import com.velrotor.reader.ui.YoutubeDialogActivity;

/**
 * YoutubeCard helper
 */
public class YouTubeCardHelper {
    private static final String TAG = YouTubeCardHelper.class.getSimpleName();

    private BaseActivity mActivity;
    /**
     * Set by each setupYoutubeCard call and read later by the click listener for the transition.
     */
    private CardView mYoutubeCardViewPlaceHolder;

    public YouTubeCardHelper(BaseActivity activity) {

        mActivity = activity;
    }

    /**
     * Setup youtube card.
     * @param youtubeContentItem youtube content item
     * @param youtubeCardViewPlaceHolder cardview parent view
     */
    public void setupYoutubeCard(final YoutubeContentItem youtubeContentItem, ViewGroup youtubeCardViewPlaceHolder) {
        // The placeholder's first child must be a CardView, or the cast throws ClassCastException.
        mYoutubeCardViewPlaceHolder = (CardView) youtubeCardViewPlaceHolder.getChildAt(0);
        final ImageView thumbnailView = (ImageView) youtubeCardViewPlaceHolder.findViewById(R.id.youtube_content_thumbnail);

        TextView titleView = (TextView) youtubeCardViewPlaceHolder.findViewById(R.id.youtube_content_title);
        titleView.setText(youtubeContentItem.getTitle());

        TextView descriptionView = (TextView) youtubeCardViewPlaceHolder.findViewById(R.id.video_description_text);
        // Layouts without a description view skip this block; a null or empty description hides
        // the view, so a reused card keeps no stale text.
        if(descriptionView != null) {
            String description = youtubeContentItem.getDescription();
            if(description != null && description.length() > 0) {
                descriptionView.setText(description);
                descriptionView.setVisibility(View.VISIBLE);
            } else {
                descriptionView.setVisibility(View.GONE);
            }

        }


        // The image is loaded with the activity and a ViewTarget, so the request ends with this
        // activity and a reused view's next request replaces the earlier one.
        Glide.with(mActivity)
                .load(youtubeContentItem.getVideoImageThumb())
                .into(new ViewTarget<ImageView, GlideDrawable>(thumbnailView) {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        // The drawable is applied directly, and invalidate forces a redraw with
                        // it.
                        thumbnailView.setImageDrawable(resource);
                        thumbnailView.invalidate();

                    }
                });

        mYoutubeCardViewPlaceHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(mActivity, YoutubeDialogActivity.class);
                // The video id goes under this extra key, so the receiving activity has to read
                // the same key.
                intent.putExtra("YOUTUBE_VIDEO_ID_DIALOG", youtubeContentItem.getVideoId());

                // Shared-element transitions exist only from Lollipop; the transition name is set
                // right before so the card can animate into the dialog, and older versions start
                // the activity without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mYoutubeCardViewPlaceHolder.setTransitionName(mActivity.getString(R.string.youtube_transition_name));
                    ActivityOptions options = ActivityOptions
                            .makeSceneTransitionAnimation(mActivity,
                                    mYoutubeCardViewPlaceHolder,
                                    mYoutubeCardViewPlaceHolder.getTransitionName());
                    mActivity.startActivity(intent, options.toBundle());
                } else {
                    mActivity.startActivity(intent);
                }
            }
        });
    }

    protected void animateBackgroundColor(int color, final ImageView thumbnailView)
    {
        // ArgbEvaluator blends each color channel separately, and no duration is set, so the
        // animator's default duration applies.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), Color.WHITE, color);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                thumbnailView.setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });
        colorAnimation.start();
    }
}
