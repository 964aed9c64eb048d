package com.velrotor.reader.model.content.templatepackage;

import android.content.Context;

import com.velrotor.reader.Application;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StreamHandling;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The manifest.json of the template package unpacked for a customer and folder.
 */
public class TemplateManifest {

    private static final String TAG = TemplateManifest.class.getSimpleName();

    public static final String MANIFEST_FILE = "manifest.json";

    private final String mCustomer;
    private final String mFolderId;

    private TemplateManifest(String customer, String folderId) {
        mCustomer = customer;
        mFolderId = folderId;
    }

    /**
     * Reads the manifest of the installed template package.
     *
     * @throws java.io.FileNotFoundException when no package (or no manifest) is installed
     * @throws IOException when the manifest cannot be read or is not a JSON object
     */
    public static TemplateManifest initTemplateManifest(String customer, String folderId) throws IOException {
        Context context = Application.getAppContext();
        // getExternalFilesDir may return null when external storage is unavailable. File then
        // ignores the missing parent and resolves the package directory alone.
        File manifestFile = new File(new File(context.getExternalFilesDir(null),
                TemplatePackage.getTemplatePackageDirectory(context, customer, folderId)), MANIFEST_FILE);

        // A missing file makes FileInputStream throw FileNotFoundException before any parsing.
        try {
            // Parsed only to check that it is a JSON object; none of its contents are kept.
            new JSONObject(StreamHandling.getContent(new FileInputStream(manifestFile)));
            L.d(TAG, "Read template manifest of " + customer + File.separator + folderId);
            return new TemplateManifest(customer, folderId);
        } catch (JSONException e) {
            // Malformed JSON is reported as IOException naming the file.
            throw new IOException("Invalid template manifest " + manifestFile + ": " + e.getMessage(), e);
        }
    }

    public String getCustomer() {
        return mCustomer;
    }

    public String getFolderId() {
        return mFolderId;
    }
}
