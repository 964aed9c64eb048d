/*
 * Extracts a zip stream entry by entry into a target directory, copying each file through one
 * shared buffer and closing the stream in every outcome.
 */
package com.velrotor.reader.utilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zip archives.
 */
public final class ZipUtils {

    private static final String TAG = ZipUtils.class.getSimpleName();
    /**
     * Bytes copied per read; the buffer is allocated once per call and reused for every entry.
     */
    private static final int BUFFER_SIZE = 8192;

    private ZipUtils() {
    }

    /**
     * Unpacks every entry of the archive below destinationDirectory, creating directories as
     * needed, and closes the stream. A broken archive is logged, unpacked as far as it reads, and
     * reported by returning false.
     */
    public static boolean unzip(InputStream inputStream, File destinationDirectory) {
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            // Creates the destination first. If that fails, nothing is read and false is returned,
            // though the finally block still closes the stream.
            if (!destinationDirectory.isDirectory() && !destinationDirectory.mkdirs()) {
                L.e(TAG, "Could not create directory " + destinationDirectory);
                return false;
            }
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                File file = new File(destinationDirectory, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                File parent = file.getParentFile();
                // Needed because an archive may list a file before its directory entry, or without
                // one.
                if (parent != null && !parent.isDirectory()) {
                    parent.mkdirs();
                }
                OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                try {
                    int read;
                    // read returns -1 at the end of the current entry, not of the archive, so each
                    // loop copies exactly one file.
                    while ((read = zipInputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
                zipInputStream.closeEntry();
            }
            return true;
        } catch (IOException e) {
            L.e(TAG, "Error unzipping to " + destinationDirectory + ": " + e.getMessage(), e);
            return false;
        } finally {
            try {
                zipInputStream.close();
            } catch (IOException e) {
                L.w(TAG, "Error closing zip stream", e);
            }
        }
    }
}
