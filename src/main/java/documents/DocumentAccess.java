package documents;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

/**
 * A document or document tree from the storage access framework, through DocumentFile.
 */
public final class DocumentAccess {

    private final DocumentFile file;

    private DocumentAccess(DocumentFile file) {
        this.file = file;
    }

    private static DocumentAccess wrap(DocumentFile file) {
        return file != null ? new DocumentAccess(file) : null;
    }

    /**
     * The directory a tree Uri (from ACTION_OPEN_DOCUMENT_TREE) points to, or null.
     */
    public static DocumentAccess fromTreeUri(Context context, Uri treeUri) {
        return wrap(DocumentFile.fromTreeUri(context, treeUri));
    }

    /**
     * The single document at uri, or null.
     */
    public static DocumentAccess fromSingleUri(Context context, Uri uri) {
        return wrap(DocumentFile.fromSingleUri(context, uri));
    }

    /**
     * A new file in this directory, or null when it can't be created. The provider may add an
     * extension for the type to name.
     */
    public DocumentAccess createFile(String mimeType, String name) {
        return wrap(file.createFile(mimeType, name));
    }

    public Uri getUri() {
        return file.getUri();
    }

    public boolean canWrite() {
        return file.canWrite();
    }

    public boolean delete() {
        return file.delete();
    }
}
