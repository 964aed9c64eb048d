package com.velrotor.reader;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.velrotor.reader.fragments.helper.ShareButtonListener;
import com.velrotor.reader.fragments.helper.article.ArticleStatusHelper;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.TrackingUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The article reader: the articles of a stored catalog in page and priority order, opened at the
 * requested article. With extra_lock_view_pager only that article is shown; extra_articles (e.g.
 * the bookmarks) replaces the catalog's articles.
 */
public class DynamicArticleActivity extends BaseActivity {

    private static final String TAG = DynamicArticleActivity.class.getSimpleName();

    public static final String EXTRA_CUSTOMER = "extra_customer";
    public static final String EXTRA_CATALOG_ID = "extra_catalog_id";
    public static final String EXTRA_TYPE = "extra_type";
    public static final String EXTRA_ARTICLE_REF = "extra_article_ref";
    public static final String EXTRA_LOCK_VIEW_PAGER = "extra_lock_view_pager";
    public static final String EXTRA_FROM_TEASER = "extra_from_teaser";
    public static final String EXTRA_ARTICLES = "extra_articles";

    private List<Article> mArticles;
    private ViewPager mViewPager;
    private Article mShownArticle;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_article);
        getActionBarToolbar();

        final String customer = getIntent().getStringExtra(EXTRA_CUSTOMER);
        final int catalogNumber = getIntent().getIntExtra(EXTRA_CATALOG_ID, 0);
        final String articleRef = getIntent().getStringExtra(EXTRA_ARTICLE_REF);
        L.d(TAG, "Article " + articleRef + " of " + customer + "/" + catalogNumber + ", type "
                + getIntent().getIntExtra(EXTRA_TYPE, 1) + ", from teaser " + getIntent().getBooleanExtra(EXTRA_FROM_TEASER, false));

        mArticles = (List<Article>) getIntent().getSerializableExtra(EXTRA_ARTICLES);
        if (mArticles == null) {
            final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(this);
            final Catalog catalog = databaseHelper.getCatalog(customer, catalogNumber);
            mArticles = new ArrayList<>(databaseHelper.getArticles(catalog));
            Collections.sort(mArticles, new Article.PageAndPriorityComparator());
        }

        int position = 0;
        for (int i = 0; i < mArticles.size(); i++) {
            if (mArticles.get(i).getRefID().equals(articleRef)) {
                position = i;
            }
        }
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
        if (!mArticles.isEmpty()) {
            showArticle(position);
        }
    }

    @Override
    protected void onDestroy() {
        if (mShownArticle != null) {
            TrackingUtilities.getTracker().trackArticleReadingStop(mShownArticle.getCatalog(), mShownArticle);
        }
        super.onDestroy();
    }

    /**
     * The article now in front: the toolbar shows its catalog, it is marked read and tracked.
     */
    private void showArticle(int position) {
        final Article article = mArticles.get(position);
        if (mShownArticle != null) {
            TrackingUtilities.getTracker().trackArticleReadingStop(mShownArticle.getCatalog(), mShownArticle);
        }
        mShownArticle = article;
        getActionBarToolbar().setTitle(article.getCatalog().getTitle());
        ArticleStatusHelper.setRead(article.getCatalogNumber(), article.getRefID());
        TrackingUtilities.getTracker().trackArticleReadingStart(article.getCatalog(), article);
    }

    private class ArticleAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mArticles.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Article article = mArticles.get(position);
            final View view = LayoutInflater.from(DynamicArticleActivity.this).inflate(R.layout.article_page, container, false);
            ((TextView) view.findViewById(R.id.article_title)).setText(article.getTitle());
            final String html = (article.getBlurb() != null ? article.getBlurb() : "") + article.getContent();
            ((WebView) view.findViewById(R.id.article_content)).loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            view.findViewById(R.id.article_share_button).setOnClickListener(
                    new ShareButtonListener(DynamicArticleActivity.this, article));
            view.setTag(article.getRefID());
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
