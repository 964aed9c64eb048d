/*
 * Holds one catalog article: its metadata and HTML parts are fixed at construction, while the
 * byline and image lists start empty and are filled afterwards. The database ID starts at -1 and
 * is set later through setArticleID. Images added through addImage are linked back to this
 * article, and three filters split them by aspect ratio with a 10 percent tolerance. A nested
 * comparator orders articles by page and then by priority.
 */
package com.velrotor.reader.model.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * An article of a catalog, with its text parts (HTML) and images.
 */
public class Article implements Serializable {

    private static final long serialVersionUID = -3342389431004516313L;

    private static final String TAG = Article.class.getSimpleName();

    /** An image is landscape or portrait only when one side exceeds the other by this factor. */
    private static final float IMAGE_ORIENTATION_FACTOR = 1.1f;

    /**
     * Stays -1 until setArticleID stores an ID, so -1 marks an article whose ID has not been set.
     */
    private long articleID = -1;
    private final Catalog catalog;
    private final String customer;
    private final int catalogNumber;
    private final String refID;
    private final int page;
    private final int priority;
    private final int categoryNumber;
    private final String externalId;
    private final String supertitle;
    private final String title;
    private final String subtitle;
    private final String blurb;
    private final String content;
    private final String byline;
    private final String extra;
    private final List<Byline> bylines = new ArrayList<>();
    private final List<Image> images = new ArrayList<>();

    public Article(Catalog catalog, String refID, int page, int priority, int categoryNumber, String externalId,
                   String supertitle, String title, String subtitle, String blurb, String content, String byline,
                   String extra) {
        this.catalog = catalog;
        // Customer and catalog number are read from the catalog once, here; a null catalog throws
        // NullPointerException.
        this.customer = catalog.getCustomer();
        this.catalogNumber = catalog.getCatalog();
        this.refID = refID;
        this.page = page;
        this.priority = priority;
        this.categoryNumber = categoryNumber;
        this.externalId = externalId;
        this.supertitle = supertitle;
        this.title = title;
        this.subtitle = subtitle;
        this.blurb = blurb;
        this.content = content;
        this.byline = byline;
        this.extra = extra;
    }

    public long getArticleID() {
        return articleID;
    }

    public void setArticleID(long articleID) {
        this.articleID = articleID;
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public String getCustomer() {
        return customer;
    }

    public int getCatalogNumber() {
        return catalogNumber;
    }

    public String getRefID() {
        return refID;
    }

    public int getPage() {
        return page;
    }

    public int getPriority() {
        return priority;
    }

    public int getCategoryNumber() {
        return categoryNumber;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getSupertitle() {
        return supertitle;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getBlurb() {
        return blurb;
    }

    /** The content HTML as stored. */
    public String getRawContent() {
        return content;
    }

    /** The content HTML, "" when there is none. */
    public String getContent() {
        return content != null ? content : "";
    }

    public String getByLine() {
        return byline;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * Returns the live list itself; the class has no add method for bylines, so callers fill them
     * through this list.
     */
    public List<Byline> getBylines() {
        return bylines;
    }

    /**
     * Returns the live list itself; adding to it directly skips the owner link that addImage sets.
     */
    public List<Image> getImages() {
        return images;
    }

    /** Adds the image and makes this article its owner. */
    public void addImage(Image image) {
        image.setArticle(this);
        images.add(image);
    }

    public List<Image> getLandscapeImages() {
        List<Image> result = new ArrayList<>();
        for (Image image : images) {
            // Landscape means the width is more than 1.1 times the height: width 120 and height
            // 100 passes (110 < 120), while width 105 and height 100 does not.
            if (image.getHeight() * IMAGE_ORIENTATION_FACTOR < image.getWidth()) {
                result.add(image);
            }
        }
        return result;
    }

    public List<Image> getPortraitImages() {
        List<Image> result = new ArrayList<>();
        for (Image image : images) {
            // Mirrors the landscape test: width 100 and height 115 is portrait because 110 < 115.
            if (image.getWidth() * IMAGE_ORIENTATION_FACTOR < image.getHeight()) {
                result.add(image);
            }
        }
        return result;
    }

    /** Images that are neither landscape nor portrait. */
    public List<Image> getSquareImages() {
        List<Image> result = new ArrayList<>();
        for (Image image : images) {
            // Both bounds are inclusive, so for positive sizes every image lands in exactly one of
            // the three lists; width 110 and height 100 counts as square because 110 >= 110.
            if (image.getHeight() * IMAGE_ORIENTATION_FACTOR >= image.getWidth()
                    && image.getWidth() * IMAGE_ORIENTATION_FACTOR >= image.getHeight()) {
                result.add(image);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "Article{" + customer + "/" + catalogNumber + ", refID=" + refID + ", page=" + page + ", title=" + title + "}";
    }

    /** Orders by page, and within a page by descending priority. */
    public static class PageAndPriorityComparator implements Comparator<Article> {

        @Override
        public int compare(Article article1, Article article2) {
            if (article1.getPage() != article2.getPage()) {
                // Lower page numbers come first.
                return article1.getPage() < article2.getPage() ? -1 : 1;
            }
            // Within a page, higher priority comes first: priorities 5 and 2 give -1, which puts
            // the 5 ahead, and equal priorities tie at 0.
            return article1.getPriority() > article2.getPriority() ? -1
                    : (article1.getPriority() == article2.getPriority() ? 0 : 1);
        }
    }
}
