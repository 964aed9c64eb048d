/*
 * Builds a share picker limited to a fixed set of social and SMS packages plus any mail client. It
 * then launches the chosen app with either a link or an HTML mail body, and reports the share to
 * the tracker. Both entry points store the item, activity and texts in static fields before
 * calling initiateChooserDialog, and invokeApplication later reads those same fields. A second
 * share started before the first picker is clicked therefore overwrites what the first will send.
 * The RSS path opens the picker at once; the article path first fetches a token on a background
 * thread and opens the picker from onPostExecute.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.android.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *
 * The ShareDialog is using {@link ChooserArrayAdapter}
 *
 */
public class ShareDialog {

    private static final String TAG = ShareDialog.class.getSimpleName();

    /**
     * Held statically from opening the picker until the click that launches the target, and used
     * as the context for strings, toasts, the dialog and startActivity.
     */
    private static Activity mActivity;

    /**
     * Passed unchanged to every trackSharing call so the tracker can tell RSS shares from article
     * shares.
     */
    private static AbstractTracker.Type mSharingType;
    private static String mSubjectTitle;
    private static String mBodyText;
    /**
     * Sent as plain text to each whitelisted app. For articles it is the token link stored in
     * onPostExecute; for RSS it is the item's own URL.
     */
    private static String mLink;

    // Apps we wanna target
    private static final String TWITTER = "com.twitter.android";
    private static final String GOOGLE_PLUS = "com.google.android.apps.plus";
    private static final String SMS = "com.android.mms";
    private static final String FACEBOOK = "com.facebook.katana";
    private static final String LINKEDIN = "com.linkedin.android";

    /**
     * Filled on the first initiateChooserDialog call and never cleared, so the size check there
     * adds the five packages once per process.
     */
    private static final ArrayList<String> mWhiteListOfAppsWeWannaShareTo = new ArrayList<>();

    // We need to know this when tracking the shared thing
    private static FullRSS mRssItem = null;
    /**
     * After either entry point exactly one of mRssItem and mArticle is non-null. invokeApplication
     * uses this to choose the mail body and to decide whether a catalog is passed to the tracker.
     */
    private static Article mArticle = null;


    /**
     * Fills the shared fields from the RSS item, using its URL as the link, and opens the picker
     * directly on the caller's thread.
     */
    public static void showRssSharingDialog(final Activity activity, FullRSS rssItem) {
        mSharingType = AbstractTracker.Type.RSS;
        mSubjectTitle = rssItem.getTitle();
        mBodyText = rssItem.getDescription();
        mLink = rssItem.getUrl();
        mRssItem = rssItem;
        mArticle = null;
        mActivity = activity;
        initiateChooserDialog();
    }

