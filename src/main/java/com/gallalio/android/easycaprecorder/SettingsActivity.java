/*
 * Shows the app's settings screen: the activity places a preference fragment in its content area.
 * The fragment loads the preference layout, checks each new value with change listeners before it
 * is stored, keeps summaries in line with the stored choice, and opens store pages from link
 * entries. A folder pick starts with startActivityForResult using request code 0 and returns in
 * onActivityResult. That method takes a lasting read and write grant on the chosen tree, saves its
 * URI under sdcard_path_uri and shows its path. Static helpers provide the external app folder, an
 * aspect ratio table and the grant check that both onActivityCreated and onActivityResult rely on.
 */
package com.gallalio.android.easycaprecorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import app.media.StoragePathResolver;
import app.media.VideoEncoder;

import com.gallalio.android.common.about.AboutActivity;

import java.io.File;

/**
 * Silences the lint warning against SharedPreferences.Editor.commit, which onActivityResult calls
 * so the folder URI is written synchronously.
 */
@SuppressLint("ApplySharedPref")
public class SettingsActivity extends AppCompatActivity {

    /**
     * Fixed once, when the class is first loaded, from the external storage root;
     * getOrCreateAppDir creates the folder on demand.
     */
    public static final String appDir =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/EasyCapRecorder";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.settings);
        }

        // Uses replace rather than add, so a recreated activity still ends with a single settings
        // fragment in android.R.id.content.
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragment {

        /**
         * Set in onAttach and cleared in onDetach; the listeners use it as their context, and
         * onActivityResult returns early while it is null.
         */
        private SettingsActivity activity = null;
        @Override
        public void onDetach() {
            super.onDetach();
            activity = null;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            this.activity = (SettingsActivity) activity;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must run before onActivityCreated, whose findPreference lookups cast and use the
            // preferences this adds without null checks.
            addPreferencesFromResource(R.xml.preferences);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Shared by the aspect ratio and deinterlace lists. The new value is a string index
            // into the entry labels, so "1" puts entries[1] in the summary. An index below 0 or
            // past the end, or text that does not parse, returns false and the preference keeps
            // its old value.
            OnPreferenceChangeListener mOnListPreferenceChangeListener =
                    new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    CharSequence[] entries = ((ListPreference) preference).getEntries();
                    try {
                        int nValue = Integer.parseInt((String)value);
                        if (nValue < 0 || nValue >= entries.length)
                            return false;
                        preference.setSummary(entries[nValue]);
                        return true;
                    } catch (Exception e) {}
                    return false;
                }
            };

            // Returning false from a click listener lets the preference's own click handling still
            // run after the About screen is started.
            findPreference("app_about").setOnPreferenceClickListener(
                    new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AboutActivity.startAbout(activity, R.string.app_name, R.mipmap.ic_launcher);
                    return false;
                }
            });

            // Tries the store app through a market: URI first. If no activity handles it,
            // startActivity throws and the web page for the same listing is opened instead; a
            // second failure is dropped without notice.
            findPreference("get_pro").setOnPreferenceClickListener(
                    new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        Uri uri = Uri.parse(
                                "market://details?id=com.gallalio.android.easycaprecorderpro");
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        // Starts the store in its own task rather than on top of the settings back
                        // stack.
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(it);
                    } catch (Exception e) {
                        try {
                            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.gallalio.android.easycaprecorderpro");
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it);
                        } catch (Exception ee) {

                        }
                    }
                    return false;
                }
            });

            // Same pattern as the entry above: a market: URI first, then a web store page, with
            // both intents started in a new task.
            findPreference("get_more_features").setOnPreferenceClickListener(
                    new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            try {
                                Uri uri = Uri.parse(
                                        "market://details?id=com.gallalio.android.usbcamera");
                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(it);
                            } catch (Exception e) {
                                try {
                                    Uri uri = Uri.parse("http://app.mi.com/detail/338972");
                                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(it);
                                } catch (Exception ee) {
                                }
                            }
                            return false;
                        }
                    });

            final ListPreference mp4FormatPreference =
                    (ListPreference)findPreference("mp4_format");
            // Unlike the shared list listener, this one checks encoder support before accepting
            // value 1 or 2; other values go straight to the summary. An index outside the entries
            // throws at entries[nValue], the exception is caught, and the change is refused.
            mp4FormatPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    CharSequence[] entries = ((ListPreference) preference).getEntries();
                    try {
                        int nValue = Integer.parseInt((String)value);

                        if (nValue == 1) {
                            if (!VideoEncoder.isHevcSupported()) {
                                Toast.makeText(activity, R.string.hevc_not_support,
                                        Toast.LENGTH_LONG).show();
                                return false;
                            }
                        } else if (nValue == 2) {
                            // The API level is checked before the encoder, so releases below Q
                            // show the version message instead of the unsupported message.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                Toast.makeText(activity, R.string.av1_version_required,
                                        Toast.LENGTH_LONG).show();
                                return false;
                            }

                            if (!VideoEncoder.isAv1Supported()) {
                                Toast.makeText(activity, R.string.av1_not_support,
                                        Toast.LENGTH_LONG).show();
                                return false;
                            }
                        }
                        preference.setSummary(entries[nValue]);
                        return true;
                    } catch (Exception e) {}
                    return false;
                }
            });
            // Shows the stored choice at start-up, because the listener only runs on later
            // changes.
            mp4FormatPreference.setSummary(mp4FormatPreference.getEntry());

            final OnPreferenceChangeListener mOnPortPreferenceChangeListener =
                    new OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object value) {
                            try {
                                int nValue = Integer.parseInt((String)value);
                                if (nValue <= 0 || nValue >= 65535)
                                    return false;
                                preference.setSummary(Integer.toString(nValue));
                                return true;
                            } catch (NumberFormatException e) {}
                            return false;
                        }
                    };

            final SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(activity);

            final EditTextPreference bitratePreference =
                    (EditTextPreference)findPreference("bitrate");
            // At start the summary is the raw stored string, with "10" when nothing is stored.
            // After an edit it becomes Float.toString of the parsed value, so "10" is shown as
            // "10.0".
            bitratePreference.setSummary(prefs.getString("bitrate", "10"));
            bitratePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try {
                        float nValue = Float.parseFloat((String)newValue);
                        // Written as !(x >= 0) so that NaN, which fails every comparison, is
                        // refused along with negatives. The input "NaN" parses but is rejected,
                        // while "0" is accepted.
                        if (!(nValue >= 0))
                            return false;
                        preference.setSummary(Float.toString(nValue));
                        return true;
                    } catch (NumberFormatException e) {}
                    return false;
                }
            });

            final ListPreference videoAspectRatio =
                    (ListPreference) findPreference("video_aspect_ratio");
            videoAspectRatio.setOnPreferenceChangeListener(mOnListPreferenceChangeListener);
            videoAspectRatio.setSummary(videoAspectRatio.getEntry());

            final ListPreference easycapDeinterlace =
                    (ListPreference) findPreference("easycap_deinterlace");
            easycapDeinterlace.setOnPreferenceChangeListener(mOnListPreferenceChangeListener);
            easycapDeinterlace.setSummary(easycapDeinterlace.getEntry());

            // Shows a non-cancelable dialog titled with the preference's title and returns false,
            // so the attached preference never accepts a change. The dialog's positive button
            // hands off to MainActivity.openProInStore.
            OnPreferenceChangeListener mOnPreferenceChangePromptListener =
                    new OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(final Preference preference, Object v) {
                            new AlertDialog.Builder(activity)
                                    .setTitle(preference.getTitle())
                                    .setCancelable(false)
                                    .setMessage(R.string.get_pro_prompt2)
                                    .setPositiveButton(R.string.get_pro,
                                            new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            MainActivity.openProInStore(activity);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null).create().show();
                            return false;
                        }
            };

            final SwitchPreference saveToSdcardPreference =
                    (SwitchPreference)findPreference("save_to_sdcard");
            final Preference sdcardPathPreference = findPreference("sdcard_path");
            // Forced off each time the screen is built, whatever is stored. The prompt listener
            // set on the next line refuses every change, so the switch stays off.
            saveToSdcardPreference.setChecked(false);
            saveToSdcardPreference.setOnPreferenceChangeListener(mOnPreferenceChangePromptListener);
            // Opens the system folder picker with request code 0, which onActivityResult matches.
            // If no activity can handle the tree picker, the switch is reset and a dialog reports
            // that the feature is not supported.
            sdcardPathPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    try {
                        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        startActivityForResult(it, 0);
                    } catch (Exception e) {
                        saveToSdcardPreference.setChecked(false);
                        new AlertDialog.Builder(activity).setCancelable(false).setTitle(R.string.save_to_sdcard)
                                .setMessage(R.string.save_to_sdcard_not_supports)
                                .setPositiveButton(android.R.string.ok, null).create().show();
                    }
                    return false;
                }
            });
            // The summary shows the saved folder only while hasPersistedUriPermission confirms its
            // grant; otherwise the layout's default summary stays.
            final String sSdCardPathUri = prefs.getString("sdcard_path_uri", "");
            if (hasPersistedUriPermission(activity, sSdCardPathUri)) {
                sdcardPathPreference.setSummary(StoragePathResolver.getTreePath(Uri.parse(sSdCardPathUri), activity));
            }

            Log.w("SDCard", sSdCardPathUri);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            // The result can arrive after the fragment has detached, and without the activity
            // there is no resolver or preferences store to use.
            if (activity == null)
                return;

            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 0) {
                    Uri uriTree = intent.getData();
                    final ContentResolver resolver = activity.getContentResolver();
                    if (resolver != null && uriTree != null) {
                        final SharedPreferences prefs =
                                PreferenceManager.getDefaultSharedPreferences(activity);
                        // A new grant is taken only when no usable one is recorded for this exact
                        // URI string. Asking for both read and write matches what
                        // hasPersistedUriPermission later requires.
                        if (!hasPersistedUriPermission(activity,uriTree.toString())) {
                            resolver.takePersistableUriPermission(
                                    uriTree, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("sdcard_path_uri", uriTree.toString());
                        // commit writes synchronously, so the URI is stored before the summary
                        // below is refreshed.
                        editor.commit();

                        final Preference sdcardPathPreference =
                                findPreference("sdcard_path");
                        sdcardPathPreference.setSummary(StoragePathResolver.getTreePath(uriTree, activity));
                    }
                }
            }
        }
    }

    /**
     * Creates the folder and any missing parents when absent, and returns appDir in every case.
     */
    public static String getOrCreateAppDir() {
        File dir = new File(appDir);
        if (!dir.exists())
            dir.mkdirs();
        return appDir;
    }

    /**
     * Indexed by position. The fractional ratios are computed in float and then widened to double,
     * so 16.0f/9.0f is about 1.7777778 rather than the exact double value of 16.0/9.0.
     */
    public static final double aspectRatios[] = {
      0.0, 16.0f/9.0f, 4.0f/3.0f, 1.0, -1.0, 7.0f/3.0f
    };

    /**
     * Scans the app's persisted URI grants for one whose URI string equals sUriPath exactly and
     * that holds both read and write. The first such grant decides the result through
     * DocumentFile.canWrite on its tree; if nothing matches, the result is false.
     */
    public static boolean hasPersistedUriPermission(final Context context, final String sUriPath) {
        for (UriPermission up: context.getContentResolver().getPersistedUriPermissions()) {
            final Uri uri = up.getUri();
            if (uri.toString().equals(sUriPath)
                    && up.isReadPermission() && up.isWritePermission())
                return DocumentFile.fromTreeUri(context, uri).canWrite();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes this screen. Any other item returns false,
        // leaving it to other handlers.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }
}
