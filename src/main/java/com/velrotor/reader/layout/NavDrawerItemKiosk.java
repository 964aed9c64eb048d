/*
 * A drawer entry that opens the main activity as a kiosk configured entirely from the item's XML
 * attributes. The constructor reads the customer, two titles, folder id and two flags once; the
 * click handler copies them into intent extras and starts the activity from the view's context,
 * without a request code.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.ActivityUtility;

public class NavDrawerItemKiosk extends NavDrawerItemLayout {

    private final String mCustomer;
    private final String mKioskToolbarTitle;
    private final String mSupplementCustomer;
    private final String mSupplementTabStripTitle;
    private final String mFolderId;
    private final boolean mKioskHaveRegionPicker;
    private final boolean mKioskUseGridLayout;

    public NavDrawerItemKiosk(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.NavDrawerArguments, 0, 0);
        mCustomer = array.getString(R.styleable.NavDrawerArguments_nav_drawer_item_customer);
        mKioskToolbarTitle = array.getString(R.styleable.NavDrawerArguments_nav_drawer_item_toolbar_title);
        mSupplementCustomer = array.getString(R.styleable.NavDrawerArguments_nav_drawer_item_supplement_customer);
        mSupplementTabStripTitle = array.getString(R.styleable.NavDrawerArguments_nav_drawer_item_supplement_tab_strip_title);
        mFolderId = array.getString(R.styleable.NavDrawerArguments_nav_drawer_item_folder_id);
        // When the attribute is absent, the region picker flag falls back to the app-wide boolean
        // resource and grid layout falls back to false; missing string attributes stay null and
        // are sent as null extras.
        mKioskHaveRegionPicker = array.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_region_picker, context.getResources().getBoolean(R.bool.region_picker));
        mKioskUseGridLayout = array.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_use_grid_layout, false);
        array.recycle();
    }

    @Override
    public void handleNavDrawerClick(BaseActivity currentActivity) {
        Intent intent = ActivityUtility.getMainActivityIntent();
        // The customer value goes under exactly one of two keys: the structure prefix when the
        // region picker is on, the customer prefix otherwise. The flag itself is also sent as its
        // own extra.
        if (mKioskHaveRegionPicker) {
            intent.putExtra("com.velrotor.areader.kiosk.ui.structure_prefix", mCustomer);
        } else {
            intent.putExtra("com.velrotor.areader.kiosk.ui.customer_prefix", mCustomer);
        }
        intent.putExtra("com.velrotor.areader.kiosk.ui.folder_id", mFolderId);
        intent.putExtra("com.velrotor.areader.kiosk.ui.supliment_customer_prefix", mSupplementCustomer);
        intent.putExtra("com.velrotor.areader.kiosk.ui.supliment_strip_title", mSupplementTabStripTitle);
        intent.putExtra("com.velrotor.areader.kiosk.ui.config_region_picker", mKioskHaveRegionPicker);
        intent.putExtra("com.velrotor.areader.kiosk.ui.config_use_grid_layout", mKioskUseGridLayout);
        intent.putExtra("com.velrotor.areader.kiosk.ui.toolbar_title", mKioskToolbarTitle);
        // The view id lets the receiving activity tell which drawer item launched it.
        intent.putExtra(EXTRA_NAV_DRAWER_ITEM_ID, getId());
        getContext().startActivity(intent);
    }
}
