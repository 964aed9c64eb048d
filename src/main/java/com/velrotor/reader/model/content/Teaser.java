/*
 * A teaser row for the teasers table: all fields are immutable and getInsertValues writes each one
 * to the column of the same name. The orientation helpers compare image width and height against a
 * factor of 1.1 to pick portrait, landscape or square. PriorityComparator sorts teasers from
 * highest to lowest priority.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import java.util.Comparator;

public class Teaser implements Container {

    public static final String TEASER_TABLE_NAME = "teasers";

    public static final String CUSTOMER = "customer";
    public static final String CATALOG = "catalog";
    public static final String PAGE = "page";
    public static final String REFID = "refid";
    public static final String FOLDER = "folder";
    public static final String TITLE = "title";
    public static final String BLURB = "blurb";
    public static final String EXTERNAL_ID = "external_id";
    public static final String IMAGE = "image";
    public static final String VERSION = "version";
    public static final String PUBLISHED = "published";
    public static final String IMAGE_WIDTH = "image_width";
    public static final String IMAGE_HEIGHT = "image_height";
    public static final String PRIORITY = "priority";

    /**
     * refid is UNIQUE, so a second row with the same refid breaks the constraint. SQLite does not
     * enforce the varchar(20) length on published.
     */
    public static final String CREATE_TEASER_TABLE = "CREATE TABLE IF NOT EXISTS " + TEASER_TABLE_NAME +
                "(" +
                    CUSTOMER + " text, " +
                    CATALOG + " int, " +
                    PAGE + " int, " +
                    REFID + " text UNIQUE, " +
                    FOLDER + " text, " +
                    TITLE + " text, " +
                    BLURB + " text, " +
                    EXTERNAL_ID + " text, " +
                    IMAGE + " text, " +
                    VERSION + " int, " +
                    PUBLISHED + " varchar(20), " +
                    IMAGE_WIDTH + " int, " +
                    IMAGE_HEIGHT + " int, " +
                    PRIORITY + " int" +
                ");";

    private static final String TAG = Teaser.class.getSimpleName();

	private final String customer;
    private final int catalog;
	private final int page;
	private final String refID;
	private final String folder;
	private final String title;
	private final String blurb;
	private final String externalId;
	private final String imageURL;
    private final int version;
    private final String published;
    private final int imageWidth;
    private final int imageHeight;
    private final int priority;

    /**
     * The aspect ratio must go beyond this factor for an image to count as portrait or landscape;
     * ratios from 1/1.1 to 1.1 count as square.
     */
    private static final float IMAGE_ORIENTATION_FACTOR = 1.1f;

	public Teaser(String customer, int catalog, int page, String refID, String folder, String title, String blurb,
                  String externalId, String imageURL, int version, String published, int imageWidth, int imageHeight, int priority) {
		this.customer = customer;
        this.catalog = catalog;
		this.page = page;
		this.refID = refID;
		this.folder = folder;
		this.title = title;
		this.blurb = blurb;
		this.externalId = externalId;
		this.imageURL = imageURL;
        this.version = version;
        this.published = published;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.priority = priority;
	}

    @Override
    public String getTableName() {
        return TEASER_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues result = new ContentValues();

        result.put(CUSTOMER, customer);
        result.put(CATALOG, catalog);
        result.put(PAGE, page);
        result.put(REFID, refID);
        result.put(FOLDER, folder);
        result.put(TITLE, title);
        result.put(BLURB, blurb);
        result.put(EXTERNAL_ID, externalId);
        result.put(IMAGE, imageURL);
        result.put(VERSION, version);
        result.put(PUBLISHED, published);
        result.put(IMAGE_WIDTH, imageWidth);
        result.put(IMAGE_HEIGHT, imageHeight);
        result.put(PRIORITY, priority);
        return result;
    }

    public String getCustomer() {
        return customer;
    }

	public int getCatalog() {
        return catalog;
    }

	public int getPage() {
        return page;
    }

	public String getRefID() {
        return refID;
    }

	public String getFolder() {
        return folder;
    }

	public String getTitle() {
        return title;
    }

	public String getBlurb() {
        return blurb;
    }

	public String getExternalId() {
        return externalId;
    }

	public String getImageURL() {
        return imageURL;
    }

    public int getVersion() {
        return version;
    }

    public String getPublished() {
        return published;
    }

    public boolean hasImage() {
        // An empty URL means there is no image; a null imageURL throws NullPointerException.
        return imageURL.length() > 0;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getPriority() {
        return priority;
    }

    public String getPortraitImage() {
        // Portrait when the height is more than 1.1 times the width: 100×120 gives 110 < 120,
        // portrait; 100×105 does not qualify.
        return (imageWidth * IMAGE_ORIENTATION_FACTOR < imageHeight) ? imageURL : null;
    }

    public String getLandscapeImage() {
        // The mirror of the portrait test: 120×100 gives 110 < 120, landscape.
        return (imageHeight * IMAGE_ORIENTATION_FACTOR < imageWidth) ? imageURL : null;
    }

    public String getSquareImages() {
        // Float division, so a width of 0 gives Infinity or NaN, which fails the range test and
        // returns null.
        float orientation = (float) imageHeight / imageWidth;
        // Both bounds are inclusive: 100×105 has ratio 1.05, which lies inside [0.909…, 1.1], so
        // it counts as square.
        return (orientation <= IMAGE_ORIENTATION_FACTOR && orientation >= 1 / IMAGE_ORIENTATION_FACTOR) ? imageURL : null;
    }

    public static class PriorityComparator implements Comparator<Teaser> {

        @Override
        public int compare(Teaser teaser1, Teaser teaser2) {
            // A null on either side is treated as equal rather than throwing.
            if (teaser1 == null || teaser2 == null) {
                return 0;
            }

            // Reversing the operands gives descending order: priorities 3 and 7 sort as 7, then 3.
            return teaser2.getPriority() - teaser1.getPriority();
        }
    }

}