    /**
     * Stores the article, then resolves a token link in the background before opening the picker.
     * mLink keeps whatever value it had until onPostExecute replaces it.
     */
    public static void showArticleSharingDialog(final Activity activity, final Article article) {
        mSharingType = AbstractTracker.Type.Article;
        mSubjectTitle = article.getTitle();
        mBodyText = article.getContent();
        mRssItem = null;
        mArticle = article;
        mActivity = activity;

        new AsyncTask<Void,Void,String>() {
            @Override
            protected String doInBackground(Void... voids) {

                // Returning "" rather than null lets an offline share still open the picker, with
                // an empty link.
                if (!NetworksUtility.isNetworkAvailable()) {
                    return "";
                }
                // The stored id identifies this install in the token request. If it was never
                // written, it is passed to the URL format as null.
                SharedPreferences sharedPreferences = mActivity.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
                String userToken = sharedPreferences.getString("preference_unique_id", null);
                String tokenLink = mActivity.getString(R.string.url_social_sharing_generate_token, article.getCustomer(), article.getRefID(), userToken);
                String token = null;

                try {
                    // Opening the stream and reading its body both sit inside the try, so an
                    // IOException from either ends in the null result that onPostExecute turns
                    // into a toast.
                    InputStream tokenStream = URLHelper.getInputStream(tokenLink);
                    token = StreamHandling.getContent(tokenStream);
                } catch (IOException ioException) {
                    L.e(TAG, mActivity.getString(R.string.log_error_fetching_sharing_token, tokenLink ));
                    return null;
                }

                // The fetched token becomes the last format argument, after the article's
                // customer, catalog number and reference id.
                return  mActivity.getString(R.string.url_social_sharing_send_token, article.getCustomer(), article.getCatalogNumber(), article.getRefID(), token);
            }

            @Override
            protected void onPostExecute(String tokenLink) {
             // Without a token there is no valid link to share
             if (tokenLink == null) {
                 // A null result means the token request failed, and the picker is not shown at
                 // all.
                 Toast.makeText(mActivity, R.string.share_token_failed, Toast.LENGTH_LONG).show();
                 return;
             }
             // Both a real token link and the offline "" reach this point. Either one becomes the
             // href that styleArticleHTML and the plain-text targets use.
             mLink = tokenLink;
             initiateChooserDialog();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    /**
     * Queries the installed ACTION_SEND text/plain handlers, keeps one activity per whitelisted
     * package, appends every mailto handler, and sorts the result by application label. With two
     * or more entries it shows a dialog; with exactly one it launches that app directly; with none
     * it does nothing.
     */
    private static void initiateChooserDialog() {

        if (mWhiteListOfAppsWeWannaShareTo.size()==0) {
            mWhiteListOfAppsWeWannaShareTo.add(TWITTER);
            mWhiteListOfAppsWeWannaShareTo.add(GOOGLE_PLUS);
            mWhiteListOfAppsWeWannaShareTo.add(SMS);
            mWhiteListOfAppsWeWannaShareTo.add(FACEBOOK);
            mWhiteListOfAppsWeWannaShareTo.add(LINKEDIN);
        }

        final PackageManager packageManager = Application.getAppContext().getPackageManager();

        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // The apps we wanna share to
        final List<ResolveInfo> listOfAppsToShare = new ArrayList<>();
        List<ResolveInfo> listOfResolveInfo = packageManager.queryIntentActivities(shareIntent, 0);
        if (!listOfResolveInfo.isEmpty()) {
            for (ResolveInfo resInfo : listOfResolveInfo) {
                String packageName = resInfo.activityInfo.packageName;
                if (mWhiteListOfAppsWeWannaShareTo.contains(packageName)) {
                    // One package can expose several ACTION_SEND activities. This scan keeps only
                    // the first, so two activities from the same whitelisted app still give one
                    // row.
                    boolean alreadyInTheList = false;
                    for (ResolveInfo resolveInfo : listOfAppsToShare) {
                        if (resolveInfo.activityInfo.packageName.equals(packageName)) {
                            alreadyInTheList = true;
                        }
                    }
                    if (!alreadyInTheList) {
                        listOfAppsToShare.add(resInfo);
                    }
                }
            }
        }

        // All available emailclients
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto: URI resolves to mail apps only, not to every app that
        // accepts text.
        emailIntent.setData(Uri.parse("mailto:"));
        List<ResolveInfo> listOfEmailClients = packageManager.queryIntentActivities(emailIntent, 0);
        for (ResolveInfo resolveInfo : listOfEmailClients) {
            if (!listOfAppsToShare.contains(resolveInfo)) {
                listOfAppsToShare.add(resolveInfo);
            }
        }

        // Only two or more entries are sorted and shown in a dialog.
        if (listOfAppsToShare.size() > 1) {
            Collections.sort(listOfAppsToShare, new Comparator<ResolveInfo>() {
                @Override
                public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                    String name1 = "";
                    String name2 = "";

                    // If either lookup throws, any label not yet read stays "", and an empty label
                    // sorts before every non-empty one.
                    try {
                        name1 = packageManager.getApplicationLabel(packageManager.getApplicationInfo(lhs.activityInfo.packageName, 0)).toString();
                        name2 = packageManager.getApplicationLabel(packageManager.getApplicationInfo(rhs.activityInfo.packageName, 0)).toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    return name1.compareTo(name2);
                }
            });

            // The adapter shows the rows in the same order as listOfAppsToShare, so a clicked row
            // index maps back to the same ResolveInfo.
            ArrayAdapter<ResolveInfo> adapter = new ChooserArrayAdapter(Application.getAppContext(), R.layout.share_dialog_item, R.id.share_dialog_textview, listOfAppsToShare);

            new AlertDialog.Builder(mActivity)
                    .setTitle(mActivity.getString(R.string.rss_share_intentpicker_title))
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // item is the row position in the dialog, which is also the index into
                            // the sorted list.
                            invokeApplication(listOfAppsToShare.get(item));
                        }
                    }).show();
        } else if (listOfAppsToShare.size() == 1) {
            invokeApplication(listOfAppsToShare.get(0));
        }
    }

