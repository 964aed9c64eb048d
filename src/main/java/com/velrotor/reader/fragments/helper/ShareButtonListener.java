package com.velrotor.reader.fragments.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.utilities.DateHelper;

import java.lang.ref.SoftReference;

/**
 * Listener for the share button, which activates the share menu and composes the msg to share.
 * 
 *
 */
public class ShareButtonListener implements View.OnClickListener {

    /**
     * Soft references let the activity and article be reclaimed while the listener is still
     * attached to a view; a click after that does nothing.
     */
    protected final SoftReference<Activity> activitySoftReference;
    protected final SoftReference<Article> articleSoftReference;
    
    /**
     * Constructs a listener for the share button.
     * 
     * @param activity
     *            Activity that owns the view in question.
     * @param article
     *            Article to share.
     */
    public ShareButtonListener(Activity activity, Article article) {
        activitySoftReference = new SoftReference<Activity>(activity);
        articleSoftReference = new SoftReference<Article>(article);
    }

    @Override
    public void onClick(View v) {
    	Activity activity = activitySoftReference.get();
        Article article = articleSoftReference.get();
        
        if (activity != null && article != null) {
	        
	        Context context = activity.getApplicationContext();
	
	        // Empty strings leave the image, page, ad and video placeholders blank in the shared
	        // text.
	        String html = ArticleHelpers.composeArticleSharingContent(article,
	            null, // section
	            "", // caption
	            "", // article image
	            "", // page image path
	            "", // ad
	            ""); // video
	        
	        String pageImagePath = ArticleHelpers.composePageImagePath(article);

	        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	
	        shareIntent.setType(context.getString(R.string.text_html));
	
	        shareIntent.putExtra(
	            android.content.Intent.EXTRA_SUBJECT,
	            getSubject(context, article));
	
	        shareIntent.putExtra(
	            android.content.Intent.EXTRA_TEXT,
	            Html.fromHtml(html));

	        // Attach the page image, if it is available locally
	        if (pageImagePath != null) {
	            // The path from composePageImagePath is formatted through the file_absolute_path
	            // resource before it is parsed as a URI.
	            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(pageImagePath));
	        }
	
	        activity.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_article_this)));
	    }
    }

    /**
     * Subject is given by formatted date, and extra content string
     * indicating from which application the sharing takes place.
     * 
     * @param context Context to acquire resources from.
     * @param article Article for details on style.
     * @return A subject string to create sharing intent.
     */
    protected String getSubject(final Context context, final Article article) {
        // The published value is in YYYYMMDD form and is reformatted with the share date pattern.
        final String date = DateHelper.convertYYYYMMDD2Format(article.getCatalog().getPublished(),
            context.getString(R.string.share_date_format));

        // The subject template may hold [TITLE], [DATE] and [APP_NAME]; any it lacks are left
        // untouched.
        String subject = context.getString(R.string.share_subject_extended);
        subject = subject.replace("[TITLE]", article.getTitle());
        subject = subject.replace("[DATE]", date);
        subject = subject.replace("[APP_NAME]", context.getString(R.string.app_name));

        return subject;
    }
}
