/*
 * Runs an archive search screen in which a query, plus an optional from/to date range picked in a
 * tooltip popup, becomes a search URL. The first page of results fills a recycler list, and
 * further pages are fetched as the user scrolls. The from-date lower bound comes from a customer
 * structure JSON fetched by the nested task GetMinMaxDateFromCustomer. Query, dates, pages and
 * popup visibility go into the saved-instance bundle and are rebuilt in onCreate. Opening a hit
 * checks network and preferences, then opens a downloaded catalog, resumes or starts its download
 * after authentication, or goes through a login screen whose result re-enters open.
 */
package com.velrotor.reader;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.ArchiveSearchParser;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadInfo;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.ui.ToolTip;
import com.velrotor.reader.ui.ToolTipRelativeLayout;
import com.velrotor.reader.ui.ToolTipView;
import com.velrotor.reader.ui.parser.ArchiveSearchXMLParser;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;
import com.velrotor.reader.view.EndlessScrollListenerWithItemCount;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements ToolTipView.ViewGoneCallback so that the tooltip layout can report through viewGone
 * that the date popup has gone, which clears the popup flag that gets saved.
 */
public class ArchiveSearchActivity extends BaseActivity implements ToolTipView.ViewGoneCallback {

    private static final String TAG = ArchiveSearchActivity.class.getSimpleName();

    /**
     * Keys written in onSaveInstanceState and read back in onCreate. A string value is written
     * only when it is non-empty, so the readers fall back to "".
     */
    private final String SEARCH_DATE_FROM_KEY = "com.velrotor.areaderarchive_search_date_from";
    private final String SEARCH_DATE_TO_KEY = "com.velrotor.areader.archive_search_date_to";
    private final String SEARCH_MIN_DATE_KEY = "com.velrotor.areader.archive_search_min_date_for_customer";
    private final String SEARCH_RESULTS_KEY = "com.velrotor.areader.archive_search_results";
    private final String ARCHIVE_POPUP_IS_VISIBLE_KEY = "com.velrotor.areader.archive_popup_visible";
    private final String SEARCH_TOTAL_AMOUNT_OF_ITEMS = "com.velrotor.areader.archive_amount_of_items_total";
    private final String SEARCH_QUERY_KEY = "com.velrotor.areader.archive_search_query";
    private final String MIN_DATE_CALENDAR_KEY = "com.velrotor.areader.min_calender_date";

    /**
     * Set true by each calendar button click and false in viewGone. It is saved so that onCreate
     * can click the button again after recreation.
     */
    private Boolean mIsCalendarViewVisible = false;
    /**
     * Last submitted query, kept as typed; generateSearchUrl trims and lowercases it. The search
     * view only sets it for queries of three or more characters, while onNewIntent sets it without
     * that check.
     */
    private String mSearchQuery = "";
    /**
     * Total hit count taken from the first page. It is handed to the endless scroll listener as
     * its end bound and is saved only when positive.
     */
    private int mTotalAmountOfSearchItemsFound = 0;
    /**
     * Pages shown, in order. performSearch resets it to the first page and each onLoadMore appends
     * one. It is the list the bundle saves, so a restored adapter is rebuilt from it.
     */
    private ArrayList<SearchResultSet> mListOfResults = new ArrayList<>();
    /**
     * Chosen dates in the display format from getCorrectDateFormatString, or "" when not chosen or
     * cleared. generateSearchUrl converts them to yyyy-MM-dd.
     */
    private String mDateFromString = "";
    private String mDateToString = "";
    /**
     * The customer's earliest date in the display format, fetched by setupHint when empty. It
     * stays empty until that fetch finishes, and it serves as both the from-date hint and the
     * default from-date.
     */
    private String mMinDateForCustomer = "";
    /**
     * Lower bound for the from-picker. onCreate sets it to now, and it is later replaced by the
     * parsed customer minimum or by the restored value.
     */
    private Date mMinDate;

    private RecyclerView mRecyclerView;
    private ArchiveSearchAdapter mAdapter;
    private ProgressBar mProgress;
    private SearchView mSearchView;
    private ToolTipView mToolTipView;
    private ToolTipRelativeLayout mToolTipLayout;
    private EndlessScrollListenerWithItemCount mEndlessScrollListenerWithItemCount;
    private ImageButton mCalendarButton;
    private TextView mDateFromTextView;
    private TextView mDateToTextView;
    private ImageButton mDateFromClearButton;
    private ImageButton mDateToClearButton;
    /**
     * The last picked dates, each bounding the other picker: the from-calendar is the to-picker's
     * minimum, and the to-calendar is the from-picker's maximum.
     */
    private Calendar mDateFromCalendar;
    private Calendar mDateToCalendar;
    /**
     * Upper bound for the to-picker, refreshed each time the popup content is wired.
     */
    private Date mCurrentTimeDate;

