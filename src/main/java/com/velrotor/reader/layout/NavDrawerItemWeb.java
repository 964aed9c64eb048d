/*
 * A drawer entry that opens a configured URL, either inside the app's web page activity or in an
 * external browser, chosen by a boolean attribute that defaults to false.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.WebPageActivity;

public class NavDrawerItemWeb extends NavDrawerItemLayout {

    private String mUrl;
    private String mFallbackUrl;
    private String mWebTitle;
    private boolean mUseInternalBrowser;

    public NavDrawerItemWeb(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.NavDrawerArguments, 0, 0);
        mUrl = array.getString(R.styleable.NavDrawerArguments_nav_drawer_item_url);
        mFallbackUrl = array.getString(R.styleable.NavDrawerArguments_nav_drawer_item_fallback_url);
        mWebTitle = array.getString(R.styleable.NavDrawerArguments_nav_drawer_item_web_title);
        mUseInternalBrowser = array.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_use_internal_browser, false);
        array.recycle();

        if (mWebTitle == null) {
            mWebTitle = context.getResources().getString(R.string.app_name);
        }
    }

    @Override
    public void handleNavDrawerClick(BaseActivity currentActivity) {
        // The URL is passed exactly as read from the attributes, so a missing attribute passes
        // null. The current activity, not the view's context, is used to launch.
        if (mUseInternalBrowser) {
            WebPageActivity.startWebPageActivity(currentActivity, mUrl);
        } else {
            WebPageActivity.startExternalBrowser(currentActivity, mUrl);
        }
    }
}
