package com.velrotor.reader.utilities.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StatFs;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.image.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

/**
 * Provides an interface to read and write files
 *
 */
public abstract class Storage {

	private static final String NOMEDIA_FILE = ".nomedia";

	private static final String TAG = Storage.class.getSimpleName();

	private static Storage sInstance = null;

	private static String sStorageLocation = null;

	private static final String TMP = "tmp";

	protected Storage() {
		// protected
	}

	/**
	 * Disable media scanning of downloaded pages and assets.
	 *
	 * @param context
	 */
	protected void disableMediaScanning(Context context) {
		// The .nomedia marker sits in the storage root, which getDirectory gives as the parent of
		// the resolved file.
		File nomedia = getFile(NOMEDIA_FILE);
		File directoryFile = getDirectory(NOMEDIA_FILE);
		if (nomedia != null) {
			try {
				if (!nomedia.exists() && directoryFile != null) {
					if (isStorageWritable() && (directoryFile.exists() || directoryFile.mkdirs())) {
						// A false result here only means the file could not be created; that is
						// logged as a warning and not thrown.
						if (!nomedia.createNewFile()) {
							L.w(TAG, context.getString(R.string.log_warn_nomedia_file_not_written));
						}
					}
				}
			} catch (IOException e) {
				L.e(TAG, "error_writing_data_to_file " + nomedia);
			}
		}
	}

	/**
	 * Rebuilds the instance whenever the stored location preference differs from the cached one,
	 * so a settings change takes effect on the next call.
	 */
	public static Storage getInstance() {
		// return instance created from preferences
		SharedPreferences prefs = Application.getAppContext().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
		String currentLocation = prefs.getString("storage_location", "EXTERNAL");

		if (!currentLocation.equals(sStorageLocation) || sInstance == null) {
			// create new instance
			sInstance = getStorage(currentLocation);
			sStorageLocation = currentLocation;
		}
		return sInstance;
	}

