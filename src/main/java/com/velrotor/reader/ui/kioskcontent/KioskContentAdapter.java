/*
 * Builds an ordered list of kiosk cards for a RecyclerView and binds each position to the matching
 * card helper. The constructor stores the provisional, teasers, YouTube items, RSS items and web
 * view URLs from resources, then builds mPositionTypeList once. That list holds a front page card
 * first, an optional demo card, then cards interleaved from the four sources by resource
 * priorities. Each KioskItem holds a view type and an index into its source list, which
 * getItemViewType, onCreateViewHolder and onBindViewHolder read back to pick a layout and fill it.
 * The demo card calls removeDemoFromAdapter to drop itself from the shared list.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.device.yearclass.YearClass;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.ui.RssCardHelper;
import com.velrotor.reader.ui.YoutubeContentItem;

import java.util.ArrayList;
import java.util.List;

public class KioskContentAdapter extends RecyclerView.Adapter<KioskContentAdapter.ViewHolder> implements DemoCardHelper.RemoveDemoCallback {

    private final BaseActivity mActivity;

    private final Resources mResources;

    /**
     * Loaded from a string array resource; WEB_VIEW_CARD_TYPE items index into it.
     */
    private final String[] mWebViewUrls;

    private Provisional mProvisional;
    private List<YoutubeContentItem> mListOfYoutubeItems;
    private final List<FullRSS> mRssItems;

    private LayoutInflater mInflater;
    /**
     * Pixel height from resources, used only to size the slide-in offset in onBindViewHolder.
     */
    private final int mCardHeight;
    /**
     * Highest position that has been slid in. It starts at 3, so positions 0 to 3 are never
     * animated, and it only grows.
     */
    private int mLastPositionAnimated = 3;
    private final List<Teaser> mTeasers;
    private KioskContentFactory mKioskContentFactory;

    /**
     * One entry per adapter position; built in the constructor and changed afterwards only by
     * removeDemoFromAdapter.
     */
    private final List<KioskItem> mPositionTypeList;
    private Provisional mDemoProvisional;
    /**
     * View type constants; each one picks a layout in onCreateViewHolder and a branch in
     * onBindViewHolder.
     */
    private static final int RSS_CARD_TYPE = 5;
    private static final int RSS_CARD_TEXT_ONLY_TYPE = 6;
    private static final int WEB_VIEW_CARD_TYPE = 3;
    private static final int VIDEO_CARD_TYPE = 4;
    private static final int TEASER_CARD_TYPE = 2;
    private static final int TEASER_CARD_LEFT_IMAGE_TYPE = 7;
    private static final int FRONT_PAGE = 1;
    private static final int DEMO_CARD_TYPE = 8;
    private boolean mIsFirstKioskTab;

    public KioskContentAdapter(final BaseActivity activity, final Provisional provisional, final List<Teaser> teasers,
                               final List<YoutubeContentItem> youtubeContentItems, List<FullRSS> rssList, final boolean isFirstKioskTab, final Provisional demoProvisional) {
        mActivity = activity;
        mResources = Application.getAppContext().getResources();
        mInflater = LayoutInflater.from(mActivity);
        mProvisional = provisional;
        mIsFirstKioskTab = isFirstKioskTab;
        mTeasers = teasers;
        mRssItems = rssList;
        mListOfYoutubeItems = youtubeContentItems;
        mWebViewUrls = mResources.getStringArray(R.array.kiosk_web_views);
        mDemoProvisional = demoProvisional;
        mKioskContentFactory = new KioskContentFactory(activity, provisional, teasers);
        mCardHeight = mResources.getDimensionPixelSize(R.dimen.kiosk_card_view_height);
        // Runs last because it reads the lists, URLs, demo provisional and tab flag set above.
        mPositionTypeList = buildPositionTypeList();
    }

    private List<KioskItem> buildPositionTypeList() {
        final int webViewCardPriority = mResources.getInteger(R.integer.card_priority_webview);

        final int youtubePriority = mResources.getInteger(R.integer.card_priority_youtube);
        final int rssPriority = mResources.getInteger(R.integer.card_priority_rss);
        final int teaserPriority = mResources.getInteger(R.integer.card_priority_article_teaser);

        final int youtubeListSize = mListOfYoutubeItems != null ? mListOfYoutubeItems.size() : 0;
        final int teaserListSize = mTeasers != null ? mTeasers.size() : 0;
        final int rssListSize = mRssItems != null ? mRssItems.size() : 0;
        final int webViewListSize = mWebViewUrls != null ? mWebViewUrls.length : 0;

        int positionInYoutubeList = 0;
        int positionInTeaserList = 0;
        int positionInRssList = 0;
        int positionInWebViewList = 0;

        List<KioskItem> positionTypeList = new ArrayList<>();
        // Counter compared with each source's priority. It grows by one for every check that
        // passes, so a source with a higher priority value is skipped until the others have raised
        // the counter. Example with webview 3, youtube 1, rss 2, teaser 1: the first pass adds
        // video 0 (counter 2), rss 0 (3) and teaser 0 (4) but no web view. From the second pass on
        // every check passes, adding web view 0, video 1, rss 1, teaser 1 and so on.
        int priority = 1;

        int frontPage = getFrontPageType();
        // Position 0 is always the front page; -1 marks that it has no source list index.
        positionTypeList.add(new KioskItem(frontPage, -1, false));

        // The demo card shows only when the resource flag is on, a demo provisional exists and the
        // preference set by removeDemoFromAdapter is still false.
        final boolean isDemoEnabled =
                mResources.getBoolean(R.bool.demo_issue)
                        && mDemoProvisional != null &&
                        !ReaderPreferenceUtilities.getPreferenceBoolean("has_demo_catalog_been_downloaded", false);

        if (mIsFirstKioskTab && isDemoEnabled) {
            positionTypeList.add(new KioskItem(DEMO_CARD_TYPE, -1, false));
        }

        final boolean onlyInFirstTab = mResources.getBoolean(R.bool.kiosk_web_view_only_in_first_kiosk_tab);

        // Java binds && before ||, so this is true when the restriction is off or this is the
        // first tab.
        final boolean showWebViewCard = onlyInFirstTab && mIsFirstKioskTab || !onlyInFirstTab;

        // Runs until every source is used up. A source that has run out adds nothing but still
        // raises the counter when its priority check passes.
        while (positionInYoutubeList < youtubeListSize || positionInRssList < rssListSize || positionInTeaserList < teaserListSize || positionInWebViewList < webViewListSize) {

            if (priority >= webViewCardPriority) {

                if (positionInWebViewList < webViewListSize) {
                    if (showWebViewCard) {
                        positionInWebViewList = addWebViewCard(positionInWebViewList, positionTypeList);
                    } else {
                        // A hidden web view still advances its index; otherwise its list would
                        // never run out and the loop would not end.
                        positionInWebViewList++;
                    }
                }
                priority++;
            }

            if (priority >= youtubePriority) {
                if (positionInYoutubeList < youtubeListSize) {
                    positionTypeList.add(new KioskItem(VIDEO_CARD_TYPE, positionInYoutubeList++));
                }

                priority++;
            }

            if (priority >= rssPriority) {
                if (positionInRssList < rssListSize) {
                    positionInRssList = addRssCard(positionInRssList, positionTypeList);
                }

                priority++;
            }
            if (priority >= teaserPriority) {
                if (positionInTeaserList < teaserListSize) {
                    positionInTeaserList = addTeaserCard(positionInTeaserList, positionTypeList);
                }
                priority++;
            }
        }
        return positionTypeList;
    }

    /**
     * Returns the next teaser index. A teaser with neither a landscape image nor square images
     * gets the left-image layout.
     */
    private int addTeaserCard(int positionInTeaserList, List<KioskItem> positionTypeList) {
        final Teaser nextTeaser = mTeasers.get(positionInTeaserList);

        int cardType = TEASER_CARD_TYPE;

        if (nextTeaser.getLandscapeImage() == null && nextTeaser.getSquareImages() == null) {
            cardType = TEASER_CARD_LEFT_IMAGE_TYPE;
        }

        // The item keeps the current index; the incremented value is what the caller gets back.
        positionTypeList.add(new KioskItem(cardType, positionInTeaserList++));

        return positionInTeaserList;
    }

    private int addRssCard(int positionInRssList, List<KioskItem> positionTypeList) {
        final FullRSS rssItem = mRssItems.get(positionInRssList);
        int cardType;
        // An RSS item with a null or empty image string gets the text-only layout.
        if (rssItem.getImage() != null && rssItem.getImage().length() > 0) {
            cardType = RSS_CARD_TYPE;
        } else {
            cardType = RSS_CARD_TEXT_ONLY_TYPE;

        }
        positionTypeList.add(new KioskItem(cardType, positionInRssList++));
        return positionInRssList;
    }

    private int addWebViewCard(int positionInWebViewList, List<KioskItem> positionTypeList) {

        // Whether web view cards span all grid columns comes from a boolean resource, the same for
        // every web view card.
        positionTypeList.add(new KioskItem(WEB_VIEW_CARD_TYPE, positionInWebViewList++, mResources.getBoolean(R.bool.kiosk_web_view_full_span)));
        return positionInWebViewList;
    }

    /**
     * Called back from the demo card. It removes the demo entry, if still there, and sets the
     * preference so later adapters leave the demo card out.
     */
    @Override
    public void removeDemoFromAdapter() {
        int positionToRemove = -1;
        for (int i = 0; mPositionTypeList.size() > i; i++) {
            if (mPositionTypeList.get(i).mType == DEMO_CARD_TYPE) {
                positionToRemove = i;
                break;
            }
        }
        // A second call, e.g. from a double tap, finds no demo card left
        if (positionToRemove < 0) return;

        // Removing shifts every later position down by one; notifyItemRemoved tells the
        // RecyclerView to do the same and animate the gap.
        mPositionTypeList.remove(positionToRemove);
        notifyItemRemoved(positionToRemove);

        ReaderPreferenceUtilities.applyPreferenceValue("has_demo_catalog_been_downloaded", true);

    }

    @Override
    public int getItemViewType(final int position) {
        // Positions past the list fall back to the teaser type; getItemCount keeps normal
        // positions inside it.
        return position < mPositionTypeList.size() ? mPositionTypeList.get(position).mType : TEASER_CARD_TYPE;
    }

    @Override
    public int getItemCount() {

        return mPositionTypeList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int type) {

        View itemView = null;


        // Each layout is expected to contain a FrameLayout with id kiosk_placeholder_view, which
        // the ViewHolder looks up and onBindViewHolder fills.
        switch (type) {
            case WEB_VIEW_CARD_TYPE:
                itemView = mInflater.inflate(R.layout.kiosk_webview_place_holder_item, viewGroup, false);
                break;
            case VIDEO_CARD_TYPE:
                itemView = mInflater.inflate(R.layout.kiosk_youtube_place_holder_item, viewGroup, false);
                break;
            case TEASER_CARD_TYPE:
                itemView = mInflater.inflate(R.layout.kiosk_teaser_place_holder_item, viewGroup, false);
                break;
            case TEASER_CARD_LEFT_IMAGE_TYPE:
                itemView = mInflater.inflate(R.layout.kiosk_teaser_left_image_place_holder_item, viewGroup, false);
                break;
            case RSS_CARD_TYPE:
                itemView = mInflater.inflate(R.layout.kiosk_rss_place_holder_item, viewGroup, false);
                break;
            case RSS_CARD_TEXT_ONLY_TYPE:
                itemView = mInflater.inflate(R.layout.kiosk_rss_text_only_place_holder_item, viewGroup, false);
                break;
            case FRONT_PAGE:
                itemView = mInflater.inflate(R.layout.kiosk_frontpage_place_holder_item_frontpage_only, viewGroup, false);
                break;
            case DEMO_CARD_TYPE:
                itemView = mInflater.inflate(R.layout.demo_issue_card, viewGroup, false);
                break;
            default:
                break;
        }
        return new ViewHolder(itemView);
    }

    /**
     * Type used for position 0; subclasses can override it.
     */
    protected int getFrontPageType() {
        return FRONT_PAGE;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        final KioskItem kioskItem = mPositionTypeList.get(position);

        if (kioskItem.mType == FRONT_PAGE) {

            LinearLayout frontPagePlaceHolderLinearLayout =
                    (LinearLayout) viewHolder.mPlaceHolder.findViewById(R.id.kiosk_placeholder_view_front_page);

            mKioskContentFactory.fillCoverView(frontPagePlaceHolderLinearLayout);

        } else if (kioskItem.mType == DEMO_CARD_TYPE) {

            // Needs the activity to be a KioskActivity. Passing this as the callback lets the demo
            // card call removeDemoFromAdapter.
            final DemoCardHelper demoCardHelper = new DemoCardHelper((KioskActivity) mActivity);
            CardView cardView = (CardView) viewHolder.mPlaceHolder.findViewById(R.id.demo_issue_card_view);
            demoCardHelper.setupDemoCard(cardView, this, mDemoProvisional);

        } else if (kioskItem.mType == WEB_VIEW_CARD_TYPE) {

            // mIndex is the URL index set by addWebViewCard.
            String url = mWebViewUrls[kioskItem.mIndex];
            WebViewCardHelper webViewCardHelper = new WebViewCardHelper(mActivity);
            webViewCardHelper.setupWebViewCard(url, viewHolder.mPlaceHolder);

        } else if (kioskItem.mType == VIDEO_CARD_TYPE) {
            final YouTubeCardHelper youtubeCardHelper = new YouTubeCardHelper(mActivity);
            youtubeCardHelper.setupYoutubeCard(mListOfYoutubeItems.get(kioskItem.mIndex), viewHolder.mPlaceHolder);

        } else if (kioskItem.mType == TEASER_CARD_TYPE || kioskItem.mType == TEASER_CARD_LEFT_IMAGE_TYPE) {

            mKioskContentFactory.fillViewForPosition(kioskItem.mIndex, viewHolder.mPlaceHolder);

        } else if (kioskItem.mType == RSS_CARD_TYPE || kioskItem.mType == RSS_CARD_TEXT_ONLY_TYPE) {

            final RssCardHelper rssCardHelper = new RssCardHelper();
            // The whole RSS list is passed along with the item.
            rssCardHelper.setupCardView(mRssItems.get(kioskItem.mIndex), mRssItems, viewHolder.mPlaceHolder, true);

        }

        // Applied after the content is filled; needs the StaggeredGridLayoutManager params that
        // setFullSpan casts to.
        if (kioskItem.mFullSpan) {
            setFullSpan(viewHolder);
        }

        // The slide-in runs only on devices whose YearClass is above 2011.
        if (YearClass.get(Application.getAppContext()) > YearClass.CLASS_2011) {

            if (position > mLastPositionAnimated) {
                // Starts one and a half card heights below its place and slides up. With a card
                // height of 200 px it starts 300 px lower and settles at 0 in 400 ms.
                final ObjectAnimator anim = ObjectAnimator.ofFloat(viewHolder.itemView, "translationY", 1.5f * mCardHeight, 0f);
                anim.setDuration(400);
                anim.setInterpolator(new FastOutSlowInInterpolator());
                anim.start();

                mLastPositionAnimated = position;
            } else {
                // Positions bound again, such as when scrolling back up, reset any translation
                // left on the recycled view by an earlier animation.
                viewHolder.itemView.clearAnimation();
                ViewCompat.setTranslationY(viewHolder.itemView, 0f);
            }
        }

    }

    /**
     * Casts the layout params, so the RecyclerView must use a StaggeredGridLayoutManager, as
     * KioskContentFragment sets up.
     */
    protected void setFullSpan(ViewHolder vh) {

        final ViewGroup.LayoutParams lp = vh.itemView.getLayoutParams();
        ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
    }

    /**
     * Holds the inflated card and its kiosk_placeholder_view frame, which the card helpers fill.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public FrameLayout mPlaceHolder;

        public ViewHolder(final View itemView) {
            super(itemView);
            mPlaceHolder = (FrameLayout) itemView.findViewById(R.id.kiosk_placeholder_view);
        }
    }

    /**
     * One adapter position: view type, index into that type's source list (-1 for front page and
     * demo), and whether the card spans all columns.
     */
    static class KioskItem {
        public int mType;
        public int mIndex;
        public boolean mFullSpan = false;

        public KioskItem(int type) {
            mType = type;
        }

        public KioskItem(int type, int listIndex) {
            this(type);
            mIndex = listIndex;
        }

        public KioskItem (int type, int listIndex, boolean fullSpan) {
            this (type, listIndex);
            this.mFullSpan = fullSpan;
        }
    }
}
