package com.velrotor.reader.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.velrotor.reader.utilities.android.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FoundationRulesTest {

    @Test
    public void datesAreSortableStringsAndBadInputGivesEmpty() {
        assertTrue(DateHelper.getYesterdaysDate().compareTo(DateHelper.getTodaysDate()) < 0);
        assertTrue(DateHelper.getTomorrowsDate().compareTo(DateHelper.getTodaysDate()) > 0);
        assertTrue(DateHelper.getTomorrowsDate().compareTo(DateHelper.max()) < 0);
        assertEquals("05.03.2016", DateHelper.convertYYYYMMDD2Format("2016-03-05", "dd.MM.yyyy"));
        assertEquals("5 March 2016", DateHelper.convertYYYYMMDD2Format("2016-03-05", "d MMMM yyyy", "en_GB"));
        assertEquals("2016-03-05", DateHelper.formatDate("05/03/2016", "dd/MM/yyyy", "yyyy-MM-dd"));
        assertEquals("", DateHelper.formatDate("", "yyyy-MM-dd", "dd.MM.yyyy"));
        assertTrue(DateHelper.getCurrentTimeString().matches("\\d{8}_\\d{6}"));

        Calendar day = DateHelper.convertYYYYMMDD2Date("2016-03-05");
        assertEquals(5, day.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.MARCH, day.get(Calendar.MONTH));
        assertEquals(0, day.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void savedStateWinsOverIntentExtraOverDefault() {
        Intent intent = new Intent().putExtra("page", 3).putExtra("title", "intent");
        Bundle saved = new Bundle();
        saved.putString("title", "saved");

        assertEquals("saved", ActivityUtility.<String>get(intent, saved, "title"));
        assertEquals(3, (int) ActivityUtility.get(intent, saved, "page", 1));
        assertEquals(1, (int) ActivityUtility.get(intent, null, "missing", 1));
        assertNull(ActivityUtility.get(new Intent(), null, "missing"));
    }

    @Test
    public void asyncTaskDeliversResultOnMainThreadUnlessCancelled() throws Exception {
        final String[] delivered = new String[2];
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                return params[0] + "!";
            }

            @Override
            protected void onPostExecute(String result) {
                delivered[0] = result + (Looper.myLooper() == Looper.getMainLooper() ? " main" : " other");
            }
        };
        assertEquals("done!", task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "done").get(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("done! main", delivered[0]);
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());

        AsyncTask<Void, Void, String> cancelled = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return "late";
            }

            @Override
            protected void onPostExecute(String result) {
                delivered[1] = result;
            }
        };
        cancelled.cancel(true);
        cancelled.execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(delivered[1]);
    }
}
