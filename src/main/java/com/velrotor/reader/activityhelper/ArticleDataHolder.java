/*
 * Keeps one process-wide copy of the current catalog, its template manifest and its article,
 * section and category lists behind a lazily created singleton. Setting a catalog drops the three
 * lists, so lists loaded for an earlier catalog are never paired with the new one; the manifest is
 * left as it is. clear() drops all five values. The fields are public and unsynchronized, so
 * writes made through them skip the reset done by setCatalog.
 */
package com.velrotor.reader.activityhelper;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;
import com.velrotor.reader.utilities.L;

import java.util.List;

public class ArticleDataHolder {
    private static final String TAG = ArticleDataHolder.class.getSimpleName();

    /**
     * volatile is what makes the double-checked creation below work: without it another thread
     * could see a reference to an instance whose construction it cannot yet see as finished.
     */
    private static volatile ArticleDataHolder instance;

    public Catalog mCatalog;
    public TemplateManifest mTemplateManifest;
    public List<Article> mArticles;
    public List<Section> mSections;
    public List<Category> mCategories;

    private ArticleDataHolder() {}

    public static ArticleDataHolder getInstance() {
        // The unlocked check avoids locking once the instance exists; the second check inside the
        // lock stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (ArticleDataHolder.class) {
                if (instance == null) {
                    instance = new ArticleDataHolder();
                }
            }
        }
        return instance;
    }

    public Catalog getCatalog() {
        return mCatalog;
    }

    public void setCatalog(Catalog catalog) {
        L.d(TAG, "Setting catalog");
        mCatalog = catalog;
        // Callers must load articles, sections and categories after setting the catalog, not
        // before, or these calls wipe them again.
        this.setArticles(null);
        this.setSections(null);
        this.setCategories(null);
    }

    public TemplateManifest getTemplateManifest() {
        return mTemplateManifest;
    }

    public void setTemplateManifest(TemplateManifest templateManifest) {
        mTemplateManifest = templateManifest;
    }

    public List<Article> getArticles() {
        return mArticles;
    }

    public void setArticles(List<Article> articles) {
        mArticles = articles;
    }

    public List<Section> getSections() {
        return mSections;
    }

    public void setSections(List<Section> sections) {
        mSections = sections;
    }

    public List<Category> getCategories() {
        return mCategories;
    }

    public void setCategories(List<Category> categories) {
        mCategories = categories;
    }

    public void clear() {
        L.d(TAG, "Clearing article data holder cache");
        mCatalog = null;
        mTemplateManifest = null;
        mArticles = null;
        mSections = null;
        mCategories = null;
    }
}
