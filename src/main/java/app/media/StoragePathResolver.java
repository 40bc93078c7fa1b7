/*
 * Turns a Storage Access Framework tree URI into an absolute filesystem path. The tree document id
 * is split at its colons: the first piece names the volume and the second piece is the path inside
 * it. getVolumePath finds the matching storage volume's directory, using public API on 30 and
 * later and reflection below that. getTreePath joins the two parts. For example,
 * "primary:Movies/Clips" with a primary volume at /storage/emulated/0 gives
 * "/storage/emulated/0/Movies/Clips".
 */
package app.media;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

public abstract class StoragePathResolver {

    /**
     * Returns the second colon-separated piece, so any text after a second colon is dropped. An id
     * with no colon, or one ending in a colon such as "primary:", splits into a single element
     * because String.split drops trailing empty strings, and the root separator is returned.
     */
    private static String getRelativePath(Uri treeUri) {
        String[] split = DocumentsContract.getTreeDocumentId(treeUri).split(":");
        if (split.length >= 2) {
            String path = split[1];
            if (path != null) {
                return path;
            }
        }
        return File.separator;
    }

    /**
     * Returns null only for a null URI; an unknown volume gives the bare separator instead.
     * Trailing separators are trimmed from both parts so exactly one sits between them. For
     * example, volume "/storage/emulated/0/" and relative path "Movies/" become
     * "/storage/emulated/0/Movies".
     */
    public static String getTreePath(Uri treeUri, Context context) {
        if (treeUri == null) return null;
        String volumePath = getVolumePath(getVolumeId(treeUri), context);
        if (volumePath == null) return File.separator;
        if (volumePath.endsWith(File.separator))
            volumePath = volumePath.substring(0, volumePath.length() - 1);

        String relativePath = getRelativePath(treeUri);
        if (relativePath.endsWith(File.separator))
            relativePath = relativePath.substring(0, relativePath.length() - 1);

        // A root tree yields relative path "/", which trimming empties, so the volume path alone
        // is returned.
        if (relativePath.length() > 0) {
            if (relativePath.startsWith(File.separator)) {
                return volumePath + relativePath;
            }
            else {
                return volumePath + File.separator + relativePath;
            }
        }
        else return volumePath;
    }

    /**
     * String.split always returns at least one element, so this is the text before the first
     * colon, or the whole id when there is no colon.
     */
    private static String getVolumeId(Uri treeUri) {
        String[] split = DocumentsContract.getTreeDocumentId(treeUri).split(":");
        if (split.length > 0) {
            return split[0];
        }
        return null;
    }

    /**
     * Returns the mount directory of the volume whose UUID equals volumeId, with the id "primary"
     * matching the primary volume. Returns null when nothing matches, when the matching volume has
     * no directory, or when any call throws.
     */
    private static String getVolumePath(String volumeId, Context context) {
        int version = Build.VERSION.SDK_INT;

        try {
            StorageManager mStorageManager =
                    (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");

            // From API 30, StorageVolume exposes getDirectory publicly, so no reflection is needed
            // on this tier.
            if (version >= 30) {
                for (StorageVolume volume : mStorageManager.getStorageVolumes()) {
                    String thisVolumeId = volume.getUuid();
                    // The primary check comes first, so the id "primary" matches the primary
                    // volume whatever its UUID is.
                    if (volume.isPrimary() && "primary".equals(volumeId)) {
                        File directory = volume.getDirectory();
                        // A volume without a directory, such as one not mounted, ends the search
                        // with null rather than trying later volumes.
                        if (directory == null) {
                            return null;
                        }
                        return directory.getAbsolutePath();
                    }
                    if (thisVolumeId != null && thisVolumeId.equals(volumeId)) {
                        File directory = volume.getDirectory();
                        if (directory == null) {
                            return null;
                        }
                        return directory.getAbsolutePath();
                    }
                }
            } else {
                // Below API 30 the UUID, path and primary flag are all read reflectively, using
                // the same three methods on both lower tiers.
                Method getUuid = storageVolumeClazz.getMethod("getUuid");
                Method getPath = storageVolumeClazz.getMethod("getPath");
                Method isPrimary = storageVolumeClazz.getMethod("isPrimary");

                if (version >= 24) {
                    for (StorageVolume volume : mStorageManager.getStorageVolumes()) {
                        String uuid = (String) getUuid.invoke(volume);
                        if (((Boolean) isPrimary.invoke(volume)) && "primary".equals(volumeId)) {
                            return (String) getPath.invoke(volume);
                        }
                        if (uuid != null && uuid.equals(volumeId)) {
                            return (String) getPath.invoke(volume);
                        }
                    }
                } else {
                    // Before API 24 there is no getStorageVolumes, so the volume list comes from
                    // getVolumeList. Its array is read through java.lang.reflect.Array because the
                    // element type is only known at run time.
                    Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
                    Object result = getVolumeList.invoke(mStorageManager);
                    final int length = Array.getLength(result);
                    for (int i = 0; i < length; i++) {
                        Object storageVolumeElement = Array.get(result, i);
                        String uuid = (String) getUuid.invoke(storageVolumeElement);
                        if (((Boolean) isPrimary.invoke(storageVolumeElement)) && "primary".equals(volumeId)) {
                            return (String) getPath.invoke(storageVolumeElement);
                        }
                        if (uuid != null && uuid.equals(volumeId)) {
                            return (String) getPath.invoke(storageVolumeElement);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
