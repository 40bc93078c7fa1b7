package storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

/**
 * Shared-storage and package helpers.
 */
public final class StorageAccess {

    private StorageAccess() {
    }

    /**
     * Scoped storage: from API 29 new files go through MediaStore.
     */
    public static boolean useMediaStore(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * A new JPEG row in MediaStore under relativePath (e.g. "DCIM/EasyCapRecorder"), or null.
     */
    public static Uri createImageUri(Context context, String displayName, String relativePath) {
        return insert(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, displayName, "image/jpeg", relativePath);
    }

    /**
     * A new MP4 row in MediaStore under relativePath, or null.
     */
    public static Uri createVideoUri(Context context, String displayName, String relativePath) {
        return insert(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, displayName, "video/mp4", relativePath);
    }

    private static Uri insert(Context context, Uri collection, String displayName, String mimeType, String relativePath) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        try {
            return context.getContentResolver().insert(collection, values);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * True when the shared storage is mounted for reading and writing.
     */
    public static boolean isReady(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
