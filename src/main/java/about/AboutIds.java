package about;

import com.gallalio.android.easycaprecorder.R;

/**
 * The app's view ids that AboutActivity reads.
 */
public final class AboutIds {
    public static final int btn_market = R.id.btn_market;
    public static final int btn_website = R.id.btn_website;
    public static final int btn_donate = R.id.btn_donate;
    public static final int btn_close = R.id.btn_close;
    public static final int tv_app_name = R.id.tv_app_name;
    public static final int tv_version = R.id.tv_version;
    public static final int tv_app_title = R.id.tv_app_title;
    public static final int tv_copyright = R.id.tv_copyright;

    private AboutIds() {
    }
}
