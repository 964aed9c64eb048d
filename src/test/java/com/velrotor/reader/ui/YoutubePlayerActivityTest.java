/*
 * Checks the video screen against the local content server's playlist "PL-nord": both items are
 * listed, and tapping a card starts YoutubeDialogActivity with that video's id. A second test
 * builds YoutubeContentItem from JSON snippets to check how the thumbnail is chosen and how the
 * date is parsed, and checks that an unknown playlist gives an empty list.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.velrotor.reader.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import contentserver.ContentServer;

/**
 * The video screen against the content server stand-in's playlist, and the player stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubePlayerActivityTest {

    @BeforeClass
    public static void startServer() throws IOException {
        ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    @Test
    public void playlistIsListedAndAVideoStartsInThePlayer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YoutubePlayerActivity.class)
                .putExtra(YoutubePlayerActivity.YOUTUBE_PLAYLIST_ID, "PL-nord");
        // The playlist loads asynchronously, so the rows appear only after main-looper idling.
        YoutubePlayerActivity activity = Robolectric.buildActivity(YoutubePlayerActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.youtube_player_recycler_view);
        // Polls until two rows are laid out, waiting at most 200 rounds of 10 ms.
        for (int i = 0; i < 200 && list.getChildCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("The new lighthouse at night",
                ((TextView) list.getChildAt(0).findViewById(R.id.youtube_content_title)).getText().toString());
        // Tapping the second row's card must start the dialog for that row's video id,
        // "vid-derby".
        list.getChildAt(1).findViewById(R.id.youtube_content_cardview).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(YoutubeDialogActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("vid-derby", started.getStringExtra(YoutubeDialogActivity.YOUTUBE_VIDEO_ID_DIALOG));
    }

    @Test
    public void playlistItemRules() throws Exception {
        // Thumbnail: high before medium before default; the date with or without milliseconds
        YoutubeContentItem item = new YoutubeContentItem(new JSONObject("{\"snippet\":{\"title\":\"T\",\"description\":\"D\","
                + "\"publishedAt\":\"2016-03-15T08:30:00.000Z\",\"resourceId\":{\"videoId\":\"v1\"},"
                + "\"thumbnails\":{\"default\":{\"url\":\"d\"},\"medium\":{\"url\":\"m\"}}}}"));
        // This JSON has default and medium thumbnails but no high one, so medium is chosen.
        assertEquals("m", item.getVideoImageThumb());
        // Only the day part is kept: "2016-03-15T08:30:00.000Z" gives "2016-03-15".
        assertEquals("2016-03-15", item.getDate());
        item = new YoutubeContentItem(new JSONObject("{\"snippet\":{\"title\":\"T\",\"description\":\"D\","
                + "\"publishedAt\":\"2016-03-15T08:30:00Z\",\"resourceId\":{\"videoId\":\"v2\"}}}"));
        assertEquals("2016-03-15", item.getDate());
        // No thumbnails: the other fields stay, the thumbnail is empty
        assertEquals("v2", item.getVideoId());
        assertEquals("", item.getVideoImageThumb());

        // An unknown playlist gives an empty list, not an error
        assertEquals(0, new YoutubeContentLoader().getYouTubeItems("PL-none").size());
    }
}
