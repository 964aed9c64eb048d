/*
 * A drawer entry that opens the in-app YouTube player for a playlist id read once from the item's
 * XML attributes at inflation.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.YoutubePlayerActivity;

public class NavDrawerItemYoutube extends NavDrawerItemLayout {

    private final String mYoutubePlaylistId;

    public NavDrawerItemYoutube(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.NavDrawerArguments, 0, 0);
        mYoutubePlaylistId = array.getString(R.styleable.NavDrawerArguments_nav_drawer_item_youtube_playlist_id);
        array.recycle();
    }

    @Override
    public void handleNavDrawerClick(BaseActivity currentActivity) {
        Intent intent = new Intent(getContext(), YoutubePlayerActivity.class);
        // A missing playlist attribute leaves the id null, and it is still put into the extra.
        intent.putExtra("com.velrotor.areader.youtube.playlist.id", mYoutubePlaylistId);
        // The player starts from the view's context with no request code and no drawer item id
        // extra.
        getContext().startActivity(intent);
    }
}
