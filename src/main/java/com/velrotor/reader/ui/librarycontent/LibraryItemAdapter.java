/*
 * Feeds the library's RecyclerView with catalog cards, each showing a cover image, a title or an
 * edition with its publish date, download progress with a pause/resume button, and an auto-delete
 * lock. onBindViewHolder fills a recycled holder and hands work to helpers that run AsyncTasks for
 * disk, database and network access. Before touching views, these tasks re-check the holder's
 * stored customer and catalog. Deleting-selection mode is shared with LibraryActivity through its
 * state of library and a list of marked adapter positions. Taps, long taps, select-all and delete
 * update that list and report through the callback interface. setCallbackListener must be called
 * before any tap or delete, since those paths call the callback directly.
 */
package com.velrotor.reader.ui.librarycontent;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadInfo;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.AspectImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LibraryItemAdapter extends RecyclerView.Adapter<LibraryItemAdapter.LibraryItemViewHolder> {

    private static final String TAG = LibraryItemAdapter.class.getSimpleName();

    /**
     * Holds the views of one card, looked up once per inflated layout. It also holds the customer
     * and catalog number of the catalog it is bound to, which isBoundTo compares so that late
     * async results can tell whether the holder has been recycled.
     */
    public static class LibraryItemViewHolder extends RecyclerView.ViewHolder {
        private AspectImageView mFrontPageImageView;
        private ImageView mCheckMarkImageView;
        private ImageButton mToggleDownloadButton, mAutoDeletePrevention;
        private LinearLayout mImageButtonContainer;
        private RelativeLayout mProgressBarContainer;
        private FrameLayout mFrontPageFeedbackOverlay, mOverlayForDeleting;
        private TextView mTitle, mDate;
        private ProgressBar mDownloadProgressBar, mReadProgressBar;
        /**
         * True while the bound catalog's download runs. It decides whether the toggle button shows
         * pause or play, and whether a tap pauses or resumes.
         */
        private boolean mIsDownloading = false;

        private String mCustomer;
        private int mCatalog;

        public LibraryItemViewHolder(View itemView) {
            super(itemView);

            mFrontPageImageView = (AspectImageView) itemView.findViewById(R.id.library_item_frontpage);
            mCheckMarkImageView = (ImageView) itemView.findViewById(R.id.library_selected_drawable_for_delete);
            mToggleDownloadButton = (ImageButton) itemView.findViewById(R.id.library_toggle_download_status);
            mAutoDeletePrevention = (ImageButton) itemView.findViewById(R.id.library_auto_delete_prevention);
            mTitle = (TextView) itemView.findViewById(R.id.library_item_title);
            mDate = (TextView) itemView.findViewById(R.id.library_item_date);
            mDownloadProgressBar = (ProgressBar) itemView.findViewById(R.id.library_download_progress_bar);
            mFrontPageFeedbackOverlay = (FrameLayout) itemView.findViewById(R.id.library_item_frontpage_feedback_overlay);
            mOverlayForDeleting = (FrameLayout) itemView.findViewById(R.id.overlay_for_displaying_selected_to_delete);
            mImageButtonContainer = (LinearLayout) itemView.findViewById(R.id.library_image_button_container);
            mProgressBarContainer = (RelativeLayout) itemView.findViewById(R.id.library_download_progress_container);
        }

        public String getCustomer() {
            return mCustomer;
        }

        public int getCatalog() {
            return mCatalog;
        }

        public ProgressBar getDownloadProgressBar() {
            return mDownloadProgressBar;
        }

        public LinearLayout getImageButtonContainer() {
            return mImageButtonContainer;
        }

        public RelativeLayout getProgressBarContainer() {
            return mProgressBarContainer;
        }

        /**
         * Sets only the flag; the button icon follows at the next setupDownloadButton call.
         */
        public void setIsDownloading(boolean isDownloading) {
            mIsDownloading = isDownloading;
        }
    }

    /**
     * Implemented by the host. The adapter calls it to open a catalog using the cover view for the
     * transition, to switch deleting mode on or off, and to hand over catalogs it has removed from
     * its list.
     */
    public interface LibraryCallBackInterface {
        void toggleDeletingMode(boolean shouldMarkInDeletingMode);
        void openSpreadWithTransition(Catalog catalog, ImageView frontpageView);
        void deleteListOfSelectedCatalogs(ArrayList<Catalog> listOfCatalogsToDelete);
    }

    /**
     * View types returned by getItemViewType: a catalog with a non-empty edition gets the
     * double-title layout, and any other gets the single-title one.
     */
    private static final int SINGLE_TITLE_TYPE = 1;
    private static final int DOUBLE_TITLE_TYPE = 2;

    private ArrayList<Catalog> mListOfCatalogs = new ArrayList<>();
    /**
     * Adapter positions, not catalog ids, of the cards marked for deletion; they index straight
     * into mListOfCatalogs. onBindViewHolder reads them to redraw the marked overlay on recycled
     * holders.
     */
    private ArrayList<Integer> mListOfIndexForItemsToDelete = new ArrayList<>();
    private LibraryCallBackInterface mCallBack;
    private LibraryActivity mActivity;
    private Storage mStorage;

    public LibraryItemAdapter(List<Catalog> listOfCatalogs, LibraryActivity libraryActivity) {
        // The catalogs are copied into the adapter's own list, so removals here leave the caller's
        // list as it was.
        mListOfCatalogs.addAll(listOfCatalogs);
        mActivity = libraryActivity;
        mStorage = Storage.getInstance();
    }

    public void setCallbackListener (LibraryCallBackInterface callBackListener)
    {
        try
        {
            this.mCallBack = callBackListener;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(callBackListener.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public LibraryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        // Picks the layout for the type from getItemViewType. The holder looks up every id in
        // either layout, but onBindViewHolder uses the date view only for the double type.
        switch (viewType) {
            case SINGLE_TITLE_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_content_cardview_single_element_title, parent, false);
                break;
            case DOUBLE_TITLE_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_content_cardview_double_element_title, parent, false);
                break;
        }

        return new LibraryItemViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Example: an edition of "Morning" gives DOUBLE_TITLE_TYPE, while a null or empty edition
        // gives SINGLE_TITLE_TYPE.
        return (mListOfCatalogs.get(position).getEdition() != null && mListOfCatalogs.get(position).getEdition().length() > 0) ? DOUBLE_TITLE_TYPE : SINGLE_TITLE_TYPE;
    }

    @Override
    public void onBindViewHolder(final LibraryItemViewHolder holder, int position) {
        // The customer and number are stored on the holder first, so that the async tasks started
        // below can check with isBoundTo whether this binding is still current.
        final Catalog catalog = mListOfCatalogs.get(position);
        holder.mCustomer = catalog.getCustomer();
        holder.mCatalog = catalog.getCatalog();

        loadFrontPageImage(holder, catalog);
        // Hides the progress area before the download check, since a recycled holder may still
        // show another catalog's progress. setupDownloadButtons shows it again only for an
        // unfinished download.
        setupDownloadVisible(holder, false);
        setupDownloadButtons(holder, catalog);

        // Auto delete related stuff.
        String days = ReaderPreferenceUtilities.getPreferencesString("auto_delete", Application.getAppContext().getString(R.string.auto_delete_default_value));
        // A preference of "0" days turns auto delete off and hides the lock button. Any other
        // value shows the button with the icon for the catalog's current prevention state.
        if (!"0".equals(days)) {
          holder.mAutoDeletePrevention.setVisibility(View.VISIBLE);
          setPreventAutoDeleteIcon(holder, catalog);
        } else {
          holder.mAutoDeletePrevention.setVisibility(View.GONE);
        }

        if (holder.mReadProgressBar != null) {
            // Read progress is the bookmarked page out of all pages. A bookmark of zero or less
            // leaves the bar's progress as it was.
            holder.mReadProgressBar.setMax(catalog.getPages());
            int pageBookmark = catalog.getBookmark(Catalog.Bookmark.Page);
            if (pageBookmark > 0) {
                holder.mReadProgressBar.setProgress(pageBookmark);
            }
        }

        if (getItemViewType(position) == SINGLE_TITLE_TYPE) {
            holder.mTitle.setText(catalog.getTitle());

        } else { // Then it's DOUBLE_TITLE_TYPE
            holder.mTitle.setText(catalog.getEdition());
            // The published date is formatted with the library date pattern and the locale taken
            // from string resources.
            holder.mDate.setText(DateHelper.convertYYYYMMDD2Format(catalog.getPublished(), mActivity.getString(R.string.library_date), mActivity.getString(R.string.custom_locale)));
        }

        holder.mFrontPageFeedbackOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In normal state a tap opens the catalog with the cover as the transition view.
                // In either deleting state the tap toggles the card's mark instead.
                if (mActivity.getStateOfLibrary() == LibraryActivity.StateOfLibrary.NORMAL) {
                    mCallBack.openSpreadWithTransition(catalog, holder.mFrontPageImageView);
                } else {
                    markSelectedItemForDeleting(holder);
                }
            }
        });

        setupOnLongClickListener(holder);

        preventAutoDeleteOnClick(holder, catalog);


        UIHelper.paintDrawableWithAccentColor(holder.mAutoDeletePrevention.getDrawable());
        UIHelper.paintDrawableWithAccentColor(holder.mToggleDownloadButton.getDrawable());

        // Check if item is marked for deleting.
        if (mListOfIndexForItemsToDelete.contains(position)) {
            // Draws the same grey overlay and check mark as markSelectedItemForDeleting;
            // bringToFront puts them above the cover.
            holder.mOverlayForDeleting.setForeground(new ColorDrawable(mActivity.getResources().getColor(R.color.light_grey_transparent)));
            holder.mCheckMarkImageView.setVisibility(View.VISIBLE);
            holder.mOverlayForDeleting.bringToFront();
            holder.mCheckMarkImageView.bringToFront();
        } else {
            holder.mOverlayForDeleting.setForeground(null);
            holder.mCheckMarkImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Decides whether to show download progress. A recorded download that has not succeeded shows
     * its byte progress at once. With no record, the catalog's pages are scanned in the background
     * and the bar appears only if some are missing. Example: 40 pages with 10 undownloaded shows
     * 30 of 40.
     */
    public void setupDownloadButtons(final LibraryItemViewHolder holder, final Catalog catalog) {
        DownloadManager dlManager = new DownloadManager();
        DownloadInfo downloadInfo = dlManager.getDownloadInfo(catalog);

        if (downloadInfo != null) {
            // The flag is read from the recorded status. A succeeded download leaves the progress
            // area hidden.
            holder.mIsDownloading = downloadInfo.mStatus == DownloadInfo.STATUS_RUNNING;
            if (downloadInfo.mStatus != DownloadInfo.STATUS_SUCCESS) {

                // Bytes are cast to int for the bar, which shows current bytes out of total bytes.
                setupDownloadProgress(holder, (int) downloadInfo.mCurrentBytes, (int) downloadInfo.mTotalBytes);
                setupDownloadVisible(holder, true);
                setupDownloadButton(holder);
            }
        } else {
            // No download of this catalog runs, whatever a recycled holder showed before
            holder.mIsDownloading = false;

            AsyncTask<Void, Void, Integer> loadDownloadStatusTask = new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    List<Integer> undownloadedPages = catalog.getUndownloadedPages();
                    return undownloadedPages.size();
                }

                @Override
                protected void onPostExecute(Integer undownloadedSize) {
                    // The holder may have been rebound to another catalog while the pages were scanned
                    if (undownloadedSize > 0 && isBoundTo(holder, catalog)) {
                        setupDownloadProgress(holder, catalog.getPages() - undownloadedSize, catalog.getPages());
                        setupDownloadVisible(holder, true);
                        setupDownloadButton(holder);
                    }
                }
            };
            // The serial executor runs these page scans one at a time, apart from the pool that
            // the cover and tap tasks use.
            loadDownloadStatusTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

        // The listener is set again on each bind so that it captures this holder's current
        // catalog.
        setPauseResumeDownloadOnClick(holder, catalog);
    }

    /**
     * A holder counts as bound to a catalog only when both its stored number and its customer
     * equal the catalog's. A callback that finds otherwise leaves the views alone.
     */
    private static boolean isBoundTo(LibraryItemViewHolder holder, Catalog catalog) {
        return holder.mCatalog == catalog.getCatalog() && catalog.getCustomer().equals(holder.mCustomer);
    }

    /**
     * Shows the pause icon while downloading and play otherwise. The drawable is tinted again
     * because setImageDrawable replaces the tinted one.
     */
    public void setupDownloadButton(LibraryItemViewHolder holder) {
        if (holder.mIsDownloading) {
            holder.mToggleDownloadButton.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_pause_white));
        } else {
            holder.mToggleDownloadButton.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_play_arrow_white));
        }
        UIHelper.paintDrawableWithAccentColor(holder.mToggleDownloadButton.getDrawable());
    }

    private void setupDownloadProgress(LibraryItemViewHolder holder, int progress, int max) {
        holder.mDownloadProgressBar.setMax(max);
        holder.mDownloadProgressBar.setProgress(progress);
    }

    public void setupDownloadVisible(LibraryItemViewHolder holder, boolean visible){
        holder.mProgressBarContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void loadFrontPageImage(final LibraryItemViewHolder holder, final Catalog catalog) {
        // Setting the aspect ratio at once keeps the card in the cover's shape before the image
        // arrives.
        holder.mFrontPageImageView.setAspectRatio(catalog.getWidth(), catalog.getHeight());
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Resolves the thumbnail file for this screen to an absolute path on a worker
                // thread, then formats it with a string resource for Glide.
                String localLocation = catalog.getLocalFileLocation(Screen.getThumbnailIdForScreen(), 1);
                return mActivity.getString(R.string.file_absolute_path, mStorage.getFile(localLocation).getAbsolutePath());
            }

            @Override
            protected void onPostExecute(final String pathToImage) {
                holder.mFrontPageImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Glide must not be given a destroyed activity. isDestroyed exists only
                        // from API 17, so older versions always load.
                        // A holder rebound to another catalog meanwhile is left to that catalog's load.
                        if (isBoundTo(holder, catalog) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !mActivity.isDestroyed())) {
                            // Glide sizes the image to the catalog's dimensions for this activity
                            // and shows the placeholder until the file is loaded.
                            Glide.with(mActivity).load(pathToImage)
                                    .override(catalog.getWidth(mActivity), catalog.getHeight(mActivity))
                                    .placeholder(R.drawable.card_cover_placeholder)
                                    .into(holder.mFrontPageImageView);
                        }
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupOnLongClickListener(final LibraryItemViewHolder holder) {
        holder.mFrontPageFeedbackOverlay.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Acts only in normal state: it enters unlocked deleting mode and marks this card.
                // In deleting states the long tap is consumed without effect, and returning true
                // keeps the tap listener from also firing.
                if (mActivity.getStateOfLibrary() == LibraryActivity.StateOfLibrary.NORMAL) {
                    toggleDeletingModeActive(false);
                    markSelectedItemForDeleting(holder);
                }

                return true;
            }
        });
    }

    /**
     * Locked mode sets LOCKED_DELETING and otherwise DELETING. markSelectedItemForDeleting leaves
     * deleting mode, once nothing is marked, only from DELETING. The callback is told that
     * deleting mode is on in both cases.
     */
    public void toggleDeletingModeActive(boolean lockedMode) {
        mActivity.setStateOfLibrary(lockedMode ? LibraryActivity.StateOfLibrary.LOCKED_DELETING : LibraryActivity.StateOfLibrary.DELETING);
        mCallBack.toggleDeletingMode(true);
    }

    /**
     * Collects the catalogs at the marked positions, removes them from the list, passes them to
     * the callback, then clears the marks and returns to normal state. All catalogs are read
     * before any is removed, and removal goes by object, so no position is read from an already
     * shortened list.
     */
    public void deleteSelectedCatalogs() {
        ArrayList<Catalog> listOfCatalogsToDelete = new ArrayList<>();

        Iterator<Integer> iterator = mListOfIndexForItemsToDelete.iterator();
        while (iterator.hasNext()) {
            int positionToDelete = iterator.next();
            Catalog catalog = mListOfCatalogs.get(positionToDelete);
            listOfCatalogsToDelete.add(catalog);
            iterator.remove();
            notifyItemRemoved(positionToDelete);
        }

        for (Catalog catalog : listOfCatalogsToDelete) {
            mListOfCatalogs.remove(catalog);
        }

        mCallBack.deleteListOfSelectedCatalogs(listOfCatalogsToDelete);

        mListOfIndexForItemsToDelete = new ArrayList<>();
        mActivity.setStateOfLibrary(LibraryActivity.StateOfLibrary.NORMAL);
        mCallBack.toggleDeletingMode(false);
        // A full refresh follows the per-item removals, so every remaining card rebinds at its new
        // position.
        notifyDataSetChanged();
    }

    /**
     * Marks every position not yet marked whose catalog is not locked against auto delete.
     * Example: with three catalogs where the second is locked, positions 0 and 2 are added.
     */
    public void selectAllItems() {
        for (int i = 0; i < mListOfCatalogs.size(); i++) {
            if (!mListOfIndexForItemsToDelete.contains(i) && !mListOfCatalogs.get(i).getAutoDeletePrevention()) {
                mListOfIndexForItemsToDelete.add(i);
            }
        }
        notifyDataSetChanged();
    }

    public void resetAllViewItemsToNormalState() {
        // Swaps in an empty list before notifying, so the rebinds that notifyItemChanged triggers
        // find no marks and clear each previously marked card's overlay.
        ArrayList<Integer> previouslyMarkedPositions = mListOfIndexForItemsToDelete;
        mListOfIndexForItemsToDelete = new ArrayList<>();
        mActivity.setStateOfLibrary(LibraryActivity.StateOfLibrary.NORMAL);
        for (Integer position : previouslyMarkedPositions) {
            notifyItemChanged(position);
        }
    }

    private void markSelectedItemForDeleting(LibraryItemViewHolder holder) {
        // Toggles by adapter position: an unmarked card gets the overlay and is added, and a
        // marked card loses it and is removed. Integer.valueOf makes remove drop the matching
        // value rather than the element at that index.
        boolean markedForDeleting = mListOfIndexForItemsToDelete.contains(holder.getAdapterPosition());
        if (!markedForDeleting) {

            holder.mOverlayForDeleting.setForeground(new ColorDrawable(mActivity.getResources().getColor(R.color.light_grey_transparent)));
            holder.mCheckMarkImageView.setVisibility(View.VISIBLE);
            holder.mOverlayForDeleting.bringToFront();
            holder.mCheckMarkImageView.bringToFront();

            mListOfIndexForItemsToDelete.add(holder.getAdapterPosition());
        } else {
            holder.mOverlayForDeleting.setForeground(null);
            holder.mCheckMarkImageView.setVisibility(View.GONE);

            mListOfIndexForItemsToDelete.remove(Integer.valueOf(holder.getAdapterPosition()));

        }

        // Unmarking the last card leaves deleting mode only from DELETING. In LOCKED_DELETING the
        // state stays, even with nothing marked.
        if (mListOfIndexForItemsToDelete.size() == 0 && mActivity.getStateOfLibrary() == LibraryActivity.StateOfLibrary.DELETING) {
            mActivity.toggleDeletingMode(false);
            resetAllViewItemsToNormalState();
        }
    }

    /**
     * Returns the adapter's own list, so the caller can keep it and later pass it back to
     * restoreDeleteStatePositions.
     */
    public ArrayList<Integer> getListOfPositionsToRestoreDeletingState() {
        return mListOfIndexForItemsToDelete;
    }

    /**
     * Adopts the given list and sets the activity state but redraws nothing; the marks show on
     * cards as they are next bound.
     */
    public void restoreDeleteStatePositions (ArrayList<Integer> listOfPositionsToRestore, LibraryActivity.StateOfLibrary stateOfLibrary) {
        this.mListOfIndexForItemsToDelete = listOfPositionsToRestore;
        mActivity.setStateOfLibrary(stateOfLibrary);
    }


    /**
     * Each tap starts a pool task that pauses a running download, or else resumes or starts one.
     * The flag flips only when that step succeeds; otherwise a short error toast is shown.
     */
    private void setPauseResumeDownloadOnClick(final LibraryItemViewHolder holder, final Catalog catalog) {
        holder.mToggleDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AsyncTask<Void, Void, Boolean> downloadingTask = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        Boolean success;
                        if (holder.mIsDownloading) {
                            DownloadManager dlManager = new DownloadManager();
                            dlManager.pauseDownload(catalog);
                            success = true;
                        } else {
                            success = resumeOrStartDownload(catalog);

                        }
                        return success;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (result) {
                            holder.mIsDownloading = !holder.mIsDownloading;
                            setupDownloadButton(holder);
                        } else {
                            final String errorDownloading = ResourcesUtilities.getStringWithDefaultPublicationTerm(R.string.error_downloading);
                            Toast.makeText(holder.mToggleDownloadButton.getContext(), errorDownloading, Toast.LENGTH_SHORT).show();
                        }

                    }
                };
                downloadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @NonNull
    private Boolean resumeOrStartDownload(Catalog catalog) {
        Boolean b;
        DownloadManager dlManager = new DownloadManager();
        DownloadInfo downloadInfo = dlManager.getDownloadInfo(catalog);
        if (downloadInfo == null || downloadInfo.mStatus == 200) {
            try {
                final AuthenticateResponse authResponse = Authenticate.authenticate(catalog);
                if (authResponse != null && authResponse.getError() == null) {
                    b = dlManager.startDownload(catalog, authResponse);
                } else {
                    b = false;
                }
            } catch (IOException e) {
                L.e(TAG, e.getMessage(), e);
                b = false;
            }

        } else {
            b = dlManager.resumeDownload(catalog);
        }
        return b;
    }

    private void preventAutoDeleteOnClick(final LibraryItemViewHolder holder, final Catalog catalog) {
        holder.mAutoDeletePrevention.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The flag is flipped on the catalog object before the database write. The icon
                // and toast follow only when the write reports success, and the toast appears only
                // when the catalog has just become locked.
                catalog.setAutoDeletePrevention(!catalog.getAutoDeletePrevention());
                AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return DatabaseHelper.getDatabaseHelper().updateCatalogPreventAutoDeleteState(catalog);
                    }

                    @Override
                    protected void onPostExecute(Boolean didDatabaseUpdate) {
                        super.onPostExecute(didDatabaseUpdate);
                        if (didDatabaseUpdate) {
                            setPreventAutoDeleteIcon(holder, catalog);
                            if (catalog.getAutoDeletePrevention()) {
                                Toast.makeText(v.getContext(), R.string.autoDeletePrevented, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                };
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    private void setPreventAutoDeleteIcon(LibraryItemViewHolder holder, Catalog catalog) {
        // Shows a closed lock when the catalog is kept from auto delete and an open lock
        // otherwise, tinted after the drawable is replaced.
        holder.mAutoDeletePrevention.setImageDrawable(catalog.getAutoDeletePrevention() ? mActivity.getResources().getDrawable(R.drawable.ic_lock_white) : mActivity.getResources().getDrawable(R.drawable.ic_lock_open_white));
        UIHelper.paintDrawableWithAccentColor(holder.mAutoDeletePrevention.getDrawable());
    }

    @Override
    public int getItemCount() {
        return mListOfCatalogs.size();
    }
}
