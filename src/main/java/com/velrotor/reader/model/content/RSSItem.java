/*
 * Immutable feed entry whose published string holds a date and a time split at the first space,
 * with value equality against any RSSListItem.
 */
package com.velrotor.reader.model.content;

public class RSSItem implements RSSListItem {

    public static final String TITLE = "title";
    public static final String PUBLISHED = "published";
    public static final String URL = "url";

	private static final String TAG = RSSItem.class.getSimpleName();

	protected final String title;
	protected final String published;
	protected final String url;
	
	public RSSItem(String title, String url, String published) {
		this.title = title;
		this.url = url;
		this.published = published;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getPublished() {
		return published;
	}

	@Override
	public String getPublishedDate() {
		// A null published value throws NullPointerException here.
		String date = getPublished();
		int index = date.indexOf(' ');
		// Without a space, or with a space at index 0, the whole string is returned; "A B" gives
		// "A".
		if(index > 0){
			date = getPublished().substring(0, index);
		}
		return date;
	}

	@Override
	public String getPublishedTime() {
		String result = "";

		int index = getPublished().indexOf(' ');

		if (index > 0) {
			// The substring starts at the space itself, so "A B" gives " B" with the space kept;
			// without a space the result is "".
			result = getPublished().substring(index);
		}
		return result;
	}

	@Override
	public String getCategory() {
		return "";
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
            return true;
        }
		// Accepts any RSSListItem implementation and compares it through getters, so objects of
		// different classes can be equal.
		if (!(o instanceof RSSListItem)) {
            return false;
        }

		RSSListItem rssItem = (RSSListItem) o;

		// Equal only when published, title and url all match, with two nulls counted as a match.
		return !(!(published != null ? published.equals(rssItem.getPublished()) : rssItem.getPublished() == null)
                 || !(title != null ? title.equals(rssItem.getTitle()) : rssItem.getTitle() == null)
                 || !(url != null ? url.equals(rssItem.getUrl()) : rssItem.getUrl() == null));

	}

	@Override
	public int hashCode() {
		int result = title != null ? title.hashCode() : 0;
		result = 31 * result + (url != null ? url.hashCode() : 0);
		result = 31 * result + (published != null ? published.hashCode() : 0);
		return result;
	}
}
