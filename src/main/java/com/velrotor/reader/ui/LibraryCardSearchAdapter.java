/*
 * Shows article search results as cards in a RecyclerView, grouped under sticky headers that carry
 * each article's catalog title. Callers swap the whole result list with updateSearchResults or
 * empty it with removeSearchResultsFromView, and each call asks for a full rebind. Binding fills a
 * card's text at once. It loads one preferred image from local storage through Glide, queued on
 * the view's message queue. It converts the HTML body off the main thread and then trims it to the
 * lines the card has room for. Tapping a card opens that article in DynamicArticleActivity.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.velrotor.reader.Application;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.ui.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.android.AsyncTask;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.util.ArrayList;

public class LibraryCardSearchAdapter extends RecyclerView.Adapter<LibraryCardSearchAdapter.LibrarySearchViewHolder> implements StickyRecyclerHeadersAdapter<LibraryCardSearchAdapter.LibrarySearchHeaderViewHolder> {
    /**
     * Guards the card click handler against opening an article while a launch is in progress; it
     * is set just before startActivity and cleared as soon as that call returns.
     */
    private boolean mIsLaunchingActivity = false;

    /**
     * Caches a card's child views once per inflated card so binding does not repeat findViewById;
     * the image, subtitle and content views are null-checked before use, while the headline,
     * catalog title and card views are used directly.
     */
    public static class LibrarySearchViewHolder extends RecyclerView.ViewHolder {
        private ImageView mImageView;
        private TextView mHeadlineTextView;
        private TextView mContentTextView;
        private TextView mSubTitleTextView;
        private TextView mCatalogTitleTextView;
        private CardView mCardView;

        public LibrarySearchViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.library_search_image);
            mHeadlineTextView = (TextView) itemView.findViewById(R.id.library_search_headline);
            mContentTextView = (TextView) itemView.findViewById(R.id.library_content_text);
            mSubTitleTextView = (TextView) itemView.findViewById(R.id.library_subtitle_text);
            mCatalogTitleTextView = (TextView) itemView.findViewById(R.id.library_catalog_title);
            mCardView = (CardView) itemView.findViewById(R.id.library_search_card);
        }
    }

    /**
     * Holds the single title view of a sticky header row.
     */
    public static class LibrarySearchHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mCatalogTitleTextView;

        public LibrarySearchHeaderViewHolder(View itemView) {
            super(itemView);
            mCatalogTitleTextView = (TextView) itemView.findViewById(R.id.library_search_header_text_view);
        }
    }
    /**
     * Current results; the constructor and updateSearchResults store the caller's list reference
     * as is, and every position indexes straight into it.
     */
    public ArrayList<Article> mArticles = new ArrayList<>();

    public Activity mActivity;

    public LibraryCardSearchAdapter(ArrayList<Article> articles, Activity activity) {
        mActivity = activity;
        mArticles = articles;

    }

    /**
     * Replaces the list reference and asks for a full rebind of every row, since the new results
     * need not share anything with the old ones.
     */
    public void updateSearchResults(ArrayList<Article> articlesFound) {
        mArticles = articlesFound;
        notifyDataSetChanged();
    }

    /**
     * Empties the results by swapping in a fresh list rather than clearing the current one, so a
     * list handed in by a caller is left untouched.
     */
    public void removeSearchResultsFromView() {
            mArticles = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public LibrarySearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_search_card_layout, parent, false);
        return new LibrarySearchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LibrarySearchViewHolder holder, int position) {
        // Final so the click listener below captures the article bound at this moment; a recycled
        // card gets a new listener on its next bind.
        final Article article = mArticles.get(position);

        holder.mHeadlineTextView.setText(article.getTitle());
        holder.mCatalogTitleTextView.setText(article.getCatalog().getTitle());
        // Show the image only if the article has images
        if (holder.mImageView != null ) {
            // Visibility is set on both branches because a recycled card may still carry the image
            // state of the article it showed before.
            if(article.getImages().size() > 0) {
                fetchImageToImageView(article, holder.mImageView);
                holder.mImageView.setVisibility(View.VISIBLE);
            } else {
                holder.mImageView.setVisibility(View.GONE);
            }
        }
        // Check if the subtitled string isn't blank
        if (holder.mSubTitleTextView != null) {
            String subtitle = article.getSubtitle();
            // Null and empty subtitles both hide the view, so no blank gap stays on the card.
            if (subtitle != null && subtitle.length() > 0) {
                holder.mSubTitleTextView.setText(article.getSubtitle());
                holder.mSubTitleTextView.setVisibility(View.VISIBLE);
            } else {
                holder.mSubTitleTextView.setVisibility(View.GONE);
            }
        }
        // Check that the content textView exists
        if (holder.mContentTextView != null) {
            convertAndSetText(holder.mContentTextView, article.getRawContent());
        }
        // Open the article when the card is clicked
        holder.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mIsLaunchingActivity) {
                    mIsLaunchingActivity = true;
                    // The extras carry the customer, catalog number and article reference of this
                    // card; type 1 and the locked view pager are fixed values for every card.
                    Intent intent = new Intent(mActivity, DynamicArticleActivity.class);
                    intent.putExtra("extra_customer", article.getCustomer());
                    intent.putExtra("extra_catalog_id", article.getCatalogNumber());
                    intent.putExtra("extra_type", 1);
                    intent.putExtra("extra_article_ref", article.getRefID());
                    intent.putExtra("extra_lock_view_pager", true);
                    mActivity.startActivity(intent);

                    mIsLaunchingActivity = false;
                }
            }
        });
    }

    /**
     * Picks the first landscape image, else the first square one, else the first portrait one; the
     * getImages() check only gates entry and does not supply the image. The URL depends on
     * Screen.isBigScreen(), and the storage path is derived from that URL, so the file looked up
     * follows the screen size.
     */
    private void fetchImageToImageView(Article article, ImageView imageView) {
        if (imageView != null && article.getImages().size() > 0 && article.getImages().get(0) != null) {
            Image image = null;
            if (article.getLandscapeImages() != null && article.getLandscapeImages().size() > 0) {
                image= article.getLandscapeImages().get(0);
            }
            if (image == null) {
                if (article.getSquareImages() != null && article.getSquareImages().size() > 0) {
                    image = article.getSquareImages().get(0);
                }
            }
            if (image == null) {
                if (article.getPortraitImages() != null && article.getPortraitImages().size() > 0) {
                    image = article.getPortraitImages().get(0);
                }
            }
            final String imageURL = image.getImageURL(Screen.isBigScreen());
            final String saveImagePath = image.getImageLocation(imageURL);
            File saveImageFile = Storage.getInstance().getFile(saveImagePath);
            // The absolute path is passed through the file_absolute_path string resource, so Glide
            // loads the string that resource builds rather than the bare path.
            final String absImageFilePath = Application.getAppContext().getString(R.string.file_absolute_path, saveImageFile.getAbsolutePath());
            if (absImageFilePath != null) {
                // Posting to the view defers the Glide call to the main thread's queue, after the
                // current bind has finished.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                            // The target is tied to the view, so Glide cancels the view's earlier load
                            // when the card is recycled.
                            Glide.with(Application.getAppContext()).load(absImageFilePath).into(new ViewTarget<ImageView, GlideDrawable>(imageView) {
                                @Override
                                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                    // Sets the drawable directly and invalidates so the card
                                    // redraws with it; no placeholder or transition is applied
                                    // here.
                                    imageView.setImageDrawable(resource);
                                    imageView.invalidate();
                                }
                            });
                    }
                });
            }
        }
    }

    /**
     * Parses the HTML on the serial executor, so conversions run one at a time in request order,
     * then fits the result to the card on the main thread in onPostExecute.
     */
    private void convertAndSetText(final TextView textView, final String htmlContent) {
        new AsyncTask<Void, Void, Spanned>() {
            @Override
            protected Spanned doInBackground(Void... voids) {
                return Html.fromHtml(htmlContent);
            }

            @Override
            protected void onPostExecute(Spanned spanned) {
                int maxTextSizeCharacters = 1200;
                // Keeps at most 1199 characters: a 1500-character body becomes subSequence(0,
                // 1199), while a body of exactly 1200 is left whole.
                if (spanned.length() > maxTextSizeCharacters) {
                    spanned = (Spanned) spanned.subSequence(0, maxTextSizeCharacters - 1);
                }
                // Calculate where the text fits on the card; an unmeasured view (height 0) by its
                // layout height
                int height = textView.getHeight() > 0 ? textView.getHeight() : textView.getLayoutParams().height;
                int lineHeight = textView.getLineHeight();
                // Lines that fit, by integer division: a 300-pixel view with 40-pixel lines gives
                // 7. On an unmeasured view a layout height of MATCH_PARENT (-1) or WRAP_CONTENT
                // (-2) gives 0, which hides the text below.
                int maxLines = height / lineHeight;
                if (maxLines > 0 && !textView.getText().equals(spanned)) {
                    // Only show the textView things when the content is different
                    textView.setVisibility(View.VISIBLE);
                    textView.setMaxLines(maxLines);
                    textView.setText(spanned);
                } else if (maxLines <= 0) {
                    // Hide the textView if there is no room; the same text already shown stays
                    textView.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Headers are keyed by catalog number, so neighbouring articles from the same catalog share
     * one header.
     */
    @Override
    public long getHeaderId(int position) {
        return mArticles.get(position).getCatalogNumber();
    }

    @Override
    public LibrarySearchHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // Inflating with the application context instead of the parent's means the header is
        // styled by the application theme, not the activity's.
        View view = LayoutInflater.from(Application.getAppContext()).inflate(R.layout.library_search_header_layout, parent, false);
        return new LibrarySearchHeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(LibrarySearchHeaderViewHolder holder, int position) {
        // Reads the title from the article at the given position, the same catalog lookup each
        // card makes for its own title.
        Article article = mArticles.get(position);
        holder.mCatalogTitleTextView.setText(article.getCatalog().getTitle());
    }

    @Override
    public int getItemCount() {
        return mArticles.size();
    }
}
