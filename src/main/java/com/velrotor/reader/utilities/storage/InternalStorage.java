/*
 * Maps file names into the app's private files directory through the application context and
 * reports that storage as always readable and writable. Sizes come from StatFs on the parent of
 * that directory, because getDirectory(null) takes the parent of getFile(null).
 */
package com.velrotor.reader.utilities.storage;

import android.os.StatFs;

import com.velrotor.reader.Application;

import java.io.File;

/**
 * App internal storage
 *
 */
public class InternalStorage extends Storage {

	private static final String TAG = InternalStorage.class.getSimpleName();

	@Override
	public File getFile(final String filename) {
		return filename == null ? new File(Application.getAppContext().getFilesDir().getAbsolutePath()) : new File(Application.getAppContext().getFilesDir(), filename);
	}

	@Override
	public boolean isStorageWritable() {
		return true;
	}

	@Override
	protected boolean isStorageReadable() {
		return true;
	}

	@Override
	public long freeBytes() {
		StatFs stat = new StatFs(getDirectory(null).getAbsolutePath());
		return getFreeBytes(stat);
	}

	@Override
	public long totalBytes() {
		StatFs stat = new StatFs(getDirectory(null).getAbsolutePath());
		return getTotalBytes(stat);
	}

}
