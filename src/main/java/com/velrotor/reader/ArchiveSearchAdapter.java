/*
 * Feeds archive search hits into a RecyclerView as one card per distinct hit, plus one trailing
 * row that shows a loading indicator while more results are expected. Hits are kept in an
 * insertion-ordered map from each hit to the result set it arrived in, so adapter positions follow
 * arrival order and a click can recover the set that came with the hit. Tapping a card turns on
 * the spinner and gathers the hits from the same catalog and customer. A background task then
 * looks up the catalog locally and opens the spread directly when all its pages exist. Otherwise
 * it fetches a provisional entry and authenticates the user, then either opens it or sends the
 * user to the login screen.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velrotor.reader.activityhelper.AuthenticateUser;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * @description This adapter holds all the data for the archive search activity
 */
public class ArchiveSearchAdapter extends RecyclerView.Adapter<ArchiveSearchAdapter.ArchiveSearchViewHolder> {
    /**
     * View type codes returned by getItemViewType; every row inflates the same layout, and the
     * type only decides which half of it is visible.
     */
    private final int CARD_VIEW_WITH_CONTENT = 0;
    private final int LOADING_CONTENT = 1;

    /**
     * Keys are the individual hits and values the result set each was first added with; insertion
     * order defines adapter positions 0..size-1, so position n is the n-th key added.
     */
    private LinkedHashMap<SearchResult, SearchResultSet> mSearchResults = new LinkedHashMap<>();
    private static final String TAG = ArchiveSearchAdapter.class.getSimpleName();
    /**
     * Drives the spinner in the trailing row; true means more results are still expected.
     */
    private boolean mIsLoading = false;
    private ArchiveSearchActivity mActivity;

    public ArchiveSearchAdapter(ArchiveSearchActivity activity, SearchResultSet searchResultSet) {
        mActivity = activity;
        addSearchResultSet(searchResultSet);
    }

