/*
 * Fills a bookmark list row from a stored Article and wires its open and delete click listeners.
 * setupCardView stores the view holder in a field that the other methods read, so each call
 * rebinds the helper to that holder. The article text is converted from HTML in the background and
 * limited both in characters and in the number of lines that fit the view's height. The image is
 * loaded by Glide from a local file resolved through Storage, preferring a landscape image, then a
 * square one, then a portrait one.
 */
package com.velrotor.reader.ui;

import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.android.AsyncTask;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;

public class BookmarkCardHelper {
    public static final String TAG = BookmarkCardHelper.class.getSimpleName();
    /**
     * Replaced on every setupCardView call; the listeners and content are applied to whichever
     * holder was passed last.
     */
    private BookmarksContentAdapter.ViewHolder mHolder;

    public BookmarkCardHelper() {
    }

    public void setupCardView(Article article, BookmarksContentAdapter.ViewHolder viewHolder, View.OnClickListener openArticleListener, View.OnClickListener deleteBookmarkListener) {
        mHolder = viewHolder;
        createContentForTextView(article);
        setupOnClickListener(openArticleListener, deleteBookmarkListener);
    }

    private void setupOnClickListener(View.OnClickListener openArticleListener, View.OnClickListener deleteBookmarkListener) {
        mHolder.mCardView.setOnClickListener(openArticleListener);
        mHolder.mImageButton.setOnClickListener(deleteBookmarkListener);
    }

    private void createContentForTextView(Article article) {
        if (article != null) {
            mHolder.mHeadlineTextView.setText(article.getTitle());
            // The article's catalog must be non-null here.
            mHolder.mCatalogTitleTextView.setText(article.getCatalog().getTitle());

            if (mHolder.mImageView != null) {
                // Visibility depends only on the general image list; the orientation-specific
                // lists are checked later when the file is chosen.
                if (article.getImages().size() > 0) {
                    fetchImageToImageView(article, mHolder.mImageView);
                    mHolder.mImageView.setVisibility(View.VISIBLE);
                } else {
                    mHolder.mImageView.setVisibility(View.GONE);
                }
            }

            if (mHolder.mSubTitleTextView != null) {
                String subTitle = article.getSubtitle();
                if (subTitle != null && subTitle.length() > 0) {
                    mHolder.mSubTitleTextView.setText(article.getSubtitle());
                    mHolder.mSubTitleTextView.setVisibility(View.VISIBLE);
                } else {
                    // The subtitle view is hidden when empty; the branch above shows it again for a
                    // recycled holder.
                    mHolder.mSubTitleTextView.setVisibility(View.GONE);
                }
            }

            if (mHolder.mContentTextView != null) {
                convertAndSetText(mHolder.mContentTextView, article.getRawContent());
            }
        }
    }

    private void convertAndSetText(final TextView textView, final String htmlContent) {
        // The serial executor queues conversions, so their results are applied in the order the
        // rows were bound.
        AsyncTask<Void, Void, Spanned> loadText = new AsyncTask<Void, Void, Spanned>() {
            @Override
            protected Spanned doInBackground(Void... params) {
                return Html.fromHtml(htmlContent);
            }

            @Override
            protected void onPostExecute(Spanned text) {

                // Limit the amount of text
                int maxTextSize = 1200;
                if (text.length() > maxTextSize) {
                    // Keeps 1199 characters for text longer than 1200.
                    text = (Spanned) text.subSequence(0, maxTextSize - 1);
                }

                // Lines that fit in the measured height cap the text, e.g. 300 px / 20 px per line
                // = 15 lines; an unmeasured view (height 0) is capped by its layout height.
                int heightInPixels = textView.getHeight() > 0 ? textView.getHeight() : textView.getLayoutParams().height;
                int lineHeightInPixelsForText = textView.getLineHeight();
                // A layout height of MATCH_PARENT (-1) or WRAP_CONTENT (-2) divided by, say, 20 px
                // gives 0 lines in integer division, which hides the view below.
                int linesCount = heightInPixels / lineHeightInPixelsForText;

                if (linesCount > 0) {
                    // When the view already shows equal text, its max lines and visibility are
                    // left unchanged.
                    if (!textView.getText().equals(text)) {
                        textView.setVisibility(View.VISIBLE);
                        textView.setMaxLines(linesCount);
                        textView.setText(text);
                    }
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        };
        loadText.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void fetchImageToImageView(Article article, final ImageView imageView) {

        if (imageView != null && article.getImages().size() > 0 && article.getImages().get(0) != null) {

            Image image = null;
            // Only the first image of each orientation list is considered, in the order landscape,
            // square, portrait.
            if (article.getLandscapeImages() != null && article.getLandscapeImages().size() > 0) {
                image = article.getLandscapeImages().get(0);
            }
            if (image == null && article.getSquareImages() != null && article.getSquareImages().size() > 0) {
                image = article.getSquareImages().get(0);
            }
            if (image == null && article.getPortraitImages() != null && article.getPortraitImages().size() > 0) {
                image = article.getPortraitImages().get(0);
            }

            // The URL variant depends on whether the screen counts as big; its storage location
            // gives the local file that is loaded.
            final String url = image.getImageURL(Screen.isBigScreen());
            String location = image.getImageLocation(url);
            File imageFile = Storage.getInstance().getFile(location);
            // The path is built from a string resource around the file's absolute path, so Glide
            // loads from local storage rather than the network.
            String path = Application.getAppContext().getString(R.string.file_absolute_path, imageFile.getAbsolutePath());


            if (path != null) {
                // Posting queues the Glide request on the view's message queue.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The target is tied to the view, so Glide cancels the view's earlier load
                        // when the card is recycled.
                        Glide.with(Application.getAppContext())
                                .load(path)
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
    }
}
