package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.fragments.helper.article.ArticleStatusHelper;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.parsers.Glyph;
import com.velrotor.reader.parsers.GlyphCache;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.storage.Storage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private static final String VECTOR = "0#0#1024#1365!S000000BM00100010L01000010L01000100L00100100FG21#0#0#512!";

    private Catalog mCatalog;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE).edit()
                .putString("storage_location", "INTERNAL").commit();
        DatabaseHelper db = DatabaseHelper.getDatabaseHelper(context);
        mCatalog = new Catalog("nord", "Nord today", "", "2016-03-05", 1001, 3, 1, 480, 640, 1000, "", false, "");
        db.saveCatalog(mCatalog);
        db.insertArticles(Arrays.asList(
                new Article(mCatalog, "a1", 1, 5, 1, "", "", "First", "", "", "<p>one</p>", "", ""),
                new Article(mCatalog, "a3", 2, 1, 1, "", "", "Third", "", "", "<p>three</p>", "", ""),
                new Article(mCatalog, "a2", 1, 9, 1, "", "", "Lead", "", "", "<p>two</p>", "", "")));
        db.insertContainers(Arrays.asList(new HitZone(mCatalog, "a3", "0 0 240 0 240 320 0 320", 2, 0)));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        for (int page = 1; page <= 3; page++) {
            Storage.getInstance().writeFile(new ByteArrayInputStream(png.toByteArray()), mCatalog.getLocalFileLocation(FileType.PAGE, page));
        }
        Storage.getInstance().writeFile(new ByteArrayInputStream(VECTOR.getBytes("US-ASCII")), mCatalog.getLocalFileLocation(FileType.VECTOR, 2));
    }

    private Intent spreadIntent(int page) {
        return new Intent(RuntimeEnvironment.getApplication(), SpreadActivity.class)
                .putExtra(Keys.CATALOG, mCatalog).putExtra(SpreadActivity.PAGE_TO_OPEN_ON_START, page);
    }

    private SpreadActivity openSpread(int page) {
        SpreadActivity activity = Robolectric.buildActivity(SpreadActivity.class, spreadIntent(page)).setup().get();
        ImageView pageView = (ImageView) activity.findViewById(R.id.spread_pager).findViewWithTag(page);
        for (int i = 0; i < 500 && pageView.getDrawable() == null; i++) {
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(pageView.getDrawable());
        return activity;
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
    }

    @Test
    public void storedCatalogOpensOnThePageAndAHitZoneTapOpensItsArticle() {
        SpreadActivity activity = openSpread(2);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.spread_pager);
        assertEquals(1, pager.getCurrentItem());

        // The hit zone is the top left quarter of page 2: tap at a quarter of the shown page
        ImageView pageView = (ImageView) pager.findViewWithTag(2);
        RectF shown = new RectF(pageView.getDrawable().getBounds());
        pageView.getImageMatrix().mapRect(shown);
        tap(pageView, shown.left + shown.width() / 4, shown.top + shown.height() / 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(DynamicArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("a3", article.getStringExtra("extra_article_ref"));
        assertEquals(1001, article.getIntExtra("extra_catalog_id", 0));

        activity.finish();
        assertEquals(mCatalog, shadowOf(activity).getResultIntent().getSerializableExtra(Keys.CATALOG));
    }

    @Test
    public void articleReaderShowsTheRequestedArticleAndPagesByPageAndPriority() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DynamicArticleActivity.class)
                .putExtra("extra_customer", "nord").putExtra("extra_catalog_id", 1001)
                .putExtra("extra_type", 1).putExtra("extra_article_ref", "a1");
        DynamicArticleActivity activity = Robolectric.buildActivity(DynamicArticleActivity.class, intent).setup().get();
        assertEquals("Nord today", activity.getActionBarToolbar().getTitle());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.article_pager);
        // Order: a2 (page 1, priority 9), a1 (page 1, priority 5), a3 (page 2)
        assertEquals(1, pager.getCurrentItem());
        assertEquals("First", ((TextView) pager.findViewWithTag("a1").findViewById(R.id.article_title)).getText().toString());
        assertTrue(ArticleStatusHelper.isRead(1001, "a1"));

        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Third", ((TextView) pager.findViewWithTag("a3").findViewById(R.id.article_title)).getText().toString());
        assertTrue(ArticleStatusHelper.isRead(1001, "a3"));

        Activity locked = Robolectric.buildActivity(DynamicArticleActivity.class,
                new Intent(intent).putExtra("extra_lock_view_pager", true)).setup().get();
        assertEquals(1, ((ViewPager) locked.findViewById(R.id.article_pager)).getAdapter().getCount());
    }

    /** A double tap in the right edge strip goes one spread on, in the left one one back, not two. */
    @Test
    public void edgeDoubleTapMovesOneSpread() {
        SpreadActivity activity = openSpread(1);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.spread_pager);
        View pageView = pager.findViewWithTag(1);
        float x = pageView.getWidth() - 2;
        tap(pageView, x, 100);
        tap(pageView, x, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, pager.getCurrentItem());

        ViewPager last = (ViewPager) openSpread(3).findViewById(R.id.spread_pager);
        tap(last.findViewWithTag(3), 2, 100);
        tap(last.findViewWithTag(3), 2, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, last.getCurrentItem());
    }

    /** After a rotation the reader shows the spread holding the page read, under the title. */
    @Test
    public void aRotationKeepsThePageRead() {
        ActivityController<SpreadActivity> reader = Robolectric.buildActivity(SpreadActivity.class, spreadIntent(2)).setup();
        assertEquals("Nord today", reader.get().getActionBarToolbar().getTitle());
        RuntimeEnvironment.setQualifiers("+land");
        reader.recreate();
        assertEquals("Pages 1–2", ((TextView) reader.get().findViewById(R.id.page_bar_view_page_number)).getText().toString());
    }

    /** A double tap that zooms is reported once, as a double tap on one page, with the scale reached. */
    @Test
    public void aDoubleTapZoomIsReportedOnce() {
        final List<String> zooms = Collections.synchronizedList(new ArrayList<String>());
        AbstractTracker tracker = new AbstractTracker() {
            @Override
            public void trackZoom(Catalog catalog, boolean isSpread, int page, int topLeftX, int topLeftY, int bottomRightX,
                                  int bottomRightY, int centerX, int centerY, int zoomFactor, ZoomMethod zoomMethod) {
                zooms.add(zoomMethod + " " + isSpread + " " + zoomFactor);
            }
        };
        TrackingUtilities.getTracker().addTracker(tracker);
        try {
            View pageView = openSpread(1).findViewById(R.id.spread_pager).findViewWithTag(1);
            tap(pageView, pageView.getWidth() / 2, 100);
            tap(pageView, pageView.getWidth() / 2, 100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            SystemClock.sleep(500);
            assertEquals(Collections.singletonList("DoubleTap false 2"), zooms);
        } finally {
            TrackingUtilities.getTracker().removeTracker(tracker);
        }
    }

    /** The vector file rules: G reuses the path stored at its B offset; any stray byte or a cut file drops the page. */
    @Test
    public void vectorFilesParseByTheFormatRules() throws Exception {
        SpreadActivity activity = openSpread(1);
        GlyphCache cache = GlyphCache.getInstance(activity.getFragmentManager(), new GlyphCache.GlyphCacheParams());
        String good = mCatalog.getLocalFileLocation(FileType.VECTOR, 2);
        cache.loadGlyphsToCache(good, 0);
        List<Glyph> glyphs = cache.getGlyphsFromMemCache(good);
        assertEquals(2, glyphs.size());
        assertSame(glyphs.get(0).path, glyphs.get(1).path);
        assertEquals(512f, glyphs.get(1).pathOffset.y, 0f);

        String stray = mCatalog.getLocalFileLocation(FileType.VECTOR, 3);
        Storage.getInstance().writeFile(new ByteArrayInputStream((VECTOR + "\n").getBytes("US-ASCII")), stray);
        cache.loadGlyphsToCache(stray, 0);
        assertNull(cache.getGlyphsFromMemCache(stray));

        // Cut in an L command, and in the last G command
        for (int end : new int[] {42, VECTOR.length() - 2}) {
            Storage.getInstance().writeFile(new ByteArrayInputStream(VECTOR.substring(0, end).getBytes("US-ASCII")), stray);
            cache.loadGlyphsToCache(stray, 0);
            assertNull(cache.getGlyphsFromMemCache(stray));
        }
    }
}