    @Override
    public ArchiveSearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The single card layout holds both the result card and the loading block, so one holder
        // type serves both view types.
        View view = LayoutInflater.from(Application.getAppContext()).inflate(R.layout.archive_search_card_layout, parent, false);
        return new ArchiveSearchViewHolder(view);
    }

    /**
     * Called with true when no more results will arrive, which clears mIsLoading and rebinds only
     * the last row so its spinner hides; passing false shows it again.
     */
    public void setEndOfListReached(boolean state) {
        mIsLoading = !state;
        notifyItemChanged(getItemCount() - 1);
    }


    @Override
    public void onBindViewHolder(final ArchiveSearchViewHolder holder, final int position) {
        final Context context = Application.getAppContext();
        switch (getItemViewType(position)) {
            case CARD_VIEW_WITH_CONTENT:
                // The card is shown again, since a holder that once served as the loading row has
                // it hidden.
                holder.mCardViewContent.setVisibility(View.VISIBLE);
                holder.mLoadingContentLayout.setVisibility(View.GONE);

                // Content positions are always below mSearchResults.size(), so the positional
                // lookup finds a key; it walks the map keys, so its cost grows with the position.
                final ArchiveSearchResult searchResult = (ArchiveSearchResult) getSearchResult(position);
                // The thumbnail view may be missing from the inflated layout, in which case the
                // image load is skipped.
                if (holder.mImageView != null) {
                    Glide.with(context).load(searchResult.getThumb()).into(holder.mImageView);
                }

                // The snippet is parsed as HTML so that markup inside it renders as styling rather
                // than as literal tags.
                holder.mSnippet.setText(Html.fromHtml(searchResult.getSnippet().getSnippet()));

                holder.mTitle.setText(searchResult.getEdition());
                final Resources resources = context.getResources();
                // Combines the page label with the published date, converted from its YYYYMMDD
                // form using a date pattern and a locale that both come from string resources.
                String dateAndPage = context.getString(R.string.archive_search_date_page,
                        context.getString(R.string.page, searchResult.getPage()),
                        DateHelper.convertYYYYMMDD2Format(
                                searchResult.getPublished(),
                                resources.getString(R.string.archive_search_date),
                                resources.getString(R.string.custom_locale)
                        ) // Converted date here
                );

                holder.mDate.setText(dateAndPage);

                // Copied into finals so that the click listener keeps the values of the hit this
                // holder was bound to when it was created.
                final String customer = searchResult.getCustomer();
                final int catalogNumber = searchResult.getCatalogNumber();
                final int page = searchResult.getPage();

                holder.mCardViewContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The spinner is switched on before the background lookup; in this class
                        // only the not-found branch of handleClick switches it off again.
                        mActivity.setSpinnerState(true);
                        //get the search result set that equals the position. If there are more than one search result set with the same catalogNumber and customer, they will be added to this search result set
                        SearchResultSet searchResultSet = mSearchResults.get(searchResult);
                        handleClick(v, customer, catalogNumber, page, getArchiveSearchResultsForCatalog(searchResultSet, searchResult));
                    }
                });
                break;
            case LOADING_CONTENT:
                holder.mCardViewContent.setVisibility(View.GONE);
                // The trailing row stays blank unless loading is in progress, which is how the end
                // of the list appears.
                holder.mLoadingContentLayout.setVisibility(mIsLoading ? View.VISIBLE : View.GONE);
                break;
        }
    }

    /**
     * Filters the clicked hit's result set down to hits with the same catalog number and customer;
     * for example, a set with hits on pages 3 and 7 of one catalog and page 2 of another yields
     * the first two. The new set gets -1 as its first and third constructor values and the match
     * count as its second, and it keeps the original query.
     */
    private ArchiveSearchResultSet getArchiveSearchResultsForCatalog(SearchResultSet searchResultSet, SearchResult searchResult) {
        final List<ArchiveSearchResult> resultsForCatalog = new ArrayList<>();
        for (SearchResult result : searchResultSet.getSearchResults()) {
            // The clicked hit's customer is the receiver of equals, so it must be non-null; every
            // matching entry must also be an ArchiveSearchResult for the cast to succeed.
            if (searchResult.getCatalogNumber() == result.getCatalogNumber() && searchResult.getCustomer().equals(result.getCustomer())) {
                resultsForCatalog.add((ArchiveSearchResult) result);
            }
        }

        ArchiveSearchResultSet resultSetForCatalog = new ArchiveSearchResultSet(-1, resultsForCatalog.size(), -1, resultsForCatalog);
        resultSetForCatalog.setQuery(searchResultSet.getQuery());

        return resultSetForCatalog;
    }

    /**
     * Walks the keys in insertion order and returns the one at the given index; any position
     * outside 0..size-1, including the trailing loading row, yields null.
     */
    private SearchResult getSearchResult(int position) {
        Iterator<SearchResult> iterator = mSearchResults.keySet().iterator();
        int n = 0;
        while (iterator.hasNext()) {
            SearchResult currentSearchResult = iterator.next();
            if (n == position) {
                return currentSearchResult;
            }
            n++;
        }

        return null;
    }

    /**
     * Looks up the catalog and possibly fetches a provisional entry off the main thread, then
     * chooses the screen to open in onPostExecute on the main thread; it runs on the thread pool
     * executor rather than the serial default.
     */
    private void handleClick(final View v, final String customer, final int catalogNumber, final int page, final SearchResultSet searchResultSet) {

        new AsyncTask<Void, Void, Catalog>() {
            // Written in doInBackground and read in onPostExecute, an order that the AsyncTask
            // framework guarantees.
            public boolean mAllPagesExist;
            public Provisional mProvisional;

            private SearchResultSet mSearchResultSet = searchResultSet;

            @Override
            protected Catalog doInBackground(Void... params) {
                DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(Application.getAppContext());
                Catalog catalog = databaseHelper.getCatalog(customer, catalogNumber);
                // A null catalog counts as not fully present, so the provisional path is tried.
                mAllPagesExist = (catalog != null && catalog.checkPagesExists());
                if (!mAllPagesExist) {
                    // A failed provisional fetch is only logged; mProvisional stays null and the
                    // user gets the not-found toast.
                    try {
                        mProvisional = Provisional.getProvisional(customer, catalogNumber);
                    } catch (Exception e) {
                        L.e(TAG, e.getMessage(), e);
                    }
                }
                return catalog;
            }

            @Override
            protected void onPostExecute(final Catalog catalog) {
                if (mAllPagesExist) {
                    // The pages are already on the device, so the spread opens at the tapped page
                    // with the catalog-filtered result set and without authentication.
                    SpreadActivity.startSpreadOnPage(mActivity, catalog, page, mSearchResultSet);
                } else if (mProvisional != null) {
                    // Authentication runs as another task on the thread pool; its callback holds
                    // the activity, provisional, page and filtered set needed to open the spread
                    // or route to login.
                    AuthenticateUser.AuthenticateUserResponse authenticateUserCallback = new AuthenticateUserResponse(mActivity, mProvisional, page, mSearchResultSet);
                    new AuthenticateUser(
                            customer,
                            catalogNumber,
                            User.getUsername(),
                            User.getPassword(),
                            User.getSubscriptionNumber(),
                            User.getVoucher(),
                            authenticateUserCallback
                    ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    String publicationNotFound = ResourcesUtilities.getStringWithDefaultPublicationTerm(R.string.publication_not_found);
                    Toast.makeText(mActivity, publicationNotFound, Toast.LENGTH_SHORT).show();
                    mActivity.setSpinnerState(false);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int getItemCount() {
        // One extra row after the results is reserved for the loading indicator; with no results
        // the count is 1.
        return mSearchResults.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position, equal to the map size, is the loading row; with 5 results, positions
        // 0 to 4 are cards and 5 is loading.
        if (position >= (getItemCount() - 1)) {
            return LOADING_CONTENT;
        } else {
            return CARD_VIEW_WITH_CONTENT;
        }
    }

    /**
     * A null set is ignored, and hits already present keep their first set and position, so
     * overlapping pages do not duplicate cards; this method does not notify the adapter itself.
     */
    public void addSearchResultSet(SearchResultSet searchResultSet) {
        if (searchResultSet != null) {
            //Add the result set to all of the configured search result. So we can check when user wants to open an spread which search result set should go with the spread
            for (SearchResult result : searchResultSet.getSearchResults()) {
                if (!mSearchResults.containsKey(result)) {
                    mSearchResults.put(result, searchResultSet);
                }
            }
        }
    }

    /**
     * Looks up every view once at creation; a view is null when the layout lacks its id, which is
     * why the snippet and thumbnail are checked before use.
     */
    public class ArchiveSearchViewHolder extends RecyclerView.ViewHolder {

        private TextView mTitle;
        private TextView mDate;
        private TextView mSnippet;
        private ImageView mImageView;

        private LinearLayout mLoadingContentLayout;
        private CardView mCardViewContent;

        public ArchiveSearchViewHolder(View itemView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.archive_search_title);
            mDate = (TextView) itemView.findViewById(R.id.archive_search_date);
            mSnippet = (TextView) itemView.findViewById(R.id.archive_search_snippet_text);
            if (mSnippet != null) {
                // Limits the snippet to at most twenty lines of text.
                mSnippet.setMaxLines(20);
            }
            mImageView = (ImageView) itemView.findViewById(R.id.archive_search_thumb_image);
            mLoadingContentLayout = (LinearLayout) itemView.findViewById(R.id.loading_more_content);
            mCardViewContent = (CardView) itemView.findViewById(R.id.archive_search_cardview);
        }
    }

    /**
     * Static, so it holds no reference to the adapter, only the values needed to finish opening
     * the spread once authentication answers.
     */
    private static class AuthenticateUserResponse implements AuthenticateUser.AuthenticateUserResponse {
        private final Activity mActivity;
        private final Provisional mProvisional;
        private final int mPage;
        private final SearchResultSet mSearchResultSet;

        public AuthenticateUserResponse(Activity activity, Provisional provisional, int page, SearchResultSet searchResultSet) {
            mActivity = activity;
            mProvisional = provisional;
            mPage = page;
            mSearchResultSet = searchResultSet;
        }

        @Override
        public void onResponse(AuthenticateResponse authenticateResponse) {
            // Access counts as granted only for a non-null response with no error; anything else,
            // including a null response, goes to the login and purchase screen.
            boolean accessGranted = authenticateResponse != null && authenticateResponse.getError() == null;
            if (accessGranted) {
                ((ArchiveSearchActivity) mActivity).open(mProvisional, null, mPage, mSearchResultSet);
            } else {
                // Open LoginBuy activity.
                Intent intent = new Intent(mActivity, LoginBuyActivity.class);
                // The login screen receives the provisional, the start page and the result set so
                // that it can open the same spread after a successful login.
                intent.putExtra("catalog_id_key", mProvisional);
                intent.putExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", mPage);
                intent.putExtra("com.velrotor.reader.search_result_set", mSearchResultSet);
                // Started for a result with request code 9001, which the activity's
                // onActivityResult receives when the login screen finishes.
                mActivity.startActivityForResult(intent, 9001);
            }
        }
    }
}
