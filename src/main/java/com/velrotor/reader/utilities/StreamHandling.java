package com.velrotor.reader.utilities;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.utilities.image.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamHandling {

    private static final String TAG = StreamHandling.class.getSimpleName();

    private StreamHandling() {
    }

    /**
     * Read all data from in and write it to out. InputStream and OutputStream will be closed at the end.
     *
     * @param out the output stream
     * @param in  the input stream
     * @return the number of bytes.
     * @throws IOException in case of failure.
     */
    public static long writeData(OutputStream out, InputStream in) throws IOException {
        int read = 0;
        byte[] buffer = new byte[8192];
        long dataSize = 0;
        // Both streams are read and written in 8192-byte chunks.
        BufferedInputStream bis = new BufferedInputStream(in, 8192);
        try {
            while ((read = bis.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // The counter is a long, so sizes beyond Integer.MAX_VALUE are still counted
                // correctly.
                dataSize += read;
            }
            out.flush();
        } catch (IOException e) {
            L.e(TAG, "IOException: " + e.getMessage(), e);
            // The exception is logged and rethrown, and the finally block still closes both
            // streams.
            throw e;
        } finally {
            // Closing bis also closes in, so the caller must not reuse either stream afterwards.
            bis.close();
            if (out != null) {
                out.close();
            }
        }
        return dataSize;
    }

    /**
     * Reads the {@code InputStream} content and attempts to return a {@code String}.
     *
     * @param in the input stream
     * @return String, null if InputStream was null.
     * @throws IOException in case of failure.
     */
    public static String getContent(InputStream in) throws IOException {
        String content = null;
        // A null stream yields null instead of an exception.
        if (in != null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int nextByte;
                while ((nextByte = in.read()) != -1) {
                    baos.write(nextByte);
                }
                // Bytes are decoded with the platform default charset. The stream is closed in the
                // finally block even if a read fails.
                content = new String(baos.toByteArray());
            } finally {
                Utils.closeQuietly(in);
            }
        }
        return content;
    }

    public static void closeInputStream(InputStream inputStream, Context context) {
        // Callers must pass a non-null stream. With assertions disabled, a null fails at close()
        // with a NullPointerException.
        assert inputStream != null;

        try {
            inputStream.close();
        } catch (IOException e) {
            // Close failures are only logged and never reach the caller.
            L.w(TAG, context.getString(R.string.log_warn_closing_stream));
        }
    }
}
