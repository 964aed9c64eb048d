package com.velrotor.reader.ui;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeContentItem implements Serializable{

    private static final long serialVersionUID = 1L;

    private final String TAG = YoutubeContentItem.class.getSimpleName();

    /**
     * Always set to an empty string; it is the fallback ensureValue uses for fields that failed to
     * parse.
     */
    private String mEmpty;
    private String mTitle;
    private String mDescription;
    private String mVideoImageThumb;
    private String mVideoId;
    private String mDate;

    public YoutubeContentItem(final JSONObject video) {
        String title = null;
        String description = null;
        String videoImageThumb = null;
        String videoId = null;
        String date = null;
        try {
            final JSONObject snippet = video.getJSONObject("snippet");

            title = snippet.getString("title");
            description = snippet.getString("description");
            videoId = snippet.getJSONObject("resourceId").getString("videoId");
            // The date path goes through getStringOrEmpty, so a missing publishedAt gives the
            // current date instead of throwing.
            date = getFormattedDate(getStringOrEmpty(video,"snippet","publishedAt"), "yyyy-MM-dd");

            // Parsed last, so a missing thumbnails object still leaves title, description, id and
            // date filled.
            videoImageThumb = getBestVideoThumbnail(snippet);
        } catch (JSONException jsonException) {
            // Fields not reached before the exception become empty strings rather than null.
            mEmpty = "";
            title = ensureValue(title);
            description = ensureValue(description);
            videoImageThumb = ensureValue(videoImageThumb);
            videoId = ensureValue(videoId);
            date = ensureValue(date);
        }
        mEmpty = "";
        mTitle = title;
        mDescription = description;
        mVideoImageThumb = videoImageThumb;
        mVideoId = videoId;
        mDate = date;
    }

    /**
     * Picks the url of the highest resolution thumbnail among high, medium and default
     * @param snippet jsonobject containing the title, description ... of the video
     */
    private String getBestVideoThumbnail(JSONObject snippet) throws JSONException{
        JSONObject thumbnailsObject = snippet.getJSONObject("thumbnails");
        // Pick thumbnail in decreasing order of resolution
        if (thumbnailsObject.has(ThumbnailSize.high.name())) return thumbnailsObject.getJSONObject(ThumbnailSize.high.name()).getString("url");
        if (thumbnailsObject.has(ThumbnailSize.medium.name())) return thumbnailsObject.getJSONObject(ThumbnailSize.medium.name()).getString("url");
        return thumbnailsObject.getJSONObject("default").getString("url");
    }

    private String ensureValue(String s) {
        return (s==null ? mEmpty : s);
    }


    /**
     * Only high and medium are read by getBestVideoThumbnail.
     */
    public enum ThumbnailSize {medium, high, standard, maxres};

    /**
     * Helper method to parse Json Date
     * @param json the json date to be formatted; the current date is used if it cannot be parsed
     * @param requestedFormat the output date pattern
     * @return the formatted date
     */
    public String getFormattedDate(String json, String requestedFormat) {
        Date date = new Date();
        try {
            // Reads up to the seconds; parse ignores what follows, so fractional seconds and the
            // Z are optional.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            date = df.parse(json);
        } catch (ParseException e) {
            L.d(TAG,"Could not parse to Date object",e);
        }
        // The pattern is applied in the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(requestedFormat);
        return sdf.format(date);
    }


    /**
     * getStringOrEmpty returns an empty String if there is a JSONException instead of a null or throwing the exception.
     *
     * Note that searchNames are represented as an array of Strings instead of a single String
     * with dots separated by the searchNames; this is purely to avoid splitting the String into a
     * array for this utility method in all cases.
     *
     * @param json the jsonobject to search in
     * @param searchNames the path of the string
     * @return the search string or an empty String
     */
    public String getStringOrEmpty(JSONObject json, String... searchNames) {
        String result = "";
        try {
            result = YoutubeContentItem.getString(json, searchNames);
        } catch (JSONException e) {
            StringBuilder message = new StringBuilder(
                    Application.getAppContext().getString(R.string.log_warning_json_error_search_path));
            for (String searchName : searchNames) {
                message.append(searchName).append(',');
            }
            L.d(TAG, message.toString());
        }

        return result;
    }


    /**
     * Get deep string from JSONobject. String[] searchNames is just the path of the string to be found
     * @param json the jsonobject
     * @param searchNames the path of the JSON
     * @return the string on this path
     * @throws JSONException if the path cannot be followed
     */
    public static String getString(JSONObject json, String... searchNames) throws JSONException {
        JSONObject searchObject = json;
        // Every name but the last is read as an object; the last is read as a string. An empty
        // path gives index -1 and throws ArrayIndexOutOfBoundsException.
        int searchMax = searchNames.length - 1;
        for (int i = 0; i < searchMax; i++) {
            searchObject = searchObject.getJSONObject(searchNames[i]);
        }
        return searchObject.getString(searchNames[searchMax]);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getDate() {
        return mDate;
    }

    public String getVideoImageThumb() {
        return mVideoImageThumb;
    }

    public String getVideoId() { return mVideoId; }

    public void setDescription(String description) { this.mDescription = description;}



}
