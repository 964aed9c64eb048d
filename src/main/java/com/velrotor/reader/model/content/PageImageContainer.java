/*
 * Holds the display data for one page slot of a catalog: its page numbers, resource ids and the
 * paper parts tied to text views. updateText pushes each paper part's name into its matching
 * TextView and the page number text into the page bar view. Page numbers must be set with
 * setPageNumber before any title or text update, since the formatting reads them directly.
 */
package com.velrotor.reader.model.content;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.model.FileType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageImageContainer {

    private final static String TAG = PageImageContainer.class.getSimpleName();

    /**
     * Keyed by the TextView id that shows the paper part's name.
     */
    private Map<Integer, PaperPart> paperParts = new HashMap<Integer, PaperPart>();

    private final Catalog catalog;

    private int resourceId;
    private int[] pageNumber;
    private int[] pageResourceIds;
    private List<Integer> textResourceIds;


    public PageImageContainer(final Catalog catalog) {
        this.catalog = catalog;
    }


    public String getOnlineLocation(Context context, FileType fileType, int position) {
        // Gives no online location; only the local location is resolved, through the catalog.
        return null;
    }

    public String getLocalLocation(FileType fileType, int position) {
        return catalog.getLocalFileLocation(fileType, position);
    }

    public String getTitle(Context context) {
        if (context.getResources().getBoolean(R.bool.page_bar_show_page_number)) {
            return getPageNumberText(context.getResources());
        } else {
            return context.getString(R.string.empty);
        }
    }

    private String getPageNumberText(final Resources res) {
        // With two or more page numbers the first two fill the dual format, as for a spread;
        // otherwise only the first is shown.
        if (pageNumber.length > 1) {
            return String.format(res.getString(R.string.pages_predicator_dual), pageNumber[0], pageNumber[1]);
        }
        return String.format(res.getString(R.string.pages_predicator), pageNumber[0]);
    }

    public void updateText(final View view) {
        // Paper part names are written first, then the page number view, so the page number text
        // is the last one set.
        for (Integer viewId : paperParts.keySet()) {
            PaperPart paperPart = paperParts.get(viewId);
            updateText(view, viewId, paperPart);
        }

        updateText(view, R.id.page_bar_view_page_number, getPageNumberText(view.getResources()));
    }

    private void updateText(final View view, final Integer viewId, final PaperPart paperPart) {
        // Entries with a null id or a null paper part are skipped.
        if (viewId != null && paperPart != null) {
            updateText(view, viewId, paperPart.getName());
        }
    }

    private void updateText(final View view, final int viewId, final String text) {
        // An id of -1 and an id with no matching view in this layout both leave the view
        // untouched.
        if (viewId != -1) {
            TextView textView = view.findViewById(viewId);
            if (textView != null) {
                textView.setText(text);
            }
        }
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(final int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Takes one number for a single page or two for a dual page.
     */
    public void setPageNumber(final int... pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int[] getPageResourceIds() {
        return pageResourceIds;
    }

    public void setPageResourceIds(final int... pageResourceIds) {
        this.pageResourceIds = pageResourceIds;
    }

    public void addPaperPart(final int textId, final PaperPart paperPart) {
        paperParts.put(textId, paperPart);
    }

    public int[] getPageNumber() {
        return pageNumber;
    }
}
