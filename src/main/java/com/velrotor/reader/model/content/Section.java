/*
 * Holds a named, inclusive page range of one catalog together with its image width and height,
 * stored as a row in the sections table keyed by the catalog's database id. The static helpers
 * load a catalog's sections and return the one that contains a given page. Its local image is the
 * catalog's file for the section's first page.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.view.ImageContainerGallery;

import java.io.Serializable;
import java.util.List;

/**
 * Represents a section in a catalog
 * 
 */
public class Section implements Container, Serializable, ImageContainer, PaperPart, ImageContainerGallery.Holder {

    public static final String SECTION_TABLE_NAME = "sections";

    public static final String FIRST = "first";
    public static final String LAST = "last";
    public static final String NAME = "name";
    private static final String TAG = Section.class.getSimpleName();
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";

    /**
     * ON DELETE CASCADE removes a catalog's sections together with its catalogs row, but only when
     * SQLite foreign-key enforcement is switched on for the connection.
     */
    public final static String CREATE_SECTION_TABLE =
                    "CREATE TABLE IF NOT EXISTS " + SECTION_TABLE_NAME + " (" +
                            "catalogID int, " +
                            FIRST + " int, " +
                            LAST + " int, " +
                            WIDTH + " int, " +
                            HEIGHT + " int, " +
                            NAME + " text, " +
                            "FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID" +
                                ") ON DELETE CASCADE" +
                            ")";

    private static final long serialVersionUID = 3529521096365503434L;
	private final int first;
    private final int last;
    private final int width;
    private final int height;
    private final String name;

    /**
     * Not final, so it can be swapped through setCatalog; it must be set with a database id before
     * getInsertValues is called.
     */
    private Catalog catalog;

    public Section(Catalog catalog, int first, int last, int width, int height, String name) {
        this.catalog = catalog;
        this.first = first;
        this.last = last;
        this.width = width;
        this.height = height;
        this.name = name;
    }

    public int getFirstPage() {
        return first;
    }
    
    public int getLastPage() {
        return last;
    }
    
    public int getWidth() {
        return width;
    }
    
    public int getHeight() {
        return height;
    }
    
	public Catalog getCatalog() {
		return catalog;
	}
	
	public String getName() {
		return name;
	}

    @Override
    public String getTableName() {
        return SECTION_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues result = new ContentValues();

        // A null catalog throws NullPointerException here.
        result.put("catalogID", catalog.getDatabaseID());
        result.put(FIRST, first);
        result.put(LAST, last);
        result.put(WIDTH, width);
        result.put(HEIGHT, height);
        result.put(NAME, name);
        return result;
    }

    /**
     * Format a section as a string
     * @return A string representation of the section
     */
	@Override
	public String toString() {
		return name + " (" + first + ", " + last + ")";
	}
	
	@Override
	public String getOnlineLocation(FileType fileType) {
		return null;
	}

	@Override
	public String getLocalLocation(FileType fileType) {
		// The catalog resolves the path, using the section's first page as its image.
		return catalog.getLocalFileLocation(fileType, getFirstPage());
	}
	
	@Override
	public String getTitle() {
		return getName();
	}

	public static Section findArticleSection(Context context, Article article){
		DatabaseHelper helper = DatabaseHelper.getDatabaseHelper(context);
		// Loads every section of the article's catalog from the database, then searches them in
		// memory.
		List<Section> sections = helper.getSections(article.getCatalog());
		return findSectionInPage(sections, article.getPage());
	}

    /** Returns the first section (or null) containing the given page */
	public static Section findSectionInPage(List<Section> sections, int page){
		if(sections != null){
			for( Section section : sections){
				int firstPage = section.getFirstPage();
				int lastPage = section.getLastPage();
				// Both bounds are inclusive: with sections 1–4 and 5–8, page 4 matches the first
				// and page 5 the second. When ranges overlap, the one earlier in the list wins.
				if(firstPage <= page && page <= lastPage){
					return section;
				}
			}
		}
		return null;
	}
	
	public static int getSectionColor(Context context){
		// Returns the same default color for every section.
		return context.getResources().getColor(R.color.section_default_color);
	}

	public static int getSectionImageThumb(Context context, Section section){
		return 0;
	}

	public void setCatalog(Catalog catalog){
		this.catalog = catalog;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
            return true;
        }
		// Requires the exact same class, so subclasses never equal a Section.
		if (o == null || getClass() != o.getClass()) {
            return false;
        }

		Section section = (Section) o;

		if (first != section.first) {
            return false;
        }
		if (last != section.last) {
            return false;
        }
		if (width != section.width) {
            return false;
        }
		if (height != section.height) {
            return false;
        }
		if (name != null ? !name.equals(section.name) : section.name != null) {
            return false;
        }
		// The owning catalog takes part in equality, so the same pages under different catalogs
		// are not equal; hashCode uses the same six fields.
		return !(catalog != null ? !catalog.equals(section.catalog) : section.catalog != null);

	}

	@Override
	public int hashCode() {
		int result = first;
		result = 31 * result + last;
		result = 31 * result + width;
		result = 31 * result + height;
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (catalog != null ? catalog.hashCode() : 0);
		return result;
	}
}
