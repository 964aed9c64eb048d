package com.velrotor.reader.fragments.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StreamHandling;

import java.io.IOException;

/**
 * Listener for the share button, which encapsulates the logic to first ask a server for an unique token, and then
 * proceed to activating the share menu with a link containing that token.
 * 
 *
 */
public class TokenShareButtonListener extends ShareButtonListener {

    private static final String SUBSTITUTE_DATE = "[DATE]";
    private static final String TAG = TokenShareButtonListener.class.getSimpleName();

    /**
     * Constructs a listener for the share button.
     * 
     * @param activity
     *            Activity that owns the view in question.
     * @param article
     *            Article to share.
     */
    public TokenShareButtonListener(Activity activity, Article article) {
    	super(activity, article);
    }

    @Override
    public void onClick(View v) {
        final Activity activity = activitySoftReference.get();
        final Article article = articleSoftReference.get();

        // Either reference may have been cleared, in which case the click is ignored.
        if( activity == null || article == null ) {
        	return;
        }
        
        final Context context = activity.getApplicationContext();
        SharedPreferences preferences = context
            .getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
        // Null when no unique id is stored; it is still formatted into the token URL.
        String uniqueId = preferences.getString("preference_unique_id", null);
        final String tokenLink = activity.getString(
            R.string.url_social_sharing_generate_token,
            article.getCustomer(),
            article.getRefID(),
            uniqueId);

        // The token request is network I/O, so it runs on a separate thread.
        new Thread(
            new Runnable() {

                @Override
                public void run() {
                    String token = null;
                    try {
                        token = StreamHandling.getContent(URLHelper.getInputStream(tokenLink));
                    } catch (IOException e) {
                        L.e(TAG, context.getString(R.string.log_error_fetching_sharing_token, tokenLink));
                        // Without a token there is no valid link to share
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.share_token_failed, Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }

                    final String shareLink = activity.getString(
                        R.string.url_social_sharing_send_token,
                        article.getCustomer(),
                        article.getCatalogNumber(),
                        article.getRefID(),
                        token);
                    // startActivity is called from this worker thread, not the UI thread.
                    activateSharingToken(shareLink, article, context, activity);
                }
            })
            .start();
    }

    /**
     * Launch share dialog.
     *
     * @param tokenLink - URL generated based on customer, catalog number and reference id.
     * @param article - article with customer, path, catalog number, reference id, title, etc.
     * @param context - application context.
     * @param activity - current activity. 
     */
    private void activateSharingToken(final String tokenLink, final Article article, final Context context, final Activity activity) {
        Intent shareIntent = getSharingIntent(tokenLink, context, article);
        activity.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_article_this)));
    }

	private Intent getSharingIntent(final String tokenLink, final Context context, final Article article) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        // Plain text here, because only the link is shared, unlike the HTML sharing in the parent
        // class.
        shareIntent.setType(context.getString(R.string.text_plain));
        shareIntent.putExtra(
            android.content.Intent.EXTRA_SUBJECT,
            getSubject(context, article));
        shareIntent.putExtra(
            android.content.Intent.EXTRA_TEXT,
            tokenLink);
        return shareIntent;
    }
}
