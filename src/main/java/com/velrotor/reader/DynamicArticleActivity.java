/*
 * Builds the article list once in onCreate, from the intent extras or the database. It pairs the
 * list with a set of bookmark keys and a disk-backed HTML cache, which ArticleAdapter uses to
 * inflate one page per article. Page selection goes through showArticle, which ends the reading
 * session of the previous article before starting the next. That leaves onDestroy only the last
 * session to stop and the cache to close. Each page shows either the template-rendered HTML from
 * getDynamicHtml or the blurb and content as plain HTML.
 */
package com.velrotor.reader;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.activityhelper.ReaderPreferences;
import com.velrotor.reader.fragments.helper.ShareButtonListener;
import com.velrotor.reader.fragments.helper.article.ArticleStatusHelper;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;
import com.velrotor.reader.model.content.templatepackage.TemplatePackage;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.BookmarkUtility;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.storage.HtmlCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The article reader: the articles of a stored catalog in page and priority order, opened at the
 * requested article. With extra_lock_view_pager only that article is shown; extra_articles (e.g.
 * the bookmarks, with extra_bookmark) replaces the catalog's articles. A catalog that is no longer
 * stored shows its stored bookmarks. With dynamic_enabled the article is rendered into the
 * article.html of the template package the kiosk has loaded.
 */
public class DynamicArticleActivity extends BaseActivity {

    private static final String TAG = DynamicArticleActivity.class.getSimpleName();

    /**
     * Keys read from the launching intent. BaseActivity.openOrStartDownload puts the first four as
     * string literals with these same values.
     */
    public static final String EXTRA_CUSTOMER = "extra_customer";
    public static final String EXTRA_CATALOG_ID = "extra_catalog_id";
    public static final String EXTRA_TYPE = "extra_type";
    public static final String EXTRA_ARTICLE_REF = "extra_article_ref";
    public static final String EXTRA_LOCK_VIEW_PAGER = "extra_lock_view_pager";
    public static final String EXTRA_FROM_TEASER = "extra_from_teaser";
    public static final String EXTRA_ARTICLES = "extra_articles";
    public static final String EXTRA_BOOKMARK = "extra_bookmark";

    private static final String ARTICLE_TEMPLATE = "article.html";

