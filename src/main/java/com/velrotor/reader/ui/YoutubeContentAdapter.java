/*
 * Binds a list of YouTube items into cards. Position 0 uses a header layout with a description,
 * and every other position uses a plain card layout. Each card loads its thumbnail with Glide and,
 * when clicked, opens YoutubeDialogActivity with the video id. On Lollipop and later the launch
 * uses a shared-element transition. The header description is sized after layout:
 * convertAndSetText posts to the view so the line count can be derived from its measured height.
 */
package com.velrotor.reader.ui;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;

import java.util.ArrayList;

public class YoutubeContentAdapter extends RecyclerView.Adapter<YoutubeContentAdapter.YoutubeViewHolder> {

    public static final int TOP_VIDEO_TYPE = 0;
    public static final int NORMAL_VIDEO_TYPE = 1;

    /**
     * The constructor replaces this with the caller's list by reference, so item count and binding
     * follow that list.
     */
    private ArrayList<YoutubeContentItem> mListYoutubeContentItems = new ArrayList<>();
    private BaseActivity mActivity;

    public YoutubeContentAdapter(BaseActivity activity, ArrayList<YoutubeContentItem> listOfYoutubeItems) {
        this.mListYoutubeContentItems = listOfYoutubeItems;
        this.mActivity = activity;
    }

    @Override
    public YoutubeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view;

        if (viewType == TOP_VIDEO_TYPE) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.youtube_content_header_placeholder, parent, false);
        } else {
            view = LayoutInflater.from(mActivity).inflate(R.layout.youtube_content_placeholder, parent, false);
        }

        return new YoutubeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final YoutubeViewHolder holder, int position) {

        final YoutubeContentItem youtubeContentItem = mListYoutubeContentItems.get(position);

        // Position 0 is always the header type; see getItemViewType.
        final int viewType = getItemViewType(position);

        if (viewType == TOP_VIDEO_TYPE) {
            // The header thumbnail is set as loaded, without a center crop, while other cards
            // center crop into the image view.
            setupCardView(youtubeContentItem, holder, false);
            holder.descriptionTextView.setVisibility(View.VISIBLE);
            // Nine empty lines give the description view an initial height, from which
            // convertAndSetText derives how many lines fit.
            holder.descriptionTextView.setText("\n\n\n\n\n\n\n\n\n");
            convertAndSetText(holder.descriptionTextView, youtubeContentItem.getDescription());
        } else {
            setupCardView(youtubeContentItem, holder, true);
        }

    }


    /**
     * Fills a card with the item's title and thumbnail and opens the video dialog on click
     *
     * @param youtubeContentItem ref to the item containing info
     * @param holder             ref to the view holder
     * @param shouldCentreCrop   whether the thumbnail is center cropped into the image view
     */
    private void setupCardView(final YoutubeContentItem youtubeContentItem, final YoutubeViewHolder holder, boolean shouldCentreCrop) {
        holder.titleView.setText(youtubeContentItem.getTitle());
        if (shouldCentreCrop) {
            Glide.with(mActivity).load(youtubeContentItem.getVideoImageThumb()).centerCrop().into(holder.imageView);
        } else {
            // A SimpleTarget receives the drawable instead of Glide's own view target, and the
            // callback sets it on the holder's image view directly.
            Glide.with(mActivity).load(youtubeContentItem.getVideoImageThumb()).into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    holder.imageView.setImageDrawable(resource);
                    holder.imageView.invalidate();
                }
            });
        }

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mActivity, YoutubeDialogActivity.class);
                // The dialog activity receives only the video id, under this key.
                intent.putExtra("YOUTUBE_VIDEO_ID_DIALOG", youtubeContentItem.getVideoId());
                // Only animate if the device allows for that
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The transition name is set at click time, just before building the options,
                    // so any recycled card that starts a transition has it.
                    holder.cardView.setTransitionName(mActivity.getString(R.string.youtube_transition_name));
                    ActivityOptions options = ActivityOptions
                            .makeSceneTransitionAnimation(mActivity, holder.cardView, holder.cardView.getTransitionName());
                    mActivity.startActivity(intent, options.toBundle());
                } else {
                    mActivity.startActivity(intent);
                }
            }
        });

    }

    /**
     * Posting defers the sizing until the view has been laid out, so getHeight reflects the
     * measured size.
     */
    private void convertAndSetText(final TextView textView, final String text) {
        textView.post(new Runnable() {
            @Override
            public void run() {
                String stringToEdit = text;
                int maxTextSize = 1200;
                // Text longer than 1200 characters keeps its first 1199.
                if (stringToEdit.length() > maxTextSize) stringToEdit = stringToEdit.substring(0, maxTextSize-1);
                final int viewHeight = textView.getHeight();
                final int lineHeight = textView.getLineHeight();
                // Lines that fit the view: a 450 px tall view with 50 px lines gives 9, which
                // becomes maxLines. A height smaller than one line gives 0, and the view is
                // hidden.
                final int desiredMaxLines = viewHeight / lineHeight;
                // The equality test skips setText when the view already shows this exact string.
                if (desiredMaxLines > 0 && !textView.getText().equals(stringToEdit)) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setMaxLines(desiredMaxLines);
                    textView.setText(stringToEdit);
                } else if (desiredMaxLines <= 0) {
                    textView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 returns the header type, so a single-item list shows just the header.
        return (position == 0 ? TOP_VIDEO_TYPE : NORMAL_VIDEO_TYPE);
    }

    @Override
    public int getItemCount() {
        return mListYoutubeContentItems.size();
    }


    /**
     * Looks up views by id in whichever layout was inflated for this holder; only the header path
     * reads descriptionTextView.
     */
    public class YoutubeViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView descriptionTextView;
        private ImageView imageView;
        private CardView cardView;

        public YoutubeViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.youtube_content_title);
            descriptionTextView = (TextView) itemView.findViewById(R.id.youtube_content_description);
            imageView = (ImageView) itemView.findViewById(R.id.youtube_content_thumbnail);
            cardView = (CardView) itemView.findViewById(R.id.youtube_content_cardview);

        }

    }
}
