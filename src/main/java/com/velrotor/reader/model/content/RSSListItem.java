/*
 * Serializable view of a feed entry: title, published timestamp with date and time parts, category
 * and URL.
 */
package com.velrotor.reader.model.content;

import java.io.Serializable;

public interface RSSListItem extends Serializable {
	public String getTitle();
	public String getPublished();
	public String getPublishedDate();
	public String getPublishedTime();
	public String getCategory();
	public String getUrl();
}