    /**
     * Reassigned in onCreate, possibly to an immutable one-item list. The adapter and showArticle
     * both index into it.
     */
    private List<Article> mArticles;
    private ViewPager mViewPager;
    /**
     * The article whose reading session is open, so its stop can be tracked when another page or
     * onDestroy takes over.
     */
    private Article mShownArticle;
    /**
     * getKey values of bookmarked articles; they set each page's bookmark toggle and change with
     * its clicks.
     */
    private final Set<String> mBookmarks = new HashSet<>();
    private HtmlCache mArticleHtmlCache;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_article);
        getActionBarToolbar();

        final String customer = getIntent().getStringExtra(EXTRA_CUSTOMER);
        // A missing catalog extra reads as 0, and a missing type is logged as 1.
        final int catalogNumber = getIntent().getIntExtra(EXTRA_CATALOG_ID, 0);
        final String articleRef = getIntent().getStringExtra(EXTRA_ARTICLE_REF);
        L.d(TAG, "Article " + articleRef + " of " + customer + "/" + catalogNumber + ", type "
                + getIntent().getIntExtra(EXTRA_TYPE, 1) + ", from teaser " + getIntent().getBooleanExtra(EXTRA_FROM_TEASER, false));

        final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(this);
        final List<Article> bookmarks = databaseHelper.getBookmarkedArticles();
        mArticles = (List<Article>) getIntent().getSerializableExtra(EXTRA_ARTICLES);
        // A list passed in the intent is used as given and not sorted; only lists built here are
        // sorted.
        if (mArticles == null) {
            final Catalog catalog = databaseHelper.getCatalog(customer, catalogNumber);
            if (catalog != null) {
                mArticles = new ArrayList<>(databaseHelper.getArticles(catalog));
            } else {
                // Without a stored catalog, only bookmarks with the same customer and catalog
                // number are kept. For example, customer abc with catalog 42 keeps the bookmarks
                // whose keys start with abc_42_.
                mArticles = new ArrayList<>();
                for (Article bookmark : bookmarks) {
                    if (bookmark.getCustomer().equals(customer) && bookmark.getCatalogNumber() == catalogNumber) {
                        mArticles.add(bookmark);
                    }
                }
            }
            Collections.sort(mArticles, new Article.PageAndPriorityComparator());
        }
        // With extra_bookmark, every passed article counts as bookmarked without checking the
        // database; otherwise the database bookmarks are used.
        for (Article bookmark : getIntent().getBooleanExtra(EXTRA_BOOKMARK, false) ? mArticles : bookmarks) {
            mBookmarks.add(getKey(bookmark));
        }
        HtmlCache.HtmlCacheParams articleCacheParams = new HtmlCache.HtmlCacheParams(this, "dynamic_article_html");
        articleCacheParams.initDiskCacheOnCreate = true;
        // Opened here and closed in onDestroy after the last tracking stop.
        mArticleHtmlCache = new HtmlCache(articleCacheParams);

        int position = 0;
        // The last article whose ref equals extra_article_ref wins; no match, or no ref at all,
        // leaves position 0.
        for (int i = 0; i < mArticles.size(); i++) {
            if (mArticles.get(i).getRefID().equals(articleRef)) {
                position = i;
            }
        }
        // Locking keeps only the chosen article, so the pager has a single page and nothing to
        // swipe to.
        if (getIntent().getBooleanExtra(EXTRA_LOCK_VIEW_PAGER, false) && !mArticles.isEmpty()) {
            mArticles = Collections.singletonList(mArticles.get(position));
            position = 0;
        }

        mViewPager = (ViewPager) findViewById(R.id.article_pager);
        mViewPager.setAdapter(new ArticleAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showArticle(position);
            }
        });
        mViewPager.setCurrentItem(position, false);
        // showArticle needs a non-empty list; an empty one shows the no-content view instead.
        if (!mArticles.isEmpty()) {
            showArticle(position);
        } else {
            findViewById(R.id.article_no_content).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        if (mShownArticle != null) {
            TrackingUtilities.getTracker().trackArticleReadingStop(mShownArticle.getCatalog(), mShownArticle);
        }
        mArticleHtmlCache.close();
        super.onDestroy();
    }

    /**
     * The article now in front: the toolbar shows its catalog, it is marked read and tracked.
     */
    private void showArticle(int position) {
        final Article article = mArticles.get(position);
        // The previous article's session is stopped before the new one starts, so at most one
        // session is open.
        if (mShownArticle != null) {
            TrackingUtilities.getTracker().trackArticleReadingStop(mShownArticle.getCatalog(), mShownArticle);
        }
        mShownArticle = article;
        getSupportActionBar().setTitle(article.getCatalog().getTitle());
        // Marking an article read uses only the catalog number and ref, not the customer.
        ArticleStatusHelper.setRead(article.getCatalogNumber(), article.getRefID());
        TrackingUtilities.getTracker().trackArticleReadingStart(article.getCatalog(), article);
    }

    /**
     * For example, customer abc, catalog 42 and ref a7 give abc_42_a7. The same key serves the
     * bookmark set and the HTML cache.
     */
    private static String getKey(Article article) {
        return article.getCustomer() + "_" + article.getCatalogNumber() + "_" + article.getRefID();
    }

    /**
     * The article rendered into the template package's article.html, or null when dynamic articles
     * are off or no package is stored.
     */
    private String getDynamicHtml(Article article) {
        final TemplateManifest manifest = ArticleDataHolder.getInstance().getTemplateManifest();
        if (manifest == null || !ReaderPreferenceUtilities.getPreferenceBoolean(ReaderPreferences.DYNAMIC_ENABLED, false)) {
            return null;
        }
        // The path is the app's external files directory, then the package folder for the
        // manifest's customer and folder id, then article.html.
        final File template = new File(new File(getExternalFilesDir(null), TemplatePackage.getTemplatePackageDirectory(this,
                manifest.getCustomer(), manifest.getFolderId())), ARTICLE_TEMPLATE);
        if (!template.isFile()) {
            return null;
        }
        // The cache holds the finished HTML per article key, so the template file is read and
        // filled only on a cache miss.
        String html = mArticleHtmlCache.get(getKey(article));
        if (html == null) {
            try {
                html = StreamHandling.getContent(new FileInputStream(template));
            } catch (IOException e) {
                L.e(TAG, "Unable to read " + template + ": " + e.getMessage(), e);
                return null;
            }
            final String[] fields = {"supertitle", article.getSupertitle(), "title", article.getTitle(), "subtitle", article.getSubtitle(),
                    "blurb", article.getBlurb(), "content", article.getContent(), "byline", article.getByLine()};
            // Fields are name and value pairs. Each {{name}} is replaced everywhere, with a null
            // value inserted as empty text; for example, {{title}} with the title News becomes
            // News.
            for (int i = 0; i < fields.length; i += 2) {
                html = html.replace("{{" + fields[i] + "}}", fields[i + 1] != null ? fields[i + 1] : "");
            }
            mArticleHtmlCache.put(getKey(article), html);
        }
        return html;
    }

    private class ArticleAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mArticles.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so comparing identity is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Article article = mArticles.get(position);
            final View view = LayoutInflater.from(DynamicArticleActivity.this).inflate(R.layout.article_page, container, false);
            ((TextView) view.findViewById(R.id.article_title)).setText(article.getTitle());
            String html = getDynamicHtml(article);
            if (html != null) {
                // The template shows the title
                view.findViewById(R.id.article_title).setVisibility(View.GONE);
            } else {
                // Without a template, the title stays visible and the body is the blurb (or
                // nothing) followed by the content.
                html = (article.getBlurb() != null ? article.getBlurb() : "") + article.getContent();
            }
            ((WebView) view.findViewById(R.id.article_content)).loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            view.findViewById(R.id.article_share_button).setOnClickListener(
                    new ShareButtonListener(DynamicArticleActivity.this, article));
            final ToggleButton bookmarkButton = (ToggleButton) view.findViewById(R.id.article_bookmark_button);
            bookmarkButton.setChecked(mBookmarks.contains(getKey(article)));
            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A true result is taken as now bookmarked and tracked, and false as removed.
                    // The toggle, already flipped by the click, is then reset from mBookmarks.
                    if (BookmarkUtility.bookmarkArticle(DynamicArticleActivity.this, article)) {
                        mBookmarks.add(getKey(article));
                        TrackingUtilities.getTracker().trackBookmarkedArticle(article.getCatalog(), article, AbstractTracker.Type.Article, "cloud");
                    } else {
                        mBookmarks.remove(getKey(article));
                    }
                    bookmarkButton.setChecked(mBookmarks.contains(getKey(article)));
                }
            });
            view.setTag(article.getRefID());
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view that instantiateItem added, so it is removed directly.
            container.removeView((View) object);
        }
    }
}
