package com.velrotor.reader.utilities;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velrotor.reader.Application;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves the files of one storage location to another, reporting the progress with a local
 * broadcast after each file.
 */
public class RenameAndMoveFiles {

    private static final String TAG = RenameAndMoveFiles.class.getSimpleName();

    public static final String FILE_MOVED_ACTION = "com.velrotor.reader.file.moved.action";
    public static final String MOVED_FILES = "com.velrotor.areader.moved_files";
    public static final String TOTAL_FILES = "com.velrotor.areader.total_files";

    /**
     * Moves every file below from to the same relative path below to, replacing files that are
     * already there, and removes the emptied directories below from. A file is renamed when both
     * locations share a file system, otherwise copied and deleted.
     */
    public void moveFilesBetweenStorageLocation(File from, File to) throws IOException {
        // Files are collected before any move, so the total for the progress is known and the walk
        // never sees files that are mid-move.
        List<File> files = new ArrayList<>();
        collectFiles(from, files);
        long total = files.size();
        long moved = 0;
        // Both sides use canonical paths, so the relative path is the suffix. For example, from
        // /a/b and file /a/b/c/d.jpg give /c/d.jpg under to.
        String fromPath = from.getCanonicalPath();

        for (File file : files) {
            String relativePath = file.getCanonicalPath().substring(fromPath.length());
            File target = new File(to, relativePath);
            File parent = target.getParentFile();
            // isDirectory is checked first because mkdirs also returns false when the directory
            // already exists.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Could not create directory " + parent);
            }
            // Deleted first because commons-io moveFile refuses an existing destination.
            if (target.exists() && !target.delete()) {
                throw new IOException("Could not replace " + target);
            }
            // A rename works only within one file system. Otherwise moveFile copies the file and
            // deletes the source.
            if (!file.renameTo(target)) {
                FileUtils.moveFile(file, target);
            }
            moved++;
            // Sent after every file. Both extras are longs, so receivers must read them with
            // getLongExtra.
            sendProgress(moved, total);
        }
        deleteEmptyDirectories(from);
        L.d(TAG, "Moved " + moved + " files from " + from + " to " + to);
    }

    private void collectFiles(File directory, List<File> files) {
        File[] children = directory.listFiles();
        // null for an unreadable path or a path that is not a directory. A from that is not a
        // directory moves nothing.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, files);
            } else {
                files.add(child);
            }
        }
    }

    private void deleteEmptyDirectories(File directory) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteEmptyDirectories(child);
                // The result is ignored, so a directory that still holds files stays. from itself
                // is never deleted.
                child.delete();
            }
        }
    }

    private void sendProgress(long moved, long total) {
        Intent intent = new Intent(FILE_MOVED_ACTION);
        intent.putExtra(MOVED_FILES, moved);
        intent.putExtra(TOTAL_FILES, total);
        LocalBroadcastManager.getInstance(Application.getAppContext()).sendBroadcast(intent);
    }
}
