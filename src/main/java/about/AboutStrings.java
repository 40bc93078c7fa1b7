package about;

import com.gallalio.android.easycaprecorder.R;

/**
 * The app's string ids that AboutActivity reads.
 */
public final class AboutStrings {
    public static final int app_name = R.string.app_name;
    public static final int copyright = R.string.copyright;

    private AboutStrings() {
    }
}
