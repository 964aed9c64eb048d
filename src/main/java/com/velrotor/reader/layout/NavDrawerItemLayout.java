/*
 * Base drawer row that inflates an icon-and-title layout into itself and reads its settings from
 * the NavDrawerArguments styleable. The default click starts the activity named by a class-name
 * attribute for a result, tagged with this view's id. Subclasses reuse this constructor for the
 * icon and title, read their own attributes, and override the click handler; callers read the root
 * and offline flags through the two getters.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;

public class NavDrawerItemLayout extends LinearLayout {

    public static final String EXTRA_NAV_DRAWER_ITEM_ID = "extra_nav_drawer_item_id";
    private static final String TAG = NavDrawerItemLayout.class.getSimpleName();

    private final String mActivityClass;
    protected final boolean mRootActivity;
    protected final boolean mAvailableInOfflineMode;

    /**
     * With the default of -1, startActivityForResult behaves like startActivity and no result
     * comes back to onActivityResult.
     */
    private int mRequestCode = -1;

    public NavDrawerItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the inflated icon and title become children of this layout,
        // which the findViewById calls below rely on.
        inflater.inflate(R.layout.navdrawer_item, this, true);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.NavDrawerArguments, 0, 0);

        mActivityClass = array.getString(R.styleable.NavDrawerArguments_nav_drawer_item_class);
        // Both flags default to true when the attribute is missing.
        mRootActivity = array.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_root_activity, true);
        mRequestCode = array.getInt(R.styleable.NavDrawerArguments_nav_drawer_item_request_code, -1);
        mAvailableInOfflineMode = array.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_available_offline, true);

        final int imageResourceId = array.getResourceId(R.styleable.NavDrawerArguments_nav_drawer_item_icon, 0);
        final String title = (String) array.getText(R.styleable.NavDrawerArguments_nav_drawer_item_title);

        ImageView icon = (ImageView) findViewById(R.id.icon);
        // A resource id of 0 means no icon attribute was given; GONE removes the icon so it takes
        // no space in the row.
        icon.setVisibility(imageResourceId <= 0 ? GONE : VISIBLE);
        if (imageResourceId > 0) {
            icon.setImageResource(imageResourceId);
        }

        TextView textView = (TextView) findViewById(R.id.title);
        textView.setText(title);

        array.recycle();
    }

    /**
     * Is the designated activity a root activity
     * @return If the designated activity is a root activity
     */
    public boolean isRootActivity() {
        return mRootActivity;
    }

    public boolean isAvailableInOfflineMode() {
        return mAvailableInOfflineMode;
    }

    /**
     * Handle the navigationDrawer Clicks by starting the designated activity in @attr nav_drawer_item_class
     * @param currentActivity The current activity state
     */
    public void handleNavDrawerClick(BaseActivity currentActivity){
        // A null or empty class name makes the click do nothing.
        if ((null != mActivityClass) && (mActivityClass.length() > 0)) {
            try {
                // The attribute must hold a fully qualified class name; an unknown name is only
                // logged, and nothing starts.
                Class<?> classInstance = Class.forName(mActivityClass);
                final Intent intent = new Intent(getContext(), classInstance);
                intent.putExtra(EXTRA_NAV_DRAWER_ITEM_ID, getId());
                currentActivity.startActivityForResult(intent, mRequestCode);
            } catch (ClassNotFoundException e) {
                L.e(TAG, e.getMessage(), e);
            }
        }
    }
}
