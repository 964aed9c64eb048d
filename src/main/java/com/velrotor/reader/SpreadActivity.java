package com.velrotor.reader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.parsers.Glyph;
import com.velrotor.reader.parsers.GlyphCache;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.SpreadTrackerHelper;
import com.velrotor.reader.utilities.android.AsyncTask;
import com.velrotor.reader.utilities.image.SpreadRecyclingImageView;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.images.BitmapHelper;

import java.io.InputStream;
import java.util.List;

import uk.co.senab.photoview.PageOnDoubleTapListener;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * The page reader: the pages of a downloaded catalog in a pager, one page per spread. Each page
 * shows its stored page image with the vector glyphs on top; a tap on a hit zone opens its
 * article, a double tap at an edge goes to the previous or next spread.
 */
public class SpreadActivity extends BaseActivity implements PhotoViewAttacher.OnPhotoTapListener,
        PhotoViewAttacher.OnViewTapListener {

    private static final String TAG = SpreadActivity.class.getSimpleName();

    public static final String ACTION_PREVIOUS_SPREAD = "com.velrotor.reader.action.PREVIOUS_SPREAD";
    public static final String ACTION_NEXT_SPREAD = "com.velrotor.reader.action.NEXT_SPREAD";
    public static final String PAGE_TO_OPEN_ON_START = "com.velrotor.reader.action.PAGE_TO_OPEN_ON_START";
    public static final String SEARCH_RESULT_SET = "com.velrotor.reader.search_result_set";

    private Catalog mCatalog;
    private ViewPager mViewPager;
    private Toolbar mToolbar;
    private GlyphCache mGlyphCache;
    private final SparseArray<PhotoViewAttacher> mAttachers = new SparseArray<>();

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
            final int page = intent.getIntExtra(Keys.PAGE, 0);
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
        intent.putExtra(SEARCH_RESULT_SET, searchResultSet);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spread);
        mCatalog = (Catalog) getIntent().getSerializableExtra(Keys.CATALOG);
        ArticleDataHolder.getInstance().setCatalog(mCatalog);
        SpreadTrackerHelper.getInstance().trackPublicationOpening(mCatalog);

        mToolbar = getActionBarToolbar();
        mToolbar.setTitle(mCatalog.getTitle());
        mGlyphCache = GlyphCache.getInstance(getFragmentManager(), new GlyphCache.GlyphCacheParams());

        mViewPager = (ViewPager) findViewById(R.id.spread_pager);
        mViewPager.setAdapter(new PageAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mCatalog.setBookmark(Catalog.Bookmark.Page, position + 1);
            }
        });

        int page = getIntent().getIntExtra(PAGE_TO_OPEN_ON_START, mCatalog.getBookmark(Catalog.Bookmark.Page));
        if (savedInstanceState != null) {
            page = savedInstanceState.getInt(Keys.PAGE, page);
        }
        page = Math.max(1, Math.min(page, mCatalog.getPages()));
        mCatalog.setBookmark(Catalog.Bookmark.Page, page);
        mViewPager.setCurrentItem(page - 1, false);
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_PROGRESS));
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
        outState.putInt(Keys.PAGE, mViewPager.getCurrentItem() + 1);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadReceiver);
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
     * x and y are view pixels. They are mapped onto the page (catalog width and height) through
     * the shown image's rectangle; the topmost hit zone there opens its article.
     */
    @Override
    public void onPhotoTap(View view, float x, float y) {
        final int page = (Integer) view.getTag();
        final RectF rect = mAttachers.get(page) != null ? mAttachers.get(page).getDisplayRect() : null;
        if (rect == null || rect.width() <= 0 || rect.height() <= 0) {
            return;
        }
        final float pageX = (x - rect.left) / rect.width() * mCatalog.getWidth();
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
        mToolbar.setVisibility(mToolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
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
     * One zoomable page view per catalog page.
     */
    private class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mCatalog.getPages();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final int page = position + 1;
            final SpreadRecyclingImageView imageView = new SpreadRecyclingImageView(SpreadActivity.this);
            imageView.setTag(page);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            final PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
            attacher.setOnDoubleTapListener(new PageOnDoubleTapListener(attacher));
            attacher.setOnPhotoTapListener(SpreadActivity.this);
            attacher.setOnViewTapListener(SpreadActivity.this);
            mAttachers.put(page, attacher);

            new LoadPageTask(imageView, attacher, page).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            final PhotoViewAttacher attacher = mAttachers.get(position + 1);
            if (attacher != null) {
                attacher.cleanup();
                mAttachers.remove(position + 1);
            }
            container.removeView((View) object);
        }
    }

    /**
     * Reads the page image and the page's glyphs from storage; a file not stored yet leaves its
     * part empty.
     */
    private class LoadPageTask extends AsyncTask<Void, Void, Bitmap> {

        private final SpreadRecyclingImageView mImageView;
        private final PhotoViewAttacher mAttacher;
        private final int mPage;
        private List<Glyph> mGlyphs;

        LoadPageTask(SpreadRecyclingImageView imageView, PhotoViewAttacher attacher, int page) {
            mImageView = imageView;
            mAttacher = attacher;
            mPage = page;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            final Storage storage = Storage.getInstance();
            final String vectorFile = mCatalog.getLocalFileLocation(FileType.VECTOR, mPage);
            if (storage.doesFileExists(vectorFile)) {
                mGlyphCache.loadGlyphsToCache(vectorFile);
                mGlyphs = mGlyphCache.getGlyphsFromMemCache(vectorFile);
            }
            final String pageFile = mCatalog.getLocalFileLocation(FileType.PAGE, mPage);
            if (!storage.doesFileExists(pageFile)) {
                L.d(TAG, "Page " + mPage + " is not stored yet");
                return null;
            }
            final InputStream in = storage.loadFile(pageFile, false);
            try {
                return BitmapHelper.loadBitmap(in).get();
            } finally {
                Utils.closeQuietly(in);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The page was paged away from and let go meanwhile
            if (mAttachers.get(mPage) != mAttacher) {
                return;
            }
            if (bitmap != null) {
                mImageView.setImageBitmap(bitmap);
            }
            mImageView.setGlyphs(mGlyphs);
            mAttacher.update();
        }
    }
}
