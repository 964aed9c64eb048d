package com.velrotor.reader.utilities;

import android.content.Context;

import com.velrotor.reader.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Writes the stack trace of any uncaught exception to a file. It then passes the exception on to
 * the handler that was the default when this one was built.
 */
public class ReaderExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = ReaderExceptionHandler.class.getSimpleName();

    private Thread.UncaughtExceptionHandler defaultUEH;

    private String localPath;

    /**
     * Setup the exception handling for this application.
     *
     * @param localPath the path where to input the raw data for sendPendingMessages
     */
    public ReaderExceptionHandler(String localPath) {
        this.localPath = localPath;
        // Captured at construction, before setExceptionHandler installs this instance. This way
        // the previous handler still runs after the trace is saved.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    /*
     * if any thread has a unhandled exception, this method
     * will catch it and write the stacktrace to a local file.
     */
    @Override
    public void uncaughtException(Thread t, Throwable thrownException) {
        final String timestamp = DateHelper.getCurrentTimeString();
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        thrownException.printStackTrace(printWriter);
        final String stacktrace = result.toString();
        printWriter.close();
        // One file per crash, named after the current time string. Two crashes with the same time
        // string write to the same path.
        final String filename = timestamp + ".stacktrace";

        // Without a path nothing is written, but the previous handler is still called.
        if (localPath != null) {
            writeToFile(stacktrace, filename);
        }

        // Call original handler.
        defaultUEH.uncaughtException(t, thrownException);
    }

    private void writeToFile(String stackTrace, String filename) {
        // localPath is a format pattern whose placeholder receives the file name. Formatting it
        // with an empty string yields the directory itself.
        final String path = String.format(localPath, filename);

        try {
            final BufferedWriter writer = new BufferedWriter(new FileWriter(path));
            writer.write(stackTrace);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            // Write failures are only logged, so the previous handler is still reached.
            L.w(TAG, "Error writing data to file '" + path + "'", e);
        }
    }

    /**
     * Send all previous saved messages to the WebService.
     *
     * @param localPath     The path where files will be stored
     * @param url           The url for the WebService
     * @param deviceInformation The global deviceInformation for this post
     * @param genericVersion    The global genericVersion for this post
     */
    public static void sendPendingMessages(String localPath, String url, String deviceInformation, String genericVersion) {
        final File localPathFile = new File(String.format(localPath, ""));
        // listFiles returns null when the path is not a readable directory. In that case nothing
        // is sent.
        if (localPathFile.listFiles() != null) {

            for (File file : localPathFile.listFiles()) {

                // With a null url nothing is sent and every file is kept for a later call.
                if (url != null) {
                    try {
                        String fileContent = StreamHandling.getContent(new FileInputStream(file));
                        // A file is deleted only after a 200 response; on any other outcome it
                        // stays for the next call. A failed delete is only logged, so that file
                        // may be sent again.
                        if (sendToServer(fileContent, deviceInformation, genericVersion, url) && !file.delete()) {
                            L.w(TAG, "Error deleting file '" + file.getName() + "'");
                        }
                    } catch (IOException e) {
                        L.w(TAG, "Error reading file '" + file.getName() + "'", e);
                    }
                }
            }
        }
    }

    /**
     * Sends data to the WebService.
     *
     * @param errorMessage The errorMessage message that needs to be send
     * @param deviceInformation The unique deviceInformation of the generator of the errorMessage
     * @param genericVersion    The version of the software that caused the errorMessage
     * @param url           The url of the WebService
     * @return true when the data was successfully send to the WebService
     */
    private static boolean sendToServer(String errorMessage, String deviceInformation, String genericVersion, String url) {
        boolean success;

        final DefaultHttpClient httpClient = new DefaultHttpClient();
        final HttpPost httpPost = new HttpPost(url);
        final List<NameValuePair> nvps = new ArrayList<NameValuePair>();

        nvps.add(new BasicNameValuePair("version", genericVersion));
        nvps.add(new BasicNameValuePair("deviceInformation", deviceInformation));
        nvps.add(new BasicNameValuePair("errorMessage", errorMessage));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            // Only status 200 counts as success. Any other status keeps the file.
            success = httpClient.execute(httpPost).getStatusLine().getStatusCode() == HttpStatus.SC_OK;
        } catch (IOException e) {
            L.w(TAG, "Error sending data to '" + url + "'", e);
            success = false;
        }

        return success;
    }

    /**
     * Instantiate an object of ReaderExceptionHandler and set it as the default Exception handler.
     *
     * @param context the context
     */
    public static void setExceptionHandler(Context context) {
        final File cacheDir = context.getCacheDir();
        // The directory sits under the app cache directory, which the system may clear, and
        // pending reports go with it.
        final String localPath = cacheDir.getAbsolutePath() + context.getString(R.string.local_error);
        final File errorDir = new File(String.format(localPath, ""));
        final boolean debug = context.getResources().getBoolean(R.bool.debug);

        // Installed only when the debug resource flag is true and the error directory exists or
        // can be created. Otherwise the current default handler stays in place.
        if (debug && (errorDir.exists() || errorDir.mkdirs())) {
            Thread.setDefaultUncaughtExceptionHandler(new ReaderExceptionHandler(localPath));
        }
    }
}