    /**
     * Binds views and installs listeners before restoring state. The restore block relies on
     * mEndlessScrollListenerWithItemCount and on a wired mCalendarButton, so the setup calls must
     * come first.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive_search);
        getActionBarToolbar();
        //set the view
        mRecyclerView = (RecyclerView) findViewById(R.id.archive_recycler_view);
        mProgress = (ProgressBar) findViewById(R.id.archive_search_spinner);
        mToolTipLayout = (ToolTipRelativeLayout) findViewById(R.id.archive_search_tooltip_layout);
        mCalendarButton = (ImageButton) findViewById(R.id.archive_search_calendar_button);

        // The empty-state layout shows until results exist; a finished search or restore hides it.
        toggleWatermark(true);
        setupSearchView();
        setupCalendarButton();
        setupScrollListener();
        setSpinnerState(false);

        // These are placeholders of now. mMinDate and the from-calendar are overwritten below when
        // a minimum was saved, or later when setupHint fetches it.
        mDateFromCalendar = Calendar.getInstance();
        mDateToCalendar = Calendar.getInstance();
        mCurrentTimeDate = Calendar.getInstance().getTime();
        mMinDate = Calendar.getInstance().getTime();

        mToolTipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                //If we click on the background, remove the tooltip
                if (mToolTipView != null) {
                    mToolTipView.remove();
                    mToolTipView = null;
                }
            }
        });
        //reconstruct state
        if (savedInstanceState != null) {
            // The strings are restored before the click below, so setupDatePickerDialogOnClicks
            // fills the fields and skips the minimum-date fetch when that date is already known.
            mDateFromString = savedInstanceState.getString(SEARCH_DATE_FROM_KEY, "");
            mDateToString = savedInstanceState.getString(SEARCH_DATE_TO_KEY, "");
            mMinDateForCustomer = savedInstanceState.getString(SEARCH_MIN_DATE_KEY, "");
            mSearchQuery = savedInstanceState.getString(SEARCH_QUERY_KEY, "");
            // Pressing the button if the calendar was visible
            if (savedInstanceState.getBoolean(ARCHIVE_POPUP_IS_VISIBLE_KEY)) {
                // Reopens the popup through the listener from setupCalendarButton. mToolTipView is
                // null at this point, so the click creates a tooltip rather than removing one.
                mCalendarButton.performClick();
            }
            if (savedInstanceState.containsKey(MIN_DATE_CALENDAR_KEY)) {
                // This replaces the "now" placeholder set above, so the from-picker's lower bound
                // survives rotation, and so does the to-picker's, the from-calendar.
                mMinDate = (Date) savedInstanceState.getSerializable(MIN_DATE_CALENDAR_KEY);
                mDateFromCalendar.setTime(mMinDate);
            }
            if (savedInstanceState.containsKey(SEARCH_RESULTS_KEY)) {


                // The spinner covers the background rebuild; onPostExecute hides it once the
                // adapter is attached.
                setSpinnerState(true);
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Rebuilds the adapter off the main thread from the saved pages: it is
                        // created with no initial set and gets each page added in saved order. It
                        // is attached to the RecyclerView only in onPostExecute, on the main
                        // thread.
                        mListOfResults = (ArrayList<SearchResultSet>) savedInstanceState.getSerializable(SEARCH_RESULTS_KEY);
                        mAdapter = new ArchiveSearchAdapter(ArchiveSearchActivity.this, null);
                        for (SearchResultSet result : mListOfResults) {
                            mAdapter.addSearchResultSet(result);
                        }
                        // Gives the total back to the scroll listener so it knows when every item
                        // is loaded. The read yields 0 when nothing was saved, because the key is
                        // written only for a positive count.
                        mTotalAmountOfSearchItemsFound = savedInstanceState.getInt(SEARCH_TOTAL_AMOUNT_OF_ITEMS);
                        mEndlessScrollListenerWithItemCount.setTotalAmountOfItems(mTotalAmountOfSearchItemsFound);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(final Void aVoid) {
                        super.onPostExecute(aVoid);
                        mRecyclerView.setAdapter(mAdapter);
                        toggleWatermark(false);
                        setSpinnerState(false);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }

    /**
     * true makes the empty-state layout visible; false sets it to GONE, so it takes no space.
     */
    public void toggleWatermark(final boolean state){

        findViewById(R.id.search_empty_state_layout).setVisibility(state ? View.VISIBLE : View.GONE);


    }

