/*
 * Builds a MediaMuxer that writes to a file descriptor the caller already holds, rather than to a
 * path. createMuxer uses the public descriptor constructor on API 26 and later and otherwise hands
 * off to createMuxerReflective. That method constructs a muxer on a temporary cache file, frees
 * the native object behind it through the private nativeRelease method, and installs a new one
 * from the private nativeSetup method bound to the descriptor. Both methods catch every exception
 * and return null instead of throwing.
 */
package app.media;

import android.content.Context;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Holds only static methods; being abstract, it cannot be instantiated directly.
 */
public abstract class MuxerFactory {

    /**
     * Returns null on any failure, so callers must check. On API 26 and later MediaMuxer takes the
     * descriptor directly; older releases use the reflective swap below.
     */
    public static MediaMuxer createMuxer(Context context, ParcelFileDescriptor fd, int format) {
        try {
            // The muxer writes through this descriptor, so fd must stay open for as long as the
            // muxer is in use.
            FileDescriptor fdObj = fd.getFileDescriptor();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return new MediaMuxer(fdObj, format);
            }

            return createMuxerReflective(context, fdObj, format);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Creates a muxer on a temporary file, then swaps its native object for one bound to the given descriptor
    public static MediaMuxer createMuxerReflective(Context context, FileDescriptor fd, int format) {
        try {
            Field nativeObjectField = MediaMuxer.class.getDeclaredField("mNativeObject");
            nativeObjectField.setAccessible(true);

            // The private handle field is a long on some releases and an int on others. The two
            // branches below differ only in that type and in the matching nativeRelease parameter,
            // because reflection must name the exact primitive type.
            boolean isNativeLong = nativeObjectField.getType().getName().equals("long");

            if (isNativeLong) {
                Method setup = MediaMuxer.class.getDeclaredMethod(
                        "nativeSetup",
                        FileDescriptor.class,
                        int.class
                );
                setup.setAccessible(true);

                Method release = MediaMuxer.class.getDeclaredMethod(
                        "nativeRelease",
                        long.class
                );
                release.setAccessible(true);


                File cacheDir = context.getCacheDir();
                String tmpFilePath = cacheDir.getAbsolutePath() + "/tmp.mp4";

                // The public path constructor is the only way to get a fully built Java object
                // here; the native object it creates for the temporary file is discarded just
                // below.
                MediaMuxer muxer = new MediaMuxer(tmpFilePath, format);

                // Release native tmpmuxer
                long nativeObject = (long) nativeObjectField.get(muxer);
                // The receiver is null, so nativeRelease is called as a static method. This frees
                // the native muxer bound to the temporary file before its handle is replaced.
                release.invoke(null, nativeObject);
                // Cleared so that, if setup fails, the finalizer does not release it again.
                nativeObjectField.set(muxer, 0L);

                // No native object refers to the temporary file any more, so it is removed before
                // the real setup.
                new File(tmpFilePath).delete();

                // The new native object targets the caller's descriptor. Storing its handle back
                // into the field makes every later call on this muxer use it.
                nativeObject = (long) setup.invoke(muxer, fd, format);
                nativeObjectField.set(muxer, nativeObject);

                return muxer;
            } else {
                Method setup = MediaMuxer.class.getDeclaredMethod(
                        "nativeSetup",
                        FileDescriptor.class,
                        int.class
                );
                setup.setAccessible(true);

                Method release = MediaMuxer.class.getDeclaredMethod(
                        "nativeRelease",
                        int.class
                );
                release.setAccessible(true);


                File cacheDir = context.getCacheDir();
                String tmpFilePath = cacheDir.getAbsolutePath() + "/tmp.mp4";

                MediaMuxer muxer = new MediaMuxer(tmpFilePath, format);

                // Release native tmpmuxer
                int nativeObject = (int) nativeObjectField.get(muxer);
                release.invoke(null, nativeObject);
                // A boxed Integer zero is used here to match the int field, since Field.set does
                // not narrow a Long to int.
                nativeObjectField.set(muxer, 0);

                new File(tmpFilePath).delete();

                nativeObject = (int) setup.invoke(muxer, fd, format);
                nativeObjectField.set(muxer, nativeObject);

                return muxer;
            }
        } catch (Exception e) {
            // Any missing private member or failed reflective call ends up here and yields null.
            e.printStackTrace();
            return null;
        }
    }
}
