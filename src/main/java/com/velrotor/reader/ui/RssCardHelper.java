/*
 * Binds one RSS item to a card inside a list row and wires its click. setupCardView takes the card
 * as the first child of the given parent, init looks up its child views into the fields, and
 * fillCard fills them, so init must run after the card is set and before filling. Images load
 * through Glide, preferring a locally stored copy, and HTML descriptions are converted off the UI
 * thread. A click opens either the item's link or a detail screen positioned on that item within
 * the whole list.
 */
package com.velrotor.reader.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.android.AsyncTask;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RssCardHelper {
    public final static String TAG = RssCardHelper.class.getSimpleName();

    /**
     * Views of the card currently being filled; one helper is reused for every card, so each
     * setupCardView call overwrites these.
     */
    private CardView mCardView;
    private ImageView mRssImage;
    private TextView mRssCategory;
    private TextView mRssHeadline;
    private TextView mRssContent;
    private TextView mRssTime;

    /**
     * rssItem may be null, which hides the card; rssItems is the whole list, handed to the click
     * listener so the detail screen can page through it. showCategory also switches the time to
     * the time-only format.
     */
    public void setupCardView(FullRSS rssItem, List<FullRSS> rssItems, ViewGroup parent, boolean showCategory) {
        mCardView = (CardView)parent.getChildAt(0);
        init();
        fillCard(rssItem, showCategory);
        mCardView.setOnClickListener(new RssClickListener(mCardView.getContext(), rssItem, rssItems));
    }

    /**
     * Expects mCardView to be set already; fillCard copes with a missing image or content view but
     * not with the other three.
     */
    public void init() {
        mRssImage = (ImageView)mCardView.findViewById(R.id.rss_image);
        mRssCategory = (TextView)mCardView.findViewById(R.id.rss_category);
        mRssHeadline = (TextView)mCardView.findViewById(R.id.rss_headline);
        mRssContent = (TextView)mCardView.findViewById(R.id.rss_content_text);
        mRssTime = (TextView)mCardView.findViewById(R.id.rss_time);
    }

    private void fillCard(FullRSS rssItem, boolean showCategory) {
        if (rssItem != null) {
            mCardView.setVisibility(View.VISIBLE);
            mRssHeadline.setText(rssItem.getTitle());
            String time = getParsedTime(rssItem, showCategory);
            mRssTime.setText(time);

            if (showCategory) {
                mRssCategory.setText(rssItem.getCategory());
                mRssCategory.setVisibility(View.VISIBLE);
            } else {
                mRssCategory.setVisibility(View.GONE);
            }

            // With an image the card shows it in place of the description; without one the
            // drawable is cleared so a recycled card keeps no old picture, and the description is
            // shown instead.
            if (mRssImage != null) {
                if (rssItem.getImage() != null && rssItem.getImage().length() > 0) {
                    // Prefer a locally stored copy of the image when one exists
                    String localImageURL = rssItem.getLocalImageName(Application.getAppContext(), rssItem.getImage());
                    if (Storage.getInstance().doesFileExists(localImageURL)){
                        fetchImageToImageView("file://" + Storage.getInstance().getFile(localImageURL).getAbsolutePath(), mRssImage);
                    } else {
                        fetchImageToImageView(rssItem.getImage(), mRssImage);
                    }
                    mRssImage.setVisibility(View.VISIBLE);
                    mRssContent.setVisibility(View.GONE);
                }
                else {
                    mRssImage.setImageDrawable(null);
                    mRssImage.setVisibility(View.GONE);
                    mRssContent.setVisibility(View.VISIBLE);
                }
            }
            
            // The description is filled only when the image branch left it visible, and an empty
            // or missing one hides it. If the layout has no image view, the visibility left from
            // an earlier bind decides.
            if (mRssContent != null && mRssContent.getVisibility() == View.VISIBLE) {
                String contentText = rssItem.getDescription();
                if (contentText != null && contentText.length() > 0) {
                    convertAndSetText(mRssContent, contentText);
                } else {
                    mRssContent.setVisibility(View.GONE);
                }
            }
        } else {
            mCardView.setVisibility(View.GONE);
        }
    }

    /**
     * Starts from the item's preformatted published time and replaces it only if the raw published
     * string parses with this pattern. Then it uses the time-only format when showTimeOnly is set
     * or the published date equals today's date, and the date format otherwise. On a parse failure
     * the error is logged and the preformatted value is returned.
     */
    private String getParsedTime(FullRSS rssItem, boolean showTimeOnly) {
        String time = rssItem.getPublishedTime();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date published = simpleDateFormat.parse(rssItem.getPublished());
            DateFormat dateFormatter;
            DateFormat timeFormatter;

            String todaysDate = DateHelper.getTodaysDate();
            String publishedDate = rssItem.getPublishedDate();

            if (showTimeOnly || todaysDate.equals(publishedDate)) {
                timeFormatter = new SimpleDateFormat(Application.getAppContext().getString(R.string.rssTimeFormat));
                time = timeFormatter.format(published);
            }
            else {
                dateFormatter = new SimpleDateFormat(Application.getAppContext().getString(R.string.rssDateFormat));
                time = dateFormatter.format(published);
            }
        }
        catch (ParseException e) {
            L.e(TAG, "ParseException: " + e.getMessage(), e);
        }

        return time;
    }

    /**
     * Runs on the SERIAL_EXECUTOR of the project's AsyncTask class; the text view is written only
     * in onPostExecute.
     */
    private void convertAndSetText(final TextView textView, final String htmlContent) {
        // Convert the HTML on a background thread and apply it on the UI thread.
        new AsyncTask<Void, Void, Spanned>() {
            @Override
            protected Spanned doInBackground(Void... voids) {
                return Html.fromHtml(htmlContent);
            }

            @Override
            protected void onPostExecute(Spanned spanned) {

                // Text longer than 1200 characters is cut to its first 1199.
                int maxTextSize = 1200;
                if (spanned.length() > maxTextSize) {
                    spanned = (Spanned) spanned.subSequence(0, maxTextSize - 1);
                }
                // The line limit comes from the view's current size: a 300 px tall view with 40 px
                // lines gets 7 lines. A view with no height yet yields 0 lines and is hidden.
                int height = textView.getHeight();
                int lineHeight = textView.getLineHeight();
                int maxLines = height / lineHeight;
                if (maxLines > 0) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setMaxLines(maxLines);
                    textView.setText(spanned);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Does nothing for a null view or a null or empty URL; the placeholder shows while loading.
     */
    private void fetchImageToImageView(final String imageUrl, final ImageView imageView) {
        if (imageView != null && imageUrl != null && imageUrl.length() > 0) {
            // Posting defers the Glide request until the view's message queue runs it rather than
            // starting it during the bind. The target is tied to the view, so a new request
            // cancels the one the card's previous item started.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    Glide.with(Application.getAppContext())
                            .load(imageUrl)
                            .placeholder(R.drawable.card_cover_placeholder)
                            .into(new ViewTarget<ImageView, GlideDrawable>(imageView) {
                                @Override
                                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                    imageView.setImageDrawable(resource);
                                    imageView.invalidate();

                                }
                            });

                }
            });
        }
    }

    /**
     * Captures the item and list at bind time, so a click acts on the item the card was last set
     * up with.
     */
    private static class RssClickListener implements View.OnClickListener {

        private final Context mContext;
        private final FullRSS mRssItem;
        private final List<FullRSS> mRssItems;

        public RssClickListener(Context context, FullRSS rssItem, List<FullRSS> rssItems) {
            mContext = context;
            mRssItem = rssItem;
            mRssItems = rssItems;
        }

        @Override
        public void onClick(View view) {
            if (mRssItem != null) {
                // Verify if it should open a link on click.
                boolean rssOpensLink = Application.getAppContext().getResources().getBoolean(R.bool.rss_cards_in_kiosk_opens_link);
                // The link opens in an external viewer only when the resource flag is on and
                // URLHelper accepts the URL.
                if (rssOpensLink && URLHelper.isValidUrl(mRssItem.getUrl())){
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mRssItem.getUrl()));
                    mContext.startActivity(i);
                } else {
                    // The position is found by equals, taking the first match; with no match the
                    // click does nothing. The list is passed as Serializable, which needs its
                    // runtime class to implement that interface.
                    for (int i = 0; i < mRssItems.size(); i++) {
                        if (mRssItems.get(i).equals(mRssItem)) {
                            Intent intent = new Intent(mContext, RssDetailActivity.class);
                            intent.putExtra("extra_position", i);
                            intent.putExtra("extra_rss_list", (Serializable) mRssItems);
                            mContext.startActivity(intent);
                            break;
                        }
                    }
                }
            }
        }
    }
}
