package com.velrotor.reader.model.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.exception.HttpException;
import com.velrotor.reader.exception.InvalidConfigurationException;
import com.velrotor.reader.model.content.parsers.FullRSSParser;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * Feed item with a GUID, category, content source URL, description and optional image. Equality
 * and hash code combine the base item's with the GUID.
 */
public class FullRSS extends RSSItem {

    private static final long serialVersionUID = 3828475597435178623L;

    private final static String TAG = FullRSS.class.getSimpleName();

    public static final String GUID = "guid";
    public static final String DESCRIPTION = "description";
    public static final String IMAGE = "image";
    public static final String CATEGORY = "category";
    public static final String SOURCE = "source";

    private final String guid;
    private final String category;
    private final String source;
    private String description;
    private String image;

    public FullRSS(String guid, String title, String category, String source,
                   String link, String published, String description, String image) {
        super(title, link, published);
        this.guid = guid;
        this.category = category;
        this.source = source;
        this.description = description;
        this.image = image;
    }

    public String getGUID() {
        return guid;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getCategory() {
        return category;
    }

    public String getSource() {
        return source;
    }

    @Override
    public String getPublishedTime() {
        // The result starts at the first space and keeps that space, so for "a b" it returns " b".
        int separator = getPublished().indexOf(' ');
        return getPublished().substring(separator);
    }

    public String getLocalName(Context context) {
        return getLocalName(context.getString(R.string.local_url_full_rss_items_content));
    }

    public String getLocalName(String remoteURL) {
        // The given string is used as a format pattern whose only argument is the GUID turned into
        // a file name.
        return String.format(remoteURL, fileNameComponent(getGUID()));
    }

    private static String fileNameComponent(String value) {
        // Slashes and backslashes become underscores, so a GUID "a/b" gives the single file name
        // "a_b" rather than a subdirectory. Null is returned as null.
        return value == null ? null : value.replace('/', '_').replace('\\', '_');
    }

    /**
     * Returns the local name for an image corresponding to this RSS item
     *
     * @param context context to read string from
     * @param imageURL image URL with correct extension
     * @return the local name for this RSS item
     */
    public String getLocalImageName(Context context, String imageURL) {
        // jpg is kept when the URL is null, empty or has no dot after its first character.
        String extension = "jpg";
        if (imageURL != null && imageURL.length() > 0) {
            int pos = imageURL.lastIndexOf(".");
            if (pos > 0 && pos < imageURL.length()) {
                // Everything after the last dot becomes the extension, so "x/pic.png" gives "png".
                extension = imageURL.substring(pos + 1, imageURL.length());
            }
        }
        return String.format(context.getString(R.string.local_url_full_rss_items_image),
                fileNameComponent(getGUID()), fileNameComponent(extension));
    }

    /**
     * Load the Full RSS items from a local or remote source.
     *
     * @param context context should have the rss feed retriever settings
     * @param encodedURL formatted URL with (customer, uuid, screensize, email, password)
     * @return a FullRSSParser which can provide the parsed items
     * @throws InvalidConfigurationException if rss not enabled in xml
     * @throws IOException for network/storage problems
     */
    public static FullRSSParser getFullRSSItems(Context context, String encodedURL) throws IOException {
        // A disabled rss_enabled flag throws here. In initDownloadFullRssItems the same flag only
        // skips the download.
        if (context.getResources().getBoolean(R.bool.rss_enabled)) {
            try {
                initDownloadFullRssItems(context, encodedURL);
            } catch (IOException e) {
                // Caught this here so we always can use a local version of the full RSS xml
                L.w(TAG, e.getMessage(), e);
            }
            // Reads the stored XML. It is fetched from the network only when no local file exists.
            return loadFullRSSItems(context, encodedURL);
        } else {
            throw new InvalidConfigurationException("Full RSS is not enabled");
        }
    }

    /**
     * Get the rss feed using the application context and the configured rss url
     * @return a full RSS parser
     * @throws IOException for network/storage problems
     */
    public static FullRSSParser getFullRSSItems() throws IOException {
        Context context = Application.getAppContext();
        // rss_url is a format pattern that getFullRSSUrl fills in.
        String urlPattern = context.getString(R.string.rss_url);
        return getFullRSSItems(context, urlPattern);
    }

    /**
     * Downloads the full RSS items if rss is enabled, the network is available
     * and the re-download period has passed since the last download
     *
     * @param context context
     * @param encodedURL rss url encoded
     *
     * @throws IOException when the download of the full RSS items fails
     */
    public static void initDownloadFullRssItems(Context context, String encodedURL) throws IOException {
        // An empty URL pattern skips the download without an error.
        if (context.getResources().getBoolean(R.bool.rss_enabled) && ! "".equals(encodedURL)) {
            String postfix = xmlFileNameSuffix(context);
            // The last-download time is keyed by package name, the same suffix the XML file name
            // uses.
            long prefLastDownloadedFullRssXMLTime = ReaderPreferenceUtilities.getPreferencesLong("com.velrotor.reader.full_rss_xml_last_downloaded_key" + postfix);
            // The period is in milliseconds because it is subtracted from
            // System.currentTimeMillis().
            long timeDif = context.getResources().getInteger(R.integer.full_rss_xml_re_download_period);

            if (NetworksUtility.isNetworkAvailable() && prefLastDownloadedFullRssXMLTime < System.currentTimeMillis() - timeDif) {
                downloadFullRSSItems(context, encodedURL);
            }
        }
    }

    /**
     * Actually loads the full RSS items
     *
     * Use {@link #getFullRSSItems()} instead
     *
     * @param context context
     * @param encodedURL rss url encoded
     *
     * @throws IOException when something goes wrong while downloading
     */
    private static void downloadFullRSSItems(Context context, String encodedURL) throws IOException {
        String uri = getFullRSSUrl(context, encodedURL);
        Storage storage = Storage.getInstance();
        String postfix = xmlFileNameSuffix(context);

        String localFileName = context.getString(R.string.local_url_full_rss_xml, postfix);
        InputStream inputStream = null;
        try {
            L.d(TAG, "Loading RSS feed from url: " + encodedURL);
            inputStream = URLHelper.getInputStream(uri);
            // The old XML is deleted before the new stream is written under the same name.
            storage.deleteFile(localFileName);
            storage.writeFile(inputStream, localFileName);
            // Parses the new XML and fetches each item's content and image. Failures for a single
            // item are caught inside, so they do not abort the download.
            saveRSSItemsToStorage(loadFullRSSItems(context, encodedURL));
        } catch (HttpException e) {
            // if the rss feed has been removed from the server then remove from local storage as well
            if (e.getCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                storage.deleteFile(localFileName);
            } else {
                throw e;
            }
        } finally {
            Utils.closeQuietly(inputStream);
        }
        // Stored only when no exception escaped, which includes a 404 that removed the local file.
        // Other HTTP and IO errors skip this line, so the next call tries again.
        ReaderPreferenceUtilities.setPreferenceValue("com.velrotor.reader.full_rss_xml_last_downloaded_key" + postfix, System.currentTimeMillis());
    }

    /**
     * Loads the local Full RSS xml as items
     *
     * Use {@link #getFullRSSItems()} unless you actually need the inputStream
     *
     * @param context context
     * @param encodedURL rss url encoded
     *
     * @return a FullRSSParser (of the local XML file)
     *
     * @throws IOException for network/storage problems
     */
    public synchronized static FullRSSParser loadFullRSSItems(Context context, String encodedURL) throws IOException {

        // The method is static synchronized, so concurrent callers cannot fetch and write the
        // local XML at the same time.
        String localFileName = context.getString(R.string.local_url_full_rss_xml, xmlFileNameSuffix(context));
        Storage storage = Storage.getInstance();
        InputStream inputStream;
        boolean debugMode = context.getResources().getBoolean(R.bool.debug);
        // An existing local file always wins, even if it is old. The download path decides when it
        // gets refreshed.
        if (storage.doesFileExists(localFileName)) {
            inputStream = storage.loadFile(localFileName, debugMode);
        } else {
            String uri = getFullRSSUrl(context, encodedURL);
            L.d(TAG, "Loading RSS url: " + encodedURL);
            inputStream = storage.writeFileAndLoad(uri, localFileName, debugMode);
        }
        return new FullRSSParser(inputStream);
    }

    /**
     * Creates an encoded url for RSS with customer, uuid, screensize, email, password
     *
     * @param context context containing the rss feed URL
     * @param encodedURL rss url encoded
     *
     * @return formated Full RSS url
     */
    private static String getFullRSSUrl(Context context, String encodedURL) {
        String uuid = ReaderPreferenceUtilities.getPreferencesString("preference_unique_id");
        Screen.ScreenTypes screenType = Screen.getScreenSize();
        SharedPreferences preferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        String userEmail = preferences.getString("user_email", "");
        String userPassword = preferences.getString("user_password", "");
        String customerKey = StringHelper.getCustomerPrefix();
        // The placeholders are filled in this order: customer prefix, stored unique id, screen
        // size name, user email, user password. A missing email or password becomes an empty
        // string.
        return String.format(encodedURL, customerKey, uuid, screenType.getName(), userEmail, userPassword);
    }

    /**
     * Loads and saves the RSS items and images linked to them to local storage.
     *
     * @param parser the FullRSSParser
     *
     * @throws IOException if unable to parse the XML
     */
    public static void saveRSSItemsToStorage(FullRSSParser parser) throws IOException {
        Context context = Application.getAppContext();
        // Each item is handled on its own. An IOException affects only that item's content or
        // image.
        List<FullRSS> items = parser.getFullRSSItems();
        for (FullRSS fullRSSItem : items) {
            if (fullRSSItem != null) {
                // check whether the RSS item html content should be loaded to storage
                try {
                    // The GUID names the local file and the source is the download URL, so both
                    // must be non-empty.
                    if (fullRSSItem.getGUID() != null && fullRSSItem.getGUID().length() > 0
                            && fullRSSItem.getSource() != null && fullRSSItem.getSource().length() > 0) {

                        // load the RSS item content content if the source is specified in the RSS xml
                        String localName = fullRSSItem.getLocalName(context);

                        // check if the RSS item content is already saved
                        if (!Storage.getInstance().doesFileExists(localName)) {
                            InputStream inputStream = URLHelper.getInputStream(fullRSSItem.getSource());
                            Storage.getInstance().writeFile(inputStream, localName);
                        }
                    }
                } catch (IOException e) {
                    L.e(TAG, "Unable to save RSS item: " + e.getMessage(), e);
                }
            }

            // load the image linked to the RSS item content to storage
            try {
                // Null items are skipped here as well, because this block runs outside the null
                // check above.
                if (fullRSSItem != null && fullRSSItem.getImage() != null && fullRSSItem.getImage().length() > 0) {
                    // check if the image for this RSS item is already saved
                    String localImageName = fullRSSItem.getLocalImageName(context, fullRSSItem.getImage());
                    // Existing files are never downloaded again, so new content under the same
                    // GUID or image name is not fetched.
                    if (!Storage.getInstance().doesFileExists(localImageName)) {
                        InputStream inputStream = URLHelper.getInputStream(fullRSSItem.getImage());
                        Storage.getInstance().writeFile(inputStream, localImageName);
                    }
                }
            } catch (IOException e) {
                L.e(TAG, "Unable to download image for RSS item: " + e.getMessage(), e);
            }
        }
    }

    private static String xmlFileNameSuffix(Context context) {
        // The package name is the suffix for both the XML file name and the last-download
        // preference key.
        return context.getPackageName();
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact same class. guid must be non-null here and in hashCode.
        return this == o || (o != null && getClass() == o.getClass() && super.equals(o) && guid.equals(((FullRSS) o).guid));
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + guid.hashCode();
        return result;
    }
}
