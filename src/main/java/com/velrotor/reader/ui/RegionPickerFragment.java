/*
 * Shows a list of regions taken from the Edition in the fragment's arguments and highlights the
 * region whose customer and folder id match those of the hosting KioskActivity. Taps on a row go
 * back to the activity through RegionPickerCallBack. onCreate reads the theme color and the
 * Edition. onCreateView builds the RegionAdapter, sets the activity title from the matching region
 * if one is found, and scrolls to the highlighted row once, just before the first draw.
 * setUserVisibleHint repeats that scroll each time the page becomes visible. The title loop,
 * getView, the click handler and getPositionOfSelectedCustomer all use the same
 * customer-and-folder match.
 */
package com.velrotor.reader.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.ui.kioskcontent.KioskFragmentPagerAdapter;
import com.velrotor.reader.utilities.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class RegionPickerFragment extends Fragment implements KioskFragmentPagerAdapter.NotifyKioskContent {
    private final static String TAG = RegionPickerFragment.class.getSimpleName();

    /**
     * Key under which newInstance stores the Edition and onCreate reads it back.
     */
    private final static String STRUCTURE_ELEMENT_KEY = "com.velrotor.areader.structure_element";

    private RegionAdapter mAdapter;
    private Edition mStructureElement;
    /**
     * True when theme_primary is dark, so the highlighted row gets white text; otherwise it gets
     * black text.
     */
    private boolean mIsDarkColor;
    private ListView mListView;
    private Resources mResources;
    /**
     * Set in onCreateView from the host activity; every row click calls it.
     */
    private RegionPickerCallBack mCallBack;
    private ProgressBar mProgress;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResources = Application.getAppContext().getResources();
        mIsDarkColor = UIHelper.isColorDark(mResources.getColor(R.color.theme_primary));
        // Null when no arguments were set; the adapter then gets null and the list stays empty.
        mStructureElement = getArguments() != null ? (Edition)getArguments().getSerializable(STRUCTURE_ELEMENT_KEY) : null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            // Both fields are null until onCreateView has built the adapter, so a visibility hint
            // that arrives earlier does nothing instead of failing.
            if(mListView != null && mAdapter != null) {
                mListView.smoothScrollToPosition(mAdapter.getPositionOfSelectedCustomer());
            }
        }
    }

    public interface RegionPickerCallBack {
        int getToolbarAndTabHeight();
        void newRegionSelected(Edition edition);
        void sameRegionSelected();
    }

    /**
     * Fragment arguments are kept by the framework across fragment re-creation, which is why
     * onCreate reads the Edition from there rather than from a field.
     */
    public static RegionPickerFragment newInstance(Edition structureElement) {
        RegionPickerFragment regionPickerFragment = new RegionPickerFragment();
        Bundle args = new Bundle();
        args.putSerializable(STRUCTURE_ELEMENT_KEY, structureElement);
        regionPickerFragment.setArguments(args);
        return regionPickerFragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.regionpicker_fragment, container, false);
        mListView = (ListView)view.findViewById(R.id.regionpicker_listview);
        mProgress = (ProgressBar)view.findViewById(R.id.region_picker_progress);
        // Needs mListView, so it must run after the lookup above.
        setContentTopClearance();
        setSpinnerState(true);
        // Rethrows the cast failure with a message naming the activity and the interface it lacks.
        try {
            mCallBack = (RegionPickerCallBack)getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement RegionPickerCallBack");
        }
        // The host must also be a KioskActivity, or this cast throws even when the callback cast
        // above succeeded.
        KioskActivity activity = (KioskActivity) getActivity();

        if(activity != null) {
            final String activeCustomerInKiosk = activity.getCustomerPrefix();
            final String folderId = activity.getFolderId();

            if(mStructureElement != null) {
                List<Edition> editions = mStructureElement.getEditions();
                if(editions != null && editions.size() > 0) {
                    // The first child edition holds the regions as its own children, and the title
                    // loop searches only those children. The adapter falls back to the top-level
                    // list when this selector has no children.
                    final Edition regionSelector = editions.get(0);

                    // Show the name of the active region as the title
                    for (Edition region : regionSelector.getEditions()) {
                        // Matches customer and folder id, as the highlighted row does.
                        if(region.getCustomer().equals(activeCustomerInKiosk) && region.getFolderId().equals(folderId)) {
                            activity.setTitle(region.getName());
                            activity.setActionbarTitleVisibility(false);
                            break;
                        }
                    }
                }
                mAdapter = new RegionAdapter(mStructureElement, activeCustomerInKiosk, folderId);
            } else {
                mAdapter = new RegionAdapter(null, activeCustomerInKiosk, folderId);
            }

            mListView.setAdapter(mAdapter);

            ViewTreeObserver viewTreeObserver = mListView.getViewTreeObserver();
            // Fires after layout, when the list has a size to scroll within. The listener removes
            // itself, so the scroll happens once per view. Returning true lets the frame draw.
            viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    mListView.getViewTreeObserver().removeOnPreDrawListener(this);
                    mListView.smoothScrollToPosition(mAdapter.getPositionOfSelectedCustomer());
                    return true;
                }
            });
            // The adapter is filled in the same call, so the spinner is hidden right away. When
            // getActivity() is null it stays visible.
            setSpinnerState(false);
        }
        return view;
    }

    private void setSpinnerState(boolean state) {
        mProgress.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds the margin to the current top padding rather than replacing it, so each extra call on
     * the same list pushes the content further down.
     */
    public void setContentTopClearance() {
        int topClearance = mResources.getDimensionPixelSize(R.dimen.top_margin_to_kiosk_content);
        mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop() + topClearance,
                mListView.getPaddingRight(), mListView.getPaddingBottom());
    }

    @Override
    public void setScrollY() {

    }

    @Override
    public void notifyNewKioskContentSelected() {

    }

    @Override
    public String getTitle() {
        return Application.getAppContext().getString(R.string.toregion);
    }

    /**
     * Row data lives in mListOfRegions; getCount and getView read from it, not from the
     * ArrayAdapter's own storage.
     */
    private class RegionAdapter extends ArrayAdapter<Fragment> {

        private ArrayList<Edition> mListOfRegions = new ArrayList<Edition>();
        private String mActiveCustomerInKiosk;
        private Drawable mBackgroundDrawable;
        private String mFolderId;

        public RegionAdapter(Edition structureElement, String activeCustomerInKiosk, String folderId) {
            super(getActivity(), 0);

            if (structureElement != null) {
                List<Edition> editions = structureElement.getEditions();
                if (editions != null && editions.size() > 0) {
                    // Example: if the structure has editions [S] and S has children [A, B, C], the
                    // rows are A, B, C. If S has no children, the single row is S itself.
                    mListOfRegions.addAll(editions.get(0).getEditions().size() > 0 ? editions.get(0).getEditions() : editions);
                }
            }
            mActiveCustomerInKiosk = activeCustomerInKiosk;
            mFolderId = folderId;
            // Each unselected row gets its own copy of this drawable as its background.
            mBackgroundDrawable = mResources.getDrawable(R.drawable.region_picker_selector_background);
        }

        @Override
        public int getCount() {
            return mListOfRegions.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RegionViewHolder holder = null;

            // A recycled row carries its holder in its tag. A new row gets a fresh holder, which
            // is stored as the tag once the row is inflated.
            if(convertView != null) {
                holder = (RegionViewHolder)convertView.getTag();
            } else {
                holder = new RegionViewHolder();
            }

            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater)Application.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.regionpicker_item, parent, false);
                convertView.setTag(holder);
            }
            // Every row, new or recycled, is forced visible and wrap-content tall.
            convertView.setVisibility(View.VISIBLE);
            convertView.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;

            // The views are looked up again on each bind, so the holder only carries them through
            // this call.
            holder.mImageView = (ImageView)convertView.findViewById(R.id.region_picker_item_imageview);
            holder.mTextView = (TextView)convertView.findViewById(R.id.region_picker_item_textview);
            holder.mLinearLayout = (LinearLayout)convertView.findViewById(R.id.region_picker_overlay);

            final Edition edition = mListOfRegions.get(position);
            // Front-page-image editions, and editions with no image, show their name as text.
            if(edition.isImageFrontPageImage() || edition.getImage() == null || edition.getImage().length() == 0) {
                holder.mImageView.setVisibility(View.GONE);
                holder.mTextView.setVisibility(View.VISIBLE);
                holder.mTextView.setText(edition.getName());
            } else if(edition.getImage() != null && edition.getImage().length() > 0)  {
                holder.mImageView.setVisibility(View.VISIBLE);
                holder.mTextView.setVisibility(View.GONE);
                // Glide loads the image URL into the view asynchronously.
                Glide.with(Application.getAppContext()).load(edition.getImage()).into(holder.mImageView);
            }

            // This is the same active-region test used for the title and the scroll position.
            if(edition.getCustomer().equals(mActiveCustomerInKiosk) && edition.getFolderId().equals(mFolderId)) {
                holder.mLinearLayout.setBackgroundColor(mResources.getColor(R.color.theme_primary));
                holder.mTextView.setTextColor(mIsDarkColor ? Color.WHITE : Color.BLACK);
            } else {
                // A separate drawable for each row keeps one row's pressed or focused state from
                // showing on the others.
                holder.mLinearLayout.setBackgroundDrawable(mBackgroundDrawable.getConstantState().newDrawable(mResources));
                holder.mTextView.setTextColor(mResources.getColor(R.color.dark_grey));
            }

            // The listener is replaced on each bind, so a recycled row reports the edition it
            // shows now.
            holder.mLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(edition.getCustomer().equals(mActiveCustomerInKiosk) && edition.getFolderId().equals(mFolderId)) {
                        mCallBack.sameRegionSelected();
                    } else {
                        mCallBack.newRegionSelected(edition);
                    }
                }
            });

            return convertView;
        }

        /**
         * Linear search that returns 0 when nothing matches or the list is empty, so the list then
         * scrolls to the top. Example: rows A, B, C with C active gives 2.
         */
        public int getPositionOfSelectedCustomer() {
            int positionOfSelectedCustomer = 0;
            int numberOfRegions = mListOfRegions.size();
            for(int i = 0; i < numberOfRegions; i++) {
                Edition edition = mListOfRegions.get(i);
                if(edition.getCustomer().equals(mActiveCustomerInKiosk) && edition.getFolderId().equals(mFolderId)) {
                    positionOfSelectedCustomer = i;
                    break;
                }
            }
            return positionOfSelectedCustomer;
        }

        public class RegionViewHolder {
            TextView mTextView;
            ImageView mImageView;
            LinearLayout mLinearLayout;
        }
    }
}
