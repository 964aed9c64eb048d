/*
 * Holds the bookmarked articles shown by BookmarksActivity and keeps deletions undoable until they
 * are committed. reloadData waits for BookmarkUtility's sync callback, then reads and sorts the
 * bookmarks off the main thread and swaps them into the list on the main thread. A delete tap
 * removes a card at once and pushes its original position and article onto mDeletedBookmarks.
 * undoDeletion pops the newest entry back into place. executeDeletion passes every pending article
 * to BookmarkUtility.bookmarkArticle in the background and empties the stack. Each change reports
 * the pending count back to the activity, which shows or hides its footer, and the activity's
 * empty-state layout is toggled from here.
 */
package com.velrotor.reader.ui;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.fragments.content.DataSynced;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.BookmarkUtility;
import com.velrotor.reader.utilities.TrackingUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BookmarksContentAdapter extends RecyclerView.Adapter<BookmarksContentAdapter.ViewHolder> {

    private static final String TAG = BookmarksContentAdapter.class.getSimpleName();
    private final List<Article> mBookmarkedArticles;
    /**
     * Entries are (index at removal time, article) in deletion order. undoDeletion takes from the
     * end, so undos restore in reverse order. The list is also read and cleared by
     * executeDeletion's background thread while locked.
     */
    private final List<Pair<Integer, Article>> mDeletedBookmarks;
    private final BookmarkCardHelper mCardHelper;
    private final BookmarksActivity mActivity;
    // Prevent opening the article activity more than once, when the tap of a card is registered more than once
    private boolean mIsActivityStarting = false;

    public BookmarksContentAdapter(BookmarksActivity activity) {
        mBookmarkedArticles = new ArrayList<>();
        mDeletedBookmarks = new ArrayList<>();
        mActivity = activity;
        mCardHelper = new BookmarkCardHelper();
        // Stable IDs come from getItemId, so articles in the list need distinct article IDs for
        // RecyclerView to match rows correctly.
        setHasStableIds(true);
    }

    protected View.OnClickListener getDeleteBookmarkOnClickListener(final Article article) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (article != null) {
                    synchronized (mDeletedBookmarks) {
                        // The position is looked up now rather than taken from binding, because
                        // earlier removals shift later rows. A card already removed gives -1 and
                        // is ignored.
                        int positionToDelete = mBookmarkedArticles.indexOf(article);
                        if (positionToDelete >= 0) {
                            Article articleDeleted = mBookmarkedArticles.remove(positionToDelete);
                            mDeletedBookmarks.add(new Pair<>(positionToDelete, articleDeleted));
                            notifyItemRemoved(positionToDelete);
                            // Show the bookmarks deleted bar
                            mActivity.bookmarksDeleted(mDeletedBookmarks.size());

                            // Removing the last card fades the empty-state layout in from alpha 0
                            // to 1 over 2000 ms.
                            if (mBookmarkedArticles.size() == 0) {

                                // if all items deleted, fade in alpha of empty_view_content
                                mActivity.findViewById(R.id.bookmarks_empty_state_layout).setAlpha(0);
                                mActivity.findViewById(R.id.bookmarks_empty_state_layout).setVisibility(View.VISIBLE);


                                // Animates from 0 to 1, the range setAlpha takes, so the view fades
                                // in over the whole duration.
                                ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
                                animator.setDuration(2000);

                                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        mActivity.findViewById(R.id.bookmarks_empty_state_layout).setAlpha((float) animation.getAnimatedValue());
                                    }
                                });

                                animator.start();
                            }
                        }
                    }
                }
            }
        };
    }

    public int undoDeletion() {
        mActivity.findViewById(R.id.bookmarks_empty_state_layout).setVisibility(View.GONE);
        int size = mDeletedBookmarks.size();
        if (size > 0) {
            Pair<Integer, Article> articlePair = mDeletedBookmarks.remove(size - 1);
            // The saved index is clamped to the current size, because the list may have been
            // reloaded since the deletion. For example, a saved index of 5 with 3 articles left
            // inserts at 3, the end.
            int position = articlePair.first <= mBookmarkedArticles.size() ? articlePair.first : mBookmarkedArticles.size();
            mBookmarkedArticles.add(position, articlePair.second);
            notifyItemInserted(position);
            // Reports the remaining pending count. Once the stack is empty this is 0, which hides
            // the footer.
            mActivity.bookmarksDeleted(mDeletedBookmarks.size());
            return position;
        } else {
            mActivity.bookmarksDeleted(mDeletedBookmarks.size());
            return -1;

        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public BookmarksContentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                 int viewType) {

        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bookmarks_card_layout, parent, false);
        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final Article article = mBookmarkedArticles.get(position);
        // New listeners are built on every bind. Each one captures the article, so the delete
        // listener finds the current position by identity and not by the bind position.
        mCardHelper.setupCardView(article, holder, getBookmarkOnClickListener(article), getDeleteBookmarkOnClickListener(article));

    }

    private View.OnClickListener getBookmarkOnClickListener(final Article article) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag blocks a second tap while this handler runs. It is cleared as soon as
                // startActivity returns.
                if (article != null && !mIsActivityStarting) {
                    mIsActivityStarting = true;

                    Intent intent = new Intent(v.getContext(), DynamicArticleActivity.class);
                    intent.putExtra("extra_customer", article.getCustomer());
                    intent.putExtra("extra_catalog_id", article.getCatalogNumber());
                    intent.putExtra("extra_type", 1);
                    intent.putExtra("extra_article_ref", article.getRefID());
                    // The whole visible list is passed, and it excludes pending deletions. The
                    // cast works because the field is an ArrayList, but the extra can only be
                    // serialized if every Article can be.
                    intent.putExtra("extra_articles", (Serializable) mBookmarkedArticles);
                    intent.putExtra("extra_bookmark", true);
                    TrackingUtilities.getTracker().trackBookmarkedArticleOpened(article.getCatalog(),
                            article, AbstractTracker.Type.Article, "cloud");
                    v.getContext().startActivity(intent);
                    mIsActivityStarting = false;
                }
            }
        };
    }

    @Override
    public long getItemId(int position) {
        // The article ID is used as the stable item ID that setHasStableIds relies on.
        return mBookmarkedArticles.get(position).getArticleID();
    }

    @Override
    public int getItemCount() {
        return mBookmarkedArticles.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardView mCardView;
        public ImageView mImageView;
        public TextView mHeadlineTextView;
        public TextView mSubTitleTextView;
        public TextView mContentTextView;
        public TextView mCatalogTitleTextView;
        public ImageButton mImageButton;

        public ViewHolder(View itemView) {
            super(itemView);
            mCardView = (CardView) itemView.findViewById(R.id.bookmark_card);
            mImageView = (ImageView) itemView.findViewById(R.id.bookmark_image);
            mHeadlineTextView = (TextView) itemView.findViewById(R.id.bookmark_headline);
            mSubTitleTextView = (TextView) itemView.findViewById(R.id.bookmark_subtitle_text);
            mContentTextView = (TextView) itemView.findViewById(R.id.bookmark_content_text);
            mCatalogTitleTextView = (TextView) itemView.findViewById(R.id.bookmark_catalog_title);
            mImageButton = (ImageButton) itemView.findViewById(R.id.bookmark_button);

        }
    }

    public void reloadData() {
        final AsyncTask<Void, Void, List<Article>> task = new AsyncTask<Void, Void, List<Article>>() {
            @Override
            protected List<Article> doInBackground(Void... params) {
                // The articles are read into a new list off the main thread; the adapter's list
                // changes only in onPostExecute, together with the notification.
                List<Article> bookmarkedArticles = DatabaseHelper.getDatabaseHelper().getBookmarkedArticles();
                // Articles are sorted by catalog number, highest first, then by page, lowest
                // first, and nulls compare as equal. For example, (7,p3), (9,p1), (7,p1) becomes
                // (9,p1), (7,p1), (7,p3).
                Collections.sort(bookmarkedArticles, new Comparator<Article>() {
                    @Override
                    public int compare(Article o1, Article o2) {
                        if (o1 == null || o2 == null) return 0;
                        if ((o1.getCatalogNumber() != o2.getCatalogNumber())) {
                            return o2.getCatalogNumber() - o1.getCatalogNumber();
                        }
                        return o1.getPage() - o2.getPage();
                    }
                });
                return bookmarkedArticles;
            }

            @Override
            protected void onPostExecute(List<Article> bookmarkedArticles) {
                // The list is replaced on the main thread in the same step as
                // notifyDataSetChanged, so the adapter never reports a size that differs from its
                // data.
                mBookmarkedArticles.clear();
                mBookmarkedArticles.addAll(bookmarkedArticles);
                notifyDataSetChanged();
                // The empty state is shown exactly when the reloaded list has no articles.
                mActivity.findViewById(R.id.bookmarks_empty_state_layout).setVisibility(mBookmarkedArticles.size() == 0 ? View.VISIBLE : View.GONE);
            }
        };
        // The database is read only after the sync callback fires. The success flag is ignored, so
        // the list loads even after a failed sync.
        BookmarkUtility.syncBookmarksAndArticleContent(new DataSynced() {
            @Override
            public void syncDone(boolean success) {
                task.execute();
            }
        });

    }

    public void executeDeletion(){
        // With nothing pending, no task is started.
        if (mDeletedBookmarks.size() > 0) {
            AsyncTask<Void, Void, Void> deleteBookmarksTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The lock is held for the whole loop and the clear. A delete tap waiting on
                    // the same lock therefore adds its entry either before the batch starts or
                    // after the clear, never in between.
                    synchronized (mDeletedBookmarks) {
                        for (int i = 0; i < mDeletedBookmarks.size(); i++) {
                            Pair<Integer, Article> articlePair = mDeletedBookmarks.get(i);
                            BookmarkUtility.bookmarkArticle(Application.getAppContext(), articlePair.second);
                        }
                        // After the clear, undoDeletion has nothing to restore and returns -1.
                        mDeletedBookmarks.clear();
                    }
                    return null;
                }
            };
            deleteBookmarksTask.execute();
        }
    }
}
