/*
 * Roots every file path in one app-specific external files directory, picked from getStorageDirs
 * by index. It falls back to the first directory when the index is out of range or that slot is
 * null, and it puts a .nomedia marker there on construction. Free and total bytes come from StatFs
 * on the parent of that root, because getDirectory(null) returns the parent of getFile(null).
 */
package com.velrotor.reader.utilities.storage;

import android.os.StatFs;

import com.velrotor.reader.Application;

import java.io.File;

/**
 * Storage on SD-card or phones external storage dir
 *
 */
public final class ExternalStorage extends Storage {

	private static final String TAG = ExternalStorage.class.getSimpleName();

	private File mApplicationPath = null;

	protected ExternalStorage(final int position) {
		File[] storageDirs = getStorageDirs();
		// SD_CARD asks for index 1. A device with a single external directory fails the length
		// check here and uses index 0 instead.
		if (position < storageDirs.length && storageDirs[position] != null) {
			mApplicationPath = storageDirs[position];
		} else {
			mApplicationPath = storageDirs[0];
		}
		// This must come after mApplicationPath is set, because disableMediaScanning resolves the
		// marker through getFile.
		disableMediaScanning(Application.getAppContext());
	}

	@Override
	public File getFile(final String filename) {
		if (mApplicationPath != null) {
			if (filename == null) {
				return mApplicationPath;
			} else {
				return new File(mApplicationPath, File.separator + filename);
			}
		}
		return null;
	}

	@Override
	public boolean isStorageWritable() {
		File f = getFile(null);
		return f != null && f.exists() && f.canWrite();
	}

	@Override
	protected boolean isStorageReadable() {
		File f = getFile(null);
		return f != null && f.exists() && f.canRead();
	}

	@Override
	public long freeBytes() {
		// Returns 0 when the root is missing or unreadable.
		if (isStorageReadable()) {
			File dir = getDirectory(null);
			if (dir != null) {
				StatFs stat = new StatFs(dir.getAbsolutePath());
				return getFreeBytes(stat);
			}
		}
		return 0;
	}

	@Override
	public long totalBytes() {
		if (isStorageReadable()) {
			File dir = getDirectory(null);
			if (dir != null) {
				StatFs stat = new StatFs(dir.getAbsolutePath());
				return getTotalBytes(stat);
			}
		}
		return 0;
	}
}
