package about;

import com.gallalio.android.easycaprecorder.R;

/**
 * The app's layout ids that AboutActivity reads.
 */
public final class AboutLayouts {
    public static final int activity_about = R.layout.activity_about;

    private AboutLayouts() {
    }
}
