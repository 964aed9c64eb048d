/*
 * Adapts a list of resolved share targets for a list view. The base ArrayAdapter inflates or
 * reuses each row, and getView then swaps the row's text for the app's label and adds the app's
 * icon as a left compound drawable.
 */
package com.velrotor.reader.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists share targets by their app label, with the app icon left of the label.
 */
public class ChooserArrayAdapter extends ArrayAdapter<ResolveInfo> {
    private static final String TAG = ChooserArrayAdapter.class.getSimpleName();

    private final PackageManager mPackageManager;
    /**
     * Kept so getView can find the label view inside each row that the base adapter returns.
     */
    private final int mTextViewResourceId;

    public ChooserArrayAdapter(Context context, int resource, int textViewResourceId, List<ResolveInfo> apps) {
        super(context, resource, textViewResourceId, apps);
        mPackageManager = context.getPackageManager();
        mTextViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ResolveInfo resolveInfo = getItem(position);
        TextView textView = (TextView) view.findViewById(mTextViewResourceId);
        textView.setText(resolveInfo.loadLabel(mPackageManager));
        Drawable icon = resolveInfo.loadIcon(mPackageManager);
        // The icon is scaled to a square two text lines high, so a line height of 24 px gives a 48
        // x 48 icon. setBounds is required because setCompoundDrawables draws the drawable with
        // the bounds already set on it.
        int size = textView.getLineHeight() * 2;
        icon.setBounds(0, 0, size, size);
        textView.setCompoundDrawables(icon, null, null, null);
        return view;
    }
}
