/*
 * Downloads and installs a newer template package for one customer and folder. The constructor
 * finishes the download URL; doInBackground compares the stored generation with the requested one
 * and, when newer, removes the stale record and files, registers a completion receiver and
 * enqueues the zip with the system DownloadManager. When the matching download completes, the
 * receiver unpacks the zip, records the package, clears the two dynamic HTML caches and sends the
 * TEMPLATE_PACKAGE_UPDATED local broadcast. The listener hears false when nothing was updated or a
 * step failed, and true only after a successful install.
 */
package com.velrotor.reader.utilities.network;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.templatepackage.TemplatePackage;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.ZipUtils;
import com.velrotor.reader.utilities.storage.HtmlCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class UpdateTemplatePackageTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = UpdateTemplatePackageTask.class.getSimpleName();
		
	// The intent action used to broadcast package updates
	public static final String TEMPLATE_PACKAGE_UPDATED = "com.velrotor.reader.TEMPLATE_PACKAGE_UPDATED";

	private final DatabaseHelper mDatabaseHelper;
	private final String mCustomer;
	private final String mFolderId;
	private final int mGeneration;
	private final String mSource;
	/**
	 * Id returned by enqueue; the receiver uses it to ignore completion broadcasts for other
	 * downloads.
	 */
	private long mDownloadId;
	private BroadcastReceiver mDownloadCompleteReceiver;
	private final OnCompletionListener mCompletionListener;

	public UpdateTemplatePackageTask(String customer, String folderId, int generation, String source, OnCompletionListener completionListener) {
		Context context = Application.getAppContext();
		Resources resources = context.getResources();
		int smallestScreenWidthDp = resources.getConfiguration().smallestScreenWidthDp;
		// Appended as a further query parameter, e.g. smallestScreenWidthDp 600 adds
		// &smallest_width=600.
		source += "&smallest_width=" + smallestScreenWidthDp;
		mCustomer = customer;
		mFolderId = folderId;
		mGeneration = generation;
		// When the dynamic stage debug preference is on, the production device host in the URL is
		// swapped for the stage host.
		if (DebugPrefsUtil.isDynamicStageEnabled()) {
			source = source.replaceAll("device.reader-host.example", "device-stage.reader-host.example");
		}
		mSource = source;
		L.d(TAG, "Template package download url: " + mSource);
		mCompletionListener = completionListener;
		mDatabaseHelper = DatabaseHelper.getDatabaseHelper(context);
	}

	@Override
	protected Void doInBackground(Void... params) {
		updateTemplatePackage();
		return null;
	}

	private void updateTemplatePackage() {
		TemplatePackage currentTemplatePackage = mDatabaseHelper.getTemplatePackage(mCustomer, mFolderId);
		// Equal generations count as up to date: stored 5 and requested 5 report false with no
		// download, while requested 6 replaces the package.
		if ((currentTemplatePackage != null) && (currentTemplatePackage.getGeneration() >= mGeneration)) {
			// No need to update
			if (mCompletionListener != null) {
				mCompletionListener.onCompletion(false);
			}
		} else {
			if (currentTemplatePackage != null) {
				// Remove current package, as it is stale
				L.d(TAG, "Removing current template package for " + mCustomer + File.separator + mFolderId + " generation " + currentTemplatePackage.getGeneration());
				// The database record is deleted before the files, and the new download starts
				// only after both.
				mDatabaseHelper.deleteTemplatePackage(currentTemplatePackage);
				
				File templatePackageDirectory = new File(Application.getAppContext().getExternalFilesDir(null) + File.separator
						+ TemplatePackage.getTemplatePackageDirectory(Application.getAppContext(), mCustomer, mFolderId));
				wipeTemplatePackageDirectory(templatePackageDirectory);
			} else {
				L.d(TAG, "Found new template package for " + mCustomer + File.separator + mFolderId);
			}
			
			// Register receiver to handle download completion
			registerDownloadCompleteReceiver();
	
			// Start download task
			DownloadManager dm = (DownloadManager) Application.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
			L.d(TAG, "Starting download of: " + mSource + " to templates.zip");
			
			try {
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mSource));
				request.setTitle(Application.getAppContext().getString(R.string.articles));
				request.setDescription("Dynamic templates");
				request.setVisibleInDownloadsUi(false);
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
				// Saved as templates.zip in the external files root; the receiver reads the actual
				// path back from the DownloadManager row.
				request.setDestinationInExternalFilesDir(Application.getAppContext(), null, "templates.zip");
				// The receiver was registered before this enqueue, so a download that finishes
				// quickly cannot complete unseen.
				mDownloadId = dm.enqueue(request);
			} catch (NullPointerException e) {
				L.e(TAG, "Unable to download template package " + e.getMessage(), e);
				if (mCompletionListener != null) {
					mCompletionListener.onCompletion(false);
				}
			}
		}

	}

	/**
	 * Same recursion as in RemoveTemplatePackageTask: regular files are deleted and directories
	 * are left in place.
	 */
	private void wipeTemplatePackageDirectory(File templatePackageDirectory) {
		if (templatePackageDirectory != null && templatePackageDirectory.isDirectory()) {
			File[] files = templatePackageDirectory.listFiles();
			for (File f : files) {
				if (f.isDirectory()) {
					wipeTemplatePackageDirectory(f);
				} else {
					f.delete();
				}
			}
		}
	}

	public interface OnCompletionListener {
		/**
		 * didUpdate is true only when a newer package was downloaded, unpacked and recorded.
		 */
		public void onCompletion(boolean didUpdate);
	}

	private void registerDownloadCompleteReceiver() {
		IntentFilter downloadCompleteIntentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		mDownloadCompleteReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the id extra yields 0.
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				if (downloadId == mDownloadId) {
					// Unregistered as soon as its own download is reported, so later downloads do
					// not reach it.
					Application.getAppContext().unregisterReceiver(mDownloadCompleteReceiver);
					L.d(TAG, "Checking download status for id: " + mDownloadId);

					boolean success = false;
					DownloadManager dm = (DownloadManager) Application.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
					DownloadManager.Query query = new DownloadManager.Query().setFilterById(mDownloadId);
					Cursor c = dm.query(query);
					// If the query returns no row, success stays false and the listener still gets
					// false.
					if (c.moveToFirst()) {
						int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
						int status = c.getInt(columnIndex);
						// Local URI converted to a file path for handleDownloadedFile.
						String filename = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
						// TODO: Another thread?
						if (status == DownloadManager.STATUS_SUCCESSFUL && handleDownloadedFile(filename)) {

							// When a new template is downloaded, the cache must be cleared
							// TODO: Do this in another thread (i.e. not the Main thread)
							HtmlCache.HtmlCacheParams spreadCacheParams = new HtmlCache.HtmlCacheParams(Application.getAppContext(), "dynamic_spread_html");
							spreadCacheParams.initDiskCacheOnCreate = true;
							HtmlCache spreadCache = new HtmlCache(spreadCacheParams);
							spreadCache.clearCache();
							spreadCache.close();
							HtmlCache.HtmlCacheParams articleCacheParams = new HtmlCache.HtmlCacheParams(Application.getAppContext(), "dynamic_article_html");
							articleCacheParams.initDiskCacheOnCreate = true;
							HtmlCache articleCache = new HtmlCache(articleCacheParams);
							articleCache.clearCache();
							articleCache.close();

							Intent templatePackageDownloaded = new Intent();
							templatePackageDownloaded.setAction(TEMPLATE_PACKAGE_UPDATED);
							templatePackageDownloaded.putExtra("customer", mCustomer);
							templatePackageDownloaded.putExtra("folderId", mFolderId);
							// Listeners learn which customer and folder changed from the customer
							// and folderId extras.
							LocalBroadcastManager.getInstance(Application.getAppContext()).sendBroadcast(templatePackageDownloaded);		
							success = true;
						} else {
							// Reached both for a failed download and for a successful one whose
							// file could not be unpacked or recorded, because the status check
							// runs before handleDownloadedFile.
							int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
							L.e(TAG, "Download failed, status [" + status + "] reason [" + reason + "]");
						}
					}
					c.close();
					// Here the listener runs on the main thread, where the receiver is called,
					// while the no-update and enqueue-failure cases call it from the background
					// thread.
					if (mCompletionListener != null) {
						mCompletionListener.onCompletion(success);
					}
				}
			}
		};
		Application.getAppContext().registerReceiver(mDownloadCompleteReceiver, downloadCompleteIntentFilter);
	}

	/**
	 * Returns true only when the zip existed, unpacked into the package directory and had its
	 * record inserted. A missing file throws FileNotFoundException, which is caught and gives
	 * false.
	 */
	private boolean handleDownloadedFile(String filename) {
		FileInputStream fis;
		try {
			File localFile = new File(filename);
			if (localFile.exists()) {
				fis = new FileInputStream(filename);
			} else {
				// File not found
				throw new FileNotFoundException("Missing downloaded file " + filename);
			}
			
			File destinationPath = new File(Application.getAppContext().getExternalFilesDir(null) + File.separator
					+ TemplatePackage.getTemplatePackageDirectory(Application.getAppContext(), mCustomer, mFolderId));
			// The zip is deleted after unpacking whether or not unzip succeeded.
			boolean unzipped = ZipUtils.unzip(fis, destinationPath);
			// Delete downloaded file
			localFile.delete();
			// Add to database
			TemplatePackage templatePackage = new TemplatePackage(mCustomer, mFolderId, mGeneration, mSource);
			// Short-circuits, so no record is inserted when unzip failed; a negative insert result
			// also counts as failure.
			if (!unzipped || mDatabaseHelper.insertContainer(templatePackage) < 0) {
				L.e(TAG, "Error inserting template package for " + templatePackage.getCustomer() + File.separator + templatePackage.getFolderID());
			} else {
				L.d(TAG, "Done with template package for " + mCustomer + File.separator + mFolderId);
				return true;
			}
		} catch (FileNotFoundException e) {
			L.e(TAG, "FileNotFoundException: " + e.getMessage(), e);
		}
		return false;
	}
}