    /**
     * Writes only non-empty or positive values, matching the defaults read in onCreate; the popup
     * flag is always written. Results are saved as the whole list of pages.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!TextUtils.isEmpty(mDateFromString)) {
            outState.putString(SEARCH_DATE_FROM_KEY, mDateFromString);
        }
        if (!TextUtils.isEmpty(mDateToString)) {
            outState.putString(SEARCH_DATE_TO_KEY, mDateToString);
        }
        if (!TextUtils.isEmpty(mMinDateForCustomer)) {
            outState.putString(SEARCH_MIN_DATE_KEY, mMinDateForCustomer);
        }
        if (!mListOfResults.isEmpty()) {
            outState.putSerializable(SEARCH_RESULTS_KEY, mListOfResults);
        }
        if (!TextUtils.isEmpty(mSearchQuery)) {
            outState.putString(SEARCH_QUERY_KEY, mSearchQuery);
        }
        if (mTotalAmountOfSearchItemsFound > 0) {
            outState.putInt(SEARCH_TOTAL_AMOUNT_OF_ITEMS, mTotalAmountOfSearchItemsFound);
        }
        if (mMinDate != null) {
            outState.putSerializable(MIN_DATE_CALENDAR_KEY, mMinDate);
        }
        outState.putBoolean(ARCHIVE_POPUP_IS_VISIBLE_KEY, mIsCalendarViewVisible);
    }

    /**
     * Wires freshly inflated popup content. It binds the date fields and clear buttons, starts the
     * minimum-date hint, fills in earlier choices, and attaches picker and clear handlers. It runs
     * for each new tooltip, so the fields are rebound to the new view every time.
     */
    private void setupDatePickerDialogOnClicks(final View view) {

        mDateFromTextView = (TextView) view.findViewById(R.id.archive_date_from);
        mDateToTextView = (TextView) view.findViewById(R.id.archive_date_to);
        mDateFromClearButton = (ImageButton) view.findViewById(R.id.archive_clear_date_from);
        mDateToClearButton = (ImageButton) view.findViewById(R.id.archive_clear_date_to);
        final ProgressBar spinner = (ProgressBar) view.findViewById(R.id.archive_search_popup_spinner);
        final GridLayout datePickerView = (GridLayout) view.findViewById(R.id.archive_search_hidden_layout);
        // The spinner stays until setupHint reveals the date grid, either at once or after the
        // minimum-date fetch.
        spinner.setVisibility(View.VISIBLE);
        setupHint(spinner, datePickerView);

        if (mDateFromString.length() > 0) {
            mDateFromTextView.setText(mDateFromString);
            mDateFromClearButton.setVisibility(View.VISIBLE);
        }
        if (mDateToString.length() > 0) {
            mDateToTextView.setText(mDateToString);
            mDateToClearButton.setVisibility(View.VISIBLE);
        }
        // Captures the current moment so that the to-picker's maximum is current each time the
        // popup opens.
        mCurrentTimeDate = Calendar.getInstance().getTime();

        // Both pickers share one formatter, so the shown text uses the same pattern that
        // generateSearchUrl later parses back.
        final SimpleDateFormat dateFormatter = new SimpleDateFormat(getCorrectDateFormatString(), Locale.getDefault());
        mDateFromTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                createDateFromPicker(dateFormatter).show();
            }
        });

        mDateToTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                createDateToPicker(dateFormatter).show();
            }
        });

        // Clearing sets the string to "", so generateSearchUrl falls back to the customer minimum.
        // The from-calendar keeps its date and still bounds the to-picker.
        mDateFromClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mDateFromTextView.setText("");
                mDateFromString = "";
                mDateFromClearButton.setVisibility(View.INVISIBLE);
            }
        });

        // Clearing makes generateSearchUrl send today's date as the to-date. The to-calendar keeps
        // its value as the from-picker's maximum.
        mDateToClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mDateToTextView.setText("");
                mDateToString = "";
                mDateToClearButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Builds a to-date picker that opens on the last chosen to-date. It is bounded below by the
     * from-calendar and above by the moment captured in setupDatePickerDialogOnClicks.
     */
    private DatePickerDialog createDateToPicker(final SimpleDateFormat dateFormatter) {
        final DatePickerDialog dateToPickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(final DatePicker datePicker, final int year, final int monthOfYear, final int dayOfMonth) {
                // Zeroes hours, minutes and seconds before comparing against the picker's own
                // minimum and maximum. A date outside them shows a toast and keeps the earlier
                // text and string, though the calendar already holds the new date.
                mDateToCalendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                if (datePicker.getMinDate() <= mDateToCalendar.getTime().getTime() && datePicker.getMaxDate() >= mDateToCalendar.getTime().getTime()) {
                    mDateToTextView.setText(dateFormatter.format(mDateToCalendar
                            .getTime()));
                    mDateToClearButton.setVisibility(View.VISIBLE);
                    mDateToString = mDateToTextView.getText().toString();
                } else
                    Toast.makeText(getApplicationContext(), R.string.invalid_date_selected, Toast.LENGTH_LONG).show();
            }

        }, mDateToCalendar.get(Calendar.YEAR), mDateToCalendar.get(Calendar.MONTH),
                mDateToCalendar.get(Calendar.DAY_OF_MONTH));
        // Using the from-calendar as the minimum keeps the to-date from preceding the from-date.
        dateToPickerDialog.getDatePicker().setMinDate(mDateFromCalendar.getTime().getTime());
        dateToPickerDialog.getDatePicker().setMaxDate(mCurrentTimeDate.getTime());

        return dateToPickerDialog;
    }

    /**
     * Builds a from-date picker that opens on the from-calendar. It is bounded by the customer
     * minimum and the to-calendar, and it applies the same in-range check and toast as the
     * to-picker.
     */
    private DatePickerDialog createDateFromPicker(final SimpleDateFormat dateFormatter) {
        final DatePickerDialog dateFromPickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(final DatePicker datePicker, final int year, final int monthOfYear, final int dayOfMonth) {
                mDateFromCalendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                if (datePicker.getMaxDate() >= mDateFromCalendar.getTime().getTime() && datePicker.getMinDate() <= mDateFromCalendar.getTime().getTime()) {
                    mDateFromTextView.setText(dateFormatter.format(mDateFromCalendar
                            .getTime()));
                    mDateFromClearButton.setVisibility(View.VISIBLE);
                    mDateFromString = mDateFromTextView.getText().toString();
                } else
                    Toast.makeText(getApplicationContext(), R.string.invalid_date_selected, Toast.LENGTH_LONG).show();
            }

        }, mDateFromCalendar.get(Calendar.YEAR), mDateFromCalendar.get(Calendar.MONTH),
                mDateFromCalendar.get(Calendar.DAY_OF_MONTH));
        // The lower bound is the customer's earliest date, or now until that date is known. The
        // upper bound is the to-calendar, which starts at now.
        dateFromPickerDialog.getDatePicker().setMinDate(mMinDate.getTime());
        dateFromPickerDialog.getDatePicker().setMaxDate(mDateToCalendar.getTime().getTime());

        return dateFromPickerDialog;
    }

    /**
     * Shows the customer's earliest date as the from hint and today as the to hint. If the
     * earliest date is unknown, it fetches it in the background and reveals the date grid only
     * then; otherwise it reveals the grid at once.
     */
    private void setupHint(final ProgressBar spinner, final GridLayout datePickerView) {
        if (TextUtils.isEmpty(mMinDateForCustomer)) {
            // The task yields yyyy-MM-dd (the first ten characters of the JSON field), or "" when
            // the fetch or parse failed.
            new GetMinMaxDateFromCustomer(StringHelper.getCustomerPrefix(), GetMinMaxDateFromCustomer.DateFormatFromStructure.MIN_DATE) {
                @Override
                protected void onPostExecute(final String result) {
                    super.onPostExecute(result);
                    // Stored in the display format, which is the form generateSearchUrl converts
                    // back to yyyy-MM-dd.
                    mMinDateForCustomer = DateHelper.formatDate(result, "yyyy-MM-dd", getCorrectDateFormatString());
                    mDateFromTextView.setHint(mMinDateForCustomer);
                    spinner.setVisibility(View.GONE);
                    datePickerView.setVisibility(View.VISIBLE);
                    try {
                        // Parses the raw yyyy-MM-dd value, not the display string, to set the
                        // from-picker's bound and its start date. If parsing fails, the earlier
                        // mMinDate stays.
                        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                        mMinDate = format.parse(result);
                        mDateFromCalendar.setTime(mMinDate);
                    } catch (final ParseException e) {
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            spinner.setVisibility(View.GONE);
            mDateFromTextView.setHint(mMinDateForCustomer);
            datePickerView.setVisibility(View.VISIBLE);
        }
        // Runs on both branches. Today's date arrives as yyyy-MM-dd and is reformatted for
        // display.
        mDateToTextView.setHint(DateHelper.formatDate(DateHelper.getTodaysDate(), "yyyy-MM-dd", getCorrectDateFormatString()));
    }

    /**
     * Attaches a vertical linear layout and the endless scroll listener. Each onLoadMore fetches
     * the next page in the background and appends it to both the adapter and mListOfResults.
     */
    private void setupScrollListener() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mEndlessScrollListenerWithItemCount = new EndlessScrollListenerWithItemCount(layoutManager) {
            @Override
            public void onLoadMore() {
                // Clears the end-of-list flag before fetching; allItemIsInTheList sets it once the
                // listener's total is reached.
                mAdapter.setEndOfListReached(false);
                new AsyncTask<Void, Void, ArchiveSearchResultSet>() {

                    @Override
                    protected ArchiveSearchResultSet doInBackground(final Void... params) {

                        ArchiveSearchResultSet resultSet = null;
                        try {
                            // The offset is the number of results already in the adapter (its
                            // count includes the loading row), so each page continues after the
                            // last one shown.
                            final String url = generateSearchUrl(mAdapter.getItemCount() - 1);
                            // Reading and parsing happen on the background thread. An IOException
                            // is caught, and resultSet stays null.
                            final ArchiveSearchParser parser = new ArchiveSearchParser(URLHelper.getInputStream(url), Application.getAppContext());
                            resultSet = parser.getResultSet();
                            // The query is stored trimmed and lowercased, the same form
                            // generateSearchUrl sends.
                            resultSet.setQuery(mSearchQuery.trim().toLowerCase());
                        } catch (IOException e) {
                            L.w(TAG, e.getMessage(), e);
                        }
                        return resultSet;
                    }

                    @Override
                    protected void onPostExecute(final ArchiveSearchResultSet searchResultSet) {
                        // Each page goes into both the adapter and the saved list, so a rotation
                        // restores every page loaded so far.
                        mAdapter.addSearchResultSet(searchResultSet);
                        mAdapter.notifyDataSetChanged();
                        mListOfResults.add(searchResultSet);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }

            @Override
            public void allItemIsInTheList() {
                mAdapter.setEndOfListReached(true);
            }
        };
        mRecyclerView.setOnScrollListener(mEndlessScrollListenerWithItemCount);
    }

    // Setup SearchView
    private void setupSearchView() {
        // Uses this activity's searchable configuration and keeps the field expanded rather than
        // shown as an icon.
        mSearchView = (SearchView) findViewById(R.id.archive_search_view);
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // Shorter queries are consumed by returning true but are ignored, so no search
                // runs and the keyboard stays up.
                if (query.length() >= 3) {
                    mSearchQuery = query;
                    performSearch();
                    mSearchView.clearFocus();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {

                // Returning false leaves text changes to the view's default handling; searching
                // happens only on submit.
                return false;
            }
        });
        mSearchView.requestFocus();
    }

    // Make a ToolTip pop up from the calendarButton
    private void setupCalendarButton() {

        // The one button toggles the popup. If a tooltip is showing, it is removed; otherwise the
        // content is inflated, shown anchored to the button with a shadow on white, and its date
        // controls are wired.
        mCalendarButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                mIsCalendarViewVisible = true;
                mToolTipLayout.setVisibility(View.VISIBLE);
                // If there is a tooltip and we click the calendar, remove it
                if (mToolTipView != null) {
                    mToolTipView.remove();
                    mToolTipView = null;
                    // Or make a new one
                } else {

                    final View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.archive_search_popup_placeholder, null);
                    final ToolTip toolTip = new ToolTip().withContentView(view).withShadow().withColor(getResources().getColor(R.color.white))
                            .withAnimationType(ToolTip.AnimationType.FROM_TOP);
                    mToolTipView = mToolTipLayout.showToolTipForView(toolTip, findViewById(R.id.archive_search_calendar_button),
                            ArchiveSearchActivity.this);

                    // Tapping the tooltip itself only drops the reference, so the next button
                    // click builds a new tooltip.
                    mToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                        @Override
                        public void onToolTipViewClicked(final ToolTipView toolTipView) {
                            mToolTipView = null;
                        }
                    });
                    // Wiring happens after the tooltip is shown, on the inflated view that serves
                    // as its content.
                    setupDatePickerDialogOnClicks(view);
                }

            }

        });
    }

    // Callback for ToolTip, when user clicks around the ToolTip
    @Override
    public void viewGone() {
        // Hides the overlay layout and clears the flag, so a recreated activity does not reopen
        // the popup.
        mToolTipLayout.setVisibility(View.GONE);
        mIsCalendarViewVisible = false;
    }

    /**
     * Overrides the base activity's spinner hook with this screen's own progress bar.
     */
    @Override
    public void setSpinnerState(final boolean enable) {
        mProgress.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Fetches the first page at offset 0 and swaps in a new adapter holding only that page,
     * dropping earlier pages. The parser task runs on the thread pool and reports back in
     * onPostExecute on the main thread.
     */
    private void performSearch() {
        setSpinnerState(true);

        final String url = generateSearchUrl(0);
        try {
            new ArchiveSearchXMLParser(url) {
                @Override
                protected void onPostExecute(final ArchiveSearchResultSet searchResultSet) {
                    super.onPostExecute(searchResultSet);
                    // A null result is reported as no network, and the current list stays as it
                    // was.
                    if (searchResultSet == null) {
                        Toast.makeText(ArchiveSearchActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                        setSpinnerState(false);
                        return;
                    }
                    // The query is kept here as typed, whereas pages from onLoadMore store it
                    // trimmed and lowercased.
                    searchResultSet.setQuery(mSearchQuery);
                    // This total ends loading in the scroll listener and is the number the
                    // snackbar shows.
                    mTotalAmountOfSearchItemsFound = searchResultSet.getResults();
                    mEndlessScrollListenerWithItemCount.setTotalAmountOfItems(mTotalAmountOfSearchItemsFound);

                    final String resultsFound =
                            Application.getAppContext().getString(R.string.search_results, mTotalAmountOfSearchItemsFound);
                    Snackbar.make(findViewById(R.id.main_content), resultsFound, Snackbar.LENGTH_LONG).show();

                    mAdapter = new ArchiveSearchAdapter(ArchiveSearchActivity.this, searchResultSet);
                    mRecyclerView.setAdapter(mAdapter);
                    setSpinnerState(false);
                    TrackingUtilities.getTracker().trackSearch(null, mSearchQuery, AbstractTracker.Action.Archive, mTotalAmountOfSearchItemsFound);
                    // Hides the keyboard once results are on screen.
                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                    // The saved results are those of this search alone
                    mListOfResults.clear();
                    mListOfResults.add(searchResultSet);
                    // Closes the date popup, if still open, once results arrive.
                    if (mToolTipView != null) {
                        mToolTipView.remove();
                        mToolTipView = null;
                    }
                    toggleWatermark(false);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (final XmlPullParserException | IOException e) {
            // Exceptions thrown while constructing the parser are caught here and printed.
            e.printStackTrace();
        }
    }

    /**
     * Fills the url_search resource template with, in order, the encoded query, the to-date, the
     * from-date, two empty arguments, the offset, the customer prefix and the search language.
     * Dates go out as yyyy-MM-dd. The offset is 0 for a new search and the shown count for later
     * pages.
     */
    @NonNull
    private String generateSearchUrl(final int offset) {
        // For example, " Harbor Bridge " becomes harbor%20bridge once trimmed, lowercased and
        // percent-encoded.
        final String queryString = Uri.encode(mSearchQuery.trim().toLowerCase());
        final String customer = StringHelper.getCustomerPrefix();
        final String language = StringHelper.getSearchLanguage(Application.getAppContext());

        final String dateTo;
        if (mDateToString.length() > 0) {
            // A chosen to-date is converted from the display format; with none chosen, today's
            // date is used.
            dateTo = DateHelper.formatDate(mDateToString, getCorrectDateFormatString(), "yyyy-MM-dd");
        } else {
            dateTo = DateHelper.getTodaysDate();
        }

        final String dateFrom;
        if (mDateFromString.length() > 0) {
            dateFrom = DateHelper.formatDate(mDateFromString, getCorrectDateFormatString(), "yyyy-MM-dd");
        } else {
            // With no from-date chosen, the customer's earliest date (kept in the display format)
            // is used. It stays "" until the min-date fetch has finished.
            dateFrom = DateHelper.formatDate(mMinDateForCustomer, getCorrectDateFormatString(), "yyyy-MM-dd");
        }

        return getString(R.string.url_search, queryString, dateTo, dateFrom, "", "", offset, customer, language);
    }

    @NonNull
    private String getCorrectDateFormatString() {
        // The user's selected format when set, otherwise the default resource. generateSearchUrl
        // parses the stored strings with this same pattern, so they must have been written with
        // it.
        return TextUtils.isEmpty(DateHelper.getUserSelectedDateFormat()) ? getString(R.string.archive_datepicker_date_format) : DateHelper.getUserSelectedDateFormat();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // A search intent delivered to the running activity copies its query into the field
        // without submitting. It then searches directly, skipping the three-character minimum of
        // the submit path.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            final String query = intent.getStringExtra(SearchManager.QUERY);
            mSearchView.setQuery(query, false);
            mSearchQuery = query;
            performSearch();
        }
    }

    @Override
    protected int getSelfNavDrawerItem() {
        // Marks the archive search entry as this screen's item in the navigation drawer.
        return R.id.nav_drawer_item_archive_search;
    }

    /**
     * Opens a search hit; onActivityResult also calls it after a login. Without network, it shows
     * a toast and stops the spinner. It proceeds on non-mobile connections, or on mobile when
     * download_on_mobile_network is on. Otherwise it asks first when see_mobile_network_dialog is
     * true, or refuses with a toast.
     */
    public void open(final Provisional catalogData, final String articleRef, final int startingPage, final SearchResultSet searchResultSet) {
        L.d(TAG, "Opening provisional " + catalogData.getCatalog());
        // Check that we have a valid connection
        if (NetworksUtility.isNetworkAvailable()) {
            // Check what connection we have and if we have permission to
            // download on that connection
            boolean downloadOnMobileNetwork = ReaderPreferenceUtilities.getPreferenceBoolean("download_on_mobile_network", false);
            // For example, on mobile with the download preference off and the dialog preference at
            // its default of true, the confirmation dialog is shown.
            if (NetworksUtility.getConnectionType() != ConnectivityManager.TYPE_MOBILE || downloadOnMobileNetwork) {
                openOrStartDownload(catalogData, articleRef, startingPage, searchResultSet);
            } else {
                boolean askBeforeMobileDownload = ReaderPreferenceUtilities.getPreferenceBoolean("see_mobile_network_dialog", true);
                if (askBeforeMobileDownload) {
                    showAskBeforeDownloadDialog(catalogData, articleRef, startingPage, searchResultSet);
                } else {
                    Toast.makeText(this, R.string.download_not_start_on_mobile_network, Toast.LENGTH_SHORT).show();
                    setSpinnerState(false);
                }
            }
        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            setSpinnerState(false);
        }
    }

    /**
     * OK proceeds exactly as an allowed connection would; cancel only hides the spinner. Neither
     * button changes a preference.
     */
    private void showAskBeforeDownloadDialog(final Provisional catalogData, final String articleRef, final int startingPage, final SearchResultSet searchResultSet) {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setMessage(R.string.warning_download_on_mobile_network)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        openOrStartDownload(catalogData, articleRef, startingPage, searchResultSet);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        setSpinnerState(false);
                    }
                }).show();
    }

    /**
     * Check if the catalog already exists in the database and, if it does,
     * that its pages exist; otherwise resume or start the download.
     */
    private void openOrStartDownload(final Provisional catalogData, final String articleRef, final int startingPage, final SearchResultSet searchResultSet) {
        // The background step returns a status: 0 when the catalog is present with its pages, 1
        // when a download started or resumed, -1 when not authorized, -2 when authentication threw
        // IOException, and -3 when a download could not start or resume. onPostExecute acts on it
        // on the main thread.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(final Void... params) {
                final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper();

                final Catalog catalog = databaseHelper.getCatalog(catalogData.getCustomer(), catalogData.getCatalog());

                if (catalog != null) {
                    // A stored catalog with its pages opens directly with 0; otherwise its
                    // download is resumed or restarted.
                    return catalog.checkPagesExists() ? 0 : resumeDownload(catalog);
                }

                return startDownload(catalogData);
            }

            @Override
            protected void onPostExecute(final Integer status) {
                // For 0 and 1, the catalog is read again from the database, so it must exist there
                // after startDownload. The provisional's authentication details are copied onto it
                // before it is opened.
                if (status == 1 || status == 0) {
                    final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(ArchiveSearchActivity.this.getApplicationContext());
                    final Catalog catalog = databaseHelper.getCatalog(catalogData.getCustomer(), catalogData.getCatalog());

                    catalog.copyAuthenticateParser(catalogData);

                    // With no article reference, the spread view opens on startingPage; otherwise
                    // the article screen opens with type 1 for that reference.
                    if (articleRef == null) {
                        SpreadActivity.startSpreadOnPage(ArchiveSearchActivity.this, catalog, startingPage, searchResultSet);
                        setSpinnerState(false);
                    } else {
                        final Intent intent = new Intent(ArchiveSearchActivity.this, DynamicArticleActivity.class);

                        intent.putExtra("extra_customer", catalogData.getCustomer());
                        intent.putExtra("extra_catalog_id", catalogData.getCatalog());
                        intent.putExtra("extra_type", 1);
                        intent.putExtra("extra_article_ref", articleRef);
                        setSpinnerState(false);
                        startActivity(intent);
                    }
                } else if (status == -1) {
                    /*
                     * Not authorized: start the LoginBuyActivity and pass
                     * the provisional object to it, asking it to return it
                     * when it is done authorizing the user
                     */
                    setSpinnerState(false);
                    // The provisional, page and result set travel with the login request and come
                    // back in its result data, where onActivityResult reads them under the same
                    // keys.
                    Intent intent = new Intent(ArchiveSearchActivity.this, LoginBuyActivity.class);
                    intent.putExtra("catalog_id_key", catalogData);
                    intent.putExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", startingPage);
                    intent.putExtra("com.velrotor.reader.search_result_set", searchResultSet);
                    if (articleRef != null) {
                        intent.putExtra("refid", articleRef);
                    }
                    // 9001 is the request code that onActivityResult matches.
                    startActivityForResult(intent, 9001);
                } else if (status == -2) {
                    // Failed to receive authentication response from server
                    Toast.makeText(ArchiveSearchActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                    setSpinnerState(false);
                } else if (status == -3) {
                    // Catalog download start has failed
                    Toast.makeText(ArchiveSearchActivity.this, ResourcesUtilities.getStringWithDefaultPublicationTerm(R.string.error_downloading), Toast.LENGTH_SHORT).show();
                    setSpinnerState(false);
                }
            }

            @NonNull
            private Integer resumeDownload(final Catalog catalog) {
                final DownloadManager dlManager = new DownloadManager();
                final DownloadInfo downloadInfo = dlManager.getDownloadInfo(catalog);
                if (downloadInfo == null || downloadInfo.mStatus == DownloadInfo.STATUS_SUCCESS) {
                    return startDownload(catalog);
                } else {
                    if (dlManager.resumeDownload(catalog)) {
                        return 1;
                    } else {
                        return -3;
                    }
                }
            }

            @NonNull
            private Integer startDownload(final AbstractCatalogData catalogData) {
                final DownloadManager dlManager = new DownloadManager();
                Integer status;
                try {
                    final AuthenticateResponse authResponse = Authenticate.authenticate(catalogData);
                    if (authResponse != null && authResponse.getError() == null) {
                        if (dlManager.startDownload(catalogData, authResponse)) {
                            status = 1;
                        } else {
                            status = -3;
                        }
                    } else {
                        status = -1;
                    }
                } catch (IOException e) {
                    L.e(TAG, e.getMessage(), e);
                    status = -2;
                }
                return status;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only request 9001 is handled here, and every request is still passed to the superclass. On
     * RESULT_OK the credentials changed, so the drawer is refreshed and open runs again with the
     * echoed values, the page defaulting to 1. Any other result only stops the spinner.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 9001) {
            // The spinner is shown first because open may start background work; the paths in open
            // and openOrStartDownload hide it again.
            setSpinnerState(true);
            if (resultCode == RESULT_OK) {
                updateNavDrawerOnUpdatedCredentials();

                final Provisional catalogData = (Provisional)data.getSerializableExtra("catalog_id_key");
                final String articleRef = data.getStringExtra("refid");
                final int startingPage = data.getIntExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 1);
                final SearchResultSet searchResultSet = (SearchResultSet)data.getSerializableExtra("com.velrotor.reader.search_result_set");

                open(catalogData, articleRef, startingPage, searchResultSet);
            } else {
                setSpinnerState(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fetches the customer's structure JSON and returns, from the first entry of its folders
     * array, the date named by the requested enum value, cut to ten characters. It returns "" on
     * an HTTP failure, a JSON error or a missing field. Callers read the value by overriding
     * onPostExecute, as setupHint does.
     */
    public static class GetMinMaxDateFromCustomer extends AsyncTask<Void, Void, String> {

        private static final String FOLDER_TAG = "folders";
        private String mCustomer = "";
        private DateFormatFromStructure mDateFormat;

        /**
         * The constant's lowercase name is the JSON key that is read: min_date or max_date.
         */
        public enum DateFormatFromStructure {
            MIN_DATE, MAX_DATE
        }

        public GetMinMaxDateFromCustomer(final String customer, final DateFormatFromStructure dateFormat) {
            mCustomer = customer;
            mDateFormat = dateFormat;
        }

        @Override
        protected String doInBackground(final Void... params) {

            final Resources res = Application.getAppContext().getResources();
            // The redownload period is treated as milliseconds and divided by 1000 below. A
            // non-zero custom version is appended to the URL as a version parameter.
            final int structureReDownloadPeriod = res.getInteger(R.integer.structure_xml_redownload_period);
            final int customStructureVersion = res.getInteger(R.integer.structure_custom_version);
            String customStructureVersionStr = "";
            if (customStructureVersion != 0) {
                // For example, a custom version of 3 gives "&version=3"; 0 leaves the string
                // empty.
                customStructureVersionStr = String.format("&version=%d", customStructureVersion);
            }
            final String url = res.getString(R.string.url_structure_json_source, mCustomer, customStructureVersionStr);

            final OkHttpClient client = OkHttpClientFactory.getInstance();
            // Allows a cached response up to the period old, and a stale one up to the same age.
            // For example, a period of 86400000 gives 86400 seconds, and integer division turns
            // 1500 into 1.
            final Request request =
                    new Request.Builder().cacheControl(
                            new CacheControl.Builder().maxAge(structureReDownloadPeriod / 1000, TimeUnit.SECONDS)
                                    .maxStale(structureReDownloadPeriod / 1000, TimeUnit.SECONDS).build()).url(url).build();

            Response response = null;
            String date = "";
            String responseString = "";
            try {
                response = client.newCall(request).execute();
                // A non-success status becomes an IOException, so it takes the same path as a
                // network error.
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                responseString = response.body().string();

                final JSONObject structureResponse = new JSONObject(responseString);
                final JSONArray outerArray = structureResponse.getJSONArray(FOLDER_TAG);
                // Only the first folder is read; an empty array throws JSONException, and the task
                // returns "".
                final JSONObject item = outerArray.getJSONObject(0);
                final String tag = mDateFormat.toString().toLowerCase();
                if (item.has(tag)) {

                    date = item.getString(tag);
                    // Keeps the yyyy-MM-dd prefix, the form setupHint parses and reformats.
                    date = date.substring(0, 10);
                }

            } catch (final IOException e) {
                L.e(TAG, "IOException: " + e.getMessage(), e);
            } catch (final JSONException e) {
                L.e(TAG, "JSONException: " + e.getMessage() + "\n" + responseString, e);
            } finally {
                // Runs on every path; response is still null if execute threw.
                Utils.closeResponse(response);
            }
            return date;
        }

    }

}
