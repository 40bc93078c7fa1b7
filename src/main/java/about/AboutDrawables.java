package about;

import com.gallalio.android.easycaprecorder.R;

/**
 * The app's drawable ids that AboutActivity reads: ic_app is the launcher icon.
 */
public final class AboutDrawables {
    public static final int ic_app = R.mipmap.ic_launcher;

    private AboutDrawables() {
    }
}
