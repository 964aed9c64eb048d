/*
 * A drawer entry that opens the archive search screen and is shown only when a debug preference
 * enables archive search.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.velrotor.reader.ArchiveSearchActivity;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.utilities.DebugPrefsUtil;

public class NavDrawerItemArchiveSearch extends NavDrawerItemLayout {

    public NavDrawerItemArchiveSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Visibility is decided once, at inflation, so a later change to the preference takes
        // effect only when the drawer is inflated again.
        setVisibility(DebugPrefsUtil.isArchiveSearchEnabled() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void handleNavDrawerClick(BaseActivity currentActivity) {
        Intent intent = new Intent(getContext(), ArchiveSearchActivity.class);
        // This starts from the view's context with no request code and no item id extra, unlike
        // the base class.
        getContext().startActivity(intent);
    }
}
