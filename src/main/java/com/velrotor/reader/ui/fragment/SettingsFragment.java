/*
 * Backs the settings screen, which is inflated from an XML resource and stored in the
 * "reader_preferences" file. onCreate inflates the screen, then each setup method either removes a
 * section that resources or the device turn off, or fills in values, summaries and listeners.
 * Changes are handled in two ways. Change listeners write values themselves and return false so
 * the framework skips its own save. The shared-preference listener reacts to saved keys by
 * switching cloud messaging, auto-download alarms or auto-delete prevention. Storage choices are
 * rebuilt at creation, on media mount or unmount, and after a successful move; choosing one moves
 * the files in a background task while a progress dialog shows how far it has got.
 */
package com.velrotor.reader.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.Toast;

import com.velrotor.reader.Application;
import com.velrotor.reader.InternalDebugActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.dialogs.OpenSourceLicensesDialog;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.receivers.AutoDownloadReceiver;
import com.velrotor.reader.receivers.CloudMessagingUtilities;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.RenameAndMoveFiles;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own preferences file, so onSharedPreferenceChanged fires for the framework's
 * saves and also for every apply or commit made by the change listeners below.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Handle to the same "reader_preferences" file the PreferenceManager is pointed at in
     * onCreate; the change listeners read and write through it directly.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * Created and registered on the application context in onCreate and unregistered in onDestroy;
     * each mount or unmount it hears rebuilds the storage location list.
     */
    private ExternalStorageBroadcastReceiver mExternalStorageListener;

    /**
     * Called when the fragment is first created.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before addPreferencesFromResource, so the inflated preferences read and save
        // their values in this named file rather than in the default preferences file.
        getPreferenceManager().setSharedPreferencesName("reader_preferences");
        mSharedPreferences = getActivity().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
        // From here until onDestroy, every write to this file reaches onSharedPreferenceChanged.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

        //Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);
        // Each setup method looks its preferences up by key, so all of them must run after the XML
        // has been inflated.
        setupMobileNetworkSettings();

        setupAutoDownloadPreferences();
        setupStorageLocationPreference();
        setupAutoDelete();
        setupGoogleAnalyticsPreferences();
        setupGoogleCloudMessagingPreferences();
        setupSignOut();
        setupOpenSourceLicenses();
        setupAppVersionInfo();

        // Media mount and unmount broadcasts carry a file: data URI, so the filter needs the
        // "file" data scheme to match them.
        IntentFilter filterExternalStorage = new IntentFilter();
        filterExternalStorage.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filterExternalStorage.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filterExternalStorage.addDataScheme("file");
        mExternalStorageListener = new ExternalStorageBroadcastReceiver();
        // Registered on the application context, not the activity, so onDestroy must unregister it
        // on that same context.
        Application.getAppContext().registerReceiver(mExternalStorageListener, filterExternalStorage);
    }

    @Override
    public void onDestroy() {
        // Undoes both registrations from onCreate.
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        Application.getAppContext().unregisterReceiver(mExternalStorageListener);
        super.onDestroy();
    }

    /**
     * Called whenever a shared preference is changed (e.g. in the Android default menu selection).
     * No need to save the values, they are saved "automagically" by Android.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only list preferences get their summary refreshed to the newly chosen entry label; a key
        // with no preference on the screen gives null, which fails the instanceof check.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            setSummary(preference);
        }

        // Each key matches at most one branch; keys not listed here only get the summary refresh
        // above.
        if (key.equals("com.velrotor.reader.google_cloud_messaging_enabled")) {

            // The fallback is the same resource default used for the cloud messaging checkbox.
            boolean cloudMessagingEnabled = sharedPreferences.getBoolean(key,
                    Application.getAppContext().getResources().getBoolean(R.bool.google_cloud_messaging_default_value));
            if (cloudMessagingEnabled) {
                CloudMessagingUtilities.register(getActivity());
            } else {
                CloudMessagingUtilities.unregister(getActivity());
            }
        } else if (key.equals("com.velrotor.reader.use_auto_download")) {
            boolean autoDownloadEnabled = sharedPreferences.getBoolean(key, false);
            if (autoDownloadEnabled) {
                // Turning the option on creates an AutoDownloadReceiver with the activity; turning
                // it off cancels that receiver's alarms through the static call.
                new AutoDownloadReceiver(getActivity());
            } else {
                AutoDownloadReceiver.cancelAlarms(getActivity());
            }
        } else if (key.equals("auto_delete")) {
            String autoDeleteValueNew = sharedPreferences.getString(key, Application.getAppContext().getString(R.string.auto_delete_default_value));
            // Only the value "0" resets the prevention flags; any other auto-delete value leaves
            // the stored flags as they are.
            if (autoDeleteValueNew.equals("0")) {
                //set all prevents to false on full content issues, in a background thread
                final AsyncTask<Void, Void, Void> changePreventTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(Application.getAppContext());
                        // Picks catalogs whose partialcontent column equals the Full enum
                        // constant's name, giving "partialcontent = 'Full'".
                        String selectFullContent = "partialcontent = '"
                                + AbstractCatalogData.PartialContent.Full.name() + "'";
                        ArrayList<Catalog> listOfCatalogs = new ArrayList<Catalog>(databaseHelper.getCatalogs(null, null, selectFullContent));
                        for (Catalog catalog : listOfCatalogs) {
                            // Only catalogs whose prevention flag is set are cleared and written
                            // back, so each update touches only rows that actually change.
                            if (catalog.getAutoDeletePrevention()) {
                                catalog.setAutoDeletePrevention(false);
                                databaseHelper.updateCatalogPreventAutoDeleteState(catalog);
                            }
                        }
                        return null;
                    }
                };
                // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
                // waiting behind them on the default serial executor.
                changePreventTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Sets the summary to the label of the selected entry. The argument must be a ListPreference
     * or null, because it is cast without a check.
     */
    public void setSummary(Preference preference) {
        if (preference != null) {
            preference.setSummary(((ListPreference) preference).getEntry());
        }
    }

    /**
     * The network section is shown only when the device reports a mobile network whose state is
     * known. In every other case the whole network category is removed from the screen.
     */
    private void setupMobileNetworkSettings() {
        ConnectivityManager cm = (ConnectivityManager) Application.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (ni != null && ni.getState() != NetworkInfo.State.UNKNOWN) {
            CheckBoxPreference mobileNetwork = (CheckBoxPreference) findPreference("download_on_mobile_network");
            boolean isDownloadOnMobileNetwork = mSharedPreferences.getBoolean("download_on_mobile_network", false);

            // The checkbox is set from the stored value, which defaults to false when nothing is
            // stored.
            mobileNetwork.setChecked(isDownloadOnMobileNetwork);
            mobileNetwork.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The value is written here, and the listener returns false so the framework
                    // does not also save it. Because of that return, the checkbox has to be
                    // checked or unchecked by hand.
                    boolean isChecked = (Boolean) newValue;
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putBoolean("download_on_mobile_network", isChecked);
                    editor.apply();

                    ((CheckBoxPreference) preference).setChecked(isChecked);
                    // Keeps the dialog option in step with the new value as soon as it changes.
                    setupSeeMobileNetworkDialogPreference(isChecked);

                    return false;
                }
            });

            CheckBoxPreference showDialog = (CheckBoxPreference) findPreference("see_mobile_network_dialog");
            // Sets the dialog option's enabled and checked state once at startup, from the stored
            // download-on-mobile value.
            setupSeeMobileNetworkDialogPreference(isDownloadOnMobileNetwork);
            showDialog.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putBoolean("see_mobile_network_dialog", (Boolean) newValue);
                    editor.apply();
                    ((CheckBoxPreference) preference).setChecked((Boolean) newValue);

                    // Same pattern as above: save by hand, update the checkbox by hand, and return
                    // false.
                    return false;
                }
            });
        } else {
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preference_screen");
            PreferenceCategory networkCategory = (PreferenceCategory) findPreference("network_category");
            preferenceScreen.removePreference(networkCategory);
        }
    }


    /**
     * If downloading on mobile networks is allowed, the dialog option is disabled and unchecked.
     * If not, it is enabled and shows its stored value, which defaults to true.
     */
    private void setupSeeMobileNetworkDialogPreference(boolean isDownloadOnMobileChecked) {
        CheckBoxPreference showDialog = (CheckBoxPreference) findPreference("see_mobile_network_dialog");
        if (isDownloadOnMobileChecked) {
            showDialog.setEnabled(false);
            showDialog.setChecked(false);
        } else {
            showDialog.setEnabled(true);
            showDialog.setChecked(mSharedPreferences.getBoolean("see_mobile_network_dialog", true));
        }
    }

    /**
     * If either preference is missing from the hierarchy, nothing is changed. Otherwise the
     * category is removed when the resource flag turns the feature off.
     */
    private void setupAutoDownloadPreferences() {
        PreferenceCategory category = (PreferenceCategory) findPreference("use_auto_download_category");
        PreferenceScreen screen = (PreferenceScreen) findPreference("preference_screen");

        if (category == null || screen == null)
            return;

        if (!getResources().getBoolean(R.bool.auto_download_enable)) {
            screen.removePreference(category);
        } else {
            CheckBoxPreference preference = (CheckBoxPreference) findPreference("com.velrotor.reader.use_auto_download");
            boolean defaultValue = getResources().getBoolean(R.bool.auto_download_default_value);
            // The summary is built with the default publications term, and the checkbox shows the
            // stored value or the resource default.
            preference.setSummary(ResourcesUtilities.getStringWithDefaultPublicationsTerm(R.string.use_auto_download_summary));
            preference.setChecked(mSharedPreferences.getBoolean("com.velrotor.reader.use_auto_download", defaultValue));
        }
    }

    private void setupStorageLocationPreference() {
        // Also called by ExternalStorageBroadcastReceiver and after a successful move. Each call
        // sets the listener again and rebuilds the entries, values, selected value and summary.
        final ListPreference preference = (ListPreference) findPreference("storage_location");
        if (preference != null) {
            // moving logic
            preference.setOnPreferenceChangeListener(new SettingsFragment.StorageChangedListener());

            // Ready the arrays that determine the values used in the menu
            File[] storageDirs = Storage.getInstance().getStorageDirs();
            List<SpannableString> entries = new ArrayList<SpannableString>();
            List<CharSequence> entryValues = new ArrayList<CharSequence>();

            // Directory index 1 is offered as the SD card, with value "SD_CARD". It is listed
            // first, and only when it exists and is mounted.
            if (storageDirs.length > 1 && storageDirs[1] != null && storageDirs[1].exists() && isStorageDirMounted(storageDirs[1])) {
                StatFs statFsExternal = new StatFs(storageDirs[1].getAbsolutePath());
                long freeSpace = Storage.getFreeBytes(statFsExternal);
                entries.add(getEntryWithSpaceText(Application.getAppContext().getString(R.string.sd_card_storage), freeSpace));
                entryValues.add("SD_CARD");

            }

            // Directory index 0 is offered with value "EXTERNAL" and the internal storage label.
            // It needs the primary external storage to be mounted as well as the directory to
            // exist.
            if (storageDirs.length > 0 && storageDirs[0] != null && storageDirs[0].exists() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                StatFs statFsInternal = new StatFs(storageDirs[0].getAbsolutePath());
                long freeSpace = Storage.getFreeBytes(statFsInternal);
                entries.add(getEntryWithSpaceText(Application.getAppContext().getString(R.string.internal_storage), freeSpace));
                entryValues.add("EXTERNAL");
            }

            // Each branch adds one entry and one value, so the two arrays stay matched by index.
            // If neither check passes, both arrays are empty.
            preference.setEntries(entries.toArray(new SpannableString[0]));
            preference.setEntryValues(entryValues.toArray(new CharSequence[0]));

            // Matches the stored choice against what is actually offered and corrects it when
            // needed.
            setStorageValueAndSummary(preference, entryValues);
        }
    }

    /**
     * A stored choice that is not offered falls back first to "EXTERNAL", then to "INTERNAL", and
     * the fallback is written back to the preferences. For example, if "SD_CARD" is stored but the
     * card is unmounted, entryValues is ["EXTERNAL"], so "EXTERNAL" is stored and selected. Any
     * unrecognised stored value becomes "INTERNAL".
     */
    private void setStorageValueAndSummary(ListPreference preference, List<CharSequence> entryValues) {
        // Same default the storage change listener uses when reading the old location.
        String storageLocation = ReaderPreferenceUtilities.getPreferencesString("storage_location",
                "EXTERNAL");
        if ("SD_CARD".equals(storageLocation)) {
            if (entryValues.contains(storageLocation)) {
                preference.setValue("SD_CARD");
                preference.setSummary(getString(R.string.sd_card_storage));
            } else if (entryValues.contains("EXTERNAL")) {
                ReaderPreferenceUtilities.setPreferenceValue("storage_location", "EXTERNAL");
                preference.setValue("EXTERNAL");
                preference.setSummary(getString(R.string.internal_storage));
            } else {
                ReaderPreferenceUtilities.setPreferenceValue("storage_location", "INTERNAL");
                preference.setValue("INTERNAL");
                preference.setSummary(getString(R.string.internal_storage));
            }
        } else if ("EXTERNAL".equals(storageLocation)) {
            if (entryValues.contains("EXTERNAL")) {
                preference.setValue("EXTERNAL");
                preference.setSummary(getString(R.string.internal_storage));
            } else {
                ReaderPreferenceUtilities.setPreferenceValue("storage_location", "INTERNAL");
                preference.setValue("INTERNAL");
                preference.setSummary(getString(R.string.internal_storage));
            }
        } else {
            ReaderPreferenceUtilities.setPreferenceValue("storage_location", "INTERNAL");
            preference.setValue("INTERNAL");
            preference.setSummary(getString(R.string.internal_storage));
        }
    }

    /**
     * Before KitKat a single directory's state cannot be queried, so it is reported as mounted.
     */
    private boolean isStorageDirMounted(File storageDir) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Environment.getStorageState(storageDir).equals(Environment.MEDIA_MOUNTED);
        } else {
            return true;
        }
    }

    @NonNull
    private SpannableString getEntryWithSpaceText(String entry, long freeSpace) {
        SpannableString spannableString;
        if (freeSpace >= 0) {

            double freeSpaceInGigabytes = freeSpace / 1024d / 1024d / 1024d;
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setMinimumFractionDigits(1);
            decimalFormat.setMaximumFractionDigits(1);

            String freeSpaceInGigabytesLabel = decimalFormat.format(freeSpaceInGigabytes);
            String freeSpaceText = "\n" + freeSpaceInGigabytesLabel + " GB " + Application.getAppContext().getString(R.string.free);
            String fullEntry = entry + freeSpaceText;
            spannableString = new SpannableString(fullEntry);
            // Both spans start at the end of the label, so only the appended size line is shrunk
            // to 80% and greyed.
            spannableString.setSpan(new RelativeSizeSpan(0.8f), entry.length(), spannableString.length(), 0);
            spannableString.setSpan(new ForegroundColorSpan(Color.GRAY), entry.length(), spannableString.length(), 0);
        } else {
            spannableString = new SpannableString(entry);
        }
        return spannableString;
    }


    /**
     * Titles the auto-delete list with the publications term, and removes it from the storage
     * group when the resource flag turns auto-delete off.
     */
    private void setupAutoDelete() {
        ListPreference preference = (ListPreference) findPreference("auto_delete");
        preference.setTitle(ResourcesUtilities.getStringWithDefaultPublicationsTerm(R.string.auto_delete_title));
        PreferenceGroup storageGroup = (PreferenceGroup) findPreference("storage_group");

        if (preference != null && storageGroup != null) {
            if (!getResources().getBoolean(R.bool.auto_delete_enable)) {
                storageGroup.removePreference(preference);
            }
        }
    }

    /**
     * Creates a preference box for enabling or disabling Google Cloud Messaging
     */
    private void setupGoogleCloudMessagingPreferences() {
        // Switching messaging on or off is handled in onSharedPreferenceChanged; this method only
        // decides whether the section is shown and sets its summary.
        PreferenceCategory category = (PreferenceCategory) findPreference("com.velrotor.reader.google_push_messaging");
        PreferenceScreen screen = (PreferenceScreen) findPreference("preference_screen");

        if (category == null || screen == null)
            return;

        boolean removePreference = getResources().getBoolean(R.bool.hide_google_cloud_messaging_option);
        // The category is also hidden when the sender id resource is an empty string.
        removePreference |= "".equals(getResources().getString(R.string.google_cloud_messaging_app_sender_id));
        if (removePreference) {
            screen.removePreference(category);
        } else {
            CheckBoxPreference preference = (CheckBoxPreference) findPreference("com.velrotor.reader.google_cloud_messaging_enabled");
            preference.setSummary(ResourcesUtilities.getStringWithDefaultPublicationTerm(R.string.google_push_messaging_summary));
        }
    }

    /**
     * Creates a preference box for enabling or disabling Google Analytics
     */
    private void setupGoogleAnalyticsPreferences() {
        PreferenceCategory category = (PreferenceCategory) findPreference("com.velrotor.reader.google_analytics");
        PreferenceScreen screen = (PreferenceScreen) findPreference("preference_screen");

        if (category == null || screen == null)
            return;

        boolean removePreference = getResources().getBoolean(R.bool.hide_google_analytics_option);
        // The category is also hidden when the property id resource is an empty string.
        removePreference |= "".equals(getResources().getString(R.string.google_analytics_property_id));
        if (removePreference) {
            screen.removePreference(category);
        } else {
            CheckBoxPreference preference = (CheckBoxPreference) findPreference("com.velrotor.reader.google_analytics_enabled");
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // commit writes synchronously. Because the listener then returns true, the
                    // framework also saves the same value.
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putBoolean("com.velrotor.reader.google_analytics_enabled", (Boolean) newValue);
                    editor.commit();

                    return true;
                }
            });
        }
    }

    private void setupOpenSourceLicenses() {

        // Any licenses dialog already shown under the same tag is removed in the same transaction,
        // so at most one stays open. The back stack entry lets Back undo the transaction.
        setupOnPreferenceClickListener("open_source_licenses", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = fm.findFragmentByTag("dialog_licenses");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                OpenSourceLicensesDialog newFragment = new OpenSourceLicensesDialog();
                newFragment.show(ft, "dialog_licenses");
                return false;
            }
        });
    }

    private void setupAppVersionInfo() {
        Preference preference = findPreference("app_summary");
        if (preference != null) {
            // Tapping the version entry starts InternalDebugActivity. The click is reported as not
            // consumed.
            setupOnPreferenceClickListener("app_summary", new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    intent.setClass(preference.getContext(), InternalDebugActivity.class);
                    startActivity(intent);
                    L.debug = true;

                    return false;
                }
            });
        }
    }

    private void setupSignOut() {
        Preference preference = findPreference("sign_out");
        if(preference != null) {
            // Without stored credentials the sign-out entry is removed from the app category. With
            // credentials it shows an account identifier and opens a confirmation dialog when
            // tapped.
            if(!User.hasCredentials()) {
                PreferenceCategory category = (PreferenceCategory) findPreference("com.velrotor.reader.app");
                if (category != null)
                    category.removePreference(preference);
            } else {
                // The summary shows the first of username, subscription number or voucher that is
                // not empty, or an empty string.
                preference.setSummary(!User.getUsername().isEmpty() ? User.getUsername() : (!User.getSubscriptionNumber().isEmpty() ? User.getSubscriptionNumber() : (!User.getVoucher().isEmpty()) ? User.getVoucher() : ""));
                setupOnPreferenceClickListener("sign_out", new SignOutOnPreferenceClickListener());
            }
        }
    }

    private void setupOnPreferenceClickListener(String key, Preference.OnPreferenceClickListener listener) {
        Preference preference = findPreference(key);

        if(preference != null)
            preference.setOnPreferenceClickListener(listener);
    }

    /**
     * Asks for confirmation first. Confirming clears the credentials and finishes the host
     * activity with RESULT_OK; cancelling only closes the dialog. Returns true, so the click
     * counts as handled.
     */
    private class SignOutOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            alertDialogBuilder.setTitle(R.string.sign_out)
                    .setMessage(R.string.sign_out_message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.sign_out,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            // Credentials are cleared before the activity is finished, so whatever
                            // runs after finishing already sees the user signed out.
                            User.clearCredentials();

                            dialog.cancel();

                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();

                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

            return true;
        }
    }

    /**
     * Inner class that rebuilds the storage list on each mount or unmount, so the offered
     * locations and their free space follow the card.
     */
    public class ExternalStorageBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.d(TAG, "ExternalStorageBroadcastReceiver got action " + intent.getAction());

            setupStorageLocationPreference();
        }
    }

    /*
     * Moves the stored files to the newly selected storage location while showing progress.
     */
    private class StorageChangedListener implements Preference.OnPreferenceChangeListener {

        /**
         * Always returns false, so the framework never saves the selection itself. The new
         * location is written only in onPostExecute, and only after a successful move. Choosing
         * the current location does nothing.
         */
        @Override
        public boolean onPreferenceChange(final Preference preference, Object newValue) {
            final String storage = (String) newValue; // "INTERNAL", "SD_CARD" or "EXTERNAL"
            // Defaults to "EXTERNAL", matching the default in setStorageValueAndSummary.
            final String oldStorage = mSharedPreferences.getString("storage_location", "EXTERNAL");

            if (!storage.equals(oldStorage)) {
                if (!storage.equals(oldStorage)) {
                    final Activity activity = SettingsFragment.this.getActivity();
                    // When the fragment is not attached to an activity, no dialog is shown and no
                    // files are moved.
                    if (activity != null) {
                        // create progress dialog
                        final ProgressDialog dialog = new ProgressDialog(activity);
                        dialog.setMessage("Moving publications to new storage. Please wait...");
                        // Not cancelable, so the user cannot close the dialog while files are
                        // being moved.
                        dialog.setCancelable(false);
                        dialog.setIndeterminate(false);
                        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        dialog.show();

                        // update the dialog with the move progress
                        final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                if (intent.getAction().equals("com.velrotor.reader.file.moved.action")) {
                                    // progress
                                    int progress = (int) intent.getLongExtra("com.velrotor.areader.moved_files", 0);
                                    int total = (int) intent.getLongExtra("com.velrotor.areader.total_files", 0);

                                    if (dialog != null && dialog.isShowing()) {
                                        // The maximum is set before the progress, so the new count
                                        // is not clipped to an older, smaller maximum. For
                                        // example, 3 moved of 12 sets max 12, then progress 3.
                                        dialog.setMax(total);
                                        dialog.setProgress(progress);
                                    }
                                }
                            }
                        };
                        // Registered before the task starts, so no early progress broadcast is
                        // missed; onPostExecute unregisters it.
                        LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiver, new IntentFilter("com.velrotor.reader.file.moved.action"));
                        // Move the files
                        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {

                            // Set in doInBackground only when an IOException occurs, and read in
                            // onPostExecute to choose between an error dialog and a toast.
                            String mErrorText = null;

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                Boolean result = false;
                                // getFile(null) is asked for each location's directory. If either
                                // is null, the task returns false without error text, and the user
                                // gets the toast.
                                File fromDirectory = Storage.getStorage(oldStorage).getFile(null);
                                File toDirectory = Storage.getStorage(storage).getFile(null);
                                if (fromDirectory != null && toDirectory != null) // If a null pointer just don't update the preference
                                {
                                    try {
                                        RenameAndMoveFiles files = new RenameAndMoveFiles();
                                        files.moveFilesBetweenStorageLocation(fromDirectory, toDirectory);
                                    } catch (IOException e) {
                                        // The exception message is kept and shown in the error
                                        // dialog.
                                        mErrorText = e.getMessage();
                                        return false;
                                    }
                                    result = true;
                                }
                                return result;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                // The progress receiver is removed before the dialog is dismissed,
                                // so no late broadcast updates it.
                                LocalBroadcastManager.getInstance(activity).unregisterReceiver(broadcastReceiver);
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                // store the new location and, while the screen is still shown, update the summary
                                if (result) {
                                    // The new location is stored even if the fragment is no longer
                                    // attached; the screen is only updated while it is still
                                    // added.
                                    ReaderPreferenceUtilities.setPreferenceValue("storage_location", storage);
                                }
                                if (result && isAdded()) {
                                    if ("SD_CARD".equals(storage)) {
                                        ((ListPreference) preference).setValue("SD_CARD");
                                        preference.setSummary(SettingsFragment.this.getString(R.string.sd_card_storage));
                                    } else if ("EXTERNAL".equals(storage)) {
                                        ((ListPreference) preference).setValue("EXTERNAL");
                                        preference.setSummary(SettingsFragment.this.getString(R.string.external_storage));
                                    } else { //"INTERNAL"
                                        ((ListPreference) preference).setValue("INTERNAL");
                                        preference.setSummary(SettingsFragment.this.getString(R.string.internal_storage));
                                    }

                                    // re-read the entries and their free space
                                    setupStorageLocationPreference();
                                }

                                // A missing directory leaves mErrorText null and gives the toast;
                                // an IOException gives a dialog with its message while the screen
                                // is still shown, else the toast.
                                if (!result) { // Should be true if the move succeeded, false otherwise
                                    // A missing directory leaves mErrorText null and shows the
                                    // toast. An IOException shows its message in a dialog while
                                    // the screen is still shown, and the toast otherwise.
                                    if (activity != null) {
                                        if (mErrorText != null && isAdded()) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                            builder.setMessage(mErrorText).setTitle(R.string.error).setNeutralButton(R.string.ok, null).setCancelable(true).show();
                                        } else {
                                            String errorMessage = ResourcesUtilities.getStringWithDefaultPublicationsTerm(R.string.error_moving_files);
                                            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                        };
                        // Runs on the thread pool, like the auto-delete task, rather than waiting
                        // behind other AsyncTasks.
                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
            // Returns false on every path, so the stored value only changes through onPostExecute
            // after a successful move.
            return false;
        }
    }

}