    /**
     * Targets the chosen activity explicitly, then fills the extras by package. Whitelisted social
     * and SMS apps get only the link as plain text; any other package, meaning the mail clients,
     * gets text/html with a subject and a styled body.
     */
    private static void invokeApplication(ResolveInfo resInfo) {
        String packageName = resInfo.activityInfo.packageName;
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");

        switch (packageName)
        {
            case TWITTER:
                intent.putExtra(Intent.EXTRA_TEXT, mLink);
                // A catalog exists only for article shares, so RSS shares pass null as the first
                // tracker argument.
                TrackingUtilities.getTracker().trackSharing((mArticle!=null)?mArticle.getCatalog():null, mArticle, mRssItem, mSharingType, AbstractTracker.SharingTarget.Twitter);
                break;

            case GOOGLE_PLUS:
                intent.putExtra(Intent.EXTRA_TEXT, mLink);
                TrackingUtilities.getTracker().trackSharing((mArticle!=null)?mArticle.getCatalog():null, mArticle, mRssItem, mSharingType, AbstractTracker.SharingTarget.GooglePlus);
                break;

            case FACEBOOK:
                intent.putExtra(Intent.EXTRA_TEXT, mLink);
                TrackingUtilities.getTracker().trackSharing((mArticle!=null)?mArticle.getCatalog():null, mArticle, mRssItem, mSharingType, AbstractTracker.SharingTarget.Facebook);
                break;

            case LINKEDIN:
                intent.putExtra(Intent.EXTRA_TEXT, mLink);
                TrackingUtilities.getTracker().trackSharing((mArticle!=null)?mArticle.getCatalog():null, mArticle, mRssItem, mSharingType, AbstractTracker.SharingTarget.LinkedIn);
                break;

            case SMS:
                intent.putExtra(Intent.EXTRA_TEXT, mLink);
                TrackingUtilities.getTracker().trackSharing((mArticle!=null)?mArticle.getCatalog():null, mArticle, mRssItem, mSharingType, AbstractTracker.SharingTarget.SMS);
                break;

            default:
                // Mail branch: the type switches to text/html, and whichever of mRssItem or
                // mArticle is set chooses the body builder.
                intent.setType("text/html");

                if (mRssItem!=null) {
                    styleRssMail(intent);
                } else if (mArticle!=null) {
                    styleArticleHTML(intent);
                }
                TrackingUtilities.getTracker().trackSharing((mArticle!=null)?mArticle.getCatalog():null, mArticle, mRssItem, mSharingType, AbstractTracker.SharingTarget.Mail);
                break;
        }
        // setComponent has already fixed the target, and the package is set to that same value.
        intent.setPackage(packageName);
        // The share is tracked before this call, so it is counted even if starting the activity
        // throws.
        mActivity.startActivity(intent);
    }

    /**
     * Links the token link that showArticleSharingDialog fetched before the picker opened, so
     * the UI thread does not wait on the network.
     */
    private static void styleArticleHTML(Intent intent) {

        // Empty without network, giving an anchor with an empty href.
        String shareLink = mLink;

        intent.putExtra(Intent.EXTRA_SUBJECT, mArticle.getTitle());

        // Leaves out the supertitle and subtitle blocks when they are empty. Html.fromHtml turns
        // the assembled markup into styled text for EXTRA_TEXT.
        intent.putExtra(Intent.EXTRA_TEXT,
                Html.fromHtml(
                        ((mArticle.getSupertitle().length()>0) ? "<p><h1>" + mArticle.getSupertitle() + "</h1></p>" : "")
                                + "<p><h2><large>" + mArticle.getTitle() + "</large></h2></p>"
                                + ((mArticle.getSubtitle().length()>0) ? "<p><b><medium>" + mArticle.getSubtitle() + "</medium></b></p>" : "")
                                + "<small>"+mArticle.getContent()+"</small>"
                                + "<p><small><a href=" + shareLink + ">" + mArticle.getTitle()+"</a></small></p>"
                )
        );
    }

    /**
     * Builds the subject from string resources and the app name. The body is a template followed
     * by an anchor whose href is the RSS item's URL and whose text is its title.
     */
    private static void styleRssMail(Intent intent) {
        final String appName = mActivity.getString(R.string.app_name);

        final String mailSubtitle =  mActivity.getString(R.string.rss_share_subtitle, mActivity.getString(R.string.rss_news_from), appName);
        intent.putExtra(Intent.EXTRA_SUBJECT, mailSubtitle);

        intent.putExtra(Intent.EXTRA_TEXT,
                Html.fromHtml(
                        mActivity.getString(R.string.rss_body_text, appName)
                                + "<br><a href=" + mRssItem.getUrl() + ">" + mRssItem.getTitle() + "</a>"));
    }

}
