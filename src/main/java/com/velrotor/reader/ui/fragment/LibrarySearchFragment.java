/*
 * Shows library search results in a list with sticky catalog headers. Results come from
 * newInstance's arguments or from updateSearchResults; they are kept in mArticles and saved in
 * onSaveInstanceState. The adapter and the header decoration are built in onCreateView. Each later
 * change clears the decoration's header cache before the adapter is updated, so the headers are
 * rebuilt for the new results.
 */
package com.velrotor.reader.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.ui.LibraryCardSearchAdapter;
import com.velrotor.reader.ui.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;

/**
 * Results of the local search in the library, grouped under the title of their catalog. It is laid
 * over the library grid while searching.
 */
public class LibrarySearchFragment extends Fragment {

    private static final String TAG = LibrarySearchFragment.class.getSimpleName();
    private static final String ARTICLES_KEY = "com.velrotor.reader.library_search_fragment_articles";

    private ArrayList<Article> mArticles = new ArrayList<>();
    private LibraryCardSearchAdapter mAdapter;
    private StickyRecyclerHeadersDecoration mHeadersDecoration;

    public static LibrarySearchFragment newInstance(ArrayList<Article> articles) {
        LibrarySearchFragment fragment = new LibrarySearchFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARTICLES_KEY, articles);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The results are kept here over a rotation; LibraryActivity only finds this fragment.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        // Saved state takes precedence over the arguments, because the arguments still hold the
        // first result set after later updates.
        if (bundle != null && bundle.getSerializable(ARTICLES_KEY) != null) {
            mArticles = (ArrayList<Article>) bundle.getSerializable(ARTICLES_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_library_search, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.library_search_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new LibraryCardSearchAdapter(mArticles, getActivity());
        // The decoration reads header ids and header views from the same adapter that fills the
        // list.
        mHeadersDecoration = new StickyRecyclerHeadersDecoration(mAdapter);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(mHeadersDecoration);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(ARTICLES_KEY, mArticles);
    }

    /**
     * Shows the results; before the view exists they are kept for it.
     */
    public void updateSearchResults(ArrayList<Article> articles) {
        // Stored even when the view exists, so saved state and any later onCreateView use the
        // newest results.
        mArticles = articles;
        if (mAdapter != null) {
            // The cache is cleared first because headers are cached by id, and a cached header
            // could otherwise show the old results' text for a reused id.
            mHeadersDecoration.invalidateHeaders();
            mAdapter.updateSearchResults(articles);
        }
    }

    public void removeSearchResultsFromView() {
        // A new list is used rather than clear(), so a list that the caller passed in earlier is
        // left as it was.
        mArticles = new ArrayList<>();
        if (mAdapter != null) {
            mHeadersDecoration.invalidateHeaders();
            mAdapter.removeSearchResultsFromView();
        }
    }
}
