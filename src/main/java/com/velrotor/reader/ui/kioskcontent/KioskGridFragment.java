/*
 * Shows a grid of provisionals, either handed in through the arguments or fetched for a customer,
 * and with the archive enabled lets the user extend it by pull-to-refresh, endless scrolling and a
 * date picker. Every source of items passes through sortAndFilterProvisionals, which merges into
 * mProvisionals, skips duplicates and anything published on or after mCutoffDate, and keeps the
 * list newest first. mProvisionals is the list passed to GridKioskAdapter and to the endless
 * scroll listener, and the merges in retrieveProvisionals, pull-to-refresh and paging are followed
 * by notifyDataSetChanged and updateProvisionalList. mCalendar is shared by the date picker and
 * the date search, so the last day searched becomes the picker's next starting day. A null result
 * from any background fetch leaves the grid as it is.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.app.DatePickerDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Toast;

import com.velrotor.reader.Application;
import com.velrotor.reader.ArchiveSearchActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.view.EndlessScrollListenerWithMaxDate;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class KioskGridFragment extends Fragment implements KioskFragmentPagerAdapter.NotifyKioskContent {
    private static final String TAG = KioskGridFragment.class.getSimpleName();
    /**
     * Argument and saved-state key for the customer whose provisionals are fetched in onCreateView
     * when no list is handed in.
     */
    private static final String CUSTOMER_PREFIX = "com.velrotor.areader.customer_prefix_in_grid_kiosk_fragment";
    private static final String ENABLE_ARCHIVE = "com.velrotor.areader.enable_archive";
    private static final String KIOSK_DEMO_PROVISIONAL = "com.velrotor.areader.kiosk_demo_provisional";

    private static final String PROVISIONAL_LIST_KEY = "com.velrotor.reader.archive_kiosk_fragment_provisional_list";
    /**
     * Used both as an argument key and as a saved-state key for the cutoff date.
     */
    private static final String MAX_PROVISIONAL_DATE = "com.velrotor.reader.archive_kiosk_fragment_max_provisional_date";
    /**
     * These keys are used only by onSaveInstanceState and the restore in onCreate.
     */
    private final String RESTORE_PROVISIONAL_LIST_KEY = "com.velrotor.reader.list_of_provisionals_in_archive_kiosk_fragment";
    private final String RESTORE_DEMO_STATE = "com.velrotor.reader.demo_state_in_grid";
    private final String RESTORE_ARCHIVE_ENABLE = "com.velrotor.reader.archive_state_in_grid";

    private GridKioskAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private GridLayoutManager mLayoutManager;
    private EndlessScrollListenerWithMaxDate mEndlessScrollListener;
    private KioskActivity mKioskActivity;
    /**
     * Passed to the adapter and to the endless scroll listener; after onCreate it is only changed
     * in place, by clear, add and sort.
     */
    private ArrayList<Provisional> mProvisionals = new ArrayList<>();
    private Resources mResources;

    /**
     * Fixed when the fragment is constructed: 2 columns on a big screen or in landscape, otherwise
     * 1.
     */
    final int amountOfGridSpans = Screen.isBigScreen() || Screen.isInLandscape() ? 2 : 1;
    /**
     * Restored from saved state only while the has_demo_catalog_been_downloaded preference is
     * false; otherwise it stays null after a restore.
     */
    private Provisional mDemoProvisional;
    /**
     * Turns on pull-to-refresh, endless scroll and the date button; when false the grid only
     * reports its scrolling to the activity.
     */
    private boolean mArchiveEnable;
    /**
     * Counts the days checkForProvisionalOnSelectedDate has stepped past the picked date; reset to
     * 0 before each search and capped so at most 366 extra days are tried.
     */
    private int mDaysSearchedAhead = 0;
    /**
     * Set when the search had to move past the picked date, and cleared once the snackbar for it
     * is shown.
     */
    private boolean mShowErrorMessage;
    /**
     * Bounds for the date picker and for the check in onDateSet; both start at the current time
     * and are replaced when the minimum-date lookup finishes.
     */
    private Date mMinDate;
    private Date mMaxDate;
    private FloatingActionButton mArchiveFab;
    /**
     * Exclusive upper bound on published dates: items whose published string compares equal or
     * greater are dropped. The comparison is on strings, which follows date order for yyyy-MM-dd
     * values.
     */
    private String mCutoffDate = DateHelper.max();
    private String mTitle = Application.getAppContext().getString(R.string.archive);
    /**
     * The same object is used by the picker, retrieveProvisionals and
     * checkForProvisionalOnSelectedDate, and the search mutates it.
     */
    private Calendar mCalendar = Calendar.getInstance();
    /**
     * An empty value means no fetch is started in onCreateView.
     */
    private String mCustomer = "";

    /**
     * Builds a fragment from a ready list. The list is copied into an ArrayList so it can be
     * stored as a Serializable argument; items on or after maxProvisionalDate are dropped later in
     * onCreate.
     */
    public static KioskGridFragment newInstance(List<Provisional> listOfProvisionals, String maxProvisionalDate, boolean enableArchive, Provisional demoProvisional) {
        ArrayList<Provisional> arrayListOfProvisionals = new ArrayList<>(listOfProvisionals);
        KioskGridFragment fragment = new KioskGridFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(PROVISIONAL_LIST_KEY, arrayListOfProvisionals);
        bundle.putString(MAX_PROVISIONAL_DATE, maxProvisionalDate);
        bundle.putSerializable(KIOSK_DEMO_PROVISIONAL, demoProvisional);
        bundle.putBoolean(ENABLE_ARCHIVE, enableArchive);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds a fragment with no list; because its list stays empty, onCreateView fetches the
     * customer's provisionals in the background.
     */
    public static KioskGridFragment newInstance(String customer, boolean enableArchive, Provisional demoProvisional) {
        KioskGridFragment fragment = new KioskGridFragment();
        Bundle bundle = new Bundle();
        bundle.putString(CUSTOMER_PREFIX, customer);
        bundle.putSerializable(KIOSK_DEMO_PROVISIONAL, demoProvisional);
        bundle.putBoolean(ENABLE_ARCHIVE, enableArchive);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Restores state or reads the arguments, then, with the archive enabled, starts the lookup of
     * the earliest pickable date. Saved state takes priority, so a recreated fragment keeps its
     * merged list and cutoff instead of going back to the argument list.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mKioskActivity = (KioskActivity) getActivity();
        mResources = Application.getAppContext().getResources();

        if (savedInstanceState != null) {
            mProvisionals = (ArrayList<Provisional>) savedInstanceState.getSerializable(RESTORE_PROVISIONAL_LIST_KEY);
            if (!ReaderPreferenceUtilities.getPreferenceBoolean("has_demo_catalog_been_downloaded")) {
                mDemoProvisional = (Provisional) savedInstanceState.getSerializable(RESTORE_DEMO_STATE);
            }
            mArchiveEnable = savedInstanceState.getBoolean(RESTORE_ARCHIVE_ENABLE, false);
            // The second argument keeps the field's current value when the key is absent.
            mCutoffDate = savedInstanceState.getString(MAX_PROVISIONAL_DATE, mCutoffDate);
            mCustomer = savedInstanceState.getString(CUSTOMER_PREFIX, mCustomer);
        } else if (getArguments() != null) {
            // A missing flag falls back to the debug preference.
            mArchiveEnable = getArguments().getBoolean(ENABLE_ARCHIVE, DebugPrefsUtil.isArchiveEnabled());
            mDemoProvisional = (Provisional) getArguments().getSerializable(KIOSK_DEMO_PROVISIONAL);
            // A list argument wins; the customer argument is only read when no list was given.
            if (getArguments().containsKey(PROVISIONAL_LIST_KEY)) {
                ArrayList<Provisional> provisionals = (ArrayList<Provisional>) getArguments().getSerializable(PROVISIONAL_LIST_KEY);
                mCutoffDate = getArguments().getString(MAX_PROVISIONAL_DATE, mCutoffDate);
                if (provisionals != null) {
                    for (Provisional provisional : provisionals) {
                        // Only items published strictly before the cutoff are kept, the same rule
                        // sortAndFilterProvisionals applies later.
                        int compare = provisional.getPublished().compareTo(mCutoffDate);
                        if (compare < 0) {
                            mProvisionals.add(provisional);
                        }
                    }
                }
            } else if (getArguments().containsKey(CUSTOMER_PREFIX)) {
                mCustomer = getArguments().getString(CUSTOMER_PREFIX);
            }
        }

        if (mArchiveEnable) {
            // Both bounds start at the current time so the picker has limits even if the button is
            // pressed before the lookup returns or its result fails to parse.
            mMinDate = mCalendar.getTime();
            mMaxDate = mCalendar.getTime();
            // The lookup uses the activity's customer prefix, not mCustomer, and runs on
            // AsyncTask's thread pool executor rather than the serial one.
            new ArchiveSearchActivity.GetMinMaxDateFromCustomer(mKioskActivity.getCustomerPrefix(), ArchiveSearchActivity.GetMinMaxDateFromCustomer.DateFormatFromStructure.MIN_DATE) {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);

                    // The result is parsed as yyyy-MM-dd; a ParseException leaves any bound not
                    // yet parsed at its earlier value.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        mMinDate = sdf.parse(result);
                        // The maximum pickable date is the published date of the first item in
                        // mProvisionals, while it has one. The hour is set to 23 so that the
                        // picked day, set to midnight in onDateSet, still falls within the limit.
                        if (mProvisionals.size() > 0) {
                            mMaxDate = sdf.parse(mProvisionals.get(0).getPublished());
                            mMaxDate.setHours(23);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Saves the list, flags, demo item, cutoff and customer for onCreate; the list uses its own
     * key, while the cutoff and customer reuse their argument keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        /**
         * Save provisionals here
         */

        outState.putSerializable(RESTORE_PROVISIONAL_LIST_KEY, mProvisionals);
        outState.putSerializable(RESTORE_ARCHIVE_ENABLE, mArchiveEnable);
        outState.putSerializable(RESTORE_DEMO_STATE, mDemoProvisional);
        outState.putString(MAX_PROVISIONAL_DATE, mCutoffDate);
        outState.putString(CUSTOMER_PREFIX, mCustomer);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.archive_kiosk_fragment, container, false);
        initiateVariables(rootView);

        // Fetches only when nothing was handed in or restored and a customer is known; a restored
        // list is shown without a new request.
        if (mProvisionals.size() == 0 && !TextUtils.isEmpty(mCustomer)) {
            new com.velrotor.reader.utilities.android.AsyncTask<Void, Void, List<Provisional>>() {
                @Override
                protected List<Provisional> doInBackground(Void... params) {
                    List<Provisional> provisionals;
                    try {
                        provisionals = Provisional.getProvisionals(mCustomer, "", "", Bias.EMPTY);
                    } catch (IOException e) {
                        L.e(TAG, "IOException: " + e.getMessage(), e);
                        // Unable to load provisionals, so build an empty list
                        provisionals = new ArrayList<>();
                    }
                    return provisionals;
                }

                @Override
                protected void onPostExecute(List<Provisional> provisionals) {
                    // setupAdapter runs on every outcome, so a failed fetch still ends in a
                    // working, empty grid.
                    mProvisionals.addAll(provisionals);
                    setupAdapter();
                }
            }.executeOnExecutor(com.velrotor.reader.utilities.android.AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            setupAdapter();
        }

        return rootView;
    }

    /**
     * Sorts the current list, binds a new adapter to it and then chooses the scroll behaviour.
     * Passing mProvisionals to sortAndFilterProvisionals adds nothing, since each item finds
     * itself as a duplicate, so the call only sorts it newest first.
     */
    private void setupAdapter() {
        sortAndFilterProvisionals(mProvisionals);
        mAdapter = new GridKioskAdapter(mKioskActivity, mProvisionals, mDemoProvisional);
        mRecyclerView.setAdapter(mAdapter);

        // The loading row returns amountOfGridSpans, so its width equals the layout manager's span
        // count, for example 2 in landscape; every other view type takes one column.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The loading row spans the whole row
                switch (mAdapter.getItemViewType(position)) {
                    case GridKioskAdapter.LOADING_CONTENT:
                        return amountOfGridSpans;
                    default:
                        return 1;
                }
            }
        });

        // setOnScrollListener replaces any earlier listener, so the endless scroll listener and
        // the activity-scrolling listener below are never installed together.
        if (mArchiveEnable) {
            setupPullToRefresh();
            setupEndlessScroll();
            setupFab();
        } else {
            // Without the archive the swipe gesture is disabled, and the scroll listener only
            // forwards scrolling.
            mRefreshLayout.setEnabled(false);
            RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // A null first child means no rows are laid out, and no offset is reported
                    // then.
                    final View firstChild = mRecyclerView.getChildAt(0);
                    if (firstChild != null) {
                        // The activity receives both the accumulated offset from
                        // computeVerticalScrollOffset and this event's delta dy.
                        final int scrollY = mRecyclerView.computeVerticalScrollOffset();
                        mKioskActivity.scrollKioskContent(scrollY, dy);
                    }
                }
            };

            if (mRecyclerView != null) {
                mRecyclerView.setOnScrollListener(onScrollListener);
            }
        }
    }

    /**
     * Opens a date picker starting at mCalendar's day and limited to mMinDate through mMaxDate; a
     * valid pick sets mCalendar and starts retrieveProvisionals.
     */
    private void setupFab() {
        mArchiveFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(mKioskActivity,
                    new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // The time is set to 00:00:00 so the pick is compared as the start of
                            // that day.
                            mCalendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                            // Both bounds are inclusive; a pick outside them only shows a toast
                            // and nothing is fetched.
                            if (mMaxDate.getTime() >= mCalendar.getTime().getTime()
                                && mMinDate.getTime() <= mCalendar.getTime().getTime()) {
                                retrieveProvisionals();
                            } else {
                                Toast.makeText(Application.getAppContext(), "Unable to pick that date", Toast.LENGTH_LONG).show();
                            }
                        }
                    }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
                // The bounds are read each time the button is pressed, so once the minimum-date
                // lookup has finished its values apply.
                datePickerDialog.getDatePicker().setMinDate(mMinDate.getTime());
                datePickerDialog.getDatePicker().setMaxDate(mMaxDate.getTime());
                datePickerDialog.show();
            }
        });

        // Initial visibility follows whether this page is visible to the user; setUserVisibleHint
        // keeps it in step afterwards.
        if (getUserVisibleHint()) {
            mArchiveFab.show();
        } else {
            mArchiveFab.hide();
        }
    }

    /**
     * Fetches provisionals for the date in mCalendar, replaces the grid contents with them when
     * any come back, and scrolls to the first item published on that day or the nearest later day
     * found. The activity spinner is on for the whole request and switched off in onPostExecute on
     * every outcome.
     */
    private void retrieveProvisionals() {
        // This is not a copy but the same object as mCalendar, so the search below advances the
        // shared calendar.
        final Calendar calendarWithTheSelectedDate = mCalendar;
        mKioskActivity.setSpinnerState(true);
        new com.velrotor.reader.utilities.android.AsyncTask<Void, Void, ArrayList<Provisional>>() {
            @Override
            protected ArrayList<Provisional> doInBackground(Void... params) {
                ArrayList<Provisional> list;
                // An empty grid has no item to take the customer and folder from
                if (mProvisionals.size() == 0) return null;
                try {
                    list = new ArrayList<>();
                    // After sorting, index 0 is the newest item in the grid.
                    String customer = mProvisionals.get(0).getCustomer();
                    String folderId = getFolderId();
                    // The request date is the picked day in createDateString's format, with
                    // Bias.EMPTY.
                    List<Provisional> provisionals = Provisional.getProvisionals(customer, folderId, createDateString(calendarWithTheSelectedDate), Bias.EMPTY);
                    list.addAll(provisionals);
                } catch (IOException e) {
                    L.e(TAG, e.getMessage(), e);
                    list = null;
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<Provisional> provisionals) {
                // A null result means the fetch failed with an IOException, and nothing in the
                // view is updated but the spinner.
                if (provisionals != null) {
                    // An empty result keeps the old items; a non-empty one replaces them, since
                    // the merge that follows then dedupes only against items of the new result.
                    if (provisionals.size() > 0) {
                        mProvisionals.clear();
                    }
                    sortAndFilterProvisionals(provisionals);
                    mAdapter.notifyDataSetChanged();
                    // Formatted before the search below moves the calendar forward, so the message
                    // names the day the user picked rather than the day found.
                    String dateForErrorMessage = DateHelper.convertYYYYMMDD2Format(createDateString(calendarWithTheSelectedDate), mResources.getString(R.string.archive_kiosk_date));
                    // Reset before the search, or an earlier search would shorten this one's
                    // look-ahead.
                    mDaysSearchedAhead = 0;
                    int positionInProvisionalList = checkForProvisionalOnSelectedDate(calendarWithTheSelectedDate);

                    if (mShowErrorMessage) {
                        String errorMessage;
                        // A position of -1 means nothing was found within the look-ahead, so only
                        // the picked date is named; otherwise the message names both the picked
                        // date and the found item's date.
                        if (positionInProvisionalList < 0 || positionInProvisionalList >= mProvisionals.size()) {
                            errorMessage = mResources.getString(R.string.publication_not_found, dateForErrorMessage);
                        } else {
                            errorMessage = mResources.getString(R.string.selected_provisional_not_found, dateForErrorMessage, DateHelper.convertYYYYMMDD2Format(mProvisionals.get(positionInProvisionalList).getPublished(), mResources.getString(R.string.archive_kiosk_date)));
                        }
                        Snackbar.make(mKioskActivity.findViewById(R.id.main_content), errorMessage, Snackbar.LENGTH_LONG).show();
                        mShowErrorMessage = false;
                    }

                    // The target is the kiosk_content_span_count integer resource plus the found
                    // position; with a resource value of 2 and a match at index 5 it is 7.
                    mRecyclerView.smoothScrollToPosition(Application.getAppContext().getResources().getInteger(R.integer.kiosk_content_span_count) + positionInProvisionalList);
                    // The listener is handed the list after every change here, as after refresh
                    // and paging.
                    mEndlessScrollListener.updateProvisionalList(mProvisionals);
                }
                mKioskActivity.setSpinnerState(false);
            }
        }.executeOnExecutor(com.velrotor.reader.utilities.android.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Empty when the debug preference to show every folder is on; otherwise reads index 0, so the
     * list must not be empty then.
     */
    private String getFolderId() {
        return DebugPrefsUtil.isArchiveShowsProvisionalsFromAllFoldersEnabled() ? "" : mProvisionals.get(0).getFolderId();
    }

    /**
     * Returns the index of the first item whose published string equals the calendar's date,
     * stepping the calendar forward one day per recursive call when there is none. Example: if the
     * picked day has no item and the next day's is at index 4, the first call finds nothing,
     * raises mDaysSearchedAhead to 1, sets mShowErrorMessage, moves the calendar a day, and the
     * nested call returns 4. It returns -1 on an empty list or once the counter passes 365.
     */
    private int checkForProvisionalOnSelectedDate(Calendar dateForNewProvisional) {
        int positionInProvisionalList = -1;
        for (int i = 0; i < mProvisionals.size(); i++) {
            if (mProvisionals.get(i).getPublished().equals(createDateString(dateForNewProvisional))) {
                positionInProvisionalList = i;
                break;
            }
        }

        // A match on the picked day itself skips this branch, so mShowErrorMessage stays false and
        // no snackbar is shown.
        if (positionInProvisionalList == -1 && mDaysSearchedAhead <= 365 && mProvisionals.size() > 0) {
            mDaysSearchedAhead++;
            mShowErrorMessage = true;
            // This mutates the caller's calendar, which in retrieveProvisionals is mCalendar
            // itself. The next date picker therefore opens on the last day tried.
            dateForNewProvisional.add(Calendar.DATE, 1);
            positionInProvisionalList = checkForProvisionalOnSelectedDate(dateForNewProvisional);
        }
        return positionInProvisionalList;
    }

    /**
     * Formats the date as year-month-day with month and day padded to two digits, matching the
     * yyyy-MM-dd published strings compared against it. Calendar months start at 0, so index 0
     * gives "01" and index 10 gives "11"; day 7 gives "07" and day 15 stays "15". The "01" branch
     * is only taken for a month index above 11.
     */
    @NonNull
    private String createDateString(Calendar calendar) {
        int dayOfTheMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int indexOfMonth = calendar.get(Calendar.MONTH);

        return new StringBuilder().append(calendar.get(Calendar.YEAR))
            .append("-")
            .append(indexOfMonth + 1 <= 12
                ? (indexOfMonth + 1 < 10) ? "0" + (indexOfMonth + 1) : (indexOfMonth + 1)
                : "01")
            .append("-")
            .append((dayOfTheMonth < 10) ? "0" + dayOfTheMonth : dayOfTheMonth).toString();
    }

    /**
     * Finds the views, attaches the grid layout and shows the date button only with the archive
     * enabled. Must run before setupAdapter, which uses the recycler view, layout manager, refresh
     * layout and button set here.
     */
    private void initiateVariables(View rootView) {
        mLayoutManager = new GridLayoutManager(Application.getAppContext(), amountOfGridSpans);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.archive_recycler_view);
        mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.archive_swipe_refresh_layout);
        mArchiveFab = (FloatingActionButton) rootView.findViewById(R.id.archive_fab);
        if (mArchiveEnable) {
            mArchiveFab.setVisibility(View.VISIBLE);
        } else {
            mArchiveFab.setVisibility(View.GONE);
        }

        mRecyclerView.setLayoutManager(mLayoutManager);
        // Only the top padding is replaced, with the top_margin_to_kiosk_content dimension; the
        // other three sides keep their layout values.
        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), Application.getAppContext().getResources().getDimensionPixelSize(R.dimen.top_margin_to_kiosk_content), mRecyclerView.getPaddingRight(), mRecyclerView.getPaddingBottom());
    }

    /**
     * Fetches items with Bias.FUTURE from the newest item's date and merges them in; the refresh
     * indicator is stopped on every outcome, including an empty list or an IOException.
     */
    private void setupPullToRefresh() {
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new com.velrotor.reader.utilities.android.AsyncTask<Void, Void, ArrayList<Provisional>>() {
                    @Override
                    protected ArrayList<Provisional> doInBackground(Void... params) {
                        // Requests provisionals newer than the first one in the list
                        ArrayList<Provisional> listOfProvisionals = mAdapter.getListOfProvisionals();
                        if (listOfProvisionals.size() > 0) {
                            Provisional lastProvisionalInList = listOfProvisionals.get(0);

                            try {
                                ArrayList<Provisional> list = new ArrayList<>();

                                String customer = lastProvisionalInList.getCustomer();
                                // The folder comes straight from that item here, not through
                                // getFolderId.
                                String folderId = lastProvisionalInList.getFolderId();
                                List<Provisional> provisionals = Provisional.getProvisionals(customer, folderId, lastProvisionalInList.getPublished(), Bias.FUTURE);
                                list.addAll(provisionals);
                                return list;
                            } catch (IOException e) {
                                L.e(TAG, e.getMessage(), e);
                                return null;
                            }
                        } else {
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(ArrayList<Provisional> provisionals) {
                        if (provisionals != null) {
                            // The merge still drops anything published on or after mCutoffDate, so
                            // the cutoff limits what a refresh can add.
                            sortAndFilterProvisionals(provisionals);
                            mAdapter.notifyDataSetChanged();
                            mEndlessScrollListener.updateProvisionalList(mProvisionals);
                        }
                        mRefreshLayout.setRefreshing(false);
                    }
                }.executeOnExecutor(com.velrotor.reader.utilities.android.AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * When the listener asks for more, a full-width loading row is shown and items are fetched
     * with Bias.EMPTY from the oldest item's date, then merged.
     */
    private void setupEndlessScroll() {
        // The listener is handed mProvisionals and is refreshed with updateProvisionalList after
        // every merge.
        mEndlessScrollListener = new EndlessScrollListenerWithMaxDate(mLayoutManager, mProvisionals) {
            @Override
            public void onLoadMore(String newDate) {
                // The loading row is shown before the request starts and removed in onPostExecute.
                mAdapter.setLoading(true);
                mAdapter.notifyDataSetChanged();
                new com.velrotor.reader.utilities.android.AsyncTask<Void, Void, ArrayList<Provisional>>() {
                    @Override
                    protected ArrayList<Provisional> doInBackground(Void... params) {
                        // Requests provisionals starting from the last one in the list
                        ArrayList<Provisional> listOfProvisionals = mAdapter.getListOfProvisionals();
                        if (listOfProvisionals.size() > 0) {
                            Provisional lastProvisionalInList = listOfProvisionals.get(listOfProvisionals.size() - 1);

                            try {
                                ArrayList<Provisional> list = new ArrayList<>();

                                String customer = lastProvisionalInList.getCustomer();
                                // Unlike pull-to-refresh, the folder here goes through
                                // getFolderId, so the all-folders debug preference applies.
                                String folderId = getFolderId();
                                List<Provisional> provisionals = Provisional.getProvisionals(customer, folderId, lastProvisionalInList.getPublished(), Bias.EMPTY);
                                list.addAll(provisionals);
                                return list;
                            } catch (IOException e) {
                                L.e(TAG, e.getMessage(), e);
                                return null;
                            }
                        } else {
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(ArrayList<Provisional> provisionals) {
                        if (provisionals != null) {
                            // Duplicates by customer and catalog are skipped, so items overlapping
                            // what is already shown are not added twice.
                            sortAndFilterProvisionals(provisionals);
                            mEndlessScrollListener.updateProvisionalList(mProvisionals);
                        }
                        // Loading is cleared on every outcome, including a failed request.
                        mAdapter.setLoading(false);
                        mAdapter.notifyDataSetChanged();
                    }
                }.executeOnExecutor(com.velrotor.reader.utilities.android.AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void allItemIsInTheList() {

            }
        };

        // While the archive is enabled this is the grid's only scroll listener.
        mRecyclerView.setOnScrollListener(mEndlessScrollListener);
        mEndlessScrollListener.setKioskActivity(mKioskActivity);
    }

    /**
     * Merges new items into mProvisionals and re-sorts it newest first. A new item is skipped when
     * an existing one has the same customer and a catalog equal by ==, or when its published
     * string is not before mCutoffDate; items added earlier in the same call count as existing.
     * Callers must notify the adapter afterwards, since this method does not.
     */
    public void sortAndFilterProvisionals(ArrayList<Provisional> listOfNewProvisionalsToAdd) {
        for (Provisional newProvisionalToAdd : listOfNewProvisionalsToAdd) {
            boolean provisionalAlreadyInList = false;
            for (Provisional provisionalInList : mProvisionals) {
                if (provisionalInList.getCustomer().equals(newProvisionalToAdd.getCustomer()) && provisionalInList.getCatalog() == newProvisionalToAdd.getCatalog()) {
                    provisionalAlreadyInList = true;
                    break;
                }
            }
            int compare = newProvisionalToAdd.getPublished().compareTo(mCutoffDate);
            if (!provisionalAlreadyInList && compare < 0) {
                mProvisionals.add(newProvisionalToAdd);
            }
        }
        // The comparison is negated, so a published value ending -10 sorts before one ending -03
        // in the same month; Collections.sort is stable, so equal dates keep their relative order.
        Collections.sort(mProvisionals, new Comparator<Provisional>() {
            @Override
            public int compare(Provisional lhs, Provisional rhs) {
                return lhs.getPublished().compareTo(rhs.getPublished()) * -1;
            }
        });
    }

    @Override
    public void notifyNewKioskContentSelected() {
        // Do nothing
    }

    /**
     * Posted so the jump to the top runs from the view's message queue; skipped when there is no
     * view yet or the fragment is not added.
     */
    @Override
    public void setScrollY() {
        if ((mRecyclerView != null) && isAdded()) {
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    mRecyclerView.scrollToPosition(0);
                }
            });
        }
    }

    /**
     * Defaults to the archive string, read when the fragment is constructed, unless setTitle
     * replaced it.
     */
    @Override
    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * This can be called before onCreateView, so the button is null-checked; its translation is
     * reset to 0 before it is shown or hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (mArchiveFab != null && mArchiveEnable) {
            mArchiveFab.setTranslationY(0);
            if (getUserVisibleHint()) {
                mArchiveFab.show();
            } else {
                mArchiveFab.hide();
            }
        }
    }
}
