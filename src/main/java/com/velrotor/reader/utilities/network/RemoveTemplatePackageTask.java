/*
 * Deletes the stored template package for one customer and folder in the background: it looks up
 * the record, removes it from the database, then deletes the files under the package directory in
 * external app storage. The execute arguments are ignored, and with no record nothing is touched.
 */
package com.velrotor.reader.utilities.network;

import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.model.content.templatepackage.TemplatePackage;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.L;

import java.io.File;

public class RemoveTemplatePackageTask extends AsyncTask<String, Void, Void> {
	private static final String TAG = RemoveTemplatePackageTask.class.getSimpleName();
	
	private final DatabaseHelper databaseHelper;
	private final String customer;
	private final String folderId;

	public RemoveTemplatePackageTask(String customer, String folderId) {
		this.customer = customer;
		this.folderId = folderId;
		this.databaseHelper = DatabaseHelper.getDatabaseHelper(Application.getAppContext());
	}
	
	@Override
	protected Void doInBackground(String... params) {
		TemplatePackage currentTemplatePackage = databaseHelper.getTemplatePackage(customer, folderId);
		if (currentTemplatePackage != null) {
			L.d(TAG, "Removing unneeded template package for " + customer + "/" + folderId + " generation " + currentTemplatePackage.getGeneration());
			databaseHelper.deleteTemplatePackage(currentTemplatePackage);

			// External files root plus the relative package directory, the same path the update
			// task unpacks into.
			File templatePackageDirectory = new File(Application.getAppContext().getExternalFilesDir(null) + "/"
					+ TemplatePackage.getTemplatePackageDirectory(Application.getAppContext(), customer, folderId));
			wipeTemplatePackageDirectory(templatePackageDirectory);
		}
		return null;
	}

	private void wipeTemplatePackageDirectory(File templatePackageDirectory) {
		// Recurses into subdirectories and deletes only regular files, so the directories
		// themselves stay; a missing or non-directory path is skipped.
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
}
