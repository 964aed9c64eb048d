package com.velrotor.reader.model;

import com.velrotor.reader.R;

/**
 * Kinds of page files stored for a catalog. {@link #getValue()} is the string resource holding
 * the local file name pattern, formatted with the page number.
 */
public enum FileType {
    THUMBNAIL_PAGE(R.string.file_thumbnail_page),
    LARGE_THUMBNAIL_PAGE(R.string.file_large_thumbnail_page),
    PAGE(R.string.file_page),
    VECTOR(R.string.file_vector_page);

    /**
     * This is a string resource id, not the pattern itself. Resolve it and format it with the page
     * number.
     */
    private final int mValue;

    FileType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
