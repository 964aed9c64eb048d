package com.velrotor.reader.fragments.helper;

import android.content.Context;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Byline;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * If more helper utilities are needed, these should be created in separate classes, not to clutter this class any more 
 * than what it is to do the work the name suggests.
 * 
 *
 */
public final class ArticleHelpers {

    private static final String TAG = ArticleHelpers.class.getSimpleName();

    private ArticleHelpers() { }

    /**
     * Order matters: each placeholder is replaced by the entry at the same index in
     * contentReplacements, so both arrays must stay aligned and of equal length.
     */
    static final String[] contentPlaceholders = new String[]{
        "[BACKGROUND_COLOR]",
        "[ARTICLEIMAGE]",
        "[CAPTION]",
        "[APP_NAME]",
        "[SUPERTITLE]",
        "[TITLE]",
        "[SUBTITLE]",
        "[BLURB]",
        "[CONTENT]",
        "[BYLINE]",
        "[EXTRACONTENT]",
        "[PAGEIMAGE]",
        "[AD]",
        "[PUBLICATIONDATE]",
        "[VIDEO]"
    };



    /**
     * Creates the path where the shareable page image is put.
     * 
     * @param article Article that the page image will be created from.
     * @return The absolute path to the file object of the image to give to share dialog, or null if the file does not
     *         exist.
     */
    public static String composePageImagePath(Article article) {
        // The thumbnail id for the current screen picks which rendered page size is looked up
        // locally.
        String fileLocation = article.getCatalog().getLocalFileLocation(
            Screen.getThumbnailIdForScreen(), article.getPage());
        File pageFile = Storage.getInstance().getFile(fileLocation);

        // Null tells callers to skip attaching a page image; only an existing local file gives a
        // path.
        return pageFile.exists() ? Application.getAppContext()
            .getString(R.string.file_absolute_path, pageFile.getAbsolutePath()) : null;
    }

    /**
     * Creates the html string to be shared.
     * 
     * @param article Article to share.
     * @param section Section of article, may be null.
     * @param caption Caption that goes with image(s). May be empty but non-null.
     * @param imageHTML Html for main image (one or more pictures).
     * @param pagePath Path to page image.
     * @param adPath Path to ad image, may be null.
     * @param videoHtml HTML for any video, may be null.
     * @return A HTML compatible string to pass on to the share dialog activity.
     */
    public static String composeArticleSharingContent(
            Article article,
            Section section,
            String caption,
            String imageHTML,
            String pagePath,
            String adPath,
            String videoHtml) {
        return composeArticleContentHtml(
            R.raw.article_share,
            article,
            section,
            caption,
            imageHTML,
            pagePath,
            adPath,
            videoHtml);
    }

    /**
     * Loads the raw HTML template with the given id and fills in every placeholder from the
     * article and arguments.
     */
    private static String composeArticleContentHtml(
        final int id,
        Article article,
        Section section,
        String caption,
        String imageHTML,
        String pagePath,
        String adPath,
        String videoHtml) {
        final Context context = Application.getAppContext();
        String content = "";
        // On a read failure the template stays empty, so the result is an empty string rather than
        // an exception.
        try {
            content = StreamHandling.getContent(context.getResources().openRawResource(id));
        } catch (IOException e) {
            L.d(TAG, context.getString(R.string.log_error_reading_data));
        }

        int backgroundColor = Section.getSectionColor(context);
        final String appName = context.getString(R.string.share_article_app_name,
            context.getString(R.string.app_name));

        String bylines = getBylines(article);

        // Must match contentPlaceholders index by index; for example index 5 is the title
        // replacing "[TITLE]".
        final String[] contentReplacements = new String[] {
            ResourcesUtilities.convertColor2Html(backgroundColor),
            imageHTML,
            caption,
            appName,
            article.getSupertitle(),
            article.getTitle(),
            article.getSubtitle(),
            article.getBlurb(),
            article.getContent(),
            bylines,
            article.getExtra(),
            pagePath,
            adPath,
            getDateString(context, article),
            videoHtml
        };

        return StringHelper.replaceConstants(content, contentReplacements, contentPlaceholders);
    }

    /**
     * Structured bylines take precedence; the single byline string is only used when the list is
     * null or empty.
     */
    private static String getBylines(Article article) {
        StringBuilder bylineString = new StringBuilder();

        List<Byline> bylines = article.getBylines();
        if (bylines != null && bylines.size() > 0) {
            for (Byline b : bylines) {
                // Author and email are HTML-encoded because they are inserted into the HTML
                // template, while the fallback byline is appended as is.
                bylineString.append("<div class='bylines'>");
                bylineString.append("<div class='byline_author'>"
                        + TextUtils.htmlEncode(b.getAuthor()) + "</div>");
                bylineString.append("<div class='byline_email'>"
                        + TextUtils.htmlEncode(b.getEmail()) + "</div>");
                bylineString.append("</div>");
            }
        } else if (article.getByLine() != null) {
            bylineString.append(article.getByLine());
        }

        return bylineString.toString();
    }

    /**
     * The published value is converted from YYYYMMDD form using the localized pattern and locale,
     * then its first letter is upper-cased.
     */
    private static String getDateString(Context context, Article article) {
        String date = DateHelper.convertYYYYMMDD2Format(article.getCatalog().getPublished(),
            context.getString(R.string.article_date),
            context.getString(R.string.custom_locale));
        return StringHelper.upperCaseFirstLetter(date);
    }

}
