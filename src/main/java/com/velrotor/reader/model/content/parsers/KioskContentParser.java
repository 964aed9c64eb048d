package com.velrotor.reader.model.content.parsers;

import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StreamHandling;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Parses the kiosk issue list, {"items":[&lt;issue&gt;, ...]}, each issue read by
 * {@link Provisional#Provisional(JSONObject)}. The issues are kept newest first, as the callers take
 * the first one for the latest issue.
 */
public class KioskContentParser {

    private static final String TAG = KioskContentParser.class.getSimpleName();

    private static final String ITEMS = "items";

    private final List<Provisional> mProvisionals = new ArrayList<>();

    /**
     * Reads and closes the stream. An issue with missing or malformed fields is skipped.
     *
     * @throws IOException when the stream cannot be read or is not an issue list
     */
    public KioskContentParser(InputStream inputStream) throws IOException {
        String content = StreamHandling.getContent(inputStream);
        // A null read is reported as IOException, the same way as a read error.
        if (content == null) {
            throw new IOException("No kiosk content");
        }
        try {
            // A body that is not an object or has no items array fails the whole parse. A bad
            // single item is only skipped below.
            JSONArray items = new JSONObject(content).getJSONArray(ITEMS);
            for (int i = 0; i < items.length(); i++) {
                try {
                    mProvisionals.add(new Provisional(items.getJSONObject(i)));
                } catch (JSONException | ClassCastException e) {
                    L.w(TAG, "Skipping invalid kiosk item " + i + ": " + e.getMessage());
                }
            }
        } catch (JSONException e) {
            throw new IOException("Invalid kiosk content: " + e.getMessage(), e);
        }

        // Stable, so issues published on the same day keep the server's order.
        Collections.sort(mProvisionals, new Comparator<Provisional>() {
            @Override
            public int compare(Provisional lhs, Provisional rhs) {
                // rhs before lhs gives descending order. Published is compared as text, so newest
                // first holds only when the text sorts in time order, as year-month-day does.
                return rhs.getPublished().compareTo(lhs.getPublished());
            }
        });
    }

    public List<Provisional> getProvisionals() {
        return mProvisionals;
    }
}
