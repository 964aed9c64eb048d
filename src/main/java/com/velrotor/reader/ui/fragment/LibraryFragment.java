/*
 * Shows the library's catalogs in a grid and keeps the delete selection across re-creation. The
 * catalog list arrives through newInstance's arguments and feeds a LibraryItemAdapter whose
 * callbacks go to LibraryActivity, which then drives select, delete and reset through the public
 * methods. Positions marked for deletion are saved in onSaveInstanceState, read back in onCreate
 * and handed to the adapter in onActivityCreated along with the activity's library state. While
 * the fragment is resumed, a local broadcast receiver updates download progress on the cards on
 * screen.
 */
package com.velrotor.reader.ui.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.network.DownloadInfo;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.ui.librarycontent.LibraryItemAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the downloaded catalogs in the library, with the selection for deleting.
 */
public class LibraryFragment extends Fragment {

    private static final String TAG = LibraryFragment.class.getSimpleName();
    private static final String CATALOG_LIST_KEY = "com.velrotor.reader.library_fragment_catalog_list";
    private static final String POSITIONS_TO_DELETE_KEY = "com.velrotor.reader.library_fragment_positions_to_delete";

    /**
     * The library's list of catalogs, shared with LibraryActivity, which removes deleted ones.
     */
    private ArrayList<Catalog> mListOfCatalogs = new ArrayList<>();
    /**
     * Holds the marked positions read from saved state in onCreate until onActivityCreated applies
     * them. It is then cleared so they are applied only once.
     */
    private ArrayList<Integer> mPositionsToRestore;
    private LibraryItemAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private View mWaterMarkOverlay;
    /**
     * Set by a cast in onCreate, so this fragment must be hosted by a LibraryActivity or a
     * ClassCastException follows.
     */
    private LibraryActivity mLibraryActivity;

    /**
     * Shows the progress of a download on its catalog's card; the card of a finished one shows no
     * progress.
     */
    private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Catalog catalog = (Catalog) intent.getSerializableExtra(Keys.CATALOG);
            // A null download info means there is nothing to show, and the loop below does not
            // run.
            DownloadInfo info = new DownloadManager().getDownloadInfo(catalog);
            // Only cards currently laid out as children of the grid are updated.
            for (int i = 0; info != null && i < mRecyclerView.getChildCount(); i++) {
                LibraryItemAdapter.LibraryItemViewHolder holder =
                        (LibraryItemAdapter.LibraryItemViewHolder) mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
                // A card matches the broadcast when both its catalog and its customer are equal to
                // the broadcast catalog's.
                if (holder.getCatalog() == catalog.getCatalog() && catalog.getCustomer().equals(holder.getCustomer())) {
                    holder.getDownloadProgressBar().setMax((int) info.mTotalBytes);
                    holder.getDownloadProgressBar().setProgress((int) info.mCurrentBytes);
                    // The card counts as downloading only while the status is running. The
                    // download button is then set up from that flag.
                    holder.setIsDownloading(info.mStatus == DownloadInfo.STATUS_RUNNING);
                    mAdapter.setupDownloadButton(holder);
                    // The download area stays visible until the status is success, so a finished
                    // download shows no progress.
                    mAdapter.setupDownloadVisible(holder, info.mStatus != DownloadInfo.STATUS_SUCCESS);
                }
            }
        }
    };

    public static LibraryFragment newInstance(ArrayList<Catalog> listOfCatalogs) {
        LibraryFragment fragment = new LibraryFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(CATALOG_LIST_KEY, listOfCatalogs);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLibraryActivity = (LibraryActivity) getActivity();
        // Without a list in the arguments, the fragment keeps the empty list created with the
        // field and shows the watermark.
        if (getArguments() != null && getArguments().getSerializable(CATALOG_LIST_KEY) != null) {
            mListOfCatalogs = (ArrayList<Catalog>) getArguments().getSerializable(CATALOG_LIST_KEY);
        }
        if (savedInstanceState != null) {
            mPositionsToRestore = savedInstanceState.getIntegerArrayList(POSITIONS_TO_DELETE_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_library, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.library_recycler_view);
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.library_columns)));
        mWaterMarkOverlay = view.findViewById(R.id.library_watermark_overlay);
        createAdapter(mListOfCatalogs);
        toggleWaterMarkOverlay(mListOfCatalogs.isEmpty());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity has restored its state by now, so the marks go back with that state.
        if (mPositionsToRestore != null) {
            mAdapter.restoreDeleteStatePositions(mPositionsToRestore, mLibraryActivity.getStateOfLibrary());
            mPositionsToRestore = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the receiver, which reads mRecyclerView
        // and mAdapter, runs only while the view exists and the fragment is in front.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDownloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_PROGRESS));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDownloadReceiver);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mAdapter is null when state is saved before onCreateView has run, and then no positions
        // are saved.
        if (mAdapter != null) {
            outState.putIntegerArrayList(POSITIONS_TO_DELETE_KEY, mAdapter.getListOfPositionsToRestoreDeletingState());
        }
    }

    /**
     * Builds a fresh adapter over the given list and makes LibraryActivity its callback listener.
     * It needs mRecyclerView, so it may only be called after onCreateView.
     */
    public void createAdapter(List<Catalog> listOfCatalogs) {
        mAdapter = new LibraryItemAdapter(listOfCatalogs, mLibraryActivity);
        mAdapter.setCallbackListener(mLibraryActivity);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * This and the methods below use mAdapter, which exists only once onCreateView has run.
     */
    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    public void selectAllItems() {
        mAdapter.selectAllItems();
    }

    public void deleteSelectedCatalogs() {
        mAdapter.deleteSelectedCatalogs();
    }

    /**
     * Clears the selection and leaves the deleting mode.
     */
    public void resetToNormalState() {
        mAdapter.resetAllViewItemsToNormalState();
        mLibraryActivity.toggleDeletingMode(false);
    }

    /**
     * A back press in a deleting state only leaves that state.
     */
    public boolean isReadyToGoBack(LibraryActivity.StateOfLibrary stateOfLibrary) {
        // In either deleting state the back press is used up here: the selection is reset and
        // false is returned, so the caller stays in the library.
        if (stateOfLibrary == LibraryActivity.StateOfLibrary.DELETING
            || stateOfLibrary == LibraryActivity.StateOfLibrary.LOCKED_DELETING) {
            resetToNormalState();
            return false;
        }
        return true;
    }

    /**
     * Shows the note that there are no downloaded catalogs instead of the grid.
     */
    public void toggleWaterMarkOverlay(boolean show) {
        mWaterMarkOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
        mRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
