/*
 * Checks how StoragePathResolver turns a storage tree URI into a file path. Two volumes are added
 * to Robolectric's StorageManager: a primary emulated volume and a removable card that is found by
 * its UUID.
 */
package app.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import host.AndroidHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoragePathResolverTest {
	/**
	 * Wraps a document id such as "primary:Movies" in a tree URI of the external storage documents
	 * provider.
	 */
	static String path(String documentId) {
		Context c = AndroidHost.app();
		return StoragePathResolver.getTreePath(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", documentId), c);
	}

	@Test
	public void treePathsOfVolumesAndTheirFolders() {
		AndroidHost.setUp();
		StorageManager storage = AndroidHost.app().getSystemService(StorageManager.class);
		shadowOf(storage).addStorageVolume(new StorageVolume.Builder("emulated", new File("/storage/emulated/0/"), "Internal",
				Process.myUserHandle(), Environment.MEDIA_MOUNTED).setPrimary(true).build());
		shadowOf(storage).addStorageVolume(new StorageVolume.Builder("public:8,1", new File("/storage/1A2B-3C4D"), "SD card",
				Process.myUserHandle(), Environment.MEDIA_MOUNTED).setUuid("1A2B-3C4D").setRemovable(true).build());
		// The part before the colon picks the volume's directory, and no expected path ends in a
		// slash, even for "Movies/". An unknown UUID gives "/" and a null URI gives null.
		assertEquals("/storage/emulated/0", path("primary:"));
		assertEquals("/storage/emulated/0/Movies", path("primary:Movies/"));
		assertEquals("/storage/1A2B-3C4D/Movies", path("1A2B-3C4D:Movies"));
		assertEquals("/", path("9999-0000:Movies"));
		assertNull(StoragePathResolver.getTreePath(null, AndroidHost.app()));
	}
}