	public File[] getStorageDirs() {
		File[] results = null;
		// From API 19 the platform lists every external files directory; index 0 is the primary
		// one.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// API 19 newer
			results = Application.getAppContext().getExternalFilesDirs(null);
		} else {
			results  = new File[1];

			// External SD card
			File galaxyS3 = new File("/storage/extSdCard/Android/data");
			if (galaxyS3.exists() && galaxyS3.canWrite()) {
				File sdCard = new File("/storage/extSdCard/Android/data/" + Application.getAppContext().getPackageName() + "/files");
				// The array only grows to two slots when the card path exists and is writable;
				// slot 1 stays null if mkdirs fails, and ExternalStorage then falls back to slot
				// 0.
				results = new File[2];
				if (sdCard.mkdirs() || sdCard.isDirectory()) {
					results[1] = sdCard;
				}
			}

			// Device
			results[0] = Application.getAppContext().getExternalFilesDir(null);
		}
		return results;
	}

	/**
	 * Returns a new instance of the storage for the given storage location
	 * @param storageLocation SD_CARD, EXTERNAL or INTERNAL
	 * @return storage implementation
	 */
	public static Storage getStorage(final String storageLocation) {
		// Any unknown or null location falls back to primary external storage.
		if ("SD_CARD".equals(storageLocation)) {
			return new ExternalStorage(1);
		} else if ("EXTERNAL".equals(storageLocation)) {
			return new ExternalStorage(0);
		} else if ("INTERNAL".equals(storageLocation)) {
			return new InternalStorage();
		} else {
			return new ExternalStorage(0);
		}
	}

	/**
	 * Gets a File object for given file name
	 *
	 * @param filename
	 *            like some subfolder on the disk
	 * @return a File object
	 */
	public abstract File getFile(final String filename);

	/**
	 * Checks if this storage is writable
	 *
	 * @return
	 */
	public abstract boolean isStorageWritable();

	/**
	 * Checks if this storage is readable
	 *
	 * @return
	 */
	protected abstract boolean isStorageReadable();

	/**
	 * Loads a file into a FileInputStream object
	 *
	 * @param file
	 *            name
	 * @param printError
	 *            log an error message if the file is not found
	 * @return
	 */
	public FileInputStream loadFile(final String filename, final boolean printError) {
		if (isStorageReadable()) {
			try {
				// A null filename opens the storage root, which fails with FileNotFoundException
				// and returns null.
				return new FileInputStream(getFile(filename));
			} catch (FileNotFoundException e) {
				// file just does not exist
				if (printError) {
					L.e(TAG, "error_file_not_found " + filename);
				}
			}
		}
		return null;
	}

	/**
	 * Writes the InputStream data to disk and loads it into a FileInputStream
	 *
	 * @param indata
	 * @param file
	 *            name
	 * @param printError
	 * @return
	 */
	public FileInputStream writeFileAndLoad(final InputStream indata, final String filename, final boolean printError) {
		try {
			if (indata != null) {
				writeFile(indata, filename);
			}
		} catch (IOException e) {
			L.e(TAG, "IOException: " + e.getMessage(), e);
		}

		// Loads even when the write failed, so this can return a stale copy left from an earlier
		// write.
		return loadFile(filename, printError);
	}

	/**
	 * Downloads data from URL and loads it into a FileInputStream
	 *
	 * @param url
	 * @param filename
	 * @param printError
	 * @return
	 */
	public FileInputStream writeFileAndLoad(final String url, final String filename, final boolean printError) {
		if (url != null && filename != null) {
			InputStream indata = null;

			// Uses the cached copy instead of downloading again; a zero-length file counts as
			// missing.
			if (doesFileExists(filename)) {
				L.v(TAG, "File " + filename + " found in local storage");
				return loadFile(filename, printError);
			}

			if (printError) {
				L.v(TAG, Application.getAppContext().getString(R.string.log_debug_write_and_load_file, url));
			}

			try {
				indata = URLHelper.getInputStream(url);
			} catch (IOException e) {
				L.e(TAG, "IOException: " + e.getMessage(), e);
				return null;
			}

			L.v(TAG, "File " + filename + " will load and be written to local storage");

			return writeFileAndLoad(indata, filename, printError);
		}
		return null;
	}

	/**
	 * Downloads and writes the data to disk
	 *
	 * @param url
	 * @param filename
	 */
	public void writeFile(final String url, final String filename) {
		if (url != null && filename != null) {
			InputStream indata = null;
			try {
				indata = URLHelper.getInputStream(url);
			} catch (final IOException e) {
				L.e(TAG, "IOException on URL: " + url);
				L.e(TAG, "IOException: " + e.getMessage(), e);
			}

			L.v(TAG, "File " + filename + " will be written to local storage");

			if (indata != null) {
				try {
					writeFile(indata, filename);
				} catch (final IOException e) {
					L.e(TAG, "IOException: " + e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Writes data in InputStream to file
	 *
	 * @param indata
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public long writeFile(final InputStream indata, final String file) throws IOException {
		// indata is always closed in finally, including on the early returns, so callers must not
		// reuse the stream.
		try {
			if (!isStorageWritable()) {
				return -1;
			}
			File dstfile = null;

			try {
				// Writes to file.temp first and renames it afterwards, so a partial download never
				// takes the final name.
				String tempFile = file + ".temp";

				dstfile = getFile(tempFile);
				File dir = getDirectory(file);

				if (dir != null) {
					if (!dir.exists()) {
						if (!dir.mkdirs()) {
							String errorMessage = Application.getAppContext().getString(R.string.log_error_creating_directory, dir.getAbsolutePath());
							L.e(TAG, errorMessage);
							throw new IOException(errorMessage);
						}
					}
				}

				if (dstfile.exists()) {
					dstfile.delete();
				}
				if (!dstfile.createNewFile()) {
					return -1;
				}

				FileOutputStream fos = new FileOutputStream(dstfile);
				long size = StreamHandling.writeData(fos, indata);

				// An empty download is rejected and the temp file is left in place for the next
				// attempt to delete.
				if (size <= 0) {
					L.e(TAG, "No bytes written to temp file");
					return -1; // no data written!
				}

				File finalFile = getFile(file);

				// The old file is deleted before the rename because renameTo may refuse to
				// overwrite an existing target.
				if (finalFile.exists()) {
					finalFile.delete();
				}

				if (dstfile.renameTo(finalFile)) {
					return size; // renamed successfully
				} else {
					L.e(TAG, "Error renaming temp file to " + file);
					// leaves tmp
				}
			} catch (IOException e) {
				// If dstfile is still null here, because getFile returned null, this line throws a
				// NullPointerException.
				dstfile.delete();
				L.e(TAG, "error_writing_data_to_file " + dstfile);
				throw e;
			}
		} finally {
			Utils.closeQuietly(indata);
		}

		return -1;
	}

	/**
	 * Returns a filehandle for the directory containing the file
	 *
	 * @param file
	 * @return
	 */
	protected File getDirectory(final String file) {
		File f = getFile(file);
		return f == null ? null : f.getParentFile();
	}

	public abstract long freeBytes();

	public abstract long totalBytes();

	/**
	 * Checks if a file exists
	 *
	 * @param filename
	 * @return true if exists
	 */
	public boolean doesFileExists(final String filename) {
		// File.length() is 0 for missing files, so an empty file counts as absent.
		return isStorageReadable() && getFile(filename).length() != 0;
	}

	/**
	 * Returns the number of files in a given directory
	 *
	 * @param filename
	 * @return number of files, or -1 if the storage is not readable
	 */
	public int numberOfFilesInDirectory(final String filename) {
		int fileCount = 0;

		if (isStorageReadable()) {

			File directory = getFile(filename);

			// listFiles() is null for a missing path or for a path that is not a directory; only
			// regular files are counted.
			if(directory.listFiles() != null && directory.listFiles().length > 0)
				for(File file : directory.listFiles())
					if (file.isFile())
						fileCount++;

		} else {
			fileCount = -1;
		}
		return fileCount;
	}

	/**
	 * This method will delete directory
	 *
	 * @param directoryToBeDeleted
	 * @return false errors occurred
	 * @throws IllegalArgumentException
	 */
	public boolean deleteDirectory(final File directoryToBeDeleted) {
		boolean success = false;
		if (isStorageWritable()) {
			try {

				FileUtils.deleteDirectory(directoryToBeDeleted);

			} catch (IOException e) {
				L.w(TAG, e.getMessage(), e);

				// Retry the delete once, if it fails again
				// this is treated as an error
				try {
					// A single retry covers transient failures, for example files still being
					// released by other writers.
					FileUtils.deleteDirectory(directoryToBeDeleted);
				} catch (IOException retryException) {
					L.e(TAG, retryException.getMessage(), retryException);
					return success;
				}
			}
			success = true;
		}

		return success;
	}

	/**
	 * Deletes a file
	 *
	 * @param filename
	 * @return true if successful or file not exist
	 */
	public boolean deleteFile(final String filename) {
		boolean success = false;

		final File f = getFile(filename);
		if (f != null) {
			if (f.exists()) {
				success = f.delete();
			} else {
				success = true;
			}
		}
		return success;
	}

	/**
	 * Checks if there is enough space on this storage media to store the amount of bytes
	 *
	 * @param bytes
	 * @return
	 */
	public boolean spaceFor(final long bytes) {
		// freeBytes() is -1 below API 18, so this is false for every non-negative request there.
		return freeBytes() > bytes;
	}


	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static long getFreeBytes(StatFs stat) {
		long freeBytes = -1;
		// Returns -1 below API 18, where the byte-based StatFs methods are unavailable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			freeBytes = stat.getAvailableBytes();
		}
		return freeBytes;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static long getTotalBytes(StatFs stat) {
		long totalBytes = -1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			totalBytes = stat.getTotalBytes();
		}
		return totalBytes;
	}
}
