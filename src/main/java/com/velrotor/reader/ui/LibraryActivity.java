/*
 * Hosts the library screen. onCreate loads the catalogs stored with full content from the
 * database, newest published first, into mListOfCatalogs and hands that list to a LibraryFragment,
 * around which sit a SearchView, a second delete-mode toolbar and a progress bar. A single
 * StateOfLibrary value decides how back presses, navigation-icon clicks and state saving behave.
 * Searching adds a LibrarySearchFragment on the back stack and runs one background AsyncTask per
 * query, and leaving search pops that fragment again. LibraryFragment calls back through
 * LibraryCallBackInterface to toggle delete mode, to delete selected catalogs on a pool thread and
 * to open a catalog in SpreadActivity, whose returned catalog replaces the matching list entry.
 */
package com.velrotor.reader.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.ui.fragment.LibraryFragment;
import com.velrotor.reader.ui.fragment.LibrarySearchFragment;
import com.velrotor.reader.ui.librarycontent.LibraryItemAdapter;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.android.AsyncTask;
import com.velrotor.reader.utilities.android.NotificationHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class LibraryActivity extends BaseActivity implements LibraryItemAdapter.LibraryCallBackInterface {

    /**
     * Selection clause for getCatalogs. Full.name() returns the constant's name, so the clause
     * reads partialcontent = 'Full' and keeps only catalogs stored with their full content.
     */
    private static final String SELECT_FULL_CONTENT = "partialcontent = '" + AbstractCatalogData.PartialContent.Full.name() + "'";
    /**
     * Log tag for the message written when a catalog's download cannot be deleted.
     */
    private static final String TAG = LibraryActivity.class.getSimpleName();

    /**
     * Used to fetch the library when opened
     */
    private static final String ORDER_BY_PUBLISHED_DESC = "published DESC";

    /**
     * Used to retrieve search results from a bundle after rotating phone
     */
    public final String SEARCH_RESULTS = "search_results";

    /**
     * Used to restore string on query
     */
    public final String SEARCH_QUERY_TO_RESTORE = "search_query_to_restore";

    /**
     * Used for the Fragment tag when searching in the library
     */
    private final String SEARCH_FRAGMENT_TAG = "com.velrotor.areader.SEARCH_FRAGMENT_TAG";

    /**
     * Used for the Fragment tag when going back from search
     */
    private final String LIBRARY_FRAGMENT_TAG = "com.velrotor.areader.LIBRARY_FRAGMENT_TAG";

    /**
     * Used to save state of library activity
     */
    public static final String STATE_OF_LIBRARY = "state_of_library";

    /**
     * Used to display info message in library
     */
    public static final String INFO_MESSAGE_TO_DISPLAY_IN_LIBRARY = "com.velrotor.areader.info.message.to.display.in.kiosk";
    /**
     * LibraryFragment
     */
    private LibraryFragment mLibraryFragment;

    /**
     * LibrarySearchFragment
     */
    private LibrarySearchFragment mSearchFragment;

    /**
     * Stores all news articles retrieved from a search for a catalog.
     */
    private ArrayList<Article> mArticles;

    /**
     * Stores all catalogs retrieved from DB.
     */
    private ArrayList<Catalog> mListOfCatalogs = new ArrayList<Catalog>();

    /**
     * Current state of the library
     */
    private StateOfLibrary mStateOfLibrary = StateOfLibrary.NORMAL;

    /**
     * States the library can be in, e.g. searching or deleting
     */
    public enum StateOfLibrary {
        /**
         * Only NORMAL and SEARCHING are assigned inside this class. DELETING is checked only when
         * restoring, and other states arrive through the public setStateOfLibrary or a saved
         * bundle. The current state is also passed to LibraryFragment.isReadyToGoBack.
         */
        NORMAL, SEARCHING, DELETING, LOCKED_DELETING
    }

    /**
     * Asynctask for searching in the current library
     */
    private AsyncTask mSearchTask;

    /**
     * Toolbars
     */
    private Toolbar mNormalToolbar;
    /**
     * Slid in over mNormalToolbar by toggleDeletingMode. Once an animation ends, the two are
     * swapped by visibility so that only one shows.
     */
    private Toolbar mToolbarOfDeletingState;

    /**
     * Search view
     */
    private SearchView mSearchView;

    /**
     * ProgressBar
     */
    private ProgressBar mProgressbar;

    /**
     * DrawerLayout
     */
    private DrawerLayout mDrawerLayout;

    /**
     * Used to determine if the screen opening should be tracked
     */
    private boolean mShouldTrackScreenOpening = true;

    /**
     * Auto-delete preference value seen last. onResume compares it with the current value to
     * decide whether the list must be redrawn, then stores the new value.
     */
    private String mPreviousAutoDeleteValue;

    public LibraryActivity() {
        // The activity has no usable context while it is being constructed, so the default value
        // is read through Application.getAppContext() rather than the activity's own getString.
        mPreviousAutoDeleteValue = ReaderPreferenceUtilities.getPreferencesString("auto_delete",
                                   Application.getAppContext().getString(R.string.auto_delete_default_value));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, or each lookup would return null.
        setContentView(R.layout.activity_library);

        // Prevents animate from the currently open publication to the library
        overridePendingTransition(0, 0);

        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(getApplicationContext());

        // One progress bar is shared by the search and delete tasks, and setSpinnerState shows or
        // hides it.
        mProgressbar = (ProgressBar) findViewById(R.id.library_deleting_progress_bar);

        // Add all catalogs to an ArrayList for storing all catalogs NOT PARTIAL
        mListOfCatalogs.addAll(databaseHelper.getCatalogs(null, ORDER_BY_PUBLISHED_DESC, SELECT_FULL_CONTENT));

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchView = (SearchView) findViewById(R.id.search_button_library);
        // Binds the view to the searchable configuration registered for this activity's component.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Toolbar from BaseActivity. Its title TextView and navigation click listener are replaced
        // as the library moves between states.
        mNormalToolbar = getActionBarToolbar();
        mToolbarOfDeletingState = (Toolbar) findViewById(R.id.toolbar_library_delete);

        ImageButton doneEditButton = (ImageButton) findViewById(R.id.library_done_with_edit);
        ImageButton deleteButton = (ImageButton) findViewById(R.id.library_delete_icon);
        TextView selectAllButton = (TextView) findViewById(R.id.library_select_all);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection itself lives in LibraryFragment; this button only forwards to it, as
                // do the done and delete buttons.
                mLibraryFragment.selectAllItems();
            }
        });

        doneEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLibraryFragment.resetToNormalState();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is turned on and rotation is blocked before deletion starts. The
                // delete task's onPostExecute turns the spinner off and allows rotation again, so
                // the activity is not recreated while the task still refers to this instance's
                // views and list.
                setSpinnerState(true);
                // Prevent orientation changes
                disableOrientationChanges();
                // Delete selected catalogs
                mLibraryFragment.deleteSelectedCatalogs();
            }
        });

        // Must run after the views are found and mListOfCatalogs is filled. Restoring a search
        // expands mSearchView and sets the toolbar title, and a fresh LibraryFragment is built
        // from the loaded list.
        handleSaveInstance(savedInstanceState);
        // Attached after restoring, so the setQuery call inside handleSaveInstance reaches no text
        // listener and starts no new search.
        setupSearchListener();

        if (getIntent() !=null && getIntent().getExtras() != null &&
            getIntent().getExtras().containsKey(INFO_MESSAGE_TO_DISPLAY_IN_LIBRARY)) {
            // The extra is removed right after the dialog is shown, so later reads of this intent
            // no longer find the message.
            showInfoMessage(getIntent().getStringExtra(INFO_MESSAGE_TO_DISPLAY_IN_LIBRARY));
            getIntent().removeExtra(INFO_MESSAGE_TO_DISPLAY_IN_LIBRARY);
        }

        if (mListOfCatalogs.size() == 0) {
            // With no catalogs there is nothing to search. The delete task hides the view the same
            // way when the list becomes empty.
            mSearchView.setVisibility(View.GONE);
        }

        // Started on every creation of the activity, including recreation after rotation.
        new DownloadManager().startService();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is redrawn only when the preference changed while the activity was away and a
        // fragment exists.
        if (!mPreviousAutoDeleteValue.equals(ReaderPreferenceUtilities.getPreferencesString("auto_delete",
                                                                                      getString(R.string.auto_delete_default_value))) && mLibraryFragment != null) {
            mLibraryFragment.notifyDataSetChanged();
            mPreviousAutoDeleteValue = ReaderPreferenceUtilities.getPreferencesString("auto_delete",
                                                                                      getString(R.string.auto_delete_default_value));
        }
        // Runs on every resume, not only the first, for as long as the intent's action is
        // ACTION_VIEW.
        if (getIntent() != null) {
            Intent intent = getIntent();
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                handleDeepLinking(intent);
            }
        }
    }

    @Override
    public void setSpinnerState(boolean enable) {
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so nothing shifts when
        // it toggles.
        mProgressbar.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Handles if bundle is null, or if bundle has SEARCH_RESULTS
     *
     * @param savedInstanceState
     */
    private void handleSaveInstance(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A saved SEARCH_RESULTS key marks that the activity was searching, because
            // onSaveInstanceState writes it only in that state.
            if (savedInstanceState.containsKey(SEARCH_RESULTS)) {
                mArticles = (ArrayList<Article>) savedInstanceState.getSerializable(SEARCH_RESULTS);
                // The fragment manager restores fragments itself, so the search fragment is looked
                // up by its tag rather than created again.
                mSearchFragment = (LibrarySearchFragment) getFragmentManager().findFragmentByTag(SEARCH_FRAGMENT_TAG);
                // Open the search view
                mSearchView.onActionViewExpanded();
                // Passing false sets the text without submitting it.
                mSearchView.setQuery(savedInstanceState.getString(SEARCH_QUERY_TO_RESTORE), false);
                animateNavigationIcon(true);
                setStateOfLibrary(StateOfLibrary.SEARCHING);

                if (Screen.isBigScreen()) {
                    setToolbarTitle(ResourcesUtilities.getStringWithDefaultPublicationsTerm(R.string.search_in_library));
                } else {
                    setToolbarTitle(getString(R.string.empty));
                }
            }

            // The state is saved every time, so on any restore the value comes back. Only DELETING
            // needs visible work here, which is bringing the delete toolbar back.
            StateOfLibrary stateOfLibrary = (StateOfLibrary) savedInstanceState.getSerializable(STATE_OF_LIBRARY);
            if (stateOfLibrary != null) {
                mStateOfLibrary = stateOfLibrary;
                if (mStateOfLibrary.equals(StateOfLibrary.DELETING)) {
                    toggleDeletingMode(true);
                }
            }

            // On restore the existing fragment is reused through its tag. On a first start, a new
            // one is built from the freshly loaded list below.
            mLibraryFragment = (LibraryFragment) getFragmentManager().findFragmentByTag(LIBRARY_FRAGMENT_TAG);
        } else {
            mLibraryFragment = LibraryFragment.newInstance(mListOfCatalogs);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.library_fragment_placeholder, mLibraryFragment, LIBRARY_FRAGMENT_TAG);
            fragmentTransaction.commit();
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Tracks once each time the window regains focus. On first focus the flag is true, so the
        // screen is tracked and the flag becomes false. On losing focus it becomes true again, so
        // the next gain tracks once more.
        if (mShouldTrackScreenOpening) {
            TrackingUtilities.getTracker().trackScreenOpening("Downloads");
        }
        mShouldTrackScreenOpening = !hasFocus;
    }

    /**
     *  Shows info message
     * @param message
     */
    public void showInfoMessage(String message) {
        // A cancelable dialog with a single OK button that only dismisses it.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.info))
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void setupSearchListener() {

        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Screen.isBigScreen()) {
                    setToolbarTitle(ResourcesUtilities.getStringWithDefaultPublicationsTerm(R.string.search_in_library));
                } else {
                    setToolbarTitle(getString(R.string.empty));
                }
                // Reused across searches and created without results on first use.
                if (mSearchFragment == null) {
                    mSearchFragment = LibrarySearchFragment.newInstance(null);
                }

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                // Added on top of the library fragment with a back stack entry, so the
                // popBackStack in goBackToNormalLibraryState removes exactly this fragment.
                fragmentTransaction.add(R.id.library_fragment_placeholder, mSearchFragment, SEARCH_FRAGMENT_TAG).addToBackStack(SEARCH_FRAGMENT_TAG).commit();
                setStateOfLibrary(StateOfLibrary.SEARCHING);
                animateNavigationIcon(true);
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning true stops the SearchView's own close handling. Search is left through
                // back or the navigation arrow instead.
                return true;
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Results already follow each text change, so submitting only takes focus away
                // from the field.
                mSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                // Searches start at three characters: "ab" runs nothing, while "abc" runs a local
                // search.
                boolean hasQueryLongEnough = query.length() >= 3;
                if (hasQueryLongEnough) {

                    // Start the spinner to indicate a local search is going on
                    setSpinnerState(true);

                    // A newer query supersedes any task still queued or running, so only the
                    // latest query's results reach the fragment.
                    if (mSearchTask != null &&
                        (mSearchTask.getStatus() == AsyncTask.Status.RUNNING
                         || mSearchTask.getStatus() == AsyncTask.Status.PENDING)) {
                        mSearchTask.cancel(true);
                    }

                    // Creates and executes the local search task
                    mSearchTask = new AsyncTask<Void, Void, ArrayList<Article>>() {
                        @Override
                        protected ArrayList<Article> doInBackground(Void... params) {
                            // Runs on a pool thread and reads mListOfCatalogs, which the delete
                            // task can also modify from another thread; both hold its lock.
                            synchronized (mListOfCatalogs) {
                                return SearchHelper.searchLocal(mListOfCatalogs, query);
                            }
                        }

                        @Override
                        protected void onPostExecute(ArrayList<Article> articlesFound) {
                            // Runs on the main thread. The result is kept in mArticles so that
                            // onSaveInstanceState can store it.
                            mArticles = articlesFound;
                            mSearchFragment.updateSearchResults(mArticles);
                            setSpinnerState(false);
                            int amountOfResultFound = mArticles.size();
                            TrackingUtilities.getTracker().trackSearch(null, query, AbstractTracker.Action.Local, amountOfResultFound);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else if (getStateOfLibrary() == StateOfLibrary.SEARCHING) {
                    mSearchFragment.removeSearchResultsFromView();
                }

                // Reports the text change as handled only when a search was started.
                return hasQueryLongEnough;
            }
        });
    }

    /**
     * @param showBackArrow true if the back arrow should be shown to the user
     */
    private void animateNavigationIcon(final boolean showBackArrow) {
        // Morphs the navigation icon by feeding the drawer toggle a slide offset from 0 to 1
        // toward the arrow, or from 1 to 0 back, over 500 ms, slowing down at the end.
        ValueAnimator anim;
        if (showBackArrow) {
            anim = ValueAnimator.ofFloat(0, 1);
        } else {
            anim = ValueAnimator.ofFloat(1, 0);
            // Called before the reverse run starts, so the toggle follows the offsets back to the
            // hamburger icon.
            enableNavigationDrawIconAnimation();
        }
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float slideOffset = (Float) valueAnimator.getAnimatedValue();
                getDrawerToggle().onDrawerSlide(mDrawerLayout, slideOffset);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                if (showBackArrow) {
                    // Once the arrow is fully shown, clicks on it leave search instead of opening
                    // the drawer.
                    disableNavigationDrawIconAnimation();

                    mNormalToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goBackToNormalLibraryState(true);
                            animateNavigationIcon(false);
                        }
                    });
                }
            }

        });
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(500);
        anim.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Query and results are saved only while searching. Their presence is what
        // handleSaveInstance uses to restore a search.
        if (getStateOfLibrary() == StateOfLibrary.SEARCHING) {
            outState.putString(SEARCH_QUERY_TO_RESTORE, mSearchView.getQuery().toString());
            outState.putSerializable(SEARCH_RESULTS, mArticles);
        }
        outState.putSerializable(STATE_OF_LIBRARY, getStateOfLibrary());
    }

    public StateOfLibrary getStateOfLibrary() {
        return mStateOfLibrary;
    }

    public void setStateOfLibrary(StateOfLibrary stateOfLibrary) {
        mStateOfLibrary = stateOfLibrary;
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return R.id.nav_drawer_item_library;
    }

    /**
     * Starts a fresh library screen from the given activity.
     */
    public static void start(Activity activity, Intent intent) {
        Intent libraryIntent = new Intent(activity, LibraryActivity.class);
        activity.startActivity(libraryIntent);
    }


    @Override
    public void onBackPressed() {
        // If library is currently in SEARCHING and user presses back,
        // go back to normal state
        if (getStateOfLibrary() == StateOfLibrary.SEARCHING) {
            goBackToNormalLibraryState(true);
            animateNavigationIcon(false);
        } else if (mLibraryFragment.isReadyToGoBack(getStateOfLibrary())) {
            super.onBackPressed();
        }
    }

    /**
     * Goes back to normal library state when onBackPressed is called
     */
    private void goBackToNormalLibraryState(boolean closeSearchView) {
        // The flag lets a caller keep the SearchView expanded while the rest of the search state
        // is reset.
        if (closeSearchView) {
            mSearchView.onActionViewCollapsed();
        }

        setToolbarTitle(getResources().getString(R.string.library));
        // The state is set to NORMAL before the query is cleared. The resulting empty-text change
        // then skips removeSearchResultsFromView.
        setStateOfLibrary(StateOfLibrary.NORMAL);
        mSearchView.setQuery("", false);

        // If we are searching, we need to change ArrowDrawerToggle so we display hamburger icon
        mNormalToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        });
        // Removes the search fragment that was added with addToBackStack.
        getFragmentManager().popBackStack();

    }

    /**
     * Writes into the custom title TextView inside the normal toolbar, not the toolbar's own
     * title.
     */
    private void setToolbarTitle(String title) {
        ((TextView) mNormalToolbar.findViewById(R.id.library_toolbar_title)).setText(title);
    }

    /**
     * Toggles deleting mode in toolbar according to boolean value.
     *
     * @param goingIntoDeletingMode
     */
    @Override
    public void toggleDeletingMode(boolean goingIntoDeletingMode) {

        // Entering delete mode animates a value from the toolbar's height down to 0, applied as
        // negative translation. The delete toolbar slides from one height above its place down to
        // 0 over 100 ms, and the normal toolbar is hidden at the end. If the height is still 0, as
        // during onCreate, only the visibility swap happens.
        if (goingIntoDeletingMode) {
            ValueAnimator animator = ValueAnimator.ofFloat(mToolbarOfDeletingState.getHeight(), 0);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mToolbarOfDeletingState.setTranslationY(-(Float) animation.getAnimatedValue());
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    mToolbarOfDeletingState.setTranslationY(mToolbarOfDeletingState.getHeight());
                    mToolbarOfDeletingState.setVisibility(View.VISIBLE);

                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mNormalToolbar.setVisibility(View.GONE);
                }
            });
            animator.setDuration(100);
            animator.start();
        } else {
            // Leaving delete mode reverses the slide, moving the delete toolbar up by its height.
            // The normal toolbar is shown at the start and the delete toolbar hidden at the end.
            ValueAnimator animator = ValueAnimator.ofFloat(0, mToolbarOfDeletingState.getHeight());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mToolbarOfDeletingState.setTranslationY(-(Float) animation.getAnimatedValue());
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mToolbarOfDeletingState.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    mNormalToolbar.setVisibility(View.VISIBLE);
                }
            });
            animator.setDuration(100);
            animator.start();
        }
    }

    /**
     * Deletes list of selected catalogs on a background thread.
     *
     * @param listOfCatalogsToDelete list of selected catalogs.
     */
    @Override
    public void deleteListOfSelectedCatalogs(ArrayList<Catalog> listOfCatalogsToDelete) {
        // Deletes on a pool thread. A catalog whose download cannot be deleted is only logged and
        // stays in the list. Each success is removed under the list's lock, shared with the search
        // task, and tracked. Notifications are then removed for the whole input list.
        AsyncTask<List<Catalog>, Void, Void> task = new AsyncTask<List<Catalog>, Void, Void>() {
            @Override
            protected Void doInBackground(List<Catalog>... params) {
                DownloadManager dlManager = new DownloadManager();
                for (Catalog catalog : params[0]) {
                    if (!dlManager.deleteDownload(catalog)) {
                        L.d(TAG, getApplicationContext()
                                .getString(R.string.error_deleting_catalog, catalog.getTitle()));
                    } else {
                        synchronized (mListOfCatalogs) {
                            mListOfCatalogs.remove(catalog);
                        }
                        TrackingUtilities.getTracker().trackDeletePublication(catalog, false);
                    }
                }
                NotificationHelper.removeNotification(params[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread after all deletions. It undoes the spinner and rotation
                // lock set by the delete button, and when no catalogs are left it hides search,
                // shows the watermark and refreshes the options menu.
                setSpinnerState(false);
                if (mListOfCatalogs.size() == 0) {
                    mSearchView.setVisibility(View.GONE);
                    mLibraryFragment.toggleWaterMarkOverlay(true);
                    invalidateOptionsMenu();

                }
                allowOrientationChanges();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listOfCatalogsToDelete);
    }

    /**
     * Open Spread if not deleting catalog from edit mode
     *
     * @param catalog
     */
    @SuppressLint("NewApi")
    @Override
    public void openSpreadWithTransition(final Catalog catalog, final ImageView imageView) {
        // Reloads the catalog from the database on a background thread, keyed by its customer and
        // catalog values. The catalog the spread screen receives is the stored version, not the
        // one held by the list.
        AsyncTask<Void, Void, Catalog> loadCatalogTask = new AsyncTask<Void, Void, Catalog>() {
            @Override
            protected Catalog doInBackground(Void... params) {
                DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(Application.getAppContext());
                return databaseHelper.getCatalog(catalog.getCustomer(), catalog.getCatalog());
            }

            @Override
            protected void onPostExecute(Catalog catalog) {
                Intent intent = new Intent(LibraryActivity.this, SpreadActivity.class);
                intent.putExtra("com.velrotor.reader.catalog", catalog);
                intent.putExtra("com.velrotor.reader.class_name", LibraryActivity.class.toString());

                boolean disabledLollipopAnimation = true;

                if (disabledLollipopAnimation || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // Started for a result, so onActivityResult receives the catalog the spread
                    // screen sends back.
                    startActivityForResult(intent, 0);
                } else {
                    ((ViewGroup) imageView.getParent()).setTransitionGroup(false);
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(LibraryActivity.this, imageView, "front_page_in_spread");
                    startActivityForResult(intent, 0, options.toBundle());
                }
            }
        };
        loadCatalogTask.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Replaces the first entry whose getCatalog() value matches the returned catalog. After
        // next(), remove followed by add puts the new object at the same position, so the order
        // stays the same. The adapter is then rebuilt from the updated list, and nothing changes
        // when no entry matches.
        if (data != null) {
            Catalog catalog = (Catalog) data.getSerializableExtra("com.velrotor.reader.catalog");
            ListIterator<Catalog> iterator = mListOfCatalogs.listIterator();
            while (iterator.hasNext()) {
                Catalog item = iterator.next();
                if (item.getCatalog() == catalog.getCatalog()) {
                    iterator.remove();
                    iterator.add(catalog);
                    mLibraryFragment.createAdapter(mListOfCatalogs);
                    break;
                }
            }
        }
    }
}
