/*
 * Drives paged loading for a RecyclerView of provisional editions. On each scroll event it checks
 * whether the end of the list is near. If so, it asks the subclass for editions older than the
 * last entry's published date, or reports the list complete once that date equals the customer's
 * earliest date. That earliest date is fetched asynchronously at construction, so until it arrives
 * the comparison uses the default epoch date. Scroll offsets also go to an optional kiosk activity
 * so it can move its own content.
 */
package com.velrotor.reader.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velrotor.reader.ArchiveSearchActivity;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.android.AsyncTask;

import java.util.ArrayList;

public abstract class EndlessScrollListenerWithMaxDate extends RecyclerView.OnScrollListener {

	private final String TAG = EndlessScrollListenerWithMaxDate.class.getSimpleName();
    private KioskActivity mKioskActivity;

	private boolean mWorkingThreadRunning = false;
	int mPreviousTotalAmountOfItems;
	/**
	 * Loading starts when no more than this many items lie past the visible window.
	 */
	int visibleThreshold = Screen.isBigScreen() ? 4 : 2;
	int firstVisibleItem , visibleItemCount , itemCountInTheList;
	private LinearLayoutManager mLinearLayoutManager;

    private ArrayList<Provisional> mListOfProvisionals = new ArrayList<>();

    private String mMinDate = "1970-01-01";

	public EndlessScrollListenerWithMaxDate(final LinearLayoutManager linearLayoutManager, final  ArrayList<Provisional> listOfProvisionals ) {
		this.mLinearLayoutManager = linearLayoutManager;
		this.mListOfProvisionals = listOfProvisionals;

		// The customer comes from element 0, so an empty list keeps the default min date.
		if (mListOfProvisionals.isEmpty()) return;
		new ArchiveSearchActivity.GetMinMaxDateFromCustomer(mListOfProvisionals.get(0).getCustomer(), ArchiveSearchActivity.GetMinMaxDateFromCustomer.DateFormatFromStructure.MIN_DATE){
			@Override
			protected void onPostExecute(String maxminDateString) {
				super.onPostExecute(maxminDateString);
				mMinDate = maxminDateString;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Callers must replace the list after each load, because its last element's date drives the
	 * next request and the end-of-list check.
	 */
	public void updateProvisionalList(ArrayList<Provisional> listOfProvisionals) {
		this.mListOfProvisionals = listOfProvisionals;
	}

    public void setKioskActivity(final KioskActivity kioskActivity) {
        mKioskActivity = kioskActivity;
    }

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        if (mKioskActivity != null) {

            View firstChild = recyclerView.getChildAt(0);
            if (firstChild != null) {
                int scrollY = recyclerView.computeVerticalScrollOffset();
                mKioskActivity.scrollKioskContent(scrollY, dy);
            }
        }

		visibleItemCount = recyclerView.getChildCount();
		itemCountInTheList = mLinearLayoutManager.getItemCount();
		firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

		// Example: with 20 items, 5 children on screen and a threshold of 2, loading starts once
		// the first visible position reaches 13 (20-5 <= 13+2). Matching the stored count then
		// blocks repeat triggers until the adapter's item count changes.
		if (( itemCountInTheList - visibleItemCount)<= (firstVisibleItem + visibleThreshold) && !mWorkingThreadRunning && mPreviousTotalAmountOfItems != itemCountInTheList
				&& mListOfProvisionals.size() > 0) {
			mWorkingThreadRunning = true;

			mPreviousTotalAmountOfItems = itemCountInTheList;

			Provisional lastEdition = mListOfProvisionals.get(mListOfProvisionals.size()-1);

			if (lastEdition.getPublished().equals(mMinDate)) {
				allItemIsInTheList();
			} else {
				onLoadMore(lastEdition.getPublished());
			}
			// The flag is cleared within the same call because both callbacks run synchronously
			// here. Repeat triggers are held back by mPreviousTotalAmountOfItems instead.
			mWorkingThreadRunning = false;
		}
	}



	public abstract void onLoadMore(String minPublishingDate);

	public abstract void allItemIsInTheList();
}
