package com.velrotor.reader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.fragments.SpreadFragment;
import com.velrotor.reader.fragments.helper.DownloadImageTask;
import com.velrotor.reader.fragments.helper.GetAdsFromDatabase;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.TaskPoolController;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.PageImageContainer;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Word;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.PostUpdater;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.parsers.CachedGlyphs;
import com.velrotor.reader.parsers.Glyph;
import com.velrotor.reader.parsers.GlyphCache;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.AdUtility;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.SpreadTrackerHelper;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.android.AsyncTask;
import com.velrotor.reader.utilities.image.SpreadRecyclingImageView;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.ImageContainerGallery;
import com.velrotor.reader.view.images.BitmapHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PageOnDoubleTapListener;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * The page reader: the pages of a downloaded catalog in a pager of spreads, one page each in
 * portrait and two side by side in landscape. Each spread shows its stored page images with the
 * search hits marked and the vector glyphs on top; a tap on a hit zone opens its article, a double
 * tap at an edge goes to the previous or next spread. The page bar under the toolbar names the
 * pages and lists the sections; the ads show over the pages.
 */
public class SpreadActivity extends BaseActivity implements PhotoViewAttacher.OnPhotoTapListener,
        PhotoViewAttacher.OnViewTapListener, DownloadImageTask.Notify, GetAdsFromDatabase.Callback {

    private static final String TAG = SpreadActivity.class.getSimpleName();

    public static final String ACTION_PREVIOUS_SPREAD = "com.velrotor.reader.action.PREVIOUS_SPREAD";
    public static final String ACTION_NEXT_SPREAD = "com.velrotor.reader.action.NEXT_SPREAD";
    public static final String PAGE_TO_OPEN_ON_START = "com.velrotor.reader.action.PAGE_TO_OPEN_ON_START";

    private Catalog mCatalog;
    private ViewPager mViewPager;
    private Toolbar mToolbar;
    private GlyphCache mGlyphCache;
    private final SparseArray<PhotoViewAttacher> mAttachers = new SparseArray<>();
    private int mPagesPerSpread;
    private SearchResultSet mSearchResultSet;
    private List<Section> mSections;
    private View mPageBar;
    private ImageContainerGallery mGallery;
    private BaseAdapter mSectionAdapter;
    private final Map<ImageContainer, Bitmap> mThumbnails = new HashMap<>();
    private int[] mTrackedPages;
    private Section mTrackedSection;
    private long mPageStart;
    private long mSectionStart;
    private boolean mAdShown;
    private Ad mInterstitial;

    private final BroadcastReceiver mSpreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int step = ACTION_NEXT_SPREAD.equals(intent.getAction()) ? 1 : -1;
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + step, true);
        }
    };

    /** Shows a page of this catalog that the download has stored meanwhile, if its view is there. */
    private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Views are kept by the first page of their spread; page 0 marks the end of the download
            final int stored = intent.getIntExtra(Keys.PAGE, 0);
            final int page = stored > 0 ? getPages(getPosition(stored))[0] : 0;
            final PhotoViewAttacher attacher = mAttachers.get(page);
            if (attacher != null && mCatalog.equals(intent.getSerializableExtra(Keys.CATALOG))) {
                new LoadPageTask((SpreadRecyclingImageView) attacher.getImageView(), attacher, page).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    /**
     * Opens the catalog at the given page; the search hits that led there come along.
     */
    public static void startSpreadOnPage(Activity activity, Catalog catalog, int page, SearchResultSet searchResultSet) {
        Intent intent = new Intent(activity, SpreadActivity.class);
        intent.putExtra(Keys.CATALOG, catalog);
        intent.putExtra(PAGE_TO_OPEN_ON_START, page);
        intent.putExtra(Keys.SEARCH_RESULT_SET, searchResultSet);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spread);
        mCatalog = (Catalog) getIntent().getSerializableExtra(Keys.CATALOG);
        mSearchResultSet = (SearchResultSet) getIntent().getSerializableExtra(Keys.SEARCH_RESULT_SET);
        mSections = DatabaseHelper.getDatabaseHelper(this).getSections(mCatalog);
        ArticleDataHolder.getInstance().setCatalog(mCatalog);
        ArticleDataHolder.getInstance().setSections(mSections);
        SpreadTrackerHelper.getInstance().trackPublicationOpening(mCatalog);
        final boolean landscape = Screen.isInLandscape();
        TrackingUtilities.getTracker().trackOrientation(landscape);
        mPagesPerSpread = landscape ? 2 : 1;

        mToolbar = getActionBarToolbar();
        getSupportActionBar().setTitle(mCatalog.getTitle());
        mGlyphCache = GlyphCache.getInstance(getFragmentManager(), new GlyphCache.GlyphCacheParams());
        setUpPageBar();

        mViewPager = (ViewPager) findViewById(R.id.spread_pager);
        // The page chosen below stands after a rotation, where a saved index means another page
        mViewPager.setSaveEnabled(false);
        mViewPager.setAdapter(new PageAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showSpread(position);
                if (mInterstitial != null) {
                    showAd(mInterstitial);
                    mInterstitial = null;
                }
            }
        });

        int page = getIntent().getIntExtra(PAGE_TO_OPEN_ON_START, mCatalog.getBookmark(Catalog.Bookmark.Page));
        if (savedInstanceState != null) {
            page = savedInstanceState.getInt(Keys.PAGE, page);
            mAdShown = savedInstanceState.getBoolean(Keys.AD_SHOWN);
        }
        page = Math.max(1, Math.min(page, mCatalog.getPages()));
        mViewPager.setCurrentItem(getPosition(page), false);
        showSpread(mViewPager.getCurrentItem());
        if (!mAdShown) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new GetAdsFromDatabase(this, this, new Handler(), null,
                    mCatalog.getFolderId(), mCatalog.getCatalog()));
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_PROGRESS));
    }

    /**
     * The page bar: the page numbers and section of the spread being read, and the sections with
     * the thumbnails of their first pages; tapping one goes to its first page.
     */
    private void setUpPageBar() {
        mPageBar = findViewById(R.id.page_bar);
        mPageBar.setVisibility(getResources().getBoolean(R.bool.use_page_bar) ? View.VISIBLE : View.GONE);
        mGallery = (ImageContainerGallery) findViewById(R.id.page_bar_gallery);
        mSectionAdapter = new SectionAdapter();
        mGallery.setAdapter(mSectionAdapter);
        mGallery.setTitleView((TextView) findViewById(R.id.page_bar_title));
        mGallery.setPostUpdater(new PostUpdater() {
            @Override
            public void postUpdate() {
                mSectionAdapter.notifyDataSetChanged();
            }
        });
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mViewPager.setCurrentItem(getPosition(mSections.get(position).getFirstPage()), false);
            }
        });

        final TaskPoolController taskPool = new TaskPoolController(this, null);
        for (Section section : mSections) {
            taskPool.addToPool(new DownloadImageTask(this, this, section, getThumbnailWidth(), mCatalog.getWidth(),
                    Screen.getThumbnailIdForScreen()));
        }
        taskPool.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void isDoneDownloadingImage(ImageContainer imageContainer, Bitmap bitmap) {
        if (bitmap != null) {
            mThumbnails.put(imageContainer, bitmap);
            if (mGallery.canUpdateUI()) {
                mSectionAdapter.notifyDataSetChanged();
            }
        }
    }

    private int getThumbnailWidth() {
        return getResources().getDimensionPixelSize(R.dimen.page_bar_thumbnail_height) * mCatalog.getWidth() / mCatalog.getHeight();
    }

    private int getPosition(int page) {
        return (page - 1) / mPagesPerSpread;
    }

    /**
     * The pages of the spread at position, left to right.
     */
    private int[] getPages(int position) {
        final int first = position * mPagesPerSpread + 1;
        return mPagesPerSpread == 2 && first < mCatalog.getPages() ? new int[]{first, first + 1} : new int[]{first};
    }

    private void trackZoom(PhotoViewAttacher attacher, int page, boolean spread, float scale, float focusX, float focusY,
                           AbstractTracker.ZoomMethod method) {
        final RectF rect = attacher.getDisplayRect();
        TrackingUtilities.getTracker().trackZoom(mCatalog, spread, page, (int) rect.left, (int) rect.top, (int) rect.right,
                (int) rect.bottom, (int) focusX, (int) focusY, Math.round(scale), method);
    }

    /**
     * Bookmarks, names and tracks the spread now read, and puts its glyphs in CachedGlyphs for it
     * to draw.
     */
    private void showSpread(int position) {
        final int[] pages = getPages(position);
        mCatalog.setBookmark(Catalog.Bookmark.Page, pages[0]);

        final PageImageContainer pageImageContainer = new PageImageContainer(mCatalog);
        pageImageContainer.setPageNumber(pages);
        final Section section = Section.findSectionInPage(mSections, pages[0]);
        if (section != null) {
            pageImageContainer.addPaperPart(R.id.page_bar_title, section);
            mGallery.setSelection(mSections.indexOf(section));
        }
        pageImageContainer.updateText(mPageBar);

        trackSpread(pages);
        showGlyphs();
    }

    private void showGlyphs() {
        final int[] pages = getPages(mViewPager.getCurrentItem());
        synchronized (CachedGlyphs.class) {
            CachedGlyphs.clearCached();
            for (int pageDelta = 0; pageDelta < pages.length; pageDelta++) {
                final List<Glyph> glyphs = mGlyphCache.getGlyphsFromMemCache(GlyphCache.getCacheKey(
                        mCatalog.getLocalFileLocation(FileType.VECTOR, pages[pageDelta]), pageDelta));
                if (glyphs != null) {
                    CachedGlyphs.getGlyphs(pageDelta).addAll(glyphs);
                }
            }
        }
        for (int i = 0; i < mAttachers.size(); i++) {
            ((SpreadRecyclingImageView) mAttachers.valueAt(i).getImageView()).setShowGlyphs(mAttachers.keyAt(i) == pages[0]);
        }
    }

    /**
     * Closes the pages and section tracked before and opens those given; none closes them all.
     */
    private void trackSpread(int[] pages) {
        final TrackingUtilities tracker = TrackingUtilities.getTracker();
        final long now = System.currentTimeMillis();
        if (mTrackedPages != null) {
            for (int page : mTrackedPages) {
                tracker.trackPageClosed(mCatalog, Section.findSectionInPage(mSections, page), page, (now - mPageStart) / 1000);
            }
        }
        final Section section = pages.length > 0 ? Section.findSectionInPage(mSections, pages[0]) : null;
        if (section == null || !section.equals(mTrackedSection)) {
            if (mTrackedSection != null) {
                tracker.trackSectionClosed(mCatalog, mTrackedSection, (now - mSectionStart) / 1000);
            }
            if (section != null) {
                tracker.trackSection(mCatalog, section);
            }
            mTrackedSection = section;
            mSectionStart = now;
        }
        for (int page : pages) {
            tracker.trackPage(mCatalog, Section.findSectionInPage(mSections, page), page);
        }
        mTrackedPages = pages;
        mPageStart = now;
    }

    /**
     * The publication splash shows at once; an interstitial when the next spread is turned to.
     */
    @Override
    public void doneAds(List<Ad> adList) {
        for (Ad ad : adList) {
            if (ad.getType() == AdTypes.PUBLICATIONSPLASH && !mAdShown) {
                showAd(ad);
            } else if (ad.getType() == AdTypes.INTERSTITIAL && mInterstitial == null) {
                mInterstitial = ad;
            }
        }
    }

    private void showAd(Ad ad) {
        mAdShown = true;
        AdUtility.showAd((ImageView) findViewById(R.id.spread_ad), ad, mCatalog);
    }

    @Override
    public void onBackPressed() {
        final View adView = findViewById(R.id.spread_ad);
        if (adView.getVisibility() == View.VISIBLE) {
            adView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(ACTION_PREVIOUS_SPREAD);
        filter.addAction(ACTION_NEXT_SPREAD);
        LocalBroadcastManager.getInstance(this).registerReceiver(mSpreadReceiver, filter);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSpreadReceiver);
        saveBookmark();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(Keys.PAGE, mCatalog.getBookmark(Catalog.Bookmark.Page));
        outState.putBoolean(Keys.AD_SHOWN, mAdShown);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadReceiver);
        trackSpread(new int[0]);
        SpreadTrackerHelper.getInstance().trackPublicationClosed(mCatalog);
        for (int i = 0; i < mAttachers.size(); i++) {
            mAttachers.valueAt(i).cleanup();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        setResult(RESULT_OK, new Intent().putExtra(Keys.CATALOG, mCatalog));
        super.finish();
    }

    /**
     * Stores the page being read on the stored catalog, leaving its other columns as they are now.
     */
    private void saveBookmark() {
        final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(this);
        final Catalog stored = databaseHelper.getCatalog(mCatalog.getCustomer(), mCatalog.getCatalog());
        if (stored != null) {
            stored.setBookmark(Catalog.Bookmark.Page, mCatalog.getBookmark(Catalog.Bookmark.Page));
            databaseHelper.saveCatalog(stored);
        }
    }

    /**
     * x and y are view pixels. They are mapped onto the spread's page under them (catalog width and
     * height) through the shown image's rectangle; the topmost hit zone there opens its article.
     */
    @Override
    public void onPhotoTap(View view, float x, float y) {
        final int first = ((SpreadFragment) view).getItemId();
        final RectF rect = mAttachers.get(first) != null ? mAttachers.get(first).getDisplayRect() : null;
        if (rect == null || rect.width() <= 0 || rect.height() <= 0) {
            return;
        }
        final int pages = getPages(getPosition(first)).length;
        final float spreadX = (x - rect.left) / rect.width() * pages;
        final int page = first + Math.min((int) spreadX, pages - 1);
        final float pageX = (spreadX - (page - first)) * mCatalog.getWidth();
        final float pageY = (y - rect.top) / rect.height() * mCatalog.getHeight();

        HitZone hit = null;
        // Ordered by z position, so a later zone lies on top of an earlier one
        for (HitZone hitZone : DatabaseHelper.getDatabaseHelper(this).getHitZones(mCatalog, page)) {
            if (contains(hitZone.getPath(), pageX, pageY)) {
                hit = hitZone;
            }
        }
        if (hit != null) {
            L.d(TAG, "Opening article " + hit.getRefID() + " from page " + page);
            Intent intent = new Intent(this, DynamicArticleActivity.class);
            intent.putExtra(DynamicArticleActivity.EXTRA_CUSTOMER, mCatalog.getCustomer());
            intent.putExtra(DynamicArticleActivity.EXTRA_CATALOG_ID, mCatalog.getCatalog());
            intent.putExtra(DynamicArticleActivity.EXTRA_TYPE, 1);
            intent.putExtra(DynamicArticleActivity.EXTRA_ARTICLE_REF, hit.getRefID());
            startActivity(intent);
        }
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        final int visibility = mToolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        mToolbar.setVisibility(visibility);
        if (getResources().getBoolean(R.bool.use_page_bar)) {
            mPageBar.setVisibility(visibility);
        }
    }

    /**
     * Whether the point lies inside the closed polygon given as "x y x y ..." (commas also
     * separate), by counting the edges a ray to the right crosses.
     */
    static boolean contains(String path, float x, float y) {
        final String[] parts = path.trim().split("[\\s,]+");
        final int points = parts.length / 2;
        boolean inside = false;
        for (int i = 0, j = points - 1; i < points; j = i++) {
            final float xi = Float.parseFloat(parts[2 * i]);
            final float yi = Float.parseFloat(parts[2 * i + 1]);
            final float xj = Float.parseFloat(parts[2 * j]);
            final float yj = Float.parseFloat(parts[2 * j + 1]);
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * The sections, each with the thumbnail of its first page once loaded.
     */
    private class SectionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mSections.size();
        }

        @Override
        public Object getItem(int position) {
            return mSections.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Section section = mSections.get(position);
            final TextView view = convertView != null ? (TextView) convertView : new TextView(SpreadActivity.this);
            view.setTag(section);
            view.setText(section.getTitle());
            view.setTextColor(getResources().getColor(android.R.color.white));
            final Bitmap thumbnail = mThumbnails.get(section);
            final int placeholder = Section.getSectionImageThumb(SpreadActivity.this, section);
            if (thumbnail != null) {
                final BitmapDrawable drawable = new BitmapDrawable(getResources(), thumbnail);
                drawable.setBounds(0, 0, getThumbnailWidth(), getResources().getDimensionPixelSize(R.dimen.page_bar_thumbnail_height));
                view.setCompoundDrawables(null, drawable, null, null);
            } else {
                view.setCompoundDrawablesWithIntrinsicBounds(0, placeholder, 0, 0);
            }
            return view;
        }
    }

    /**
     * One zoomable spread view per spread of one or two pages.
     */
    private class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return getPosition(mCatalog.getPages()) + 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final int page = getPages(position)[0];
            final SpreadRecyclingImageView imageView = new SpreadRecyclingImageView(SpreadActivity.this);
            imageView.setTag(page);
            imageView.setPages(getPages(position).length);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            final boolean spread = getPages(position).length > 1;
            final PhotoViewAttacher attacher = new PhotoViewAttacher(imageView) {
                private boolean mPinching;

                // Only PageOnDoubleTapListener zooms with an animation
                @Override
                public void setScale(float scale, float focalX, float focalY, boolean animate) {
                    super.setScale(scale, focalX, focalY, animate);
                    if (animate) {
                        trackZoom(this, page, spread, scale, focalX, focalY, AbstractTracker.ZoomMethod.DoubleTap);
                    }
                }

                // A pinch is reported once, when its fingers are lifted
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    final boolean handled = super.onTouch(v, ev);
                    mPinching = ev.getActionMasked() != MotionEvent.ACTION_DOWN && (mPinching || ev.getPointerCount() > 1);
                    if (mPinching && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        trackZoom(this, page, spread, Math.max(getScale(), getMinimumScale()), ev.getX(), ev.getY(),
                                AbstractTracker.ZoomMethod.Pinch);
                    }
                    return handled;
                }
            };
            attacher.setOnDoubleTapListener(new PageOnDoubleTapListener(attacher));
            attacher.setOnPhotoTapListener(SpreadActivity.this);
            attacher.setOnViewTapListener(SpreadActivity.this);
            mAttachers.put(page, attacher);

            new LoadPageTask(imageView, attacher, page).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            final int page = getPages(position)[0];
            final PhotoViewAttacher attacher = mAttachers.get(page);
            if (attacher != null) {
                attacher.cleanup();
                mAttachers.remove(page);
            }
            container.removeView((View) object);
        }
    }

    /**
     * Reads the page images and the pages' glyphs of a spread from storage, and the words of the
     * search that led here on its pages; a page image not stored yet leaves its part of the spread
     * empty.
     */
    private class LoadPageTask extends AsyncTask<Void, Void, Bitmap> {

        private final SpreadRecyclingImageView mImageView;
        private final PhotoViewAttacher mAttacher;
        private final int mPage;
        private final int[] mPages;
        private final SparseArray<List<Word>> mWords = new SparseArray<>();

        LoadPageTask(SpreadRecyclingImageView imageView, PhotoViewAttacher attacher, int page) {
            mImageView = imageView;
            mAttacher = attacher;
            mPage = page;
            mPages = getPages(getPosition(page));
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            final Storage storage = Storage.getInstance();
            final Bitmap[] bitmaps = new Bitmap[mPages.length];
            for (int pageDelta = 0; pageDelta < mPages.length; pageDelta++) {
                mGlyphCache.loadGlyphsToCache(mCatalog.getLocalFileLocation(FileType.VECTOR, mPages[pageDelta]), pageDelta);
                final List<Word> words = getSearchWords(mPages[pageDelta]);
                if (words != null) {
                    mWords.put(pageDelta, words);
                }
                final String pageFile = mCatalog.getLocalFileLocation(FileType.PAGE, mPages[pageDelta]);
                if (!storage.doesFileExists(pageFile)) {
                    L.d(TAG, "Page " + mPages[pageDelta] + " is not stored yet");
                    continue;
                }
                final InputStream in = storage.loadFile(pageFile, false);
                try {
                    bitmaps[pageDelta] = BitmapHelper.loadBitmap(in).get();
                } finally {
                    Utils.closeQuietly(in);
                }
            }
            if (bitmaps.length == 1 || bitmaps[0] == null || bitmaps[1] == null) {
                return bitmaps[0];
            }
            final Bitmap spread = Bitmap.createBitmap(bitmaps[0].getWidth() * 2, bitmaps[0].getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(spread);
            canvas.drawBitmap(bitmaps[0], 0, 0, null);
            canvas.drawBitmap(bitmaps[1], bitmaps[0].getWidth(), 0, null);
            return spread;
        }

        /**
         * The words of the search that led here with their boxes on the page, when it has hits.
         */
        private List<Word> getSearchWords(int page) {
            if (mSearchResultSet == null) {
                return null;
            }
            for (SearchResult result : mSearchResultSet.getSearchResults()) {
                if (result instanceof ArchiveSearchResult && ((ArchiveSearchResult) result).getPage() == page
                        && result.getCatalogNumber() == mCatalog.getCatalog() && result.getCustomer().equals(mCatalog.getCustomer())) {
                    try {
                        final JSONObject json = new JSONObject(StreamHandling.getContent(URLHelper.getInputStream(getString(
                                R.string.url_search_words, mCatalog.getCustomer(), mCatalog.getCatalog(), page,
                                Uri.encode(mSearchResultSet.getQuery())))));
                        final JSONArray array = json.getJSONArray("words");
                        final List<Word> words = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            words.add(new Word(array.getJSONObject(i), json.getInt("width"), json.getInt("height")));
                        }
                        return words;
                    } catch (IOException | JSONException e) {
                        L.w(TAG, "Could not read the search hits on page " + page, e);
                        return null;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The spread was paged away from and let go meanwhile
            if (mAttachers.get(mPage) != mAttacher) {
                return;
            }
            if (bitmap != null) {
                mImageView.setImageBitmap(bitmap);
            }
            for (int i = 0; i < mWords.size(); i++) {
                mImageView.setWords(mWords.keyAt(i), mWords.valueAt(i));
            }
            showGlyphs();
            mAttacher.update();
        }
    }
}
